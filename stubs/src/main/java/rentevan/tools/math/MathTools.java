/*
 * Stand-in for the maker's MathTools, which can't be had.
 */
package rentevan.tools.math;

public final class MathTools {

    private MathTools() { }

    /** base raised to a non-negative integer exponent. */
    public static int pow(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) result *= base;
        return result;
    }
}
