package soltevan.grapher.math;

import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Node;
import javax.media.j3d.NodeReferenceTable;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import soltevan.grapher.math.Axis.AxisType;
import soltevan.grapher.math.Axis.TextUserData;
import soltevan.grapher.math.Sheet.ViewMode;

/**
 * A behavior node that orients the target transform group of an axis text label with respect to the camera. The
 * rotation is about the alignment axis; depending on the label settings and the orientation of the current sheet the
 * label is also shown, hidden, flipped or offset.
 */
public class FixedBillboard extends Behavior {
	private static Vector3d UNIT_Z = new Vector3d(0, 0, 1);

	// ROTATION MODE. These are the mode constants for the billboard:

	/**
	 * Mode value for rotating about the alignment axis. This is the default mode.
	 */
	public static final int ROTATE_ABOUT_AXIS = 0;

	/**
	 * Mode value for rotating about the rotation point.
	 */
	public static final int ROTATE_ABOUT_POINT = 1;

	/**
	 * Frame count 0 with passive true wakes the behavior every frame without itself forcing new
	 * frames to render.
	 */
	WakeupOnElapsedFrames wakeupFrame = new WakeupOnElapsedFrames(0, true);
	int mode = ROTATE_ABOUT_AXIS;
	Vector3f axis = new Vector3f(0.0f, 1.0f, 0.0f);
	Point3f rotationPoint = new Point3f(0.0f, 0.0f, 1.0f);
	/**
	 * This is the unit form of axis, and all per-frame math uses this field rather than axis.
	 */
	private final Vector3d nAxis = new Vector3d(0.0, 1.0, 0.0);
	TransformGroup tg = null;
	/**
	 * These scratch objects are reused each frame to avoid allocating in processStimulus.
	 */
	private final Point3d viewPosition = new Point3d();
	private final Vector3d eyeVec = new Vector3d();
	private final Vector3d zAxis = new Vector3d();
	private final Vector3d vector = new Vector3d();
	private final AxisAngle4d aa = new AxisAngle4d();

	/**
	 * Length below which a projected vector is treated as zero.
	 */
	static final double EPSILON = 1.0e-6;

	/**
	 * Constructs a new billboard node and sets its current alignment mode to ROTATE_ABOUT_AXIS, its alignment axis to
	 * (0,1,0), and its transform group object to null.
	 */
	public FixedBillboard() {
		// Default alignment mode is Y-Axis

		nAxis.x = 0;
		nAxis.y = 1;
		nAxis.z = 0;
	}

	/**
	 * Constructs a new billboard node and sets its current alignment mode to ROTATE_ABOUT_AXIS, its alignment axis to
	 * (0,1,0), and its transform group target to the specified value.
	 * 
	 * @param tg
	 *            the new transform group object
	 */
	public FixedBillboard(TransformGroup tg) {
		this.tg = tg;

		nAxis.x = 0;
		nAxis.y = 1;
		nAxis.z = 0;
	}

	/**
	 * Constructs a new billboard node and sets its current alignment mode, alignment axis, and transform groups to the
	 * specified value.
	 * 
	 * @param tg
	 *            the new transform group object
	 * @param mode
	 *            the new alignment mode: ROTATE_ABOUT_AXIS or ROTATE_ABOUT_POINT
	 * @param axis
	 *            the new alignment axis
	 */
	public FixedBillboard(TransformGroup tg, int mode, Vector3f axis) {
		this.tg = tg;
		this.mode = mode;
		this.axis.set(axis);
		double len = 1.0 / Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
		nAxis.x = axis.x * len;
		nAxis.y = axis.y * len;
		nAxis.z = axis.z * len;
	}

	/**
	 * Constructs a new billboard node and sets its current alignment mode, point of rotation, and transform group
	 * target to the specified value.
	 * 
	 * @param tg
	 *            the new transform group object
	 * @param mode
	 *            the new alignment mode: ROTATE_ABOUT_AXIS or ROTATE_ABOUT_POINT
	 * @param point
	 *            the new point of rotation
	 */
	public FixedBillboard(TransformGroup tg, int mode, Point3f point) {
		this.tg = tg;
		this.mode = mode;
		// nAxis keeps its default (0,1,0) here.
		rotationPoint.set(point);
	}

	/**
	 * Sets the billboard's current alignment mode.
	 * 
	 * @param mode
	 *            the new mode
	 */
	public void setAlignmentMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Returns the billboard's current alignment mode.
	 * 
	 * @return ROTATE_ABOUT_AXIS or ROTATE_ABOUT_POINT
	 */
	public int getAlignmentMode() {
		return mode;
	}

