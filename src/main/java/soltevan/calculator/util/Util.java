/*
 * Static helpers that share one set of user-interface state: the owner window for dialogs, the
 * splash screen, the tray icon, the number formatter and a reusable cancel dialog. Errors from any
 * thread go to a single modal dialog on the event thread. The cancel dialog is coordinated between
 * worker threads and the event thread through volatile flags. The number settings in Config drive
 * both the formatter and the separator characters that MathExpression parses with. Call
 * setDialogOwner before initGUI, because initGUI dereferences the owner's frame; the formatter is
 * built lazily on first use.
 */
package soltevan.calculator.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apfloat.Apfloat;

import soltevan.calculator.MainApplication;
import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.FeedbackDialog;
import soltevan.calculator.gui.SplashInterface;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;

/** Static helpers shared by the calculator and the grapher. */
public final class Util {

	/**
	 * Extra stack traces and prints; on with -Dsoltevan.debug=true.
	 */
	public static final boolean DEBUG = Boolean.getBoolean("soltevan.debug");

	/**
	 * Set by setDialogOwner; every dialog in this class is owned by it and centred on it.
	 */
	private static Component dialogOwner = null;
	private static SplashInterface splash = null;
	/**
	 * Read on any thread and cleared on the event thread, so it is volatile; while it is true,
	 * further errors only reach the console.
	 */
	private static volatile boolean errorShowing = false;
	private static boolean promptBeforeLoadingTempFile = false;
	private static boolean analyticsStarted = false;
	/**
	 * Non-null means tray mode: closing or minimizing the main window hides it instead of ending
	 * the program.
	 */
	private static TrayIcon trayIcon = null;

	/**
	 * Null until updateDecimalFormatter first runs; callers never get this instance itself, only
	 * clones from getFormatter.
	 */
	private static volatile DecimalFormat formatter = null;

	// The cancel dialog is built and shown on the event thread only.
	private static JDialog cancelDialog = null;
	private static JLabel cancelLabel = null;
	/**
	 * Queued event-thread tasks check this flag, so a close that arrives before the show task runs
	 * keeps the dialog hidden.
	 */
	private static volatile boolean cancelDialogWanted = false;
	/**
	 * The stream that Cancel closes; null means Cancel only hides the window.
	 */
	private static volatile Closeable cancelStream = null;
	/**
	 * True only after Cancel closed the stream, and reset by every show, so a worker whose read
	 * fails can ask whether the user caused it.
	 */
	private static volatile boolean cancelStreamClosed = false;

	private Util() {
	}

	//////////////////////////////////////////////
	//		      ERRORS AND DIALOGS
	//////////////////////////////////////////////

	public static void reportError(Throwable e) {
		// The stack trace goes to the console even when no dialog can be shown.
		e.printStackTrace();
		String msg = e.getMessage();
		// A message-less exception falls back to its class name, e.g. a bare NullPointerException
		// shows "java.lang.NullPointerException".
		if (msg == null || msg.isEmpty()) {
			msg = e.toString();
		}
		showError(msg);
	}

	public static void reportError(String msg) {
		System.err.println("Error: " + msg);
		showError(msg);
	}

	/** Shows the error and waits for the user; errors while one is shown are only printed. */
	private static void showError(final String msg) {
		// A headless run shows nothing; the caller has already printed the error.
		if (GraphicsEnvironment.isHeadless() || errorShowing) {
			return;
		}
		// Set before the dialog and cleared in the finally block, so a dialog that throws does not
		// block later errors.
		errorShowing = true;
		Runnable dialog = new Runnable() {
			public void run() {
				try {
					JOptionPane.showMessageDialog(getDialogOwner(), msg, "Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					errorShowing = false;
				}
			}
		};
		// On the event thread it runs directly, because invokeAndWait throws an Error when called
		// from that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			dialog.run();
		} else {
			try {
				// Blocks the calling worker until the user dismisses the dialog.
				SwingUtilities.invokeAndWait(dialog);
			} catch (InterruptedException | InvocationTargetException ex) {
				// The task's finally block may never have run after an interrupt, so the flag is
				// cleared here as well.
				errorShowing = false;
				ex.printStackTrace();
			}
		}
	}

	public static void showMessageDialog(int messageType, String msg) {
		JOptionPane.showMessageDialog(getDialogOwner(), msg, License.productName(), messageType);
	}

