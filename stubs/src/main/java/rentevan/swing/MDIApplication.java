/*
 * Stand-in for the maker's MDIApplication, which can't be had: the application singleton that
 * holds the resource bundle and preferences, tracks the open windows for the Windows menus and
 * runs the quit, preferences and about handlers, built on java.awt.Desktop and Swing.
 */
package rentevan.swing;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Window;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public abstract class MDIApplication {

    private static MDIApplication instance;
    private static Preferences preferences;
    private static FilenameFilter filenameFilter;
    // The handlers: the menu items run quit, preferences and about; open-files is held only to be reachable where no platform sends it.
    private static OpenFilesHandler openFilesHandler;
    private static QuitHandler quitHandler;
    private static PreferencesHandler preferencesHandler;
    private static AboutHandler aboutHandler;
    private static final List<QuitListener> quitListeners = new ArrayList<>();
    // Tracked windows in the order they came, and the one last in front.
    private static final List<Window> windows = new ArrayList<>();
    private static Window front;
    private static final Set<JMenu> windowsMenus = Collections.newSetFromMap(new WeakHashMap<>());

    private ResourceBundle resourceBundle;

    protected MDIApplication(String appName) {
        instance = this;
    }

    public static MDIApplication getInstance() { return instance; }

    public void setResourceBundle(ResourceBundle bundle) { resourceBundle = bundle; }

    public ResourceBundle getResourceBundle() { return resourceBundle; }

    public static void setPreferences(Preferences prefs) { preferences = prefs; }

    public static Preferences getPreferences() { return preferences; }

    public void setFilenameFilter(FilenameFilter filter) { filenameFilter = filter; }

    public static FilenameFilter getFilenameFilter() { return filenameFilter; }

    public abstract Frame handleNew(ActionEvent event);

    /** Closes the window in front. */
    public void handleClose(ActionEvent event) {
        Window top = getTopWindow();
        if (top != null) top.dispatchEvent(new WindowEvent(top, WindowEvent.WINDOW_CLOSING));
    }

    static boolean isSupported(Desktop.Action action) {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
    }

    public void setFramelessJMenuBar(JMenuBar menuBar) {
        if (isSupported(Desktop.Action.APP_MENU_BAR)) Desktop.getDesktop().setDefaultMenuBar(menuBar);
    }

    public static void setOpenFileHandler(OpenFilesHandler handler) {
        openFilesHandler = handler;
        if (isSupported(Desktop.Action.APP_OPEN_FILE)) Desktop.getDesktop().setOpenFileHandler(handler);
    }

    public static void setQuitHandler(QuitHandler handler) {
        quitHandler = handler;
        if (isSupported(Desktop.Action.APP_QUIT_HANDLER)) Desktop.getDesktop().setQuitHandler(handler);
    }

    public static void setPreferencesHandler(PreferencesHandler handler) {
        preferencesHandler = handler;
        if (isSupported(Desktop.Action.APP_PREFERENCES)) Desktop.getDesktop().setPreferencesHandler(handler);
    }

    public static void setAboutHandler(AboutHandler handler) {
        aboutHandler = handler;
        if (isSupported(Desktop.Action.APP_ABOUT)) Desktop.getDesktop().setAboutHandler(handler);
    }

    public JMenuItem getQuitJMenuItem() {
        return new QuitJMenuItem(resourceBundle.getString("quitItemText"), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                quitHandler.handleQuitRequestWith(new QuitEvent(), new QuitResponse() {
                    @Override public void performQuit() { System.exit(0); }
                    @Override public void cancelQuit() { }
                });
            }
        });
    }

    public JMenuItem getPreferencesJMenuItem() {
        return new PreferencesJMenuItem(resourceBundle.getString("preferencesItemText"), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                preferencesHandler.handlePreferences(new PreferencesEvent());
            }
        });
    }

    public JMenuItem getAboutJMenuItem() {
        return new AboutJMenuItem(resourceBundle.getString("aboutItemText"), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                aboutHandler.handleAbout(new AboutEvent());
            }
        });
    }

    public static void addQuitListener(QuitListener listener) { quitListeners.add(listener); }

    /** Asks every quit listener; one that returns true cancels the quit, otherwise the program ends. */
    public static void handleQuit(QuitEvent event, QuitResponse response) {
        for (QuitListener listener : new ArrayList<>(quitListeners)) {
            if (listener.quit()) {
                response.cancelQuit();
                return;
            }
        }
        response.performQuit();
    }

    public static void addWindow(final Window window) {
        if (windows.contains(window)) return;
        windows.add(window);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                front = window;
            }

            @Override
            public void windowClosed(WindowEvent e) {
                windows.remove(window);
                if (front == window) front = null;
                updateWindowsMenus();
            }
        });
        updateWindowsMenus();
    }

    public static Window getTopWindow() {
        if (front != null || windows.isEmpty()) return front;
        return windows.get(windows.size() - 1);
    }

    public static JMenu newWindowsMenu(String text) {
        JMenu menu = new JMenu(text);
        windowsMenus.add(menu);
        fillWindowsMenu(menu);
        return menu;
    }

    public static void windowTitleChanged(Window window) {
        if (windows.contains(window)) updateWindowsMenus();
    }

    private static void updateWindowsMenus() {
        for (JMenu menu : new ArrayList<>(windowsMenus)) fillWindowsMenu(menu);
    }

    private static void fillWindowsMenu(JMenu menu) {
        menu.removeAll();
        for (final Window window : windows) {
            String title = window instanceof Frame ? ((Frame) window).getTitle() : window.getName();
            JMenuItem item = new JMenuItem(title);
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    window.setVisible(true);
                    window.toFront();
                    window.requestFocus();
                }
            });
            menu.add(item);
        }
    }
}
