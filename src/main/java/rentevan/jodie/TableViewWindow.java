/*
 * Builds a window that shows a Float64Table as a flat grid, with one row per table cell, one
 * column per independent variable's breakpoint and a last column for the cell value. Above the
 * grid, one row of controls per independent variable sets the interpolation. Each combo box writes
 * a degree into the table's metadata under "CurveFitDegree_" plus the sanitized variable name.
 * Choosing Chamfer also writes a width, which the width field rewrites on Enter or focus loss. The
 * grid model turns a row number into per-dimension indices in row-major order, with the last
 * dimension varying fastest, and reads and writes through the shared _pos list. Menus are built
 * from string arrays whose third entries name public handler methods of this window.
 */
package rentevan.jodie;

import rentevan.js.tables.Float64Table;
import rentevan.js.tables.OTISTableReader;
import rentevan.swing.AboutJMenuItem;
import rentevan.swing.AppUtilities;
import rentevan.swing.DecimalField;
import rentevan.swing.MDIApplication;
import rentevan.swing.PreferencesJMenuItem;
import rentevan.swing.QuitJMenuItem;
import rentevan.swing.SpringUtilities;
import rentevan.swing.TableClipboardAdapter;
import rentevan.util.GeneralFormat;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

import javolution.util.FastTable;

import org.jscience.mathematics.number.Integer64;

/**
 * A window that displays the contents of a table and lets the user choose the interpolation
 * used for each independent variable.
 */
public class TableViewWindow extends JFrame {

	/**
	 * General Logging class.
	 */
	private static final Logger LOGGER = Logger.getLogger(TableViewWindow.class.getName());

   /**
    * Prefix of the per-variable metadata key, completed with "_" and the sanitized name; its
    * Integer value is one of 0, 1, 3, 5 or 6.
    */
   private static final String CURVEFITDEGREE = "CurveFitDegree";
	/**
	 * Prefix of the per-variable chamfer width key, holding a Double; the combo listener removes
	 * it on every change and writes it back only when degree 6 is chosen.
	 */
	private static final String CHAMFERWIDTH = "OTISChamferWidth";

	/**
	 * Interactive clipboard interface.
	 */
	private final TableClipboardAdapter clipboard;

	/**
	 * nfd formats and parses cell values, including those from the cell editor; nfi does the same
	 * for breakpoint values.
	 */
	private NumberFormat nfd = new GeneralFormat();
	private NumberFormat nfi = new GeneralFormat();

	private Float64Table table;
	private String[] names;
	/**
	 * Scratch list with one Integer64 index per independent variable, overwritten by tablePosition
	 * on each cell read or write, so its contents hold only until the next call.
	 */
	private List<Integer64> _pos;
	/**
	 * Both arrays are indexed by dimension so listeners can enable, disable or identify the width
	 * controls of one variable.
	 */
	private DecimalField[] chamferFields;
	private JLabel[] chamferLabels;


