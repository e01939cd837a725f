/*
 * Drives the shared calculator window from the test thread through CalculatorWindow. The tests
 * type and enter lines, click keypad keys and library entries, and dispatch mouse events, then
 * wait for each result in the line's result field. The calculator starts once for the class, so
 * documents, library entries and settings carry over from one test to the next. The tests that
 * change number settings, number bases or always-on-top put them back in finally blocks. Most
 * tests call newDocument, after which the entered lines are followed by one blank line.
 */
package soltevan.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static soltevan.calculator.CalculatorWindow.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;

import org.junit.BeforeClass;
import org.junit.Test;

import soltevan.calculator.gui.CopyPopup;
import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * The jobs done in the calculator's expression lines, keypad, number settings and toolbar.
 */
public class MainPanelTest {

	@BeforeClass
	public static void startCalculator() throws Exception {
		start();
	}

	@Test
	public void expressionsPreviousResultAndVariables() throws Exception {
		// ~ takes the result of the line before, so 2+3 gives 5 and ~*2 gives 10. a*3 uses a=4
		// from the line above it and gives 12.
		newDocument("2+3", "~*2", "a=4", "a*3");
		assertResult(0, "5");
		assertResult(1, "10");
		assertResult(3, "12");
		// the result area shows the line being worked on
		edt(() -> FunctionManager.getInstance().setCurrentEqPanel(line(3)));
		// Called directly so that the result area refreshes for the line just made current.
		edt(() -> panel.updateMainResult());
		assertEquals("12", edt(() -> panel.getResultTextArea().getText()));
	}

	@Test
	public void uncheckedLineLeavesItsVariableUndefined() throws Exception {
		newDocument("c=4", "c*3");
		assertResult(1, "12");
		// Unchecking the line that defines c takes the definition away, so c*3 has no value until
		// the line is checked again.
		edt(() -> line(0).getEqCheckBox().doClick());
		assertResult(1, "n/a");
		edt(() -> line(0).getEqCheckBox().doClick());
		assertResult(1, "12");
	}

	@Test
	public void functionsWithConditionsAndRecursion() throws Exception {
		// fact(n) uses its recursive case while n>1 and the second line otherwise, so
		// fact(5)=5*4*3*2*1=120. abs2 is defined only where x<0, so abs2(-3) gives -(-3)=3.
		newDocument("fact(n)=n*fact(n-1); n>1", "fact(n)=1", "fact(5)", "abs2(x)=-x; x<0");
		assertResult(0, "Function Defined.");
		assertResult(2, "120");
		// Index 4 is the blank line left after the four entered ones.
		enter(4, "abs2(-3)");
		assertResult(4, "3");
	}

	@Test
	public void solveCommentAndLibrary() throws Exception {
		// 2*a+3=7 is solved for its one unknown, giving a=2. The quoted line is a comment. g and
		// CelciusToKelvin come from the library: 9.80665*10 and 20+273.15.
		newDocument("2*a+3=7", "\"a note\"", "g*10", "CelciusToKelvin(20)");
		assertResult(0, "a = 2");
		assertFalse(edt(() -> line(1).getEqResultTextField().isVisible()));
		assertResult(2, "98.0665");
		assertResult(3, "293.15");
	}

	@Test
	public void keypadTypesIntoCurrentLine() throws Exception {
		// Tab 0 is the keypad.
		edt(() -> panel.showDialog(0));
		newDocument("b=6");
		// the user is on the new blank line
		edt(() -> FunctionManager.getInstance().setCurrentEqPanel(line(1)));
		// 9 is typed and then cleared by C, which leaves 7* for the variable to follow: 7*b with
		// b=6 gives 42.
		for (String key : new String[] {"9", "C", "7", "*"})
			edt(() -> button(panel.getKeyboard(), key).doClick());
		// the variable list offers what the lines define
		AbstractButton variables = button(panel.getKeyboard(), "Variables \u25be");
		edt(() -> variables.doClick());
		edt(() -> popupItem("b").doClick());
		assertEquals("7*b", text(1));
		assertResult(1, "42");
	}

