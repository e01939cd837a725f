/*
 * Builds the Java 3D scene for a three-dimensional coordinate frame. It draws an optional surround
 * frame, whose origin sits at the box's minimum corner, and an optional center frame, placed where
 * zero falls inside each axis range. Each frame gets tick labels, grid lines, arrow axes, names
 * and translucent plates. draw() sets the inherited axisAppear and the isDrawingSurroundAxis flag
 * before each frame's pass, and the helpers read both, so they depend on that setup. Everything
 * goes into one detachable BranchGroup added to root, and grid vertices are written into
 * preallocated LineArrays through GridGeom.
 */
package soltevan.grapher.math;

import java.math.BigDecimal;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;

public class Axis3D extends Axis {

    /**
     * Set only while draw() builds the surround frame. The private draw, makeTickLabels, makeAxis
     * and isAxisNameShownBelowAxis read it to tell the two passes apart, so it must be reset after
     * the surround pass or the center pass would be treated as surround.
     */
    private boolean isDrawingSurroundAxis = false;

    public Axis3D() {
        super(new AxisAttributes(true));
    }

    @Override
    public void draw() {
        super.draw();

        BranchGroup bg = new BranchGroup();
        // ALLOW_DETACH lets this whole group be removed from the live scene later as one unit.
        bg.setCapability(BranchGroup.ALLOW_DETACH);

        final float axisLenX = axisAtt.getAxisLengthX().floatValue();
        final float axisLenY = axisAtt.getAxisLengthY().floatValue();
        final float axisLenZ = axisAtt.getAxisLengthZ().floatValue();
        // The box is centered on the scene origin, so an axis of length 10 spans -5 to 5.
        final float axisLenHalfX = axisLenX / 2f;
        final float axisLenHalfY = axisLenY / 2f;
        final float axisLenHalfZ = axisLenZ / 2f;

        // 畫外圍坐標軸
        if (axisAtt.isSurroundAxis()) {
            // axisAppear is the inherited field that the helpers read, so it is switched to the
            // surround settings and refreshed before drawing. Passing the negated half lengths as
            // the origin puts this frame's axes along the box's minimum edges.
            axisAppear = axisAtt.getSurroundAxisAppearance();
            updateAppearance(axisAppear);
            isDrawingSurroundAxis = true;

            bg.addChild(draw(1,
                    axisLenHalfX, axisLenHalfY, axisLenHalfZ,
                    -axisLenHalfX, -axisLenHalfY, -axisLenHalfZ,
                    axisAppear.isShowGrids(), axisAppear.isShowTickGrids(), axisAppear.isShowPlates(),
                    axisAppear.isShowGridsX(), axisAppear.isShowGridsY(), axisAppear.isShowGridsZ(),
                    gridAppearance));

            isDrawingSurroundAxis = false;
        }

        // 畫中心坐標軸
        float centerAxisOffX = 0f, centerAxisOffY = 0f, centerAxisOffZ = 0f;
        if (axisAtt.isCenterAxis()) {
            axisAppear = axisAtt.getCenterAxisAppearance();
            updateAppearance(axisAppear);

            // s[i] is the relative position of zero inside [from, to] on axis i, clamped to an end
            // when zero lies outside the range. The step after the branches maps it from [0, 1] to
            // [-1, 1], so multiplying by the half length gives the scene offset. Example: from -2
            // to 6 gives s = 2/8 = 0.25, then -0.5, so with half length 5 the center axis sits at
            // -2.5, a quarter of the way along the box.
            float[] s = new float[3];
            for (int i = 0; i < 3; i++) {
                if (axisAtt.getFrom(i).compareTo(BigDecimal.ZERO) > 0) {        // 坐標系皆位正值
                    s[i] = 0f;
                } else if (axisAtt.getTo(i).compareTo(BigDecimal.ZERO) < 0) {   // 坐標系皆位負值
                    s[i] = 1f;
                } else {                                                        // 坐標軸包含原點
                    // The ratio is computed in the evaluator's MathLib number type, and only the
                    // final result is reduced to float.
                    MathLib l = Evaluator.getInstance().getMath();
                    Number from = l.createNumber(axisAtt.getFrom(i));
                    Number to = l.createNumber(axisAtt.getTo(i));
                    s[i] = l.divide(l.subtract(l.zero(), from), l.subtract(to, from)).floatValue();
                }
                s[i] = (s[i] - 0.5f) * 2f;
            }
            centerAxisOffX = axisLenHalfX * s[0];
            centerAxisOffY = axisLenHalfY * s[1];
            centerAxisOffZ = axisLenHalfZ * s[2];

            // The center frame uses the offsets as its origin, so its axes cross where zero falls
            // in each range.
            bg.addChild(draw(2,
                    axisLenHalfX, axisLenHalfY, axisLenHalfZ,
                    centerAxisOffX, centerAxisOffY, centerAxisOffZ,
                    axisAppear.isShowGrids(), axisAppear.isShowTickGrids(), axisAppear.isShowPlates(),
                    axisAppear.isShowGridsX(), axisAppear.isShowGridsY(), axisAppear.isShowGridsZ(),
                    gridAppearance));
        }

        // 畫中心坐標軸面板
        if (axisAtt.isCenterAxis() && axisAtt.getCenterAxisAppearance().isShowPlates()) {
            axisAppear = axisAtt.getCenterAxisAppearance();
            bg.addChild(makePlates(axisLenHalfX, axisLenHalfY, axisLenHalfZ,
                    centerAxisOffX, centerAxisOffY, centerAxisOffZ,
                    centerAxisOffX, centerAxisOffY, centerAxisOffZ,
                    axisAppear.isShowPlateX(), axisAppear.isShowPlateY(), axisAppear.isShowPlateZ(),
                    platesAppearance));
        }

        // 畫外圍坐標軸面板
        if (axisAtt.isSurroundAxis() && axisAtt.getSurroundAxisAppearance().isShowPlates()) {
            axisAppear = axisAtt.getSurroundAxisAppearance();
            bg.addChild(makePlates(axisLenHalfX, axisLenHalfY, axisLenHalfZ,
                    -axisLenHalfX, -axisLenHalfY, -axisLenHalfZ,
                    centerAxisOffX, centerAxisOffY, centerAxisOffZ,
                    axisAppear.isShowPlateX(), axisAppear.isShowPlateY(), axisAppear.isShowPlateZ(),
                    platesAppearance));
        }

        // 將上述繪出之圖加入場景
        root.addChild(bg);
    }