	/**
	 * Sets the billboard's current alignment axis.
	 * 
	 * @param axis
	 *            the new axis
	 */
	public void setAlignmentAxis(Vector3f axis) {
		this.axis.set(axis);
		// A zero-length axis makes len infinite and every component of nAxis NaN.
		double len = 1.0 / Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
		nAxis.x = axis.x * len;
		nAxis.y = axis.y * len;
		nAxis.z = axis.z * len;
	}

	/**
	 * Sets the billboard's current alignment axis.
	 * 
	 * @param x
	 *            the new alignment axis x value
	 * @param y
	 *            the new alignment axis y value
	 * @param z
	 *            the new alignment axis z value
	 */
	public void setAlignmentAxis(float x, float y, float z) {
		axis.set(x, y, z);
		axis.set(axis);
		double len = 1.0 / Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
		nAxis.x = axis.x * len;
		nAxis.y = axis.y * len;
		nAxis.z = axis.z * len;
	}

	/**
	 * Gets the billboard's current alignment axis.
	 * 
	 * @param axis
	 *            a vector object that will receive the axis value
	 */
	public void getAlignmentAxis(Vector3f axis) {
		axis.set(this.axis);
	}

	/**
	 * Sets the billboard's current rotation point.
	 * 
	 * @param point
	 *            the new rotation point
	 */
	public void setRotationPoint(Point3f point) {
		rotationPoint.set(point);
	}

	/**
	 * Sets the billboard's current rotation point.
	 * 
	 * @param x
	 *            the new rotation point x value
	 * @param y
	 *            the new rotation point y value
	 * @param z
	 *            the new rotation point z value
	 */
	public void setRotationPoint(float x, float y, float z) {
		rotationPoint.set(x, y, z);
	}

	/**
	 * Gets the billboard's current rotation point.
	 * 
	 * @param point
	 *            a point object that will receive the rotation point
	 */
	public void getRotationPoint(Point3f point) {
		point.set(rotationPoint);
	}

	/**
	 * Sets this billboard's affected target reference to the specified transform node.
	 * 
	 * @param tg
	 *            the new target
	 */
	public void setTarget(TransformGroup tg) {
		this.tg = tg;
	}

	/**
	 * Retrieves The target of this object.
	 * 
	 * @return the target transform group
	 */
	public TransformGroup getTarget() {
		return tg;
	}

	/**
	 * Initializes the state of this billboard node when it becomes live. A wakeup criterion is set up to wake up the
	 * behavior every frame.
	 */
	@Override
	public void initialize() {
		wakeupOn(wakeupFrame);
	}

