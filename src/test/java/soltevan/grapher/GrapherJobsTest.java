/*
 * Launches the grapher once per JVM through MainApplication.main, with user.home and the
 * preferences root moved into a fresh temporary folder, then drives its one MainPanel through the
 * shared helpers edt, later, waitFor and answer. Most tests begin with newGraph or newLine, which
 * open a new document and enter a line, so the tests share the window but not the document.
 * waitIdle sets the pace: it waits for rendered frames past the current one and for the draw
 * button to show panel.getGo() again, and steps call it before reading graph state. Tests that
 * switch sheets, tabs or modes set them back in finally blocks, so the next test finds the window
 * as it expects.
 */
package soltevan.grapher;

import static soltevan.calculator.CalculatorWindow.all;
import static soltevan.calculator.CalculatorWindow.answer;
import static soltevan.calculator.CalculatorWindow.button;
import static soltevan.calculator.CalculatorWindow.dialog;
import static soltevan.calculator.CalculatorWindow.edt;
import static soltevan.calculator.CalculatorWindow.find;
import static soltevan.calculator.CalculatorWindow.later;
import static soltevan.calculator.CalculatorWindow.menuItem;
import static soltevan.calculator.CalculatorWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.UpDownText;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.MultiColorDialog;
import soltevan.grapher.gui.PresetPanel;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.Presets;

/**
 * The grapher started once, as its main method starts it, with settings and app data in a new
 * folder; each test then does one job in its window.
 */
public class GrapherJobsTest {

	/**
	 * One 300-second limit for the whole class, start included, so a wait that never succeeds ends
	 * the run instead of hanging it.
	 */
	@ClassRule
	public static Timeout timeout = Timeout.seconds(300);

	/**
	 * Set once in start and read by every test and helper; it is the panel that
	 * MainApplication.main built.
	 */
	private static MainPanel panel;

	@BeforeClass
	public static void start() throws Exception {
		// the settings singletons allow one program per test JVM
		Assume.assumeTrue("another program was started in this JVM", soltevan.calculator.util.Config.getInstance() == null);
		// A new folder per run keeps app data and settings from earlier runs, and the user's own,
		// out of the test.
		File home = Files.createTempDirectory("grapher-test").toFile();
		System.setProperty("user.home", home.getPath());
		// Set before the first Preferences lookup, which is the line below, so where the platform
		// keeps preferences in files they go under the temporary folder.
		System.setProperty("java.util.prefs.userRoot", new File(home, "prefs").getPath());
		// the Settings tab was the one shown at the last exit
		Preferences.userRoot().node("soltevan/grapher").putInt("tab", 5);

		// Readiness is polled after main rather than assumed when it returns.
		MainApplication.main(new String[0]);

		panel = MainPanel.getInstance();
		// Waits until computing is enabled and the starting document shows four equation lines;
		// waitIdle then lets its first draw finish.
		waitFor(() -> ComputeThread.isEnabled() && GraphManager.getInstance().getEqPanels().size() == 4);
		waitIdle();
	}

	@Test
	public void startShowsTheWindowAndClosesTheSplash() throws Exception {
		// Window state is read through edt, which hands back the lambda's value for the assert.
		assertTrue(edt(() -> MainApplication.getInstance().getJFrame().isShowing()));
		assertFalse(edt(() -> soltevan.grapher.gui.Splash.getInstance().isShowing()));
		// the Settings tab, saved at the last exit
		assertEquals("Settings", edt(() -> panel.getJTabbedPane().getTitleAt(panel.getJTabbedPane().getSelectedIndex())));
	}

	@Test
	public void statusBarFollowsTheNumberTab() throws Exception {
		// The finally click puts Degree back, so later tests draw with the angle unit they started
		// with.
		try {
			edt(() -> find(panel.getDecimalPanel(), AbstractButton.class, b -> "Radian".equals(b.getText())).doClick());
			// Only the prefix is matched, so the rest of the status label may hold anything.
			waitFor(() -> find(panel, JLabel.class, l -> l.getText().startsWith("Radian |")) != null);
		} finally {
			edt(() -> find(panel.getDecimalPanel(), AbstractButton.class, b -> "Degree".equals(b.getText())).doClick());
		}
	}

