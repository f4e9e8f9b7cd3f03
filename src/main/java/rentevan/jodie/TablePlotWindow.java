/*
 * Shows a Swing window with a JFreeChart line plot of one slice of a multi-dimensional
 * Float64Table against one chosen dimension. Each breakpoint of a second dimension gets a series
 * from the original table and a matching series looked up in the interpolation table. Two shared
 * mutable values drive everything. _index holds the current breakpoint index per table dimension,
 * and _dimOrder maps plot positions to table dimensions. The step buttons move _index through the
 * remaining dimensions like an odometer, the X plot button rewrites _dimOrder, and the
 * undefined-value field changes which values become gaps. Every change ends in regeneratePlot,
 * which rebuilds the chart and the breakpoint label panel from scratch.
 */
package rentevan.jodie;

import rentevan.js.tables.Float64Table;
import rentevan.swing.AppUtilities;
import rentevan.swing.DecimalField;
import rentevan.swing.MDIApplication;
import rentevan.util.GeneralFormat;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import javolution.util.FastTable;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;
import org.jscience.mathematics.number.Integer64;
import org.jscience.mathematics.vector.Float64Vector;

/**
 * A window displays a plot of one or more columns of a lookup table versus an independent
 * variable of that table.
 *
 */
public class TablePlotWindow extends AbstractPlotWindow {

    //	Private static constants:
    private static final double EPS = 1.e-15;   // Small "zero" value.

    //	Instance variables:
    private final JPanel _centerPanel = new JPanel(new BorderLayout());
    /**
     * The step buttons are fields because the step handlers enable and disable them to mark the
     * first and last slice positions.
     */
    private final JButton _leftButton;
    private final JButton _rightButton;
    /**
     * The original table supplies breakpoints, names and raw values; the interpolation table is
     * only sampled via lookupValue and its own x breakpoints.
     */
    private final Float64Table _origTbl;
    private final Float64Table _interpTbl;
    /**
     * Not final because regeneratePlot replaces it each time; it is null when the table has two or
     * fewer dimensions.
     */
    private JPanel _bpPanel;
    /**
     * Shared formatter for legend names and slice labels; the constructor sets at least three
     * fraction digits.
     */
    private final DecimalFormat _nf = (DecimalFormat) NumberFormat.getInstance();
    /**
     * One entry per table dimension, keyed by table dimension rather than plot position.
     * createChart and createRun overwrite the entries of the last two plotted dimensions as
     * scratch, so only the entries for _dimOrder[0..ndim-3] hold the user's slice position.
     */
    private final List<Integer64> _index;
    /**
     * A permutation of the table dimensions: the last entry is plotted on the x axis, the second
     * to last gives one series per breakpoint, and the rest are the fixed slice dimensions shown
     * in _bpPanel.
     */
    private final int[] _dimOrder;
    /**
     * Values within EPS of this field's value are plotted as gaps.
     */
    private final DecimalField _undefinedTF;

