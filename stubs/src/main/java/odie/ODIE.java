/*
 * Stand-in for the ODIE program, which can't be had (started by the script stubs/odie). It holds
 * ODIE's dialogue as jODIE drives it: it reads an OTIS table file, and for each table asked for
 * takes new breakpoints per independent, interpolates the table at them, one dimension after
 * another, with the curve fit its CurveFitDegree_<independent> metadata names (0 floor; 1 and 6
 * linear; 3, 5 or none a cubic spline), and writes the points to a plot file.
 */
package odie;

import rentevan.js.tables.FTableList;
import rentevan.js.tables.Float64Table;
import rentevan.js.tables.OTISTableReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.jscience.mathematics.number.Integer64;

public final class ODIE {

    private static final int FIELD = 10;   // The width of a breakpoint field.

    private final BufferedReader in;

    private ODIE(BufferedReader in) {
        this.in = in;
    }

    public static void main(String[] args) throws IOException {
        say("==============================================");
        say("  ODIE stand-in for jODIE");
        say("  Odie: table interpolation (stand-in)");
        new ODIE(new BufferedReader(new InputStreamReader(System.in))).run();
    }

    private static void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** The answer to a prompt as it was typed, or null at the end of the input or on "Quit". */
    private String ask(String prompt) throws IOException {
        say(prompt);
        String answer = in.readLine();
        return answer == null || answer.trim().equalsIgnoreCase("Quit") ? null : answer;
    }

    private void run() throws IOException {
        String fileName = ask("Enter the name of the table file?");
        if (fileName == null) return;
        FTableList tables;
        try (InputStream stream = new FileInputStream(fileName.trim())) {
            tables = new OTISTableReader().read(stream);
        } catch (IOException ex) {
            say("Can not read " + fileName + ": " + ex.getMessage());
            return;
        }
        String id;
        while ((id = ask("Enter the table ID?")) != null) {
            Float64Table table = null;
            for (Float64Table t : tables) if (sanitized(t.getName()).equals(id.trim())) table = t;
            if (table == null) {
                say("No table " + id + ".");
                continue;
            }
            String answer = ask("Set new breakpoints (Y/N)?");
            if (answer == null || (answer.trim().equalsIgnoreCase("Y") && !interpolate(table))) return;
        }
    }

    private static String sanitized(CharSequence name) {
        return OTISTableReader.sanitizeIndepName(name).toString();
    }

    /** Takes the new breakpoints of every independent, then writes the plot file; false when the input ends. */
    private boolean interpolate(Float64Table table) throws IOException {
        int dims = table.getDimensions();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < dims; i++) names.add(sanitized(table.getIndepName(i)));
        List<String> left = new ArrayList<>(names);
        double[][] newBps = new double[dims][];
        while (!left.isEmpty()) {
            String indep = left.get(0);
            if (left.size() > 1) {
                indep = ask("Which independent gets new breakpoints " + left + "?");
                if (indep == null) return false;
                indep = indep.trim();
                if (!left.contains(indep)) continue;
            }
            int dim = names.indexOf(indep);
            String choice = ask(indep + ": 1 = keep its breakpoints, 2 = enter breakpoints");
            if (choice == null) return false;
            if (choice.trim().equals("2")) {
                String line = ask("Enter the breakpoints of " + indep + ":");
                if (line == null) return false;
                newBps[dim] = parseFields(line);
            } else {
                newBps[dim] = breakpoints(table, dim);
            }
            left.remove(indep);
        }
        String plotName = ask("Plot file Name:");
        if (plotName == null) return false;
        writePlotFile(plotName.trim(), table, newBps);
        return true;
    }

    private static double[] breakpoints(Float64Table table, int dim) {
        double[] bps = new double[table.getNumBreakpoints(dim)];
        for (int i = 0; i < bps.length; i++) bps[i] = table.getBreakpoint(dim, i);
        return bps;
    }

    /** The numbers of a line of 10-character fields, which may touch. */
    static double[] parseFields(String line) {
        int n = (line.length() + FIELD - 1) / FIELD;
        double[] values = new double[n];
        for (int i = 0; i < n; i++) values[i] = Double.parseDouble(line.substring(i * FIELD, Math.min(line.length(), (i + 1) * FIELD)).trim());
        return values;
    }

    /**
     * Writes a header line, then a line per point: the independents' values, the first varying
     * slowest, then the table's value interpolated there.
     */
    private static void writePlotFile(String name, Float64Table table, double[][] newBps) throws IOException {
        int dims = table.getDimensions();
        int[] sizes = new int[dims];
        for (int i = 0; i < dims; i++) sizes[i] = table.getNumBreakpoints(i);
        List<Integer64> position = new ArrayList<>();
        for (int i = 0; i < dims; i++) position.add(Integer64.ZERO);
        double[] values = new double[table.size()];
        for (int k = 0; k < values.length; k++) {
            int rest = k;
            for (int dim = dims - 1; dim >= 0; dim--) {
                position.set(dim, Integer64.valueOf(rest % sizes[dim]));
                rest /= sizes[dim];
            }
            values[k] = table.getValue(position);
        }
        for (int dim = 0; dim < dims; dim++) {
            String indep = sanitized(table.getIndepName(dim));
            values = along(values, sizes, dim, breakpoints(table, dim), newBps[dim], (Integer) table.getMetaData("CurveFitDegree_" + indep));
            sizes[dim] = newBps[dim].length;
        }
        try (PrintWriter out = new PrintWriter(name)) {
            out.println(String.join(" ", table.getIndepNames()) + " " + table.getName());
            for (int k = 0; k < values.length; k++) {
                StringBuilder line = new StringBuilder();
                int rest = k;
                for (int dim = dims - 1; dim >= 0; dim--) {
                    line.insert(0, newBps[dim][rest % sizes[dim]] + " ");
                    rest /= sizes[dim];
                }
                out.println(line.append(values[k]));
            }
        }
    }

    /** Interpolates the grid of values along one dimension, from its breakpoints x to newX. */
    static double[] along(double[] values, int[] sizes, int dim, double[] x, double[] newX, Integer degree) {
        int before = 1, after = 1, n = sizes[dim], m = newX.length;
        for (int i = 0; i < dim; i++) before *= sizes[i];
        for (int i = dim + 1; i < sizes.length; i++) after *= sizes[i];
        double[] result = new double[before * m * after];
        double[] y = new double[n];
        for (int b = 0; b < before; b++) {
            for (int a = 0; a < after; a++) {
                for (int i = 0; i < n; i++) y[i] = values[(b * n + i) * after + a];
                UnivariateFunction f = curveFit(x, y.clone(), degree);
                for (int j = 0; j < m; j++) {
                    double t = Math.max(x[0], Math.min(x[n - 1], newX[j]));
                    result[(b * m + j) * after + a] = f.value(t);
                }
            }
        }
        return result;
    }

    /** 0 floor; 1 and 6 (chamfer) linear; 3, 5 and none a cubic spline, linear through only two points. */
    private static UnivariateFunction curveFit(final double[] x, final double[] y, Integer degree) {
        int d = degree == null ? 5 : degree;
        if (d == 0 || x.length == 1) {
            return new UnivariateFunction() {
                @Override
                public double value(double t) {
                    int i = 0;
                    while (i < x.length - 1 && x[i + 1] <= t) i++;
                    return y[i];
                }
            };
        }
        if (d == 1 || d == 6 || x.length == 2) return new LinearInterpolator().interpolate(x, y);
        return new SplineInterpolator().interpolate(x, y);
    }
}