	@Test
	public void drawsAnEnteredEquationAndListsItsPoints() throws Exception {
		Graph g = newGraph("z=x+y");
		// Indexes 5, 6 and 7 of a row hold x, y and z; rows with no x are skipped by the loop
		// below.
		List<Number[]> rows = g.getCoordinates();
		// More than 100 rows shows the surface was sampled over a grid, not at a few points.
		assertTrue(rows.size() > 100);
		for (Number[] row : rows)
			if (row[5] != null)
				assertEquals(row[5].doubleValue() + row[6].doubleValue(), row[7].doubleValue(), 1e-9);

		JTable table = panel.getTablePanel().getTable();
		assertEquals(rows.size(), (int) edt(() -> table.getRowCount()));
		// Table column 2 shows coordinate index 7, the z value, in the same row order.
		assertEquals(rows.get(3)[7], edt(() -> table.getValueAt(3, 2)));
		// x and y are the graph's own variables, not new ones to declare
		for (EquationPanel line : lines())
			assertFalse(edt(() -> line.getEqTextFieldCurrent().getText().matches("[xy]=.*")));
	}

	@Test
	public void presetsSaveApplyAndAreKeptForTheNextStart() throws Exception {
		Graph g = newGraph("z=1");
		Color3f blue = new Color3f(0, 0, 1);
		edt(() -> {
			g.getDrawAttributes().setColorFrom(blue);
			panel.getAxisSetup().getAxisAttributes().setLabelX("Q");
		});
		// Each setup panel has one PresetPanel, so the first match is taken.
		PresetPanel drawPresets = edt(() -> find(panel.getDrawSetup(), PresetPanel.class, p -> true));
		PresetPanel axisPresets = edt(() -> find(panel.getAxisSetup(), PresetPanel.class, p -> true));
		saveAs(drawPresets, "Blue");
		saveAs(axisPresets, "Q axis");

		// read back from the file, as at the next start
		Field instance = Presets.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Setting the static field to null drops the object the two saves went through before the
		// keys are looked up.
		instance.set(null, null);
		assertTrue(Presets.getInstance().getDrawAttributes().containsKey("Blue"));
		assertTrue(Presets.getInstance().getAxisAttributes().containsKey("Q axis"));

		// Picking Default first moves the colour off blue, so picking Blue afterwards has a change
		// to show.
		pick(drawPresets, "Default");
		assertNotEquals(blue, GraphManager.getInstance().get(lines().get(0)).getDrawAttributes().getColorFrom());
		pick(drawPresets, "Blue");
		assertEquals(blue, GraphManager.getInstance().get(lines().get(0)).getDrawAttributes().getColorFrom());
		edt(() -> {
			axisPresets.deselect();
			// The label is set to R after deselect, so picking Q axis has a value to change back.
			panel.getAxisSetup().getAxisAttributes().setLabelX("R");
		});
		pick(axisPresets, "Q axis");
		assertEquals("Q", GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes().getLabelX());
	}

	@Test
	public void tableCellsCopyToAndPasteFromTheClipboard() throws Exception {
		Graph g = newGraph("z=3");
		JTable table = panel.getTablePanel().getTable();
		// Selecting 0,0 and then extending to 1,2 (the last argument true) selects a block of two
		// rows and three columns.
		edt(() -> table.changeSelection(0, 0, false, false));
		edt(() -> table.changeSelection(1, 2, false, true));
		// With the menu shortcut mask from key, VK_C is the copy shortcut.
		key(table, KeyEvent.VK_C);
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		String[] rows = copied.split("\n");
		assertEquals(2, rows.length);
		String[] cells = rows[1].split("\t");
		assertEquals(3, cells.length);
		// The copied text of the last cell must parse, through Util.createNumber in the current
		// number format, to a value equal to the table's own.
		assertEquals(edt(() -> table.getValueAt(1, 2)), Util.createNumber(cells[2]));

		// Two rows of three cells; pasted at 0,0 they fill rows 0 and 1, columns 0 to 2.
		StringSelection text = new StringSelection("1\t2\t3\n4\t5\t6\n");
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
		edt(() -> table.changeSelection(0, 0, false, false));
		key(table, KeyEvent.VK_V);
		waitIdle();
		// the line became a table of the pasted points, and the graph draws them
		assertTrue(g.getDrawAttributes().isTable());
		// Polls until row 1 has its z, the last pasted cell 6; then row 1 has x 4 and row 0 has y
		// 2.
		waitFor(() -> g.getCoordinates().size() >= 2 && g.getCoordinates().get(1)[7] != null
				&& g.getCoordinates().get(1)[7].doubleValue() == 6);
		assertEquals(4, g.getCoordinates().get(1)[5].doubleValue(), 0);
		assertEquals(2, g.getCoordinates().get(0)[6].doubleValue(), 0);
	}