	/**
	 * Executes this behavior's functionality - updates the transform that will orient the target group towards the
	 * camera.
	 */
	@Override
	public void processStimulus(Enumeration enumeration) {
		Transform3D localToVworld, imagePlateToVworld;
		double angle = 0.0;
		boolean simpleScaling;

		// The wakeup has to be re-armed before every return, or Java 3D stops calling this
		// behavior.
		if (tg == null) {
			wakeupOn(wakeupFrame);
			return;
		}

		if (getView() == null) {
			wakeupOn(wakeupFrame);
			return;
		}

		final Canvas3D canvas = Sheet.getCanvas();
		localToVworld = new Transform3D();
		imagePlateToVworld = new Transform3D();
		final Transform3D m = new Transform3D();
		final Transform3D mg = new Transform3D();
		tg.getTransform(m);

		// Get the Eye location
		canvas.getCenterEyeInImagePlate(viewPosition);
		canvas.getImagePlateToVworld(imagePlateToVworld);

		imagePlateToVworld.transform(viewPosition);
		tg.getLocalToVworld(localToVworld);

		// Get the world to local transform
		localToVworld.invert();
		// viewPosition is now in the target's local coordinates, so eyeVec points from the local
		// origin to the eye.
		localToVworld.transform(viewPosition);
		eyeVec.set(viewPosition);

		eyeVec.normalize();
		// Project the eye direction on the plane defined by the alignment axis
		simpleScaling = projectToPlane(eyeVec, nAxis);

		if (simpleScaling) {
			// Reference direction is the z axis projected on the same plane
			zAxis.x = 0.0;
			zAxis.y = 0.0;
			zAxis.z = 1.0;
			// This fails when the alignment axis is parallel to z, and the target then falls back
			// to identity below.
			simpleScaling = projectToPlane(zAxis, nAxis);
		}

		tg.getTransform(m);

		if (simpleScaling) {
			vector.cross(eyeVec, zAxis);
			double sign;

			// The sign comes from which way eye-to-z turns about the alignment axis, so the angle
			// covers the full -π..π range.
			if (vector.dot(nAxis) > 0.0) {
				sign = 1.0;
			} else {
				sign = -1.0;
			}

			double dot = eyeVec.dot(zAxis);
			// Rounding can push the dot product of two unit vectors slightly past ±1, where
			// Math.acos returns NaN.
			if (dot > 1.0) {
				dot = 1.0;
			} else if (dot < -1.0) {
				dot = -1.0;
			}

			angle = sign * Math.acos(dot);
			if (!(tg.getParent().getUserData() instanceof Axis.TextUserData)) {
				wakeupOn(wakeupFrame);
				return;
			}
			final TextUserData userData = (TextUserData) tg.getParent().getUserData();
			// If the text is not set to always face the camera...
			if (!userData.isAlwaysFaceCamera) {
				// If the camera is behind the text...
				if (Math.abs(angle) > Math.PI / 2.0) {
					// The angle snaps to 0 or π, so the label only turns to show its front or its
					// back, e.g. 100° becomes π and 80° becomes 0.
					angle = Math.PI;
				} else {
					angle = 0.0;
				}
			}
			Transform3D tform = new Transform3D();
			aa.x = nAxis.x;
			aa.y = nAxis.y;
			aa.z = nAxis.z;
			// The angle was measured from the eye direction to the z reference, so rotating by its
			// negative turns the label's local z toward the eye.
			aa.angle = -angle;
			tform.set(aa);

			// Set the scale appropriately
			Transform3D sheetToVworld = new Transform3D();
			// Child 0 of the current sheet's animation group gives the sheet's orientation in
			// world coordinates.
			GraphManager.getInstance().getCurrentSheet().getAnimTG().getChild(0).getLocalToVworld(sheetToVworld);
			Sheet.ViewMode mode = GraphManager.getInstance().getCurrentSheet().getViewMode();
			if (userData.axis != AxisType.X && userData.axis != AxisType.Y) {
				// Rotate the diagonal and the unit x vector by the sheet's transform
				Vector3d unitVector = new Vector3d(1 / Math.sqrt(2), 1 / Math.sqrt(2), 0);
				unitVector.normalize();
				Vector3d currAxis = new Vector3d(1.0, 0.0, 0.0);
				sheetToVworld.transform(unitVector);
				sheetToVworld.transform(currAxis);

				// Check if the diagonal points towards z enough to denote the graph is
				// tipped up or down
				boolean tipped = unitVector.dot(UNIT_Z) > 0.5;
				boolean isParallel = false;

				double xAngleCos = currAxis.dot(UNIT_Z);
				if (tipped) {
					// When tipped, x must be within about 26° of +z (cos .9) or about 37° of -z
					// (cos -.8) to count as parallel; otherwise within 60° of +z.
					if (xAngleCos > .9 || xAngleCos < -.8) {
						isParallel = true;
					}
				} else if (xAngleCos > .5 || xAngleCos < -.8) {
					isParallel = true;
				}

				// Front-side labels show when the sheet is not tipped and back-side labels when it
				// is; other view modes and axis names only use the side.
				boolean visible = tipped ^ !userData.isFrontSide;
				if (mode != ViewMode.DEFAULT || userData.isAxisName) {
					visible = !userData.isFrontSide;
				}

				if (visible) {
					tform.setScale(new Vector3d(1, 1, 1));
				} else {
					// Zero scale hides the label without removing it from the scene graph.
					tform.setScale(new Vector3d(0, 0, 0));
				}

				// If the graph is parallel to the camera...
				if (isParallel) {
					if (!userData.isAlwaysFaceCamera) {
						aa.x = 0;
						aa.y = 1;
						aa.z = 0;
						aa.angle = Math.signum(xAngleCos) * Math.PI / 2.0;
						// This replaces the alignment rotation with a ±90° turn about y, which the
						// text's own comment calls facing the camera when the graph is parallel.
						tform.setRotation(aa);
					}
				}

				if (!userData.isAxisName) {
					// The cast requires child 0 of the target to report BoundingBox bounds.
					BoundingBox bbox = (BoundingBox) tg.getChild(0).getBounds();
					Point3d lower = new Point3d();
					bbox.getLower(lower);
					// Example: height 1.0 and lower x -0.2 give 0.4 + 0.2 = 0.6, which moves the
					// text's left edge to 0.4 of its height from the origin.
					double offset = userData.height * 0.4 - lower.getX();
					if (isParallel) {
						tform.setTranslation(new Vector3d(0.0, 0.0, offset));
					} else {
						tform.setTranslation(new Vector3d(userData.isFrontSide ? offset : -offset, 0.0, 0.0));
					}
				}
			} else {
				Vector3d currAxis = new Vector3d(0.0, 0.0, 1.0);
				sheetToVworld.transform(currAxis);
				// 0.6 means the sheet's z axis is within about 53° of world z.
				boolean isParallel = Math.abs(currAxis.getZ()) > 0.6;
				if (isParallel) {
					aa.x = 1;
					aa.y = 0;
					aa.z = 0;
					aa.angle = -Math.signum(currAxis.getZ()) * Math.PI / 2.0;
					tform.setRotation(aa);
				}
				boolean shouldFlip = currAxis.getZ() < 0;
				boolean flip = false;
				boolean visible = false;
				if (userData.axis == AxisType.X) {
					Vector3d testVec = new Vector3d(0.0, 1.0, 0.0);
					sheetToVworld.transform(testVec);
					// The small threshold keeps an exactly edge-on sheet from counting as behind.
					boolean isBehind = testVec.dot(UNIT_Z) > 1.0e-6;
					visible = !userData.isFrontSide ^ isBehind;
					flip = shouldFlip ^ isBehind;
				} else if (userData.axis == AxisType.Y) {
					Vector3d testVec = new Vector3d(1.0, 0.0, 0.0);
					sheetToVworld.transform(testVec);
					boolean isBehind = testVec.dot(UNIT_Z) > 1.0e-6;
					visible = !userData.isFrontSide ^ isBehind;
					flip = shouldFlip ^ isBehind;
				}

				if (mode != ViewMode.DEFAULT) {
					visible = !userData.isFrontSide;
				}

				// In this branch axis names stay visible even when the side test fails.
				if (!visible && !userData.isAxisName) {
					tform.setScale(new Vector3d(0, 0, 0));
				} else {
					if (flip && isParallel) {
						// Scaling x and y by -1 equals a 180° turn about z, so upside-down text
						// reads upright without being mirrored.
						tform.setScale(new Vector3d(-1, -1, 1));
					} else {
						tform.setScale(new Vector3d(1, 1, 1));
					}
				}
			}

			// m holds the target's current transform, so the target is written only when the
			// result differs.
			if (!m.epsilonEquals(tform, 1e-6)) {
				// Performance opt: only set when something changes
				tg.setTransform(tform);
			}
		} else {
			// A degenerate projection resets the target to identity.
			mg.setIdentity();
			if (!m.epsilonEquals(mg, 1e-6)) {
				// Performance opt: only set when something changes
				tg.setTransform(mg);
			}
		}
		wakeupOn(wakeupFrame);
	}

