/*
 * Stand-in for the maker's ProgressBarHandler, which can't be had: a progress window with a
 * label, a note, a bar and Cancel, updated from any thread.
 */
package rentevan.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressBarHandler {

    private static final int MAX = 1000;

    private JDialog dialog;
    private final JLabel note = new JLabel(" ");
    private final JProgressBar bar = new JProgressBar(0, MAX);
    private volatile boolean canceled = false;
    private float progress = 0;

    public ProgressBarHandler(final String label, final Component parent) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
                dialog = new JDialog(owner, label);
                JButton cancel = new JButton(MDIApplication.getInstance().getResourceBundle().getString("cancelBtnText"));
                cancel.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        canceled = true;
                        dialog.dispose();
                    }
                });
                JPanel panel = new JPanel(new BorderLayout(5, 5));
                panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                Box text = Box.createVerticalBox();
                text.add(new JLabel(label));
                text.add(note);
                panel.add(text, BorderLayout.NORTH);
                panel.add(bar, BorderLayout.CENTER);
                JPanel buttons = new JPanel();
                buttons.add(cancel);
                panel.add(buttons, BorderLayout.SOUTH);
                dialog.setContentPane(panel);
                dialog.pack();
                dialog.setSize(Math.max(400, dialog.getWidth()), dialog.getHeight());
                dialog.setLocationRelativeTo(parent);
                dialog.setVisible(true);
            }
        });
    }

    public void setNote(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                note.setText(text);
            }
        });
    }

    /** Sets the progress from 0 to 1; 1 closes the window. */
    public synchronized void setProgress(float value) {
        progress = value;
        final int n = Math.round(Math.min(value, 1) * MAX);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                bar.setValue(n);
                if (n >= MAX && dialog != null) dialog.dispose();
            }
        });
    }

    public synchronized void incrementProgress(float delta) {
        setProgress(progress + delta);
    }

    public boolean isCanceled() { return canceled; }
}
