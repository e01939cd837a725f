/*
 * Starts the calculator once in this JVM, with user.home and the preference root moved into a new
 * temporary folder, and keeps its window and main panel in static fields that all test classes
 * share. The other helpers read and drive Swing components through edt. edt runs code on the event
 * thread and hands back its result or exception, while waitFor polls a condition there until it
 * holds or 30 seconds pass. start has to run before the other helpers, since they go through
 * panel. An action that opens a modal dialog goes through later, and the dialog is then found and
 * answered with dialog, messageDialog and answer.
 */
package soltevan.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MenuBar;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Util;

/**
 * The calculator started once per test run, as MainApplication starts it, with its settings and
 * app data in a new folder; and the steps the tests take in its window.
 */
public final class CalculatorWindow {

	/**
	 * Null until start has finished. Once it is set, later start calls return at once.
	 */
	public static MainPanel panel;
	public static JFrame frame;

	private CalculatorWindow() {
	}

	/**
	 * Synchronized, so two callers in this JVM cannot both build the program.
	 */
	public static synchronized void start() throws Exception {
		if (panel != null)
			return;
		// the settings singletons allow one program per test JVM
		Assume.assumeTrue("another program was started in this JVM", Config.getInstance() == null);
		File home = Files.createTempDirectory("calculator-test").toFile();
		// Set before the init calls below, so whatever they read from these properties points into
		// the new folder.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.util.prefs.userRoot", new File(home, "prefs").getPath());

		Config.init();
		LicenseSMC.init();
		License.initLicense();
		FunctionManager.init();
		new MainApplication(new String[0]);

		frame = Util.getDialogOwnerAsJFrame();
		panel = MainPanel.getInstance();
		// the start-up thread opens a new document and enables computing
		waitFor(() -> ComputeThread.isEnabled() && panel.getEqContainer().getEqPanels().size() == 1);
	}

	// ------------------------------------------------------------------ event thread

	public static void edt(Runnable r) {
		// Wraps the Runnable as a Callable that returns null, so both forms share one path.
		edt(() -> {
			r.run();
			return null;
		});
	}