	@Test
	public void draggingSidewaysTurnsTheGraphAboutZ() throws Exception {
		newGraph("z=4");
		Sheet sheet = GraphManager.getInstance().getSheet3D();
		// The canvas is static on Sheet, shared by the sheets.
		Component canvas = Sheet.getCanvas();
		// the first drag after start only sets where the mouse is
		drag(canvas, 100, 110);
		Transform3D before = new Transform3D();
		sheet.getAnimTG().getTransform(before);
		// From x 100 to 150 at a fixed y of 100, the 50 pixels the expected turn is worked from.
		drag(canvas, 100, 150);

		Transform3D after = new Transform3D();
		waitFor(() -> {
			sheet.getAnimTG().getTransform(after);
			return !after.equals(before);
		});
		// turned by the 50 pixels dragged at .01 radians each, about z only
		Transform3D turn = new Transform3D();
		turn.rotZ(.5);
		// mul multiplies on the right, so turn becomes rotZ(.5) times the pose read before the
		// drag.
		turn.mul(before);
		Matrix3d expected = new Matrix3d();
		Matrix3d actual = new Matrix3d();
		turn.get(expected);
		after.get(actual);
		// Only the rotation parts are compared, through Matrix3d, and 1e-6 allows for rounding in
		// the products.
		assertTrue(expected + " " + actual, expected.epsilonEquals(actual, 1e-6));
	}

	@Test
	public void antiAliasingButtonsSwitchAndRememberIt() throws Exception {
		// Buttons are found by tooltip, since these toolbar buttons are matched on no other text.
		AbstractButton on = edt(() -> find(panel.getGraphPanel(), AbstractButton.class,
				b -> "Enable Anti-Aliasing (Nicer Rendering)".equals(b.getToolTipText())));
		AbstractButton off = edt(() -> find(panel.getGraphPanel(), AbstractButton.class,
				b -> "Disable Anti-Aliasing (Faster Rendering)".equals(b.getToolTipText())));
		// doClick runs the button's listeners before it returns, so the setting can be read right
		// after.
		edt(() -> on.doClick());
		assertTrue(Config.getInstance().isAntiAliasEnabled());
		assertTrue(Sheet.getUniverse().getViewer().getView().getSceneAntialiasingEnable());
		edt(() -> off.doClick());
		assertFalse(Config.getInstance().isAntiAliasEnabled());
	}

