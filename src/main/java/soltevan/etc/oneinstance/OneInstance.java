package soltevan.etc.oneinstance;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one running instance of a program per user: the first launch holds a lock file and listens
 * on a loopback port, a later launch sends its working directory and arguments there.
 */
public class OneInstance {

	/**
	 * Created lazily; access is guarded by getInstance's lock.
	 */
	private static OneInstance instance = null;

	/**
	 * Copy-on-write, since listeners are added from any thread while the event thread iterates
	 * them.
	 */
	private final List<OneInstanceListener> listeners = new CopyOnWriteArrayList<OneInstanceListener>();

	// Kept for the life of the program: the lock lasts as long as its channel stays open.
	private FileChannel lockChannel;
	private FileLock lock;
	private ServerSocket serverSocket;

	public static synchronized OneInstance getInstance() {
		if (instance == null) {
			instance = new OneInstance();
		}
		return instance;
	}

	private OneInstance() {
	}

	public void addListener(OneInstanceListener l) {
		listeners.add(l);
	}

	/**
	 * @return true if this is the first instance, which now listens for later launches; false if
	 *         a running instance took the arguments and answered that this launch should end
	 */
	public boolean register(Class<?> mainClass, String[] args) {
		try {
			File dir = getDirectory();
			dir.mkdirs();
			// One lock per main class and user. Characters outside the set become '_', so user "a
			// b" gives "…-a_b".
			String name = (mainClass.getName() + "-" + System.getProperty("user.name")).replaceAll("[^A-Za-z0-9._-]", "_");
			lockChannel = FileChannel.open(new File(dir, name + ".lock").toPath(), StandardOpenOption.CREATE,
					StandardOpenOption.WRITE);
			// tryLock does not wait. It returns null while another process holds the lock.
			lock = lockChannel.tryLock();
			File portFile = new File(dir, name + ".port");
			if (lock != null) {
				listen(portFile.toPath());
				return true;
			}
			// This launch holds nothing, so its channel is closed.
			lockChannel.close();
			// A missing or unreadable port file makes handOver throw. The catch then lets this
			// launch start as well.
			return handOver(portFile.toPath(), args);
		} catch (Exception e) {
			// Whatever fails here, the program still starts.
			e.printStackTrace();
			return true;
		}
	}

	private static File getDirectory() {
		String os = System.getProperty("os.name", "");
		if (os.startsWith("Windows") || os.startsWith("Mac")) {
			// the temporary folder is the user's own there
			return new File(System.getProperty("java.io.tmpdir"), "oneinstance");
		}
		// Elsewhere the folder is under ~/.cache in the user's home.
		return new File(System.getProperty("user.home"), ".cache" + File.separator + "oneinstance");
	}

	private void listen(Path portFile) throws IOException {
		// Port 0 picks any free port; only loopback connections are accepted.
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Written after binding, so the file holds the real port.
		Files.write(portFile, (serverSocket.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));

		Thread thread = new Thread("OneInstance") {
			public void run() {
				while (!serverSocket.isClosed()) {
					try (Socket socket = serverSocket.accept()) {
						// The wire format must mirror handOver: path, argument count, arguments,
						// then one boolean reply.
						DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
						File path = new File(in.readUTF());
						String[] newArgs = new String[in.readInt()];
						for (int i = 0; i < newArgs.length; i++) {
							newArgs[i] = in.readUTF();
						}

						boolean result = notifyListeners(path, newArgs);

						DataOutputStream out = new DataOutputStream(socket.getOutputStream());
						out.writeBoolean(result);
						out.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Daemon, so the listener never keeps the program alive.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Runs the listeners on the event thread, since they touch the user interface. The answer is
	 * true if any listener lets the new launch run; a failing listener gives false.
	 */
	private boolean notifyListeners(final File path, final String[] args) {
		// An array so the inner class can write it. Because of |=, every listener runs even after
		// one has said true.
		final boolean[] result = { false };
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					for (OneInstanceListener l : listeners) {
						result[0] |= l.newInstanceCreated(path, args);
					}
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
		return result[0];
	}

	/**
	 * Sends this launch's arguments to the instance holding the lock.
	 */
	private static boolean handOver(Path portFile, String[] args) throws IOException {
		int port = Integer.parseInt(Files.readAllLines(portFile, StandardCharsets.UTF_8).get(0).trim());
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// The working directory is sent so relative file arguments resolve where the user
			// launched.
			out.writeUTF(new File("").getAbsolutePath());
			out.writeInt(args.length);
			for (String arg : args) {
				out.writeUTF(arg);
			}
			out.flush();
			// Blocks until the running instance's listeners have finished and answered.
			return new DataInputStream(socket.getInputStream()).readBoolean();
		}
	}
}
