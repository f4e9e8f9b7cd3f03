/*
 * Stand-in for the maker's MainApp interface, which can't be had.
 */
package rentevan.swing;

import java.util.ResourceBundle;

public interface MainApp {

    ResourceBundle getResourceBundle();

    MDIApplication getGUIApplication();

    Preferences getPreferences();
}
