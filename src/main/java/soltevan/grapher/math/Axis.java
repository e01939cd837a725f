/*
 * Builds the Java 3D scene graph for a graph's coordinate axes: a shared root BranchGroup that
 * subclasses fill with arrows, grid lines and 3D text labels. draw resets the per-axis label
 * spacing in step and puts a fresh background under an emptied root, so subclasses call it first
 * and then add their own groups. makeTickLabelsForAxis measures every label it builds through
 * makeText, picks how many divisions lie between shown labels and stores that in step, which the
 * grid-coloring helpers then read to mark stronger lines.
 */
package soltevan.grapher.math;

import com.sun.j3d.utils.geometry.Cone;

import java.awt.Font;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Font3D;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Util;

public abstract class Axis {
    /**
     * Names the three axes; value gives the 0-based index used for per-axis lookups in
     * AxisAttributes and for the step array.
     */
    public enum AxisType {
        X, Y, Z;

        int value() {
            if (this == X)
                return 0;
            else if (this == Y)
                return 1;
            else
                return 2;
        }
    }

    protected AxisAttributes axisAtt;

    protected BranchGroup root;

    /**
     * Replaces the default empty Appearance fields below with those of aa; the builders read these
     * fields, so this must run before grids, labels or arrows are made.
     */
    protected void updateAppearance(AxisAppearance aa) {
        gridAppearance = aa.getGridAppearance();
        tickLabelAppearanceX = aa.getTickLabelAppearanceX();
        tickLabelAppearanceY = aa.getTickLabelAppearanceY();
        tickLabelAppearanceZ = aa.getTickLabelAppearanceZ();
        axisAppearanceX = aa.getAxisAppearanceX();
        axisAppearanceY = aa.getAxisAppearanceY();
        axisAppearanceZ = aa.getAxisAppearanceZ();
        platesAppearance = aa.getPlatesAppearance();
    }

    /**
     * Per-axis count of divisions between shown tick labels, indexed by AxisType.value; draw
     * resets every entry to 2 and makeTickLabelsForAxis overwrites its axis with a value of at
     * least 2.
     */
    protected int step[] = new int[3];
    protected AxisAppearance axisAppear;

    protected Appearance gridAppearance = new Appearance();

    protected Appearance tickLabelAppearanceX = new Appearance();
    protected Appearance tickLabelAppearanceY = new Appearance();
    protected Appearance tickLabelAppearanceZ = new Appearance();

    protected Appearance axisAppearanceX = new Appearance();
    protected Appearance axisAppearanceY = new Appearance();
    protected Appearance axisAppearanceZ = new Appearance();

    protected Appearance platesAppearance = new Appearance();

    /**
     * These capability bits let the root be detached and have its children read, added and
     * replaced after it is live, which draw relies on when it empties and refills it.
     */
    public Axis(AxisAttributes axisAtt) {
        this.axisAtt = axisAtt;
        root = new BranchGroup();
        root.setName("Axis");
        root.setCapability(BranchGroup.ALLOW_DETACH);
        root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

        root.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    }

    public AxisAttributes getAxisAttributes() {
        return axisAtt;
    }

    public void setAxisAttributes(AxisAttributes axisAtt) {
        this.axisAtt = axisAtt;
    }

    public BranchGroup getRoot() {
        return root;
    }

    public void setRoot(BranchGroup root) {
        this.root = root;
    }

    /**
     * Starts from the grid color and switches to the tick label color when step is a multiple of
     * everyToStrong, showGrid is set, and the line is not step 0 unless includeOrigin allows it;
     * with everyToStrong 3, steps 0, 3 and 6 get the label color. everyToStrong must be nonzero or
     * the modulo throws.
     */
    protected Color3f getGridLineColor(int step, int everyToStrong, Appearance gridAppearance, Appearance tickLabelAppearance, boolean includeOrigin, boolean showGrid) {
        Color3f c = new Color3f();
        gridAppearance.getColoringAttributes().getColor(c);
        if (step % everyToStrong == 0) {
            if ((step != 0 || includeOrigin) && showGrid)
                tickLabelAppearance.getColoringAttributes().getColor(c);
        }
        return c;
    }

