/*
 * Stand-in for the maker's TextTokenizer, which can't be had: splits text into tokens at any of
 * its delimiter characters.
 */
package rentevan.js.util;

import java.util.NoSuchElementException;

public class TextTokenizer {

    private String delimiters = " \t\r\n";
    private CharSequence text = "";
    private int position = 0;

    public static TextTokenizer newInstance() { return new TextTokenizer(); }

    /** Resets the tokenizer, which its caller no longer uses. */
    public static void recycle(TextTokenizer tokenizer) {
        tokenizer.setText("");
    }

    public void setDelimiters(String delimiters) { this.delimiters = delimiters; }

    public void setText(CharSequence text) {
        this.text = text;
        this.position = 0;
    }

    public String nextToken() {
        int n = text.length();
        while (position < n && delimiters.indexOf(text.charAt(position)) >= 0) position++;
        if (position >= n) throw new NoSuchElementException();
        int start = position;
        while (position < n && delimiters.indexOf(text.charAt(position)) < 0) position++;
        return text.subSequence(start, position).toString();
    }
}
