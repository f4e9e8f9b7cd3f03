package rentevan.jodie;

import rentevan.io.ExtFilenameFilter;
import rentevan.js.tables.FTReaderFactory;
import rentevan.js.tables.FTableList;
import rentevan.js.tables.FTableReader;
import rentevan.js.tables.Float64Table;
import rentevan.swing.AboutJMenuItem;
import rentevan.swing.AppUtilities;
import rentevan.swing.MDIApplication;
import rentevan.swing.PreferencesJMenuItem;
import rentevan.swing.QuitJMenuItem;
import rentevan.swing.QuitListener;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * <p>
 * "MainWindow" is a JFrame that is used to display the Jodie GUI. This class
 * forms the main window of the Jodie application in which users can load data
 * to be viewed and/or plotted.</p>
 *
 */
public class MainWindow extends JFrame {

    private static final Logger LOGGER = Logger.getLogger(MainWindow.class.getName());

    /**
     * The number of MainWindows created in the application.
     */
    private static int _windowCount = 0;

    private JList tableList = null;

    private DefaultListModel listModel = new DefaultListModel();

    private File fileRef;
    private FTableList allTables = null;

    private final List<JButton> disableLst = new ArrayList<>();

    /**
     * Construct an instance of MainWindow.
     *
     * @throws java.lang.NoSuchMethodException If the constructor can not access
     * a necessary method.
     */
    public MainWindow() throws NoSuchMethodException {
        super(MDIApplication.getInstance().getResourceBundle().getString("appName")
                + ((_windowCount > 0) ? ", " + String.valueOf(_windowCount) : ""));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setResizable(true);

        // Add the application's icon to this JFrame...
        ImageIcon appIcon = AppUtilities.getResourceIcon(MDIApplication.getInstance().getResourceBundle().getString("applicationIconResName"), LOGGER);
        if (appIcon != null) {
            this.setIconImage(appIcon.getImage());
        }

        // Put the components in the window...
        layoutDisplay();

        // Put our menu bar in the window...
        setJMenuBar(createMenuBar());

        // Register this window so we can handle when the app quits...
        MDIApplication.addQuitListener(new QuitListener() {
            @Override
            public boolean quit() {
                return handleQuit();
            }
        });

        // Make it all fit together...
        this.pack();

        // And finally set it's position...
        AppUtilities.positionWindow(this, getWidth(), getHeight());

        _windowCount++;
    }

