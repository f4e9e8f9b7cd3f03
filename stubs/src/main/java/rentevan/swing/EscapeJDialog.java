/*
 * Stand-in for the maker's EscapeJDialog, which can't be had: a dialog whose key presses reach
 * keyPressed, where Escape hides it and Enter calls the performEnterAction hook.
 */
package rentevan.swing;

import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class EscapeJDialog extends JDialog {

    private final KeyEventDispatcher dispatcher = new KeyEventDispatcher() {
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getID() == KeyEvent.KEY_PRESSED && SwingUtilities.getWindowAncestor(e.getComponent()) == EscapeJDialog.this) {
                keyPressed(e);
            }
            return false;
        }
    };

    public EscapeJDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);
    }

    /** Called for every key pressed in this dialog. */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) performEscapeAction(e);
        else if (e.getKeyCode() == KeyEvent.VK_ENTER) performEnterAction(e);
    }

    /** Hides this dialog. */
    public void performEscapeAction(KeyEvent e) {
        setVisible(false);
    }

    /** Called when the user hits the Enter key; subclasses override to act on it. */
    protected void performEnterAction(KeyEvent e) {
        // The root pane's default button, where there is one, already answers Enter.
    }

    @Override
    public void dispose() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher);
        super.dispose();
    }
}
