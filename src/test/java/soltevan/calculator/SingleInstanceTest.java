/*
 * Tests the single-instance start-up across processes. launch starts Launch in a new headless JVM
 * with its own home folder. A first child registers and is killed, and the test JVM then registers
 * under that same home. A second child, given a file name, must hand the name to the test JVM's
 * listener, print Already running and exit without printing Still running.
 */
package soltevan.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import soltevan.calculator.util.Config;
import soltevan.etc.oneinstance.OneInstance;
import soltevan.etc.oneinstance.OneInstanceListener;

public class SingleInstanceTest {

	/**
	 * Started as its own process: "first" holds the registration until it is killed, "second"
	 * is a launch of the program going through MainApplication's own check.
	 */
	public static class Launch {
		public static void main(String[] args) throws Exception {
			if (args[0].equals("first")) {
				System.out.println(OneInstance.getInstance().register(MainApplication.class, new String[0]));
				// Holds the registration until the test kills it, which happens as soon as the
				// test has read the printed result.
				Thread.sleep(60000);
			} else {
				Config.init();
				// Reaching the next line means the check let this launch keep running.
				MainApplication.checkSingleInstance(MainApplication.class, Arrays.copyOfRange(args, 1, args.length));
				System.out.println("Still running");
			}
		}
	}

	private static Process launch(File home, String... args) throws Exception {
		// Uses the same Java and class path as this JVM, with user.home and the preference root
		// inside the given folder.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Duser.home=" + home, "-Djava.util.prefs.userRoot=" + new File(home, "prefs"),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Launch.class.getName()));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so both are read as one stream.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	// A first instance that crashed leaves its files but not its lock, so the next start runs;
	// a second launch then hands its file to that running instance and exits.
	@Test(timeout = 60000)
	public void secondLaunchHandsItsFileToTheFirst() throws Exception {
		File home = Files.createTempDirectory("oneinstance").toFile();

		Process crashed = launch(home, "first");
		// The first printed line is register's result; true means the child got the registration.
		assertEquals("true", new BufferedReader(new InputStreamReader(crashed.getInputStream())).readLine());
		crashed.destroyForcibly().waitFor();

		final List<String> received = new CopyOnWriteArrayList<String>();
		OneInstance oi = OneInstance.getInstance();
		oi.addListener(new OneInstanceListener() {
			public boolean newInstanceCreated(File path, String[] args) {
				received.addAll(Arrays.asList(args));
				return false;
			}
		});
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			assertTrue(oi.register(MainApplication.class, new String[0]));
		} finally {
			System.setProperty("user.home", userHome);
		}

		Process second = launch(home, "second", "sample.smc");
		// readAllBytes returns once the child closes its output, that is, when the child ends.
		String output = new String(second.getInputStream().readAllBytes());
		assertEquals(0, second.waitFor());
		assertTrue(output, output.contains("Already running"));
		assertFalse(output, output.contains("Still running"));
		assertEquals(Arrays.asList("sample.smc"), received);
	}
}
