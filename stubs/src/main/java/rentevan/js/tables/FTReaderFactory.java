/*
 * Stand-in for the maker's FTReaderFactory, which can't be had: the registered table readers.
 */
package rentevan.js.tables;

import java.io.File;

public final class FTReaderFactory {

    private static final FTableReader[] READERS = {new OTISTableReader()};

    private FTReaderFactory() { }

    public static FTableReader[] getAllReaders() { return READERS.clone(); }

    /** The reader for the file's extension, or null when none takes it. */
    public static FTableReader getReader(File file) {
        String name = file.getName().toLowerCase();
        for (FTableReader reader : READERS) if (name.endsWith("." + reader.getExtension().toLowerCase())) return reader;
        return null;
    }
}
