package rentevan.jodie;

import rentevan.io.FileUtils;
import rentevan.js.tables.FTableList;
import rentevan.js.tables.Float64Table;
import rentevan.js.tables.OTISTableReader;
import rentevan.js.util.TextTokenizer;
import rentevan.swing.AppUtilities;
import rentevan.swing.MDIApplication;
import rentevan.swing.ProgressBarHandler;
import rentevan.tools.math.MathTools;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import javolution.util.FastTable;

import org.jscience.mathematics.number.Float64;
import org.jscience.mathematics.number.Integer64;
import org.jscience.mathematics.vector.Float64Vector;

/**
* A long-running thread used to run the ODIE program.  This thread creates a temporary
* directory to hold the workings of ODIE, starts ODIE as a separate process,
* runs commands against ODIE, and cleans up afterwards.
**/
public class RunODIEThread extends Thread
{
	//	Global constants:
	private static final boolean DEBUG = false;				//	Set to "true" for debugging messages.
	private static final Logger LOGGER = Logger.getLogger(RunODIEThread.class.getName());
	private static final String TBLFILE = "orig_tables.dat";	//	File to store the original tables in.
	private static final String PLOTFILE = "plot.txt";			//	File to store plot data in.
	private static final int MAXINTERPBP = 500000;				//	Max number of breakpoints in an interpolated table.
	private static final int KENR = 10;				//	Default number of divisions between original breakpoints.



	//	Member variables:
	private final Component parent;
	private final List<JButton> disableLst;
	private final List<JButton> enableLst;
	private final FTableList tables;
	private final File odieExe;
	private ODIEInterface odie;




	/**
	* Create a thread used to run the ODIE program.
	*
	* @param parent	the parent component used for error dialog boxes (may be null).
	* @param tables the list of tables to interpolate.
	* @param disableLst	a list of Swing JButton objects to disable while this thread is running (may be null).
	* @param enableLst	a list of Swing JButton objects to enable while this thread is running (may be null).
	*/
	@SuppressWarnings("LeakingThisInConstructor")
	public RunODIEThread(Component parent, FTableList tables, List<JButton> disableLst, List<JButton> enableLst)
		throws IOException
	{
		super();
		this.parent = parent;
		this.tables = tables;
		this.disableLst = disableLst;
		this.enableLst = enableLst;

		//	Find the ODIE executable:
		MDIApplication app = MDIApplication.getInstance();
		ResourceBundle rscBundle = app.getResourceBundle();
		String odiePath = app.getPreferences().get(AppPreferences.ODIEPATH);
		if (odiePath==null) {
			app.getPreferences().showPreferenceDialog();
			throw new IOException(rscBundle.getString("undefinedODIEPath"));
		}
		odieExe = new File(odiePath);
		if (!odieExe.exists()) {
			app.getPreferences().showPreferenceDialog();
			throw new IOException(rscBundle.getString("invalidODIEPath"));
		}
	}