	@Test
	public void multiColourGraphIsSavedAndOpenedAgain() throws Exception {
		Graph g = newGraph("z=5");
		List<ColorGradient> stops = new ArrayList<ColorGradient>();
		for (int i = 0; i < 2; i++) {
			ColorGradient stop = new ColorGradient();
			// For i 0 and 1 the stops are value -1 with blue (0,0,1) and value 4 with red (1,0,0);
			// the asserts below check the second one.
			stop.value = new BigDecimal(i * 5 - 1);
			stop.color = new Color3f(i, 0, 1 - i);
			stops.add(stop);
		}
		edt(() -> {
			g.getDrawAttributes().setColorGradientMulti(true);
			g.getDrawAttributes().setColorGradients(stops);
		});
		File file = File.createTempFile("multi", ".gc3");
		file.deleteOnExit();
		edt(() -> {
			// The lambda returns null so edt hands back a value, as other calls here do.
			panel.saveFile(file);
			return null;
		});
		// as File > Open and the recent files open it
		edt(() -> panel.openFile(file));
		waitIdle();

		assertEquals("Plotted.", GraphManager.getInstance().get(lines().get(0)).getResultStr());
		DrawAttributes opened = GraphManager.getInstance().get(lines().get(0)).getDrawAttributes();
		assertTrue(opened.isColorMulti());
		assertEquals(2, opened.getColorGradiens().size());
		// The value comes back as 4, the second stop's, after the save and open.
		assertEquals(new BigDecimal(4), opened.getColorGradiens().get(1).value);
		assertEquals(new Color3f(1, 0, 0), opened.getColorGradiens().get(1).color);

		// a file that is gone: the error is shown and the document stays
		later(() -> panel.openFile(new File(file.getPath() + ".gone")));
		answer("Error", "OK");
		// The equation line of the document saved before is still there after the failed open.
		assertEquals("z=5", edt(() -> lines().get(0).getEqTextFieldCurrent().getText()));
	}

	@Test
	public void surfaceSwitchedBackFromAThinParametricCurveIsFilled() throws Exception {
		Graph g = newGraph("z=sin(x)");
		EquationPanel line = lines().get(0);
		// Parametric gives the line three fields, which enter fills with cos(u), sin(u) and u.
		edt(() -> panel.getDrawSetup().getGraphComboBox3().setSelectedItem("Parametric"));
		waitIdle();
		enter(line, "cos(u)", "sin(u)", "u");
		edt(() -> panel.getDrawSetup().getGraphComboBox3().setSelectedItem("Regular"));
		waitIdle();
		enter(line, "sin(x)");
		// After the switch back, the appearance must have a material and fill its polygons, as a
		// surface does.
		assertNotNull(g.getDrawAttributes().getAppearance().getMaterial());
		assertEquals(PolygonAttributes.POLYGON_FILL, g.getDrawAttributes().getAppearance().getPolygonAttributes().getPolygonMode());
	}

	@Test
	public void resetAfterAPausedSpinGivesTheDefaultView() throws Exception {
		newGraph("z=6");
		Transform3D start = new Transform3D();
		Sheet sheet = GraphManager.getInstance().getSheet3D();
		sheet.getAnimTG().getTransform(start);
		AbstractButton spin = edt(() -> find(panel.getGraphPanel(), AbstractButton.class, b -> "Animat/Pause Rotation".equals(b.getToolTipText())));
		edt(() -> spin.doClick());
		// One second of spinning moves the pose before the pause.
		Thread.sleep(1000);
		edt(() -> spin.doClick());
		edt(() -> find(panel.getGraphPanel(), AbstractButton.class, b -> "Reset Graph".equals(b.getToolTipText())).doClick());
		// Reset gets a second before the pose is read; it is compared with the pose from before
		// the spin.
		Thread.sleep(1000);
		Transform3D after = new Transform3D();
		sheet.getAnimTG().getTransform(after);
		assertTrue(after.epsilonEquals(start, 1e-6));
	}

	@Test
	public void sliderBoundTypedWithReturnIsCheckedAsOnFocusLoss() throws Exception {
		EquationPanel line = newLine("a=1");
		JTextField min = line.getMinTextField();
		String before = edt(() -> min.getText());
		edt(() -> {
			// The focus-gained event comes before the edit, as it would for a user, and
			// postActionEvent sends what Return sends.
			min.dispatchEvent(new FocusEvent(min, FocusEvent.FOCUS_GAINED));
			min.setText("abc");
			min.postActionEvent();
		});
		waitIdle();
		// abc is not a number, so the field and the stored minimum must both hold the earlier
		// text.
		assertEquals(before, edt(() -> min.getText()));
		assertEquals(before, GraphManager.getInstance().get(line).getDrawAttributes().getSliderMinValue());
	}

