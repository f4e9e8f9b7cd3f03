/*
 * Tests the ODIE path field of the Preferences dialog. A typed path is kept in the store only when
 * it names an existing file, and Browse fills both the field and the store from a file chooser.
 * Text is typed through later, as setText plus an action event or a direct focusLost call, because
 * a refusal opens a modal message. refused then answers that message and any that follows it.
 * odiePath reads java.util.prefs directly, so the assertions see what was stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import rentevan.jodie.AppPreferences;
import rentevan.jodie.MainWindow;
import rentevan.swing.MDIApplication;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** The Preferences window: the ODIE path typed or chosen. */
public class PreferencesTest {

    @After
    public void tearDown() throws Exception {
        Gui.closeAll();
    }

    /** A new preferences object, whose window shows the path kept now. */
    private static AppPreferences freshPreferences() {
        // Installed as the application's preferences, so the dialog opened next reads this object.
        AppPreferences prefs = new AppPreferences();
        MDIApplication.setPreferences(prefs);
        return prefs;
    }

    private static boolean messageShows() throws Exception {
        return Gui.edt(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && Gui.find(w, JOptionPane.class, p -> true) != null) return true;
            }
            return false;
        });
    }

    /** Answers the refusal, and the one that the focus leaving the field for it may bring. */
    private static void refused() throws Exception {
        // After each answer it waits 300 ms for another message, and stops once no option pane
        // shows.
        Gui.answer("does not exist", "OK");
        Thread.sleep(300);
        while (messageShows()) {
            Gui.answer("does not exist", "OK");
            Thread.sleep(300);
        }
    }

    private static JTextField pathField() throws Exception {
        Dialog dialog = Gui.await(Dialog.class, d -> "Preferences".equals(d.getTitle()));
        // The dialog's first text field is the path field.
        return Gui.find(dialog, JTextField.class, f -> true);
    }

    private static void type(JTextField field, String text) throws Exception {
        Gui.later(() -> {
            field.setText(text);
            field.postActionEvent();
            return null;
        });
    }

    /**
     * Calls every focus listener's focusLost directly instead of moving the real focus.
     */
    private static void leave(JTextField field, String text) throws Exception {
        Gui.later(() -> {
            field.setText(text);
            for (java.awt.event.FocusListener l : field.getFocusListeners()) l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
            return null;
        });
    }

    private static String odiePath() {
        // Returns null when no path is stored.
        return java.util.prefs.Preferences.userNodeForPackage(AppPreferences.class).get(AppPreferences.ODIEPATH, null);
    }

    @Test
    public void aTypedPathIsKeptOnlyWhenItExists() throws Exception {
        MainWindow window = Gui.mainWindow();
        freshPreferences();
        Gui.later(() -> {
            // The menu item opens a modal dialog, so it is clicked through later.
            Gui.find(window, JMenuItem.class, i -> "Preferences...".equals(i.getText())).doClick();
            return null;
        });
        JTextField field = pathField();
        type(field, "/no/such/odie");
        refused();
        // The refused path leaves the stored one, set by app, unchanged.
        assertEquals(Gui.ODIE.getPath(), odiePath());
        leave(field, "/no/such/odie");
        refused();
        type(field, "/bin/sh");
        // Waits for the posted typing to run before the store is read.
        Gui.edt(() -> null);
        assertEquals("/bin/sh", odiePath());
        // With no path kept yet, leaving the field with one that does not exist says nothing.
        java.util.prefs.Preferences.userNodeForPackage(AppPreferences.class).remove(AppPreferences.ODIEPATH);
        leave(field, "/no/such/odie");
        // Half a second in which a message must not appear.
        Thread.sleep(500);
        assertFalse(messageShows());
        assertNull(odiePath());
    }

    @Test
    public void browseChoosesThePath() throws Exception {
        // app stores the path and sets up the GUI before a new preferences object is installed.
        Gui.app();
        AppPreferences prefs = freshPreferences();
        Gui.edt(() -> {
            prefs.showPreferenceDialog();
            return null;
        });
        Dialog dialog = Gui.await(Dialog.class, d -> "Preferences".equals(d.getTitle()));
        // Browse opens a file chooser; click posts the press so that choose can answer the
        // chooser.
        Gui.click(dialog, "Browse...");
        File sh = new File("/bin/sh");
        Gui.choose(sh);
        Gui.edt(() -> null);
        assertEquals("/bin/sh", odiePath());
        assertEquals("/bin/sh", Gui.edt(() -> Gui.find(dialog, JTextField.class, f -> true).getText()));
    }
}