	@Test
	public void libraryEntriesAndKeypadShortcut() throws Exception {
		// The library tree, the first JTree in the panel, shown on tab 2.
		JTree tree = edt(() -> find(panel, JTree.class, t -> true));
		edt(() -> panel.showDialog(2));
		// An empty definition is refused with a message. The second try adds sq under a category
		// named Mine and selects it.
		libraryForm(tree, "");
		JDialog refused = messageDialog("The entry needs a definition, such as g=9.80665 or sq(x)=x^2.");
		edt(() -> button(refused, "OK").doClick());
		libraryForm(tree, "sq(x)=x^2");
		assertEquals("[Library, Mine, sq]", edt(() -> tree.getSelectionPath().toString()));
		newDocument("sq(7)");
		assertResult(0, "49");

		// a function key typing sq( instead
		edt(() -> panel.showDialog(0));
		edt(() -> FunctionManager.getInstance().setCurrentEqPanel(line(1)));
		// Right-clicking the sin key offers library entries to put on it. Afterwards the key reads
		// sq and types sq( into the current line.
		rightClick(button(panel.getKeyboard(), "sin"), 0, 0);
		edt(() -> popupItem("sq").doClick());
		// as a click on the item, close the menu
		edt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
		edt(() -> button(panel.getKeyboard(), "sq").doClick());
		assertEquals("sq(", text(1));

		edt(() -> panel.showDialog(2));
		// The entry's popup is opened at its row, which here is the selected sq row.
		Rectangle sq = edt(() -> tree.getRowBounds(tree.getLeadSelectionRow()));
		rightClick(tree, sq.x, sq.y);
		edt(() -> popupItem("Remove").doClick());
		// sq(7) is not available now: it waits for a declaration
		assertResult(0, "n/a");
	}

	private static void libraryForm(JTree tree, String text) throws Exception {
		// A right click at the tree's top opens its popup. Add... goes through later because the
		// form it opens is modal.
		rightClick(tree, 0, 0);
		later(() -> popupItem("Add...").doClick());
		JDialog form = dialog("Add to Library");
		edt(() -> find(form, JTextArea.class, t -> true).setText(text));
		// The category box is editable, so the category name goes into its editor field.
		edt(() -> ((JTextField) find(form, JComboBox.class, c -> true).getEditor().getEditorComponent()).setText("Mine"));
		edt(() -> button(form, "OK").doClick());
	}