	@Test
	public void nameLineInsertedByTheProgramBecomesASlider() throws Exception {
		EquationPanel parabola = newLine("");
		// y=a*x^2 uses an undeclared a, so the program inserts a line a= as the first line.
		type(parabola, "y=a*x^2");
		EquationPanel a = lines().get(0);
		assertEquals("a=", edt(() -> a.getEqTextFieldCurrent().getText()));
		type(a, "a=1");
		// Completing the inserted line with a number makes it a slider, after which the parabola
		// can draw.
		assertTrue(GraphManager.getInstance().get(a).getDrawAttributes().isSlider());
		waitFor(() -> "Plotted.".equals(GraphManager.getInstance().get(parabola).getResultStr()));
	}

	@Test
	public void linesStillDrawAfterTheFreeEditionRefusesALine() throws Exception {
		EquationPanel plane = newLine("");
		JMenuItem insert = menuItem("Edit", "Insert Expression");
		// Each click here completes at once; once MAX_FREE_EQ lines exist the next click asks to
		// upgrade.
		while (lines().size() < License.MAX_FREE_EQ)
			edt(() -> insert.doClick());
		// Sent with later because the click brings up the Upgrade question, which answer declines.
		later(() -> insert.doClick());
		answer("Upgrade", "No");
		// The line made before the limit must still draw after the refusal.
		type(plane, "z=x+y");
		waitFor(() -> "Plotted.".equals(GraphManager.getInstance().get(plane).getResultStr()));
	}