    /**
     * Same multiple test as getGridLineColor, with no special case for step 0.
     */
    protected boolean isGridTickColor(int step, int everyToStrong, boolean showGrid) {
        return showGrid && (step % everyToStrong == 0);
    }

    /**
     * Rides as user data on the group makeText returns; width and height are filled there from the
     * text bounds and later raised to the largest among one axis's labels.
     */
    public class TextUserData {
        public String text;
        public AxisType axis;
        public boolean isFrontSide = false;// 是否正面
        public boolean isAxisName = false;
        public boolean isAlwaysFaceCamera = false;
        public double width;
        public double height;

        public TextUserData(String text, AxisType axis, boolean isFrontSide, boolean isAxisName, boolean isAlwaysFaceCamera) {
            super();
            this.text = text;
            this.axis = axis;
            this.isFrontSide = isFrontSide;
            this.isAxisName = isAxisName;
            this.isAlwaysFaceCamera = isAlwaysFaceCamera;
        }

        public TextUserData(String text, AxisType axis, boolean isFrontSide, boolean isAxisName) {
            this(text, axis, isFrontSide, isAxisName, false);
        }

        public TextUserData(String text, AxisType axis, boolean isFrontSide) {
            this(text, axis, isFrontSide, false);
        }
    }

    /**
     * Cached font, rebuilt by makeText only when the attributes' font size changes.
     */
    private Font3D font3d = null;

    /**
     * Puts a centered Text3D in a writable inner group, inside an outer group that rotates,
     * translates to the anchor and halves the scale. vertical moves the anchor right by half the
     * text's upper x bound, vertical2 moves it up by that amount; leftTick turns the text a
     * quarter turn about x, positionToLeft a quarter turn back about z.
     */
    protected TransformGroup makeText(TextUserData text, float digitalHeight, Appearance appearance, Vector3f position, boolean leftTick, boolean vertical, boolean vertical2, boolean fromLeft, boolean positionToLeft) {
        // Cloned so the offsets below leave the caller's vector alone; makeTickLabelsForAxis keeps
        // advancing its own vector between calls.
        Vector3f anchor = (Vector3f) position.clone();
        if (font3d == null || font3d.getFont().getSize() != axisAtt.getFontSize()) {
            font3d = new Font3D(new java.awt.Font("Arial", Font.PLAIN, axisAtt.getFontSize()), null);
        }
        Text3D textGeom = new Text3D(font3d, text.text);
        textGeom.setAlignment(Text3D.ALIGN_CENTER);
        BoundingBox bb = new BoundingBox();
        textGeom.getBoundingBox(bb);
        Point3d upper = new Point3d();
        bb.getUpper(upper);
        // Ordinary labels drop an extra half of the bounds' upper y: with upper.y 10 and
        // digitalHeight 1 a tick label sits at y -15, while an axis name with digitalHeight 0.5
        // sits at -5.
        float extraVerticalOffset = text.isAxisName ? 0 : (float) upper.y * 0.5f;
        textGeom.setPosition(new Point3f(0, -(float) upper.y * digitalHeight - extraVerticalOffset, 0));
        Shape3D shape = new Shape3D(textGeom, appearance);
        TransformGroup t = new TransformGroup();
        t.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        t.addChild(shape);

        float hh = (float) upper.x * 0.5f;
        if (vertical) {
            anchor.x += hh;
        } else if (vertical2) {
            anchor.y += hh;
        }
        Transform3D transform = new Transform3D();
        transform.setEuler(new Vector3d((leftTick ? Math.PI * 0.5 : 0), 0, (positionToLeft ? -Math.PI * 0.5 : 0)));
        transform.setTranslation(anchor);
        transform.setScale(0.5);
        TransformGroup tg = new TransformGroup(transform);
        tg.addChild(t);
        // The billboard that turns the inner group is added only when sheet "0" exists and holds a
        // different axis object than this one; the inner group's ALLOW_TRANSFORM_WRITE lets it do
        // so.
        Sheet sheet = GraphManager.getInstance().getSheet("0");
        if (sheet != null && sheet.getAxis() != this) {
            FixedBillboard billboard = new FixedBillboard(t);
            billboard.setAlignmentMode(FixedBillboard.ROTATE_ABOUT_POINT);
            billboard.setSchedulingBounds(new BoundingSphere());
            tg.addChild(billboard);
        }
        // These sizes are what makeTickLabelsForAxis compares to space its labels.
        text.width = upper.x * 2;
        text.height = upper.y;
        tg.setUserData(text);

        return tg;
    }