	/**
	 * On the event thread the code runs at once, since invokeAndWait would throw an Error there;
	 * otherwise it waits for the event thread to run it. An exception thrown there is stored and
	 * rethrown here: unchecked ones as they are, checked ones wrapped in RuntimeException, so
	 * callers need no throws clause. An Error from the code also arrives wrapped, through
	 * invokeAndWait's InvocationTargetException.
	 */
	public static <T> T edt(Callable<T> c) {
		try {
			if (SwingUtilities.isEventDispatchThread())
				return c.call();
			AtomicReference<T> result = new AtomicReference<T>();
			AtomicReference<Exception> error = new AtomicReference<Exception>();
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(c.call());
				} catch (Exception e) {
					error.set(e);
				}
			});
			if (error.get() != null)
				throw error.get();
			return result.get();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** For actions that open a modal dialog. */
	public static void later(Runnable r) {
		// invokeLater returns at once, so the test thread stays free to find and answer the modal
		// dialog. With edt, the call would block until the dialog closed.
		SwingUtilities.invokeLater(r);
	}

	public static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 50 ms, reading the condition on the event thread, and fails the test once 30
		// seconds pass without it holding.
		long end = System.currentTimeMillis() + 30000;
		while (!edt(() -> condition.getAsBoolean())) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(50);
		}
	}

	public static void waitIdle() throws Exception {
		// The draw button shows the go label again when computing is over; while a calculation
		// runs it reads Cancel.
		waitFor(() -> panel.getGo().equals(panel.getDrawButton().getText()));
	}

	// ------------------------------------------------------------------ expressions

	public static EquationPanel line(int i) {
		return edt(() -> panel.getEqContainer().getEqPanels().get(i));
	}

	public static int lineCount() {
		return edt(() -> panel.getEqContainer().getEqPanels().size());
	}

	public static String text(int i) {
		// line is called inside the edt block, where its own edt call runs directly.
		return edt(() -> line(i).getEqTextFieldCurrent().getText());
	}

	public static String result(int i) {
		return edt(() -> line(i).getEqResultTextField().getText());
	}

	/** Starts a new document and enters the lines, each followed by Enter. */
	public static void newDocument(String... lines) throws Exception {
		edt(() -> panel.newFile(true));
		for (int i = 0; i < lines.length; i++)
			enter(i, lines[i]);
	}

	/** Types the text into the line and presses Enter, then waits for the calculation. */
	public static void enter(int i, String text) throws Exception {
		// postActionEvent fires the field's action listeners as Enter would.
		edt(() -> {
			JTextField field = panel.getEqContainer().getEqPanels().get(i).getEqTextFieldCurrent();
			field.setText(text);
			field.postActionEvent();
		});
		// An empty result or "..." means the line is not calculated yet; waitIdle then lets any
		// further computing finish.
		waitFor(() -> {
			String r = panel.getEqContainer().getEqPanels().get(i).getEqResultTextField().getText();
			return !r.isEmpty() && !r.equals("...");
		});
		waitIdle();
	}

	public static void assertResult(int i, String expected) throws Exception {
		// Polls for up to 20 seconds and then asserts, so a timeout reports the last result shown
		// rather than just a timeout.
		long end = System.currentTimeMillis() + 20000;
		while (!expected.equals(result(i)) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(expected, result(i));
	}

	// ------------------------------------------------------------------ components

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
		// Searches depth first in component order and returns the first match; returns null when
		// nothing in the tree matches.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && p.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T t = find((Container) c, type, p);
				if (t != null)
					return t;
			}
		}
		// menus keep their items in a popup
		if (root instanceof JMenu)
			return find(((JMenu) root).getPopupMenu(), type, p);
		return null;
	}

	public static AbstractButton button(Container root, String text) {
		// Matches the exact button text; the first such button in component order wins.
		return edt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText())));
	}

	public static JMenuItem menuItem(String menu, String item) {
		return edt(() -> {
			// Searches only the first top-level menu with that text. Returns null if there is no
			// such menu or item.
			MenuBar bar = MenuBar.getInstance();
			for (int i = 0; i < bar.getMenuCount(); i++)
				if (menu.equals(bar.getMenu(i).getText()))
					return find(bar.getMenu(i), JMenuItem.class, m -> item.equals(m.getText()));
			return null;
		});
	}

	/** The components of the type, in the order they were added. */
	public static <T extends Component> List<T> all(Container root, Class<T> type) {
		// Depth-first order: a container comes before the components inside it.
		List<T> list = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				list.add(type.cast(c));
			if (c instanceof Container)
				list.addAll(all((Container) c, type));
		}
		return list;
	}

	/** An item of a shown popup menu. */
	public static JMenuItem popupItem(String text) {
		// Looks in every showing window, as a popup may open in a window of its own. The isShowing
		// test passes over items of popups that exist but are hidden.
		for (Window w : Window.getWindows())
			if (w.isShowing()) {
				JMenuItem item = find(w, JMenuItem.class, m -> m.isShowing() && text.equals(m.getText()));
				if (item != null)
					return item;
			}
		return null;
	}

	/** Waits for a shown dialog with the title and returns it. */
	public static JDialog dialog(String title) throws Exception {
		// The condition stores the dialog it found, since waitFor only learns true or false.
		AtomicReference<JDialog> found = new AtomicReference<JDialog>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					found.set((JDialog) w);
					return true;
				}
			return false;
		});
		return found.get();
	}

	/** Waits for a shown dialog that holds the message. */
	public static JDialog messageDialog(String message) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<JDialog>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()
						&& find((JDialog) w, JLabel.class, l -> message.equals(l.getText())) != null) {
					found.set((JDialog) w);
					return true;
				}
			return false;
		});
		return found.get();
	}

	/** Answers the shown dialog with the button. */
	public static void answer(String title, String buttonText) throws Exception {
		JDialog d = dialog(title);
		AbstractButton b = button(d, buttonText);
		edt(() -> b.doClick());
		// Waiting until the dialog is gone keeps the next step from finding it again.
		waitFor(() -> !d.isShowing());
	}
}
