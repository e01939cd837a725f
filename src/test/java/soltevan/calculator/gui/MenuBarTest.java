/*
 * Exercises the menu bar of the shared calculator window. Menu items are looked up by menu and
 * item text and clicked on the event thread, or through later when they open a modal dialog that
 * the test then answers. File handling uses real files in a temporary folder, picked through
 * choose, and dialogs are found by title or message. Tests that change global state, such as
 * System.out, a system property or the repaint manager, put it back in finally blocks.
 */
package soltevan.calculator.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static soltevan.calculator.CalculatorWindow.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;

/**
 * The jobs reached through the calculator's menus.
 */
public class MenuBarTest {

	@BeforeClass
	public static void startCalculator() throws Exception {
		start();
	}

	/** Picks the file in the file chooser the menu item opens. */
	private static void choose(JMenuItem item, File file) throws Exception {
		// Goes through later because the file chooser dialog is modal. Its title is Open for
		// Open... items and Save otherwise.
		later(() -> item.doClick());
		JDialog d = dialog(item.getText().startsWith("Open") ? "Open" : "Save");
		JFileChooser chooser = edt(() -> find(d, JFileChooser.class, c -> true));
		edt(() -> {
			chooser.setSelectedFile(file);
			// approveSelection acts as the chooser's approve button and closes the dialog.
			chooser.approveSelection();
		});
	}

	@Test
	public void newSaveAsSaveOpenAndRecentFiles() throws Exception {
		File dir = Files.createTempDirectory("documents").toFile();
		newDocument("r=2", "pi*r^2");
		// The .smc extension is added to the name given, and the saved path becomes the first
		// recent file.
		choose(menuItem("File", "Save As..."), new File(dir, "circle"));
		File saved = new File(dir, "circle.smc");
		// The file may be written after choose returns, so the test waits for it to exist.
		waitFor(() -> saved.exists());
		assertEquals(Arrays.asList("r=2", "pi*r^2"), Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8));
		assertEquals(saved.getAbsolutePath(), Config.getInstance().getFile(0));

