/*
 * A Java 3D Behavior woken on every frame that drains a static queue of DrawTask objects, filled
 * by GraphManager and by createDrawTasks. Each frame processStimulus takes one branch: run queued
 * tasks, build the tasks for a requested redraw, step running slider animations after their delay,
 * finish a draw on the second idle frame, or count idle frames and then slow the view. A frame
 * runs at most one major task together with the minor ones around it, which spreads long draws
 * over several frames. All state is static and shared between the frame callback and the public
 * static entry points.
 */
package soltevan.grapher.math;

import java.awt.EventQueue;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Queue;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnElapsedFrames;

import soltevan.calculator.gui.EquationContainer;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.util.Config;

public class GraphRenderer extends Behavior {

	/**
	 * FIFO, emptied entirely when any task cancels or throws.
	 */
	private static final Queue<DrawTask> tasks = new LinkedList<DrawTask>();

	/**
	 * nanoTime of the last slider step.
	 */
	private static long sliderRenderTime;
	/**
	 * Frames since the last draw work: frame 1 finishes the draw, and after 200 idle frames the
	 * renderer slows down unless the sheet is rotating.
	 */
	private static int renderCount = 0;
	/** Milliseconds between idle frames. */
	private static final long IDLE_FRAME_TIME = 250;
	private static boolean redraw = false;
	private static boolean isDrawing = false;
	private static boolean isSliderRunning = false;

	public static void refresh() {
		// From 0 the idle branches count to 1 on the next empty frame, and drawFinished runs on
		// the one after.
		renderCount = 0;
		wake();
	}

	public static void redraw() {
		redraw = true;
		wake();
	}

	/**
	 * Back to full frame rate after idling. Idle frames are only slowed down, not stopped: a
	 * renderer stopped between two frames keeps its GL context current and so holds the AWT lock,
	 * which freezes the whole window.
	 */
	private static void wake() {
		Sheet.getCanvas().getView().setMinimumFrameCycleTime(0);
		Sheet.getCanvas().startRenderer();
	}

	public static void addDrawTask(DrawTask task) {
		// Does not wake the renderer; the task runs on a later frame.
		tasks.add(task);
	}

	@Override
	public void initialize() {
		wakeupOn(new WakeupOnElapsedFrames(0));
	}

	@Override
	public void processStimulus(Enumeration criteria) {
		try {
			if (!tasks.isEmpty()) {
				executeOneDrawTask();
			} else if (redraw) {
				redraw = false;
				createDrawTasks();
				executeOneDrawTask();
			} else if (isSliderAnimationRunning()) {
				redraw = false;
				if (System.nanoTime() - sliderRenderTime >
						DrawAttributes.getSliderDelayValue() * 1000000000f) {
					animateSliders();
					createDrawTasks();
					while (!tasks.isEmpty())
						executeOneDrawTask();
					sliderRenderTime = System.nanoTime();
				}
			} else if (renderCount == 1) {
				renderCount++;
				drawFinished();
			} else if (renderCount < 200) {
				renderCount++;
			} else {
				// Rotation pins the count at 2, which keeps the full frame rate without calling
				// drawFinished again.
				if (GraphManager.getInstance().getCurrentSheet().isRotating()) renderCount = 2;
				else Sheet.getCanvas().getView().setMinimumFrameCycleTime(IDLE_FRAME_TIME);
			}
		} catch (Throwable e) {
			Util.reportError(e);
		} finally {
			// Re-armed even after an error; without a new wakeup the behavior would not be called
			// again.
			wakeupOn(new WakeupOnElapsedFrames(0));
		}
	}