    /**
     * Builds one frame's tick labels, grid lines and arrow axes from the current axisAppear, which
     * the caller must have set first. Both frames pass the same half lengths and differ only in
     * the origin given as central0.
     */
    private BranchGroup draw(int axisType,
                             float halfLengthX, float halfLengthY, float halfLengthZ, // 本次要處理的坐標系長度
                             float central0X, float central0Y, float central0Z,   // 本次要處理的坐標系原點座標
                             boolean gridsShown, boolean tickGridsShown, boolean plateShown,
                             boolean gridsShownX, boolean gridsShownY, boolean gridsShownZ,
                             Appearance appearance) {
        BranchGroup bg = new BranchGroup();

        // 畫刻度與說明文字
        if (axisAppear.isShowTickLabels()) {
            // Center-frame tick labels are left out when the surround frame is enabled and shows
            // its own, so the same ticks are not labeled twice. During the surround pass they are
            // always drawn.
            if (isDrawingSurroundAxis
                    || !axisAtt.isSurroundAxis()
                    || !axisAtt.getSurroundAxisAppearance().isShowTickLabels()) {
                bg.addChild(makeTickLabels(halfLengthX, halfLengthY, halfLengthZ, central0X, central0Y, central0Z));
            }
        }

        // 畫格線
        if (gridsShown) {
            bg.addChild(makeGrids(halfLengthX, halfLengthY, halfLengthZ,
                    central0X, central0Y, central0Z,
                    tickGridsShown, gridsShownX, gridsShownY, gridsShownZ, appearance));
        }

        // 畫坐標軸
        if (axisAppear.isShowAxis()) {
            bg.addChild(makeAxis(halfLengthX, halfLengthY, halfLengthZ, central0X, central0Y, central0Z));
        }
        return bg;
    }

    /**
     * Fills a fixed-size GeometryArray from index 0 in call order; count is the next free vertex
     * and capacity is the size read at construction. For LineArray targets, each two consecutive
     * add calls form one segment.
     */
    private class GridGeom {
        GeometryArray geom;
        int count = 0;
        final int capacity;