    /**
     * Create a new table plot window.
     *
     * @param name The canonical name for this class (This is typically, but not
     * necessarily, the input file name, but may be any desired string that
     * identifies this window).
     * @param origTable The original un-interpolated table who's data is to be
     * plotted.
     * @param interpTable The table whose data is to be plotted. This may be the
     * same as origTable or it may be a table with interpolated values with
     * breakpoints for the same dimensions.
     */
    public TablePlotWindow(String name, Float64Table origTable,
            Float64Table interpTable) throws NoSuchMethodException {
        // The window title comes from the table's name.
        super(name, origTable.getName().toString());

        //  Get the resource bundle for this app.
        ResourceBundle resources = (MDIApplication.getInstance()).getResourceBundle();

        setResizable(true);
        setSize(FRAME_WIDTH, FRAME_HEIGHT);
        AppUtilities.positionWindow(this, getWidth(), getHeight());

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        //	Create members from original table:
        _origTbl = origTable;
        _interpTbl = interpTable;

        //	Create the NumberFormat used to format the numbers displayed.
        _nf.setMinimumFractionDigits(3);

        //	Set the initial plot position (the index of the point of the independent breakpoints
        //  we are looking at).
        int ndim = origTable.getDimensions();
        // Every dimension starts at its first breakpoint, which is why the left button starts
        // disabled.
        _index = FastTable.newInstance();
        for (int i = 0; i < ndim; i++) {
            _index.add(Integer64.ZERO);
        }

        //	Create the dimension order array (allows us to switch the plot dimensions):
        _dimOrder = new int[ndim];
        // Identity order, so the table's last dimension starts on the x axis and the one before it
        // gives the series.
        for (int i = 0; i < ndim; i++) {
            _dimOrder[i] = i;
        }

        //	Create the plot panel:
        getContentPane().add(_centerPanel);

        //  Text field for entering values to be treated as "undefined" in the plot.
        JLabel undLbl = new JLabel(resources.getString("undefinedLabel") + " ");
        // Starts at NaN; any comparison with NaN is false, so no points are hidden until the user
        // enters a number.
        _undefinedTF = new DecimalField(Double.NaN, 8, new GeneralFormat());
        // Pressing Enter and leaving the field both rebuild the plot, so a typed value takes
        // effect either way.
        _undefinedTF.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                regeneratePlot();
            }
        });
        _undefinedTF.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                regeneratePlot();
            }
        });
        // Capping the maximum size at the preferred size keeps the horizontal Box from stretching
        // the field across the bar.
        _undefinedTF.setMaximumSize(_undefinedTF.getPreferredSize());
        _undefinedTF.setToolTipText(resources.getString("undefinedToolTip"));
        Box undBox = Box.createHorizontalBox();
        undBox.add(undLbl);
        undBox.add(_undefinedTF);

        //	Create the JButtons that only make sense for tables with more than 2 dimensions:
        JButton fullLBtn = new JButton(resources.getString("fullLeftBtnText"));
        fullLBtn.setToolTipText(resources.getString("fullLeftBtnToolTip"));
        fullLBtn.setHorizontalAlignment(SwingConstants.CENTER);
        fullLBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doFullLeftButton();
            }
        });

        _leftButton = new JButton(resources.getString("leftBtnText"));
        _leftButton.setToolTipText(resources.getString("leftBtnToolTip"));
        // Disabled at start because every slice index is zero, the first position.
        _leftButton.setEnabled(false);
        _leftButton.setHorizontalAlignment(SwingConstants.CENTER);
        _leftButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doLeftButton();
            }
        });

        _rightButton = new JButton(resources.getString("rightBtnText"));
        _rightButton.setToolTipText(resources.getString("rightBtnToolTip"));
        // There are only slice dimensions to step through when the table has more than two
        // dimensions.
        _rightButton.setEnabled(_origTbl.getDimensions() > 2);
        _rightButton.setHorizontalAlignment(SwingConstants.CENTER);
        _rightButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doRightButton();
            }
        });

        JButton fullRBtn = new JButton(resources.getString("fullRightBtnText"));
        fullRBtn.setToolTipText(resources.getString("fullRightBtnToolTip"));
        fullRBtn.setHorizontalAlignment(SwingConstants.CENTER);
        fullRBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doFullRightButton();
            }
        });

        JButton xPlotBtn = new JButton(resources.getString("xPlotBtnText"));
        xPlotBtn.setToolTipText(resources.getString("xPlotBtnToolTip"));
        xPlotBtn.setHorizontalAlignment(SwingConstants.CENTER);
        xPlotBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doXPlotButton();
            }
        });

        //  Create a "Close" button and add an ActionListener to it that closes this window.
        JButton closeBtn = new JButton(resources.getString("closeBtnText"));
        (this.getRootPane()).setDefaultButton(closeBtn);
        closeBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleClose(null);
            }
        });

        //  Assemble the buttons into a panel at the bottom of this window.
        Box buttons = new Box(BoxLayout.X_AXIS);
        buttons.setBackground(SystemColor.window);
        buttons.add(undBox);
        buttons.add(Box.createHorizontalStrut(20));
        buttons.add(Box.createGlue());
        buttons.add(fullLBtn);
        buttons.add(_leftButton);
        buttons.add(_rightButton);
        buttons.add(fullRBtn);
        buttons.add(Box.createHorizontalStrut(20));
        buttons.add(xPlotBtn);
        buttons.add(Box.createGlue());
        buttons.add(Box.createHorizontalStrut(20));
        buttons.add(closeBtn);

        //	If the table has less than 3 dimensions, disable certain buttons:
        if (_origTbl.getDimensions() < 3) {
            fullLBtn.setEnabled(false);
            _leftButton.setEnabled(false);
            _rightButton.setEnabled(false);
            fullRBtn.setEnabled(false);
        }

        //	If the table has less than 2 dimensions, disable the X plot button:
        if (_origTbl.getDimensions() < 2) {
            xPlotBtn.setEnabled(false);
        }

        //  Put a little empty space around the buttons.
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(buttons, BorderLayout.SOUTH);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        //  Add the button panel to the bottom of this window.
        _centerPanel.add(buttonPanel, BorderLayout.SOUTH);

        //	Create the plot panel:
        ChartPanel plotPanel = createPlotPanel(origTable, interpTable, _nf,
                _index, this);

        //  Add the plot panel to this window.
        (_centerPanel).add(plotPanel, BorderLayout.CENTER);

        // Returns null for tables of two or fewer dimensions, in which case the NORTH region stays
        // empty.
        _bpPanel = createBPPanel(_origTbl, _nf, _index, _dimOrder);
        if (_bpPanel != null) {
            _centerPanel.add(_bpPanel, BorderLayout.NORTH);
        }

    }

    /**
     * Build and return the export JMenu to be used by this window.
     */
    @Override
    protected JMenu buildExportMenu(String plotWindowName) {
        //  No export menu for this window:
        return null;
    }

    /**
     * Delete and recreate the plot for new left or right index values.
     */
    private void regeneratePlot() {

        // Old components are removed before new ones are added because adding at CENTER or NORTH
        // does not take the previous component out of the container. The chart is removed while
        // getChartPanel still returns the panel on screen, and validate re-lays out the window
        // afterwards.
        try {
            if (getChartPanel() != null) {
                _centerPanel.remove(getChartPanel());
            }
            ChartPanel plotPanel = createPlotPanel(_origTbl, _interpTbl, _nf,
                    _index, this);
            _centerPanel.add(plotPanel, BorderLayout.CENTER);

            if (_bpPanel != null) {
                _centerPanel.remove(_bpPanel);
            }
            _bpPanel = createBPPanel(_origTbl, _nf, _index, _dimOrder);
            if (_bpPanel != null) {
                _centerPanel.add(_bpPanel, BorderLayout.NORTH);
            }

            validate();
        } catch (NoSuchMethodException e) {
            System.err.println("Menu action listener method not found!");
            e.printStackTrace();
        }
    }

    /**
     * Create, configure, and return a plot of the table data.
     */
    private ChartPanel createPlotPanel(Float64Table origTable, Float64Table interpTable,
            NumberFormat nf, List<Integer64> index, Object plotTarget) throws NoSuchMethodException {
        // The undefined value is read at every rebuild, so a new entry in the field applies to the
        // next plot.
        JFreeChart chart = createChart(origTable, interpTable, nf, index,
                _dimOrder, _undefinedTF.getValue());
        createChartPanel(chart, plotTarget);
        return (getChartPanel());
    }

    /**
     * Create, configure, and return a plot of the table data.
     */
    private static JFreeChart createChart(Float64Table origTable, Float64Table interpTable,
            NumberFormat nf, List<Integer64> index, int[] dimOrder, double und) {

        //	Based on the dimensions of the table, create a plot for the display:

        int ndim = origTable.getDimensions();
        // The x axis is always the dimension at the last position of dimOrder.
        String ivName = origTable.getIndepName(dimOrder[ndim - 1]).toString();
        XYSeriesCollection dataCollection = new XYSeriesCollection();

        //	For a 1D table, we create just 2 XY series (orig and interp):
        if (ndim < 2) {

            // For a 1D table, index has a single entry, which createRun fills as it walks the
            // breakpoints.
            XYSeries series = createRun(origTable, ivName,
                    origTable.getBreakpoints(dimOrder[ndim - 1]), index, dimOrder,
                    und);
            dataCollection.addSeries(series);

            // The interpolated series uses the interpolation table's own breakpoints and passes
            // NaN, so its values are never blanked.
            Float64Vector ivIntBP = interpTable.getBreakpoints(dimOrder[ndim - 1]);
            series = createRun(interpTable, ivName + "_odie", ivIntBP, index, dimOrder,
                    Double.NaN);
            dataCollection.addSeries(series);

        } //  For higher dimensional tables, we create an original and interp series for each
        //	breakpoint of the second to the last independent breakpoints:
        else {

            // For n breakpoints of the series dimension, series 0..n-1 come from the original
            // table and n..2n-1 from the interpolation table. The renderer loop below depends on
            // this order to pair series i with n+i.
            String ivName2 = origTable.getIndepName(dimOrder[ndim - 2]).toString();
            Float64Vector iv2BP = origTable.getBreakpoints(dimOrder[ndim - 2]);
            Float64Vector iv1BP = origTable.getBreakpoints(dimOrder[ndim - 1]);

            int n = iv2BP.getDimension();
            for (int i = 0; i < n; i++) {
                // Mutates the shared index as scratch, leaving the series dimension at n-1 after
                // the loops.
                index.set(dimOrder[ndim - 2], Integer64.valueOf(i));
                XYSeries series = createRun(origTable, ivName2 + " = "
                        + nf.format(iv2BP.getValue(i)), iv1BP, index, dimOrder, und);
                dataCollection.addSeries(series);
            }

            for (int i = 0; i < n; i++) {
                index.set(dimOrder[ndim - 2], Integer64.valueOf(i));

                // Each interpolated series uses the same series-dimension breakpoint as the
                // original series at the same position.
                XYSeries series = createInterpRun(origTable, interpTable, ivName2 + "_odie = "
                        + nf.format(iv2BP.getValue(i)), index, dimOrder, und);
                dataCollection.addSeries(series);
            }
        }

        // Legend and tooltips are on and URLs off; the y axis is labelled with the table name.
        JFreeChart chart = ChartFactory.createXYLineChart(null, ivName, origTable.getName().toString(), dataCollection,
                PlotOrientation.VERTICAL, true, true, false);
        chart.getLegend().setPosition(RectangleEdge.RIGHT);

        XYPlot plot = chart.getXYPlot();
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
        renderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator());
        plot.setRenderer(renderer);

        // The default stroke of series 0 is copied with a 3-on, 3-off dash, keeping its width,
        // caps and joins.
        BasicStroke def = (BasicStroke) renderer.lookupSeriesStroke(0);
        float[] dash = {3.0f, 3.0f};
        BasicStroke s1 = new BasicStroke(def.getLineWidth(), def.getEndCap(), def.getLineJoin(),
                def.getMiterLimit(), dash, 0.0f);
        // Original series get the dashed stroke and keep their point shapes. Interpolated series
        // get solid lines without shapes, borrow the colour of their partner, and are hidden from
        // the legend. For example, with n = 3, series 0–2 are dashed with markers and series 3–5
        // are solid in the same three colours.
        if (ndim < 2) {
            renderer.setSeriesStroke(0, s1);
            renderer.setSeriesPaint(1, renderer.lookupSeriesPaint(0));
            renderer.setSeriesShapesVisible(1, false);
            renderer.setSeriesVisibleInLegend(1, Boolean.valueOf(false));
        } else {
            int n = origTable.getBreakpoints(dimOrder[ndim - 2]).getDimension();
            for (int i = 0; i < n; i++) {
                renderer.setSeriesStroke(i, s1);
                renderer.setSeriesPaint(n + i, renderer.lookupSeriesPaint(i));
                renderer.setSeriesShapesVisible(n + i, false);
                renderer.setSeriesVisibleInLegend(n + i, Boolean.valueOf(false));
            }
        }

        return (chart);
    }

    /**
     * Create a series of plot data coordinate points from the original table
     * data.
     *
     * @param table The Float64Table being plotted.
     * @param seriesIV The independent variable name for the series.
     * @param depIVBreakPoints The breakpoints of the independent variable plotted
     * on the horizontal axis.
     * @param index The list of independent variable index's (into the full
     * multi-dimensional table).
     * @param dimOrder An array of integers that is used to swap the order of
     * the dimensions of the plotted data. If general order is desired, then
     * simply make dimOrder an array (0:ndim-1).
     * @param und Unrealistic values in the table equal to this value should be
     * ignored.
     */
    private static XYSeries createRun(Float64Table table, String seriesIV,
            Float64Vector depIVBreakPoints, List<Integer64> index, int[] dimOrder, double und) {

        // Walks the x dimension's index from 0 to n-1 and reads the table at the full index.
        // Values within EPS of und become NaN, which the chart draws as a break in the line. For
        // example, with und = -999 a stored -999 shows as a gap.
        XYSeries series = new XYSeries(seriesIV);
        int ndim = table.getDimensions();
        int n = depIVBreakPoints.getDimension();

        for (int i = 0; i < n; i++) {
            // Overwrites the x-dimension entry of the shared index, which is left at n-1 when the
            // loop ends.
            index.set(dimOrder[ndim - 1], Integer64.valueOf(i));
            double tVal = table.getValue(index);
            if (Math.abs(tVal - und) < EPS) {
                tVal = Double.NaN;
            }
            series.add(depIVBreakPoints.getValue(i), tVal);
        }

        return (series);
    }

    /**
     * Create a series of plot data coordinate points from the original table
     * interpolated using the given interpolation table.
     *
     * @param table The Float64Table being plotted.
     * @param index The array of independent variable index's (into the full
     * multi-dimensional table).
     * @param dimOrder An array of integers that is used to swap the order of
     * the dimensions of the plotted data. If general order is desired, then
     * simply make dimOrder an array (0:ndim-1).
     * @param und Unrealistic values in the table equal to this value should be
     * ignored.
     */
    private static XYSeries createInterpRun(Float64Table table, Float64Table interpTable,
            String seriesIV, List<Integer64> index, int[] dimOrder, double und) {

        //	Load this point's index values into an array:
        int ndim = interpTable.getDimensions();
        // Turns the current index into breakpoint values of the original table for every
        // dimension. It then sweeps the x-dimension value over the interpolation table's
        // breakpoints and looks up the interpolation table at those continuous coordinates. For
        // example, with dimension 0 breakpoints {0, 10, 20} and index 1, values[0] is 10.
        double[] values = new double[ndim];
        for (int i = 0; i < ndim; i++) {
            // The x-dimension entry is read too, so it must still be a valid index; createRun has
            // left it at that dimension's last breakpoint.
            values[i] = table.getBreakpointValue(i, (index.get(i)).intValue());
        }

        //	Loop over the last breakpoints and interpolate at each of them:
        Float64Vector depIVBreakPoints = interpTable.getBreakpoints(dimOrder[ndim - 1]);
        XYSeries series = new XYSeries(seriesIV);
        int n = depIVBreakPoints.getDimension();
        for (int i = 0; i < n; i++) {
            double value = depIVBreakPoints.getValue(i);
            // Only the x-dimension coordinate changes per point; the others stay fixed at the
            // current slice and series breakpoint.
            values[dimOrder[ndim - 1]] = value;
            double tVal = interpTable.lookupValue(values);
            if (Math.abs(tVal - und) < EPS) {
                tVal = Double.NaN;
            }
            series.add(depIVBreakPoints.getValue(i), tVal);
        }

        return (series);
    }

    /**
     * Create the panel containing labels for breakpoints not being plotted.
     */
    private static JPanel createBPPanel(Float64Table table, NumberFormat nf,
            List<Integer64> index, int[] dimOrder) {

        // Builds one centred label row per slice dimension dimOrder[0..ndim-3], each showing that
        // dimension's name and current breakpoint value. For example, a 4D table gets two rows.
        JPanel bpPanel = null;
        int ndim = table.getDimensions();
        if (ndim > 2) {
            int n = ndim - 2;
            bpPanel = new JPanel(new GridLayout(n, 1));
            for (int i = 0; i < n; i++) {
                Float64Vector bp = table.getBreakpoints(dimOrder[i]);
                String text = table.getIndepName(dimOrder[i]).toString() + " = "
                        + nf.format(bp.getValue(index.get(dimOrder[i]).intValue()));
                JLabel label = new JLabel(text, SwingConstants.CENTER);
                bpPanel.add(label);
            }
        }

        return (bpPanel);
    }

    /**
     * Handle presses of the full left button.
     */
    private void doFullLeftButton() {
        // Resets every slice dimension to its first breakpoint, the first position, so left is
        // disabled and right is enabled.
        _leftButton.setEnabled(false);
        _rightButton.setEnabled(true);

        int ndim = _origTbl.getDimensions();
        for (int i = 0; i <= ndim - 3; i++) {
            _index.set(_dimOrder[i], Integer64.ZERO);
        }

        regeneratePlot();
    }

    /**
     * Handle presses of the left button.
     */
    private void doLeftButton() {
        _rightButton.setEnabled(true);

        // Decrements the slice position like an odometer. dimOrder[ndim-3] is the least
        // significant digit and dimOrder[0] the most. A digit that drops below zero wraps to its
        // last breakpoint and borrows from the next more significant digit. For example, slice
        // sizes (2, 3) at (1, 0) become (0, 2). The most significant digit never wraps.
        int i = _origTbl.getDimensions() - 3;

        int loopDim = i;
        _index.set(_dimOrder[i], (_index.get(_dimOrder[i])).minus(Integer64.ONE));
        while ((i != 0) && (_index.get(_dimOrder[i])).intValue() < 0) {
            _index.set(_dimOrder[i], Integer64.valueOf(_origTbl.getNumBreakpoints(_dimOrder[i]) - 1));
            i = i - 1;
            _index.set(_dimOrder[i], (_index.get(_dimOrder[i])).minus(Integer64.ONE));
        }

        // Scans from the least significant digit while digits are zero; if every digit is zero,
        // this is the first position and left is disabled.
        i = loopDim;
        while ((i != 0) && (_index.get(_dimOrder[i])).intValue() == 0) {
            i = i - 1;
        }
        if (i == 0 && _index.get(_dimOrder[i]).intValue() == 0) {
            _leftButton.setEnabled(false);
        }

        regeneratePlot();
    }

    /**
     * Handle presses of the right button.
     */
    private void doRightButton() {
        _leftButton.setEnabled(true);

        // Increments the slice position with carry, mirroring doLeftButton. A digit that reaches
        // its breakpoint count resets to zero and carries into the next more significant digit.
        // For example, slice sizes (2, 3) at (0, 2) become (1, 0).
        int i = _origTbl.getDimensions() - 3;

        int loopDim = i;
        _index.set(_dimOrder[i], (_index.get(_dimOrder[i])).plus(Integer64.ONE));
        while ((i != 0) && (_index.get(_dimOrder[i])).intValue() == _origTbl.getNumBreakpoints(_dimOrder[i])) {
            _index.set(_dimOrder[i], Integer64.ZERO);
            i = i - 1;
            _index.set(_dimOrder[i], (_index.get(_dimOrder[i])).plus(Integer64.ONE));
        }

        i = loopDim;
        // If every slice digit sits at its last breakpoint, this is the final position and right
        // is disabled.
        while ((i != 0) && (_index.get(_dimOrder[i])).intValue() == _origTbl.getNumBreakpoints(_dimOrder[i]) - 1) {
            i = i - 1;
        }
        if (i == 0 && (_index.get(_dimOrder[i])).intValue() == _origTbl.getNumBreakpoints(_dimOrder[i]) - 1) {
            _rightButton.setEnabled(false);
        }

        regeneratePlot();
    }

    /**
     * Handle presses of the full right button.
     */
    private void doFullRightButton() {
        // Moves to the last position, so left is enabled and right is disabled.
        _leftButton.setEnabled(true);
        _rightButton.setEnabled(false);

        int ndim = _origTbl.getDimensions();
        for (int i = 0; i <= ndim - 3; i++) {
            // Each slice dimension is set to its last breakpoint, n - 1.
            int n = _origTbl.getNumBreakpoints(_dimOrder[i]);
            _index.set(_dimOrder[i], Integer64.valueOf(n - 1));
        }

        regeneratePlot();
    }

    /**
     * Handle presses of the X button.
     */
    private void doXPlotButton() {
        // A 2D table has no slice dimensions, so swapping the two entries switches the x axis with
        // the series dimension without touching index state.
        if (_origTbl.getDimensions() == 2) {
            int tmp = _dimOrder[0];
            _dimOrder[0] = _dimOrder[1];
            _dimOrder[1] = tmp;
        } else {
            //  Get the resource bundle for this app.
            ResourceBundle resources = MDIApplication.getInstance().getResourceBundle();

            //	Use a dialog to get the replacement dimension order:
            SelectPlotDimsDialog bpDlg = new SelectPlotDimsDialog(this,
                    resources.getString("selectPlotDimsTitle"),
                    resources.getString("selectPlotDimsText"),
                    _origTbl, _dimOrder);
            // Reached only for three or more dimensions, since the button is disabled for 1D
            // tables.
            bpDlg.setLocation(AppUtilities.dialogPosition(bpDlg));
            bpDlg.setVisible(true);
            List<Integer> ret = bpDlg.getSelected();
            bpDlg.dispose();

            //	Just return if we get null.
            if (ret == null) {
                // A null selection leaves _dimOrder unchanged and skips the rebuild.
                return;
            }

            //	Set new plotting arrangement and call do full left:
            int len = _dimOrder.length;
            // Copies the chosen order into the existing array in place, unboxing each Integer; ret
            // must hold at least len entries. doFullLeftButton then resets the new slice
            // dimensions to their first breakpoints and rebuilds the plot.
            for (int i = 0; i < len; i++) {
                _dimOrder[i] = ret.get(i);
            }
            doFullLeftButton();
        }

        // For the 2D swap this is the only rebuild; after a dialog selection the plot is rebuilt
        // once more.
        regeneratePlot();
    }

}
