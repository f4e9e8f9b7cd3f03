/*
 * Lets a user pick which dimensions of a Float64Table to plot by moving dimension names between an
 * available table and a selected table. Each side keeps two parallel lists, dimension numbers and
 * display names, and the name list backs a one-column read-only JTable model. The add and remove
 * actions move entries between the lists, then fire a data-changed event on both models so both
 * tables redraw. The Done button and the Enter key both go through actionPerformed, which builds
 * the final ordering into selectedDims and hides the dialog; getSelected reads that result
 * afterwards.
 */
package rentevan.jodie;

import rentevan.js.tables.Float64Table;
import rentevan.swing.EscapeJDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
* <p>
* A dialog box that lets the user select the dimensions that will
* be plotted for multi-dimensional table data.</p>
*
*/
public class SelectPlotDimsDialog extends EscapeJDialog implements ActionListener {

 /**
  * Parallel to availElements: index i in both lists describes the same dimension, so every add or
  * remove must touch both lists at the same index.
  */
 private ArrayList<String> availRowData = new ArrayList<String>();
 private List<Integer> availElements = new ArrayList<Integer>();

 private JTable availTable;
 private final JTable selectedTable;
 /**
  * Assigned only in actionPerformed, so getSelected returns null until Done or Enter has been
  * used.
  */
 private List<Integer> selectedDims;

 /**
  * Raw list holding the selected names; readers cast its entries back to String.
  */
 private List selRowData = new ArrayList();
 private List<Integer> selElements = new ArrayList<Integer>();

 /**
 * Creates a dialog for selecting the plot dimensions of the given table.
 */
 public SelectPlotDimsDialog(Frame parentFrame,  String title, String prompt,
   Float64Table table, int[] dims) {
  super(parentFrame, title, true);

  //  Fill the list of available dimensions, last dimension first...
  for (int i=table.getDimensions()-1; i>=0; i--) {
   // Dimensions are read from dims in reverse, so for dims [0,1,2] the available lists start as
   // [2,1,0]. dims must hold at least table.getDimensions() entries.
   availElements.add(dims[i]);
   String name = table.getIndepName(dims[i]).toString();
   availRowData.add(name);
  }

  Container cont = getContentPane();
  cont.setLayout(new BorderLayout());

  //  Add the top label to this dialog...
  Box labelBox = Box.createHorizontalBox();
  cont.add(labelBox, BorderLayout.NORTH);
  labelBox.add(Box.createHorizontalStrut(10));
  JLabel topLabel = new JLabel(prompt);
  topLabel.setBorder( BorderFactory.createEmptyBorder(6,6,6,6) );
  labelBox.add(topLabel);
  labelBox.add(Box.createGlue());

  Box panel = Box.createHorizontalBox();
  cont.add(panel, BorderLayout.CENTER);

  //  Create the table of elements available for selection...
  availTable = new JTable(new AbstractTableModel() {
   // The model reads availRowData on every call, so a change to that list only shows after
   // fireTableDataChanged.
   @Override
   public String getColumnName(int col) {   return getAvailColumnName(col);   }
   @Override
   public int getRowCount() {   return availRowData.size();   }
   @Override
   public int getColumnCount() {  return 1;  }
   @Override
   public Object getValueAt(int row, int col) {   return availRowData.get(row);  }
   @Override
   public boolean isCellEditable(int row, int col) {   return false;   }
   @Override
   public void setValueAt(Object value, int row, int col) {  }
  });
  availTable.setCellSelectionEnabled( false );
  availTable.setColumnSelectionAllowed( false );
  availTable.setRowSelectionAllowed( true );
  availTable.clearSelection();
  // Columns keep their set widths instead of stretching to the viewport, so wide headers bring up
  // the horizontal scroll bar.
  availTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
  availTable.addMouseListener(new MouseAdapter() {
   public void mouseClicked(MouseEvent e) {
    if (e.getClickCount() == 2) {
     doAdd();
    }
   }
  });
  availTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  // With a single dimension its row is preselected, so the add button moves it without a click
  // first.
  if (availRowData.size() == 1) availTable.selectAll();
  // Runs after the model is attached, because initColumnWidths sizes the columns from the header
  // text the model supplies.
  initColumnWidths(availTable);

  JScrollPane availScroll = new JScrollPane(availTable);
  availScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
  availScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
  panel.add(availScroll);
  panel.add(Box.createHorizontalStrut(10));

  Box buttonPanel = createButtonPanel();
  panel.add(buttonPanel);

  //  Create the table of elements selected by the user...
  selectedTable = new JTable(new AbstractTableModel() {
   @Override
   public String getColumnName(int col) {   return getSelColumnName(col);   }
   @Override
   public int getRowCount() {   return selRowData.size();   }
   @Override
   public int getColumnCount() {  return 1;  }
   @Override
   public Object getValueAt(int row, int col) {   return selRowData.get(row);  }
   @Override
   public boolean isCellEditable(int row, int col) {   return false;   }
   @Override
   public void setValueAt(Object value, int row, int col) {  }
  });
  selectedTable.setCellSelectionEnabled( false );
  selectedTable.setColumnSelectionAllowed( false );
  selectedTable.setRowSelectionAllowed( true );
  selectedTable.clearSelection();
  selectedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
  selectedTable.addMouseListener(new MouseAdapter() {
   public void mouseClicked(MouseEvent e) {
    if (e.getClickCount() == 2) {
     doRemove();
    }
   }
  });
  selectedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  initColumnWidths(selectedTable);

  JScrollPane selectedScroll = new JScrollPane(selectedTable);
  selectedScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
  selectedScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
  panel.add(Box.createHorizontalStrut(10));
  panel.add(selectedScroll);

  // Fixed starting size; the glue and struts in the boxes share out the space left over.
  setSize(450, 300);

  //  Add the cancel and done buttons to this dialog...
  Box bottomBox = Box.createHorizontalBox();
  bottomBox.add(Box.createGlue());

  JButton cancel = new JButton("Cancel");
  cancel.addActionListener(new ActionListener() {
   // Cancel does not call actionPerformed, so this class does not reassign selectedDims here.
   public void actionPerformed(ActionEvent evt) {   performEscapeAction(null); }
  });
  bottomBox.add(cancel);
  bottomBox.add(Box.createHorizontalStrut(40));

  JButton done = new JButton("Done");
  done.addActionListener(new ActionListener() {
   public void actionPerformed(ActionEvent evt) {   SelectPlotDimsDialog.this.actionPerformed(null); }
  });
  // Enter in the root pane activates Done, which ends in the same actionPerformed call as
  // performEnterAction.
  this.getRootPane().setDefaultButton( done );
  bottomBox.add(done);
  bottomBox.add(Box.createHorizontalStrut(20));

  cont.add(bottomBox, BorderLayout.SOUTH);
 }