        public GridGeom(GeometryArray geometryArray) {
            geom = geometryArray;
            capacity = geometryArray.getVertexCount();
        }

        // points beyond the capacity are dropped
        public void add(float x, float y, float z) {
            if (count < capacity) {
                geom.setCoordinate(count++, newPoint3f(x, y, z));
            }
        }
    }

    /**
     * Builds grid lines in the three planes through (coX, coY, coZ), each plane getting lines at
     * every division of its two axes. Lines go either into one shared LineArray drawn with
     * appearance or, when tickGridsShown, into per-axis coarse arrays, as isGridTickColor decides
     * from the division index.
     */
    protected BranchGroup makeGrids(float halfLX, float halfLY, float halfLZ,
                                    float coX, float coY, float coZ,             // axes coordinate origin
                                    boolean tickGridsShown, boolean showGridsX, boolean showGridsY, boolean showGridsZ,
                                    Appearance appearance) {
        BranchGroup bg = new BranchGroup();

        // The shared budget allows 4 vertices per division, because each division line appears in
        // two planes with 2 vertices each, plus 30 spare for the extra closing line each loop
        // draws. Example: 10 divisions per axis need 3 × 2 × 11 × 2 = 132 vertices, within 30 +
        // 120 = 150.
        int gridVertexCount = 30;
        int div = (int) (axisAtt.getTotalDivisionsX().floatValue()
                + axisAtt.getTotalDivisionsY().floatValue()
                + axisAtt.getTotalDivisionsZ().floatValue());
        gridVertexCount += 4 * div;
        // tick-colored grid lines get their own geometry per axis
        GridGeom coarseGridGeox = null;
        GridGeom coarseGridGeoy = null;
        GridGeom coarseGridGeoz = null;
        if (tickGridsShown) {
            // Each coarse array gets 8 vertices plus 4 per step-sized group of divisions, rounded
            // up to even because a LineArray takes vertices in pairs. Its size is then taken out
            // of the shared budget.
            int vCount = 8 + 4 * (int) axisAtt.getTotalDivisionsX().floatValue() / step[0];
            if (vCount % 2 != 0) {
                vCount += 1;
            }
            gridVertexCount -= vCount;
            coarseGridGeox = new GridGeom(new LineArray(vCount, GeometryArray.COORDINATES));

            vCount = 8 + 4 * (int) (axisAtt.getTotalDivisionsY().floatValue() / step[1]);
            if (vCount % 2 != 0) {
                vCount += 1;
            }
            gridVertexCount -= vCount;
            coarseGridGeoy = new GridGeom(new LineArray(vCount, GeometryArray.COORDINATES));

            vCount = 8 + 4 * (int) (axisAtt.getTotalDivisionsZ().floatValue() / step[2]);
            if (vCount % 2 != 0) {
                vCount += 1;
            }
            gridVertexCount -= vCount;
            coarseGridGeoz = new GridGeom(new LineArray(vCount, GeometryArray.COORDINATES));
        }

        GridGeom grid = null;
        if (gridVertexCount != 0) {
            grid = new GridGeom(new LineArray(gridVertexCount, GeometryArray.COORDINATES));
        }

        // 平面z=0
        if (showGridsZ) {
            int ix = 0;
            float dLengthX = axisAtt.getDivisionLengthX().floatValue();
            int stepX = step[0];
            GridGeom gridx = coarseGridGeox;
            // The upper bound gets an extra dLength/2 so float accumulation cannot drop the last
            // line at +halfLX; halfLX 5 with dLength 1 gives eleven lines, -5 through 5. ix counts
            // every division, skipped ones included, so the tick-color pattern stays anchored at
            // the -halfLX edge.
            for (float Gx = -halfLX; Gx <= halfLX + dLengthX / 2; Gx += dLengthX) {
                // The line that coincides with the Y axis is left out when that arrow is shown, so
                // the arrow is not overdrawn. isShowAxis index 0 is X, 1 is Y and 2 is Z, as in
                // makeAxis.
                if (!axisAppear.isShowAxis(1) || !equal(Gx, coX)) {
                    GridGeom target = isGridTickColor(ix, stepX, tickGridsShown) ? gridx : grid;
                    target.add(Gx, -halfLY, coZ);
                    target.add(Gx, halfLY, coZ);
                }
                ++ix;
            }

            ix = 0;
            float dLengthY = axisAtt.getDivisionLengthY().floatValue();
            stepX = step[1];
            gridx = coarseGridGeoy;
            for (float Gy = -halfLY; Gy <= halfLY + dLengthY / 2; Gy += dLengthY) {
                // Here the candidate line runs along X, so the X axis flag decides.
                if (!axisAppear.isShowAxis(0) || !equal(Gy, coY)) {
                    GridGeom target = isGridTickColor(ix, stepX, tickGridsShown) ? gridx : grid;
                    target.add(-halfLX, Gy, coZ);
                    target.add(halfLX, Gy, coZ);
                }
                ++ix;
            }
        }

        // 平面y=0
        if (showGridsY) {
            int ix = 0;
            float dLengthX = axisAtt.getDivisionLengthX().floatValue();
            int stepX = step[0];
            GridGeom gridx = coarseGridGeox;
            for (float Gx = -halfLX; Gx <= halfLX + dLengthX / 2; Gx += dLengthX) {
                // In the y = coY plane the X-division lines run along Z, so the Z axis flag is
                // checked.
                if (!axisAppear.isShowAxis(2) || !equal(Gx, coX)) {
                    GridGeom target = isGridTickColor(ix, stepX, tickGridsShown) ? gridx : grid;
                    target.add(Gx, coY, -halfLZ);
                    target.add(Gx, coY, halfLZ);
                }
                ++ix;
            }

            ix = 0;
            float dLengthZ = axisAtt.getDivisionLengthZ().floatValue();
            stepX = step[2];
            gridx = coarseGridGeoz;
            for (float Gz = -halfLZ; Gz <= halfLZ + dLengthZ / 2; Gz += dLengthZ) {
                // These Z-division lines run along X, so the X axis flag decides.
                if (!axisAppear.isShowAxis(0) || !equal(Gz, coZ)) {
                    GridGeom target = isGridTickColor(ix, stepX, tickGridsShown) ? gridx : grid;
                    target.add(-halfLX, coY, Gz);
                    target.add(halfLX, coY, Gz);
                }
                ++ix;
            }
        }

        // 平面x=0
        if (showGridsX) {
            int ix = 0;
            float dLengthY = axisAtt.getDivisionLengthY().floatValue();
            int stepX = step[1];
            GridGeom gridx = coarseGridGeoy;
            for (float Gy = -halfLY; Gy <= halfLY + dLengthY / 2; Gy += dLengthY) {
                // In the x = coX plane the Y-division lines run along Z, so the Z axis flag is
                // checked.
                if (!axisAppear.isShowAxis(2) || !equal(Gy, coY)) {
                    GridGeom target = isGridTickColor(ix, stepX, tickGridsShown) ? gridx : grid;
                    target.add(coX, Gy, -halfLZ);
                    target.add(coX, Gy, halfLZ);
                }
                ++ix;
            }

            ix = 0;
            float dLengthZ = axisAtt.getDivisionLengthZ().floatValue();
            stepX = step[2];
            gridx = coarseGridGeoz;
            for (float Gz = -halfLZ; Gz <= halfLZ + dLengthZ / 2; Gz += dLengthZ) {
                // These Z-division lines run along Y, so the Y axis flag decides.
                if (!axisAppear.isShowAxis(1) || !equal(Gz, coZ)) {
                    GridGeom target = isGridTickColor(ix, stepX, tickGridsShown) ? gridx : grid;
                    target.add(coX, -halfLY, Gz);
                    target.add(coX, halfLY, Gz);
                }
                ++ix;
            }
        }

        bg.addChild(new Shape3D(grid.geom, appearance));

        if (tickGridsShown) {
            // Each coarse group gets its own Appearance that joins its axis color with the grid's
            // line attributes. Lines at X divisions thus take the X axis color while keeping the
            // grid's line width and pattern.
            Appearance appear = new Appearance();
            appear.setColoringAttributes(axisAppearanceX.getColoringAttributes());
            appear.setLineAttributes(appearance.getLineAttributes());
            bg.addChild(new Shape3D(coarseGridGeox.geom, appear));

            appear = new Appearance();
            appear.setColoringAttributes(axisAppearanceY.getColoringAttributes());
            appear.setLineAttributes(appearance.getLineAttributes());
            bg.addChild(new Shape3D(coarseGridGeoy.geom, appear));

            appear = new Appearance();
            appear.setColoringAttributes(axisAppearanceZ.getColoringAttributes());
            appear.setLineAttributes(appearance.getLineAttributes());
            bg.addChild(new Shape3D(coarseGridGeoz.geom, appear));
        }

        return bg;
    }