		enter(0, "r=3");
		// Save writes to the document's own file without a chooser.
		edt(() -> menuItem("File", "Save").doClick());
		assertEquals("r=3", Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8).get(0));

		edt(() -> menuItem("File", "New").doClick());
		assertEquals(1, lineCount());
		assertEquals("", text(0));

		// The recent-files item is numbered and named after the file. It reopens the saved
		// document, where pi*3^2 = 28.2743...
		edt(() -> menuItem("File", "1 circle.smc").doClick());
		assertEquals("pi*r^2", text(1));
		waitFor(() -> result(1).startsWith("28.274333882308139146"));

		// the new document does not know the old one's r
		edt(() -> menuItem("File", "New").doClick());
		JTextField field = edt(() -> line(0).getEqTextFieldCurrent());
		edt(() -> {
			field.setText("r*10");
			field.postActionEvent();
		});
		// so r is a new name, given a line of its own
		waitFor(() -> "r=".equals(text(0)));
		// Opening the file replaces the new document with its two saved lines.
		choose(menuItem("File", "Open..."), saved);
		waitFor(() -> lineCount() == 2 && "r=3".equals(text(0)));

		// a name that does not exist: the error is shown and the document stays
		choose(menuItem("File", "Open..."), new File(dir, "missing.smc"));
		answer("Error", "OK");
		// After the error, the open document and the first recent file are unchanged.
		assertEquals("r=3", text(0));
		assertEquals(saved.getAbsolutePath(), Config.getInstance().getFile(0));
	}

	@Test
	public void examplesMenuOpensExample() throws Exception {
		edt(() -> menuItem("Examples", "Define recursive functions").doClick());
		assertTrue(edt(() -> menuItem("Examples", "Define recursive functions").isSelected()));
		assertEquals("fact(10)", text(2));
		waitFor(() -> !result(2).isEmpty() && !result(2).equals("..."));
		// compareTo compares only the value, so 3628800 passes at any scale; fact(10) = 3628800.
		assertEquals(0, new BigDecimal(result(2)).compareTo(BigDecimal.valueOf(3628800)));
	}

	@Test
	public void defineFunctionDialogBuildsTheFunction() throws Exception {
		newDocument("1");
		later(() -> menuItem("Edit", "Define Function...").doClick());
		JDialog d = dialog("Define Function");
		// the dialog's own fields, in the order it adds them: definition, condition, name,
		// parameters (the solving range has spinners)
		JTextField[] fields = edt(() -> all(d, JTextField.class).stream()
				.filter(t -> !(t.getParent() instanceof javax.swing.JSpinner.DefaultEditor)).toArray(JTextField[]::new));
		assertEquals(4, fields.length);
		// The parts are filled in as name, parameters, condition and definition. Once they make a
		// function, the dialog's text area shows Function Defined.
		edt(() -> {
			fields[2].setText("sq");
			fields[3].setText("x");
			fields[1].setText("x>0");
			fields[0].setText("x^2");
		});
		JTextArea result = edt(() -> find(d, JTextArea.class, t -> true));
		waitFor(() -> "Function Defined.".equals(result.getText()));
		edt(() -> button(d, "OK").doClick());
		// OK writes the built definition into the current line in place of the 1. sq(3) meets x>0
		// and gives 9.
		assertEquals("sq(x)=x^2; x>0", text(0));
		enter(1, "sq(3)");
		assertResult(1, "9");

		// opened on the function's line, the dialog gives the line back as it was
		later(() -> {
			FunctionManager.getInstance().setCurrentEqPanel(line(0));
			menuItem("Edit", "Define Function...").doClick();
		});
		answer("Define Function", "OK");
		assertEquals("sq(x)=x^2; x>0", text(0));
	}

	@Test
	public void serialDialogRefusesInvalidSerial() throws Exception {
		later(() -> menuItem("Help", "Enter Serial Number...").doClick());
		JDialog d = dialog("Serial Number Activation");
		edt(() -> {
			// A serial in the wrong form fails activation, and the edition and the stored serial
			// stay as they were.
			find(d, JTextField.class, t -> true).setText("SMC-NOT-A-VALID-SERIAL");
			button(d, "Activate").doClick();
		});
		JDialog failed = messageDialog("Activation Failed!");
		edt(() -> button(failed, "OK").doClick());
		assertTrue(License.isFreeEdition());
		assertEquals("", Config.getInstance().getSerialNumber());
		edt(() -> button(d, "Cancel").doClick());
	}

	@Test
	public void feedbackDialogAndBuyPage() throws Exception {
		later(() -> menuItem("Help", "Send Feedback...").doClick());
		answer("Feedback", "Later");

		// with no app store here, Buy sends the purchase page to the browser (an error dialog
		// where the machine has none)
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// System.out is captured so the address that Buy prints can be read. It is put back in
		// finally, before any assertion.
		System.setOut(new PrintStream(out, true));
		AtomicBoolean done = new AtomicBoolean();
		try {
			later(() -> {
				menuItem("Help", "Buy...").doClick();
				done.set(true);
			});
			// If an error dialog opens, doClick waits inside it and done stays false. The wait
			// therefore also ends on that dialog, which is then answered.
			waitFor(() -> done.get() || messageDialogShowing());
		} finally {
			System.setOut(console);
		}
		if (!done.get())
			answer("Error", "OK");
		assertTrue(out.toString(), out.toString().contains("Opening URL: http://www.vendor.example/math-calculator/compare.htm"));
		// The purchase dialog does not show in this case.
		assertFalse(edt(() -> PurchaseDialog.getInstance().isShowing()));
	}

	private static boolean messageDialogShowing() {
		// True while a dialog titled Error is showing.
		return Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing() && "Error".equals(((JDialog) w).getTitle()));
	}

	@Test
	public void viewMenuShowsDialogTabs() throws Exception {
		edt(() -> menuItem("View", "Preferences").doClick());
		// Preferences selects the settings tab, which is stored as tab index 3.
		assertTrue(edt(() -> panel.getJTabbedPane().getSelectedComponent() instanceof SettingPanel));
		assertEquals(3, Config.getInstance().getTabSelection());

		// choosing a tab selects its menu item
		edt(() -> panel.getJTabbedPane().setSelectedIndex(0));
		// Selecting tab 0 selects the Keypad item, since the keypad is that tab's component.
		assertTrue(edt(() -> menuItem("View", "Keypad").isSelected()));
		assertSame(panel.getKeyboard(), edt(() -> panel.getJTabbedPane().getSelectedComponent()));
	}

	// a send that fails shows its error and resets the dialog on the event thread only
	@Test
	public void feedbackSendChangesTheDialogOnTheEventThread() throws Exception {
		AtomicBoolean offThread = new AtomicBoolean();
		// The current repaint manager is kept so it can be restored. The replacement sets the flag
		// for any repaint requested from a thread other than the event thread.
		RepaintManager old = edt(() -> RepaintManager.currentManager(panel));
		edt(() -> RepaintManager.setCurrentManager(new RepaintManager() {
			@Override
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (!SwingUtilities.isEventDispatchThread())
					offThread.set(true);
				super.addDirtyRegion(c, x, y, w, h);
			}
		}));
		// Points the send at port 1 on this machine so that it fails and the error path runs.
		System.setProperty("soltevan.server", "http://127.0.0.1:1");
		try {
			later(() -> menuItem("Help", "Send Feedback...").doClick());
			JDialog d = dialog("Feedback");
			edt(() -> find(d, JTextArea.class, t -> true).setText("a comment"));
			edt(() -> button(d, "Send").doClick());
			answer("Error", "OK");
			// After the error, the Feedback dialog is still open and is closed with Later.
			answer("Feedback", "Later");
		} finally {
			System.clearProperty("soltevan.server");
			edt(() -> RepaintManager.setCurrentManager(old));
		}
		// A change to the dialog made off the event thread would have set the flag.
		assertFalse(offThread.get());
	}
}