	private boolean isSliderAnimationRunning() {
		isSliderRunning = false;
		try {
			for (EquationPanel ep : GraphManager.getInstance().getEqPanels()) {
				if (ep.getAnimButton().isSelected()) {
					isSliderRunning = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Turns off automatic cursor changes while any slider is animating.
		MainPanel.getInstance().setCursorAutoChange(!isSliderRunning);
		return isSliderRunning;
	}

	public static boolean isSliderRunning() {
		return isSliderRunning;
	}

	private void animateSliders() {
		try {
			for (EquationPanel ep : GraphManager.getInstance().getEqPanels()) {
				if (ep.getAnimButton().isSelected()) {
					Graph graph = GraphManager.getInstance().get(ep);
					DrawAttributes da = graph.getDrawAttributes();
					try {
						ep.animateSlider(da.getSliderStepsValue());
					} catch (Exception e) {
						// The failing panel's animation is switched off before rethrowing, so it
						// does not fail on every frame. Only ConcurrentModificationException is
						// swallowed here; other errors reach processStimulus.
						ep.getAnimButton().setSelected(false);
						throw e;
					}
				}
			}
		} catch (ConcurrentModificationException e1) {
			e1.printStackTrace();
		}
	}

	/** Executes only one major task and any number of non-major tasks */
	private void executeOneDrawTask() {
		boolean hasExecutedMajorTask = false;
		while (!tasks.isEmpty()) {
			// For a queue of minor, major A, minor, major B, this runs the first three and leaves
			// B for the next frame.
			if (tasks.peek().isMajor()) {
				if (hasExecutedMajorTask) break;
				else hasExecutedMajorTask = true;
			}
			executeOneTask(tasks.poll());
		}
		// Any draw work restarts the idle count.
		renderCount = 0;
	}

	private static void executeOneTask(DrawTask task) {
		try {
			task.run();
		} catch (CancelException e) {
			// A cancel or error drops every remaining task, and the draw is finished at once if
			// cursor changes are automatic.
			tasks.clear();
			if (MainPanel.getInstance().isCursorAutoChange()) drawFinished();
		} catch (Throwable e) {
			tasks.clear();
			if (MainPanel.getInstance().isCursorAutoChange()) drawFinished();
			Util.reportError(e);
		}
	}

	private static void createDrawTasks() {
		isDrawing = true;
		// a cancel() that came when no draw was running must not stop this newer one
		BigMath.clearCancel();
		final int event = MainPanel.getInstance().getEvent();
		final EquationPanel eqPanel = FunctionManager.getInstance().getCurrentEqPanel();
		final EquationContainer eqContainer = MainPanel.getInstance().getEqContainer();
		// The first task switches the draw button to Cancel and calculates; the event-specific
		// draws follow, and a final minor task refreshes results.
		addDrawTask(new DrawTask(false) {
			@Override
			public void run() {
				if (MainPanel.getInstance().isCursorAutoChange()) {
					MainPanel.getInstance().getDrawButton().setText("Cancel");
					MainPanel.getInstance().getRootPane().setDefaultButton(
							MainPanel.getInstance().getDrawButton());
				}
				// Error messages are generated only for event codes 2 and 5.
				GraphManager.getInstance().calculateAll(event == 2 || event == 5);
			}
		});
		// event codes as reported by MainPanel.getEvent()
		if (event == 1 || event == 7) {
			GraphManager.getInstance().draw(eqPanel, false);
		} else if (event == 2) {
			GraphManager.getInstance().draw(eqPanel, true);
			eqContainer.addEquationVariables(GraphManager.getInstance().getCurrentEqPanel());
		} else if (event == 3) {
			GraphManager.getInstance().drawAll(false, true);
			eqContainer.addEquationVariables();
		} else if (event == 4) {
			GraphManager.getInstance().drawAll(true, true);
		} else if (event == 5) {
			GraphManager.getInstance().drawAll(true, false);
			eqContainer.addEquationVariables(GraphManager.getInstance().getCurrentEqPanel());
		} else if (event == 8) {
			GraphManager.getInstance().drawAll(true, false);
		}
		if (MainPanel.getInstance().isCursorAutoChange()) {
			addDrawTask(new DrawTask(false) {
				@Override
				public void run() {
					MainPanel.getInstance().updateMainResult();
					MainPanel.getInstance().getKeyboard().updateVarList();
					MainPanel.getInstance().getTablePanel().setGraph(
							GraphManager.getInstance().getCurrentGraph());
				}
			});
		}
	}

	protected static void drawFinished() {
		isDrawing = false;
		// Acts only while the button reads Cancel, so after the label is restored, further calls
		// change nothing.
		if (MainPanel.getInstance().getDrawButton().getText().equals("Cancel")) {
			System.out.println("GraphRenderer.drawFinished()");
			updateEqPanels();
			MainPanel.getInstance().getDrawButton().setText(
					MainPanel.getInstance().getGo());
			MainPanel.getInstance().getRootPane().setDefaultButton(null);
			Runtime.getRuntime().gc();
			Config.getInstance().setLastRunSuccessful(true);
			if (Config.getInstance().isVideoCardError()) {
				Util.analyticsTrack("Error", "DriverUpdateSuccess");
				Config.getInstance().setVideoCardError(false);
			}
		}
	}

	public static boolean isDrawing() {
		return isDrawing;
	}

	protected static void updateEqPanels() {
		if (GraphManager.getInstance().getCurrentGraph() != null) {
			try {
				// Blocks the renderer thread until the event thread has updated the draw setup and
				// every panel that has a first equation.
				EventQueue.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						MainPanel.getInstance().getDrawSetup().setDrawAttributes(
								GraphManager.getInstance().getCurrentGraph().getDrawAttributes());
						for (EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()) {
							if (GraphManager.getInstance().get(
									eqPanel).getEquation(1) != null)
								MainPanel.getInstance().updateEqPanel(eqPanel);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