	/**
	 * Projects a vector onto the plane with the given normal and normalizes the result.
	 * 
	 * @param vec
	 *            the vector to project, modified in place
	 * @param normal
	 *            the unit normal of the plane
	 * @return false if the projection is too short to normalize
	 */
	private boolean projectToPlane(Vector3d vec, Vector3d normal) {
		double dot = normal.dot(vec);

		vec.x -= (dot * normal.x);
		vec.y -= (dot * normal.y);
		vec.z -= (dot * normal.z);

		double length = vec.length();
		if (length < EPSILON) {
			// just set billboard to zero angle
			return false;
		} else {
			vec.scale(1.0 / length);
		}
		return true;
	}

	/**
	 * Returns a copy of this Node object with all local values and sub-graphs duplicated. This method is called by
	 * cloneTree to duplicate all nodes.
	 * 
	 * @param forceDuplicate
	 *            when set to <code>true</code>, causes the <code>duplicateNode</code> method to be called for the
	 *            current node even if its <code>duplicateOnCloneTree</code> value is <code>false</code>.
	 * @see Node#cloneTree
	 * @see Node#duplicateNode
	 * @see Node#setDuplicateOnCloneTree
	 */
	@Override
	public Node cloneNode(boolean forceDuplicate) {
		FixedBillboard b = new FixedBillboard(tg, mode, axis);
		b.setRotationPoint(rotationPoint);
		b.duplicateNode(this, forceDuplicate);
		return b;
	}

	@Override
	public void updateNodeReferences(NodeReferenceTable referenceTable) {
		super.updateNodeReferences(referenceTable);

		TransformGroup o = getTarget();
		if (o != null) {
			// Points the clone at the cloned transform group instead of the original's.
			setTarget((TransformGroup) referenceTable.getNewObjectReference(o));
		}
	}
}