    /**
     * 制作坐标轴上的箭头。
     */
    protected TransformGroup makeArrow(float len, Appearance app) {
        // Half the font size is both the overshoot of the line past 2*len and the base of
        // heightOff, the stub below the start: none for surround axes, the full half size for
        // Axis3D, a quarter otherwise. With font size 12 and len 5 a 2D arrow runs from y -1.5 to
        // 16.
        float off = 0.5f * axisAtt.getFontSize();
        float heightOff;
        if (axisAtt.isSurroundAxis())
            heightOff = 0;
        else {
            heightOff = (this instanceof Axis3D) ? off : off / 4;
        }

        GeometryArray ga = new LineArray(2, LineArray.COORDINATES);
        ga.setCoordinate(0, new Point3f(0, -heightOff, 0));
        ga.setCoordinate(1, new Point3f(0, len * 2 + off, 0));
        Shape3D shape3d = new Shape3D(ga, app);
        // The cone sits on the line's top end, so the arrow points along +y and callers rotate the
        // returned group for other directions.
        Cone cone = new Cone(0.15f * axisAtt.getFontSize(), 0.25f * axisAtt.getFontSize(), Cone.GENERATE_NORMALS, 10, 1, app);
        Transform3D transform = new Transform3D();
        transform.setTranslation(new Vector3f(0, len * 2 + off, 0));
        TransformGroup tg = new TransformGroup(transform);
        tg.addChild(cone);
        BranchGroup coneGroup = new BranchGroup();
        coneGroup.addChild(tg);
        coneGroup.addChild(shape3d);
        TransformGroup tg2 = new TransformGroup();
        tg2.addChild(coneGroup);
        return tg2;
    }

    protected Point3f newPoint3f(float x, float y, float z) {
        return new Point3f(x, y, z);
    }