    /**
     * Set the title of this GUI window.
     *
     * @param title The title.
     */
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        MDIApplication.windowTitleChanged(this);
    }

    /**
     * Helper method for the constructor that lays out the components in this
     * Frame's content pane.
     */
    private void layoutDisplay() throws NoSuchMethodException {
        ResourceBundle bundle = MDIApplication.getInstance().getResourceBundle();

        // The "Table List" label...
        JLabel tableListLabel = new JLabel(bundle.getString("selectTableLabel"), SwingConstants.LEFT);
        tableListLabel.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        // The remove button...
        JButton removeBtn = new JButton(bundle.getString("removeBtnText"));
        removeBtn.addActionListener(AppUtilities.getActionListenerForMethod(this, "handleRemove"));
        removeBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        removeBtn.setToolTipText(bundle.getString("removeBtnToolTip"));

        // The add button...
        JButton addBtn = new JButton(bundle.getString("addBtnText"));
        addBtn.addActionListener(AppUtilities.getActionListenerForMethod(this, "handleAdd"));
        addBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addBtn.setToolTipText(bundle.getString("addBtnToolTip"));

        // Stack the buttons on the right side...
        JPanel listBtnPnl = new JPanel(new GridLayout(2, 1, 15, 15));
        listBtnPnl.setBorder(new EmptyBorder(20, 10, 20, 10));
        listBtnPnl.add(addBtn);
        listBtnPnl.add(removeBtn);

        // The "Plot" button...
        JButton plotBtn = new JButton(bundle.getString("plotBtnText"));
        plotBtn.addActionListener(AppUtilities.getActionListenerForMethod(this, "handlePlot"));
        plotBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        plotBtn.setToolTipText(bundle.getString("plotBtnToolTip"));
        disableLst.add(plotBtn);

        // The "View" button...
        JButton viewBtn = new JButton(bundle.getString("viewBtnText"));
        viewBtn.addActionListener(AppUtilities.getActionListenerForMethod(this, "handleView"));
        viewBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        viewBtn.setToolTipText(bundle.getString("viewBtnToolTip"));

        // Side by side plot and view buttons at the bottom...
        JPanel bottomPnl = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        bottomPnl.add(plotBtn);
        bottomPnl.add(viewBtn);

        // Stack the table list label and the table list vertically in the center...
        Box listBox = Box.createVerticalBox();
        listBox.setBorder(BorderFactory.createEmptyBorder(5, 20, 0, 0));
        listBox.add(tableListLabel);
        tableList = new JList(listModel);
        tableList.setPrototypeCellValue("A Typical Run Name Entry Size");
        tableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane pane = new JScrollPane(tableList);
        pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        pane.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        listBox.add(pane);

        // Display basic app info at top...
        Box topBox = Box.createHorizontalBox();
        topBox.setBorder(new EmptyBorder(5, 20, 0, 10));
        JLabel lblAppName = new JLabel(bundle.getString("appName"));
        Font titleFont = lblAppName.getFont().deriveFont(Font.BOLD);
        lblAppName.setFont(titleFont.deriveFont(titleFont.getSize2D() * 1.2f));
        JLabel lblAppVersion = new JLabel(MessageFormat.format(bundle.getString("versionLabel"),
                bundle.getString("appVersion")));
        JLabel lblAppAuthor = new JLabel(MessageFormat.format(bundle.getString("authoredByLabel"),
                bundle.getString("appAuthor")));
        Box boxTitles = Box.createVerticalBox();
        boxTitles.add(lblAppName);
        boxTitles.add(lblAppVersion);
        boxTitles.add(lblAppAuthor);
        topBox.add(boxTitles);

        // Add everything to the display...
        Container cp = this.getContentPane();
        cp.add(topBox, BorderLayout.NORTH);
        cp.add(listBtnPnl, BorderLayout.EAST);
        cp.add(bottomPnl, BorderLayout.SOUTH);
        cp.add(listBox, BorderLayout.CENTER);

        // Setup a "drop target" so data files can be drug onto the table list...
        new DropTarget(tableList, DnDConstants.ACTION_COPY, new FileDTListener(), true);
    }

    /**
     * Helper method, called from the class constructor, that creates our menu
     * bar by creating and assembling the File, Edit, Windows and Help menus
     * with their items and then returning the JMenuBar containing this MainWindow's
     * menu bar.
     *
     * If one of the "can be present automatically" menu items is present
     * (check with "isAutomaticallyPresent(X)" method), that is, will be
     * presented in the application menu bar on Macintosh platforms, then it
     * will NOT be added to this JFrame menu. Examples are "About...",
     * "Preferences..." and "Quit."
     *
     * @throws NoSuchMethodException If the menu structure cannot be built.
     * @return : The complete JMenuBar object for this MainWindow.
     */
    private JMenuBar createMenuBar() throws NoSuchMethodException {
        ResourceBundle bundle = MDIApplication.getInstance().getResourceBundle();
        JMenuBar bar = new JMenuBar();

        // Create the File menu...
        int saveI = 4;
        int i = 0;
        String fileMenuInfo[][] = new String[10][3];
        fileMenuInfo[i][0] = bundle.getString("newItemText");
        fileMenuInfo[i][1] = bundle.getString("newItemKey");
        fileMenuInfo[i][2] = "handleNew";
        i++;
        fileMenuInfo[i][0] = bundle.getString("openItemText");
        fileMenuInfo[i][1] = bundle.getString("openItemKey");
        fileMenuInfo[i][2] = "handleOpen";
        i++;
        i++;
        fileMenuInfo[i][0] = bundle.getString("closeItemText");
        fileMenuInfo[i][1] = bundle.getString("closeItemKey");
        fileMenuInfo[i][2] = "handleClose";
        i++;
        fileMenuInfo[i][0] = bundle.getString("saveAsItemText");
        fileMenuInfo[i][1] = null;
        fileMenuInfo[i][2] = null;
        i++;
        i++;
        fileMenuInfo[i][0] = bundle.getString("pageSetupItemText");
        fileMenuInfo[i][1] = null;
        fileMenuInfo[i][2] = null;
        i++;
        fileMenuInfo[i][0] = bundle.getString("printItemText");
        fileMenuInfo[i][1] = bundle.getString("printItemKey");
        fileMenuInfo[i][2] = null;

        JMenu fileMenu = AppUtilities.buildMenu(this, bundle.getString("fileMenuText"), fileMenuInfo);
        bar.add(fileMenu);

        // Assemble the "Save As..." menu and add it to the "File" menu...
        String saveAsMenuText = fileMenu.getItem(saveI).getText();
        JMenu saveAsMnu = buildSaveAsMenu(saveAsMenuText);
        if (saveAsMnu != null) {
            fileMenu.remove(saveI);
            fileMenu.add(saveAsMnu, saveI);
        }

        MDIApplication app = MDIApplication.getInstance();
        if (!QuitJMenuItem.isAutomaticallyPresent()) {
            fileMenu.addSeparator();
            fileMenu.add(app.getQuitJMenuItem());
        }

        // Create the Edit menu...
        i = 0;
        String editMenuInfo[][] = new String[6][3];
        editMenuInfo[i][0] = bundle.getString("undoItemText");
        editMenuInfo[i][1] = bundle.getString("undoItemKey");
        editMenuInfo[i][2] = null;
        i++;
        editMenuInfo[i][0] = bundle.getString("redoItemText");
        editMenuInfo[i][1] = null;
        editMenuInfo[i][2] = null;
        i++;
        i++;
        editMenuInfo[i][0] = bundle.getString("cutItemText");
        editMenuInfo[i][1] = bundle.getString("cutItemKey");
        editMenuInfo[i][2] = null;
        i++;
        editMenuInfo[i][0] = bundle.getString("copyItemText");
        editMenuInfo[i][1] = bundle.getString("copyItemKey");
        editMenuInfo[i][2] = null;
        i++;
        editMenuInfo[i][0] = bundle.getString("pasteItemText");
        editMenuInfo[i][1] = bundle.getString("pasteItemKey");
        editMenuInfo[i][2] = null;

        JMenu editMenu = AppUtilities.buildMenu(this, bundle.getString("editMenuText"), editMenuInfo);
        bar.add(editMenu);

        if (!PreferencesJMenuItem.isAutomaticallyPresent()) {
            editMenu.addSeparator();
            editMenu.add(app.getPreferencesJMenuItem());
        }

        // Add the "Windows" menu...
        bar.add(MDIApplication.newWindowsMenu(bundle.getString("windowsMenuText")));

        // And add Help menu as the last menu in the bar...
        if (!AboutJMenuItem.isAutomaticallyPresent()) {
            JMenu help = new JMenu(bundle.getString("helpMenuText"));
            bar.add(help);
            help.add(app.getAboutJMenuItem());
        }

        return bar;
    }

    /**
     * Builds the "Save As ..." menu that appears in the "File" menu and returns
     * it. This menu is built according to what FTableReaders are currently
     * registered as supporting writing data.
     *
     * @param saveAsMenuText The text to use for the "Save As..." menu.
     * @return The "Save As ..." menu or null if no FTableReaders that support
     * writing data are registered.
     */
    private JMenu buildSaveAsMenu(String saveAsMenuText) {
        FTableReader[] fTableReaders = FTReaderFactory.getAllReaders();
        if (fTableReaders == null || fTableReaders.length < 1) {
            return null;
        }

        JMenu menu = new JMenu(saveAsMenuText);
        boolean allOff = true;
        for (FTableReader reader : fTableReaders) {
            if (reader.canWriteData()) {
                allOff = false;
                JMenuItem menuItem = new JMenuItem(reader.toString() + "...");
                menuItem.addActionListener(new SaveAsMenuListener(reader));
                menuItem.setActionCommand(reader.toString());
                menuItem.setEnabled(true);
                menu.add(menuItem);
            }
        }
        if (allOff) {
            menu = null;
        }

        return menu;
    }

    /**
     * Does the work of opening and reading a data file into an instance of this
     * MainWindow.
     *
     * @param file The <code>File</code> of the data to be opened.
     * @return The number of data sets added to this window as a result of this
     * method.
     */
    public int openFile(File file) {
        ResourceBundle bundle = MDIApplication.getInstance().getResourceBundle();

        FTableList newTables = readData(this, file, false, bundle);
        int numAdded = 0;
        if (newTables != null) {
            addNewTables(newTables);
            numAdded += newTables.size();
        }

        return numAdded;
    }

    /**
     * Creates a new MainWindow and loads it with the named data files.
     *
     * @param fileNames The list of data files to add to a new MainWindow.
     * @return The new MainWindow holding the data.
     * @throws java.lang.NoSuchMethodException If the newly constructed MainWindow
     * cannot access a necessary method.
     */
    public static MainWindow newWindowFromDataFiles(List<File> fileNames) throws NoSuchMethodException {
        if (fileNames == null) {
            fileNames = new ArrayList<>();
        }

        // Create a new MainWindow,
        MainWindow win = new MainWindow();
        String name = "";
        for (File file : fileNames) {
            int numAdded = win.openFile(file);
            if (numAdded > 0) {
                if (!name.equals("")) {
                    name += ",";
                }
                name += file.getName();
            }
        }
        if (!name.equals("")) {
            win.setTitle(name);
        }
        win.setVisible(true);
        MDIApplication.addWindow(win);

        return win;
    }

    public void addNewTables(FTableList newTables) {
        if (newTables != null) {

            // if there are no tables yet, then clear the list...
            if (allTables == null) {
                allTables = newTables;
                listModel.clear();
                for (Float64Table table : allTables) {
                    String label = createListEntryLabel(table);
                    listModel.addElement(label);
                }
            } else {
                // Add all the new tables to the display list model...
                for (Float64Table table : newTables) {
                    allTables.add(table);
                    String label = createListEntryLabel(table);
                    listModel.addElement(label);
                }
            }
            repaint();
        }
    }

    private static String createListEntryLabel(final Float64Table table) {

        // Build a descriptive label for the table...
        StringBuilder sb = new StringBuilder(table.getName().toString());
        sb.append("  - (");
        int dim = table.getDimensions();
        for (int i = 0; i < dim; i++) {
            if (i > 0) {
                sb.append("x");
            }
            sb.append(table.getNumBreakpoints(i));
        }
        sb.append(")");

        return sb.toString();
    }

    /**
     * Reads in data from the data file and returns an FTableList containing
     * that data.
     *
     * @param frame The Frame whose the data loading dialogs will be presented.
     * @param file The file containing a list of table data.
     * @param nullIfNoReader Specifies whether to return null if no reader is
     * found for the specified file or to throw an IOException.
     * @param bundle The current ResourceBundle.
     * @return The list of data, if read correctly, null otherwise.
     */
    private static FTableList readData(Frame frame, File file, boolean nullIfNoReader, ResourceBundle bundle) {

        if (file == null) {
            return null;
        }

        FTableList tables = null;

        InputStream inputStream = null;
        try {
            // If the file doesn't exist...
            if (!file.exists()) {
                throw new IOException(MessageFormat.format(bundle.getString("fileDoesntExistErr"), file.getName()));
            }

            // If we're not supporting this file type...
            FTableReader reader = FTReaderFactory.getReader(file);
            if (reader == null) {
                if (nullIfNoReader) {
                    return null;
                } else {
                    throw new IOException(MessageFormat.format(bundle.getString("readerNotFound"), file.getName()));
                }
            }

            // Read in the data in the file...
            inputStream = new FileInputStream(file);
            tables = reader.read(inputStream);

        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(frame,
                    MessageFormat.format(bundle.getString("fileNotFoundMsg"), file.getName()),
                    bundle.getString("fileNotFoundTitle"), JOptionPane.ERROR_MESSAGE);
            return null;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, null, e);
            JOptionPane.showMessageDialog(frame, e.getMessage(), bundle.getString("ioErrorTitle"), JOptionPane.ERROR_MESSAGE);
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }

        return tables;
    }

    /**
     * Handles actions from the "New" menu item.
     *
     * @param event : The event that triggered this action.
     */
    public void handleNew(ActionEvent event) {
        MDIApplication.getInstance().handleNew(event);
    }

    /**
     * Handles actions from the "Close" menu item.
     *
     * @param event : The event that triggered this action.
     */
    public void handleClose(ActionEvent event) {
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Handles actions from the "Add" button.
     *
     * @param event : The event that triggered this action.
     */
    public void handleAdd(ActionEvent event) {
        handleOpen(event);
    }

    /**
     * Handles actions from the "Remove" button.
     *
     * @param event : The event that triggered this action.
     */
    public void handleRemove(ActionEvent event) {
        if (listModel.size() == 1) {
            tableList.setSelectedIndex(0);
        }
        if (!tableList.isSelectionEmpty()) {
            final int[] inds = tableList.getSelectedIndices();
            final int len = inds.length;

            // Confirm that the user wants to delete this data...
            ResourceBundle bundle = MDIApplication.getInstance().getResourceBundle();
            StringBuilder sb = new StringBuilder("<html>");
            sb.append(bundle.getString("removeConfirmText"));
            sb.append("<br>");
            for (int i = 0; i < len; i++) {
                final Float64Table table = allTables.get(inds[i]);
                sb.append(table.getName().toString());
                if (i < len - 1) {
                    sb.append(", ");
                    if (i > 1 && (i % 5) == 0) {
                        sb.append("<br/>");
                    }
                }
            }
            sb.append("</html>");
            int result = JOptionPane.showConfirmDialog(this, sb.toString(),
                    bundle.getString("warningTitle"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);

            if (result == JOptionPane.YES_OPTION) {
                // Remove all tables from the list...
                final int[] indices = tableList.getSelectedIndices();
                for (int i = indices.length - 1; i >= 0; i--) {
                    int index = indices[i];
                    allTables.remove(index);
                    listModel.remove(index);
                }
                if (allTables.isEmpty()) {
                    allTables = null;
                }

                // Unselect everything and repaint...
                tableList.clearSelection();
                repaint();
            }
        }
    }

    /**
     * Handles actions from the "Plot" button.
     *
     * @param event : The event that triggered this action.
     */
    public void handlePlot(ActionEvent event) {
        ResourceBundle bundle = MDIApplication.getInstance().getResourceBundle();
        try {
            if (listModel.size() == 1) {
                tableList.setSelectedIndex(0);
            }
            if (!tableList.isSelectionEmpty()) {
                final int[] inds = tableList.getSelectedIndices();
                final FTableList tables = FTableList.newInstance();
                for (int i : inds) {
                    tables.add(allTables.get(i));
                }
                new RunODIEThread(this, tables, disableLst, null).start();
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, null, e);
            JOptionPane.showMessageDialog(this, e.getMessage(), bundle.getString("ioErrorTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Handles actions from the "View" button.
     *
     * @param event : The event that triggered this action.
     */
    public void handleView(ActionEvent event) {
        try {
            if (listModel.size() == 1) {
                tableList.setSelectedIndex(0);
            }
            if (!tableList.isSelectionEmpty()) {
                final int[] inds = tableList.getSelectedIndices();
                TableViewWindow viewWindow;
                for (int i : inds) {
                    final Float64Table table = allTables.get(i);
                    viewWindow = new TableViewWindow(table);
                    viewWindow.setVisible(true);
                    MDIApplication.addWindow(viewWindow);
                }
            }
        } catch (NoSuchMethodException e) {
            LOGGER.log(Level.SEVERE, null, e);
            ResourceBundle bundle = MDIApplication.getInstance().getResourceBundle();
            AppUtilities.showException(this, bundle.getString("noSuchMethodTile"), bundle.getString("unexpectedMsg"), e);
        }
    }

    /**
     * Called when the user quits the application.
     *
     * @return Always false.
     */
    private boolean handleQuit() {
        return false;
    }

    /**
     * Handles actions from the "Open..." menu item.
     *
     * @param event The event that triggered this action.
     */
    public void handleOpen(ActionEvent event) {
        String fileDir = MDIApplication.getInstance().getPreferences().getLastPath();
        if (fileRef != null) {
            fileDir = fileRef.getParent();
        }

        openFileDialog(fileDir);
    }

    /**
     * Opens a file select dialog and adds the tables read from the chosen file
     * to this MainWindow.
     *
     * @param fileDir The directory to open in.
     */
    public void openFileDialog(String fileDir) {
        ResourceBundle bundle = MDIApplication.getInstance().getResourceBundle();

        try {
            File file = AppUtilities.selectFile(this, FileDialog.LOAD,
                    bundle.getString("fileDialogLoad"),
                    fileDir, "", MDIApplication.getFilenameFilter());

            if (file == null) {
                return; // User chose "Cancel" option in file dialog!
            }

            FTableList newTables = readData(this, file, false, bundle);

            // Save the new file reference...
            fileRef = file;
            MDIApplication.getInstance().getPreferences().setLastPath(file.getParent());

            // Add the new data tables...
            if (newTables != null) {
                addNewTables(newTables);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
            AppUtilities.showException(null, bundle.getString("unexpectedTitle"), bundle.getString("unexpectedMsg"), e);
        }

    }

    /**
     * Support dropping of one or more file onto the tableList
     */
    private class FileDTListener extends DropTargetAdapter {

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
            dropTargetDrag(dtde);
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {
            dropTargetDrag(dtde);
        }

        private void dropTargetDrag(DropTargetDragEvent dtde) {
            // We can only pick up a list of files...
            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                dtde.rejectDrag();
            }
        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            dtde.acceptDrop(DnDConstants.ACTION_COPY);

            try {
                dtde.getSource();

                // Accept a list of files...
                Transferable tr = dtde.getTransferable();
                List inputFileList = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);

                // Loop over each of the dropped files...
                int firstNew = 0;
                if (allTables != null) {
                    firstNew = allTables.size();
                }
                int setAdded = 0;
                for (Object recordInputFile : inputFileList) {
                    File file = (File) recordInputFile;
                    if (!file.isFile()) {
                        continue;
                    }
                    // Read in the data file and place it in the list...
                    FTableList newTables = readData(MainWindow.this, file, false, MDIApplication.getInstance().getResourceBundle());
                    if (newTables != null) {
                        addNewTables(newTables);
                        setAdded += newTables.size();
                    }
                } // end for record input files loop...

                // Select the newly added tables...
                if (setAdded > 0) {
                    tableList.setSelectionInterval(firstNew, firstNew + setAdded - 1);
                }

            } catch (UnsupportedFlavorException | IOException e) {
                LOGGER.log(Level.SEVERE, null, e);
            }

            dtde.dropComplete(true);
        }
    }

    /**
     * The ActionListener for an item in a "Save As ..." menu.
     */
    private class SaveAsMenuListener implements ActionListener {

        private final FTableReader reader;

        public SaveAsMenuListener(final FTableReader reader) {
            this.reader = reader;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Make sure we have something to export...
            if (allTables == null || allTables.isEmpty()) {
                return;
            }
            handleSaveAs();
        }

        private void handleSaveAs() {
            final int[] inds = tableList.getSelectedIndices();
            if (inds == null || inds.length < 1) {
                return;
            }

            MDIApplication app = MDIApplication.getInstance();
            ResourceBundle bundle = app.getResourceBundle();

            // Get this file's extension and build a filter for the file dialog...
            String ext = reader.getExtension();
            ExtFilenameFilter filter = new ExtFilenameFilter(ext, reader.toString() + " File");

            // Get the default folder and filename...
            String pathName = app.getPreferences().getLastPath();
            String untitled = bundle.getString("untitled");
            if (fileRef != null) {
                untitled = fileRef.getName();
            }
            int dotIndex = untitled.lastIndexOf(".");
            if (dotIndex > 0) {
                untitled = untitled.substring(0, dotIndex);
            }
            untitled += "." + ext;

            // Prompt user for the destination...
            File file = AppUtilities.selectFile4Save(MainWindow.this,
                    MessageFormat.format(bundle.getString("fileSaveDialogMsg"), reader.toString()), pathName,
                    untitled, filter, ext, bundle.getString("fileExistsMsgFmt"),
                    bundle.getString("warningTitle"));
            if (file == null) {
                return;
            }

            // Check if we can write to this file...
            if (file.exists() && !file.canWrite()) {
                JOptionPane.showMessageDialog(MainWindow.this,
                        bundle.getString("canNotWrite2File"),
                        bundle.getString("ioErrorTitle"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Export the selected data...
            exportData(inds, reader, file);

            // Save the new file reference...
            fileRef = file;
            app.getPreferences().setLastPath(file.getParent());
        }

        private void exportData(final int[] inds, final FTableReader reader, final File file) {

            // Build a table list with the selected data in it...
            final FTableList tables = FTableList.newInstance();
            for (int i : inds) {
                tables.add(allTables.get(i));
            }

            // And export ALL user notes...
            tables.addAllNotes(allTables.getAllNotes());

            // Write out the data in the desired format...
            try (OutputStream stream = new FileOutputStream(file)) {
                reader.write(stream, tables);
            } catch (IOException | ArrayIndexOutOfBoundsException e) {
                // If we encountered a problem, remove the file and report the error...
                file.delete();
                LOGGER.log(Level.SEVERE, null, e);
                ResourceBundle bundle = MDIApplication.getInstance().getResourceBundle();
                JOptionPane.showMessageDialog(MainWindow.this, e.getMessage(), bundle.getString("ioErrorTitle"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

}