	private static void rightClick(Component c, int x, int y) {
		// A button-3 release with popupTrigger set, one pixel inside the given point, reaches the
		// listeners that open popups as a real right click would. It is dispatched on the event
		// thread and handled at once.
		edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x + 1, y + 1, 1, true, MouseEvent.BUTTON3)));
	}

	@Test
	public void insertRemoveAndSixthLinePrompt() throws Exception {
		newDocument("1", "2", "3", "4");
		// Four entered lines plus the blank one make five.
		assertEquals(5, lineCount());
		// a sixth line in Free edition asks for an upgrade and is not added
		later(() -> panel.insertEquation());
		answer("Upgrade", "No");
		assertEquals(5, lineCount());

		// in one event, so that a focus event of the last Enter cannot come in between
		edt(() -> {
			FunctionManager.getInstance().setCurrentEqPanel(line(1));
			panel.removeEquation();
		});
		// The expression holding 2 is gone and the rest move up, leaving four lines; inserting
		// then adds a fifth without the prompt.
		assertEquals(Arrays.asList("1", "3", "4", ""), Arrays.asList(text(0), text(1), text(2), text(3)));
		edt(() -> panel.insertEquation());
		assertEquals(5, lineCount());
	}

	@Test
	public void copyPopupOnResultArea() throws Exception {
		newDocument("6*7");
		JTextArea area = panel.getResultTextArea();
		// A popup-trigger release on the result area opens the copy popup. The popup is hidden
		// afterwards so it does not stay open for the other tests.
		edt(() -> area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
		assertTrue(edt(() -> CopyPopup.getSimpleInstance().isVisible()));
		edt(() -> CopyPopup.getSimpleInstance().setVisible(false));
	}

	@Test
	public void recalculateAndCancel() throws Exception {
		newDocument("2+2");
		// Clearing the result first shows that a click on the draw button calculates it again.
		edt(() -> line(0).getEqResultTextField().setText(""));
		edt(() -> panel.getDrawButton().doClick());
		assertResult(0, "4");

		// an equation without a solution searches the whole range, unless cancelled
		edt(() -> {
			line(0).getEqTextFieldCurrent().setText("sin(q)+cos(q)=5");
			line(0).getEqTextFieldCurrent().postActionEvent();
		});
		// The button reads Cancel while the search runs. Clicking it then stops the search before
		// the no-solution message is reached.
		waitFor(() -> "Cancel".equals(panel.getDrawButton().getText()));
		edt(() -> panel.getDrawButton().doClick());
		waitIdle();
		assertNotEquals("No solution in this range", result(0));
	}

	@Test
	public void numberSettings() throws Exception {
		DecimalPanel decimal = panel.getDecimalPanel();
		// Tab 1 holds the number settings.
		edt(() -> panel.showDialog(1));
		newDocument("sin(90)", "10/3", "0.1+0.2");
		try {
			edt(() -> button(decimal, "Radian").doClick());
			// In radians sin(90) is 0.8939966636...; a prefix is matched because the number of
			// digits shown depends on precision.
			waitFor(() -> result(0).startsWith("0.893996663600557"));

			edt(() -> button(decimal, "Round to").doClick());
			// Round to limits results to ten decimals here, so 10/3 shows as 3.3333333333.
			assertResult(1, "3.3333333333");

			edt(() -> button(decimal, "Fractions").doClick());
			// Fractions shows 10/3 as a fraction and is switched off again at once.
			assertResult(1, "10/3");
			edt(() -> button(decimal, "Fractions").doClick());

			// The math library box is the one with two items, and index 1 selects the double
			// library. Rounding is still on, so the double sum of 0.1 and 0.2 shows as 0.3.
			JComboBox<?> library = edt(() -> find(decimal, JComboBox.class, c -> c.getItemCount() == 2));
			edt(() -> library.setSelectedIndex(1));
			assertResult(2, "0.3");
			assertEquals(Config.MATH_LIBRARY_DOUBLE, Config.getInstance().getMathLibrary());

			// Free edition: precision above its limit is refused after the upgrade prompt
			JSpinner precision = edt(() -> find(decimal, JSpinner.class, s -> s.getValue().equals(BigDecimal.valueOf(40))));
			later(() -> precision.setValue(BigDecimal.valueOf(150)));
			answer("Upgrade", "No");
			waitFor(() -> Config.getInstance().getPrecision() == 100);

			// Reset All Settings shows the defaults at once
			edt(() -> panel.getOnTopToggleButton().doClick());
			later(() -> button(panel, "Reset All Settings...").doClick());
			answer(License.productName(), "Yes");
			answer(License.productName(), "OK");
			assertEquals(BigDecimal.valueOf(40), edt(() -> precision.getValue()));
			assertEquals(0, (int) edt(() -> library.getSelectedIndex()));
			assertTrue(edt(() -> button(decimal, "Degree").isSelected()));
			assertFalse(edt(() -> panel.getOnTopToggleButton().isSelected()));
		} finally {
			// Puts back what this test changed, because the window is shared with the other tests.
			// Round to is clicked only if it is still on.
			edt(() -> button(decimal, "Degree").doClick());
			if (Config.getInstance().isLimitDecimalPlaces())
				edt(() -> button(decimal, "Round to").doClick());
			Config.getInstance().setPrecision(40);
			waitIdle();
		}
	}

	@Test
	public void numberBases() throws Exception {
		DecimalPanel decimal = panel.getDecimalPanel();
		edt(() -> panel.showDialog(1));
		// Both base boxes have five items, and the second search skips the first box, so input and
		// output are different boxes. The number format box is the one whose fourth item uses a
		// comma as the decimal mark.
		JComboBox<?> input = edt(() -> find(decimal, JComboBox.class, c -> c.getItemCount() == 5));
		JComboBox<?> output = edt(() -> find(decimal, JComboBox.class, c -> c.getItemCount() == 5 && c != input));
		JComboBox<?> format = edt(() -> find(panel, JComboBox.class, c -> "1.234.567,89".equals(c.getItemAt(3))));
		newDocument("5+5", "255");
		try {
			edt(() -> output.setSelectedItem("Binary"));
			// 5+5 is 1010 in binary and 255 is ff in hexadecimal. A solved equation follows the
			// output base too, so a=2 shows as 10.
			assertResult(0, "1010");
			edt(() -> output.setSelectedItem("Hexadecimal"));
			assertResult(1, "ff");
			edt(() -> output.setSelectedItem("Binary"));
			enter(2, "2*a+3=7");
			assertResult(2, "a = 10");
			edt(() -> output.setSelectedItem("Decimal"));
			// With binary input, 101+1 is read as 5+1 and shown as 6 in decimal.
			edt(() -> input.setSelectedItem("Binary"));
			enter(3, "101+1");
			assertResult(3, "6");
			// with a comma as the decimal mark
			edt(() -> format.setSelectedIndex(3));
			// Input is still binary, so 1,1 is 1.1 in binary, that is 1.5, shown with the comma
			// mark as 1,5.
			enter(3, "1,1");
			assertResult(3, "1,5");
		} finally {
			// Restores the format and both bases for the tests that follow.
			edt(() -> format.setSelectedIndex(0));
			edt(() -> input.setSelectedItem("Decimal"));
			edt(() -> output.setSelectedItem("Decimal"));
			waitIdle();
		}
	}

	@Test
	public void sessionSavedAndRestored() throws Exception {
		newDocument("x1=5", "x1+1");
		edt(() -> panel.saveTempFile());
		// One line per expression; the blank line after them is not written.
		List<String> saved = Files.readAllLines(new File(Util.getAppDataDir() + "Temp Saved.smc").toPath(), StandardCharsets.UTF_8);
		assertEquals(Arrays.asList("x1=5", "x1+1"), saved);

		edt(() -> panel.newFile(true));
		// Opening the saved session brings back both lines and calculates x1+1 again to 6.
		panel.openTempFile();
		assertEquals("x1+1", text(1));
		assertResult(1, "6");
	}

	@Test
	public void alwaysOnTop() throws Exception {
		// The toggle sets both the frame's always-on-top state and the stored setting. The click
		// in finally turns it off again for the other tests.
		edt(() -> panel.getOnTopToggleButton().doClick());
		try {
			assertTrue(frame.isAlwaysOnTop());
			assertTrue(Config.getInstance().isAlwaysOnTop());
		} finally {
			edt(() -> panel.getOnTopToggleButton().doClick());
		}
		assertFalse(Config.getInstance().isAlwaysOnTop());
	}

	// recalculating with the undefined names of all lines gives each its own line
	@Test
	public void undefinedNamesOfAllLinesGetLines() throws Exception {
		edt(() -> panel.newFile(true));
		edt(() -> line(0).getEqTextFieldCurrent().setText("u7*2"));
		// The text is set without Enter. u7 has no value, so the line shows n/a, and
		// addEquationVariables then puts a u7= line above it.
		assertResult(0, "n/a");
		waitIdle();
		edt(() -> panel.getEqContainer().addEquationVariables());
		assertEquals("u7=", text(0));
		assertEquals("u7*2", text(1));
	}

	// the library is taller than fits next to the expressions' preferred height
	@Test
	public void dialogsOpenAtTheirStoredHeights() throws Exception {
		// The stored heights are set before the tabs are shown. validate lays the panel out again
		// so that getHeight reads the new size.
		Config.getInstance().setKeypadHeight(250);
		Config.getInstance().setLibraryHeight(312);
		edt(() -> panel.showDialog(1));
		edt(() -> {
			panel.showDialog(0);
			panel.validate();
		});
		assertEquals(250, (int) edt(() -> panel.getKeyboard().getHeight()));
		edt(() -> {
			panel.showDialog(2);
			panel.validate();
		});
		assertEquals(312, (int) edt(() -> panel.getJTabbedPane().getSelectedComponent().getHeight()));
	}

	@Test
	public void keypadBackspaceRemovesOnlyTheSelection() throws Exception {
		edt(() -> panel.showDialog(0));
		edt(() -> panel.newFile(true));
		edt(() -> {
			line(0).getEqTextFieldCurrent().setText("12345");
			// select(3, 5) marks 45, so the keypad's backspace removes those two characters and
			// leaves 123.
			line(0).getEqTextFieldCurrent().select(3, 5);
			FunctionManager.getInstance().setCurrentEqPanel(line(0));
			button(panel.getKeyboard(), "\u2190").doClick();
		});
		assertEquals("123", text(0));
	}
}
