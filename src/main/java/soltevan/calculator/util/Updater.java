package soltevan.calculator.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Checks in the background whether the vendor offers a newer version. The version file on the
 * server holds "major.minor", e.g. "4.6".
 */
public final class Updater {

	/**
	 * Milliseconds. The limit applies both to connecting and to each read, so a stalled server
	 * cannot hold the thread long.
	 */
	private static final int TIMEOUT = 10000;

	private Updater() {
	}

	/**
	 * Returns at once; the check runs on a daemon thread and only when the user leaves the
	 * automatic update check on. A failed check is only printed.
	 */
	public static void download() {
		if (!Config.getInstance().isAutoUpdateCheck()) {
			System.out.println("Update check is off.");
			return;
		}
		final String url = License.serverURL(License.UPDATE_URL);
		Thread thread = new Thread("Updater") {
			public void run() {
				try {
					URLConnection connection = new URL(url).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					String latest;
					try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
						latest = in.readLine();
					}
					// No line at all counts as "". parse gives null for "", so no dialog is shown.
					latest = latest == null ? "" : latest.trim();
					System.out.println("Latest version: " + latest);

					if (isNewer(latest, License.version().toString())) {
						final String msg = "Version " + latest + " of " + License.productName() + " is available.\n"
								+ "You are using version " + License.version() + ".";
						// The dialog is built on the event thread, not on this check thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(Util.getDialogOwner(), msg, "New Version",
										JOptionPane.INFORMATION_MESSAGE);
							}
						});
					}
				} catch (Exception e) {
					System.out.println("Update check failed: " + e);
				}
			}
		};
		// Daemon, so a slow server never keeps the program from ending.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Compares "major.minor" texts; a text that is not a version is never newer.
	 */
	private static boolean isNewer(String latest, String current) {
		int[] l = parse(latest);
		int[] c = parse(current);
		if (l == null || c == null) {
			return false;
		}
		// Parts compare as numbers, so "4.10" is newer than "4.6" although it sorts lower as text.
		return l[0] > c[0] || (l[0] == c[0] && l[1] > c[1]);
	}

	/**
	 * "5" reads as 5.0 and "4.6.1" as 4.6. A part that is not digits, as in "" or "4.6-beta",
	 * gives null.
	 */
	private static int[] parse(String version) {
		String[] parts = version.trim().split("\\.");
		try {
			return new int[] { Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0 };
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