	public TableViewWindow(Float64Table table) throws NoSuchMethodException {
	   super(table.toString());
	   setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	   setResizable(true);

      MDIApplication jodie = MDIApplication.getInstance();
      ResourceBundle resources = jodie.getResourceBundle();

      //Store away the OS specific application icon...
      ImageIcon appIcon = AppUtilities.getResourceIcon(resources.getString("applicationIconResName"), LOGGER);
      if(appIcon!=null) setIconImage(appIcon.getImage());

		this.table = table;
		JPanel tablePan = new JPanel(new SpringLayout());
		tablePan.setBorder(BorderFactory.createTitledBorder("Interpolation:"));
		// The order matters: indices 0 to 4 map to degrees 0, 1, 3, 5 and 6 in both switch
		// statements below.
		final String[] degreeNames = {"Floor", "Linear", "Cubic", "Quintic", "Chamfer"};

		int numIndeps = table.getDimensions();
		chamferFields = new DecimalField[numIndeps];
		chamferLabels = new JLabel[numIndeps];
		for(int dim = 0; dim<numIndeps; ++dim) {
			String name;
			tablePan.add(new JLabel((name = table.getIndepName(dim).toString()), SwingConstants.TRAILING));
			name = OTISTableReader.sanitizeIndepName(name).toString();
			// The metadata key uses the sanitized name, while the label shows the raw name.
			Integer degree = (Integer) table.getMetaData(CURVEFITDEGREE+"_"+name);
			// A missing degree defaults to 5, which selects Quintic at index 3.
			if(degree==null) degree = 5;

			MyComboBoxModel model = new MyComboBoxModel(dim, degreeNames);
			JComboBox splineBox = new JComboBox(model);
			// A stored degree outside 0, 1, 3, 5 and 6, such as 2, matches no case, so the box
			// keeps the model's first item, Floor, while the metadata still holds 2.
			switch(degree) {
			   case 0:
			   case 1:
			      splineBox.setSelectedIndex(degree);
			      break;
			   case 3:
			      splineBox.setSelectedIndex(2);
			      break;
			   case 5:
			      splineBox.setSelectedIndex(3);
			      break;
				case 6:
					splineBox.setSelectedIndex(4);
					break;
			}
			tablePan.add(splineBox);
			// The listener is attached only after the initial selection, so showing the stored
			// degree does not write metadata back.
			splineBox.addActionListener(new ActionListener() {
				@SuppressWarnings("unchecked")

            @Override
			   public void actionPerformed(ActionEvent e) {
					JComboBox splineBox = (JComboBox)e.getSource();
					MyComboBoxModel model = (MyComboBoxModel)splineBox.getModel();
					int dim = model.getDimension();
					int degree;
					// Reverses the index-to-degree mapping; an index of -1 (nothing selected)
					// falls to default and gives 5.
					switch(splineBox.getSelectedIndex()) {
					   case 0:
					   case 1:
					      degree = splineBox.getSelectedIndex();
					      break;
					   case 2:
					      degree = 3;
					      break;
					   default:
					   case 3:
					      degree = 5;
					      break;
						case 4:
							degree = 6;
							break;
					}
					String name = OTISTableReader.sanitizeIndepName(table.getIndepName(dim)).toString();
					table.putMetaData(CURVEFITDEGREE+"_"+name, degree);
					// Removing the width first means the width key exists only while Chamfer is
					// selected.
					table.removeMetaData(CHAMFERWIDTH+"_"+name);
					if(degree==6) {
						chamferLabels[dim].setEnabled(true);
						DecimalField chamferField = chamferFields[dim];
						chamferField.setEnabled(true);
						// Takes whatever the field holds, for example the 0.05 it starts with when
						// no width was stored.
						double width = chamferField.getValue();
						table.putMetaData(CHAMFERWIDTH+"_"+name, width);
					} else {
						chamferLabels[dim].setEnabled(false);
						chamferFields[dim].setEnabled(false);
					}
				}
			});

			JLabel widthLabel = new JLabel("width = ", SwingConstants.TRAILING);
			DecimalField width;
			// For Chamfer, the field is prefilled from metadata, falling back to 0.05; otherwise
			// it starts at 0.05 and is disabled along with its label.
			if(degree==6) {
				Double w = (Double)table.getMetaData(CHAMFERWIDTH+"_"+name);
				if(w==null) w = 0.05;
				width = new DecimalField(w, 8, new GeneralFormat());
			} else {
				widthLabel.setEnabled(false);
				width = new DecimalField(0.05, 8, new GeneralFormat());
				width.setEnabled(false);
			}
			tablePan.add(widthLabel);
			tablePan.add(width);
			// These slots are filled before any user action, so the combo listener can read
			// chamferFields[dim] even though it was attached earlier in this loop pass.
			chamferFields[dim] = width;
			chamferLabels[dim] = widthLabel;

			width.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					DecimalField df = (DecimalField)e.getSource();
					// Finds the dimension by comparing the event source against the stored fields
					// by identity.
					int dim = 0;
					while(dim<table.getDimensions() && chamferFields[dim]!=df) ++dim; //Which independent variable is this for?
					String name = CHAMFERWIDTH+"_"+
							OTISTableReader.sanitizeIndepName(table.getIndepName(dim)).toString();
					double value = df.getValue();
					table.putMetaData(name, value);
				}
			});

			// Committing on focus loss saves a typed width even when the user never presses Enter.
			width.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					DecimalField df = (DecimalField)e.getSource();
					int dim = 0;
					while(dim<table.getDimensions() && chamferFields[dim]!=df) ++dim; //Which independent variable is this for?
					String name = CHAMFERWIDTH+"_"+
							OTISTableReader.sanitizeIndepName(table.getIndepName(dim)).toString();
					double value = df.getValue();
					table.putMetaData(name, value);
				}
			});

		}
		// Lays out numIndeps rows of four cells, matching the label, combo box, width label and
		// width field added in each loop pass.
		SpringUtilities.makeCompactGrid(tablePan, numIndeps, 4, 0,0, 6,6);  //init-x,init-y, xpad,ypad


		//======== Create the data view table. ========
		names = new String[numIndeps+1];
		// One zero index per dimension gives tablePosition a list of the right length to overwrite
		// with set.
		_pos = FastTable.newInstance();
		for(int i = 0;i<numIndeps;i++) { _pos.add(Integer64.ZERO); }
		for(int i = 0;i<numIndeps;i++) names[i] = table.getIndepName(i).toString();
		// The final column is named after the table itself and holds the cell values.
		names[numIndeps] = table.getName().toString();

		//Uses a DecimalField to edit the data...
		final DecimalField decField = new DecimalField(8, nfd);
		// Returns the field's number as an nfd-formatted String, because setValueAt casts its
		// value to String and parses it with nfd.
		DefaultCellEditor scienceEdit = new DefaultCellEditor(decField) {
			@Override
         public Object getCellEditorValue() {
				return nfd.format(decField.getValue());
			}
		};

		final ViewTableModel model = new ViewTableModel();
		final JTable tableView = new JTable(model);
		// The editor is registered for String because getColumnClass reports the class of
		// getValueAt, which always returns a String.
		tableView.setDefaultEditor(String.class, scienceEdit);
		tableView.setCellSelectionEnabled(true);
		// handleCopy and handlePaste delegate to this adapter bound to the grid.
		this.clipboard = new TableClipboardAdapter(tableView);

		//Put the data view in a scrollpane...
		JScrollPane scrollPane = new JScrollPane(tableView);
		scrollPane.setPreferredSize(new Dimension(250, 300));
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		Border border = scrollPane.getBorder();
		Border margin = new EmptyBorder(0,0,12,0);
		scrollPane.setBorder(BorderFactory.createCompoundBorder(margin, border));

		//======= Put everything in place. =======
		Container contentPane = getContentPane();
		contentPane.add(tablePan, BorderLayout.NORTH);
		contentPane.add(scrollPane, BorderLayout.CENTER);

		// Attach a menu to the window...
		JMenuBar menuBar = createMenuBar();
		setJMenuBar(menuBar);

		pack();
      // Positioning happens after pack so the width and height are the packed size.
      AppUtilities.positionWindow(this, getWidth(), getHeight());
	}

	private JMenuBar createMenuBar() throws NoSuchMethodException {
		MDIApplication jodie = MDIApplication.getInstance();
		ResourceBundle resources = jodie.getResourceBundle();
		JMenuBar menuBar = new JMenuBar();

		// Each row holds the item text, its accelerator key resource and the name of the handler
		// method on this window.
		final String[][] fileData = new String[6][];
		fileData[0] = new String[3];
		fileData[0][0] = resources.getString("newItemText");
		fileData[0][1] = resources.getString("newItemKey");
		fileData[0][2] = "handleNew";
		fileData[1] = new String[3];
		fileData[1][0] = resources.getString("openItemText");
		fileData[1][1] = resources.getString("openItemKey");
		fileData[1][2] = null;
      fileData[2] = new String[3];      //separator
		fileData[3] = new String[3];
		fileData[3][0] = resources.getString("closeItemText");
		fileData[3][1] = resources.getString("closeItemKey");
		fileData[3][2] = "handleClose";
		fileData[4] = new String[3];
		fileData[4][0] = resources.getString("saveItemText");
		fileData[4][1] = resources.getString("saveItemKey");
		fileData[4][2] = null;
		fileData[5] = new String[3];
		fileData[5][0] = resources.getString("saveAsItemText");
		fileData[5][1] = null;
		fileData[5][2] = null;
		JMenu fileMenu = AppUtilities.buildMenu(this, resources.getString("fileMenuText"), fileData);

		menuBar.add(fileMenu);
		// only register the "Quit" menu item if it is not automatically present...
      if(!QuitJMenuItem.isAutomaticallyPresent()) {
         fileMenu.addSeparator();
         fileMenu.add(jodie.getQuitJMenuItem());
      }

		// Same three-field layout as fileData; copy and paste are routed to handleCopy and
		// handlePaste below.
		final String[][] editData = new String[6][];
		editData[0] = new String[3];
		editData[0][0] = resources.getString("undoItemText");
		editData[0][1] = resources.getString("undoItemKey");
		editData[0][2] = null;
		editData[1] = new String[3];
		editData[1][0] = resources.getString("redoItemText");
		editData[1][1] = null;
		editData[1][2] = null;
      editData[2] = new String[3];      //separator
		editData[3] = new String[3];
		editData[3][0] = resources.getString("cutItemText");
		editData[3][1] = resources.getString("cutItemKey");
		editData[3][2] = null;
		editData[4] = new String[3];
		editData[4][0] = resources.getString("copyItemText");
		editData[4][1] = resources.getString("copyItemKey");
		editData[4][2] = "handleCopy";
		editData[5] = new String[3];
		editData[5][0] = resources.getString("pasteItemText");
		editData[5][1] = resources.getString("pasteItemKey");
		editData[5][2] = "handlePaste";
		JMenu editMenu = AppUtilities.buildMenu(this, resources.getString("editMenuText"), editData);

		menuBar.add(editMenu);
		// only add the preferences menu item if it is not automatically present...
      if(!PreferencesJMenuItem.isAutomaticallyPresent()) {
			editMenu.addSeparator();
         editMenu.add(jodie.getPreferencesJMenuItem());
      }

		menuBar.add(MDIApplication.newWindowsMenu(resources.getString("windowsMenuText")));

		// only create the help menu if the "About" item is not automatically present...
      if(!AboutJMenuItem.isAutomaticallyPresent()) {
         JMenu helpMenu = new JMenu(resources.getString("helpMenuText"));
			menuBar.add(helpMenu);
         helpMenu.add(jodie.getAboutJMenuItem());
      }
		return menuBar;
	}


	// default handler for the "New" JMenu item...passes event up to parent...
	public void handleNew(ActionEvent event) {
	   MDIApplication jodie = MDIApplication.getInstance();
		jodie.handleNew(event);
	}


	// default handler for the "Close" JMenu item...
	public void handleClose(ActionEvent event) {
		// Dispatching WINDOW_CLOSING takes the same path as the window's close button, so
		// DISPOSE_ON_CLOSE and any window listeners still apply.
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}



	public void handleCopy(ActionEvent event) {
		clipboard.copy();
	}


	public void handlePaste(ActionEvent event) {
		try {
			// Any exception during paste is reported to the user with the same parse-error dialog
			// that cell editing uses.
			clipboard.paste();
		}
		catch (Exception ex) {
			ResourceBundle textRes = MDIApplication.getInstance().getResourceBundle();
			JOptionPane.showMessageDialog(this, textRes.getString("illegalInputMsg"),
					textRes.getString("parseErrorTitle"), JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Carries the dimension index so the shared combo listener can learn which variable changed
	 * from the event source alone.
	 */
	private class MyComboBoxModel extends DefaultComboBoxModel {
		/**
		 * The table dimension this model is for.
		 */
		private final int _dim;

		public MyComboBoxModel(int dim, Object[] objs) {
			super(objs);
			_dim = dim;
		}
		public int getDimension() { return _dim; }
	}


	/**
	 * Presents the table as table.size() rows, one per cell, with a column for each independent
	 * variable's breakpoint at that cell plus a value column.
	 */
	private class ViewTableModel extends AbstractTableModel {

		@Override
      public int getColumnCount() {
			return names.length;
		}
		@Override
      public int getRowCount() {
			// The row count equals the total number of cells, the product of every dimension's
			// breakpoint count, which tablePosition relies on when dividing it down.
			return table.size();
		}
		@Override
      public Object getValueAt(int row, int col) {
			int ndim = table.getDimensions();
			String ret;
			// The column at index ndim is the value column; lower indices are breakpoint columns.
			if(col==ndim) {
				//Cell value:
				_pos = tablePosition(row, ndim, _pos);
				double val = table.getValue(_pos);
				ret = nfd.format(val);
			} else {
				//Independent breakpoint value:
				int x = indepPosition(row, col);
				// Looks up the breakpoint value at this row's index along dimension col.
				double xval = table.getBreakpoint(col, x);
				ret = nfi.format(xval);
			}
			return ret;
		}
		@Override
      public String getColumnName(int col) {
			return names[col];
		}
		@Override
      public Class getColumnClass(int col) {
			// Row 0 is used only to learn the class, which is String for every column.
			return getValueAt(0,col).getClass();
		}
		@Override
      public boolean isCellEditable(int row, int col) {
			//Only allow editing of table values...
			boolean editable = true;
			if(col<table.getDimensions()) editable = false;
			return editable;
		}
		@Override
      public void setValueAt(Object val, int row, int col) {
			try {
				int ndim = table.getDimensions();
				if(col==ndim) {
					//Cell value:
					double dval = nfd.parse((String) val).doubleValue();
					_pos = tablePosition(row, ndim, _pos);
					table.set(_pos, dval);
				} else {
					//Independent breakpoint value:
					double xval = nfi.parse((String) val).doubleValue();
					int x = indepPosition(row, col);
					table.setBreakpoint(col, x, xval);
				}
			}
			catch (ParseException ex) {
			   MDIApplication jodie = MDIApplication.getInstance();
				ResourceBundle textRes = jodie.getResourceBundle();
				JOptionPane.showMessageDialog(TableViewWindow.this,
						 textRes.getString("illegalInputMsg"),
						 textRes.getString("parseErrorTitle"),
						 JOptionPane.ERROR_MESSAGE);
				// The table is left unchanged on a parse error, so repainting shows the old value
				// again.
				repaint();
			}
		}

		//Compute the table position for the cell at row and position _pos.
		private List<Integer64> tablePosition(int row, int ndim, List<Integer64> _pos) {
			// For example, with 3 and 4 breakpoints size starts at 12; for row 7, i=0 gives size 4
			// and pos 1, leaving row 3, and i=1 gives size 1 and pos 3, so the result is [1,3]
			// (1*4+3=7).
			int size = table.size();
			for(int i = 0;i<ndim;i++) {
				size /= table.getNumBreakpoints(i);
				int pos = 0;
				if(size>1) {
					int rem = row - size;
					// Counts how many whole blocks of size fit in row, giving row/size rounded
					// down; for row 3 and size 4, rem starts at -1 and pos stays 0.
					while(rem>=0) { rem -= size; ++pos; }
				} else { pos = row; }
				_pos.set(i, Integer64.valueOf(pos));  //Stores the position for Table.set or Table.get.
				row -= pos*size;
			}
			return _pos;
		}

		// What is the independent variable position for dimension n for a given table position?
		private int indepPosition(int pos, int n) {
			int ndim = table.getDimensions();
			return recursivepos(pos, n, ndim, 0, 0);
		}

		//Recursive routine for finding the table position:
		private int recursivepos(int pos, int n, int ndim, int i, int s) {
			// size is the product of breakpoint counts of all dimensions after i, the stride of
			// dimension i; s accumulates the offset already explained by earlier dimensions.
			int size = 1;
			for(int j = i+1;j<ndim;j++) size *= table.getNumBreakpoints(j);
			int x = (pos - s)/size;   //At current level...
			// For example, with 3 by 4 breakpoints, position 7 and n=1: i=0 gives size 4, x=1 and
			// s=4; i=1 gives size 1 and x=3, matching tablePosition.
			if(i==n) return x;
			return recursivepos(pos, n, ndim, i+1, s+x*size);
		}
	}

}
