/*
 * Stand-in for the maker's Preferences interface, which can't be had.
 */
package rentevan.swing;

public interface Preferences {

    String get(String key);

    String getLastPath();

    void setLastPath(String path);

    void showPreferenceDialog();
}
