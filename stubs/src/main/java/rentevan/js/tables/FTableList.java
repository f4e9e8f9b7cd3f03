/*
 * Stand-in for the maker's FTableList, which can't be had: a list of tables with notes.
 */
package rentevan.js.tables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FTableList extends ArrayList<Float64Table> {

    private final List<String> notes = new ArrayList<>();

    public static FTableList newInstance() { return new FTableList(); }

    public List<String> getAllNotes() { return new ArrayList<>(notes); }

    public void addAllNotes(Collection<String> newNotes) { notes.addAll(newNotes); }
}
