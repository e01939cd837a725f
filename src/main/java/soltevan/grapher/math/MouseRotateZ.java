package soltevan.grapher.math;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOnBehaviorPost;
import javax.vecmath.Vector3d;

import com.sun.j3d.utils.behaviors.mouse.MouseBehavior;
import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;

/**
 * Turns the transform group about its z axis while the left button is dragged sideways, like a
 * turntable. The gesture is the one MouseRotate reacts to: no meta or alt key, which belong to
 * translate and zoom. The translation of the transform is kept.
 */
public class MouseRotateZ extends MouseBehavior {

	/**
	 * By default a 100-pixel drag turns the group 3 radians, about 172 degrees.
	 */
	private double factor = .03;
	private MouseBehaviorCallback callback = null;
	private final Transform3D rotation = new Transform3D();
	private final Vector3d translation = new Vector3d();

	public MouseRotateZ(TransformGroup transformGroup) {
		super(transformGroup);
	}

	/**
	 * @param factor radians turned per pixel of horizontal drag
	 */
	public void setFactor(double factor) {
		this.factor = factor;
	}

	public void setupCallback(MouseBehaviorCallback callback) {
		this.callback = callback;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void processStimulus(Enumeration criteria) {
		while (criteria.hasMoreElements()) {
			WakeupCriterion wakeup = (WakeupCriterion) criteria.nextElement();
			if (wakeup instanceof WakeupOnAWTEvent) {
				AWTEvent[] events = ((WakeupOnAWTEvent) wakeup).getAWTEvent();
				// Only the last event of the batch is used; earlier ones in the same wakeup are
				// dropped.
				if (events.length > 0)
					doProcess((MouseEvent) events[events.length - 1]);
			} else if (wakeup instanceof WakeupOnBehaviorPost) {
				// Events queued by the listener are handled in order; a run of drags is merged
				// into its last one.
				while (true) {
					MouseEvent evt;
					// The queue is filled from the listener's thread, so it is only read under its
					// lock.
					synchronized (mouseq) {
						if (mouseq.isEmpty())
							break;
						evt = (MouseEvent) mouseq.remove(0);
						while (evt.getID() == MouseEvent.MOUSE_DRAGGED && !mouseq.isEmpty()
								&& ((MouseEvent) mouseq.get(0)).getID() == MouseEvent.MOUSE_DRAGGED)
							evt = (MouseEvent) mouseq.remove(0);
					}
					doProcess(evt);
				}
			}
		}
		// Re-arms the behavior; without this it would never run again.
		wakeupOn(mouseCriterion);
	}

	private void doProcess(MouseEvent evt) {
		processMouseEvent(evt);
		// With MANUAL_WAKEUP the behavior's wakeUp flag decides whether events are handled,
		// otherwise a held button does.
		boolean manual = (flags & MANUAL_WAKEUP) != 0;
		if (!(manual ? wakeUp : buttonPress))
			return;

		int id = evt.getID();
		if (id == MouseEvent.MOUSE_DRAGGED && !evt.isMetaDown() && !evt.isAltDown()) {
			x = evt.getX();
			// The first drag after a reset only records x, so the group does not jump.
			if (!reset) {
				rotation.rotZ((x - x_last) * factor);

				transformGroup.getTransform(currXform);
				currXform.get(translation);
				// Translation is removed before rotating and restored afterwards. The rotation is
				// multiplied in front, so the group turns in place about the parent's z axis.
				currXform.setTranslation(new Vector3d());
				currXform.mul(rotation, currXform);
				currXform.setTranslation(translation);
				transformGroup.setTransform(currXform);

				if (callback != null)
					callback.transformChanged(MouseBehaviorCallback.ROTATE, currXform);
			} else {
				reset = false;
			}
			x_last = x;
		} else if (id == MouseEvent.MOUSE_PRESSED) {
			// Drags then measure from where the button went down.
			x_last = evt.getX();
		}
	}

}
