// A stand-in for the social network's share service: nothing is uploaded. Once the captured image
// has been written, the share page is opened in the browser, where the saved image can be posted.
package soltevan.grapher.util;

import java.io.File;

import soltevan.calculator.util.License;

public final class FacebookShare {

	// how long to wait for the capture to write the image
	private static final long TIMEOUT = 60000;
	private static final long POLL = 250;
	// the share still waiting for its image; a new share replaces it
	private static Thread waiting;

	private FacebookShare() {
	}

	/** Opens the share page once the capture has written a new image, waiting on a thread of its own. */
	public static void share(final File image) {
		// file times may be kept in whole seconds
		final long start = System.currentTimeMillis() / 1000 * 1000;
		// Interrupting ends the older waiter's sleep, and it returns without sharing.
		if (waiting != null)
			waiting.interrupt();
		waiting = new Thread("Share") {
			public void run() {
				long size = -1;
				try {
					// 60000 / 250 = 240 polls; after that it gives up silently.
					for (long waited = 0; waited < TIMEOUT; waited += POLL) {
						Thread.sleep(POLL);
						if (image.lastModified() >= start && image.length() > 0) {
							// The same size on two polls 250 ms apart is taken to mean the writing
							// has finished.
							if (image.length() == size) {
								System.out.println("Sharing " + image);
								License.showFacebook();
								return;
							}
							size = image.length();
						}
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		};
		waiting.start();
	}
}