	/**
	* This method will be called when this thread runs.
	*/
	@Override
	public void run()
	{
		//	App resources:
		ResourceBundle rscBundle = MDIApplication.getInstance().getResourceBundle();

		//	The progress bar handler.
		ProgressBarHandler progBar = new ProgressBarHandler(rscBundle.getString("progBarLabel"), null);


		File odieHome = null;
		try {
			//	Create a temporary directory to work in:
			odieHome = FileUtils.createTempDirectory("odie");
			if (DEBUG)	System.out.println("ODIE working folder: " + odieHome.getAbsolutePath());

			//	Write out the input table file to be opened by ODIE:
			File origTblFile = new File(odieHome, TBLFILE);
			OTISTableReader reader = new OTISTableReader();
			OutputStream stream = new FileOutputStream(origTblFile);
			reader.write(stream, tables);
			stream.close();

			//	Disable various buttons.
			SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (disableLst!=null)
					for (JButton button : disableLst)	button.setEnabled(false);
				if (enableLst!=null)
					for (JButton button : enableLst)	button.setEnabled(true);
			}});

			//	Start up a new instance of the ODIE executable:
			odie = new ODIEInterface(odieExe, odieHome);

			//	Wait for the application to ask for the ID from the user.
			odie.waitForKey("?");

			//	Read in the table file:
			progBar.setNote( rscBundle.getString("progBarNoteReadingTbls") );
			progBar.setProgress(0.1f);	//	10% complete.
			if (progBar.isCanceled()) return;
			odie.cmd(TBLFILE);	//	Send in the table file name.

			//	Wait for the application to ask for the next table ID from the user.
			odie.waitForKey("?");

			//	Loop through each table in the list and detemine the breakpoints and then run ODIE
			//	to run the interpolation and generate the plot file.
			float step = 0.9f/tables.size();
			for (Float64Table table : tables) {

				//	Check for cancellation.
				if (progBar.isCanceled()) return;

				//	Select the next table to process:
				progBar.setNote( MessageFormat.format(rscBundle.getString("progBarNoteDetBP"), table.getName()) );
				String id = OTISTableReader.sanitizeTableName(table.getName()).toString();
				odie.cmd(id);

				//	Wait for the application to ask if more tables exist.
				odie.waitForKey("?");
				odie.cmd("Y");	//	Answer yes.

				//	Create an array to keep track of the number of breakpoints per axis:
				FastTable intervals = FastTable.newInstance();

				//	Determine the number of interpolation break points to use automatically.
				int inter = KENR;
				int dim = table.getDimensions();	//	Number of dimensions.
				int size = table.size();	//	The total size of the table. 
				if (size*MathTools.pow(inter, dim) > MAXINTERPBP)
					inter = (int)Math.pow(10, (Math.log10((double)MAXINTERPBP/size))/dim);
				if (inter < 3)	inter = 3;	//	Always at least a 3 divisions.

				//	Send the breakpoints for each dimension:
				for (int i = 0; i < dim; ++i) {

					//	Select the next independant variable to set breakpoints for:
					String indep = OTISTableReader.sanitizeIndepName(table.getIndepName(i)).toString();
					int numBp = table.getNumBreakpoints(i);
					if (i < dim-1) {
						odie.waitForKey("?");
						odie.cmd(indep);
					}
					odie.waitForKey(indep);
					odie.cmd("2");	//	Select to send breakpoints.
					odie.waitForKey(indep);	//	Wait for the number of break points prompt.

					//	Collect the list of breakpoints into a single list of fixed-width values with
					//	intermediate points added to them.
					StringBuilder cmdBuffer = new StringBuilder();
					int bpCnt = 0;	//	Keep track of the number of breakpoints for this dimension.
					for (int j = 0; j < numBp-1; ++j) {
						double bpFrom = table.getBreakpointValue(i,j);
						cmdBuffer.append( formatNumberG10p7(bpFrom) );
						++bpCnt;
						double bpTo = table.getBreakpointValue(i,j+1);
						double delta = (bpTo-bpFrom)/inter;
						for (int k = 1; k < inter; ++k) {
							cmdBuffer.append( formatNumberG10p7(bpFrom + delta*k) );
							++bpCnt;
						}
					}
					cmdBuffer.append( formatNumberG10p7(table.getBreakpointValue(i,numBp-1)) );
					++bpCnt;

					//	Send in the list of breakpoints to use for this dimension.
					odie.cmd(cmdBuffer.toString());

					//	Put the number of breakpoints for this dimesnion into the interval array:
					intervals.add( Integer.valueOf(bpCnt) );

					//	Check for cancellation.
					if (progBar.isCanceled()) return;
					progBar.incrementProgress( step*0.1f/dim );	//	10% allocated for this sub-step.
				}

				//	Check for cancellation.
				if (progBar.isCanceled()) return;
				progBar.setNote( MessageFormat.format(rscBundle.getString("progBarNoteRunODIE"), table.getName()) );

				//	Wait for the application to ask for the plot file name:
				odie.waitForKey("Name");
				odie.cmd(PLOTFILE);

				//	Wait for the application to ask if another independent variable needs breakpoints to be set.
				odie.waitForKey("?");

				//	Check for cancellation.
				if (progBar.isCanceled()) return;
				progBar.incrementProgress( step*0.8f );	//	80% allocated for this step.

				//	Read in the interpolated plot data table that was generated above:
				Float64Table interpTbl = readPlotFile(table, odieHome, intervals);

				//	Display the plotted output table:
				SwingUtilities.invokeLater( new PlotTableThread(table, interpTbl) );

				//	Check for cancellation.
				if (progBar.isCanceled()) return;

				//	We're done with this table.
				progBar.incrementProgress( step*0.1f );	//	10% allocated for this step.
				progBar.setNote( MessageFormat.format(rscBundle.getString("progBarNoteDone"), table.getName()) );
			}


		}
		catch (IOException ex) {
			LOGGER.log(Level.SEVERE, null, ex);
			if (parent!=null) {
				String msg = ex.getMessage();
				if (msg==null) {
					Throwable cause = ex.getCause();
					if (cause!=null)	msg = cause.getMessage();
				}
				final String msg2 = msg;
				SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(parent, msg2,
						MDIApplication.getInstance().getResourceBundle().getString("ioErrorTitle"),
						JOptionPane.ERROR_MESSAGE);
				} });
			}
		}
		catch (final ArithmeticException ex) {
			LOGGER.log(Level.SEVERE, null, ex);
			if (parent!=null) {
				SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					ResourceBundle rscBundle = MDIApplication.getInstance().getResourceBundle();
					AppUtilities.showException(parent, rscBundle.getString("unexpectedTitle"),
						rscBundle.getString("unexpectedMsg"), ex);
				} });
			}
		}
		catch (final InterruptedException ex) {
			LOGGER.log(Level.SEVERE, null, ex);
			if (parent!=null) {
				SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					ResourceBundle rscBundle = MDIApplication.getInstance().getResourceBundle();
					AppUtilities.showException(parent, rscBundle.getString("unexpectedTitle"),
						rscBundle.getString("unexpectedMsg"), ex);
				} });
			}
		}
		finally {
			//	Clean up and shutdown the ODIE program:
			if (odie!=null) {
				try {
					odie.close();
				} catch (IOException ex2)	{
					LOGGER.log(Level.SEVERE, null, ex2);
				}
				odie = null;
			}

			//	Clean up and recover resources.
			if (odieHome!=null)
				FileUtils.deleteDirectory(odieHome);

			progBar.setProgress(1);	//	100% complete.


			//	Re-enable various buttons.
			SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (disableLst!=null)
					for (JButton button : disableLst)	button.setEnabled(true);
				if (enableLst!=null)
					for (JButton button : enableLst)	button.setEnabled(false);
			}});

		}

	}


	/**
	* Format the specified value into a 10 characeter string.  Any result longer than
	* 10 characters is formatted again with fewer significant digits until it fits.
	*/
	private static String formatNumberG10p7(double value)
	{
		String str = String.format("%10.7g", Double.valueOf(value));
		for (int digits = 6; str.length()>10; --digits)
			str = String.format("%10." + digits + "g", Double.valueOf(value));

		return str;
	}


	//=========================================================================
	/**
	* Read in the PLOTFILE and convert it into an interpolated table.
	*
	* @param	src the table that was interpolated to create the plot data in "PLOTFILE".
	*/
	private Float64Table readPlotFile(Float64Table src, File odieHome, List<Integer> intervals) throws IOException
	{
		//	App resources:
		ResourceBundle rscBundle = MDIApplication.getInstance().getResourceBundle();

		TextTokenizer tk = TextTokenizer.newInstance();
		tk.setDelimiters(" ");


		//	Create the interpolated table:
		List<String> indepNames = src.getIndepNames();
		String name = src.getName() + "_interp";
		int dim =  src.getDimensions();
		int size = 1;
		FastTable<Float64Vector> bp = FastTable.newInstance();
		for (int i = 0; i < dim; ++i) {
			int cnt = intervals.get(i);
			FastTable<Float64> bpList = FastTable.newInstance();
			for (int j = 0; j < cnt; ++j)	bpList.add( Float64.ZERO );
			bp.add( Float64Vector.valueOf(bpList) );
			FastTable.recycle(bpList);
			size *= cnt;
		}

		Float64Table table = Float64Table.valueOf(name, indepNames, bp, null);

		//	FastTables of indexes and tables.
		FastTable<Integer64> indexes = FastTable.newInstance();
		FastTable<Float64> tableVals = FastTable.newInstance();
		for (int i = 0; i < dim; ++i) {
			indexes.add( Integer64.ZERO );
			tableVals.add( Float64.ZERO );
		}

		//	Read the plot.txt file data into the table.
		File plotFile = new File(odieHome, PLOTFILE);
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(plotFile);
			LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));

			String line = reader.readLine();	//	Skip the first line.
			for (int i = 0; i < size; ++i) {
				//	Read a line of space separated values from the file:
				line = reader.readLine();
				if (line==null) throw new IOException(
					MessageFormat.format(rscBundle.getString("eofErrMsg"), reader.getLineNumber()) );
				if (line.trim().equals("")) {
					line = reader.readLine();
					if (line==null) throw new IOException(
						MessageFormat.format(rscBundle.getString("eofErrMsg"), reader.getLineNumber()) );
				}
				tk.setText(line);

				//	Loop through and read in the values for each dimension.
				for (int j = 0; j < dim; ++j) {
					String tok = null;
					try {
						tok = tk.nextToken().trim();
						Float64 val = Float64.valueOf(tok);
						if (i==0) {
							tableVals.set(j, val);
						} else {
							Float64 previousVal = tableVals.get(j);
							if (!val.equals(previousVal)) {
								tableVals.set(j, val);
								Integer64 oldIdx = indexes.get(j);
								Integer64 newIdx = oldIdx.plus(Integer64.ONE);
								indexes.set(j, newIdx);
								int base = bp.get(j).getDimension();
								if (newIdx.intValue() >= base)
									indexes.set(j, Integer64.ZERO);
							}
						}
						table.setBreakpoint(j, indexes.get(j).intValue(), val);
					} catch (NoSuchElementException ex) {
						LOGGER.log(Level.SEVERE, null, ex);
						throw new IOException( MessageFormat.format(rscBundle.getString(
							"valueNotFoundMsg"), indepNames.get(j), reader.getLineNumber()) );
					} catch (NumberFormatException ex) {
						LOGGER.log(Level.SEVERE, null, ex);
						throw new IOException( MessageFormat.format(rscBundle.getString(
							"couldNotParseMsg"), indepNames.get(j), reader.getLineNumber()) );
					}
				}

				//	Read the end value for this table:
				try {
					String tok = tk.nextToken().trim();
					Float64 val = Float64.valueOf(tok);
					table.set(indexes, val);
				} catch (NoSuchElementException ex) {
					throw new IOException( MessageFormat.format(rscBundle.getString(
						"valueNotFoundMsg"), src.getName(), reader.getLineNumber()) );
				} catch (NumberFormatException ex) {
					throw new IOException( MessageFormat.format(rscBundle.getString(
						"couldNotParseMsg"), src.getName(), reader.getLineNumber()) );
				} catch (Exception ex) {
					throw new IOException( MessageFormat.format(rscBundle.getString(
						"couldNotParseMsg"), src.getName(), reader.getLineNumber()) );
				}

			}
		}
		finally {
			if (stream!=null)	stream.close();	//	Close the file.
			FastTable.recycle(bp);
			FastTable.recycle(indexes);
			FastTable.recycle(tableVals);
			TextTokenizer.recycle(tk);
		}

		return table;
	}


	//=========================================================================
	/**
	* This thread displays the specified table in a graphical table format.
	*/
	private class PlotTableThread implements Runnable
	{
		private final Float64Table _tbl;
		private final Float64Table _interpTbl;

		public PlotTableThread(Float64Table table, Float64Table interpTbl) {
			_tbl = table;
			_interpTbl = interpTbl;
		}

		@Override
		public void run() {
			//	The correct frame for the table:
			try {
				String title = MessageFormat.format(MDIApplication.getInstance().getResourceBundle().
					getString("plotText"), _tbl.getName());
				TablePlotWindow frame = new TablePlotWindow(title, _tbl, _interpTbl);
				frame.setVisible(true);
			} catch (NoSuchMethodException ex) {
				LOGGER.log(Level.SEVERE, null, ex);
				if (parent!=null) {
					ResourceBundle rscBundle = MDIApplication.getInstance().getResourceBundle();
					AppUtilities.showException(parent, rscBundle.getString("unexpectedTitle"),
						rscBundle.getString("unexpectedMsg"), ex);
				}
			}
		}
	}




}
