/*
 * Draws a flat pair of X and Y axes over the base background: arrows with names, tick labels along
 * the bottom and left edges, and colored grid lines. draw reads the center-axis appearance, then
 * builds a framed version with both axes on the lower-left corner and/or a centered version with
 * the axes crossing where 0 falls in each range. Tick labels are built before grids because
 * makeTickLabelsForAxis sets the step that grid coloring reads.
 */
package soltevan.grapher.math;

import java.math.BigDecimal;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;

public class Axis2D extends Axis {

    /**
     * Shadows the base field of the same name; draw sets this one and every Axis2D helper reads
     * it.
     */
    private AxisAppearance axisAppear;

    public Axis2D() {
        super(new AxisAttributes(false));
    }

    @Override
    public void draw() {
        super.draw();
        BranchGroup graph = new BranchGroup();
        graph.setCapability(BranchGroup.ALLOW_DETACH);
        float width = axisAtt.getAxisLengthX().floatValue();
        float height = axisAtt.getAxisLengthY().floatValue();
        // The drawing spans -space..space horizontally and -heightSpace..heightSpace vertically
        // around the scene origin.
        float space = width / 2;
        float heightSpace = height / 2;

        axisAppear = axisAtt.getCenterAxisAppearance();
        updateAppearance(axisAppear);
        if (axisAtt.isSurroundAxis()) {
            graph.addChild(draw(space, heightSpace, -space, -heightSpace, axisAppear.isShowGrids()));
        }
        if (axisAtt.isCenterAxis()) {
            float[] centerAt = new float[3];
            // centerAt becomes where 0 lies on each range, mapped to -1..1: an all-positive range
            // gives 0 then -1, an all-negative one 1 then 1, otherwise -from/(to-from). From -2 to
            // 6 gives 0.25, then -0.5, so with space 5 the Y axis sits at x -2.5. Only indexes 0
            // and 1 are used.
            for (int i = 0; i < 3; i++) {
                if (axisAtt.getFrom(i).compareTo(BigDecimal.ZERO) > 0)// 在左边的右侧
                    centerAt[i] = 0;
                else if (axisAtt.getTo(i).compareTo(BigDecimal.ZERO) < 0)// 在右边的左侧
                    centerAt[i] = 1;
                else {
                    MathLib math = Evaluator.getInstance().getMath();
                    Number fromNumber = math.createNumber(axisAtt.getFrom(i));
                    Number toNumber = math.createNumber(axisAtt.getTo(i));
                    centerAt[i] = math.divide(math.subtract(math.zero(), fromNumber), math.subtract(toNumber, fromNumber)).floatValue();// 原点在这个轴的距离百分比
                }
                centerAt[i] = (centerAt[i] - 0.5f) * 2;
            }
            graph.addChild(draw(space, heightSpace, centerAt[0] * space, centerAt[1] * heightSpace, axisAppear.isShowGrids()));
        }
        root.addChild(graph);
    }

    /**
     * Labels come first so step is set before grid colors are chosen; when labels are hidden step
     * keeps the 2 that Axis.draw set.
     */
    private BranchGroup draw(float space, float heightSpace, float localOrigin_x, float localOrigin_y, boolean showGrids) {
        BranchGroup graph = new BranchGroup();
        if (axisAppear.isShowTickLabels()) {
            graph.addChild(makeTickLabels(space, heightSpace));
        }
        if (showGrids) {
            graph.addChild(makeGrids(space, heightSpace, localOrigin_x, localOrigin_y));
        }
        if (axisAppear.isShowAxis()) {
            graph.addChild(makeAxis(space, heightSpace, localOrigin_x, localOrigin_y));
        }
        return graph;
    }

