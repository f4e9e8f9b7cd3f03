/*
 * Stand-in for the maker's TableClipboardAdapter, which can't be had: copies a JTable's selected
 * cells to the system clipboard and pastes tab-separated text into it.
 */
package rentevan.swing;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JTable;

public class TableClipboardAdapter {

    private final JTable table;

    public TableClipboardAdapter(JTable table) {
        this.table = table;
    }

    private static Clipboard clipboard() { return Toolkit.getDefaultToolkit().getSystemClipboard(); }

    /** Puts the selected cells on the clipboard as tab-separated lines. */
    public void copy() {
        StringBuilder text = new StringBuilder();
        for (int row : table.getSelectedRows()) {
            int[] cols = table.getSelectedColumns();
            for (int i = 0; i < cols.length; i++) {
                if (i > 0) text.append('\t');
                text.append(table.getValueAt(row, cols[i]));
            }
            text.append('\n');
        }
        StringSelection selection = new StringSelection(text.toString());
        clipboard().setContents(selection, selection);
    }

    /** Writes the clipboard's tab- and line-separated text into the editable cells from the first selected one on. */
    public void paste() throws UnsupportedFlavorException, IOException {
        int row0 = table.getSelectedRow();
        int col0 = table.getSelectedColumn();
        if (row0 < 0 || col0 < 0) return;
        String text = (String) clipboard().getData(DataFlavor.stringFlavor);
        String[] lines = text.split("\r?\n");
        for (int r = 0; r < lines.length && row0 + r < table.getRowCount(); r++) {
            String[] fields = lines[r].split("\t");
            for (int c = 0; c < fields.length && col0 + c < table.getColumnCount(); c++) {
                if (table.isCellEditable(row0 + r, col0 + c)) table.setValueAt(fields[c].trim(), row0 + r, col0 + c);
            }
        }
        table.repaint();
    }
}