    /**
     * Puts two tick-label rows for each enabled axis on opposite edges of the frame; the two calls
     * differ only in start point and last flag. X rows run along y = -halfLY and y = halfLY, and Y
     * rows along x = -halfLX and x = halfLX, all in the plane z = coZ.
     */
    protected BranchGroup makeTickLabels(float halfLX, float halfLY, float halfLZ,
                                         float coX, float coY, float coZ) {
        BranchGroup bg = new BranchGroup();
        if (axisAppear.isShowTickLabels(0)) {
            bg.addChild(makeTickLabelsForAxis(AxisType.X, halfLX, new Vector3f(-halfLX, -halfLY, coZ),
                    tickLabelAppearanceX, true, false));
            bg.addChild(makeTickLabelsForAxis(AxisType.X, halfLX, new Vector3f(-halfLX, halfLY, coZ),
                    tickLabelAppearanceX, true, true));
        }

        if (axisAppear.isShowTickLabels(1)) {
            bg.addChild(makeTickLabelsForAxis(AxisType.Y, halfLY, new Vector3f(-halfLX, -halfLY, coZ),
                    tickLabelAppearanceY, true, false));
            bg.addChild(makeTickLabelsForAxis(AxisType.Y, halfLY, new Vector3f(halfLX, -halfLY, coZ),
                    tickLabelAppearanceY, true, true));
        }

        if (axisAppear.isShowTickLabels(2)) {
            bg.addChild(makeTickLabelsForAxis(AxisType.Z, halfLZ, new Vector3f(coX, -halfLY, -halfLZ),
                    tickLabelAppearanceZ, true, false));
            // The second Z row stays on the y = -halfLY edge for the surround frame but passes
            // through coY for the center frame.
            if (isDrawingSurroundAxis) {
                bg.addChild(makeTickLabelsForAxis(AxisType.Z, halfLZ, new Vector3f(halfLX, -halfLY, -halfLZ),
                        tickLabelAppearanceZ, true, true));
            } else {
                bg.addChild(makeTickLabelsForAxis(AxisType.Z, halfLZ, new Vector3f(halfLX, coY, -halfLZ),
                        tickLabelAppearanceZ, true, true));
            }
        }
        return bg;
    }

