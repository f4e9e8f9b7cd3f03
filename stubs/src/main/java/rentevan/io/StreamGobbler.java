/*
 * Stand-in for the maker's StreamGobbler, which can't be had: a thread that collects the lines
 * of a stream, for another thread to poll.
 */
package rentevan.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class StreamGobbler extends Thread {

    private final InputStream stream;
    private final List<String> lines = new ArrayList<>();
    private volatile boolean closed = false;

    public StreamGobbler(InputStream stream, String name) {
        super(name);
        this.stream = stream;
        setDaemon(true);
    }

    /** Reads the stream line by line until its end or close(). */
    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while (!closed && (line = reader.readLine()) != null) {
                synchronized (lines) {
                    lines.add(line);
                }
            }
        } catch (IOException ex) {
            // The stream was closed or broke: no more lines.
        }
    }

    public List<String> getLines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public List<String> getLinesAndClear() {
        synchronized (lines) {
            List<String> copy = new ArrayList<>(lines);
            lines.clear();
            return copy;
        }
    }

    public int getNumberOfLines() {
        synchronized (lines) {
            return lines.size();
        }
    }

    /** Stops reading and closes the stream. */
    public void close() {
        closed = true;
        try {
            stream.close();
        } catch (IOException ex) {
            // Already closed.
        }
    }
}
