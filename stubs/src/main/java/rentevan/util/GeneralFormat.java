/*
 * Stand-in for the maker's GeneralFormat, which can't be had: a NumberFormat in the manner of
 * Fortran's G format.
 */
package rentevan.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class GeneralFormat extends NumberFormat {

    private static final int DIGITS = 7;

    /** Up to 7 significant digits, in exponent form for very large and very small magnitudes. */
    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        if (Double.isNaN(number) || Double.isInfinite(number)) return toAppendTo.append(number);
        if (number == 0) return toAppendTo.append('0');
        double mag = Math.abs(number);
        if (mag >= 1e-3 && mag < 1e7) {
            BigDecimal value = new BigDecimal(number).round(new MathContext(DIGITS)).stripTrailingZeros();
            return toAppendTo.append(value.toPlainString());
        }
        String text = String.format("%." + (DIGITS - 1) + "E", number);
        int e = text.indexOf('E');
        String mantissa = text.substring(0, e).replaceAll("0+$", "").replaceAll("\\.$", "");
        return toAppendTo.append(mantissa).append(text.substring(e));
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return format((double) number, toAppendTo, pos);
    }

    /** Takes the rest of the text as Double.parseDouble does; on text that is not a number, pos stays. */
    @Override
    public Number parse(String source, ParsePosition pos) {
        try {
            double value = Double.parseDouble(source.substring(pos.getIndex()).trim());
            pos.setIndex(source.length());
            return value;
        } catch (NumberFormatException ex) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }
}
