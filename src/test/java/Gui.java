/*
 * Helpers that drive jODIE's Swing windows from the test thread as a user would. Work on
 * components goes through edt, which runs it on the event thread, waits, and rethrows its
 * exception on the caller. later posts work without waiting, for actions that open a modal dialog.
 * await polls for a showing window that passes a test, and find searches a component tree depth
 * first; click, message, answer and choose are built on those two. The preferences object is made
 * once and kept in a static field for every later test.
 */
import rentevan.jodie.AppGUI;
import rentevan.jodie.AppPreferences;
import rentevan.jodie.MainWindow;
import rentevan.swing.MDIApplication;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the program's windows from a test, as a user would. */
final class Gui {

    static final File ODIE = new File("stubs/odie").getAbsoluteFile();
    private static AppPreferences prefs;

    private Gui() { }

    /** The application as jODIE sets it up, with the ODIE path set to the stand-in. */
    static AppPreferences app() throws Exception {
        // The GUI is set up only once per JVM, and it is built on the event thread.
        if (prefs == null) {
            prefs = new AppPreferences();
            edt(() -> new AppGUI(jODIE.RESBUNDLE));
        }
        // These run on every call, so a test that replaced the preferences or changed ODIEPATH
        // leaves the next test starting from the same state.
        MDIApplication.setPreferences(prefs);
        prefs.set(AppPreferences.ODIEPATH, ODIE.getPath());
        return prefs;
    }

    /**
     * Blocks until job has run on the event thread and returns its value. An Exception that job
     * throws is caught there and rethrown here on the calling thread. Must not be called from the
     * event thread itself, where invokeAndWait refuses to run.
     */
    static <T> T edt(Callable<T> job) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(job.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /** Runs a job on the event thread without waiting: for one that opens a modal dialog. */
    static void later(Callable<?> job) {
        SwingUtilities.invokeLater(() -> {
            try {
                job.call();
            } catch (Exception ex) {
                // The exception is wrapped and thrown on the event thread, so it never reaches the
                // test; such a failure shows only as an awaited window not appearing.
                throw new RuntimeException(ex);
            }
        });
    }

    static MainWindow mainWindow(File... files) throws Exception {
        app();
        return edt(() -> MainWindow.newWindowFromDataFiles(List.of(files)));
    }

    /**
     * Each file gets its own temporary directory, so equal names never collide and the file keeps
     * exactly the given name, which messages then show.
     */
    static File tableFile(String name, String text) throws IOException {
        File dir = Files.createTempDirectory("tables").toFile();
        File file = new File(dir, name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Three MACH values by four ALPHA values, with one row of values per MACH, so MACH 0.6 at
     * ALPHA 5 is 6. The leading * line is expected back after a save.
     */
    static final String CL = "* aero\nTABLE CL 2\nMACH 3\n0.3 0.6 0.9\nALPHA 4\n0 5 10 15\n"
            + "1 2 3 4\n5 6 7 8\n9 10 11 12\nEND\n";
    static final String CUBE = "TABLE CUBE 3\nA 2\n0 1\nB 3\n0 1 2\nC 3\n0 10 20\n"
            + "-999 1 2 3 4 5 6 7 8\n10 11 12 13 14 15 16 17 18\nEND\n";

    /** The showing window that the test waits for, up to 20 seconds. */
    static <W extends Window> W await(Class<W> type, Predicate<W> test) throws Exception {
        // 200 tries, 100 ms apart, make up the 20 seconds. The first matching window in getWindows
        // order is returned.
        for (int i = 0; i < 200; i++) {
            W found = edt(() -> {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) return type.cast(w);
                }
                return null;
            });
            if (found != null) return found;
            Thread.sleep(100);
        }
        throw new AssertionError("No such window showed: " + type.getSimpleName());
    }

    static Frame frame(String title) throws Exception {
        return await(Frame.class, f -> title.equals(f.getTitle()));
    }

    /** The message of the option pane that shows, once it shows. */
    static Dialog message(String part) throws Exception {
        // Only the first option pane in each dialog is checked, and its message is matched as text
        // through String.valueOf.
        return await(Dialog.class, d -> {
            JOptionPane pane = find(d, JOptionPane.class, p -> true);
            return pane != null && String.valueOf(pane.getMessage()).contains(part);
        });
    }

    /** Waits for the message, then answers it with the button of that text. */
    static void answer(String part, String button) throws Exception {
        Dialog dialog = message(part);
        click(dialog, button);
    }

    /**
     * Finds the first button whose text is exactly text and clicks it through later, so the click
     * may open a modal dialog. The 200 ms sleep gives the click time to run, since nothing else
     * waits for it.
     */
    static void click(Container root, String text) throws Exception {
        AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
        if (button == null) throw new AssertionError("No button " + text);
        later(() -> {
            button.doClick();
            return null;
        });
        Thread.sleep(200);
    }

    /** Waits for a file chooser and chooses the file in it. */
    static void choose(File file) throws Exception {
        // The chooser is looked up again inside the dialog that await returned; approveSelection
        // acts like pressing the approve button.
        Dialog dialog = await(Dialog.class, d -> find(d, JFileChooser.class, c -> true) != null);
        JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
        edt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    /**
     * Searches depth first in component order, testing each component before its children; returns
     * null when nothing matches.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) return found;
            }
        }
        // A menu keeps its items in its popup menu rather than among its components, so menu items
        // can be found only through this step.
        if (root instanceof javax.swing.JMenu) return find(((javax.swing.JMenu) root).getPopupMenu(), type, test);
        return null;
    }

    static List<String> listed(MainWindow window) throws Exception {
        return edt(() -> {
            JList<?> list = find(window, JList.class, l -> true);
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++) labels.add(String.valueOf(list.getModel().getElementAt(i)));
            return labels;
        });
    }

    static void select(MainWindow window, int... indices) throws Exception {
        edt(() -> {
            find(window, JList.class, l -> true).setSelectedIndices(indices);
            return null;
        });
    }

    /**
     * Disposes every window, hidden ones too, so each test starts with none showing.
     */
    static void closeAll() throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
    }
}
