/*
 * Sets up the JODIE application shell on top of MDIApplication. The constructor applies the
 * platform look and feel, builds an open-dialog filter from every registered table reader's
 * extension plus three fixed ones, installs the menu bar and registers a handler for files opened
 * from the desktop. Menu items are bound by method name, so handleNew and handleOpen are reached
 * through the rows built in createMenuBar. Each document lives in a MainWindow: dropped files go
 * into the front MainWindow when there is one, and otherwise into a new window. Errors on these
 * paths are logged and shown in a dialog rather than passed up.
 */
package rentevan.jodie;

import rentevan.io.ExtFilenameFilter;
import rentevan.js.tables.FTReaderFactory;
import rentevan.js.tables.FTableReader;
import rentevan.swing.AboutJMenuItem;
import rentevan.swing.AppUtilities;
import rentevan.swing.MDIApplication;
import rentevan.swing.PreferencesJMenuItem;
import rentevan.swing.QuitJMenuItem;

import java.awt.Frame;
import java.awt.Window;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class AppGUI extends MDIApplication {
	
	/**
	 * Get the Java Logger for this class.
	 */
	private static final Logger logger = Logger.getLogger(AppGUI.class.getName());
	
	/**
	 * Constructor.
	 */
	public AppGUI(ResourceBundle resources) throws Exception {
		super(resources.getString("appName"));
		
		// Get the default Look&Feel for this platform.
		AppUtilities.setSystemLAF();
		
		// Set before the menu bar is built below so that Swing on macOS puts the menus in the
		// screen menu bar; other platforms ignore this property.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		
		// Must come before createMenuBar and the handlers, which read labels and messages back
		// through getResourceBundle.
		setResourceBundle(resources);
		
		// Get the filename filter to use in the open file dialog.
		FTableReader[] readers = FTReaderFactory.getAllReaders();
		ExtFilenameFilter filter = new ExtFilenameFilter();
		// When no readers are returned, the filter gets no extensions at all, not even the three
		// fixed ones below.
		if (readers != null) {
			for (FTableReader r : readers) {
				filter.addExtension(r.getExtension());
			}
			filter.addExtension("FDHS");
			filter.addExtension("dat");
			filter.addExtension("inp");
		}
		setFilenameFilter(filter);
		
		// Create the menu bar.
		setFramelessJMenuBar(createMenuBar());		
		
		//	On a Mac, this handles double clicking or dragging a data file
		//	 to the application icon or alias to open the file with JODIE.
		MDIApplication.setOpenFileHandler(new OpenFilesHandler() {
			@Override
			public void openFiles(OpenFilesEvent e) {
			    List<File> fileList = e.getFiles();
				try {
					//	See if there is a main window which can be reused...
					Window top = MDIApplication.getTopWindow();
					// Files go into the front window only if it is a MainWindow; any other window
					// type, or no window, leads to a new MainWindow that holds all the files.
					if (top instanceof MainWindow) {
						//	...yes, use it.
						MainWindow win = (MainWindow) top;
						String title = win.getTitle();
						for (File theFile : fileList) {
							// Only files for which openFile returns a positive value have their
							// names appended to the title string, separated by commas.
							if (win.openFile(theFile) > 0) {
								//	Add the name of this input file to the window name.
								if (!title.equals("")) title += ",";
								title += theFile.getName();
							}
						}
						win.setTitle(title);
					} else {
						//	...no, we need to make a new main window.
						MainWindow.newWindowFromDataFiles(fileList);	 
					}
				} catch (Exception ex) {
					// Failures are caught here because this runs from a desktop event and has no
					// caller to report to.
					logger.log(Level.SEVERE, null, ex);
					AppUtilities.showException(null, getResourceBundle().getString("unexpectedTitle"), getResourceBundle().getString("unexpectedMsg"), ex);
				}				
			}					
		});
	
	}
	
	
	/**
	 * Create a new AppGUI Application Window and set it's preferences, menus, etc.
	 */
	@Override
	public Frame  handleNew(ActionEvent event) {
		
		// Stays null if construction fails, so the caller gets null after the error dialog.
		MainWindow window = null;
		
		try {
			//	Create the new AppGUI window...
			window = new MainWindow();
			window.setVisible(true);
			addWindow(window);
			
		} catch (Exception ex) {
			logger.log(Level.SEVERE, null, ex);
			AppUtilities.showException(null, getResourceBundle().getString("unexpectedTitle"), getResourceBundle().getString("unexpectedMsg"), ex);
		}
		
		return window;
		
	}
	
		
	/**
	 * Handle the open command on this frame.
	 */
	public void handleOpen(java.awt.event.ActionEvent event) {
		// Opening always starts a new MainWindow and hands the file choice to that window's own
		// handleOpen.
		MainWindow window = (MainWindow) handleNew(null);
		if (window != null) window.handleOpen(null);
	}
	
	
	
	/**
	 * Creates the JODIE application menu bar.
	 */
	private JMenuBar createMenuBar() throws NoSuchMethodException {
		
		ResourceBundle resources = getResourceBundle();
		
		JMenuBar mb = new JMenuBar();
		
		//	Build the File menu...
		int cnt = 0;
		// Each row holds label text, shortcut key and handler method name, and a null method name
		// means no handler is named here. The ++cnt below skips row 2, which stays all null
		// between the Open and Close rows.
		String items[][] = new String[6][3];
		items[cnt][0] = resources.getString("newItemText");
		items[cnt][1] = resources.getString("newItemKey");
		items[cnt++][2] = "handleNew";
		items[cnt][0] = resources.getString("openItemText");
		items[cnt][1] = resources.getString("openItemKey");
		items[cnt++][2] = "handleOpen";
		++cnt;
		items[cnt][0] = resources.getString("closeItemText");
		items[cnt][1] = resources.getString("closeItemKey");
		items[cnt++][2] = "handleClose";
		items[cnt][0] = resources.getString("saveItemText");
		items[cnt][1] = resources.getString("saveItemKey");
		items[cnt++][2] = null;
		items[cnt][0] = resources.getString("saveAsItemText");
		items[cnt][1] = null;
		items[cnt++][2] = null;
		JMenu fileMenu = AppUtilities.buildMenu(this, resources.getString("fileMenuText"), items);
		mb.add(fileMenu);
		
		//	Create the Quit menu item for Non-Mac platforms only...
		if (!QuitJMenuItem.isAutomaticallyPresent()) {
			fileMenu.addSeparator();
			fileMenu.add( this.getQuitJMenuItem() );
		}
		// The quit handler is installed on every platform and delegates to
		// MDIApplication.handleQuit, whether or not the menu item was added above.
		setQuitHandler(new QuitHandler() {
			public void handleQuitRequestWith(QuitEvent quitEvent,  QuitResponse response) {
				MDIApplication.handleQuit(quitEvent, response);
			}
		});
		
		cnt = 0;
		// Same layout as the File menu: row 2 is skipped, and cnt is not incremented after the
		// last row because nothing follows it.
		String editItems[][] = new String[6][3];
		editItems[cnt][0] = resources.getString("undoItemText");
		editItems[cnt][1] = resources.getString("undoItemKey");
		editItems[cnt++][2] = null;
		editItems[cnt][0] = resources.getString("redoItemText");
		editItems[cnt][1] = null;
		editItems[cnt++][2] = null;
		++cnt;
		editItems[cnt][0] = resources.getString("cutItemText");
		editItems[cnt][1] = resources.getString("cutItemKey");
		editItems[cnt++][2] = null;
		editItems[cnt][0] = resources.getString("copyItemText");
		editItems[cnt][1] = resources.getString("copyItemKey");
		editItems[cnt++][2] = null;
		editItems[cnt][0] = resources.getString("pasteItemText");
		editItems[cnt][1] = resources.getString("pasteItemKey");
		editItems[cnt][2] = null;
		JMenu editMenu = AppUtilities.buildMenu(this, resources.getString("editMenuText"), editItems);
		mb.add(editMenu);
		
		//	Create the Preferences menu item for Non-Mac platforms only...
		if (!PreferencesJMenuItem.isAutomaticallyPresent()) {
			editMenu.addSeparator();
			editMenu.add( this.getPreferencesJMenuItem() );
		}
		// Registered on all platforms, so both the menu item and the system Preferences command
		// open the dialog owned by getPreferences().
		MDIApplication.setPreferencesHandler(new PreferencesHandler() {
			public void handlePreferences(PreferencesEvent preferencesEvent) {
				getPreferences().showPreferenceDialog();
			}
		});
		
		//	Create the About menu item for Non-Mac platforms only...
		if (!AboutJMenuItem.isAutomaticallyPresent()) {
			//	Create a seperate help menu...
			JMenu helpMenu = new JMenu( resources.getString("helpMenuText") );
			mb.add(helpMenu);
			helpMenu.add( this.getAboutJMenuItem() );
		}
		setAboutHandler(AppUtilities.standardAboutHandler(resources, logger));
		
		return mb;
	}
	
}
