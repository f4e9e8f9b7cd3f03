/*
 * Stand-in for the maker's ExtFilenameFilter, which can't be had: accepts file names by extension.
 */
package rentevan.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class ExtFilenameFilter implements FilenameFilter {

    private final List<String> extensions = new ArrayList<>();
    private final String description;

    public ExtFilenameFilter() {
        this.description = null;
    }

    public ExtFilenameFilter(String ext, String description) {
        this.description = description;
        addExtension(ext);
    }

    public void addExtension(String ext) {
        extensions.add(ext.toLowerCase());
    }

    /** Accepts names that end in one of the extensions, in any case; with none, accepts all. */
    @Override
    public boolean accept(File dir, String name) {
        if (extensions.isEmpty()) return true;
        String lower = name.toLowerCase();
        for (String ext : extensions) if (lower.endsWith("." + ext)) return true;
        return false;
    }

    /** The description, followed by the extensions accepted. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(description == null ? "" : description + " ");
        text.append('(');
        for (int i = 0; i < extensions.size(); i++) text.append(i > 0 ? ", *." : "*.").append(extensions.get(i));
        return text.append(')').toString();
    }
}
