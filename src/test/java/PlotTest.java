/*
 * Tests plotting tables. They cover the Plot button of a main window, which runs the program at
 * the ODIE path and opens one TablePlotWindow per selected table, and cancelling that run. They
 * also cover the messages shown when the path is unset or wrong, and the plot window's own step,
 * axis, undefined-value, save and copy controls. The helpers fetch a plot window's JFreeChart on
 * the event thread and read points from the XYSeriesCollection behind it. Some tests build a plot
 * window straight from a table parsed by OTISTableReader, without running ODIE.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import rentevan.jodie.AppPreferences;
import rentevan.jodie.MainWindow;
import rentevan.jodie.TablePlotWindow;
import rentevan.js.tables.FTableList;
import rentevan.js.tables.Float64Table;
import rentevan.js.tables.OTISTableReader;

import java.awt.BasicStroke;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.After;
import org.junit.Test;

/** Plotting through ODIE, the plot windows, and finding ODIE. */
public class PlotTest {

    /**
     * Two one-dimensional tables with the same breakpoints and values whose DEGREE lines differ, 1
     * and 0. LIN is expected to be joined linearly, and FLOOR to hold each value up to the next
     * breakpoint.
     */
    private static final String ONE_D = "TABLE LIN 1\nX 3\n0 10 20\nDEGREE X 1\n1 3 7\nEND\n"
            + "TABLE FLOOR 1\nX 3\n0 10 20\nDEGREE X 0\n1 3 7\nEND\n";

    @After
    public void tearDown() throws Exception {
        Gui.closeAll();
    }

    private static JFreeChart chart(TablePlotWindow window) throws Exception {
        return Gui.edt(() -> window.getChartPanel().getChart());
    }

    private static XYSeries series(TablePlotWindow window, int i) throws Exception {
        // Assumes the dataset is an XYSeriesCollection; i counts over every series of the plot.
        return ((XYSeriesCollection) chart(window).getXYPlot().getDataset()).getSeries(i);
    }

    private static double y(XYSeries series, double x) {
        // indexOf needs an x that the series holds exactly, so tests ask only for sampled points.
        // A missing x gives a negative index, which getY rejects.
        return series.getY(series.indexOf(x)).doubleValue();
    }

    private static TablePlotWindow plotWindow(String name) throws Exception {
        return Gui.await(TablePlotWindow.class, w -> ("Plot of " + name).equals(w.getTitle()));
    }

