/*
 * Stand-in for the maker's QuitJMenuItem, which can't be had: the application's Quit menu item.
 */
package rentevan.swing;

import java.awt.Desktop;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class QuitJMenuItem extends JMenuItem {

    QuitJMenuItem(String text, ActionListener listener) {
        super(text);
        addActionListener(listener);
    }

    /** True only where the platform's own application menu shows this item. */
    public static boolean isAutomaticallyPresent() { return MDIApplication.isSupported(Desktop.Action.APP_QUIT_HANDLER); }
}
