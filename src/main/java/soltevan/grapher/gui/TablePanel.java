/*
 * Shows one graph's coordinate rows in an editable Swing table, with a toolbar to hide the panel,
 * insert and remove rows, import CSV once or live, and export CSV. The inner CoordsTableModel
 * keeps a reference to the graph's own list of Number[] rows and a map from visible column to
 * array slot, so cell edits write straight into the graph's data and trigger a redraw. setGraph
 * binds the model to a graph; openFile parses a CSV into a graph's list and then rebinds the model
 * if that graph is the one shown. Registered DialogListeners get EVENT_HIDE from the hide button
 * and EVENT_EDIT when a cell editor opens on a graph that is not a table.
 */
package soltevan.grapher.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.Scanner;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.util.ExcelAdapter;

public class TablePanel extends JPanel {

	/**
	 * Event id sent to listeners when the hide button is clicked.
	 */
	public static final int EVENT_HIDE = 0;
	/**
	 * Event id sent when a cell editor opens on a graph whose attributes are not a table; see
	 * CellEditor.
	 */
	public static final int EVENT_EDIT = 1;

	private static final long serialVersionUID = 1L;
	
	/**
	 * A single model instance serves every graph; set() rebinds it instead of replacing it, so the
	 * JTable keeps the same model.
	 */
	private final CoordsTableModel tableModel = new CoordsTableModel();
	/**
	 * One shared event object, reused for every edit notification.
	 */
	private final DialogEvent tableEditEvent = new DialogEvent(this, EVENT_EDIT);

	/**
	 * The toolbar components below are created lazily by their getters; initialize reaches each
	 * one once through getToolBarBar.
	 */
	private JToolBar toolBarBar = null;
	private JButton goBackButton = null;
	private JButton addButton = null;
	private JButton removeButton = null;
	private JScrollPane jScrollPane = null;
	private JTable table = null;
	/**
	 * Holds DialogListener registrations that fireDialogEvent walks.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	private JButton openButton = null;
	private JButton saveButton = null;
	private JButton openLiveButton;

	/**
	 * This is the default constructor
	 */
	public TablePanel() {
		super();
		initialize();
		// The adapter is handed the table only after initialize has created it; the instance is
		// not stored here.
		new ExcelAdapter(table);
	}

	public void addDialogListener(DialogListener listener) {
		listenerList.add(DialogListener.class, listener);
	}

	public void removeDialogListener(DialogListener listener) {
		listenerList.remove(DialogListener.class, listener);
	}