	@Test
	public void animationStepsGoToTheRightClickedLine() throws Exception {
		EquationPanel a = newLine("a=1");
		enter(lines().get(1), "b=2");
		JTextField field = a.getEqTextFieldCurrent();
		// A right-button release at (5,5) with popupTrigger set opens the line's popup, which the
		// menu selection manager then lists first.
		edt(() -> field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
		JPopupMenu popup = edt(() -> (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]);
		JMenu steps = edt(() -> find(popup, JMenu.class, m -> "Animation Steps".equals(m.getText())));
		// Component 3 of the submenu gives 3 steps to line a, while line b keeps 0.
		edt(() -> ((AbstractButton) steps.getMenuComponent(3)).doClick());
		assertEquals(3, GraphManager.getInstance().get(a).getDrawAttributes().getSliderSteps());
		assertEquals(0, GraphManager.getInstance().get(lines().get(1)).getDrawAttributes().getSliderSteps());
	}

	@Test
	public void defineFunctionDialogShowsTheParsedDefinition() throws Exception {
		newLine("");
		later(() -> menuItem("Edit", "Define Function...").doClick());
		JDialog d = dialog("Define Function");
		// definition, condition, name, parameters, as in the calculator's dialog
		List<JTextField> fields = edt(() -> all(d, JTextField.class));
		// Spinner editors' text fields are dropped, leaving definition, condition, name and
		// parameters at 0 to 3.
		fields.removeIf(t -> t.getParent() instanceof javax.swing.JSpinner.DefaultEditor);
		JTextArea result = edt(() -> find(d, JTextArea.class, t -> true));
		edt(() -> {
			fields.get(2).setText("h");
			fields.get(3).setText("t");
			// The result area reports Function Defined once name h, parameter t and the definition
			// are read.
			fields.get(0).setText("t^2/2-1");
		});
		waitFor(() -> "Function Defined.".equals(result.getText()));
		// Cancel closes the dialog so later tests find no open window.
		edt(() -> button(d, "Cancel").doClick());
	}

	@Test
	public void zoomAllOnThe2DSheetFitsXAndYAndKeepsZ() throws Exception {
		EquationPanel line = newLine("");
		Graph g = GraphManager.getInstance().get(line);
		edt(() -> panel.getDrawSetup().getGraphComboBox1().setSelectedItem("2D"));
		JTabbedPane sheets = panel.getGraphPanel().getSheetsTabbedPane();
		AxisAttributes aa = GraphManager.getInstance().getSheet2D().getAxis().getAxisAttributes();
		BigDecimal fromZ = aa.getFromZ();
		try {
			// Sheet 0 is the 2D sheet; the finally block returns to sheet 1.
			edt(() -> sheets.setSelectedIndex(0));
			waitIdle();
			// a 2D table's rows carry no z; imported, they grow x and y
			File file = File.createTempFile("table", ".csv");
			file.deleteOnExit();
			// x runs -20 to -10 and y 30 to 40; the import widens the axes to reach -20 on x and
			// 40 on y, while z, absent from the rows, keeps its range.
			Files.writeString(file.toPath(), "x,y\n-20,40\n-10,30\n");
			edt(() -> panel.getTablePanel().openFile(file, g, false));
			waitIdle();
			assertEquals(0, aa.getFromX().compareTo(new BigDecimal(-20)));
			assertEquals(0, aa.getToY().compareTo(new BigDecimal(40)));
			assertEquals(fromZ, aa.getFromZ());

			edt(() -> find(panel.getGraphPanel(), AbstractButton.class, b -> "Zoom All".equals(b.getToolTipText())).doClick());
			// Zoom All then fits the data's own extent, x ending at -10 and y starting at 30, with
			// z still unchanged.
			assertEquals(0, aa.getToX().compareTo(new BigDecimal(-10)));
			assertEquals(0, aa.getFromY().compareTo(new BigDecimal(30)));
			assertEquals(fromZ, aa.getFromZ());
		} finally {
			edt(() -> sheets.setSelectedIndex(1));
			waitIdle();
		}
	}

	@Test
	public void fourDChosenOnAnInequalityLineGivesATableThatDraws() throws Exception {
		Graph g = newGraph("z<x^2/3-2");
		// 4D on a line holding an inequality must still draw.
		edt(() -> panel.getDrawSetup().getGraphComboBox1().setSelectedItem("4D"));
		waitIdle();
		assertEquals("Plotted.", g.getResultStr());
		JTable table = panel.getTablePanel().getTable();
		edt(() -> {
			// Writes 1, 2, 3 and 4 into row 0, one per column; the line must still draw after the
			// edit.
			for (int col = 0; col < 4; col++)
				table.setValueAt(String.valueOf(col + 1), 0, col);
		});
		waitIdle();
		assertEquals("Plotted.", g.getResultStr());
	}

	// ------------------------------------------------------------------ steps

	/** A new document whose single 3D line holds the equation, drawn. */
	public static Graph newGraph(String equation) throws Exception {
		Graph g = GraphManager.getInstance().get(newLine(equation));
		waitFor(() -> "Plotted.".equals(g.getResultStr()));
		return g;
	}

	/** A new document whose single line holds the equation, entered. */
	public static EquationPanel newLine(String equation) throws Exception {
		// Waits first so the new document is not opened while an earlier draw is still under way.
		waitIdle();
		edt(() -> panel.newFile(true));
		waitIdle();
		// The new document's first line receives the equation.
		EquationPanel line = lines().get(0);
		enter(line, equation);
		return line;
	}

	/** Types the texts into the line's fields from the first on, and presses Return in the last. */
	public static void enter(EquationPanel line, String... texts) throws Exception {
		edt(() -> {
			for (int i = 0; i < texts.length; i++)
				line.getEqTextField(i + 1).setText(texts[i]);
			// Fields count from 1, so text i goes to field i+1 and Return is posted in field
			// texts.length, the last one filled.
			line.getEqTextField(texts.length).postActionEvent();
		});
		waitIdle();
	}

	/** Types the text into the line, drawn as it is typed, then presses Return. */
	private static void type(EquationPanel line, String text) throws Exception {
		edt(() -> line.getEqTextFieldCurrent().setText(text));
		// The wait before Return lets the drawing that follows typing run first.
		waitIdle();
		edt(() -> line.getEqTextFieldCurrent().postActionEvent());
		waitIdle();
	}

	private static List<EquationPanel> lines() throws Exception {
		// A copy, so later changes to GraphManager's list do not show in what callers hold.
		return edt(() -> new ArrayList<EquationPanel>(GraphManager.getInstance().getEqPanels()));
	}

	private static void pick(PresetPanel presets, String name) throws Exception {
		// The first combo box in the panel is its list of presets.
		edt(() -> find(presets, JComboBox.class, c -> true).setSelectedItem(name));
		waitIdle();
	}

	/** Picks "Save As..." and answers its question with the name. */
	private static void saveAs(PresetPanel presets, String name) throws Exception {
		pick(presets, "Save As...");
		AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
		waitFor(() -> {
			// The dialog is found by title among all showing windows, and waitFor repeats the
			// search until it appears.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Save Preset".equals(((JDialog) w).getTitle()))
					dialog.set((JDialog) w);
			return dialog.get() != null;
		});
		edt(() -> {
			find(dialog.get(), JTextField.class, f -> true).setText(name);
			find(dialog.get(), AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
		});
		// Returns only once the dialog has closed.
		waitFor(() -> !dialog.get().isShowing());
	}

	/** Drags with the left button from x0 to x1 on the component. */
	private static void drag(Component c, int x0, int x1) throws Exception {
		// Press at x0, a first drag one pixel on, a drag to x1 and a release there, all at y 100.
		int[][] steps = { { MouseEvent.MOUSE_PRESSED, x0 }, { MouseEvent.MOUSE_DRAGGED, x0 + 1 },
				{ MouseEvent.MOUSE_DRAGGED, x1 }, { MouseEvent.MOUSE_RELEASED, x1 } };
		for (int[] step : steps) {
			// The release carries no button mask, since the button is up then; the others carry
			// BUTTON1_DOWN_MASK.
			int mask = step[0] == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
			edt(() -> c.dispatchEvent(new MouseEvent(c, step[0], System.currentTimeMillis(), mask, step[1], 100, 1, false,
					MouseEvent.BUTTON1)));
			// the behaviour takes the last mouse event of each frame
			Thread.sleep(300);
		}
	}

	/** Presses the menu shortcut with the key on the component. */
	private static void key(Component c, int keyCode) throws Exception {
		// The platform's menu shortcut mask, so VK_C and VK_V act as copy and paste.
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		edt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mask, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	// ------------------------------------------------------------------ event thread

	/** Waits until drawing has finished and the button offers drawing again. */
	public static void waitIdle() throws Exception {
		Thread.sleep(200);
		// two frames on, the renderer has taken up a draw asked for before this call
		long frame = Sheet.getCanvas().getView().getFrameNumber();
		// If the frame read is 40, the wait ends at frame 42 or later.
		waitFor(() -> Sheet.getCanvas().getView().getFrameNumber() > frame + 1);
		// The draw button shows panel.getGo() when no draw is running.
		waitFor(() -> panel.getGo().equals(panel.getDrawButton().getText()));
	}

	@Test
	public void eachDivisionFieldsStillShowUnitSizesAfterASheetSwitch() throws Exception {
		newGraph("z=9");
		AbstractButton each = button(panel.getAxisSetup(), "Each division");
		AbstractButton total = button(panel.getAxisSetup(), "Total divisions");
		Field xDiv = soltevan.grapher.gui.AxisSetup.class.getDeclaredField("xDiv");
		// xDiv is a private field of AxisSetup, read by reflection.
		xDiv.setAccessible(true);
		JTabbedPane sheets = panel.getGraphPanel().getSheetsTabbedPane();
		try {
			edt(() -> each.doClick());
			// to the 2D sheet: the axis settings show its attributes
			edt(() -> sheets.setSelectedIndex(0));
			waitIdle();
			// compareTo counts 1.0 and 1 as equal, where equals on BigDecimal would not.
			BigDecimal unit = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes().getUnitX();
			BigDecimal shown = (BigDecimal) edt(() -> ((UpDownText) xDiv.get(panel.getAxisSetup())).getModel().getValue());
			assertEquals(0, unit.compareTo(shown));
		} finally {
			// Total divisions and the 3D sheet are restored for later tests.
			edt(() -> total.doClick());
			edt(() -> sheets.setSelectedIndex(1));
			waitIdle();
		}
	}

	@Test
	public void graphAttributesUpdatedWhileAnotherTabIsShownKeepTheirSize() throws Exception {
		Graph g = newGraph("z=10");
		JTabbedPane tabs = panel.getJTabbedPane();
		int shown = edt(() -> tabs.getSelectedIndex());
		try {
			edt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Settings")));
			// The Settings tab hides the draw setup, and the wait makes sure of it before the
			// attributes are set.
			waitFor(() -> !panel.getDrawSetup().isVisible());
			edt(() -> panel.getDrawSetup().setDrawAttributes(g.getDrawAttributes()));
			// as View > Graph Attributes
			edt(() -> panel.showDialog(10));
			waitFor(() -> panel.getDrawSetup().isShowing());
			// A positive preferred height shows the panel was laid out with its contents.
			assertTrue(edt(() -> panel.getDrawSetup().getPreferredSize().height) > 0);
		} finally {
			edt(() -> tabs.setSelectedIndex(shown));
		}
	}

	@Test
	public void multiColourMinusOnTheBlankRowKeepsTheLastValue() throws Exception {
		Graph g = newGraph("z=11");
		MultiColorDialog dialog = edt(() -> new MultiColorDialog(g.getDrawAttributes()));
		List<AbstractButton> minus = edt(() -> all(dialog, AbstractButton.class));
		minus.removeIf(b -> !"-".equals(b.getText()));
		// the rows 5, 0, -5 and the blank row
		assertEquals(4, minus.size());
		// Index 3 is the blank row's minus.
		edt(() -> minus.get(3).doClick());
		edt(() -> button(dialog, "OK").doClick());
		waitIdle();
		assertEquals(3, g.getDrawAttributes().getColorGradiens().size());
		// Three stops remain, so the blank row's minus removed none of them; the stored list
		// starts at -5, the last of the rows shown.
		assertEquals(new BigDecimal(-5), g.getDrawAttributes().getColorGradiens().get(0).value);
	}

	@Test
	public void exampleFillsA2DParametricLineAfterNineOtherExamples() throws Exception {
		EquationPanel line = newLine("");
		edt(() -> panel.getDrawSetup().getGraphComboBox1().setSelectedItem("2D"));
		edt(() -> panel.getDrawSetup().getGraphComboBox3().setSelectedItem("Regular"));
		waitIdle();
		AbstractButton example = edt(() -> find(panel, AbstractButton.class, b -> "Insert an example".equals(b.getToolTipText())));
		// the first 2D example is "2"; nine more follow it in the list
		for (int i = 0; i < 11 && !"2".equals(edt(() -> line.getEqTextField(1).getText())); i++)
			edt(() -> example.doClick());
		assertEquals("2", edt(() -> line.getEqTextField(1).getText()));
		// Eight clicks here and the one after the switch to Parametric make nine; the line must
		// then show 2.
		for (int i = 1; i < 9; i++)
			edt(() -> example.doClick());
		edt(() -> panel.getDrawSetup().getGraphComboBox3().setSelectedItem("Parametric"));
		waitIdle();
		edt(() -> example.doClick());
		assertEquals("2", edt(() -> line.getEqTextField(1).getText()));
	}

	@Test
	public void gridOfCoordinatesImportedIntoA4DLineDraws() throws Exception {
		EquationPanel line = newLine("");
		Graph g = GraphManager.getInstance().get(line);
		edt(() -> panel.getDrawSetup().getGraphComboBox1().setSelectedItem("4D"));
		waitIdle();
		File file = File.createTempFile("grid", ".csv");
		file.deleteOnExit();
		// A grid: the header gives 1 and 2 across, the first column 1 and 2 down, and the inner
		// cells 5 to 8 are values, giving four coordinates.
		Files.writeString(file.toPath(), ",1,2\n1,5,6\n2,7,8\n");
		// Sent with later because the import asks a question, which answer accepts.
		later(() -> panel.getTablePanel().openFile(file, g, false));
		answer("Import coordinates", "Yes");
		waitIdle();
		assertEquals(4, g.getCoordinates().size());
		assertEquals("Plotted.", g.getResultStr());
	}

}
