package soltevan.grapher.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;

/**
 * Copy and paste of table cells with the system clipboard in the tab separated form spreadsheets
 * use: cells separated by tabs, rows by new lines.
 */
public class ExcelAdapter implements ActionListener {

	/**
	 * True while a paste writes cells, so that the table does not redraw the graph for each cell.
	 */
	public static boolean isPasting = false;

	private final JTable table;

	public ExcelAdapter(JTable table) {
		this.table = table;
		// The menu shortcut key, e.g. Ctrl on Windows and Command on macOS.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, mask, false);
		KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, mask, false);
		// Active only while the table itself has the focus.
		table.registerKeyboardAction(this, "Copy", copy, JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(this, "Paste", paste, JComponent.WHEN_FOCUSED);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Copy"))
			copy();
		else if (e.getActionCommand().equals("Paste"))
			paste();
	}

	private void copy() {
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		if (rows.length == 0 || cols.length == 0)
			return;
		// Selected indices come sorted, so a gap makes the span larger than the count: rows 2, 3
		// and 5 give 5 - 2 = 3 but a count of 2.
		if (rows[rows.length - 1] - rows[0] != rows.length - 1 || cols[cols.length - 1] - cols[0] != cols.length - 1) {
			Util.showMessageDialog(JOptionPane.WARNING_MESSAGE, "Only a block of adjacent cells can be copied.");
			return;
		}

		StringBuilder text = new StringBuilder();
		for (int r : rows) {
			for (int i = 0; i < cols.length; i++) {
				if (i > 0)
					text.append('\t');
				Object value = table.getValueAt(r, cols[i]);
				if (value != null)
					text.append(Evaluator.getInstance().getMath().toString((Number) value));
			}
			// Every row ends with a newline, including the last.
			text.append('\n');
		}
		StringSelection selection = new StringSelection(text.toString());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}

	private void paste() {
		int startRow = table.getSelectedRow();
		int startCol = table.getSelectedColumn();
		if (startRow < 0 || startCol < 0)
			return;

		String text;
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor))
				return;
			text = (String) clipboard.getData(DataFlavor.stringFlavor);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		// Like typing into a cell, pasting turns a computed graph into a table.
		MainPanel.getInstance().convertGraphToTable();

		boolean pasted = false;
		// pasted stays false unless at least one cell was written, so an empty paste draws
		// nothing.
		isPasting = true;
		try {
			// Accepts any line ending; split drops trailing empty strings, so a final newline adds
			// no empty row.
			String[] lines = text.split("\r\n|\n|\r");
			for (int i = 0; i < lines.length; i++) {
				int r = startRow + i;
				// the table adds a blank row below each filled last row
				if (r >= table.getRowCount())
					break;
				// With -1, trailing empty cells are kept: "1\t\t" gives three cells, and the last
				// two are cleared.
				String[] cells = lines[i].split("\t", -1);
				// Cells beyond the last column are dropped.
				for (int j = 0; j < cells.length && startCol + j < table.getColumnCount(); j++) {
					table.setValueAt(cells[j], r, startCol + j);
					pasted = true;
				}
			}
		} catch (RuntimeException ex) {
			// the table has reported the invalid number; the paste stops there
		} finally {
			// Reset in finally, so a failed cell does not leave the table thinking a paste is
			// still running.
			isPasting = false;
		}

		// The cells are shown again, and the graph drawn once for the whole paste, queued behind
		// the drawing the conversion started.
		if (pasted) {
			table.repaint();
			MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);
		}
	}

}
