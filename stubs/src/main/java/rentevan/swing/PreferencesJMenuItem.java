/*
 * Stand-in for the maker's PreferencesJMenuItem, which can't be had: the application's Preferences menu item.
 */
package rentevan.swing;

import java.awt.Desktop;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class PreferencesJMenuItem extends JMenuItem {

    PreferencesJMenuItem(String text, ActionListener listener) {
        super(text);
        addActionListener(listener);
    }

    /** True only where the platform's own application menu shows this item. */
    public static boolean isAutomaticallyPresent() { return MDIApplication.isSupported(Desktop.Action.APP_PREFERENCES); }
}
