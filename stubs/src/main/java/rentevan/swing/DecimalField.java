/*
 * Stand-in for the maker's DecimalField, which can't be had: a text field that holds a number
 * shown in a NumberFormat.
 */
package rentevan.swing;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JTextField;

public class DecimalField extends JTextField {

    private final NumberFormat format;
    private double value = Double.NaN;

    public DecimalField(double value, int columns, NumberFormat format) {
        this(columns, format);
        setText(format.format(value));
    }

    public DecimalField(int columns, NumberFormat format) {
        super(columns);
        this.format = format;
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        getValue();
    }

    /** The number shown, or for text that is not a number the last valid value. */
    public double getValue() {
        try {
            value = format.parse(getText()).doubleValue();
        } catch (ParseException ex) {
            // Not a number: keep the last valid value.
        }
        return value;
    }
}
