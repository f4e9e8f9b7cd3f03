/*
 * Stand-in for the maker's Float64Table, which can't be had: a named table of doubles over
 * named independent variables, each with a vector of breakpoints, plus a metadata map. The
 * values are held row-major: the last independent varies fastest.
 */
package rentevan.js.tables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jscience.mathematics.number.Float64;
import org.jscience.mathematics.number.Integer64;
import org.jscience.mathematics.vector.Float64Vector;

public class Float64Table {

    private final String name;
    private final List<String> indepNames;
    private final double[][] breakpoints;
    private final double[] values;
    private final Map<String, Object> metaData = new HashMap<>();

    private Float64Table(String name, List<String> indepNames, double[][] breakpoints, double[] values) {
        this.name = name;
        this.indepNames = indepNames;
        this.breakpoints = breakpoints;
        this.values = values;
    }

    /**
     * A table that copies the names and breakpoints given; values (row-major) may be null for a
     * table of zeros.
     */
    public static Float64Table valueOf(String name, List<String> indepNames, List<Float64Vector> breakpoints, double[] values) {
        double[][] bps = new double[breakpoints.size()][];
        int size = 1;
        for (int i = 0; i < bps.length; i++) {
            Float64Vector v = breakpoints.get(i);
            bps[i] = new double[v.getDimension()];
            for (int j = 0; j < bps[i].length; j++) bps[i][j] = v.getValue(j);
            size *= bps[i].length;
        }
        return new Float64Table(name, new ArrayList<>(indepNames), bps, values == null ? new double[size] : values.clone());
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }

    public int getDimensions() { return breakpoints.length; }

    /** The number of values. */
    public int size() { return values.length; }

    public int getNumBreakpoints(int dim) { return breakpoints[dim].length; }

    public String getIndepName(int dim) { return indepNames.get(dim); }

    public List<String> getIndepNames() { return new ArrayList<>(indepNames); }

    public Float64Vector getBreakpoints(int dim) { return Float64Vector.valueOf(breakpoints[dim]); }

    public double getBreakpointValue(int dim, int i) { return breakpoints[dim][i]; }

    public double getBreakpoint(int dim, int i) { return breakpoints[dim][i]; }

    public void setBreakpoint(int dim, int i, Float64 value) { breakpoints[dim][i] = value.doubleValue(); }

    public void setBreakpoint(int dim, int i, double value) { breakpoints[dim][i] = value; }

    private int offset(List<Integer64> position) {
        int offset = 0;
        for (int dim = 0; dim < breakpoints.length; dim++) {
            offset = offset * breakpoints[dim].length + position.get(dim).intValue();
        }
        return offset;
    }

    public double getValue(List<Integer64> position) { return values[offset(position)]; }

    public void set(List<Integer64> position, Float64 value) { values[offset(position)] = value.doubleValue(); }

    public void set(List<Integer64> position, double value) { values[offset(position)] = value; }

    /** The value interpolated linearly between the breakpoints at x, extrapolated beyond the ends. */
    public double lookupValue(double[] x) {
        int ndim = breakpoints.length;
        int[] low = new int[ndim];
        double[] frac = new double[ndim];
        for (int dim = 0; dim < ndim; dim++) {
            double[] bp = breakpoints[dim];
            if (bp.length < 2) continue;
            int i = 0;
            while (i < bp.length - 2 && x[dim] > bp[i + 1]) i++;
            low[dim] = i;
            frac[dim] = (x[dim] - bp[i]) / (bp[i + 1] - bp[i]);
        }
        // Sum the 2^ndim corners of the cell around x, each weighted by its share.
        double sum = 0;
        for (int corner = 0; corner < (1 << ndim); corner++) {
            double weight = 1;
            int offset = 0;
            for (int dim = 0; dim < ndim; dim++) {
                int up = (corner >> dim) & 1;
                if (up == 1 && breakpoints[dim].length < 2) {
                    weight = 0;
                    break;
                }
                weight *= up == 1 ? frac[dim] : 1 - frac[dim];
                offset = offset * breakpoints[dim].length + low[dim] + up;
            }
            if (weight != 0) sum += weight * values[offset];
        }
        return sum;
    }

    public Object getMetaData(String key) { return metaData.get(key); }

    public void putMetaData(String key, Object value) { metaData.put(key, value); }

    public void removeMetaData(String key) { metaData.remove(key); }
}
