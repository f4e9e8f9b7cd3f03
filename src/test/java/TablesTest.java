/*
 * Tests the table workflow of a main window. This covers opening and adding files through file
 * choosers, read errors, dropping files on the list, and removing tables after a confirmation. It
 * also covers TableViewWindow, which shows a table as rows of breakpoints and a value, with
 * checked editing, clipboard copy and paste, and saving back to an OTIS file. Dialogs are answered
 * through Gui, and actions that open a modal dialog are started with later.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import rentevan.jodie.MainWindow;
import rentevan.jodie.TableViewWindow;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** Opening, dropping, removing, viewing, editing and saving tables. */
public class TablesTest {

    @After
    public void tearDown() throws Exception {
        Gui.closeAll();
    }

    @Test
    public void openAndAddListEveryTableOfTheChosenFile() throws Exception {
        MainWindow window = Gui.mainWindow();
        // Open... shows a modal chooser, so it is clicked through later.
        Gui.later(() -> {
            Gui.find(window, JMenuItem.class, i -> "Open...".equals(i.getText())).doClick();
            return null;
        });
        Gui.choose(Gui.tableFile("cl.dat", Gui.CL));
        // Add... puts the second file's tables into the same list instead of replacing them.
        Gui.click(window, "Add...");
        Gui.choose(Gui.tableFile("cube.dat", Gui.CUBE));
        assertEquals(List.of("CL  - (3x4)", "CUBE  - (2x3x3)"), Gui.listed(window));
    }

    @Test
    public void openShowsTheErrorOfAFileThatCanNotBeReadAndAddsNothing() throws Exception {
        MainWindow window = Gui.mainWindow();
        File other = Gui.tableFile("cl.txt", Gui.CL);
        // Each openFile call shows its error in a modal message, which is answered before the next
        // call.
        Gui.later(() -> window.openFile(other));
        Gui.answer("No table reader takes the file cl.txt", "OK");
        File malformed = Gui.tableFile("bad.dat", "TABLE BAD 1\nA 2\n0 1\n1 oops\nEND\n");
        Gui.later(() -> window.openFile(malformed));
        Gui.answer("Line 4", "OK");
        Gui.later(() -> window.openFile(new File("/no/such.dat")));
        Gui.answer("does not exist", "OK");
        // None of the three attempts adds a table.
        assertEquals(List.of(), Gui.listed(window));
    }