    protected Vector3f newVector3f(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    private BranchGroup backgroundBG;

    public void draw() {
        System.out.println("Axis.draw()");
        step[2] = step[1] = step[0] = 2;

        root.removeAllChildren();
        // Emptying the previous group detaches the background node, since a Java 3D node that
        // already has a parent cannot be added to a second group.
        if (backgroundBG != null)
            backgroundBG.removeAllChildren();
        backgroundBG = new BranchGroup();
        backgroundBG.addChild(axisAtt.getBackground());
        root.addChild(backgroundBG);
    }

    /**
     * Floats within 1e-6 count as equal, so grid positions reached by repeated float addition
     * still match an axis position.
     */
    protected boolean equal(float f1, float f2) {
        if (Math.abs(f1 - f2) < 1e-6)
            return true;
        return false;
    }

    /**
     * Steps from one end of the axis by the division length, making a label per division whose
     * value starts at the attributes' from value and grows by the unit. Then every label gets the
     * largest measured size, a spacing step is chosen so shown labels do not overlap, stored in
     * step, and every step-th label is added. from is advanced in place, so callers pass a fresh
     * vector.
     */
    protected BranchGroup makeTickLabelsForAxis(AxisType axis, float arrowLen, Vector3f from, Appearance appearance, boolean fromLeft, boolean fromBottom) {
        BranchGroup group = new BranchGroup();
        int size = 2 + (int) (axisAtt.getTotalDivisions(axis.value())).floatValue();
        TransformGroup tgs[] = new TransformGroup[size];

        int more = 0;
        int enlarge = 1;
        MathLib lib = Evaluator.getInstance().getMath();
        // enlarge sets the rounding precision: unit 0.1 gives 1/0.1 = 10, log10 1, more 2, enlarge
        // 100, so values round to hundredths; unit 1 gives enlarge 10. For units above 1 the
        // integer quotient is 0, log10 is negative infinity, more is negative and enlarge stays 1.
        if ((more = 1 + (int) Math.log10(lib.divide(lib.one(), lib.createNumber(axisAtt.getUnit(axis.value()))).intValue())) > 0) {
            enlarge = (int) Math.pow(10, more);
        }

        Vector3f unit = new Vector3f();
        float halfBoxLen = axisAtt.getDivisionLength(axis.value()).floatValue();
        if (axis == AxisType.X) {
            unit.x = halfBoxLen;
        } else if (axis == AxisType.Y) {
            unit.y = halfBoxLen;
        } else {
            unit.z = halfBoxLen;
        }
        int i = 0;

        double maxWidth = 0;
        double maxHeight = 0;

        float stepNumber = axisAtt.getUnit(axis.value()).floatValue();

        // With fromBottom, the X and Y axes stop one division earlier.
        double endLen = fromBottom && axis != AxisType.Z ? arrowLen - halfBoxLen : arrowLen;

        float cur = -arrowLen;
        float curTick = axisAtt.getFrom(axis.value()).floatValue();
        while (cur <= endLen && i < size) {
            // Rounding to 1/enlarge clears accumulated float error, e.g. 0.30000001 with enlarge
            // 100 gives 0.3; a trailing ".0" is then dropped so whole numbers read "2".
            String tick = "" + Util.roundCalResult(Float.valueOf((float) Math.round(enlarge * curTick) / enlarge));
            if (tick.endsWith(".0"))
                tick = tick.substring(0, tick.lastIndexOf(".0"));
            TextUserData text = new TextUserData(tick, axis, fromBottom);
            TransformGroup tgg = makeText(text, axis == AxisType.Z ? 0 : 1, appearance, from, fromLeft, false, false, false, axis == AxisType.Y);
            tgs[i++] = tgg;

            maxWidth = Math.max(maxWidth, text.width);
            maxHeight = Math.max(maxHeight, text.height);

            from.add(unit);
            cur += halfBoxLen;
            curTick += stepNumber;
        }
        for (TransformGroup tgg : tgs) {
            if (tgg != null) {
                TextUserData text = (TextUserData) tgg.getUserData();
                text.width = maxWidth;
                text.height = maxHeight;
            }
        }
        // 输出最大步长
        double space = axis == AxisType.Z ? maxHeight / 2 : maxWidth / 2;// 字的间距
        // Z labels are spaced by height, others by width. With arrowLen 10 and maxWidth 4, space
        // is 2 and 20 / 2.2 gives 9 labels that fit; 20 divisions then give ceil(20 / 9) = 3, so
        // every third label shows. If one label is wider than the axis the fit count is 0, the
        // float quotient is infinite and step becomes Integer.MAX_VALUE, leaving at most label 0.
        int step = Math.max(2, (int) Math.ceil(axisAtt.getTotalDivisions(axis.value()).floatValue() / (int) ((arrowLen * 2) / (space * 1.1f))));// 2代表最小的放刻度数
        this.step[axis.value()] = step;
        // fromLeft skips the first label.
        for (i = fromLeft ? step : 0; i < size; i += step) {
            group.addChild(tgs[i]);
        }
        return group;
    }

    protected boolean isAxisNameShownBelowAxis() {
        return axisAtt.getLabelX().length() >= 5 || axisAtt.getLabelY().length() >= 5;
    }
}
