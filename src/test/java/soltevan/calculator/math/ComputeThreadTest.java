package soltevan.calculator.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.EventQueue;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.Test;

public class ComputeThreadTest {

	/** A computation that only ends when it is cancelled. */
	static class Endless extends ComputeThread {
		volatile boolean done = false;

		Endless(JButton button) {
			super(new JPanel(), button, "Go");
		}

		@Override
		protected void compute() {
			while (true) {
				BigMath.checkThread();
			}
		}

		@Override
		protected void done() {
			done = true;
		}
	}

	// A new computation supersedes the running one, and Cancel stops it: neither reports done,
	// and the button gets its text back.
	@Test
	public void newComputationAndCancelStopTheRunningOne() throws Exception {
		ComputeThread.setEnabled(true);
		JButton button = new JButton("Go");
		Endless first = new Endless(button);
		Endless second = new Endless(button);
		ComputeThread.addNewThread(first);
		ComputeThread.addNewThread(second);
		first.join(5000);
		assertFalse(first.isAlive());

		BigMath.cancel();
		second.join(5000);
		assertFalse(second.isAlive());
		EventQueue.invokeAndWait(() -> { });
		assertFalse(first.done || second.done);
		assertEquals("Go", button.getText());
	}
}
