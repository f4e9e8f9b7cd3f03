/*
 * Stand-in for the maker's OTISTableReader, which can't be had: reads and writes OTIS table
 * files (extension "dat"), plain text split by white space:
 *
 *   * a line that starts with '*' is a note
 *   TABLE <name> <number of independents>
 *   <independent name> <number of breakpoints>      for each independent,
 *   <breakpoints>                                   then its breakpoints
 *   DEGREE <independent name> <integer>             optional: metadata CurveFitDegree_<independent>
 *   CHAMFER <independent name> <width>              optional: metadata OTISChamferWidth_<independent>
 *   <values, the last independent varying fastest>
 *   END
 */
package rentevan.js.tables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jscience.mathematics.number.Integer64;
import org.jscience.mathematics.vector.Float64Vector;

public class OTISTableReader implements FTableReader {

    private static final String DEGREE = "CurveFitDegree_";
    private static final String CHAMFER = "OTISChamferWidth_";

    @Override
    public String getExtension() { return "dat"; }

    @Override
    public boolean canWriteData() { return true; }

    @Override
    public String toString() { return "OTIS"; }

    /** The name as it is written in a file: all but letters, digits and '_' become '_'. */
    public static CharSequence sanitizeTableName(CharSequence name) {
        return name.toString().replaceAll("[^A-Za-z0-9_]", "_");
    }

    public static CharSequence sanitizeIndepName(CharSequence name) {
        return sanitizeTableName(name);
    }

    /** The tokens of a file, with the notes set aside and the line of each token known. */
    private static final class Tokens {
        private final BufferedReader reader;
        private final List<String> notes;
        private String[] line = new String[0];
        private int next = 0;
        private int lineNumber = 0;

        Tokens(BufferedReader reader, List<String> notes) {
            this.reader = reader;
            this.notes = notes;
        }

        /** The next token, or null at the end of the file. */
        String peek() throws IOException {
            while (next >= line.length) {
                String text = reader.readLine();
                if (text == null) return null;
                lineNumber++;
                if (text.startsWith("*")) {
                    notes.add(text.substring(1));
                    continue;
                }
                line = text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+");
                next = 0;
            }
            return line[next];
        }

        String next(String what) throws IOException {
            String token = peek();
            if (token == null) throw error("the file ends where " + what + " was expected");
            next++;
            return token;
        }

        double nextDouble(String what) throws IOException {
            String token = next(what);
            try {
                return Double.parseDouble(token);
            } catch (NumberFormatException ex) {
                throw error("\"" + token + "\" is not " + what);
            }
        }

        int nextInt(String what) throws IOException {
            String token = next(what);
            try {
                return Integer.parseInt(token);
            } catch (NumberFormatException ex) {
                throw error("\"" + token + "\" is not " + what);
            }
        }

        IOException error(String message) {
            return new IOException("Line " + lineNumber + ": " + message + ".");
        }
    }

    @Override
    public FTableList read(InputStream input) throws IOException {
        FTableList tables = FTableList.newInstance();
        List<String> notes = new ArrayList<>();
        Tokens tokens = new Tokens(new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8)), notes);
        while (tokens.peek() != null) {
            String keyword = tokens.next("TABLE");
            if (!keyword.equalsIgnoreCase("TABLE")) throw tokens.error("TABLE was expected, not \"" + keyword + "\"");
            String name = tokens.next("a table name");
            int dims = tokens.nextInt("the number of independents");
            if (dims < 1) throw tokens.error("a table needs an independent");
            List<String> indepNames = new ArrayList<>();
            List<Float64Vector> breakpoints = new ArrayList<>();
            int size = 1;
            for (int i = 0; i < dims; i++) {
                indepNames.add(tokens.next("an independent name"));
                int n = tokens.nextInt("a number of breakpoints");
                if (n < 1) throw tokens.error("an independent needs a breakpoint");
                double[] bp = new double[n];
                for (int j = 0; j < n; j++) bp[j] = tokens.nextDouble("a breakpoint");
                breakpoints.add(Float64Vector.valueOf(bp));
                size *= n;
            }
            List<Object[]> metaData = new ArrayList<>();
            while (true) {
                String token = tokens.peek();
                if ("DEGREE".equalsIgnoreCase(token)) {
                    tokens.next("DEGREE");
                    metaData.add(new Object[]{DEGREE + tokens.next("an independent name"), tokens.nextInt("a degree")});
                } else if ("CHAMFER".equalsIgnoreCase(token)) {
                    tokens.next("CHAMFER");
                    metaData.add(new Object[]{CHAMFER + tokens.next("an independent name"), tokens.nextDouble("a chamfer width")});
                } else break;
            }
            double[] values = new double[size];
            for (int i = 0; i < size; i++) values[i] = tokens.nextDouble("a table value");
            String end = tokens.next("END");
            if (!end.equalsIgnoreCase("END")) throw tokens.error("END was expected after " + size + " values, not \"" + end + "\"");
            Float64Table table = Float64Table.valueOf(name, indepNames, breakpoints, values);
            for (Object[] entry : metaData) table.putMetaData((String) entry[0], entry[1]);
            tables.add(table);
        }
        if (tables.isEmpty()) throw tokens.error("no TABLE was found");
        tables.addAllNotes(notes);
        return tables;
    }

    @Override
    public void write(OutputStream output, FTableList tables) throws IOException {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
        for (String note : tables.getAllNotes()) out.println("*" + note);
        for (Float64Table table : tables) {
            int dims = table.getDimensions();
            out.println("TABLE " + sanitizeTableName(table.getName()) + " " + dims);
            for (int i = 0; i < dims; i++) {
                out.println(sanitizeIndepName(table.getIndepName(i)) + " " + table.getNumBreakpoints(i));
                StringBuilder line = new StringBuilder();
                for (int j = 0; j < table.getNumBreakpoints(i); j++) line.append(j > 0 ? " " : "").append(table.getBreakpoint(i, j));
                out.println(line);
            }
            for (int i = 0; i < dims; i++) {
                String indep = sanitizeIndepName(table.getIndepName(i)).toString();
                Object degree = table.getMetaData(DEGREE + indep);
                if (degree != null) out.println("DEGREE " + indep + " " + degree);
                Object width = table.getMetaData(CHAMFER + indep);
                if (width != null) out.println("CHAMFER " + indep + " " + width);
            }
            // The values, a line per run of the last independent.
            List<Integer64> position = new ArrayList<>();
            for (int i = 0; i < dims; i++) position.add(Integer64.ZERO);
            for (int k = 0; k < table.size(); k++) {
                out.print(table.getValue(position));
                int dim = dims - 1;
                while (dim >= 0 && position.get(dim).intValue() == table.getNumBreakpoints(dim) - 1) position.set(dim--, Integer64.ZERO);
                if (dim >= 0) position.set(dim, position.get(dim).plus(Integer64.ONE));
                out.print(dim == dims - 1 ? " " : "\n");
            }
            out.println("END");
        }
        out.flush();
        if (out.checkError()) throw new IOException("The table file could not be written.");
    }
}
