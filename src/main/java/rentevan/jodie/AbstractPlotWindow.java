package rentevan.jodie;

import rentevan.io.ExtFilenameFilter;
import rentevan.swing.AboutJMenuItem;
import rentevan.swing.AppUtilities;
import rentevan.swing.ImageSelection;
import rentevan.swing.MDIApplication;
import rentevan.swing.PreferencesJMenuItem;
import rentevan.swing.QuitJMenuItem;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * A JFrame sub-class used to manage "plot" windows for a GUI application.
 */
public abstract class AbstractPlotWindow extends JFrame {

    static private final Logger LOGGER = Logger.getLogger(AbstractPlotWindow.class.getName());

    /**
     * Default serial-version ID.
     */
    private static final long serialVersionUID = 1L;

    protected static final short FRAME_WIDTH = 1020;
    protected static final short FRAME_HEIGHT = 640;

    private final String _dataName;

    // Instance variables used for printing:
    private PageFormat _pf = null;

    //The internal panel that we'll map and plot on.
    private ChartPanel _chartPanel;


    /**
     * Creates a new instance of AbstractPlotWindow.
     *
     * @param title The title of this window.
     * @param dataName The name associated with the primary data displayed.
     * @throws NoSuchMethodException Thrown if a necessary method was not found.
     */
    public AbstractPlotWindow(final String title, final String dataName) throws NoSuchMethodException {

        super(title);

        MDIApplication.addWindow(this);

        _dataName = dataName;

        //Set window icon.
        ResourceBundle resBundle = MDIApplication.getInstance().getResourceBundle();
        ImageIcon appIcon = AppUtilities.getResourceIcon(resBundle.getString("applicationIconResName"), LOGGER);
        if (appIcon != null) setIconImage(appIcon.getImage());

        this.setResizable(true);
        this.setSize(FRAME_WIDTH, FRAME_HEIGHT);
        AppUtilities.positionWindow(this, FRAME_WIDTH, FRAME_HEIGHT);
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        //The menu bar for this application.
        this.setJMenuBar(createMenuBar());

    }


    /**
     * Sets the title of this window.
     *
     * @param title the new title for this window.
     */
    @Override
    public void setTitle(final String title) {

        super.setTitle(title);
        MDIApplication.windowTitleChanged(this);   //Signal a title change.

    }


    /**
     * Get the data name stored for this window.
     *
     * @return the primary name associated with the data in this window.
     */
    public String getDataName() { return _dataName; }


