/*
 * Tests the program as a whole: starting jODIE with and without arguments, and its command-line
 * options run in a child JVM. They also cover the Windows menu, About, and the desktop quit and
 * open-files handlers. The handlers are read from MDIApplication's private static fields by
 * reflection and called directly, so no desktop event is needed. Each test ends by disposing every
 * window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import rentevan.jodie.AppPreferences;
import rentevan.jodie.MainWindow;
import rentevan.swing.MDIApplication;

import java.awt.Dialog;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Test;

/** Starting, the windows, About, Quit and files opened from the desktop. */
public class ShellTest {

    @After
    public void tearDown() throws Exception {
        Gui.closeAll();
    }

    @Test
    public void startWithNoOdiePathSaysSoAndOpensPreferences() throws Exception {
        Gui.app();
        // Removed after app has stored a path, so jODIE starts with none.
        java.util.prefs.Preferences.userNodeForPackage(AppPreferences.class).remove(AppPreferences.ODIEPATH);
        // The constructor shows a modal message, so it runs through later.
        Gui.later(() -> new jODIE());
        Gui.answer("not set", "OK");
        // The main window still opens after the message, followed by the Preferences dialog.
        Gui.await(MainWindow.class, w -> true);
        Gui.await(Dialog.class, d -> "Preferences".equals(d.getTitle()));
    }

    @Test
    public void startWithFilesListsTheTablesOfTheFilesThatExist() throws Exception {
        Gui.app();
        File cl = Gui.tableFile("cl.dat", Gui.CL);
        File skipped = Gui.tableFile("skipped.dat", Gui.CL);
        File cube = Gui.tableFile("cube.dat", Gui.CUBE);
        // Cleared so the test can check that jODIE installs AppPreferences itself.
        MDIApplication.setPreferences(null);
        // The argument after one that starts with "--" is that option's value, not a file.
        Gui.later(() -> new jODIE(new String[]{cl.getPath(), "--opt", skipped.getPath(), cube.getPath(), "/no/such.dat"}));
        MainWindow window = Gui.await(MainWindow.class, w -> true);
        // Only cl.dat and cube.dat are listed: skipped.dat is the value of --opt, and /no/such.dat
        // does not exist. Each label gives the table name and the size of each dimension.
        assertEquals(List.of("CL  - (3x4)", "CUBE  - (2x3x3)"), Gui.listed(window));
        assertTrue(MDIApplication.getPreferences() instanceof AppPreferences);
        // All the files go into a single main window.
        assertEquals(1, Gui.edt(() -> {
            int n = 0;
            for (java.awt.Window w : java.awt.Window.getWindows()) if (w instanceof MainWindow && w.isShowing()) n++;
            return n;
        }).intValue());
    }

    /**
     * Starts jODIE in a new JVM with this JVM's class path and preferences root, and returns its
     * combined output. The flush first writes this JVM's preferences where the child will read
     * them. The output is read to its end before waitFor, so the child cannot stall on a full
     * pipe. The exit code must be 0, and the output becomes the failure message when it is not.
     */
    private static String run(String... args) throws Exception {
        java.util.prefs.Preferences.userNodeForPackage(AppPreferences.class).flush();
        List<String> command = new ArrayList<>(List.of("java", "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-cp", System.getProperty("java.class.path"), "jODIE"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    @Test
    public void helpAndVersionPrintAndEndTheProgram() throws Exception {
        Gui.app();
        // Both options must print and end the program with code 0, which run checks.
        assertTrue(run("--help").contains("Usage:"));
        assertTrue(run("-v").contains("jODIE version 1.0"));
    }

    @Test
    public void windowsMenuListsTheWindowsAndNewAndCloseWork() throws Exception {
        MainWindow first = Gui.mainWindow();
        Gui.click(first, "New");
        MainWindow second = Gui.await(MainWindow.class, w -> w != first);
        JMenu windows = Gui.find(first, JMenu.class, m -> "Windows".equals(m.getText()));
        List<String> titles = Gui.edt(() -> {
            List<String> t = new ArrayList<>();
            // At this point the Windows menu lists the two main windows, in the order they opened.
            for (int i = 0; i < windows.getItemCount(); i++) t.add(windows.getItem(i).getText());
            return t;
        });
        assertEquals(List.of(first.getTitle(), second.getTitle()), titles);
        Gui.edt(new Callable<Void>() {
            @Override
            public Void call() {
                // Choosing the first item brings the first window forward; await then waits until
                // MDIApplication also reports it as the top window.
                windows.getItem(0).doClick();
                return null;
            }
        });
        Gui.await(MainWindow.class, new Predicate<MainWindow>() {
            @Override
            public boolean test(MainWindow w) {
                return w == first && MDIApplication.getTopWindow() == first;
            }
        });
        Gui.edt(() -> {
            // handleClose disposes the window and drops its item from the menu.
            second.handleClose(null);
            return null;
        });
        assertFalse(second.isDisplayable());
        assertEquals(1, Gui.edt(windows::getItemCount).intValue());
    }

    @Test
    public void aboutShowsNameVersionAndAuthor() throws Exception {
        MainWindow window = Gui.mainWindow();
        JMenuItem about = Gui.find(window, JMenuItem.class, i -> "About jODIE".equals(i.getText()));
        Gui.later(() -> {
            about.doClick();
            return null;
        });
        Gui.answer("Version 1.0", "OK");
    }

    @Test
    public void quitHandlerOfTheProgramPerformsTheQuitWithTheMainWindowOpen() throws Exception {
        Gui.mainWindow();
        // quitHandler is read by reflection and called with a response that records its answer.
        // With a main window open, the quit is expected to go ahead rather than be cancelled.
        Field field = MDIApplication.class.getDeclaredField("quitHandler");
        field.setAccessible(true);
        final List<String> said = new ArrayList<>();
        ((QuitHandler) field.get(null)).handleQuitRequestWith(new QuitEvent(), new QuitResponse() {
            @Override public void performQuit() { said.add("quit"); }
            @Override public void cancelQuit() { said.add("cancel"); }
        });
        assertEquals(List.of("quit"), said);
    }

    @Test
    public void filesFromTheDesktopGoIntoTheFrontMainWindowElseANewOne() throws Exception {
        Gui.app();
        Field field = MDIApplication.class.getDeclaredField("openFilesHandler");
        field.setAccessible(true);
        OpenFilesHandler handler = (OpenFilesHandler) field.get(null);
        File cl = Gui.tableFile("cl.dat", Gui.CL);
        // With no main window, the first files open a new one; the second call adds to that front
        // window, so the same table is listed twice.
        assertNull(Gui.edt(MDIApplication::getTopWindow));
        Gui.edt(() -> {
            handler.openFiles(new OpenFilesEvent(List.of(cl), null));
            return null;
        });
        MainWindow window = Gui.await(MainWindow.class, w -> true);
        Gui.edt(() -> {
            handler.openFiles(new OpenFilesEvent(List.of(cl), null));
            return null;
        });
        assertEquals(List.of("CL  - (3x4)", "CL  - (3x4)"), Gui.listed(window));
    }
}