    @Test
    public void plotOpensAWindowPerTableWithOdiesInterpolation() throws Exception {
        // Three files give four tables, LIN, FLOOR, CL and CUBE; selecting indices 0 to 3 plots
        // all of them in one run.
        MainWindow window = Gui.mainWindow(Gui.tableFile("one.dat", ONE_D), Gui.tableFile("cl.dat", Gui.CL),
                Gui.tableFile("cube.dat", Gui.CUBE));
        Gui.select(window, 0, 1, 2, 3);
        Gui.click(window, "Plot");
        TablePlotWindow linear = plotWindow("LIN");
        XYSeries original = series(linear, 0);
        assertEquals(List.of(1.0, 3.0, 7.0), List.of(y(original, 0), y(original, 10), y(original, 20)));
        XYSeries odie = series(linear, 1);
        assertEquals("X_odie", odie.getKey());
        // Linear interpolation between (0,1) and (10,3) gives 2 at x = 5, and between (10,3) and
        // (20,7) gives 5 at x = 15.
        assertEquals(2.0, y(odie, 5), 1e-9);
        assertEquals(5.0, y(odie, 15), 1e-9);
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) chart(linear).getXYPlot().getRenderer();
        // The table's own points are drawn with a dashed stroke, and the ODIE series shows no
        // shapes.
        assertNotNull(((BasicStroke) renderer.getSeriesStroke(0)).getDashArray());
        assertFalse(renderer.getSeriesShapesVisible(1));
        XYSeries steps = series(plotWindow("FLOOR"), 1);
        // Degree 0 holds 1 from x = 0 through 9 and jumps to 3 at 10, so the ODIE series must be
        // sampled at 9 and 19 as well as at the breakpoints.
        assertEquals(List.of(1.0, 1.0, 3.0, 3.0), List.of(y(steps, 0), y(steps, 9), y(steps, 10), y(steps, 19)));
        // CL, 2-D: a dashed original and a solid ODIE series per MACH, through the table's points.
        TablePlotWindow cl = plotWindow("CL");
        assertEquals(6, chart(cl).getXYPlot().getDataset().getSeriesCount());
        // Series 4 must be the ODIE curve of MACH 0.6, whose row is 5 6 7 8. ALPHA 5 gives 6, and
        // ALPHA 12.5, halfway between 7 at 10 and 8 at 15, gives 7.5.
        assertEquals(6.0, y(series(cl, 4), 5), 1e-9);
        assertEquals(7.5, y(series(cl, 4), 12.5), 1e-6);
        plotWindow("CUBE");
        // Plot is enabled again once the run that opened all the plots has ended.
        assertTrue(Gui.edt(() -> Gui.find(window, JButton.class, b -> "Plot".equals(b.getText())).isEnabled()));
    }

    @Test
    public void cancelStopsThePlot() throws Exception {
        MainWindow window = Gui.mainWindow(Gui.tableFile("cube.dat", Gui.CUBE));
        JButton plot = Gui.find(window, JButton.class, b -> "Plot".equals(b.getText()));
        Gui.click(window, "Plot");
        // The progress dialog is found by its title while ODIE runs on the CUBE table.
        Dialog progress = Gui.await(Dialog.class, d -> "Running ODIE".equals(d.getTitle()));
        Gui.click(progress, "Cancel");
        // Waits up to 10 seconds for Plot to be enabled again, the sign that the cancelled run has
        // ended.
        for (int i = 0; i < 100 && !Gui.edt(plot::isEnabled); i++) Thread.sleep(100);
        assertTrue(Gui.edt(plot::isEnabled));
        // A further second gives a run that kept going time to open its plot window, which the
        // assertion below would then see.
        Thread.sleep(1000);
        assertFalse(Gui.edt(() -> {
            for (Window w : Window.getWindows()) if (w instanceof TablePlotWindow && w.isShowing()) return true;
            return false;
        }));
    }

    @Test
    public void plotWithoutAWorkingOdiePathSaysSoAndOpensPreferences() throws Exception {
        AppPreferences prefs = Gui.app();
        MainWindow window = Gui.mainWindow(Gui.tableFile("cl.dat", Gui.CL));
        // Removed straight from the backing store, so the next Plot finds no path.
        java.util.prefs.Preferences.userNodeForPackage(AppPreferences.class).remove(AppPreferences.ODIEPATH);
        Gui.click(window, "Plot");
        Gui.answer("The path to ODIE is not set", "OK");
        Gui.await(Dialog.class, d -> "Preferences".equals(d.getTitle()));
        // A path that names nothing brings the second message.
        prefs.set(AppPreferences.ODIEPATH, "/no/such/odie");
        Gui.click(window, "Plot");
        Gui.answer("The path to ODIE names no file", "OK");
    }

    private static Float64Table table(String text) throws Exception {
        FTableList tables = new OTISTableReader().read(new ByteArrayInputStream(text.getBytes()));
        return tables.get(0);
    }

    /**
     * Slice labels are the JLabels whose text holds " = ", such as "A = 1.000". They are collected
     * in component order on the event thread.
     */
    private static List<String> sliceLabels(TablePlotWindow window) throws Exception {
        return Gui.edt(() -> {
            List<String> labels = new ArrayList<>();
            collect(window, labels);
            return labels;
        });
    }

    private static void collect(java.awt.Container root, List<String> labels) {
        for (java.awt.Component c : root.getComponents()) {
            if (c instanceof JLabel && ((JLabel) c).getText().contains(" = ")) labels.add(((JLabel) c).getText());
            if (c instanceof java.awt.Container) collect((java.awt.Container) c, labels);
        }
    }

    /**
     * Builds and shows a plot window on the event thread without running ODIE. app runs first so
     * that the GUI and the preferences are set up. The table is passed as both of the
     * constructor's table arguments.
     */
    private static TablePlotWindow show(Float64Table table) throws Exception {
        Gui.app();
        return Gui.edt(() -> {
            TablePlotWindow window = new TablePlotWindow("Plot of " + table.getName(), table, table);
            window.setVisible(true);
            return window;
        });
    }

    @Test
    public void stepButtonsWalkTheSlicesOfATableOfFourDimensions() throws Exception {
        StringBuilder values = new StringBuilder();
        // Q has 2 x 3 x 2 x 2 = 24 values, 0 to 23, so Q[a][b][c][d] = 12a + 4b + 2c + d.
        for (int i = 0; i < 24; i++) values.append(i).append(' ');
        TablePlotWindow window = show(table("TABLE Q 4\nA 2\n0 1\nB 3\n0 1 2\nC 2\n0 1\nD 2\n0 1\n" + values + "END\n"));
        JButton first = Gui.find(window, JButton.class, b -> "|<".equals(b.getText()));
        JButton left = Gui.find(window, JButton.class, b -> "<".equals(b.getText()));
        JButton right = Gui.find(window, JButton.class, b -> ">".equals(b.getText()));
        JButton last = Gui.find(window, JButton.class, b -> ">|".equals(b.getText()));
        // C and D are plotted, which leaves A and B to step through with B varying fastest. The
        // six slices run (0,0), (0,1), (0,2), (1,0), (1,1), (1,2), so three steps right reach A =
        // 1, B = 0.
        for (int i = 0; i < 3; i++) Gui.click(window, ">");
        assertEquals(List.of("A = 1.000", "B = 0.000"), sliceLabels(window));
        Gui.click(window, ">");
        Gui.click(window, ">");
        assertEquals(List.of("A = 1.000", "B = 2.000"), sliceLabels(window));
        assertFalse(right.isEnabled());
        Gui.click(window, "<");
        assertEquals(List.of("A = 1.000", "B = 1.000"), sliceLabels(window));
        // Clicked inside edt rather than through Gui.click, so the labels are read after the click
        // has run, not after a fixed pause.
        Gui.edt(() -> {
            first.doClick();
            return null;
        });
        assertEquals(List.of("A = 0.000", "B = 0.000"), sliceLabels(window));
        assertFalse(left.isEnabled());
        Gui.edt(() -> {
            last.doClick();
            return null;
        });
        assertEquals(List.of("A = 1.000", "B = 2.000"), sliceLabels(window));
        // The values plotted are those of the slice shown: Q[1][2][c][d] = 20 + 2c + d.
        assertEquals(List.of(20.0, 21.0), List.of(y(series(window, 0), 0), y(series(window, 0), 1)));
    }

    @Test
    public void xPlotSwapsTheAxesOrAsksForTheOrderOfTheDimensions() throws Exception {
        // With two dimensions, X plot just swaps the axes, moving MACH onto the domain axis.
        TablePlotWindow cl = show(table(Gui.CL));
        assertEquals("ALPHA", chart(cl).getXYPlot().getDomainAxis().getLabel());
        Gui.click(cl, "X plot");
        assertEquals("MACH", chart(cl).getXYPlot().getDomainAxis().getLabel());
        TablePlotWindow cube = show(table(Gui.CUBE));
        // With three dimensions, X plot asks for the order in the Plot Dimensions dialog instead.
        Gui.click(cube, "X plot");
        Dialog dialog = Gui.await(Dialog.class, d -> "Plot Dimensions".equals(d.getTitle()));
        JTable available = Gui.find(dialog, JTable.class, t -> "Available Dimensions".equals(t.getColumnName(0)));
        Gui.edt(() -> {
            available.setRowSelectionInterval(2, 2);   // A, listed last dimension first
            return null;
        });
        Gui.click(dialog, "--->");
        // Adding again, or removing twice, leaves no row chosen in the list that shrank.
        JTable selected = Gui.find(dialog, JTable.class, t -> t != available);
        JButton add = Gui.find(dialog, JButton.class, b -> "--->".equals(b.getText()));
        JButton remove = Gui.find(dialog, JButton.class, b -> "<---".equals(b.getText()));
        // Runs as one event-thread job, so the dialog cannot change between the clicks. The second
        // add and the second remove act with no row chosen; an exception from either fails the
        // test through edt.
        Gui.edt(() -> {
            add.doClick();
            selected.setRowSelectionInterval(0, 0);
            remove.doClick();
            remove.doClick();
            available.setRowSelectionInterval(2, 2);   // A again, put back last
            return null;
        });
        Gui.click(dialog, "--->");
        Gui.click(dialog, "Done");
        // A becomes the domain axis, and B is left as the one dimension to step through.
        assertEquals("A", chart(cube).getXYPlot().getDomainAxis().getLabel());
        assertEquals(List.of("B = 0.000"), sliceLabels(cube));
    }

    @Test
    public void theUndefinedValueBlanksItsPointsAndTheImageIsSavedAndCopied() throws Exception {
        TablePlotWindow cube = show(table(Gui.CUBE));
        // Before an undefined value is set, the first value, -999, is plotted as an ordinary
        // number.
        assertEquals(-999.0, y(series(cube, 0), 0), 0);
        javax.swing.JTextField undefined = Gui.find(cube, javax.swing.JTextField.class, f -> "NaN".equals(f.getText()));
        Gui.edt(() -> {
            undefined.setText("-999");
            // postActionEvent fires the field's action listeners, as pressing Enter would.
            undefined.postActionEvent();
            return null;
        });
        assertTrue(Double.isNaN(y(series(cube, 0), 0)));
        File dir = Files.createTempDirectory("images").toFile();
        // The save handlers open a modal file chooser, so they start through later and the chooser
        // is answered from the test thread.
        Gui.later(() -> {
            cube.handleSaveAsPNG(null);
            return null;
        });
        // Chosen without an extension, the file is read back below as cube.png.
        Gui.choose(new File(dir, "cube"));
        Gui.later(() -> {
            cube.handleSaveAsSVG(null);
            return null;
        });
        Gui.choose(new File(dir, "cube.svg"));
        // An empty event-thread job lets the queued save work run before the files are read.
        Gui.edt(() -> null);
        byte[] png = Files.readAllBytes(new File(dir, "cube.png").toPath());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        assertTrue(Files.readString(new File(dir, "cube.svg").toPath()).contains("<svg"));
        Gui.edt(() -> {
            cube.handleCopy(null);
            return null;
        });
        assertTrue(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));
        Gui.click(cube, "Close");
        assertFalse(cube.isDisplayable());
    }

    @Test
    public void odieStartsFromAPathWithASpaceAndTakesBreakpointsOfTenMillion() throws Exception {
        MainWindow window = Gui.mainWindow(Gui.tableFile("big.dat", "TABLE BIG 1\nX 2\n0 2e7\nDEGREE X 1\n1 3\nEND\n"));
        // A symbolic link inside a directory whose name holds a space points back to the working
        // directory, so ODIE is started through a path with a space in it.
        File checkout = Files.createSymbolicLink(new File(Files.createTempDirectory("odie home").toFile(), "jodie").toPath(),
                new File("").getAbsoluteFile().toPath()).toFile();
        Gui.app().set(AppPreferences.ODIEPATH, new File(checkout, "stubs/odie").getPath());
        Gui.click(window, "Plot");
        // Linear interpolation from (0,1) to (2e7,3) gives 2 at 1e7; this holds only if the
        // breakpoint reaches ODIE intact.
        assertEquals(2.0, y(series(plotWindow("BIG"), 1), 1e7), 1e-9);
    }

    @Test
    public void hasOdieWhenTheConfiguredOdieAnswersWithItsBanner() throws Exception {
        AppPreferences prefs = Gui.app();
        assertTrue(prefs.hasODIE());
        // /bin/echo exists and runs, yet hasODIE must be false for it.
        prefs.set(AppPreferences.ODIEPATH, "/bin/echo");
        assertFalse(prefs.hasODIE());
    }
}