	/**
	 * A null event is replaced by a generic DialogEvent whose source is this panel.
	 */
	private void fireDialogEvent(DialogEvent event) {
		if (event == null)
			event = new DialogEvent(this);
		Object[] listeners = listenerList.getListenerList();
		// EventListenerList stores alternating class and listener entries, hence the step of two;
		// only entries registered under DialogListener are called.
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == DialogListener.class) {
				((DialogListener) listeners[i + 1]).dialogEventOccurred(event);
			}
		}
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		// Toolbar on top, scrollable table filling the rest.
		this.setLayout(new BorderLayout());
		this.add(getToolBarBar(), BorderLayout.NORTH);
		this.add(getJScrollPane(), BorderLayout.CENTER);
	}

	/**
	 * This method initializes toolBarBar
	 * 
	 * @return javax.swing.JToolBar
	 */
	private JToolBar getToolBarBar() {
		if (toolBarBar == null) {
			toolBarBar = new JToolBar();
			// The toolbar is fixed in place and cannot be dragged out.
			toolBarBar.setFloatable(false);
			toolBarBar.add(getGoBackButton());
			toolBarBar.add(getAddButton());
			toolBarBar.add(getRemoveButton());
			toolBarBar.add(getOpenButton());
			toolBarBar.add(getOpenLiveButton());
			toolBarBar.add(getSaveButton());
		}
		return toolBarBar;
	}

	/**
	 * This method initializes goBackButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getGoBackButton() {
		if (goBackButton == null) {
			goBackButton = new JButton();
			goBackButton.setText("< Hide");
			goBackButton.setToolTipText("Hide Table");
			goBackButton.putClientProperty("JButton.buttonType", "toolbar");
			// The hide event is built once and captured, so every click sends the same EVENT_HIDE
			// instance.
			final DialogEvent event = new DialogEvent(this, EVENT_HIDE);
			goBackButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					fireDialogEvent(event);
				}
			});
		}
		return goBackButton;
	}

	/**
	 * This method initializes addButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getAddButton() {
		if (addButton == null) {
			addButton = new JButton();
			addButton.setText("+");
			addButton.setToolTipText("Insert Row");
			addButton.putClientProperty("JButton.buttonType", "toolbar");
			addButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// getSelectedRow returns -1 when nothing is selected.
					int row = table.getSelectedRow();
					if (row == -1) {
						// if no row is selected, add to end of table
						tableModel.coords.add(Graph.newRowZeros());
					} else {
						// else add the row
						tableModel.coords.add(row, Graph.newRowZeros());
						// Deferred so the selection is applied after the table has processed the
						// insertion notice fired below. Example: with row 3 selected, a zero row
						// goes in at index 3, the old row 3 moves to 4, and index 3, the new row,
						// is selected.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// select the newly added row, and refresh the
								// panel
								table.setRowSelectionInterval(row, row);
								table.requestFocusInWindow();
							}
						});
					}
					tableModel.fireTableRowsInserted(row, row);
				}
			});
		}
		return addButton;
	}

	/**
	 * This method initializes removeButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getRemoveButton() {
		if (removeButton == null) {
			removeButton = new JButton();
			removeButton.setText("-");
			removeButton.setToolTipText("Remove Row");
			removeButton.putClientProperty("JButton.buttonType", "toolbar");
			removeButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					int row = table.getSelectedRow();
					if (row == -1)
						return;
					// When the last row is selected, the list is left unchanged and only the
					// selection moves up one row, unless that row is also the first.
					if (row == table.getRowCount() - 1) {
						// if selected for removal is the last row in the table
						if (row != 0)
							// update selection except for when it is the first
							// and last row
							table.setRowSelectionInterval(row - 1, row - 1);
					} else {
						// Remove from the graph's list first, then notify, so the table reads the
						// shortened list.
						tableModel.coords.remove(row);
						tableModel.fireTableRowsDeleted(row, row);
						 // update cell selection
							row = Math.min(row, tableModel.coords.size() - 1);
						if (row >= 0)
							table.setRowSelectionInterval(row, row);
					}
					// Returns focus to the table after the toolbar click.
					table.requestFocusInWindow();
				}
			});
		}
		return removeButton;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getTable());
		}
		return jScrollPane;
	}

	/**
	 * This method initializes table
	 * 
	 * @return javax.swing.JTable
	 */
	public JTable getTable() {
		// Every column reports Number.class, so the renderer and editor registered for Number
		// apply to all cells.
		if (table == null) {
			table = new JTable();
			table.setShowVerticalLines(true);
			table.setGridColor(Color.LIGHT_GRAY);
			table.setCellSelectionEnabled(true);
			table.setModel(tableModel);
			table.setDefaultRenderer(Number.class, new DecimalRenderer());
			table.setDefaultEditor(Number.class, new CellEditor(
					new JTextField()));
			// The viewport size is fixed here from the table's size at creation; later row or
			// column changes do not update it.
			table.setPreferredScrollableViewportSize(table.getPreferredSize());
		}
		return table;
	}

	public void setGraph(Graph g) {
		// Nothing is done while the panel is hidden or for a null graph.
		if (!isVisible() || g == null)
			return;
		ArrayList<String> columnNames = g.getDrawAttributes()
				.getAllParamVariables();
		// A change counts only when names were already set and now differ; the first call, with no
		// earlier names, does not count.
		boolean columnChanged = false;
		if (tableModel.columnNames != null
				&& !tableModel.columnNames.equals(columnNames)) {
			columnChanged = true;
		}
		// Assigned before set() runs, because set() takes the column count from
		// columnNames.size().
		tableModel.columnNames = columnNames;
		// A graph that is already a table and already bound is not reset unless its columns
		// changed.
		if (!g.getDrawAttributes().isTable() || g != tableModel.getGraph()
				|| columnChanged) {
			tableModel.set(g);
		}
		// When the count is unchanged, set() only fires a data change, which leaves the old header
		// labels in place, so they are rewritten by hand. The min() keeps the loop inside both the
		// name list and the column model.
		if (columnChanged) {
			// update the column names
			int count = Math.min(tableModel.columnNames.size(), table
					.getColumnModel().getColumnCount());
			for (int col = 0; col < count; col++) {
				table.getColumnModel().getColumn(col).setHeaderValue(
						tableModel.columnNames.get(col));
			}
			table.getTableHeader().resizeAndRepaint();
		}		
	}

	/**
	 * This method initializes openButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getOpenButton() {
		if (openButton == null) {
			openButton = new JButton();
			openButton.addComponentListener(new java.awt.event.ComponentAdapter() {
				// Resizing the open button resizes the insert, remove and hide buttons through
				// Util, passing the open button each time, then resets the table/graph divider.
				public void componentResized(java.awt.event.ComponentEvent e) {
					Util.resizeButton(addButton, openButton, false);
					Util.resizeButton(removeButton, openButton, false);
					Util.resizeButton(goBackButton, openButton, true);
					MainPanel.getInstance().getTableGraphSplitPane().setDividerLocation(-1); // update table size
				}
			});
			// Clicking the button does not take keyboard focus away from the table.
			openButton.setRequestFocusEnabled(false);
			openButton.setIcon(new ImageIcon(getClass().getResource(
					"/soltevan/calculator/icons/open.gif")));
			openButton.setToolTipText("Import Coordinates");
			openButton.setVisible(true);
			openButton.putClientProperty("JButton.buttonType", "toolbar");
			openButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					importCoordinates();
				}
			});
		}
		return openButton;
	}

	/**
	 * This method initializes saveButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getSaveButton() {
		if (saveButton == null) {
			saveButton = new JButton();
			saveButton.setRequestFocusEnabled(false);
			saveButton.setIcon(new ImageIcon(getClass().getResource(
					"/soltevan/calculator/icons/save.gif")));
			saveButton.setToolTipText("Export Coordinates");
			saveButton.putClientProperty("JButton.buttonType", "toolbar");
			saveButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					exportCoordinates();
				}
			});
		}
		return saveButton;
	}

	/**
	 * The three tiers run in order and the first that License reports as limited returns true. All
	 * compare the table model's row count, so this must be called after the rows are loaded.
	 * Example: 50 rows and no w column skip the 4D tier, then the 10-row tier asks License with
	 * the Free Edition message.
	 */
	protected boolean isLimitedEdition(boolean fourDn) {
		if (fourDn && tableModel.getRowCount() > 10
				&& License
						.isLimitedEdition(
								"Importing 4D coordinates tables with more than 10 rows is only available in Professional Edition!",
								true)) {
			return true;
		} else if (tableModel.getRowCount() > 10
				&& License
						.isLimitedEdition(
								"Cannot import or export coordinates tables with more than 10 rows in Free Edition!",
								false)) {
			return true;
		} else if (tableModel.getRowCount() > 10000
				&& License
						.isLimitedEdition(
								"Cannot import or export coordinates tables with more than 10000 rows in Standard Edition!",
								true)) {
			return true;
		} else
			return false;
	}

	/**
	 * The live flag is not read in this method.
	 */
	public void openFile(File file, Graph g, boolean live) {
		System.out.println("Importing coordinates..." + file);

		Scanner fileScanner = null;
		try {
			// The graph's own list is cleared up front, so a failure partway through leaves only
			// the rows parsed before it.
			ArrayList<Number[]> coords = g.getCoordinates();
			coords.clear();
			int[] toColumnIndex = new int[9]; /*
											 * map that matches columns of the
											 * grids (degrees in the case of
											 * polar) to an index in the number
											 * array (where Rectangular
											 * coordinates (x, y, z, w) have the
											 * lowest indexes
											 */
			for (int i = 0; i < 9; i++)
				toColumnIndex[i] = -1;

			DrawAttributes attributes = g.getDrawAttributes();

			// errorCount counts lines dropped for a bad number; errorValue and errorCol follow the
			// cell being parsed and stop changing at the first failure. totalCol becomes the
			// header's cell count and limits how many cells of each data line are read.
			int errorCount = 0;
			String errorValue = "";
			int errorRow = 0, errorCol = 0;
			int totalCol = 0;
			boolean gotNamedColumn = false;

			// grab first row
			fileScanner = new Scanner(file);
			char separator = ',';
			if (fileScanner.hasNextLine()) {
				String header = fileScanner.nextLine().trim();
				checkQuote(header);
				// Precedence is semicolon, then tab, then comma; a header with none of them
				// throws, and the outer catch reports it. Example: "x;y" selects ';', and so does
				// "1,5;2". In an empty file the separator stays ','.
				if (header.indexOf(';') != -1) {
					separator = ';'; // csv file using ";" separator instead of
										// ","
				} else if (header.indexOf('\t') != -1) {
					separator = '\t';
				} else if (header.indexOf(',') == -1) {
					throw new RuntimeException(
							"Invalid csv file: Missing comma or tab sepators.");
				} else
					separator = ',';
			}
			fileScanner.close();

			// create a scanner for each line in the file
			fileScanner = new Scanner(file);

			// Set only by a w column; it selects the 4D tier of the licence check.
			boolean has4thWeights = false;

			// check for named column (x, y, z) or just columns (1, 2, 3)
			if (fileScanner.hasNextLine()) {
				// Splits the header on the separator. Each cell adds to totalCol, a recognised
				// name maps that column to a row slot and may change the graph's type or
				// coordinate system, and any other name leaves -1, so that column is skipped.
				String header = fileScanner.nextLine().trim();
				checkQuote(header);
				int indexOfSeparator;
				do {
					// extract a cell from a row
					indexOfSeparator = header.indexOf(separator);
					String cell;
					if (indexOfSeparator == -1) {
						cell = header.trim();
						// end of column
					} else {
						cell = header.substring(0, indexOfSeparator).trim();
						header = header.substring(indexOfSeparator + 1);
					}

					totalCol++;
					// Slots: x 5, y 6, z 7, theta 2, phi and height 3, w 8. The r slot depends on
					// the graph type as it stands when r is reached: 3 when 2D, 4 when 3D or 4D.
					// Example: in "x,y,z,r" the z cell has already set GRAPH_3D when r is checked.
					if (cell.equalsIgnoreCase("x")) {
						toColumnIndex[totalCol - 1] = 5;
						gotNamedColumn = true;
					} else if (cell.equalsIgnoreCase("y")) {
						toColumnIndex[totalCol - 1] = 6;
						gotNamedColumn = true;
					} else if (cell.equalsIgnoreCase("z")) {
						toColumnIndex[totalCol - 1] = 7;
						gotNamedColumn = true;
						attributes.setGraphType(DrawAttributes.GRAPH_3D);
					} else if (cell.equalsIgnoreCase("theta")) {
						toColumnIndex[totalCol - 1] = 2;
						gotNamedColumn = true;
						attributes.setCoordinates(DrawAttributes.COORD_POLAR);
					} else if (cell.equalsIgnoreCase("phi")) {
						toColumnIndex[totalCol - 1] = 3;
						gotNamedColumn = true;
						attributes.setCoordinates(DrawAttributes.COORD_POLAR);
						attributes
								.setPolar3D(DrawAttributes.POLAR_SPHERICAL);
					} else if (cell.equalsIgnoreCase("height")) {
						toColumnIndex[totalCol - 1] = 3;
						gotNamedColumn = true;
						attributes.setCoordinates(DrawAttributes.COORD_POLAR);
						attributes
								.setPolar3D(DrawAttributes.POLAR_CYLINDRICAL);
					} else if (cell.equalsIgnoreCase("r") && attributes.is2D()) {
						toColumnIndex[totalCol - 1] = 3;
						gotNamedColumn = true;
						attributes.setCoordinates(DrawAttributes.COORD_POLAR);
					} else if (cell.equalsIgnoreCase("r") && attributes.is3D_4D()) {
						toColumnIndex[totalCol - 1] = 4;
						gotNamedColumn = true;
						attributes.setCoordinates(DrawAttributes.COORD_POLAR);
					} else if (cell.equalsIgnoreCase("w")) {
						toColumnIndex[totalCol - 1] = 8;
						gotNamedColumn = true;
						has4thWeights = true;
						attributes.setGraphType(DrawAttributes.GRAPH_4D);
					}
				} while (indexOfSeparator != -1);
			}

			int numRow = 0;

			boolean pivot;
			// With named columns the header line is counted in numRow, so later error rows match
			// file line numbers.
			if (gotNamedColumn) {
				// columns are named like x, y, z
				// we are done
				pivot = false;
				numRow++; // skip this row
			} else {
				// With unnamed columns the file is reopened, so the first line is read again as
				// data.
				fileScanner.close();
				fileScanner = new Scanner(file);
				// the columns are not named, ask for pivot matrix or not
				numRow = 0;
				// Asks only when the graph is not 2D, and is not 3D with exactly three columns, so
				// 3D with four columns and 4D graphs are asked. The confirm dialog returns 0 for
				// Yes.
				if (!attributes.is2D() && (!attributes.is3D() || totalCol != 3)) {
					// do not ask for 2D graphs or for 3D graphs with 3 columns
					pivot = (0 == JOptionPane
							.showConfirmDialog(
									this,
									"In this file does each grid represents a coordinate?\nSelecte no if each row represents a coordinate.",
									"Import coordinates",
									JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE));

				} else {
					pivot = false;
				}
				// Only warns; tableModel.cols belongs to the graph currently bound to the model,
				// and the import goes on.
				if (!pivot && tableModel.cols != totalCol) {
					Util.reportError("There are "
							+ totalCol
							+ " columns in file but there are "
							+ tableModel.cols
							+ " columns available for current graph type.\n"
							+ "The coordinates will be imported anyways.");
				}
			}

			// One file line per coordinate row.
			if (!pivot) {
				while (fileScanner.hasNextLine()) {
					try {
						String line = fileScanner.nextLine().trim();
						// numRow and errorValue stop changing after the first bad row. This
						// way the message points at the first invalid number.
						if (errorCount == 0) {
							// numRow counts every line, blank ones included, until the first
							// failure and then freezes, leaving the line number of the first bad
							// line. Example: named header plus a bad second data line gives numRow
							// 3.
							numRow++;
						}
						checkQuote(line);
						// Blank lines and lines made only of separators are skipped but still
						// counted.
						if (line.isEmpty()
								|| line.replace(separator, ' ').trim().isEmpty()) {
							continue;
						}
						// Slots with no mapped column stay null.
						Number[] row = new Number[9];
						int col = 0;
						// A trailing separator lets the last cell end like the others. Example:
						// "1,2" becomes "1,2," giving cells "1" and "2". Cells past totalCol are
						// dropped below.
						line += separator; // add extra comma for easier
											// breaking up lines
						int indexOfComma;
						while ((indexOfComma = line.indexOf(separator)) != -1) {
							if (col >= totalCol) {
								break;
							}
							String nbr = line.substring(0, indexOfComma);
							// Recorded before parsing, so after a failure they hold the cell that
							// failed.
							if (errorCount == 0) {
								errorValue = nbr;
								errorCol = col + 1;
							}
							// Named files use the header map built above; unnamed files use the
							// model's map, so their columns must follow the current graph's column
							// order. Example: a 2D polar model maps file column 0 to the theta
							// slot 2.
							if (gotNamedColumn) {
								if (toColumnIndex[col] != -1) {
									row[toColumnIndex[col]] = Util.createNumber(nbr); // add the
																			// cell
									// to the row
								}
							} else {
								if (tableModel.toColumnIndex[col] != -1) {
									row[tableModel.toColumnIndex[col]] = Util.createNumber(nbr);
								}
							}
							line = line.substring(indexOfComma + 1);
							col++; // next column
						}
						// Reached only when every cell parsed; a NumberFormatException from any
						// cell drops the whole line and adds to errorCount.
						coords.add(row); // add the row to the array
					} catch (NumberFormatException e) {
						errorCount++;
					}
				}
			} else {
				// pivot matrix coordinates
				Number[] currColumns = new Number[totalCol];
				boolean firstTime = true;

				while (fileScanner.hasNextLine()) {
					try {
						String line = fileScanner.nextLine().trim();
						if (errorCount == 0)
							numRow++;
						checkQuote(line);
						if (line.isEmpty()
								|| line.replace(separator, ' ').trim().isEmpty())
							continue;
						int col = 0;
						line += separator;
						int indexOfComma;
						Number currRow = null;
						while ((indexOfComma = line.indexOf(separator)) != -1) {
							if (col >= totalCol)
								break;
							String nbr = line.substring(0, indexOfComma);
							if (errorCount == 0)
								errorValue = nbr;
							if (firstTime) {
								if (col == 0)
									currColumns[col] = null;
								else
									currColumns[col] = Util.createNumber(nbr);
							} else {
								if (col == 0) {
									currRow = Util.createNumber(nbr);
								} else {
									// add the cell to the row
									coords.add(new Number[] { null, null, null, null, null, currRow, currColumns[col], Util.createNumber(nbr), null });
								}
							}
							line = line.substring(indexOfComma + 1);
							col++; // next column
						}
						// Cleared only after a line finishes without a parse error; if the header
						// line fails, the next line is read as the header.
						firstTime = false;
					} catch (NumberFormatException e) {
						errorCount++;
					}
				}
			}
			fileScanner.close();

			// When the licence check applies, the list is cut to its first 10 rows.
			if (isLimitedEdition(has4thWeights)) {
				while (coords.size() > 10)
					coords.remove(coords.size() - 1);
			}

			// With nothing imported, the last cell examined is shown, or a generic message if none
			// was read. errorCol is set only by the row layout, so pivot imports report col 0.
			if (coords.isEmpty()) {
				if (errorValue.isEmpty()) {
					Util.reportError("Could not find any valid numbers in the file!");
				} else {
					Util.reportError("The file contains invalid number:\n"
							+ errorValue);
				}
			} else if (errorCount != 0) {
				// Example: errorCount 2 gives "2 rows contained invalid numbers…".
				String message = errorCount + " row"
						+ (errorCount > 1 ? "s" : "")
						+ " contained invalid numbers and were not imported.\n";
				message += "First invalid number is at [row=" + numRow + ", col="
						+ errorCol + "] with this value: ";
				message += errorValue.isEmpty() ? "empty"
						: errorValue;
				Util.reportError(message + "\n");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Util.reportError("Error occured while importing: " + e.getMessage());
		} finally {
			if (fileScanner != null)
				fileScanner.close();
		}
		// Runs even after a failed import. The table and graph view are refreshed only when g is
		// the graph bound to the model; the graph selector is switched to Table if needed, and a
		// fully recomputed draw is requested only when zoomAll returns true.
		if (g == tableModel.getGraph()) {
			// only update if this graph is being viewed
			g.updateTableName();
			tableModel.set(g);
			if (!GraphManager.getInstance().getCurrentGraph().getDrawAttributes()
					.isTable()) {
				MainPanel.getInstance().getDrawSetup().getGraphComboBox3().setSelectedItem("Table");
			}
			if (GraphManager.getInstance().zoomAll(g))
				MainPanel.getInstance().draw(MainPanel.EVENT_RECOMPUTE);
			else
				MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);
		}

	}

	/**
	 * Any double quote on a line aborts the whole import, so quoted CSV fields are not supported;
	 * openFile calls this on both header reads and on every data line.
	 */
	private void checkQuote(String line) {
		if (line.indexOf('"') != -1) {
			throw new RuntimeException(
					"Cannot import because quote (\") character is found in your csv file.\n"
							+ "Please ensure that your file does not contain quote (\") character, then try again.");
		}
	}

	/**
	 * This method initializes openLiveButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getOpenLiveButton() {
		if (openLiveButton == null) {
			openLiveButton = new JButton();
			openLiveButton.putClientProperty("JButton.buttonType", "toolbar");
			openLiveButton.setRequestFocusEnabled(false);
			openLiveButton.setIcon(new ImageIcon(getClass().getResource(
					"/soltevan/grapher/icons/openlive.gif")));
			openLiveButton.setToolTipText("Import Live Coordinates");
			openLiveButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					importCoordinatesLive();
				}
			});
		}
		return openLiveButton;
	}

	public void exportCoordinates() {
		// The licence tier is checked on the row count before any dialog is shown.
		if (isLimitedEdition(false))
			return;

		DrawAttributes attributes = tableModel.getGraph().getDrawAttributes();

		if (!attributes.isGraph()) {
			Util.showMessageDialog(
					JOptionPane.WARNING_MESSAGE,
					"The selected equation is not not a graph! Only graphs can be exported.\nPlease click on a graph equation then try again.");
			return;
		}

		File file = MainPanel.getInstance().showFileChooser(true, "csv",
				"Comma Separated Values");
		if (file == null)
			return;

		System.out.println("Exporting coordinates..." + file);

		// try-with-resources closes the writer even when writing fails.
		try (FileWriter writer = new FileWriter(file)) {
			String header = "";
			// Header names are rewritten to the words openFile recognises, so an export can be
			// imported again: the spherical names become theta and phi, and in cylindrical mode
			// only the first z becomes height, with onePassedZ leaving any later z as it is.
			boolean onePassedZ = false;
			for (int col = 0; col < tableModel.cols; col++) {
				String columnName = tableModel.getColumnName(col).toString();
				if (columnName.equals(DrawAttributes.SPHERICAL[0])) {
					columnName = "theta";
				} else if (columnName.equals(DrawAttributes.SPHERICAL[1])) {
					columnName = "phi";
				} else if (columnName.equalsIgnoreCase("z")
						&& !onePassedZ
						&& attributes.isCylindrical()) {
					columnName = "height";
					onePassedZ = true;
				}
				header += columnName + (col < tableModel.cols - 1 ? "," : "");
			}
			writer.write(header + "\n");
			// Cells are read through the model's column map. Writing stops at the first null cell,
			// so a row with a gap ends after the cells before it, with a trailing comma, and an
			// all-empty row writes a blank line.
			for (Number[] row : tableModel.coords) {
				String currLine = "";
				for (int col = 0; col < tableModel.cols; col++) {
					Number cell = row[tableModel.toColumnIndex[col]];
					if (cell == null)
						break;
					currLine += cell.toString()
							+ (col < tableModel.cols - 1 ? "," : "");
				}
				writer.write(currLine + "\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Util.reportError(e);
		}
	}

	public void importCoordinates() {
		File file = MainPanel.getInstance().showFileChooser(false, "csv",
				"Comma Separated Values");
		if (file == null)
			return;

		Graph g = tableModel.getGraph();

		// Clearing the live file comes before the wait below.
		g.getDrawAttributes().setLiveTableFile(null);

		// Polls once a second on the calling thread, blocking it until the graph's live-table
		// thread has stopped.
		while (g.isLiveTableThreadRunning()) { // wait for another thread that
												// is still running
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		openFile(file, tableModel.getGraph(), false);
	}

	public void importCoordinatesLive() {
		if (License.isLimitedEdition(true))
			return;

		File file = MainPanel.getInstance().showFileChooser(false, "csv",
				"Comma Separated Values");

		if (file == null)
			return;

		// This method reads nothing from the file itself; it stores the file on the graph's
		// attributes and asks the graph to draw.
		tableModel.getGraph().getDrawAttributes().setLiveTableFile(file);
		tableModel.getGraph().draw();
	}

	/**
	 * Table view over one graph's coordinate list: each row is a Number array, and columns reach
	 * array slots through toColumnIndex, so edits change the graph's data directly.
	 */
	private class CoordsTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private Graph graph;

		/**
		 * Null until the first set(); getRowCount treats that as zero rows.
		 */
		private ArrayList<Number[]> coords = null;
		/**
		 * Changing this count fires a structure change rather than a data change.
		 */
		private int cols = 0;
		private ArrayList<String> columnNames;
		private final int[] toColumnIndex = new int[9]; /*
																 * map that
																 * matches
																 * columns of the
																 * grids
																 * (degrees in
																 * the case of
																 * polar) to an
																 * index in the
																 * number array
																 * (where
																 * Rectangular
																 * coordinates
																 * (x, y, z, w)
																 * have the
																 * lowest indexes
																 */

		/**
		 * when a new set of coordinates are received, create an array that
		 * assigns the counter for the parameter variable to its associated
		 * coordinates index in the coordinates array
		 */
		private void updateColumnIndexArray(DrawAttributes a) {
			// Builds the map in column order: parametric variables, then polar coordinates, then
			// Cartesian ones, with unused entries left at -1. Example: 2D parametric gives
			// [0,5,6]; 3D polar non-parametric gives [2,3,4,5,6,7]. For a non-graph the graph's
			// own list is cleared.
			int col = 0;
			for (int i = 0; i < toColumnIndex.length; i++)
				toColumnIndex[i] = -1; // reinitialize
			if (!a.isGraph()) {
				coords.clear(); // not a graph
			} else if (a.is2D()) {
				if (a.isParametric()) {
					toColumnIndex[col++] = 0;
				}
				if (a.isPolar()) {
					toColumnIndex[col++] = 2; // theta
					toColumnIndex[col++] = 3; // r
				}
				toColumnIndex[col++] = 5;
				toColumnIndex[col++] = 6;
			} else if (a.is3D_4D()) {
				if (a.isParametric()) {
					toColumnIndex[col++] = 0;
					toColumnIndex[col++] = 1;
				}
				if (a.isPolar()) {
					toColumnIndex[col++] = 2; // theta
					toColumnIndex[col++] = 3; // phi
					toColumnIndex[col++] = 4; // r
				}
				toColumnIndex[col++] = 5;
				toColumnIndex[col++] = 6;
				toColumnIndex[col++] = 7;	
				if (a.is4D())
					toColumnIndex[col++] = 8;
			} 
		}

		public void set(Graph g) {
			graph = g;
			// assign pointer to the array of coordinates corresponding to this
			// particular graph
			this.coords = g.getCoordinates();

			updateColumnIndexArray(g.getDrawAttributes());

			// Only non-table graphs under 100000 rows are sorted and deduplicated; imported tables
			// keep their file order.
			if (coords.size() < 100000 && !g.getDrawAttributes().isTable()) {
				// do not sort points imported from file
				sort(coords);

				// remove duplicate rows starting from the bottom
				for (int count = coords.size() - 1; count > 0; count--) {
					boolean allSame = true;
					boolean empty = true;
					for (int c = 0; c < coords.get(count).length; c++) {
						if (coords.get(count)[c] != null) {
							empty = false;
							if (!coords.get(count)[c].equals(coords.get(count - 1)[c])) {
								allSame = false;
							}
						}
					}
					if (allSame && !empty)
						coords.remove(count);
				}

				coords.trimToSize();
			}

			// A non-empty list takes its width from columnNames, which setGraph assigns first; an
			// empty list gets 2 columns in 2D and 3 otherwise.
			int size;
			if (!coords.isEmpty()) {
				size = columnNames.size();
			} else {
				// there is no graph, which set up the correct number of table
				// columns
				size = g.getDrawAttributes().is2D() ? 2 : 3;
			}
			if (size != cols) {
				// update total number of columns
				cols = size;
				fireTableStructureChanged();
			} else {
				fireTableDataChanged();
			}
		}

		/**
		 * Lexicographic order by slot through MathLib, skipping any slot where either row is null;
		 * rows equal on every shared slot compare as 0, and Collections.sort keeps them in their
		 * existing order.
		 */
		private void sort(ArrayList<Number[]> coords) {
			final MathLib math = Evaluator.getInstance().getMath();
			Collections.sort(coords, new Comparator<Number[]>() {
				public int compare(Number[] o1, Number[] o2) {
					// compare each item in array and when the item of o1
					// does not equal to its corresponding item in o2, then
					// determine order based on this
					for (int i = 0; i < o1.length; i++) {
						if (o1[i] != null && o2[i] != null) {
							int c = math.compare(o1[i], o2[i]);
							if (c != 0)
								return c;
						}
					}
					return 0;
				}
			});
		}

		public Graph getGraph() {
			return graph;
		}

		public int getColumnCount() {
			return cols;
		}

		public int getRowCount() {
			if (coords == null) {
				return 0;
			} else {
				return coords.size();
			}
		}

		@Override
		public String getColumnName(int col) {
			// Placeholder header when names are missing or fewer than the columns.
			if (columnNames == null || col >= columnNames.size()) {
				return "XXXXX";
			} else {
				return columnNames.get(col);
			}
		}

		/**
		 * Returns an attribute value for the cell at row and column.
		 * 
		 * @param row
		 *            the row whose value is to be looked up
		 * @param col
		 *            the column whose value is to be looked up
		 * @return the value Object at the specified cell
		 */
		public Object getValueAt(int row, int col) {
			// Any failure, such as a -1 map entry, a row past the end or no list yet, displays
			// MathLib's zero instead of throwing.
			try {
				return (coords.get(row)[toColumnIndex[col]]);
			} catch (Exception e) {
				// already at end of coordinate
				return Evaluator.getInstance().getMath().zero();
			}
		}

		public Class<?> getColumnClass(int c) {
			return Number.class;
		}

		/*
		 * Don't need to implement this method unless your table's editable.
		 */
		public boolean isCellEditable(int row, int col) {
			return true; /* all cells may be edited */
		}

		/*
		 * Don't need to implement this method unless your table's data can
		 * change.
		 */
		public void setValueAt(Object value, int row, int col) {
			// Guarantees at least one row before writing.
			while (coords.isEmpty())
				coords.add(Graph.newRow()); // add new row(s)
			try {
				// DefaultCellEditor over a JTextField hands back the typed text as a String. Blank
				// text clears the slot to null; text Util cannot parse is reported and the
				// exception is thrown on.
				String str = (String) value;
				if (str.trim().equals("")) {
					coords.get(row)[toColumnIndex[col]] = null;
				} else {
					coords.get(row)[toColumnIndex[col]] = Util.createNumber(str);
				}
			} catch (Exception e) {
				if (Util.DEBUG)
					e.printStackTrace();
				Util.reportError("Invalid number: " + value);
				throw e;
			}
			Number[] last = null;
			if (coords.size() != 0) {
				last = coords.get(coords.size() - 1);
			}
			// Whenever the last row has a value in any of slots 0 through 7, an empty row is
			// appended, so an empty row follows the data.
			if (last == null || last[0] != null || last[1] != null
					|| last[2] != null || last[3] != null || last[4] != null
					|| last[5] != null || last[6] != null || last[7] != null) {
				coords.add(Graph.newRow()); // add new row
				fireTableRowsInserted(coords.size() - 1, coords.size() - 1);
			}
			// During a paste the redraw is skipped for each cell.
			if (!ExcelAdapter.isPasting) {
				// only draw if not pasting
				graph.drawNow();
				GraphRenderer.refresh();
			}
		}
	}

	/**
	 * Selects the whole cell text when editing starts so typing replaces the value, and tells
	 * listeners with EVENT_EDIT when the bound graph is not a table.
	 */
	public class CellEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		public CellEditor(JTextField textField) {
			super(textField);
			textField.setBorder(BorderFactory
					.createBevelBorder(BevelBorder.LOWERED));
		}

		@Override
		public boolean shouldSelectCell(EventObject anEvent) {
			((JTextField) editorComponent).selectAll();
			return super.shouldSelectCell(anEvent);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			Component editor = super.getTableCellEditorComponent(table, value,
					isSelected, row, column);
			((JTextField) editor).selectAll();
			if (!tableModel.getGraph().getDrawAttributes().isTable()) {
				fireDialogEvent(tableEditEvent);
			}
			return editor;
		}

	}

	/**
	 * Right-aligns numbers, shows null cells as empty, and formats others through
	 * Util.roundCalResult; the cast holds because every column reports Number.
	 */
	private static class DecimalRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		public DecimalRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		// This method is called each time a cell in a column
		// using this renderer needs to be rendered.
		public void setValue(Object value) {
			if (value == null) {
				setText("");
			} else {
				setText(Util.roundCalResult((Number) value));
			}
		}
	}

}