	public static void setDialogOwner(Component owner) {
		dialogOwner = owner;
	}

	/**
	 * The main window, or null before it exists.
	 */
	public static Component getDialogOwner() {
		return dialogOwner;
	}

	public static JFrame getDialogOwnerAsJFrame() {
		// A null owner passes through the cast and comes back as null.
		if (dialogOwner == null || dialogOwner instanceof JFrame) {
			return (JFrame)dialogOwner;
		}
		// Otherwise it returns the nearest JFrame that contains the owner, or null if there is
		// none.
		return (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, dialogOwner);
	}

	public static void centerizeDialog(Window window) {
		window.setLocationRelativeTo(getDialogOwner());
	}

	/** Sends the log file to the vendor as the feedback dialog posts its form. */
	public static void sendErrorLog() {
		Config config = Config.getInstance();
		String msg;
		int type;
		try {
			File logFile = Log.getLogFile();
			// Without a log file, a placeholder text is sent in its place.
			String log = logFile == null ? "(no log file)"
					: new String(Files.readAllBytes(logFile.toPath()), Charset.defaultCharset());

			Map<String, String> data = new LinkedHashMap<String, String>();
			data.put("email", config.getEmail());
			data.put("subject", License.productName() + " Error Log");
			data.put("body", "USER_ID:\t" + config.getUserID(false) + "\n\n" + log);

			String reply = new FeedbackDialog().submitForm(License.serverURL(FeedbackDialog.FORMMAIL_URL), data);
			// Only a reply that contains this marker counts as success; any other reply is shown
			// to the user as it came.
			if (reply.contains("soltevan success.")) {
				msg = "The error report was sent. Thank you!";
				type = JOptionPane.INFORMATION_MESSAGE;
			} else {
				msg = "The error report could not be sent:\n\n" + reply;
				type = JOptionPane.ERROR_MESSAGE;
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg = "The error report could not be sent:\n\n" + e;
			type = JOptionPane.ERROR_MESSAGE;
		}
		System.out.println(msg);
		// Every outcome is both printed and shown, including the exception that ended the attempt.
		JOptionPane.showMessageDialog(getDialogOwner(), msg, License.productName(), type);
	}

	//////////////////////////////////////////////
	//		        CANCEL DIALOG
	//////////////////////////////////////////////

	public static void showCancelDialog(String msg) {
		showCancelDialog(msg, null);
	}

	/** Shows a window whose Cancel closes the given stream; returns at once. */
	public static void showCancelDialog(final String msg, Closeable in) {
		// These fields are set before the headless check, so a worker sees consistent flags even
		// when no window exists.
		cancelStream = in;
		cancelStreamClosed = false;
		cancelDialogWanted = true;
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		// The dialog itself is built on the event thread, so this method may be called from a
		// worker and returns at once.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// closed again before the event thread came to it
				if (!cancelDialogWanted) {
					return;
				}
				// Built once and reused; later calls only change the label and show the dialog
				// again.
				if (cancelDialog == null) {
					cancelDialog = new JDialog(getDialogOwnerAsJFrame(), License.productName());
					// The window's close button does nothing; only Cancel or closeCancelDialog
					// hides the dialog.
					cancelDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					cancelLabel = new JLabel();
					JProgressBar progressBar = new JProgressBar();
					progressBar.setIndeterminate(true);
					JButton cancelButton = new JButton("Cancel");
					cancelButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// The volatile field is read once into a local, so a concurrent
							// closeCancelDialog that nulls it cannot slip in between the check and
							// the close.
							Closeable stream = cancelStream;
							if (stream != null) {
								// Set before close, so a worker woken by the closed stream already
								// sees the flag.
								cancelStreamClosed = true;
								try {
									stream.close();
								} catch (IOException ex) {
									ex.printStackTrace();
								}
							}
							cancelDialogWanted = false;
							cancelDialog.setVisible(false);
						}
					});
					JPanel panel = new JPanel(new BorderLayout(5, 5));
					panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
					panel.add(cancelLabel, BorderLayout.NORTH);
					panel.add(progressBar, BorderLayout.CENTER);
					panel.add(cancelButton, BorderLayout.EAST);
					cancelDialog.setContentPane(panel);
				}
				// e.g. "Downloading" becomes "Downloading...".
				cancelLabel.setText(msg + "...");
				// Packed after the text is set, so the window fits the new message.
				cancelDialog.pack();
				cancelDialog.setLocationRelativeTo(getDialogOwner());
				cancelDialog.setVisible(true);
			}
		});
	}

	public static void closeCancelDialog() {
		cancelDialogWanted = false;
		// The stream is dropped so that a later Cancel cannot close a stream the worker has
		// already finished with.
		cancelStream = null;
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// If a new show call came after this close was queued, the flag is true again and
				// the dialog stays visible.
				if (cancelDialog != null && !cancelDialogWanted) {
					cancelDialog.setVisible(false);
				}
			}
		});
	}

	public static boolean isCancelDialogStreamClosed() {
		return cancelStreamClosed;
	}

	//////////////////////////////////////////////
	//		           START-UP
	//////////////////////////////////////////////

	public static void setSplash(SplashInterface s) {
		splash = s;
	}

	public static void progress(String s) {
		// Before a splash screen is set, or after it is cleared, progress goes to the console.
		if (splash != null) {
			splash.progress(s);
		} else {
			System.out.println(s);
		}
	}

	public static void setPromptBeforeLoadingTempFile(boolean b) {
		promptBeforeLoadingTempFile = b;
	}

	public static boolean isPromptBeforeLoadingTempFile() {
		return promptBeforeLoadingTempFile;
	}

	/** Gives the main window its stored size, place and state and its close action. */
	public static void initGUI() {
		// Precondition: the dialog owner is set and is, or lies inside, a JFrame; otherwise the
		// next line throws a NullPointerException.
		final JFrame frame = getDialogOwnerAsJFrame();
		Config config = Config.getInstance();
		frame.setSize(config.getWindowSize());
		frame.setLocation(config.getWindowLocation());
		// The state is applied after size and location, so a maximized window keeps its stored
		// normal bounds.
		frame.setExtendedState(config.getWindowState());

		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// In tray mode the close button only hides the window, and the program keeps
				// running behind the tray icon.
				if (trayIcon != null) {
					frame.setVisible(false);
				} else {
					MainPanel.getInstance().exit();
				}
			}

			public void windowIconified(WindowEvent e) {
				// tray only: the minimized window leaves the taskbar
				if (trayIcon != null && Config.getInstance().getTaskbar() == 1) {
					frame.setVisible(false);
					// The ICONIFIED bit is cleared so that the window comes back unminimized when
					// it is reopened from the tray.
					frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
				}
			}
		});
	}

	/** Saves the session if the program ends without its exit. */
	public static void addShutdownThread() {
		// The hook runs on every end of the virtual machine, including a normal exit, so the
		// checks below decide whether to save.
		Runtime.getRuntime().addShutdownHook(new Thread("Shutdown") {
			public void run() {
				Component owner = getDialogOwner();
				// The session is saved only while the window is showing, the last run is not
				// marked successful and no file is being loaded.
				if (owner != null && owner.isShowing() && !Config.getInstance().isLastRunSuccessful()
						&& !MainPanel.getInstance().isFileLoading()) {
					System.out.println("Saving the session before shutdown...");
					MainPanel.getInstance().saveTempFile();
				}
			}
		});
	}

	//////////////////////////////////////////////
	//		        FILES, LOCALE
	//////////////////////////////////////////////

	/** This product's folder under the user's home, ending with a separator. */
	public static String getAppDataDir() {
		String home = System.getProperty("user.home");
		File base;
		// On Windows without APPDATA set, the folder falls to the ~/.local/share branch, like
		// other systems.
		if (License.isWinOS() && System.getenv("APPDATA") != null) {
			base = new File(System.getenv("APPDATA"));
		} else if (License.isMacOS()) {
			base = new File(home, "Library" + File.separator + "Application Support");
		} else {
			base = new File(home, ".local" + File.separator + "share");
		}
		File dir = new File(base, License.productName());
		// The result of mkdirs is ignored, so the path is returned even if the folder could not be
		// made.
		dir.mkdirs();
		return dir.getPath() + File.separator;
	}

	/**
	 * Reads back an object written by saveObject.
	 */
	public static Object loadObject(File file) throws IOException, ClassNotFoundException {
		// Unlike saveObject, failures go to the caller; the stream is closed either way.
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			return in.readObject();
		}
	}

	/**
	 * Serializes the object to the file; errors are reported to the user.
	 */
	public static void saveObject(Object object, File file) {
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeObject(object);
		} catch (IOException e) {
			// Failures are shown to the user and swallowed, so the caller cannot tell that the
			// write failed.
			reportError(e);
		}
	}

	/**
	 * The system's locale, whatever language the program was switched to since.
	 */
	public static Locale getDefaultLocale() {
		// Built from the properties fixed at start-up, so a later Locale.setDefault does not
		// change the result.
		return new Locale(System.getProperty("user.language", ""), System.getProperty("user.country", ""),
				System.getProperty("user.variant", ""));
	}

	//////////////////////////////////////////////
	//		           NUMBERS
	//////////////////////////////////////////////

	/** Rebuilds the number format and the parser's decimal mark from the locale or the chosen format. */
	public static void updateDecimalFormatter() {
		// Starts from the default locale's symbols; settings 0 to 3 override both separators, and
		// any other value keeps the locale's own.
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
		switch (Config.getInstance().getNumberFormat()) {
			case 0:
				symbols.setDecimalSeparator('.');
				symbols.setGroupingSeparator(',');
				break;
			case 1:
				symbols.setDecimalSeparator('.');
				// A non-breaking space, so grouped digits stay on one line.
				symbols.setGroupingSeparator('\u00a0');
				break;
			case 2:
				symbols.setDecimalSeparator(',');
				symbols.setGroupingSeparator('\u00a0');
				break;
			case 3:
				symbols.setDecimalSeparator(',');
				symbols.setGroupingSeparator('.');
				break;
			default:
				break;
		}
		// "E" matches the exponent that roundCalResult writes and the upper-casing in parseNumber.
		symbols.setExponentSeparator("E");
		// The parser must hand back a BigDecimal only; its NaN and infinity would come back as
		// Double, so they get symbols no text holds.
		symbols.setNaN("\uffff");
		symbols.setInfinity("\uffff");

		// With BigDecimal parsing on, a successful parse returns a BigDecimal. With grouping off,
		// parsing stops at a grouping mark, so "1,000" under setting 0 is not read as a whole.
		DecimalFormat df = new DecimalFormat("0.#", symbols);
		df.setParseBigDecimal(true);
		df.setGroupingUsed(false);
		formatter = df;

		MathExpression.DECIMAL_CHAR = symbols.getDecimalSeparator();
		MathExpression.GROUP_CHAR = symbols.getGroupingSeparator();
		// When the decimal mark is a comma, function arguments are split by ';' instead; e.g.
		// setting 2 gives decimal ',' and parameter ';'.
		MathExpression.PARAMETER_COMMA_CHAR = symbols.getDecimalSeparator() == ',' ? ';' : ',';
	}

	/**
	 * A copy for the caller alone, since a DecimalFormat must not be shared between threads.
	 */
	public static DecimalFormat getFormatter() {
		// Two threads may both build the formatter here; each builds it from the same settings.
		if (formatter == null) {
			updateDecimalFormatter();
		}
		// The clone is what makes this call usable from any thread.
		return (DecimalFormat)formatter.clone();
	}

	/** A result rounded and formatted as the number settings say. */
	public static String roundCalResult(Number n) {
		if (n instanceof Double || n instanceof Float) {
			double d = n.doubleValue();
			// NaN and infinities come back as Java's own text, e.g. "NaN" or "Infinity".
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return Double.toString(d);
			}
		}
		Config config = Config.getInstance();
		// fractions and numbers in another radix than 10 show themselves
		if ((config.isFraction() && !(n instanceof Double || n instanceof Float)) || (n instanceof Apfloat && ((Apfloat) n).radix() != 10)) {
			return Evaluator.getInstance().getMath().toString(n);
		}

		MathContext mc = config.getMathContext();
		// Precision is capped at the digits the type really holds, e.g. 0.1+0.2 as a double,
		// 0.30000000000000004, rounds to 0.300000000000000 at 15 digits and is then shown as 0.3.
		if (n instanceof Float) {
			mc = new MathContext(Math.min(mc.getPrecision(), 7));
		} else if (n instanceof Double) {
			mc = new MathContext(Math.min(mc.getPrecision(), 15));
		}
		BigDecimal value = toBigDecimal(n).round(mc);

		int places = config.isLimitDecimalPlaces() ? config.getDecimalPlaces() : -1;
		boolean fix = config.isLimitDecimalPlaces() && config.isFixDecimalPlaces();
		// The decimal exponent of the first digit: 12345.6 has precision 6 and scale 1, giving 4;
		// 0.00123 has precision 3 and scale 5, giving -3.
		int exponent = value.signum() == 0 ? 0 : value.precision() - value.scale() - 1;
		int scientific = config.getShowScientific();

		// Setting 2 always uses scientific form; setting 1 uses it only when the exponent's
		// magnitude reaches the configured limit.
		if (scientific == 2 || (scientific == 1 && Math.abs(exponent) >= config.getScientificMaxE())) {
			// Shifting the point by the exponent leaves one leading digit, e.g. 12345.6 with
			// exponent 4 gives 1.23456.
			BigDecimal mantissa = toDecimalPlaces(value.movePointLeft(exponent), places, fix);
			// rounding may carry 9.99 up to 10
			if (mantissa.abs().compareTo(BigDecimal.TEN) >= 0) {
				exponent++;
				// e.g. 9.996 with 2 places rounds to 10, so the exponent becomes 1 and 0.9996
				// rounds to 1, which gives "1E1".
				mantissa = toDecimalPlaces(value.movePointLeft(exponent), places, fix);
			}
			return format(mantissa) + "E" + exponent;
		}
		return format(toDecimalPlaces(value, places, fix));
	}

	private static BigDecimal toBigDecimal(Number n) {
		// Exact conversions come first; only other types go through their text.
		if (n instanceof BigDecimal) {
			return (BigDecimal)n;
		}
		if (n instanceof BigInteger) {
			return new BigDecimal((BigInteger)n);
		}
		try {
			// Float, Double and apfloat print texts BigDecimal reads, e.g. "1.0E10" and "1.5e10"
			return new BigDecimal(n.toString());
		} catch (NumberFormatException e) {
			try {
				// The math library converts first; a plain double is the last resort and may lose
				// digits.
				return Evaluator.getInstance().getMath().toBigDecimal(n);
			} catch (RuntimeException e1) {
				return BigDecimal.valueOf(n.doubleValue());
			}
		}
	}

	/** Rounds to at most the given places and drops trailing zeros, or pads them when fixed. */
	private static BigDecimal toDecimalPlaces(BigDecimal value, int places, boolean fix) {
		// -1 places means no limit; HALF_UP rounds 2.345 to 2.35 at 2 places.
		if (places >= 0 && value.scale() > places) {
			value = value.setScale(places, RoundingMode.HALF_UP);
		}
		value = value.stripTrailingZeros();
		// stripTrailingZeros turns 1200 into 1.2E+3 with scale -2; setting the scale back to 0
		// keeps whole numbers at zero places before any padding.
		if (value.scale() < 0) {
			value = value.setScale(0);
		}
		// Fixed places pad with zeros, e.g. 1.5 with 3 places becomes 1.500.
		if (fix && value.scale() < places) {
			value = value.setScale(places);
		}
		return value;
	}

	/** Plain digits with the number format's decimal mark, without grouping. */
	private static String format(BigDecimal value) {
		// toPlainString never writes an exponent; only the '.' is swapped, e.g. 1234.5 becomes
		// "1234,5" under setting 2.
		return value.toPlainString().replace('.', getFormatter().getDecimalFormatSymbols().getDecimalSeparator());
	}

	/** A number of the math library in use; NumberFormatException if the text is not one. */
	public static Number createNumber(String s) {
		BigDecimal value = parseNumber(s);
		if (value == null) {
			throw new NumberFormatException("Invalid number: " + s);
		}
		// The math library builds its own number type from the exact decimal value.
		return Evaluator.getInstance().getMath().createNumber(value);
	}

	/**
	 * True if the text is one number and nothing else.
	 */
	public static boolean isNumeric(String s) {
		return parseNumber(s) != null;
	}

	/** Reads the text with the number format, else with '.'; null if it is not one number. */
	private static BigDecimal parseNumber(String s) {
		// Upper-casing lets "1.5e3" match the "E" exponent separator.
		String text = s.trim().toUpperCase();
		ParsePosition pos = new ParsePosition(0);
		Number n = getFormatter().parse(text, pos);
		// Accepted only if the whole text was consumed; "1.5x" stops early and falls through to
		// the next attempt.
		if (n instanceof BigDecimal && pos.getIndex() == text.length()) {
			return (BigDecimal)n;
		}
		try {
			// The fallback reads '.' as the decimal mark, so "1.5" is still a number when the
			// format's mark is ','.
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	//////////////////////////////////////////////
	//		      SYSTEM INTEGRATION
	//////////////////////////////////////////////

	/** Shows or removes the tray icon as Config's taskbar setting says. */
	public static void processTaskbarIcon() throws Exception {
		// Setting 0 removes any icon; every other value needs a tray, and the exception lets the
		// caller report that it is missing.
		if (Config.getInstance().getTaskbar() == 0) {
			if (trayIcon != null) {
				SystemTray.getSystemTray().remove(trayIcon);
				trayIcon = null;
			}
			return;
		}
		if (!SystemTray.isSupported()) {
			throw new Exception("The system tray is not available on this system.");
		}
		// The icon is made once; later calls with an icon already present change nothing.
		if (trayIcon == null) {
			ActionListener open = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MainApplication.getInstance().showAndBringToFront();
				}
			};
			PopupMenu menu = new PopupMenu();
			MenuItem openItem = new MenuItem("Open " + License.productName());
			openItem.addActionListener(open);
			menu.add(openItem);
			MenuItem exitItem = new MenuItem("Exit");
			exitItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MainPanel.getInstance().exit();
				}
			});
			menu.add(exitItem);

			Image image = getDialogOwnerAsJFrame() == null ? null : getDialogOwnerAsJFrame().getIconImage();
			if (image == null) {
				// A blank transparent image is used because the TrayIcon constructor rejects a
				// null image.
				image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			}
			TrayIcon icon = new TrayIcon(image, License.productName(), menu);
			icon.setImageAutoSize(true);
			// The icon's own action, which is platform dependent, opens the window just as the
			// menu item does.
			icon.addActionListener(open);
			SystemTray.getSystemTray().add(icon);
			trayIcon = icon;
		}
	}

	/** Makes the program start at log-in with -autostart, or no longer, as Config says. */
	public static void processStartup() throws Exception {
		String home = System.getProperty("user.home");
		String name = License.executableName();

		List<String> command = new ArrayList<String>();
		// Rebuilds the current launch: the same Java binary (javaw on Windows, which has no
		// console), the same JVM options, classpath and main class, plus -autostart.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ (License.isWinOS() ? "javaw.exe" : "java"));
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(MainApplication.getInstance().getClass().getName());
		command.add("-autostart");

		File file;
		StringBuilder text = new StringBuilder();
		if (License.isWinOS()) {
			file = new File(System.getenv("APPDATA"), "Microsoft\\Windows\\Start Menu\\Programs\\Startup\\" + name + ".cmd");
			// The empty quoted title keeps start from taking the quoted program path as the window
			// title.
			text.append("@start \"\"");
			for (String arg : command) {
				text.append(" \"").append(arg).append('"');
			}
			text.append("\r\n");
		} else if (License.isMacOS()) {
			file = new File(home, "Library/LaunchAgents/" + name + ".plist");
			text.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			text.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
			text.append("<plist version=\"1.0\"><dict>\n<key>Label</key><string>").append(name).append("</string>\n");
			text.append("<key>ProgramArguments</key><array>\n");
			for (String arg : command) {
				// Ampersands and '<' are escaped so that paths stay valid XML.
				text.append("<string>").append(arg.replace("&", "&amp;").replace("<", "&lt;")).append("</string>\n");
			}
			text.append("</array>\n<key>RunAtLoad</key><true/>\n</dict></plist>\n");
		} else {
			file = new File(home, ".config/autostart/" + name + ".desktop");
			text.append("[Desktop Entry]\nType=Application\nName=").append(License.productName()).append("\nExec=");
			for (String arg : command) {
				// Backslashes, quotes and dollar signs are escaped inside each quoted argument of
				// the Exec line.
				text.append('"').append(arg.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")).append("\" ");
			}
			text.append("\n");
		}

		// Turning autostart on overwrites any earlier file; turning it off deletes the file, and a
		// missing file is not an error.
		if (Config.getInstance().isAutoStart()) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			Files.deleteIfExists(file.toPath());
		}
	}

	public static void resetAllSettings() {
		int x = JOptionPane.showConfirmDialog(getDialogOwner(), "Reset all settings to their defaults?",
				License.productName(), JOptionPane.YES_NO_OPTION);
		if (x != JOptionPane.YES_OPTION) {
			return;
		}
		Config.getInstance().resetToDefault();
		// The formatter is rebuilt before the panels refresh, because they read the new
		// separators.
		updateDecimalFormatter();
		MainPanel.getInstance().getDecimalPanel().updateGUI();
		MainPanel.getInstance().getOnTopToggleButton().setSelected(Config.getInstance().isAlwaysOnTop());
		MainPanel.getInstance().refresh();
		JOptionPane.showMessageDialog(getDialogOwner(), "All settings are reset.\nSome of them take effect when "
				+ License.productName() + " starts again.", License.productName(), JOptionPane.INFORMATION_MESSAGE);
	}

	//////////////////////////////////////////////
	//		          ANALYTICS
	//////////////////////////////////////////////

	/**
	 * Analytics stay on this machine: events are only printed to the console and the log.
	 */
	public static void analyticsInit() {
		if (!analyticsStarted) {
			// The flag lets only the first call print the notice.
			analyticsStarted = true;
			System.out.println("Analytics: events are logged locally only.");
		}
	}

	public static void analyticsTrack(String category, String action) {
		analyticsTrack(category, action, true);
	}

	/**
	 * The event flag has no effect; every call only prints.
	 */
	public static void analyticsTrack(String category, String action, boolean event) {
		System.out.println("Analytics: " + category + " / " + action);
	}

	//////////////////////////////////////////////
	//		        SWING HELPERS
	//////////////////////////////////////////////

	/**
	 * Enables or disables the component and everything inside it.
	 */
	public static void enable(Component c, boolean b) {
		c.setEnabled(b);
		if (c instanceof Container) {
			for (Component child : ((Container)c).getComponents()) {
				// Recurses through every nested container.
				enable(child, b);
			}
		}
	}

	/** Sets focusability of the component and its children, except text fields. */
	public static void setFocusable(Component c, boolean b) {
		if (c instanceof JTextComponent) {
			// A text component and anything inside it keep their focusability.
			return;
		}
		c.setFocusable(b);
		if (c instanceof Container) {
			for (Component child : ((Container)c).getComponents()) {
				setFocusable(child, b);
			}
		}
	}

	/**
	 * Keeps a layout from stretching the combo box beyond its preferred size.
	 */
	public static void adjustComboBoxMaxSize(JComboBox<?> comboBox) {
		comboBox.setMaximumSize(comboBox.getPreferredSize());
	}

	/**
	 * Gives the button the size of the reference button, or only its height.
	 */
	public static void resizeButton(AbstractButton button, AbstractButton reference, boolean heightOnly) {
		// This is the reference's current size, which stays 0x0 until the reference has been laid
		// out.
		Dimension d = reference.getSize();
		if (heightOnly) {
			d = new Dimension(button.getPreferredSize().width, d.height);
		}
		// Preferred, minimum and maximum are all set, so no layout can stretch or shrink the
		// button.
		button.setPreferredSize(d);
		button.setMinimumSize(d);
		button.setMaximumSize(d);
		button.revalidate();
	}

	/**
	 * Selects the whole text when the field gains focus, so typing replaces it.
	 */
	public static void applySelectOnFocus(final JTextComponent text) {
		text.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Deferred so that it runs after the focus event has been fully handled.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						text.selectAll();
					}
				});
			}
		});
	}

	/** Runs the change with the combo box's action listeners taken off. */
	public static void doWithoutTriggeringListeners(JComboBox<?> comboBox, Runnable r) {
		// The listeners are taken as an array first, so exactly these are put back afterwards.
		ActionListener[] listeners = comboBox.getActionListeners();
		for (ActionListener l : listeners) {
			comboBox.removeActionListener(l);
		}
		try {
			r.run();
		} finally {
			for (ActionListener l : listeners) {
				comboBox.addActionListener(l);
			}
		}
	}
}