    /**
     * Creates and returns the <code>JMenuBar</code> object for this
     * application. This method creates all the menus, submenus, and their
     * <code>JMenuItem</code>s, and assigns actionlisteners to all the menu
     * items.
     *
     * @return Returns the <code>JMenuBar</code> for this window.
     * @throws NoSuchMethodException Thrown if one of the necessary menu handling
     * methods was not found.
     */
    private JMenuBar createMenuBar() throws NoSuchMethodException {

        final MDIApplication appWindow = MDIApplication.getInstance();
        final ResourceBundle resBundle = appWindow.getResourceBundle();

        //Create the top menu bar object.
        JMenuBar menuBar = new JMenuBar();

        //File menu:
        //-------------------------------
        int i = 0, exportI = 0;
        String[][] menuData = new String[11][3];
        menuData[i][0] = resBundle.getString("newItemText");
        menuData[i][1] = resBundle.getString("newItemKey");
        menuData[i][2] = "handleNew";
        i++;
        menuData[i][0] = resBundle.getString("openItemText");
        menuData[i][1] = resBundle.getString("openItemKey");
        menuData[i][2] = null;
        i++;
        i++;
        menuData[i][0] = resBundle.getString("closeItemText");
        menuData[i][1] = resBundle.getString("closeItemKey");
        menuData[i][2] = "handleClose";
        i++;
        menuData[i][0] = resBundle.getString("saveItemText");
        menuData[i][1] = resBundle.getString("saveItemKey");
        menuData[i][2] = null;
        i++;
        menuData[i][0] = resBundle.getString("saveAsPNGItemText");
        menuData[i][1] = null;
        menuData[i][2] = "handleSaveAsPNG";
        i++;
        if (createSVGGraphics2D(10, 10) != null) { //Test to see if JFreeSVG is present.
            menuData[i][0] = resBundle.getString("saveAsSVGItemText");
            menuData[i][1] = null;
            menuData[i][2] = "handleSaveAsSVG";
            i++;
        }
        exportI = i;
        menuData[i][0] = resBundle.getString("exportAsItemText");
        menuData[i][1] = null;
        menuData[i][2] = null;
        i++;
        i++;
        menuData[i][0] = resBundle.getString("pageSetupItemText");
        menuData[i][1] = null;
        menuData[i][2] = "handlePageSetup";
        i++;
        menuData[i][0] = resBundle.getString("printItemText");
        menuData[i][1] = resBundle.getString("printItemKey");
        menuData[i][2] = "handlePrint";

        //This method will create the menu using information in the menuData
        //table and it will automatically add each menu item to the specified "listener".
        JMenu fileMenu = AppUtilities.buildMenu(this, resBundle.getString("fileMenuText"), menuData);
        menuBar.add(fileMenu);

        JMenu exportAsMenu = buildExportMenu(fileMenu.getItem(exportI).getText());
        if (exportAsMenu != null) {
            fileMenu.remove(exportI);
            fileMenu.add(exportAsMenu, exportI);
        }

        //Add the "Quit" menu item if it is not automatically added for us.
        if (!QuitJMenuItem.isAutomaticallyPresent()) {
            fileMenu.addSeparator();
            fileMenu.add(appWindow.getQuitJMenuItem());
        }

        //Edit menu:
        //-------------------------------
        i = 0;
        menuData = new String[6][3];
        menuData[i][0] = resBundle.getString("undoItemText");
        menuData[i][1] = resBundle.getString("undoItemKey");
        menuData[i][2] = null;
        i++;
        menuData[i][0] = resBundle.getString("redoItemText");
        menuData[i][1] = null;
        menuData[i][2] = null;
        i++;
        i++;
        menuData[i][0] = resBundle.getString("cutItemText");
        menuData[i][1] = resBundle.getString("cutItemKey");
        menuData[i][2] = null;
        i++;
        menuData[i][0] = resBundle.getString("copyItemText");
        menuData[i][1] = resBundle.getString("copyItemKey");
        menuData[i][2] = "handleCopy";
        i++;
        menuData[i][0] = resBundle.getString("pasteItemText");
        menuData[i][1] = resBundle.getString("pasteItemKey");
        menuData[i][2] = null;

        //This method will create the menu using information in the menuData
        //table and it will automatically add each menu item to the specified "listener".
        JMenu editMenu = AppUtilities.buildMenu(this, resBundle.getString("editMenuText"), menuData);
        menuBar.add(editMenu);

        //Add the "Preferences..." menu item if it is not automatically added for us.
        if (!PreferencesJMenuItem.isAutomaticallyPresent()) {
            editMenu.addSeparator();
            editMenu.add(appWindow.getPreferencesJMenuItem());
        }

        //Windows menu item
        //-------------------------------
        menuBar.add(MDIApplication.newWindowsMenu(resBundle.getString("windowsMenuText")));

        //Help menu:
        //-------------------------------
        //Add the "About..." menu item if it is not automatically added for us.
        if (!AboutJMenuItem.isAutomaticallyPresent()) {
            JMenu helpMenu = new JMenu(resBundle.getString("helpMenuText"));
            menuBar.add(helpMenu);
            helpMenu.add(appWindow.getAboutJMenuItem());
        }

        //Return the menu
        //-------------------------------
        return menuBar;

    }


    /**
     * Builds the menu item used for saving the active window contents to a
     * specified file type.
     *
     * @param label The actual label for this menu or an empty string if it
     * currently does not have one.
     * @return The JMenu to use for "Export -> As -> ..." type operations.
     */
    protected abstract JMenu buildExportMenu(String label) throws NoSuchMethodException;