    protected BranchGroup makeAxis(float halfLX, float halfLY, float halfLZ,
                                   float coX, float coY, float coZ) {
        BranchGroup bg = new BranchGroup();

        // One Transform3D is reused for all three arrows. setTranslation and setRotation each
        // replace only their own component, so the Y arrow must come first, while no rotation has
        // been set.
        Transform3D t3d = new Transform3D();
        // After the negation, skipAxisName is true when names are to be drawn. That is always the
        // case in the surround pass, but in the center pass only when no surround frame exists, so
        // each name appears once.
        boolean skipAxisName = false;
        if (!isDrawingSurroundAxis) {
            skipAxisName = axisAtt.isSurroundAxis();
        }
        skipAxisName = !skipAxisName;

        // Y軸
        if (axisAppear.isShowAxis(1)) {
            final Appearance yApp_ = axisAppearanceY;
            TransformGroup vector = makeArrow(halfLY, yApp_);

            t3d.setTranslation(newVector3f(coX, -halfLY, coZ));
            vector.setTransform(t3d);
            bg.addChild(vector);

            if (skipAxisName) {
                // Below-axis names are placed twice, mirrored at -coX and coX. Otherwise one name
                // sits past the arrow tip, 0.8 font sizes beyond halfLY.
                if (isAxisNameShownBelowAxis()) {
                    bg.addChild(makeText(new TextUserData(axisAtt.getLabelY(), AxisType.Y, true),
                            3.0f, yApp_, newVector3f(-coX, 0f, coZ),
                            true, false, false, false, true));
                    bg.addChild(makeText(new TextUserData(axisAtt.getLabelY(), AxisType.Y, false),
                            3.0f, yApp_, newVector3f(coX, 0f, coZ),
                            true, false, false, false, true));
                } else {
                    bg.addChild(makeText(new TextUserData(axisAtt.getLabelY(), AxisType.Y, false, true),
                            0.5f, yApp_, newVector3f(coX, halfLY + 0.8f * axisAtt.getFontSize(), coZ),
                            true, false, true, false, true));
                }
            }
        }

        // Z軸 （采用右手坐標系）
        if (axisAppear.isShowAxis(2)) {
            final Appearance zApp_ = axisAppearanceZ;
            TransformGroup vector = makeArrow(halfLZ, zApp_);

            t3d.setTranslation(newVector3f(coX, coY, -halfLZ));
            // A 1.57 rad turn about X is about a quarter turn and carries +Y onto +Z. The arrow
            // that is left unrotated for the Y axis therefore points along +Z here, starting at z
            // = -halfLZ.
            t3d.setRotation(new AxisAngle4f(1, 0, 0, 1.57f));
            vector.setTransform(t3d);
            bg.addChild(vector);

            if (skipAxisName) {
                bg.addChild(makeText(new TextUserData(axisAtt.getLabelZ(), AxisType.Z, false, true, true),
                        0f, zApp_, newVector3f(coX, coY, halfLZ + 0.9f * axisAtt.getFontSize()),
                        true, false, false, true, false));
            }
        }

        // X軸
        if (axisAppear.isShowAxis(0)) {
            final Appearance xApp_ = axisAppearanceX;
            TransformGroup vector = makeArrow(halfLX, xApp_);

            t3d.setTranslation(newVector3f(-halfLX, coY, coZ));
            // A -1.57 rad turn about Z carries +Y onto +X, so this arrow starts at x = -halfLX and
            // points along +X.
            t3d.setRotation(new AxisAngle4f(0, 0, 1, -1.57f));
            vector.setTransform(t3d);
            bg.addChild(vector);

            if (skipAxisName) {
                if (isAxisNameShownBelowAxis()) {
                    bg.addChild(makeText(new TextUserData(axisAtt.getLabelX(), AxisType.X, false),
                            3f, xApp_, newVector3f(0, coY, coZ), true, false, false, false, false));
                    bg.addChild(makeText(new TextUserData(axisAtt.getLabelX(), AxisType.X, true),
                            3f, xApp_, newVector3f(0, -coY, coZ), true, false, false, false, false));
                } else {
                    bg.addChild(makeText(new TextUserData(axisAtt.getLabelX(), AxisType.X, false, true),
                            0.5f, xApp_, newVector3f(halfLX + 0.8f * axisAtt.getFontSize(), coY, coZ),
                            true, true, false, false, false));
                }
            }
        }

        return bg;
    }