    /**
     * One LineArray holds vertical lines at each X division and horizontal lines at each Y
     * division, both vertices colored by getGridLineColor with the label spacing; includeOrigin is
     * true, so the first line at each low edge can get the strong color.
     */
    protected BranchGroup makeGrids(float space, float height, float localOrigin_x, float localOrigin_y) {
        BranchGroup root = new BranchGroup();
        int verSize = 2 + 4 * (int) (axisAtt.getTotalDivisionsX().floatValue() + axisAtt.getTotalDivisionsY().floatValue());
        GeometryArray ga = new LineArray(verSize, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
        int start = 0;

        int step = 0;
        float unit = axisAtt.getDivisionLengthX().floatValue();
        // The unit/2 slack keeps the last line at +space even when float addition lands slightly
        // past it.
        for (float i = -space; i <= space + unit / 2; i += unit, step++) {
            // A line that coincides with a shown axis is skipped so the axis is not drawn over.
            if (!axisAppear.isShowAxis() || !equal(i, localOrigin_x)) {// 有两条轴，它们是不需要画grid line
                ga.setCoordinate(start++, new Point3f(i, -height, 0));
                ga.setCoordinate(start++, new Point3f(i, height, 0));
                Color3f c = getGridLineColor(step, this.step[0], gridAppearance, tickLabelAppearanceX, true, axisAppear.isShowTickGrids());
                ga.setColor(start - 1, c);
                ga.setColor(start - 2, c);
            }
        }

        step = 0;
        unit = axisAtt.getDivisionLengthY().floatValue();
        for (float i = -height; i <= height + unit / 2; i += unit, step++) {
            if (!axisAppear.isShowAxis() || !equal(i, localOrigin_y)) {
                ga.setCoordinate(start++, new Point3f(space, i, 0));
                ga.setCoordinate(start++, new Point3f(-space, i, 0));
                Color3f c = getGridLineColor(step, this.step[1], gridAppearance, tickLabelAppearanceY, true, axisAppear.isShowTickGrids());
                ga.setColor(start - 1, c);
                ga.setColor(start - 2, c);
            }
        }

        Shape3D grid = new Shape3D(ga);
        root.addChild(grid);

        return root;
    }

    /**
     * width and height are half-lengths passed as arrowLen; X labels start just below the
     * bottom-left corner, Y labels just left of it.
     */
    protected BranchGroup makeTickLabels(float width, float height) {

        BranchGroup group = new BranchGroup();
        if (axisAppear.isShowTickLabels(0)) {
            group.addChild(makeTickLabelsForAxis(AxisType.X, width, new Vector3f(-width, -height + -0.2f, 0), tickLabelAppearanceX, false, false));
        }

        if (axisAppear.isShowTickLabels(1)) {
            group.addChild(makeTickLabelsForAxis(AxisType.Y, height, new Vector3f(-width + -0.2f, -height, 0), tickLabelAppearanceY, false, false));
        }

        return group;
    }

    /**
     * One Transform3D is reused: the Y arrow gets only a translation, then the X arrow adds a
     * rotation of about -pi/2 about z that turns +y into +x; setTransform copies the values, so
     * the Y arrow keeps its own.
     */
    protected BranchGroup makeAxis(float width, float height, float localOrigin_x, float localOrigin_y) {
        BranchGroup group = new BranchGroup();
        Transform3D transform3d = new Transform3D();

        if (axisAppear.isShowAxis(1)) {
            Appearance appearance = axisAppearanceY;
            // The arrow spans 2*height plus overshoot from its own origin, so moving it to -height
            // covers the full height.
            TransformGroup arrow = makeArrow(height, appearance);
            transform3d.setTranslation(new Vector3f(localOrigin_x, -height, 0));
            arrow.setTransform(transform3d);
            group.addChild(arrow);
            // The Y name sits one font size above the top; the X name goes 0.75 font size past the
            // right end with vertical set, which moves it further right by half its width.
            group.addChild(makeText(new TextUserData(axisAtt.getLabelY(), AxisType.Y, false, true), 0.5f, appearance, new Vector3f(localOrigin_x, height + 1 * axisAtt.getFontSize(), 0), false, false, false, true, false));
        }

        if (axisAppear.isShowAxis(0)) {
            Appearance appearance = axisAppearanceX;
            TransformGroup arrow = makeArrow(width, appearance);
            transform3d.setTranslation(new Vector3f(-width, localOrigin_y, 0));
            transform3d.setRotation(new AxisAngle4f(0, 0, 1, -1.57f));
            arrow.setTransform(transform3d);
            group.addChild(arrow);
            group.addChild(makeText(new TextUserData(axisAtt.getLabelX(), AxisType.X, false, true), 0.5f, appearance, new Vector3f(width + 0.75f * axisAtt.getFontSize(), localOrigin_y, 0), false, true, false, false, false));
        }

        return group;
    }
}