    /**
     * Get the chart panel component used to display this plot.
     *
     * @return the ChartPanel component used to display this plot.
     */
    public ChartPanel getChartPanel() { return _chartPanel; }


    /**
     * Create the chart panel which will be used as the content pane for this
     * window.
     *
     * @param chart The JFreeChart that we'll put on this panel to display.
     * @param printHandler The object that defines the handlePrint and
     * handlePageSetup methods.
     * @throws NoSuchMethodException Thrown if one of the menu handling methods was not found.
     */
    protected void createChartPanel(final JFreeChart chart, final Object printHandler) throws NoSuchMethodException {

        _chartPanel = new ChartPanel(chart);
        _chartPanel.setMouseZoomable(true);
        _chartPanel.setFillZoomRectangle(false);
        _chartPanel.setHorizontalAxisTrace(false);
        _chartPanel.setVerticalAxisTrace(false);
        _chartPanel.setPreferredSize(new Dimension(640, 480));

        JPopupMenu popMenu = _chartPanel.getPopupMenu();
        popMenu.remove(5); //Remove the "Print..." item from the JFC popup menu.

        ResourceBundle resBundle = MDIApplication.getInstance().getResourceBundle();

        //Add a "Print..." menu item to the JFC popup menu.
        JMenuItem menuItem = new JMenuItem(resBundle.getString("printItemText"));
        menuItem.addActionListener(AppUtilities.getActionListenerForMethod(printHandler, "handlePrint"));
        menuItem.setActionCommand(resBundle.getString("printItemText"));
        menuItem.setEnabled(true);
        popMenu.add(menuItem, 5);

        //Add a "Page Setup..." menu item to the JFC popup menu.
        menuItem = new JMenuItem(resBundle.getString("pageSetupItemText"));
        menuItem.addActionListener(AppUtilities.getActionListenerForMethod(printHandler, "handlePageSetup"));
        menuItem.setActionCommand(resBundle.getString("pageSetupItemText"));
        menuItem.setEnabled(true);
        popMenu.add(menuItem, 5);

        //Remove and re-add the JFC "Save..." item so we can control it better.
        popMenu.remove(3);

        //Add a "Save As PNG..." menu item to the JFC popup menu.
        menuItem = new JMenuItem(resBundle.getString("saveAsPNGItemText"));
        menuItem.addActionListener(AppUtilities.getActionListenerForMethod(this, "handleSaveAsPNG"));
        menuItem.setActionCommand(resBundle.getString("saveAsPNGItemText"));
        menuItem.setEnabled(true);
        popMenu.add(menuItem, 3);

        if (createSVGGraphics2D(10, 10) != null) { //Test to see if JFreeSVG is present.

            //Add a "Save As SVG..." menu item to the JFC popup menu.
            menuItem = new JMenuItem(resBundle.getString("saveAsSVGItemText"));
            menuItem.addActionListener(AppUtilities.getActionListenerForMethod(this, "handleSaveAsSVG"));
            menuItem.setActionCommand(resBundle.getString("saveAsSVGItemText"));
            menuItem.setEnabled(true);
            popMenu.add(menuItem, 4);

        }

    }


    //File menu:
    public void handleNew(final ActionEvent e) {

        MDIApplication.getInstance().handleNew(e);

    }


