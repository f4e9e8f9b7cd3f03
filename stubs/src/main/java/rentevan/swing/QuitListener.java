/*
 * Stand-in for the maker's QuitListener, which can't be had.
 */
package rentevan.swing;

public interface QuitListener {

    /** Returns true to cancel the quit. */
    boolean quit();
}
