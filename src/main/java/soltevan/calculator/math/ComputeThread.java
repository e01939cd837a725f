package soltevan.calculator.math;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import soltevan.calculator.util.Util;

/**
 * Runs compute() in the background, one at a time: a new thread supersedes the running one, which
 * is cancelled at its next BigMath.checkThread(), and waits for it to end. While it runs, the
 * owner shows the wait cursor and the button reads "Cancel" and cancels it.
 */
public abstract class ComputeThread extends Thread {

	/** Off until the program has finished starting up or loading a file. */
	private static boolean enabled = false;
	private static ComputeThread current = null;

	private final Component owner;
	private final JButton button;
	private final String buttonText;
	private ComputeThread previous = null;
	/**
	 * Set from the event thread or by a newer thread and read on this one, hence volatile.
	 */
	private volatile boolean cancelled = false;

	private final ActionListener cancelListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			cancelled = true;
		}
	};

	public ComputeThread(Component owner, JButton button, String buttonText) {
		super("Compute");
		setDaemon(true);
		this.owner = owner;
		this.button = button;
		this.buttonText = buttonText;
	}

	/**
	 * Runs on this thread.
	 */
	protected abstract void compute();

	/**
	 * Runs on the event thread after compute() has ended without being cancelled.
	 */
	protected void done() {
	}

	/**
	 * Starts t in place of the running thread, unless computing is disabled.
	 */
	public static synchronized void addNewThread(ComputeThread t) {
		if (!enabled) {
			return;
		}
		if (current != null) {
			// The old thread stops at its next check; the new one joins it first, so two
			// computations never overlap.
			current.cancelled = true;
			t.previous = current;
		}
		current = t;
		t.start();
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		ComputeThread.enabled = enabled;
	}

	/**
	 * @return whether there was a running thread to cancel
	 */
	static synchronized boolean cancelCurrent() {
		if (current == null) {
			return false;
		}
		current.cancelled = true;
		return true;
	}

	boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void run() {
		try {
			// Waits for the superseded thread, which also queues its button restore before this
			// one queues "Cancel", so the restore cannot undo it. Clearing the field drops the
			// reference to the ended thread.
			if (previous != null) {
				previous.join();
				previous = null;
			}
			// Superseded while waiting: end without showing "Cancel".
			if (cancelled) {
				return;
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					button.setText("Cancel");
					button.addActionListener(cancelListener);
				}
			});
			compute();
			// A result cancelled after compute() returned is not shown.
			if (!cancelled) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						done();
					}
				});
			}
		} catch (CancelException e) {
			// cancelled or superseded
		} catch (InterruptedException e) {
			// no longer wanted
		} catch (Throwable e) {
			Util.reportError(e);
		} finally {
			// A newer thread may already be current; only clear the slot if it is still this one.
			synchronized (ComputeThread.class) {
				if (current == this) {
					current = null;
				}
			}
			// Runs on every exit, including cancel and error. Removing a listener that was never
			// added does nothing.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					button.removeActionListener(cancelListener);
					button.setText(buttonText);
					owner.setCursor(Cursor.getDefaultCursor());
				}
			});
		}
	}
}