    public void handleClose(final ActionEvent e) {

        this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));

    }


    public void handleSaveAsPNG(final ActionEvent e) {

        try { doSaveAsPNG(); }
        catch (IOException ex) {
            Logger.getLogger(AbstractPlotWindow.class.getName()).log(Level.SEVERE, null, ex);
            String msg = ex.getMessage();
            if (msg == null) {
                Throwable cause = ex.getCause();
                if (cause != null) msg = cause.getMessage();
            }
            JOptionPane.showMessageDialog(this, msg,
                                          MDIApplication.getInstance().getResourceBundle().getString("ioErrorTitle"),
                                          JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception ex) {
            Logger.getLogger(AbstractPlotWindow.class.getName()).log(Level.SEVERE, null, ex);
            ResourceBundle resBundle = MDIApplication.getInstance().getResourceBundle();
            AppUtilities.showException(this, resBundle.getString("unexpectedTitle"),
                    resBundle.getString("unexpectedMsg"), ex);
        }

    }


    public void handleSaveAsSVG(final ActionEvent e) {

        try { doSaveAsSVG(); }
        catch (IOException ex) {
            Logger.getLogger(AbstractPlotWindow.class.getName()).log(Level.SEVERE, null, ex);
            String msg = ex.getMessage();
            if (msg == null) {
                Throwable cause = ex.getCause();
                if (cause != null) msg = cause.getMessage();
            }
            JOptionPane.showMessageDialog(this, msg,
                                          MDIApplication.getInstance().getResourceBundle().getString("ioErrorTitle"),
                                          JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception ex) {
            Logger.getLogger(AbstractPlotWindow.class.getName()).log(Level.SEVERE, null, ex);
            ResourceBundle resBundle = MDIApplication.getInstance().getResourceBundle();
            AppUtilities.showException(this, resBundle.getString("unexpectedTitle"),
                    resBundle.getString("unexpectedMsg"), ex);
        }

    }


    /**
     * This method causes a dialog box to be displayed so the user can specify
     * the options to be used for the page format.
     */
    public void handlePageSetup(final ActionEvent e) {

        PrinterJob printJob = PrinterJob.getPrinterJob();
        // Creating a page format dialog does not make sense if there is no default page format yet.
        if (_pf == null) _pf = printJob.defaultPage();
        _pf = printJob.pageDialog(_pf);

    }


    /**
     * This method displays a list of available printers and allows the user to
     * select a printer and number of copies, then prints this chart to the
     * selected printer.
     */
    public void handlePrint(final ActionEvent e) {

        PrinterJob printJob = PrinterJob.getPrinterJob();
        if (_pf == null) _pf = printJob.defaultPage();
        printJob.setPrintable(this.getChartPanel(), _pf);

        if (printJob.printDialog()) {
            //If the printDialog method returns true, input from the user
            //was accepted, print the chart.
            try { printJob.print(); }
            catch (final PrinterException ex) {
                Logger.getLogger(AbstractPlotWindow.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, ex);
            }
        }

    }


    // Saves the data as a PNG bitmap.
    private boolean doSaveAsPNG() throws IOException {

        ResourceBundle resBundle = MDIApplication.getInstance().getResourceBundle();

        //The extension to use if the user forgets to specify one.
        final String extension = "png";

        String lastPath = MDIApplication.getInstance().getPreferences().getLastPath();

        String defaultFileName = _dataName + "." + extension;
        ExtFilenameFilter filter = new ExtFilenameFilter();
        filter.addExtension(extension);
        File file = AppUtilities.selectFile4Save(this,
                MessageFormat.format(resBundle.getString("fileSaveDialogMsg"), extension.toUpperCase()),
                lastPath, defaultFileName, filter, extension,
                resBundle.getString("fileExistsMsgFmt"),
                resBundle.getString("warningTitle"));

        if (file != null) {

            //If the selected file is not writable, throw an exception.
            if (file.exists() && !file.canWrite())
                throw new IOException(resBundle.getString("canNotWrite2File"));

            //Get the ChartPane on this frame and save it as a PNG.
            ChartPanel cp = getChartPanel();
            ChartUtilities.saveChartAsPNG(file, cp.getChart(), cp.getWidth(), cp.getHeight());
            return false;   //Saved.

        }
        return true;    //No file selected.

    }


    // Saves the data as an SVG vector format file.
    private boolean doSaveAsSVG() throws IOException {

        ResourceBundle resBundle = MDIApplication.getInstance().getResourceBundle();

        //The extension to use if the user forgets to specify one.
        final String extension = "svg";

        String lastPath = MDIApplication.getInstance().getPreferences().getLastPath();

        String defaultFileName = _dataName + "." + extension;
        ExtFilenameFilter filter = new ExtFilenameFilter();
        filter.addExtension(extension);
        File file = AppUtilities.selectFile4Save(this,
                MessageFormat.format(resBundle.getString("fileSaveDialogMsg"), extension.toUpperCase()),
                lastPath, defaultFileName, filter, extension,
                resBundle.getString("fileExistsMsgFmt"),
                resBundle.getString("warningTitle"));

        if (file != null) {

            //If the selected file is not writable, throw an exception.
            if (file.exists() && !file.canWrite())
                throw new IOException(resBundle.getString("canNotWrite2File"));

            //Get the ChartPane on this frame and save it as a SVG.
            try (FileOutputStream out = new FileOutputStream(file)) {
                ChartPanel cp = getChartPanel();
                saveChartAsSVG(cp.getChart(), out, cp.getWidth(), cp.getHeight());
            }
            return false;   //Saved.

        }
        return true;    //No file selected.

    }


    /**
     * Saves a chart in SVG format to a specified stream.
     *
     * @param chart the chart (<code>null</code> not permitted).
     * @param stream the output stream.
     * @param width the chart width.
     * @param height the chart height.
     * @throws IOException If there is an I/O problem.
     */
    public void saveChartAsSVG(final JFreeChart chart, final OutputStream stream, final int width, final int height) throws IOException {

        String svg = AbstractPlotWindow.generateSVG(chart, width, height);
        if (svg == null)
            throw new IOException(MDIApplication.getInstance().getResourceBundle().getString("svgErrMsg"));
        PrintWriter out = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));
        out.println("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">");
        out.println(svg);
        out.flush();
        
    }


    /**
     * Generates the SVG for the current chart.
     *
     * @param chart the chart (<code>null</code> not permitted).
     * @param width the width for the drawing area.
     * @param height the height for the drawing area.
     *
     * @return A string containing the generated SVG.
     */
    private static String generateSVG(final JFreeChart chart, final int width, final int height) {

        // create an instance of the SVGGraphics2D
        Graphics2D svgGenerator = createSVGGraphics2D(width, height);
        if (svgGenerator == null)
            throw new IllegalStateException("The JFreeSVG library could not be found.");

        // draw and output the chart
        svgGenerator.setRenderingHint(JFreeChart.KEY_SUPPRESS_SHADOW_GENERATION, true);
        String svg = null;
        chart.draw(svgGenerator, new Rectangle2D.Double(0, 0, width, height));
        try {
            Method getElement = svgGenerator.getClass().getMethod("getSVGElement");
            svg = (String)getElement.invoke(svgGenerator);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            //Do nothing...
        }
        return svg;

    }


    /**
     * Creates an instance of SVGGraphics2D by java introspection
     * without having to directly include the class name in the source code.
     *
     * @param width The width for this Graphics2D.
     * @param height The height for this Graphics2D.
     * @return An instance of SVGGraphics2D or null if it could not be created.
     */
    private static Graphics2D createSVGGraphics2D(final int width, final int height) {

        Graphics2D g2 = null;
        try {
            Class cls = Class.forName("org.jfree.graphics2d.svg.SVGGraphics2D");
            Constructor ctor = cls.getConstructor(new Class[]{int.class, int.class});
            g2 = (Graphics2D) ctor.newInstance(width, height);

        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            //Do nothing...
        }

        return g2;

    }


    //Edit menu:
    public void handleCopy(final ActionEvent e) {

        ChartPanel cp = getChartPanel();
        final int width = cp.getWidth();
        final int height = cp.getHeight();
        final int scale = 2;
        BufferedImage image = cp.getChart().createBufferedImage(width*scale, height*scale, width, height, null);
        setClipboard(image);

    }


    /**
     * This method writes an image to the system clipboard.
     *
     * @param  image  the image to be copied to the system clipboard.
     */
    private static void setClipboard(final Image image) {

        ImageSelection imgSel = new ImageSelection(image);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);

    }


}