    /**
     * Adds translucent plates in the planes z = curCoZ, y = curCoY and x = curCoX, each split into
     * quadrants at the center-axis offsets. Every plate is built flat in XY, and the Y and X ones
     * are then rotated into place.
     */
    private BranchGroup makePlates(float halfLX, float halfLY, float halfLZ,
                                   float curCoX, float curCoY, float curCoZ,
                                   float centerAxisOffX, float centerAxisOffY, float centerAxisOffZ,
                                   boolean plateShownX, boolean plateShownY, boolean plateShownZ,
                                   Appearance appearance) {
        BranchGroup root = new BranchGroup();
        if (plateShownZ) {
            root.addChild(makeTransparentPlates(halfLX, halfLY,                                  // 長寬參數
                    centerAxisOffX, centerAxisOffY, curCoZ,
                    appearance));
        }
        if (plateShownY) {
            // rotX(-π/2) maps (x, y, z) to (x, z, -y), so the plate built at height curCoY lands
            // in the plane y = curCoY and its second dimension becomes -z. The split is therefore
            // passed as -centerAxisOffZ, so it ends at z = centerAxisOffZ.
            BranchGroup plates = makeTransparentPlates(halfLX, halfLZ,                                 // 長寬參數
                    centerAxisOffX, -centerAxisOffZ, curCoY,
                    appearance);
            Transform3D rotate_ = new Transform3D();
            rotate_.rotX(-Math.PI / 2);
            TransformGroup tg_ = new TransformGroup(rotate_);
            tg_.addChild(plates);
            root.addChild(tg_);
        }
        if (plateShownX) {
            // rotY(π/2) maps (x, y, z) to (z, y, -x), so the plate lands in the plane x = curCoX
            // with its first dimension along -z. That is why halfLZ comes first and the split
            // offset is negated.
            BranchGroup plates = makeTransparentPlates(halfLZ, halfLY,                                 // 長寬參數
                    -centerAxisOffZ, centerAxisOffY, curCoX,
                    appearance);
            Transform3D rotate_ = new Transform3D();
            rotate_.rotY(Math.PI / 2);
            TransformGroup tg_ = new TransformGroup(rotate_);
            tg_.addChild(plates);
            root.addChild(tg_);
        }
        return root;
    }

