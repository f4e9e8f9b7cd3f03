/*
 * Stores JODIE's user settings in the java.util.prefs node for this package and provides a small
 * dialog for editing the path to the ODIE executable. When the class loads on a non-Windows
 * system, it finds the default ODIE path by running which, so first use of the class can wait
 * several seconds on that external process. Getters read the node directly with no caching, and
 * the typed setters write only when the value changes. The dialog is built on the first request
 * and after that is only hidden and shown again. Its text field and Browse button both write back
 * through set, and hasODIE runs the configured program and checks its output.
 */
package rentevan.jodie;

import rentevan.io.ExtFilenameFilter;
import rentevan.io.StreamGobbler;
import rentevan.swing.AppUtilities;
import rentevan.swing.EscapeJDialog;
import rentevan.swing.MDIApplication;
import rentevan.swing.Preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class AppPreferences implements Preferences {

	// Preference nodes.
	private final java.util.prefs.Preferences prefs;

	// Generic property change support.
	private final PropertyChangeSupport propertyChange = new PropertyChangeSupport(this);

	//	The keys for preference values.
	private static final String LASTPATH = "lastPath";
	public static final String ODIEPATH = "odiePath";

	// Default values for our preferences.
	private static final String ODIEPATH_DEFAULT = "odie";
	
	//	Find the default path to ODIE.
	private static String odiePath_default = ODIEPATH_DEFAULT;
	static {
		// On Windows the default stays the bare name. Elsewhere a path found by which replaces it,
		// and any failure falls back to the bare name.
		if (!AppUtilities.isWindows()) {
			odiePath_default = findExecutablePath("odie", ODIEPATH_DEFAULT);
		}
	}

	/**
	 * Constructor.
	 */
	public AppPreferences() {
		// The node is keyed by this class's package, so every AppPreferences instance reads and
		// writes the same stored values.
		prefs = java.util.prefs.Preferences.userNodeForPackage(getClass());
	}

	/**
	 * Get the lastPath preference
	 */
	public String getLastPath() {
		return prefs.get(LASTPATH, null);
	}

	/**
	 * Set the lastPath preference
	 */
	public void setLastPath(String path) {
		String oldValue = prefs.get(LASTPATH, null);
		// The put happens only when the new value differs from the stored one; for example,
		// setting "/data" twice writes once.
		if ((path != null && !path.equals(oldValue)) || (path == null && oldValue != null)) {
			if (path == null) prefs.remove(LASTPATH); else prefs.put(LASTPATH, path);
			propertyChange.firePropertyChange(LASTPATH, oldValue, path);
		}
	}

	/**
	 * Get the odiePath preference
	 */
	public String getODIEPath() {
		// A stored value wins; otherwise the default detected at class load is returned rather
		// than null.
		return prefs.get(ODIEPATH, odiePath_default);
	}


	/**
	 * Set the odiePath preference
	 */
	public synchronized void setODIEPath(String path) {
		String oldValue = prefs.get(ODIEPATH, null);
		if ((path != null && !path.equals(oldValue)) || (path == null && oldValue != null)) {
			if (path == null) prefs.remove(ODIEPATH); else prefs.put(ODIEPATH, path);
			propertyChange.firePropertyChange(ODIEPATH, oldValue, path);
		}
	}

	/**
	 * Get the preference value associated with the specified key.
	 *
	 * @param key the name of the preference that you are trying to retrieve.
	 * @return The String value associated with the specified key.
	 */
	public String get(String key) {
		// Returns null when the key was never stored, with no per-key default, so callers such as
		// createFileInput supply their own fallback.
		return prefs.get(key, null);
	}

	/**
	 * Set the preference value associated with the specified key.
	 *
	 * @param key The name of the preference that you are trying to store.
	 * @param value The value of the preference being stored.
	 */
	public void set(String key, String value) {
		// Writes every time, unlike the typed setters above, which compare first.
		String oldValue = prefs.get(key, null);
		prefs.put(key, value);
		propertyChange.firePropertyChange(key, oldValue, value);
	}

	/**
	 * Adds an PropertyChangeListener.
	 * <p>
	 * The listener will be invoked only when a call on firePropertyChange
	 * provides a value to the parameter.
	 *
	 * @param listener The PropertyChangeListener to be added.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChange.addPropertyChangeListener(listener);
	}

	/**
	 * Adds a PropertyChangeListener for a specific property.
	 * <p>
	 * The listener will be invoked only when a call on firePropertyChange
	 * references the specified property.
	 *
	 * @param propertyName The name of the Property that the listener will listen for.
	 * @param listener The PropertyChangeListener to be added.
	 */
	public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChange.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Removes a PropertyChangeListener.
	 *
	 * @param listener The PropertyChangeListener to be removed.
	 */
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChange.removePropertyChangeListener(listener);
	}

	/**
	 * Removes a PropertyChangeListener for a specific property.
	 *
	 * @param propertyName The name of the Property for which listener was registered.
	 * @param listener The PropertyChangeListener to be removed.
	 */
	public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChange.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * The preferences dialog for JODIE.
	 */
	private PrefsDialog prefsDialog = null;

	/**
	 * Method to do what ever is needed to bring up the preference dialog window.
	 */
	public void showPreferenceDialog() {

		// The dialog is created once and afterwards only made visible again, so its fields keep
		// the text they had when it was hidden.
		if (prefsDialog != null) {
			//	The preferences dialog is already made, just make it visible.
			prefsDialog.setVisible(true);
		} else {
			// Make the JFame needed for the preferences panel...
			try {
				prefsDialog = new PrefsDialog();
				// Packing first gives the dialog its preferred size, which is passed to
				// positionWindow before the dialog is shown.
				prefsDialog.pack();
				AppUtilities.positionWindow(prefsDialog, prefsDialog.getWidth(), prefsDialog.getHeight());
				prefsDialog.setVisible(true);
			} catch (NoSuchMethodException noSuchMethodException) {
				noSuchMethodException.printStackTrace();
			}
		}

	}


	/**
	 * Set up a preferences dialog box to allow the user to edit the application's preferences.
	 */
	private class PrefsDialog extends EscapeJDialog {

		/** Creates new PrefsPanel dialog */
		public PrefsDialog() throws NoSuchMethodException {
			// Call the super constructor...
			super(null, MDIApplication.getInstance().getResourceBundle().getString("prefsPanelTitle"), false);

			ResourceBundle resources = MDIApplication.getInstance().getResourceBundle();

			Container cp = this.getContentPane();
			cp.setLayout(new BorderLayout());

			//	Add a "Close" button...
			JButton button = new JButton(resources.getString("closeItemText"));
			// Close only hides the dialog, which lets showPreferenceDialog reuse the same
			// instance.
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					PrefsDialog.this.setVisible(false);
				}
			});
			Box bb = Box.createHorizontalBox();
			bb.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
			bb.add(Box.createHorizontalGlue());
			bb.add(button);
			cp.add(bb, BorderLayout.SOUTH);
			getRootPane().setDefaultButton(button);

			//	Add the preferences editor panel...
			JPanel panel = new JPanel();
			panel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(10, 10, 10, 10),
					BorderFactory.createTitledBorder(
							BorderFactory.createLineBorder(Color.black),
							resources.getString("execPathsLabel"))));
			cp.add(panel, BorderLayout.NORTH);

			// Adds the label, field and Browse button for the ODIE path to the titled panel; the
			// returned field is not kept.
			createFileInput(ODIEPATH, odiePath_default, resources.getString("odieExecLabel"), 30, resources.getString("odieExecToolTipText"), panel);

		}

		/**
		 * Create a JTextField (with the given number of columns) for the given preference.
		 */
		private JTextField createFileInput(final String prefKey, final String defaultValue, String labelText, int cols, final String btnToolTip, JPanel panel) {

			ResourceBundle resources = MDIApplication.getInstance().getResourceBundle();

			JLabel label = new JLabel(labelText, SwingConstants.RIGHT);
			panel.add(label);

			final JTextField textField = new JTextField(cols);
			textField.setEditable(true);
			textField.setDragEnabled(true);
			// Enter in the field saves the text only if it names an existing file or directory.
			// Otherwise an error naming the preference key is shown and nothing is stored.
			textField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					String newName = ((JTextField) event.getSource()).getText();
					if ((new File(newName)).exists()) {
						AppPreferences.this.set(prefKey, newName);
					} else {
						ResourceBundle resources = MDIApplication.getInstance().getResourceBundle();
						JOptionPane.showMessageDialog(PrefsDialog.this, MessageFormat.format(resources.getString("pathDoesntExit"), prefKey), resources.getString("ioErrorTitle"), JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			textField.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					JTextField tf = (JTextField) e.getSource();
					String oldName = AppPreferences.this.get(prefKey);
					String newName = tf.getText();
					// On losing focus, an existing path is saved without comment. A missing path
					// is reported only when a stored value exists and differs from the text, so
					// leaving the field does nothing when no value is stored yet. Example: the
					// stored value is "/usr/bin/odie" and the user types "/tmp/x", which does not
					// exist; an error is shown and the stored value is kept.
					if ((new File(newName)).exists()) {
						AppPreferences.this.set(prefKey, newName);
					} else if (oldName != null && !newName.equals(oldName)) {
						ResourceBundle resources = MDIApplication.getInstance().getResourceBundle();
						JOptionPane.showMessageDialog(PrefsDialog.this, MessageFormat.format(resources.getString("pathDoesntExit"), prefKey), resources.getString("ioErrorTitle"), JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			String text = AppPreferences.this.get(prefKey);
			// Falls back to the detected default when the key has never been stored.
			if (text == null) text = defaultValue;
			textField.setText(text);
			// Putting the caret at the end keeps the tail of a long path visible in the 30-column
			// field.
			textField.setCaretPosition(textField.getDocument().getLength());
			panel.add(textField);

			JButton fileInputBtn = new JButton(resources.getString("browseBtnTxt"));
			fileInputBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// The tooltip text doubles as the file dialog title, and no filename filter is
					// applied.
					doChooseFile(prefKey, textField, btnToolTip, null);
				}
			});
			fileInputBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			fileInputBtn.setToolTipText(btnToolTip);
			panel.add(fileInputBtn);

			return textField;
		}

		/**
		 * Do actions necessary to choose a file.
		 */
		public void doChooseFile(String prefKey, JTextField textField, String title, ExtFilenameFilter filter) {

			ResourceBundle resources = MDIApplication.getInstance().getResourceBundle();

			try {
				// Determine the default directory and name...
				String currentName = AppPreferences.this.get(prefKey);
				String parent = null;
				String child = null;
				// With nothing stored, the parent and name stay null and the file dialog opens at
				// its own default location.
				if (currentName != null) {
					File theFile = new File(currentName);
					parent = theFile.getParent();
					child = theFile.getName();
				}

				//	Put up the file selection dialog...
				File theFile = AppUtilities.selectFile(AppPreferences.this.prefsDialog, FileDialog.LOAD, title, parent, child, filter);
				// A null result means the user cancelled, which leaves the field and the
				// preference untouched.
				if (null == theFile) return;
				String newPath = theFile.getPath();

				// If the value changed, store it and write it out...
				// Unlike the text field handlers, this stores a chosen path without an existence
				// check, and only if it differs from the stored one.
				if (!newPath.equals(currentName)) {
					textField.setText(newPath);
					AppPreferences.this.set(prefKey, newPath);
				}

			} catch (Exception ex) {
				AppUtilities.showException(AppPreferences.this.prefsDialog, resources.getString("unexpectedTitle"), resources.getString("unexpectedMsg"), ex);
				ex.printStackTrace();
			}
		}

		/**
		 * Override the keypress behavior to make command-W close
		 * this window.
		 */
		@Override
		public void keyPressed(java.awt.event.KeyEvent e) {

			super.keyPressed(e);	//	The EscapeJDialog class method.

			// The menu shortcut mask makes this Command-W on macOS and Control-W elsewhere; both
			// the key code and the modifiers must match exactly.
			if (KeyStroke.getKeyStroke(
					KeyEvent.VK_W,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx(),
					false).equals(KeyStroke.getKeyStroke(e.getKeyCode(),
					e.getModifiersEx()))) {
				// Close this window...
				this.setVisible(false);
			}
		}
	}

	//	Run a command, returning a list of its output lines.
	private static List<String> runCommand(List<String> command, File dir, boolean waitFor) throws IOException, InterruptedException {

		// Standard error is merged into standard output, so the gobbler collects both streams as
		// one list of lines.
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).directory(dir);

		// Add additional directories to the environments PATH
		if (!AppUtilities.isWindows()) {
			Map<String, String> env = pb.environment();
			String path = env.get("PATH");
			// Appends common install directories so a program there is found even if the launching
			// environment's PATH lacks them. This changes only the child process's environment.
			path += ":/usr/local/bin:/opt/local/bin:/sw/bin:/opt/homebrew/bin:~/bin:.";
			env.put("PATH", path);
		}

		Process pr = pb.start();

		StreamGobbler gobbler = new StreamGobbler(pr.getInputStream(), "OUTPUT");
		gobbler.start();

		// With waitFor false the process gets a fixed two seconds, then up to three more for the
		// reader to finish. A call can therefore take about five seconds before the process is
		// destroyed.
		if (waitFor) {
			pr.waitFor();
		} else {
			Thread.sleep(2000);
		}

		// Make sure we get all available output (wait up to 3 seconds)...
		gobbler.join(3000);
		gobbler.close();
		// Destroys the process whether or not it has exited, so a program that is still running is
		// stopped before this returns.
		pr.destroy();

		return gobbler.getLines();
	}

	//Find the path to an executable using the system "which" command.
	private static String findExecutablePath(String name, String defaultPath) {
		
		List<String> command = new ArrayList<>();
		command.add("which");
		command.add(name);
		File dir = new File(System.getProperty("user.dir"));
		
		try {
			List<String> lines = runCommand(command, dir, false);
			// Empty output, a "No such file" message or an exception yields the default. Otherwise
			// the first line, for example "/usr/local/bin/odie", is taken as the path.
			if (lines.isEmpty()) return defaultPath;
			String path = lines.get(0);
			if (path.contains("No such file")) return defaultPath;
			return path;
		} catch (Exception e) {
			return defaultPath;
		}
	}

	//	Return true if Odie exists and appears to work...
	public boolean hasODIE() {

		try {
			//	Execute the odie program and see if we get a reasonable response...
			File dir = new File(System.getProperty("user.dir"));
			List<String> command = new ArrayList<>();

			// Runs the configured path with no arguments; a path that cannot be started throws,
			// and the catch returns false.
			command.add(getODIEPath());
			List<String> results = runCommand(command, dir, false);

			// Success requires at least three output lines with the third one containing "Odie".
			// Two lines, or a third line without that word, gives false.
			if (results.size() < 3) return false;
			if (results.get(2).contains("Odie")) return true;
		} catch (Exception e) {
			return false;
		}

		return false;

	}
}
