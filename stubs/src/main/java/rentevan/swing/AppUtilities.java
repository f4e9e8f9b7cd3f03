/*
 * Stand-in for the maker's AppUtilities, which can't be had: menus built from tables of rows,
 * handlers bound by method name, file choosers, window placement and the standard dialogs, on
 * plain Swing.
 */
package rentevan.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public final class AppUtilities {

    private AppUtilities() { }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    public static void setSystemLAF() throws Exception {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }

    /** An error dialog with the message and the stack trace of the throwable. */
    public static void showException(Component parent, String title, String message, Throwable th) {
        StringWriter trace = new StringWriter();
        th.printStackTrace(new PrintWriter(trace));
        JTextArea area = new JTextArea(trace.toString(), 12, 60);
        area.setEditable(false);
        JOptionPane.showMessageDialog(parent, new Object[]{message, new JScrollPane(area)}, title,
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Builds a menu from rows of {text, accelerator key, handler method name}: a row with null text
     * is a separator (one between two items at most), and a row with no method name gives a
     * disabled item.
     */
    public static JMenu buildMenu(Object target, String menuText, String[][] rows) throws NoSuchMethodException {
        JMenu menu = new JMenu(menuText);
        boolean separate = false;  // A separator goes in only between items.
        for (String[] row : rows) {
            if (row == null || row[0] == null) {
                separate = menu.getItemCount() > 0;
                continue;
            }
            if (separate) menu.addSeparator();
            separate = false;
            JMenuItem item = new JMenuItem(row[0]);
            if (row[1] != null) {
                item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(row[1].charAt(0)),
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
            }
            if (row[2] != null) item.addActionListener(getActionListenerForMethod(target, row[2]));
            else item.setEnabled(false);
            menu.add(item);
        }
        return menu;
    }

    /** An ActionListener that calls target's public method(ActionEvent). */
    public static ActionListener getActionListenerForMethod(final Object target, String methodName)
            throws NoSuchMethodException {
        final Method method = target.getClass().getMethod(methodName, ActionEvent.class);
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    method.invoke(target, e);
                } catch (IllegalAccessException | InvocationTargetException ex) {
                    Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                    Logger.getLogger(AppUtilities.class.getName()).log(Level.SEVERE, null, cause);
                    showException(null, cause.getClass().getSimpleName(), String.valueOf(cause.getMessage()), cause);
                }
            }
        };
    }

    /** An About box with the application's name, version, author and icon. */
    public static AboutHandler standardAboutHandler(final ResourceBundle bundle, final Logger logger) {
        return new AboutHandler() {
            @Override
            public void handleAbout(AboutEvent e) {
                String text = "<html><b>" + bundle.getString("appName") + "</b><br>"
                        + MessageFormat.format(bundle.getString("versionLabel"), bundle.getString("appVersion")) + "<br>"
                        + MessageFormat.format(bundle.getString("authoredByLabel"), bundle.getString("appAuthor")) + "</html>";
                JOptionPane.showMessageDialog(MDIApplication.getTopWindow(), text, bundle.getString("aboutItemText"),
                        JOptionPane.INFORMATION_MESSAGE, getResourceIcon(bundle.getString("applicationIconResName"), logger));
            }
        };
    }

    /** Sizes the window and centres it on the screen. */
    public static void positionWindow(Window window, int width, int height) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        window.setBounds(Math.max(0, (screen.width - width) / 2), Math.max(0, (screen.height - height) / 2), width, height);
    }

    /** The point that centres the dialog on its owner, or on the screen when it has none. */
    public static Point dialogPosition(Window dialog) {
        Window owner = dialog.getOwner();
        Dimension size = dialog.getSize();
        if (owner == null || !owner.isShowing()) {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            return new Point((screen.width - size.width) / 2, (screen.height - size.height) / 2);
        }
        Point at = owner.getLocationOnScreen();
        return new Point(at.x + (owner.getWidth() - size.width) / 2, at.y + (owner.getHeight() - size.height) / 2);
    }

    /**
     * A file chooser that starts in dir with name filled in and shows what the filter accepts.
     * Mode is FileDialog.LOAD or FileDialog.SAVE. Returns the chosen file, or null on Cancel.
     */
    public static File selectFile(Component parent, int mode, String title, String dir, String name,
            final FilenameFilter filter) {
        JFileChooser chooser = new JFileChooser(dir);
        chooser.setDialogTitle(title);
        if (filter != null) {
            chooser.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) { return f.isDirectory() || filter.accept(f.getParentFile(), f.getName()); }

                @Override
                public String getDescription() { return filter.toString(); }
            });
        }
        if (name != null && !name.isEmpty()) chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), name));
        int result = mode == FileDialog.SAVE ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
        return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /**
     * A save file chooser that adds "." + ext to a name that lacks it and asks before a file that
     * exists is overwritten; returns null on Cancel or No.
     */
    public static File selectFile4Save(Component parent, String title, String dir, String name, FilenameFilter filter,
            String ext, String existsMsgFmt, String warningTitle) {
        File file = selectFile(parent, FileDialog.SAVE, title, dir, name, filter);
        if (file == null) return null;
        if (!file.getName().toLowerCase().endsWith("." + ext.toLowerCase())) {
            file = new File(file.getParentFile(), file.getName() + "." + ext);
        }
        if (file.exists() && JOptionPane.showConfirmDialog(parent, MessageFormat.format(existsMsgFmt, file.getName()),
                warningTitle, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return null;
        }
        return file;
    }

    /** The icon of that name on the classpath, or null (logged) when it is absent. */
    public static ImageIcon getResourceIcon(String name, Logger logger) {
        URL url = AppUtilities.class.getResource("/" + name);
        if (url == null) {
            logger.warning("Icon resource not found: " + name);
            return null;
        }
        return new ImageIcon(url);
    }
}
