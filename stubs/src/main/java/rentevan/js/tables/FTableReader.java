/*
 * Stand-in for the maker's FTableReader interface, which can't be had: a reader and writer of
 * one table file format, whose toString() names the format.
 */
package rentevan.js.tables;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FTableReader {

    String getExtension();

    boolean canWriteData();

    FTableList read(InputStream input) throws IOException;

    void write(OutputStream output, FTableList tables) throws IOException;
}
