package soltevan.calculator.util;

import java.awt.Desktop;
import java.io.File;

import soltevan.calculator.MainApplication;
import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.MenuBar;

/**
 * The macOS application menu and Finder events, through the JDK's Desktop handlers. Used only
 * on macOS.
 */
public final class Mac {

	private Mac() {
	}

	/**
	 * Each handler is installed only where this JDK and system support its action. Otherwise the
	 * system default stays.
	 */
	public static void init() {
		Desktop desktop = Desktop.getDesktop();
		if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
			desktop.setAboutHandler(e -> MenuBar.showAbout());
		}
		if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
			desktop.setPreferencesHandler(e -> MainApplication.getInstance().showPreferences());
		}
		if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			// exit() is called on the user's behalf. The quit is then cancelled, so macOS never
			// ends the program by itself.
			desktop.setQuitHandler((e, response) -> {
				MainPanel.getInstance().exit();
				// still running: the exit did not happen
				response.cancelQuit();
			});
		}
		if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
			desktop.setOpenFileHandler(e -> {
				// The start-up thread then leaves the session file alone.
				MainApplication.isMacOpeningFile = true;
				for (File file : e.getFiles()) {
					MainPanel.getInstance().openFile(file);
				}
			});
		}
	}

	/**
	 * Falls back to raising the main window. Before that window exists, nothing happens.
	 */
	public static void bringToFront() {
		if (Desktop.getDesktop().isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) {
			Desktop.getDesktop().requestForeground(true);
		} else if (Util.getDialogOwnerAsJFrame() != null) {
			Util.getDialogOwnerAsJFrame().toFront();
		}
	}
}
