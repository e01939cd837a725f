package soltevan.calculator.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;

/**
 * Copies everything printed to the console into a log file in the app data folder, which the
 * error report sends.
 */
public final class Log {

	private static File logFile = null;

	private Log() {
	}

	/**
	 * Needs the product name, so it runs after the License is initialised. A new file is started
	 * on each run; if it cannot be written, the console alone is kept.
	 */
	public static void init() {
		try {
			File file = new File(Util.getAppDataDir() + "log.txt");
			OutputStream out = new FileOutputStream(file);
			// Autoflush sends each println to the file at once.
			System.setOut(new PrintStream(new Tee(System.out, out), true));
			System.setErr(new PrintStream(new Tee(System.err, out), true));
			// Set only on success; null means there is no log file.
			logFile = file;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	static File getLogFile() {
		return logFile;
	}

	public static void printJavaProperties() {
		Runtime runtime = Runtime.getRuntime();
		System.out.println("Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
		System.out.println("VM: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
		System.out.println("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
				+ System.getProperty("os.arch") + " (" + System.getProperty("sun.arch.data.model") + "-bit)");
		System.out.println("Locale: " + Locale.getDefault());
		// Bytes to MB, truncated.
		System.out.println("Memory: " + runtime.maxMemory() / 1024 / 1024 + " MB max, " + runtime.totalMemory() / 1024 / 1024
				+ " MB total, " + runtime.freeMemory() / 1024 / 1024 + " MB free");
		System.out.println("Processors: " + runtime.availableProcessors());
	}

	/**
	 * Writes to the console stream and to the log file; System.out and System.err share the file.
	 */
	private static class Tee extends OutputStream {
		private final OutputStream console;
		private final OutputStream file;

		Tee(OutputStream console, OutputStream file) {
			this.console = console;
			this.file = file;
		}

		@Override
		public void write(int b) throws IOException {
			// The console is written outside the lock.
			console.write(b);
			// Both Tees share this stream; the lock keeps an out write and an err write from
			// interleaving in the file.
			synchronized (file) {
				file.write(b);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			console.write(b, off, len);
			synchronized (file) {
				file.write(b, off, len);
			}
		}

		@Override
		public void flush() throws IOException {
			console.flush();
			synchronized (file) {
				file.flush();
			}
		}
	}
}