    /**
     * Splits the rectangle [-length, length] × [-width, width] at height z into up to four
     * quadrants meeting at (offX, offY). l1 and w1 are the sizes left of and below the split, and
     * l2 and w2 the sizes right of and above it. Zero-size quadrants are skipped: with length 5
     * and offX -5, l1 is 0, so only the two right quadrants remain.
     */
    private BranchGroup makeTransparentPlates(float length, float width,
                                              float offX, float offY, float z,
                                              Appearance appearance) {
        BranchGroup root = new BranchGroup();
        float w1, w2, l1, l2;

        l1 = offX + length;
        w1 = offY + width;
        if (!equal(l1, 0f) && !equal(w1, 0f)) {
            root.addChild(makeTransparentPlate(-length, -width, l1, w1, z, appearance));
        }

        w2 = width - offY;
        if (!equal(l1, 0f) && !equal(w2, 0f)) {
            root.addChild(makeTransparentPlate(-length, offY, l1, w2, z, appearance));
        }

        l2 = length - offX;
        if (!equal(l2, 0f) && !equal(w1, 0f)) {
            root.addChild(makeTransparentPlate(offX, -width, l2, w1, z, appearance));
        }

        if (!equal(l2, 0f) && !equal(w2, 0f)) {
            root.addChild(makeTransparentPlate(offX, offY, l2, w2, z, appearance));
        }

        return root;
    }

    /**
     * Covers length by width from (offX, offY) at height z with an N by N grid of quads, which is
     * a single quad with N = 1. Corners run counterclockwise as seen from +Z, matching the shared
     * +Z normal.
     */
    private BranchGroup makeTransparentPlate(float offX, float offY, float length, float width, float z, Appearance appearance) {
        BranchGroup root = new BranchGroup();

        final int N = 1;
        float x, y;
        float lOff = length / N;
        float wOff = width / N;
        Vector3f normals = new Vector3f(0, 0, 1);
        for (int i = 0; i < N; i++) {               // 長度方面有N個QuadArray
            for (int j = 0; j < N; j++) {           // 寬度方面有N個QuadArray
                QuadArray q = new QuadArray(4, QuadArray.COORDINATES | QuadArray.NORMALS);
                int ix = 0;
                x = offX + i * lOff;
                y = offY + j * wOff;
                q.setCoordinate(ix++, newPoint3f(x, y, z));
                q.setNormal(ix - 1, normals);
                q.setCoordinate(ix++, newPoint3f(x + lOff, y, z));
                q.setNormal(ix - 1, normals);
                q.setCoordinate(ix++, newPoint3f(x + lOff, y + wOff, z));
                q.setNormal(ix - 1, normals);
                q.setCoordinate(ix++, newPoint3f(x, y + wOff, z));
                q.setNormal(ix - 1, normals);
                root.addChild(new Shape3D(q, appearance));
            }
        }
        return root;
    }

    /**
     * Names go below the axis only in the surround pass, and then only when the superclass also
     * asks for it. The center frame always places them at the arrow tip.
     */
    @Override
    protected boolean isAxisNameShownBelowAxis() {
        return isDrawingSurroundAxis && super.isAxisNameShownBelowAxis();
    }
}