    @Test
    public void droppedFilesAreAddedAndSelected() throws Exception {
        MainWindow window = Gui.mainWindow(Gui.tableFile("cl.dat", Gui.CL));
        JList<?> list = Gui.find(window, JList.class, l -> true);
        DropTarget target = list.getDropTarget();
        List<File> files = List.of(Gui.tableFile("cube.dat", Gui.CUBE));
        // Offers only a Java file list, holding the cube file.
        Transferable dropped = new Transferable() {
            @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.javaFileListFlavor}; }
            @Override public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
            @Override public Object getTransferData(DataFlavor f) { return files; }
        };
        Gui.edt(() -> {
            // The drop event is subclassed so that it returns the transferable above and ignores
            // acceptDrop and dropComplete; no real drag takes place.
            target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY,
                    DnDConstants.ACTION_COPY) {
                @Override public Transferable getTransferable() { return dropped; }
                @Override public void acceptDrop(int action) { }
                @Override public void dropComplete(boolean success) { }
            });
            return null;
        });
        assertEquals(List.of("CL  - (3x4)", "CUBE  - (2x3x3)"), Gui.listed(window));
        // The dropped table, at index 1, becomes the selection.
        assertArrayEquals(new int[]{1}, Gui.edt(list::getSelectedIndices));
    }

    @Test
    public void removeTakesTheSelectedTablesOrTheOnlyOneAfterYes() throws Exception {
        MainWindow window = Gui.mainWindow(Gui.tableFile("cl.dat", Gui.CL), Gui.tableFile("cube.dat", Gui.CUBE));
        Gui.select(window, 1);
        Gui.click(window, "Remove");
        Gui.answer("CUBE", "Yes");
        assertEquals(List.of("CL  - (3x4)"), Gui.listed(window));
        // With one table left and none selected, Remove asks about that table, and No keeps it.
        Gui.click(window, "Remove");
        Gui.answer("CL", "No");
        assertEquals(List.of("CL  - (3x4)"), Gui.listed(window));
        Gui.click(window, "Remove");
        Gui.answer("CL", "Yes");
        assertEquals(List.of(), Gui.listed(window));
    }

    private static TableViewWindow view(MainWindow window, String title) throws Exception {
        // The view window is found by its title, which is the table name.
        Gui.click(window, "View");
        return Gui.await(TableViewWindow.class, w -> title.equals(w.getTitle()));
    }

    @Test
    public void viewShowsBreakpointsAndValuesAndTakesNumbersOnly() throws Exception {
        MainWindow window = Gui.mainWindow(Gui.tableFile("cube.dat", Gui.CUBE));
        TableViewWindow view = view(window, "CUBE");
        JTable table = Gui.find(view, JTable.class, t -> true);
        // One row per value: 2 x 3 x 3 = 18.
        assertEquals(18, table.getRowCount());
        // Row 13 is A[1], B[1], C[1], the last independent varying fastest.
        assertEquals(List.of("A", "B", "C", "CUBE", "1", "1", "10", "14"), Gui.edt(() -> List.of(table.getColumnName(0),
                table.getColumnName(1), table.getColumnName(2), table.getColumnName(3), table.getValueAt(13, 0),
                table.getValueAt(13, 1), table.getValueAt(13, 2), table.getValueAt(13, 3))));
        // Breakpoint columns cannot be edited.
        assertFalse(table.isCellEditable(13, 0));
        Gui.edt(() -> {
            // The edit is committed by stopCellEditing.
            table.editCellAt(13, 3);
            ((JTextField) table.getEditorComponent()).setText("2.5");
            return table.getCellEditor().stopCellEditing();
        });
        assertEquals("2.5", Gui.edt(() -> table.getValueAt(13, 3)));
        Gui.edt(() -> {
            table.editCellAt(13, 3);
            ((JTextField) table.getEditorComponent()).setText("2.5x");
            return table.getCellEditor().stopCellEditing();
        });
        // After text that is not a number, the cell still holds 2.5.
        assertEquals("2.5", Gui.edt(() -> table.getValueAt(13, 3)));
        Gui.later(() -> {
            // setValueAt with text that is not a number opens a modal message, so it runs through
            // later. Row 12 keeps its value, 13.
            table.setValueAt("abc", 12, 3);
            return null;
        });
        Gui.answer("That is not a number.", "OK");
        assertEquals("13", Gui.edt(() -> table.getValueAt(12, 3)));
    }

    @Test
    public void copyAndPasteCellsOfTheView() throws Exception {
        MainWindow window = Gui.mainWindow(Gui.tableFile("cl.dat", Gui.CL));
        TableViewWindow view = view(window, "CL");
        JTable table = Gui.find(view, JTable.class, t -> true);
        Gui.edt(() -> {
            // Rows 0 and 1 over columns 1 and 2 hold ALPHA and CL, namely 0 and 1, then 5 and 2,
            // and they are copied as tab-separated lines.
            table.changeSelection(0, 1, false, false);
            table.changeSelection(1, 2, false, true);
            Gui.find(view, JMenuItem.class, i -> "Copy".equals(i.getText())).doClick();
            return null;
        });
        assertEquals("0\t1\n5\t2\n", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        StringSelection text = new StringSelection("7\t70\n8\t80\n");
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
        Gui.edt(() -> {
            // The paste covers rows 2 and 3, which hold ALPHA 10 with 3 and ALPHA 15 with 4. The
            // ALPHA values stay, and the values become 70 and 80.
            table.changeSelection(2, 1, false, false);
            Gui.find(view, JMenuItem.class, i -> "Paste".equals(i.getText())).doClick();
            return null;
        });
        // Only the value column takes pasted text.
        assertEquals(List.of("10", "70", "15", "80"), Gui.edt(() -> List.of(table.getValueAt(2, 1), table.getValueAt(2, 2),
                table.getValueAt(3, 1), table.getValueAt(3, 2))));
    }

    @Test
    public void saveAsOtisWritesTheTablesAndTheirInterpolationForReopening() throws Exception {
        File cl = Gui.tableFile("cl.dat", Gui.CL);
        MainWindow window = Gui.mainWindow(cl);
        TableViewWindow view = view(window, "CL");
        Gui.edt(() -> {
            Gui.find(view, JComboBox.class, c -> true).setSelectedIndex(4);   // MACH: Chamfer
            // The second box is found by its index 3, which the first box no longer has once it is
            // set to 4.
            Gui.find(view, JComboBox.class, c -> c.getSelectedIndex() == 3).setSelectedIndex(1);  // ALPHA: Linear
            // Row 0, column 2 is the CL value of MACH 0.3 and ALPHA 0, which was 1 before.
            Gui.find(view, JTable.class, t -> true).setValueAt("42", 0, 2);
            return null;
        });
        File saved = new File(cl.getParentFile(), "saved.dat");
        // Saves twice to the same file, so the second save asks to overwrite and is answered Yes.
        for (int i = 0; i < 2; i++) {
            Gui.select(window, 0);
            Gui.later(() -> {
                Gui.find(window, JMenuItem.class, m -> "OTIS...".equals(m.getText())).doClick();
                return null;
            });
            Gui.choose(saved);
            if (i == 1) Gui.answer("saved.dat exists already", "Yes");
        }
        // The file's leading comment line survives the save.
        assertTrue(Files.readString(saved.toPath()).startsWith("* aero"));
        MainWindow reopened = Gui.mainWindow(saved);
        TableViewWindow again = view(reopened, "CL");
        // The second box is found as the one that is not at index 4.
        assertEquals(List.of("Chamfer", "Linear", "42"), Gui.edt(() -> List.of(
                Gui.find(again, JComboBox.class, c -> true).getSelectedItem(),
                Gui.find(again, JComboBox.class, c -> c.getSelectedIndex() != 4).getSelectedItem(),
                Gui.find(again, JTable.class, t -> true).getValueAt(0, 2))));
        assertTrue(Gui.find(again, JTextField.class, f -> "0.05".equals(f.getText())).isEnabled());
    }
}