 /**
 * Returns the list of dimensions the user selected to be plotted.
 */
 public List<Integer> getSelected() { return selectedDims; }

 private Box createButtonPanel() {

  Box buttonPanel = Box.createVerticalBox();
  buttonPanel.add(Box.createGlue());

  JButton addButton = new JButton("--->");
  // Centre alignment keeps the four buttons in line down the vertical box.
  addButton.setAlignmentX(.5f);
  addButton.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent evt) {  doAdd(); }
  });
  buttonPanel.add(addButton);
  buttonPanel.add(Box.createVerticalStrut(10));

  JButton remButton = new JButton("<---");
  remButton.setAlignmentX(.5f);
  remButton.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent evt) {  doRemove(); }
  });
  buttonPanel.add(remButton);
  buttonPanel.add(Box.createVerticalStrut(10));

  JButton addAllButton = new JButton("Add All");
  addAllButton.setAlignmentX(.5f);
  addAllButton.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent evt) {  doAddAll(); }
  });
  buttonPanel.add(addAllButton);
  buttonPanel.add(Box.createVerticalStrut(10));

  JButton remAllButton = new JButton("Remove All");
  remAllButton.setAlignmentX(.5f);
  remAllButton.addActionListener(new ActionListener() {
    public void actionPerformed(ActionEvent evt) {  doRemoveAll(); }
  });
  buttonPanel.add(remAllButton);
  buttonPanel.add(Box.createGlue());

  return buttonPanel;
 }

 private void doAdd() {
  // Single-selection mode means this array holds at most one row, and is empty when nothing is
  // selected, in which case only the refresh events fire.
  int[] sel = availTable.getSelectedRows();
  int selLen = sel.length;
  for (int i=0; i<selLen; i++) {
   Integer elem = availElements.get(sel[i]);
   selElements.add(elem);
   // The name is read through the table before the row is removed below, since afterwards that
   // index refers to another row or to none.
   selRowData.add(availTable.getValueAt(sel[i], 0));

   // sel[i] is an int, so these calls remove by position, not by matching the Integer value.
   availElements.remove(sel[i]);
   availRowData.remove(sel[i]);
  }
  ((AbstractTableModel) selectedTable.getModel()).fireTableDataChanged();
  ((AbstractTableModel) availTable.getModel()).fireTableDataChanged();
 }

 private void doAddAll() {
  int all = availTable.getRowCount();
  for (int i=0; i<all; i++) {
   // Entries are appended in display order after anything already selected.
   Integer elem = availElements.get(i);
   selElements.add(elem);
   selRowData.add(availTable.getValueAt(i, 0));
  }
  // Both lists are cleared only after the loop, because the loop reads them by index.
  availElements.clear();
  availRowData.clear();
  ((AbstractTableModel) selectedTable.getModel()).fireTableDataChanged();
  ((AbstractTableModel) availTable.getModel()).fireTableDataChanged();
 }

 private void doRemove() {
  int[] sel = selectedTable.getSelectedRows();
  int selLen = sel.length;
  for (int i=0; i<selLen; i++) {
   Integer elem = selElements.get(sel[i]);
   // A removed dimension goes to the end of the available list, not back to its first position.
   availElements.add(elem);
   availRowData.add((String) selectedTable.getValueAt(sel[i], 0));

   selElements.remove(sel[i]);
   selRowData.remove(sel[i]);
  }
  ((AbstractTableModel) selectedTable.getModel()).fireTableDataChanged();
  ((AbstractTableModel) availTable.getModel()).fireTableDataChanged();
 }

 private void doRemoveAll() {
  int all = selectedTable.getRowCount();
  for (int i=0; i<all; i++) {
   Integer elem = selElements.get(i);
   availElements.add(elem);
   availRowData.add((String) selectedTable.getValueAt(i, 0));
  }
  selElements.clear();
  selRowData.clear();
  ((AbstractTableModel) selectedTable.getModel()).fireTableDataChanged();
  ((AbstractTableModel) availTable.getModel()).fireTableDataChanged();
 }

 /** Returns an array built from selected and available element IDs, in reverse order. */
 protected Integer[] getSelectedElements() {
  // Counts every dimension, selected or not, so the result always has one entry for each dimension
  // still held by the two tables.
  int selLen = selectedTable.getRowCount() + availTable.getRowCount();
  Integer[] selIds = new Integer[selLen];

  int elemID, elem = 0, selEnd = selectedTable.getRowCount();
  for (elemID=0; elemID<selEnd; elemID++, elem++) {
   selIds[elem] = selElements.get(elemID);
  }
  // After the first loop elem equals selEnd, so k-selEnd walks availElements from index 0.
  for (int k=elem; k<selLen; k++) {
   selIds[k] = availElements.get(k-selEnd);
  }

  //  Now invert the array...
  int I = selLen - 1;
  // Swapping the first selLen/2 pairs reverses the array; for selected [a,b] and available [c] the
  // joined array [a,b,c] becomes [c,b,a], and an odd middle entry stays put.
  int loop = selLen / 2;
  for (int i=0; i<loop; i++) {
   Integer temp = selIds[i];
   selIds[i] = selIds[I];
   selIds[I] = temp;
   I--;
  }
  return selIds;
 }

 /**
 * Action performed when the user clicks the Done button. Stores the
 * selected dimensions and hides this dialog.
 */
 @Override
 public void actionPerformed(ActionEvent e) {
  // The returned order puts unselected dimensions first and selected ones last, with the first one
  // selected at the very end. With a 3-dimension table and dims [0,1,2], adding dimension 2 alone
  // gives selected [2] and available [1,0], joined [2,1,0], returned as [0,1,2].
  Integer[] ids = getSelectedElements();
  int len = ids.length;
  // A fresh list each time, so a list that getSelected returned earlier is not changed when Done
  // is pressed again.
  selectedDims = new ArrayList<Integer>();
  for (int i=0; i<len; i++)  selectedDims.add(ids[i]);
  // The dialog is hidden, not disposed, so getSelected still works after this returns.
  setVisible(false);
 }

 /**
 * Called from {@link EscapeJDialog#performEnterAction} when the user
 * hits the enter key. This version calls actionPerformed(null).
 * Subclasses can override to perform a different action.
 *
 * @param e KeyEvent.
 */
 @Override
 protected void performEnterAction(KeyEvent e) {
  // The key event is dropped; actionPerformed ignores its argument.
  actionPerformed(null);
 }

 /** Subclasses can override. */
 protected String getAvailColumnName(int col)  {  return "Available Dimensions";  }

 /** Subclasses can override. */
 protected String getSelColumnName(int col)  {  return "Selected Dimensions ";  }

 private static void initColumnWidths(JTable table) {
  int nums = table.getColumnCount();
  for (int i=0; i<nums; i++) {
   TableColumn col = table.getColumnModel().getColumn(i);
   int w = 0;
   try {
    // A column without its own header renderer falls back to the table header's default renderer,
    // which gives the header text's preferred width.
    TableCellRenderer rend = col.getHeaderRenderer();
    if (rend == null)
     rend = table.getTableHeader().getDefaultRenderer();
    Component comp = rend.getTableCellRendererComponent(null, col.getHeaderValue(),
                                                        false, false, 0, 0);
    w = comp.getPreferredSize().width;
   } catch (NullPointerException ex) { ex.printStackTrace(); }
   // The header width is floored at 50 and padded by 10: a 120-pixel header gives 130, a 30-pixel
   // one gives 60.
   col.setMinWidth(Math.max(50, w) + 10);
  }
 }

}
