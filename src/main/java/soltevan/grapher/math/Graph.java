/*
 * Turns one equation, parametric triple or table of points into a Java 3D branch hung under its
 * sheet's root. drawNow fetches the current math library. compute then fills the shared
 * coordinates list by converting table values, plotting implicitly or sampling the equation over a
 * grid, converts polar rows to Cartesian and finds the color range. computeGeomCoords flattens
 * rows into float positions, inequality strips and colors, which the index builders and shape
 * makers turn into geometry under a Switch of five children that childMask shows or hides. xmax
 * and ymax, set while sampling, size the grids read by the later steps, so those steps must run in
 * that order within one drawNow.
 */
package soltevan.grapher.math;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Sphere;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.ModelClip;
import javax.media.j3d.PointArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.math.NAResultException;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.gui.ContourDialog;

/**
 * One plotted item of a Sheet. Up to three expressions are held through setEquation and
 * getEquation, and the coordinates list is both the computed sample grid and the data shown and
 * edited as a table.
 */
public class Graph extends Function {

    /**
     * Row layout used throughout: columns 0 and 1 take the iterated parametric values, 2 to 4 the
     * polar values, 5 to 7 the Cartesian x, y and z, and 8 the fourth-dimension value that colors
     * a 4D plot.
     */
    public static final int MAX_TABLE_COLS = 9;
    /**
     * Column of the Cartesian x value; getXIndex returns the same number.
     */
    public static final int ROW_INDEX_X = 5;

    /**
     * Maps decimal bounds and units to numbers of the current library, so repeated range lookups
     * in tight loops reuse one object. drawNow clears it right after fetching the library again,
     * which keeps numbers of an earlier library out of a new plot.
     */
    private static final Map<BigDecimal, Number> numbersCache = new HashMap<>();

    /**
     * Keys are BigDecimal, whose equals compares scale too, so 1.0 and 1.00 become two separate
     * entries that hold equal numbers.
     */
    public static Number getCache(BigDecimal d) {
        Number n = numbersCache.get(d);
        if (n != null) {
            return n;
        } else {
            Number m = Evaluator.getInstance().getMath().createNumber(d);
            numbersCache.put(d, m);
            return m;
        }
    }

    /**
     * Static and reassigned by every constructor and every drawNow, so all graphs share the
     * library fetched last; the static newRowZeros needs math set by one of those first.
     */
    private static Evaluator<Number> evaluator;
    private static MathLib<Number> math;

    // number of points along each inequality strip
    private static final int INEQ_PER_COORD = 11;
    
    /**
     * axisAtt is read from the sheet's axis on each drawNow and in setSheet; any range that
     * drawAtt leaves null falls back to it.
     */
    private DrawAttributes drawAtt;
    private AxisAttributes axisAtt;

    /**
     * Rebuilt by every drawNow and detached first; ALLOW_DETACH is set so it can later be removed
     * from the live sheet.
     */
    private BranchGroup root;
    /**
     * For a computed explicit plot the rows run x-major, row i * ymax + j for grid point (i, j),
     * followed by one empty row; for a table this is the same list object drawAtt holds.
     */
    private ArrayList<Number[]> coordinates; // one row of MAX_TABLE_COLS columns per point
    private Sheet sheet; // the parent
    private String equationStrBackup;
    private final String tableName = null;
    /**
     * Second and third components of a parametric plot; the inherited equation is the first.
     */
    private MathExpression equation2;
    private MathExpression equation3;
    private boolean isPreparedForTransparency = false;
    
    /**
     * Smallest and largest value of the color column over all rows, set by findColorRange;
     * updateColor narrows them to the drawn range when clipping is on.
     */
    private Number colorMinCoord;
    private Number colorMaxCoord;

    private Shape3D surfaceShape;
    private Shape3D wireShape;
    private Shape3D contourShape;
    /**
     * Children are added in a fixed order, 0 surface or spheres, 1 wireframe, 2 inequality, 3
     * clip, 4 contours, and bit n of childMask shows child n. The mask is a field, so bits survive
     * from one draw to the next unless cleared.
     */
    private Switch rootSwitch;
    private final BitSet childMask = new BitSet();
    /**
     * Becomes true once a scene has been built; until then updateVisibility does nothing but
     * return true.
     */
    private boolean isFirstDrawn = false;
    /**
     * Grid size written only by computeCoordinates: xmax samples along the first iterated axis,
     * ymax along the second, and max their product, which sizes the normals array.
     */
    private int xmax, ymax, max;
    
    /**
     * Volatile because draw reads both fields on the caller's thread while the live-table thread
     * writes them; the thread clears its own reference when its loop ends.
     */
    private volatile Thread liveTableThread = null;
    private volatile long liveTableTimeStamp = 0;
    /**
     * Reset to false by each drawNow and set by computeGeomIndices3D once a 3D parametric grid is
     * found to change along both directions; makeShape and drawWireframe then treat it as a
     * surface rather than a curve.
     */
    private boolean isParamatricDrawableAsSurface;
    
    private boolean isParamatricMissingU;

    /**
     * The coordinates list may already come from drawAtt through setDrawAtt; otherwise it starts
     * as a zero row plus an empty row, the same state clear leaves.
     */
    public Graph(Sheet sheet, EquationPanel eqPanel, DrawAttributes drawAtt) {
        super(eqPanel);
        evaluator = (Evaluator<Number>) Evaluator.getInstance();
        math = evaluator.getMath();
        this.sheet = sheet;
        this.eqPanel = eqPanel;
        setDrawAtt(drawAtt);

        if (coordinates == null) {
            coordinates = new ArrayList<>();
            coordinates.add(newRowZeros());
            coordinates.add(newRow());
        }

        // Keeps the equation text so updateTableName can put it back after the field has shown a
        // table name.
        equationStrBackup = drawAtt.isTable() ? "" : eqPanel.getEqTextField(1).getText();
    }

    /**
     * When all three parametric components of a 3D plot use one and the same variable the result
     * is a curve, so the appearance loses its material and draws polygons as outlines.
     */
    private void updateAppearanceForThinParametric() {
        drawAtt.update(); // undoes the line look a thin curve drawn before may have left
        Appearance ap = drawAtt.getAppearance();
        if (drawAtt.is3D_4D() && drawAtt.isParametric()
                && equation != null && equation.getUsedValidVariables().size() == 1) {
            String s = (String) equation.getUsedValidVariables().get(0);
            if (equation2 != null && equation2.getUsedValidVariables().size() == 1
                    && equation3 != null && equation3.getUsedValidVariables().size() == 1
                    && equation2.getUsedValidVariables().contains(s)
                    && equation3.getUsedValidVariables().contains(s)) { // all use the same single variable
                ap.setMaterial(null);
                ap.getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_LINE);
            }
        }
    }

    public DrawAttributes getDrawAttributes() {
        return drawAtt;
    }

    /**
     * The list from drawAtt is used as is, not copied, so edits made through either object are
     * seen by the other.
     */
    public void setDrawAtt(DrawAttributes drawAtt) {
        this.drawAtt = drawAtt;

        ArrayList<Number[]> coords = drawAtt.getCoords();
        if (coords != null) {
            coordinates = coords;
        }
    }

    public BranchGroup getRoot() {
        return root;
    }
    
    /**
     * Three cases: with no live-table file it draws at once on the calling thread; with a polling
     * thread running it only forces a reload; otherwise it starts the polling thread.
     */
    public void draw() {
        if (drawAtt.getLiveTableFile() == null) {
            long s = System.nanoTime();
            drawNow();
            // The integer division truncates to whole seconds, so a draw of under one second
            // prints 0.
            System.out.println("Time = " + (System.nanoTime() - s) / 1000000000);
        } else if (liveTableThread != null) {
            // The thread compares this stamp with the file's last-modified time, so setting it to
            // 0 makes the next poll reload and redraw.
            liveTableTimeStamp = 0;
        } else {
            // Polls drawAtt's live file every 500 ms and reloads it into the table panel, then
            // draws, whenever the file object or its modification time changes; the loop stops
            // once drawAtt no longer names a file.
            liveTableThread = new Thread("Live Table") {
                
                // Last file loaded; compared by reference, so a new File object for the same path
                // still counts as a change.
                File file = null;
                
                @Override
                public void run() {

                    File f = drawAtt.getLiveTableFile();
                    while (f != null) {
                        if (file != f || liveTableTimeStamp != f.lastModified()) {
                            file = f;
                            // The stamp is stored before loading, so a file that fails to load is
                            // not tried again until it is modified.
                            liveTableTimeStamp = f.lastModified();
                            try {
                                MainPanel.getInstance().getTablePanel().openFile(f, Graph.this, true);

                                // drawNow runs on this polling thread, not on the thread that
                                // called draw.
                                drawNow();
                                GraphRenderer.refresh();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        f = drawAtt.getLiveTableFile();
                    }
                    
                    // Cleared here so the next draw after the file is removed starts a fresh
                    // thread.
                    liveTableThread = null;
                }
            };
            liveTableThread.start();
        }
    }

    // returns the rhs of the "=", and sets the graph type
    public String convertFromImplicitToRegular(String equationStr, boolean openFile) {
        // Comment lines become GRAPH_NONE and return null, like a line with nothing to plot.
        if (MathExpression.isComment(equationStr)) {
            drawAtt.setGraphType(DrawAttributes.GRAPH_NONE);
            return null;
        }                     
        equationStr = MathExpression.removeQuotes(equationStr);

        String[] vars = drawAtt.getGraphVariables();
        String[] signs = {"=", ">", "<"};

        String rhs = null;

        // Implicit is the default; only a matching variable-and-sign prefix read while opening a
        // file clears it.
        drawAtt.setImplicit(true);
        // The break below only ends the sign loop, so every graph variable is still tested and a
        // later match would overwrite rhs and the equation settings.
        for (int i = 0; i < vars.length; i++) {
            for (int j = 0; j < signs.length; j++) {
                // Example: "z = x^2" with var "z" and sign "=" matches, rhs becomes " x^2", and
                // the equal type is 0 for "=", 1 for ">" and 2 for "<", the same order toString
                // uses.
                if (startsWith(equationStr, vars[i], signs[j])) {
                    if (openFile) {
                        drawAtt.setImplicit(false);
                        drawAtt.setEquationEqual(i);
                        drawAtt.setEquationEqualType(j);
                        if (!drawAtt.isGraph()) {
                            drawAtt.setGraphType(DrawAttributes.GRAPH_3D);
                        }
                    }
                    // indexOf finds the first occurrence of the sign anywhere in the string, and
                    // everything after it is the right side.
                    rhs = equationStr.substring(equationStr.indexOf(signs[j]) + 1);
                    if (rhs.trim().equals("")) {
                        throw new RuntimeException("Missing right side of the " + signs[j] + " operator: " + equationStr);
                    }
                    break;
                }
            }
        }

        // No variable-prefixed form was found. When opening a file with an "=" in it, the line is
        // classed as a slider (a variable given a numeric value), as a plain definition (variable
        // or function, not drawn), or else as a 3D graph.
        if (rhs == null) {
            int k = equationStr.indexOf('=');
            if (openFile && k != -1) {
                try {
                    // test if the expression is a function
                    MathExpression me = new MathExpression(equationStr);
                    if (me.isVariable() && Util.isNumeric(equationStr.substring(k + 1))) {
                        drawAtt.setGraphType(DrawAttributes.GRAPH_SLIDER);
                    } else if (me.isVariable() || me.isFunction()) {
                        drawAtt.setGraphType(DrawAttributes.GRAPH_NONE);
                    } else {
                        if (!drawAtt.isGraph()) {
                            drawAtt.setGraphType(DrawAttributes.GRAPH_3D);
                        }
                    }
                } catch (Exception e) {
                    // A line that does not parse clears the equation instead of throwing.
                    equation = null;
                }
            }
        }
        return rhs;
    }
    
    /**
     * Lowercases eq but not var, so var must be lowercase to match. After a match it drops exactly
     * one character, so a longer var would leave its tail in front of the sign and fail the sign
     * test. Example: "Y = 2x" becomes "y = 2x", then "= 2x", which starts with "=".
     */
    private boolean startsWith(String eq, String var, String sign) {
        eq = eq.trim().toLowerCase();
        if (!eq.startsWith(var)) {
            return false;
        }
        eq = eq.substring(1).trim();
        if (!eq.startsWith(sign)) {
            return false;
        }
        return true;
    }

    /**
     * Plain prefix test after trimming str; var is not trimmed or lowercased.
     */
    protected boolean startsWith(String str, String var) {
        str = str.trim();
        if (str.startsWith(var)) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the whole scene branch for this graph from the current equations or table.
     */
    public void drawNow() {
        evaluator = (Evaluator<Number>) Evaluator.getInstance();
        math = evaluator.getMath();
        // A disabled graph or empty text removes the plot and resets the rows.
        if (isEmpty()) {
            clear();
            return;
        }
        else if (!drawAtt.isTable()
                    && (equation == null 
                    || (drawAtt.isParametric()
                            && (equation2 == null || (drawAtt.is3D() && equation3 == null))))) {
            return;
        }
        isParamatricDrawableAsSurface = false;
        BigMath.checkThread();
        System.out.println("Plot: " + toString());
        
        // Cleared after the library is fetched so getCache builds numbers of the current type.
        numbersCache.clear();

        axisAtt = sheet.getAxis().getAxisAttributes();
        // Resets the appearance from drawAtt before the shapes below pick it up.
        updateAppearanceForThinParametric();
        isPreparedForTransparency = false;

        // The same test compute makes: no solved variable (-1) or the implicit flag means the
        // implicit plotter supplies the rows.
        boolean isImplicit = drawAtt.getEquationEqual() == -1 || drawAtt.isImplicit();
        
        // Three arrays come back: vertex positions, inequality strip points (null when there is no
        // inequality) and per-vertex colors (null for a single color).
        float[][] floatCoordinates = compute();
        if (floatCoordinates == null) {
            clear();
            return;
        }
        float[] phase1Coords = floatCoordinates[0];
        float[] phase2Coords = floatCoordinates[1];
        float[] colors = floatCoordinates[2];
        float[] normals = null;
        
        boolean isTable = drawAtt.isTable();
        
        // A table in point style is drawn as separate spheres when small enough, see below.
        boolean draw1DTable = isTable && drawAtt.getDrawStyle() == DrawAttributes.DRAW_POINTS;
        
        int[] indices = null;

        // Only explicit plots get indices: line-segment pairs for a 2D curve, quad corners plus
        // per-vertex normals for a 3D grid. Tables, implicit plots and 2D points pass null and
        // makeShape uses plain arrays.
        if (drawAtt.is2D() && !isImplicit && drawAtt.isDrawLines()) {
            indices = computeGeomIndices2D();
        } else if (drawAtt.is3D() && !draw1DTable && !isTable && !isImplicit) {
            Object[] out = computeGeomIndices3D(phase1Coords); // "out" has indices and normals
            indices = (int[]) out[0];
            normals = (float[]) out[1];
        }

        if (root != null) { // clear old image only
            root.detach();
        }

        root = new BranchGroup();
        root.setCapability(BranchGroup.ALLOW_DETACH); 
        
        // In CHILD_MASK mode the Switch shows exactly the children whose childMask bits are set;
        // ALLOW_SWITCH_WRITE lets updateVisibility change the mask while the branch is live.
        rootSwitch = new Switch(Switch.CHILD_MASK);
        rootSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        
        wireShape = new Shape3D();
        wireShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        
        contourShape = new Shape3D();
        contourShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        
        // An empty shape that holds child index 2 even when no inequality is drawn, so the later
        // children keep their positions.
        Shape3D inequalityShape = new Shape3D();

        // When nothing can be drawn, the new root is never attached and the old one is already
        // detached, so the plot disappears.
        if (!coordinates.isEmpty()
                && (indices != null && indices.length != 0 || drawAtt.isDrawPoints() || drawAtt.isTable()
                        || isImplicit)) {

            BranchGroup outTransparent = null;

            surfaceShape = null;
            // Point-style tables of up to 5000 rows become spheres; larger ones fall through to
            // makeShape's point array.
            if (draw1DTable && coordinates.size() <= 5000) {
                outTransparent = makeSpheres(phase1Coords, colors);
            } else if (drawAtt.isTransparent() && drawAtt.is3D() && !isImplicit && !isTable) {
                surfaceShape = makeGeometry3DManyGeoms(drawAtt.getColorStyle() != DrawAttributes.SOLID_COLOR, phase1Coords, indices, colors, normals, -1);
            } else {
                surfaceShape = makeShape(phase1Coords, indices, colors, normals);
            }
            childMask.set(0);

            // wireframe drawn over the surface
            if (drawAtt.is3D() && drawAtt.getDrawStyle() == DrawAttributes.DRAW_WIREFRAME) {
                drawWireframe(surfaceShape);
                childMask.set(1);
            } else {
                childMask.clear(1);
            }

            // Type 1 (">") is passed as true; strips shade toward the upper bound then, and toward
            // the lower one for "<".
            int equalType = drawAtt.getEquationEqualType();
            if (equalType != 0) {
                inequalityShape = makeShapeInequality(phase1Coords, phase2Coords, colors,
                        equalType == 1);
                childMask.set(2);
            } else {
                childMask.clear(2);
            }

            // contours
            if (drawAtt.getDrawStyle() == DrawAttributes.DRAW_CONTOUR) {
                // The contour lines themselves were already built inside makeShape; this bit only
                // decides whether they show.
                childMask.set(4);
            } else {
                childMask.clear(4);
            }

            // The sphere path leaves surfaceShape null and gives each sphere its own appearance,
            // so nothing is set here then.
            if (surfaceShape != null) {
                Appearance ap = drawAtt.getAppearance();
                surfaceShape.setAppearance(ap);
                wireShape.setAppearance(drawAtt.getWireframeAppearance());
                contourShape.setAppearance(drawAtt.getWireframeAppearance());
            }

            isFirstDrawn = true;
            rootSwitch.addChild(outTransparent != null ? outTransparent : surfaceShape);
            rootSwitch.addChild(wireShape);
            rootSwitch.addChild(inequalityShape);
            // clip() also writes childMask to the Switch, so it has to run after bits 0, 1, 2 and
            // 4 are set above.
            rootSwitch.addChild(clip());
            rootSwitch.addChild(contourShape);

            root.addChild(rootSwitch);
            // Compiled before it goes live under the sheet's root.
            root.compile();
            sheet.getRoot().addChild(root);
        }
        setResultStr("Plotted.");
    }

    public void clear() {
        if (root != null) {
            root.detach();
            root = null;
        }
        // a table's rows are the user's data and stay while it is not drawn
        if (!drawAtt.isTable()) {
            // Non-table graphs are reset to the constructor's starting rows, a zero row plus an
            // empty row.
            coordinates.clear();
            coordinates.add(newRowZeros());
            coordinates.add(newRow()); // first row only
        }
    }

    /**
     * Removes the old contour lines and then calls consumer once per contour level with its z in
     * axis coordinates, clamped by convertInfiniti.
     */
    private void drawContours(Consumer<Float> consumer) {
        contourShape.removeAllGeometries();
        if (drawAtt.isContoursCustom() && drawAtt.getContours() != null) {
            // Custom levels are parsed one by one; an entry that fails to parse or convert is
            // printed and skipped, and the rest still draw.
            for (String s : ContourDialog.getContoursAsList(drawAtt.getContours())) {
                if (!s.isEmpty()) {
                    try {
                        consumer.accept(convertInfiniti(axisAtt.toAxisCoordZ(math.createNumber(s)).floatValue()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            Number unitZ = getCache(axisAtt.getUnitZ());
            // Default levels run from the z lower bound to the upper bound inclusive in steps of
            // the axis unit; from -2 to 2 with unit 1 gives five levels, -2, -1, 0, 1 and 2.
            for (Number z = getFrom(2); math.compare(z, getTo(2)) <= 0; z = math.add(z, unitZ)) {
                consumer.accept(convertInfiniti(axisAtt.toAxisCoordZ(z).floatValue()));
            }
        }
    }

    /**
     * Places one sphere per point, radius thickness / 20 and 10 divisions, each under a
     * TransformGroup translated to the point; a thickness of 2 gives radius 0.1. Black specular
     * and shininess 1 give a matte look.
     */
    private BranchGroup makeSpheres(float[] phase1Coord, float[] colors) {
        boolean isColorSingle = drawAtt.getColorStyle() == DrawAttributes.SOLID_COLOR;
        Appearance ap = null;
        // A single color shares one Appearance among all spheres; otherwise each sphere gets a
        // material from its own three color floats at offset i.
        if (isColorSingle) {
            Material ma = new Material();
            ma.setDiffuseColor(drawAtt.getColorFrom());
            ma.setSpecularColor(0, 0, 0);
            ma.setShininess(1);
            ap = new Appearance();
            ap.setMaterial(ma);
        }
        BranchGroup outTransparent = new BranchGroup();
        for (int i = 0; i < phase1Coord.length; i += 3) {
            Sphere sp = new Sphere(drawAtt.getThickness() / 20.0f, Sphere.GENERATE_NORMALS,
                    10);
            if (isColorSingle) {
                sp.setAppearance(ap);
            } else {
                Material ma = new Material();
                ma.setDiffuseColor(colors[i], colors[i+1], colors[i+2]);
                ma.setSpecularColor(0, 0, 0);
                ma.setShininess(1);
                Appearance appearance = new Appearance();
                appearance.setMaterial(ma);
                sp.setAppearance(appearance);
            }
            Transform3D transform = new Transform3D();
            transform.setTranslation(new Vector3f(phase1Coord[i], phase1Coord[i+1], phase1Coord[i+2]));
            TransformGroup tg = new TransformGroup(transform);
            tg.addChild(sp);
            outTransparent.addChild(tg);
        }
        return outTransparent;
    }

    /**
     * Six planes bound the plotted box, two per axis, with normals facing opposite ways. CLIP_BAND
     * moves each plane 0.001 outward, so points lying exactly on a bound are not cut: with lower
     * bound f, plane 0 is zero at z = f - 0.001.
     */
    private ModelClip clip() {
        ModelClip clip = new ModelClip();
        // An infinite influencing radius keeps the clip active wherever the view is.
        clip.setInfluencingBounds(new BoundingSphere(new Point3d(), Double.MAX_VALUE));
        clip.setEnables(new boolean[]{true, true, true, true, true, true});
        // front, back, top, bottom, left, right
        final double CLIP_BAND = -0.001d;

        int z = 2;
        clip.setPlane(0, new Vector4d(0, 0, -1, axisAtt.toAxisCoord(z, getCache(
                getFromCartesian(z))).floatValue() + CLIP_BAND));
        clip.setPlane(1, new Vector4d(0, 0, 1, -axisAtt.toAxisCoord(z, getCache(
                getToCartesian(z))).floatValue() + CLIP_BAND));
        int y = 1;
        clip.setPlane(2, new Vector4d(0, -1, 0, axisAtt.toAxisCoord(y, getCache(
                getFromCartesian(y))).floatValue() + CLIP_BAND));
        clip.setPlane(3, new Vector4d(0, 1, 0, -axisAtt.toAxisCoord(y, getCache(
                getToCartesian(y))).floatValue() + CLIP_BAND));

        int x = 0;
        clip.setPlane(4, new Vector4d(-1, 0, 0, axisAtt.toAxisCoord(x, getCache(
                getFromCartesian(x))).floatValue() + CLIP_BAND));
        clip.setPlane(5, new Vector4d(1, 0, 0, -axisAtt.toAxisCoord(x, getCache(
                getToCartesian(x))).floatValue() + CLIP_BAND));

        // Scoping to root keeps other content of the sheet from being clipped.
        clip.addScope(root);
        childMask.set(3, drawAtt.isClip());
        rootSwitch.setChildMask(childMask);
        return clip;
    }

    /**
     * Builds one Shape3D holding a separate four-vertex QuadArray for each group of four indices,
     * copying positions, normals and optionally colors out of the shared arrays. A negative max
     * means all indices; otherwise only the first max are used, as with oversized index arrays
     * that are partly filled.
     */
    private Shape3D makeGeometry3DManyGeoms(boolean hasColors, float[] phase1Coords, int[] indices, float[] colors, float[] normals, int max) {
        int vertexFormat = GeometryArray.COORDINATES | GeometryArray.NORMALS;
        if (hasColors) {
            vertexFormat |= GeometryArray.COLOR_3;
        }
        if (max < 0) {
            max = indices.length;
        }        
        Shape3D transparentShape = new Shape3D();
        transparentShape.removeAllGeometries();
        for (int i = 0; i < max; i += 4) {
            BigMath.checkThread();
            float[] coordinatesT = new float[12];
            float[] colorsT = null;
            float[] normalsT = new float[12];
            if (hasColors) {
                colorsT = new float[12];
            }
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 3; k++) {
                    // Vertex n of the shared arrays lives at floats 3n to 3n + 2, so each corner
                    // copies three floats from each array it uses.
                    coordinatesT[j * 3 + k] = phase1Coords[indices[i + j] * 3 + k];
                    normalsT[j * 3 + k] = normals[indices[i + j] * 3 + k];
                    if (hasColors) {
                        colorsT[j * 3 + k] = colors[indices[i + j] * 3 + k];
                    }
                }
            }
            GeometryArray geometry = new QuadArray(4, vertexFormat);
            geometry.setCoordinates(0, coordinatesT);
            if (hasColors) {
                geometry.setColors(0, colorsT);
            }
            geometry.setNormals(0, normalsT);
            transparentShape.addGeometry(geometry);
        }
        return transparentShape;
    }

    /**
     * Shades the region between the curve or surface and the bound with translucent quads.
     * phase2Coords holds INEQ_PER_COORD points per row, a strip from the curve point to the bound,
     * and a strip whose first x is Float.MAX_VALUE is skipped.
     */
    private Shape3D makeShapeInequality(float[] phase1Coords, float[] phase2Coords, float[] colors, boolean lessThan) {
        boolean reverseLessThan = !lessThan;
        
        // Capacity is an upper bound for each grid point: four walls of INEQ_PER_COORD - 1 quads
        // and two caps, of 4 indices each. drawAreaAt refuses to write a wall that does not fit.
        int maxIndicesSize = xmax * ymax * 4 * (4 * (INEQ_PER_COORD - 1) + 2);
        int[] indices = new int[maxIndicesSize];
        // One normal per strip point, the same length as the coordinates.
        float[] normals = new float[phase2Coords.length];
        
        int indexIndices = 0;
        
        // In 2D the loop scans every point of strips 0 to xmax - 2, each joined to the next one;
        // with xmax 5 that is 44 points. The 3D branch does not read this value.
        int min = (xmax - 1) * (INEQ_PER_COORD);
        if (drawAtt.is3D_4D()) {
            min *= (ymax - 1);
        }
        
        if (drawAtt.is2D()) {
            for (int i = 0; i < min; i++) {
                // If this strip or the next is skipped, i jumps to its last point and the loop's
                // increment moves it to the next strip start; from i 0 it becomes 10, then 11.
                if (phase2Coords[i * 3] == Float.MAX_VALUE
                        || phase2Coords[(i + INEQ_PER_COORD) * 3] == Float.MAX_VALUE) {
                    i += INEQ_PER_COORD - 1;
                    continue;
                }
                // The last point of a strip has no next point in the same strip to join.
                if (i % INEQ_PER_COORD == INEQ_PER_COORD - 1) { // last one
                    continue;
                }
                // Quad between point k and k + 1 of this strip and the same two points of the next
                // strip.
                indices[indexIndices++] = i;
                indices[indexIndices++] = i + 1;
                indices[indexIndices++] = i + INEQ_PER_COORD + 1;
                indices[indexIndices++] = i + INEQ_PER_COORD;
            }
        } else {
            for (int i = 0; i < xmax; i++) {
                for (int j = 0; j < ymax; j++) {
                    
                    // a is the strip start of grid point (i, j); b, c, d, e, f, g and h are the
                    // strip starts of its neighbours (i, j-1), (i+1, j-1), (i+1, j), (i+1, j+1),
                    // (i, j+1), (i-1, j+1) and (i-1, j). The edge tests keep the out-of-grid ones
                    // from being read.
                    int a = (i * ymax + j) * INEQ_PER_COORD;
                    int b = (i * ymax + j - 1) * INEQ_PER_COORD;
                    int c = ((i + 1) * ymax + j - 1) * INEQ_PER_COORD;
                    int d = ((i + 1) * ymax + j) * INEQ_PER_COORD;
                    int e = ((i + 1) * ymax + j + 1) * INEQ_PER_COORD;
                    int f = (i * ymax + j + 1) * INEQ_PER_COORD;
                    int g = ((i - 1) * ymax + j + 1) * INEQ_PER_COORD;
                    int h = ((i - 1) * ymax + j) * INEQ_PER_COORD;
                    
                    if (phase2Coords[a * 3] != Float.MAX_VALUE) {
                        // Wall along a to f, drawn on the grid's x edges, or where exactly one of
                        // h and d and exactly one of g and e is skipped, so a to f lies on the
                        // border of the shaded area. The flag picks the winding from which side h
                        // is on.
                        if (j < ymax - 1
                                && phase2Coords[f * 3] != Float.MAX_VALUE) {  // f
                            if (i == 0 || i == xmax - 1
                                    || ((phase2Coords[h * 3] == Float.MAX_VALUE) ^ (phase2Coords[d * 3] == Float.MAX_VALUE))
                                    && ((phase2Coords[g * 3] == Float.MAX_VALUE) ^ (phase2Coords[e * 3] == Float.MAX_VALUE))) {  // h d g e
                                indexIndices = drawAreaAt(phase2Coords, indices, normals, indexIndices,
                                        a, f, !((i == 0 || phase2Coords[h * 3] == Float.MAX_VALUE) ^ reverseLessThan));  // h
                            }
                        }
                        // The same wall test along a to d, using b and f, then c and e, across the
                        // y edges.
                        if (i < xmax - 1
                                && phase2Coords[d * 3] != Float.MAX_VALUE) {  // d
                            if (j == 0 || j == ymax - 1
                                    || ((phase2Coords[b * 3] == Float.MAX_VALUE) ^ (phase2Coords[f * 3] == Float.MAX_VALUE))
                                    && ((phase2Coords[c * 3] == Float.MAX_VALUE) ^ (phase2Coords[e * 3] == Float.MAX_VALUE))) {  // b f c e
                                indexIndices = drawAreaAt(phase2Coords, indices, normals, indexIndices,
                                        a, d, !((j != 0 && phase2Coords[b * 3] != Float.MAX_VALUE) ^ reverseLessThan));  // b
                            }
                        }
                        // Diagonal wall a to e where a cell has three shaded corners, d or f being
                        // the missing one.
                        if (i < xmax - 1 && j < ymax - 1
                                && phase2Coords[e * 3] != Float.MAX_VALUE  // e
                                && (phase2Coords[d * 3] == Float.MAX_VALUE ^ phase2Coords[f * 3] == Float.MAX_VALUE)) {  // d f
                            indexIndices = drawAreaAt(phase2Coords, indices, normals, indexIndices,
                                    a, e, !(phase2Coords[f * 3] == Float.MAX_VALUE ^ reverseLessThan));  // f
                        }
                        // Diagonal wall a to c for the other cell orientation, where exactly one
                        // of b and d is skipped.
                        if (i < xmax - 1 && j > 0
                                && phase2Coords[c * 3] != Float.MAX_VALUE  // c
                                && (phase2Coords[b * 3] == Float.MAX_VALUE ^ phase2Coords[d * 3] == Float.MAX_VALUE)) {  // b d
                            indexIndices = drawAreaAt(phase2Coords, indices, normals, indexIndices,
                                    a, c, !(phase2Coords[d * 3] == Float.MAX_VALUE ^ reverseLessThan));  // d
                        }
                        // All four corners shaded: two caps close the cell, one on the strips'
                        // last points (the bound) and one on their first points (the surface).
                        // Their corner orders are reversed, so the two caps face opposite ways.
                        if (i < xmax - 1 && j < ymax - 1
                                && phase2Coords[d * 3] != Float.MAX_VALUE  // d
                                && phase2Coords[e * 3] != Float.MAX_VALUE
                                && phase2Coords[f * 3] != Float.MAX_VALUE) {  // f e
                            indexIndices = addQuad(indices, indexIndices, !lessThan, a + (INEQ_PER_COORD - 1), d + (INEQ_PER_COORD - 1), e + (INEQ_PER_COORD - 1), f + (INEQ_PER_COORD - 1));
                            updateNormals(normals, phase2Coords, indices, indexIndices - 4);
                            indexIndices = addQuad(indices, indexIndices, !lessThan, f, e, d, a);
                            updateNormals(normals, phase2Coords, indices, indexIndices - 4);
                        }
                    }
                }
            }
         }
   
        // The index array is oversized, so only the indexIndices entries written are used; colors
        // are ignored since hasColors is false.
        Shape3D out = makeGeometry3DManyGeoms(false, phase2Coords, indices, colors, normals, indexIndices);
        
        Appearance ap = new Appearance();

        ap.setTransparencyAttributes(
                new TransparencyAttributes(TransparencyAttributes.NICEST, 0.5f));
        if (drawAtt.is2D()) {
            // 2D areas draw filled with no culling, so either side is visible, and back-face
            // normals flipped.
            ap.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0, true));
        }

        if (drawAtt.is2D()) {
            // 2D takes flat color attributes; 3D takes drawAtt's material.
            ap.setColoringAttributes(drawAtt.getColoringAttributes());
        } else {
            Material mat = new Material();
            mat.setDiffuseColor(drawAtt.getColorFrom());
            mat.setSpecularColor(drawAtt.getColorFrom());
            
            ap.setMaterial(drawAtt.getMaterial());
            
            PolygonAttributes polyAtt = new PolygonAttributes();
            // The polygon offset shifts the walls' depth values, which keeps them from fighting
            // the surface where the two meet.
            polyAtt.setPolygonOffset(2);
            polyAtt.setPolygonOffsetFactor(2);
            ap.setPolygonAttributes(polyAtt);
        }

        out.setAppearance(ap);
        return out;
    }

    /**
     * The graph's own lower bound for axis index if it has one, else the axis bound; getTo works
     * the same for the upper bound. Both come back through the cache as library numbers.
     */
    private Number getFrom(int index) {
        BigDecimal bd = drawAtt.getFrom(index);
        if (bd == null) {
            return getCache(axisAtt.getFrom(index));
        } else {
            return getCache(bd);
        }
    }

    private Number getTo(int index) {
        BigDecimal bd = drawAtt.getTo(index);
        if (bd == null) {
            return getCache(axisAtt.getTo(index));
        } else {
            return getCache(bd);
        }
    }

    /**
     * In polar and parametric mode drawAtt's bounds limit the iterated quantities, not x, y and z,
     * so the clip box uses only the axis bounds then.
     */
    private BigDecimal getFromCartesian(int index) {
        BigDecimal b = drawAtt.isPolar() || drawAtt.isParametric() ?
                null : drawAtt.getFrom(index);
        if (b == null) {
            return axisAtt.getFrom(index);
        } else {
            return b;
        }
    }

    private BigDecimal getToCartesian(int index) {
        BigDecimal b = drawAtt.isPolar() || drawAtt.isParametric() ?
                null : drawAtt.getTo(index);
        if (b == null) {
            return axisAtt.getTo(index);
        } else {
            return b;
        }
    }

    /**
     * The copy gets its own row array while the Number objects in it are shared.
     */
    private void addCoord(Number[] coord) {
        Number[] coordCopy = newRow();
        for (int i = 0; i < coordCopy.length; i++) {
            coordCopy[i] = coord[i];
        }
        coordinates.add(coordCopy);
    }

    /**
     * Fills columns 5 to 7 from the polar columns 2 to 4, in doubles whatever the library. It
     * returns early, leaving the Cartesian cells as they were, when a needed input is null.
     */
    public void convertToCartesian(Number[] coord) {
        if (coord[2] == null || coord[3] == null) {
            return;
        }
        double quantity1 = coord[2].doubleValue();
        double quantity2 = coord[3].doubleValue();
        // 2D: column 2 is the angle and column 3 the radius, so an angle of pi/2 with radius 2
        // gives about (0, 2), with z 0.
        if (drawAtt.getGraphType() == DrawAttributes.GRAPH_2D) {
            Number x = math.createNumber(quantity2 * Math.cos(quantity1));
            Number y = math.createNumber(quantity2 * Math.sin(quantity1));
            coord[5] = x;
            coord[6] = y;
            coord[7] = math.zero();
        } else {
            if (coord[4] == null) {
                return;
            }
            double quantity3 = coord[4].doubleValue();
            // Cylindrical: column 2 is the angle, column 4 the radius in the plane, and column 3
            // is copied to z.
            if (drawAtt.getPolar3D() == DrawAttributes.POLAR_CYLINDRICAL) { // cylindrical
                Number x = math.createNumber(quantity3 * Math.cos(quantity1));
                Number y = math.createNumber(quantity3 * Math.sin(quantity1));
                coord[5] = x;
                coord[6] = y;
                coord[7] = coord[3];
            } else { // spherical
                Number x = math.createNumber(quantity3 * Math.sin(quantity2) * Math.cos(quantity1));
                Number y = math.createNumber(quantity3 * Math.sin(quantity2) * Math.sin(quantity1));
                Number z = math.createNumber(quantity3 * Math.cos(quantity2));
                coord[5] = x;
                coord[6] = y;
                coord[7] = z;
            }
        }
    }


    /**
     * Pairs each sample i with i + 1 as a line segment unless the solved value jumps across the
     * whole range. The array holds the xmax - 1 pairs possible and is trimmed to those kept.
     */
    private int[] computeGeomIndices2D() {
        int[] geomIndices = new int[(xmax - 1) * 2];
        int equationEqual = drawAtt.getEquationEqual();
        // Column of the solved variable: Cartesian from 5, or polar from 2.
        int index = 5 + equationEqual;
        if (drawAtt.isPolar()) {
            index = 2 + equationEqual;
        }
        int counter = 0;
        boolean isParametric = drawAtt.isParametric();
        for (int i = 0; i < xmax - 1 && i <= coordinates.size() - 2; i++) { // has X & Y values for both i & i+1
            Number n1 = coordinates.get(i)[index];
            Number n2 = coordinates.get(i + 1)[index];
            // The pair stays when both values sit on the same side of the lower bound or on the
            // same side of the upper bound, so it is dropped only when one is below the lower
            // bound and the other above the upper. Example: range -10 to 10, values -50 and 50,
            // skipped.
            if (n1 != null && n2 != null
                    && (math.compare(n1, getFrom(equationEqual)) == math.compare(n2, getFrom(equationEqual))
                        || math.compare(n1, getTo(equationEqual)) == math.compare(n2, getTo(equationEqual)))) { // if not on opposite sides
                if (isParametric) { // u must also not
                    // Column index - 1, the other component, is checked against range 0 the same
                    // way, and a jump across both bounds skips the pair.
                    Number n3 = coordinates.get(i)[index - 1];
                    Number n4 = coordinates.get(i + 1)[index - 1];
                    if (n1 == null || n2 == null
                            || math.compare(n3, getFrom(0)) != math.compare(n4, getFrom(0))
                                && math.compare(n3, getTo(0)) != math.compare(n4, getTo(0))) {
                        continue; // avoid endpoint joining
                    }
                }
                geomIndices[counter] = i;
                geomIndices[counter + 1] = i + 1;
                counter += 2;
            }
        }
        if (counter != geomIndices.length) {
            int[] shortenedGeomIndices = new int[counter];
            System.arraycopy(geomIndices, 0, shortenedGeomIndices, 0, counter);
            geomIndices = shortenedGeomIndices;
        }
        return geomIndices;
    }
    
    /**
     * Adds the INEQ_PER_COORD - 1 quads that join strip startIndex to strip destIndex, point k to
     * k + 1. Returns the next free slot in indices. If there is no room it adds nothing and
     * returns i.
     */
    private int drawAreaAt(float[] geomCoords, int[] indices, float[] normals, int i, int startIndex, int destIndex, boolean reverseClockwise) {
        if (i > indices.length - (INEQ_PER_COORD - 1) * 4) {
            System.err.println("OUUUUUUUUUUUUUUUUUUUUUUUUUUUUT OF BOUND: Graph.java");
            return i;
        }
        for (int k = 0; k < INEQ_PER_COORD - 1; k++) {
            i = addQuad(indices, i, reverseClockwise,
                    startIndex + k, startIndex + k + 1, destIndex + k + 1, destIndex + k);
            updateNormals(normals, geomCoords, indices, i - 4);
        }
        return i;
    }

    /**
     * Writes the four corners in order, or reversed to flip which side of the quad faces front,
     * and returns the next free slot.
     */
    private int addQuad(int[] indices, int index, boolean reverseClockwise, int index0, int index1, int index2, int index3) {
        if (!reverseClockwise) {
            indices[index++] = index0;
            indices[index++] = index1;
            indices[index++] = index2;
            indices[index++] = index3;
        } else {
            indices[index++] = index3;
            indices[index++] = index2;
            indices[index++] = index1;
            indices[index++] = index0;
        }
        return index;
    }

    /**
     * Picks the geometry from the mode: tables by draw style, explicit plots as indexed quads or
     * lines, implicit 2D as lines and implicit 3D as triangles. Only single-color plots leave out
     * per-vertex colors.
     */
    private Shape3D makeShape(float[] phase1CoordinateArray, int[] indices, float[] colors, float[] normals) {

        int vertexFormat = GeometryArray.COORDINATES | (drawAtt.isColorSingle() ? 0 : GeometryArray.COLOR_3);
        int numCoords = phase1CoordinateArray.length / 3;

        if (drawAtt.isTable()) { // using POINT_ARRAY, LINE_ARRAY, and QUAD_ARRAY
            if (drawAtt.isDrawPoints()) {
                GeometryArray geometry = new PointArray(numCoords, vertexFormat);
                geometry.setCoordinates(0, phase1CoordinateArray);
                if (!drawAtt.isColorSingle()) {
                    geometry.setColors(0, colors);
                }
                return new Shape3D(geometry);
            } else if (drawAtt.isDrawLines()) {
                // A LineArray needs an even vertex count, so an odd point count gets one more
                // vertex: 5 points give 6 vertices and three segments.
                GeometryArray geometry = new LineArray(numCoords % 2 == 0 ? numCoords : (numCoords + 1), vertexFormat);
                geometry.setCoordinates(0, phase1CoordinateArray);
                if (!drawAtt.isColorSingle()) {
                    geometry.setColors(0, colors);
                }
                return new Shape3D(geometry);
            } else if (drawAtt.isDrawPlanes()) {
                // A QuadArray needs a multiple of 4 vertices, so 6 points give 8.
                GeometryArray geometry = new QuadArray(numCoords % 4 == 0 ? numCoords : ((numCoords / 4 + 1) * 4), vertexFormat);
                geometry.setCoordinates(0, phase1CoordinateArray);
                if (!drawAtt.isColorSingle()) {
                    geometry.setColors(0, colors);
                }
                return new Shape3D(geometry);
            } else {
                GeometryArray geometry = makeShapeFromPoints(phase1CoordinateArray, colors);
                return new Shape3D(geometry);
            }
        } else if (!drawAtt.isImplicit() && drawAtt.getEquationEqual() != -1) {
            // 3D explicit surfaces, including parametric ones that span two directions, become an
            // indexed quad array whose colors and normals share the coordinate indices; contour
            // lines are cut from the same quads first.
            if (!drawAtt.is2D() && (!drawAtt.isParametric() || isParamatricDrawableAsSurface)) {
                drawContours((z) -> computeContourQuads(phase1CoordinateArray, indices, z));
                
                IndexedQuadArray geometry = new IndexedQuadArray(numCoords,
                        vertexFormat | GeometryArray.USE_COORD_INDEX_ONLY | GeometryArray.NORMALS, indices.length);
                geometry.setCoordinates(0, phase1CoordinateArray);
                if (!drawAtt.isColorSingle()) {
                    geometry.setColors(0, colors);
                }
                geometry.setCoordinateIndices(0, indices);
                geometry.setNormals(0, normals);
                return new Shape3D(geometry);
            } else if (drawAtt.isDrawPoints()) {
                GeometryArray geometry = new PointArray(numCoords, vertexFormat);
                geometry.setCoordinates(0, phase1CoordinateArray);
                if (!drawAtt.isColorSingle()) {
                    geometry.setColors(0, colors);
                }
                return new Shape3D(geometry);
            } else {
                // Curves use the same index list as lines: 2D pairs from computeGeomIndices2D, or
                // quad corners read two at a time. For a one-variable 3D curve, a matches b and d
                // matches c in position, so each quad gives segment a to d twice.
                IndexedLineArray geometry = new IndexedLineArray(numCoords,
                        vertexFormat | GeometryArray.USE_COORD_INDEX_ONLY, indices.length);
                geometry.setCoordinates(0, phase1CoordinateArray);
                if (!drawAtt.isColorSingle()) {
                    geometry.setColors(0, colors);
                }
                geometry.setCoordinateIndices(0, indices);
                return new Shape3D(geometry);
            }
        } else if (drawAtt.is2D()) {
            if (drawAtt.isDrawPoints()) {
                GeometryArray geometry = new PointArray(numCoords, vertexFormat);
                geometry.setCoordinates(0, phase1CoordinateArray);
                if (!drawAtt.isColorSingle()) {
                    geometry.setColors(0, colors);
                }
                return new Shape3D(geometry);
            } else {
                // Implicit 2D rows are taken as consecutive vertex pairs, each pair one segment.
                GeometryArray geometry = new LineArray(numCoords, vertexFormat);
                geometry.setCoordinates(0, phase1CoordinateArray);
                if (!drawAtt.isColorSingle()) {
                    geometry.setColors(0, colors);
                }
                return new Shape3D(geometry);
            }
        } else {
            // Implicit 3D positions are read as consecutive triangles; normals are generated and
            // contours cut per triangle.
            drawContours((z) -> computeContourTriangles(phase1CoordinateArray, z));
            
            GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
            geometryInfo.setCoordinates(phase1CoordinateArray);
            if (!drawAtt.isColorSingle()) {
                geometryInfo.setColors3(colors);
            }
            NormalGenerator ng = new NormalGenerator();
            ng.generateNormals(geometryInfo);
            return new Shape3D(geometryInfo.getGeometryArray());
        }
    }

    /**
     * Builds a surface from scattered table points by triangulating their x and y with Poly2Tri
     * and keeping each point's z. The points are added as Steiner points inside a rectangle 1 unit
     * beyond their bounding box, and triangles that touch the rectangle are dropped by isInside.
     */
    private GeometryArray makeShapeFromPoints(float[] phase1CoordinateArray, float[] colors) {
        Point3f p = new Point3f();
        Point3f max = new Point3f(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        Point3f min = new Point3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        // Colors are looked up by triangulation point after triangulating; a point without an
        // entry gets black.
        Map<TriangulationPoint, float[]> polyPt2Color = new HashMap<>();
        List<TriangulationPoint> points = new ArrayList<>(phase1CoordinateArray.length / 3);
        for (int i = 0; i < phase1CoordinateArray.length; i += 3) {
            p.set(phase1CoordinateArray[i], phase1CoordinateArray[i + 1], phase1CoordinateArray[i + 2]);
            PolygonPoint polyPt = new PolygonPoint(p.x, p.y, p.z);
            points.add(polyPt);
            if (!drawAtt.isColorSingle()) {
                polyPt2Color.put(polyPt, new float[]{colors[i], colors[i+1], colors[i+2]});
            }
            min.x = Math.min(min.x, p.x);
            min.y = Math.min(min.y, p.y);
            min.z = Math.min(min.z, p.z);
            max.x = Math.max(max.x, p.x);
            max.y = Math.max(max.y, p.y);
            max.z = Math.max(max.z, p.z);
        }
        // enclosure, counter-clockwise, adding 1 for tolerance
        List<PolygonPoint> enclosureShape = new ArrayList<>(4);
        enclosureShape.add(new PolygonPoint(min.x - 1, min.y - 1, min.z));
        enclosureShape.add(new PolygonPoint(max.x + 1, min.y - 1, min.z));
        enclosureShape.add(new PolygonPoint(max.x + 1, max.y + 1, min.z));
        enclosureShape.add(new PolygonPoint(min.x - 1, max.y + 1, min.z));
        Polygon poly = new Polygon(enclosureShape);
        poly.addSteinerPoints(points);
        Poly2Tri.triangulate(poly);
        int i = 0;
        // Sized for every triangle, including those isInside later drops.
        float[] triangleCoords = new float[poly.getTriangles().size() * 3 * 3]; // 3 points per triangle * 3 coords per point
        float[] triangleColors = new float[triangleCoords.length]; // 3 points per triangle * 3 coords per point
        for (DelaunayTriangle dt : poly.getTriangles()) {
            if (!isInside(dt, min, max)) {
                continue;
            }
            for (int j = 0; j < 3; j++) {
                TriangulationPoint tp = dt.points[j];
                triangleCoords[i] = tp.getXf();
                triangleCoords[i+1] = tp.getYf();
                triangleCoords[i+2] = tp.getZf();
                float[] color = new float[]{0, 0, 0};
                if (!drawAtt.isColorSingle()) {
                    color = polyPt2Color.get(tp);
                    color = color != null ? color : new float[]{0, 0, 0};
                    triangleColors[i] = color[0];
                    triangleColors[i+1] = color[1];
                    triangleColors[i+2] = color[2];
                }
                i += 3;
            }
        }
        
        GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        geometryInfo.setCoordinates(triangleCoords);
        if (!drawAtt.isColorSingle()) {
            geometryInfo.setColors3(triangleColors);
        }
        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals(geometryInfo);
        
        // Contour lines are cut from the triangles kept, not from the input points.
        drawContours((z) -> computeContourTriangles(triangleCoords, z));
        
        return geometryInfo.getGeometryArray();
    }

    /**
     * Only x and y are tested, against the points' bounding box, which leaves out every triangle
     * that uses a corner of the enclosing rectangle.
     */
    private boolean isInside(DelaunayTriangle dt,  Point3f min, Point3f max) {
        for (TriangulationPoint tp : dt.points) {
            if (tp.getX() < min.getX() || tp.getX() > max.getX()
                    || tp.getY() < min.getY() || tp.getY() > max.getY()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Fills the coordinates rows for the current mode, converts polar rows and returns
     * computeGeomCoords' arrays, or null when there are no rows to draw.
     */
    private float[][] compute() {
        boolean isTable = drawAtt.isTable();
        boolean isImplicit = drawAtt.getEquationEqual() != -1 && !drawAtt.isImplicit() ? false : true;

            if (isTable) {
                convertCoordinateTypes();
            }
            else if (isImplicit) {
                if (drawAtt.is2D()) {
                    // The implicit plotter replaces the list with its own rows, using the bounds
                    // as floats.
                    coordinates = ImplicitGraph.plotImplicit2D(equation, drawAtt,
                            getFrom(0).floatValue(), getTo(0).floatValue(),
                            getFrom(1).floatValue(), getTo(1).floatValue());
                }
                else {
                    coordinates = ImplicitGraph.plotImplicit3D(equation, drawAtt,
                            getFrom(0).floatValue(), getTo(0).floatValue(),
                            getFrom(1).floatValue(), getTo(1).floatValue(),
                            getFrom(2).floatValue(), getTo(2).floatValue());
                }
            } else {
                computeCoordinates();
            }

            coordinates.trimToSize();
            
            // Every row, including the trailing empty one, goes through convertToCartesian, which
            // skips rows with missing inputs.
            if (drawAtt.isPolar()) { // convert!
                for (Number[] coord : coordinates) {
                    convertToCartesian(coord);
                }
            }

            // One row or fewer means nothing was produced; sampled plots always end with one empty
            // row.
            if (coordinates.size() - 1 <= 0) {
                return null;
            } else {
                // The color range must be known before computeGeomCoords calls updateColor for
                // each row.
                findColorRange();
                return computeGeomCoords(drawAtt.getEquationEqualType() != 0,
                        drawAtt.getEquationEqualType() == 1);
            }
    }

    /**
     * Converts table values to the current library's number type when they were made by another
     * one, by parsing each value's string form. Null cells stay null.
     */
    public void convertCoordinateTypes() {
        Class clazz = math.zero().getClass(); // preferred
        Boolean result = null;
        // The breaks only leave the inner loop, so every row is visited and result ends up decided
        // by the first non-null value of the last row that has one.
        for (Number[] coord : coordinates) {
            for (Number n : coord) {
                if (n != null) {
                    if (n.getClass() == clazz) {
                        result = false;
                        break;
                    } else {
                        result = true;
                        break;
                    }
                }
                if (result != null) {
                    break;
                }
            }
        }
        if (Boolean.TRUE.equals(result)) { // copy everything
            ArrayList<Number[]> coordOut = new ArrayList<>(coordinates.size());
            for (Number[] coord : coordinates) {
                Number[] outArr = new Number[coord.length];
                coordOut.add(outArr);
                for (int i = 0; i < coord.length; i++) {
                    if (coord[i] != null) {
                        outArr[i] = math.createNumber(coord[i].toString());
                    }
                }
            }
            coordinates = coordOut;
            // The new list goes back to drawAtt so the shared reference from setDrawAtt still
            // holds, and the table panel is refreshed when this graph is the current one.
            drawAtt.setCoords(coordinates);
            if (GraphManager.getInstance().getCurrentGraph() == this) {
                MainPanel.getInstance().getTablePanel().setGraph(this);
            }
        }
    }

    private void findColorRange() {
        colorMinCoord = null;
        colorMaxCoord = null;
        for (Number[] coord : coordinates) {
            // Color column: 8 in 4D, otherwise 5 + color style - 1, so a style of 3 reads column
            // 7, the z value. Null cells are skipped, and both bounds stay null when every cell is
            // null.
            int index = 5 + (drawAtt.is4D() ? 3 : drawAtt.getColorStyle() - 1);
            if (coord[index] != null) {
                if (colorMaxCoord == null
                        || math.compare(coord[index], colorMaxCoord) > 0) {
                    colorMaxCoord = coord[index];
                }
                if (colorMinCoord == null
                        || math.compare(coord[index], colorMinCoord) < 0) {
                    colorMinCoord = coord[index];
                }
            }
        }
    }

    /**
     * Parametric curves get no wireframe. Otherwise each surface geometry is copied through
     * GeometryInfo without colors or normals, so the wire appearance alone decides how it looks.
     */
    private void drawWireframe(Shape3D surface) {
        wireShape.removeAllGeometries();
        if (drawAtt.isParametric() && !isParamatricDrawableAsSurface) {
            return;
        }
        for (int i = 0; i < surface.numGeometries(); i++) {
            GeometryInfo geomInfo = new GeometryInfo((GeometryArray) surface.getGeometry(i));
            geomInfo.setColorIndices(null);
            geomInfo.setColors((Color3f[]) null);
            geomInfo.setNormalIndices(null);
            geomInfo.setNormals((float[]) null);
            GeometryArray geom = geomInfo.getGeometryArray();
            wireShape.addGeometry(geom);
        }
    }

    // evaluates the equation over the plotted range and fills the coordinates
    private void computeCoordinates() {
        coordinates.clear();
        boolean is3D = drawAtt.is3D_4D();
        String[] paramVariables = drawAtt.getParamVariables();
        int variableIndex = drawAtt.getEquationEqual();
        int realWorldVariableToIterateX;
        int realWorldVariableToIterateY;
        // The grid runs over the two axes that are not solved; default covers z (2).
        switch (variableIndex) {
            case 0: // x = ...
                realWorldVariableToIterateX = 1; // y
                realWorldVariableToIterateY = 2; // z
                break;
            case 1: // y = ...
                realWorldVariableToIterateX = 0; // x
                realWorldVariableToIterateY = 2; // z
                break;
            default: // z = ...
                realWorldVariableToIterateX = 0; // x
                realWorldVariableToIterateY = 1; // y
        }
        Evaluator evaluator = Evaluator.getInstance();
        MathLib<Number> math = evaluator.getMath();
        // Step = axis unit / resolution; unit 1 at resolution 10 gives 0.1.
        Number resolution = math.createNumber(drawAtt.getResolution());
        Number unitX = math.divide(math.createNumber(axisAtt.getUnit(realWorldVariableToIterateX)),
                resolution);
        Number unitY = math.divide(math.createNumber(axisAtt.getUnit(realWorldVariableToIterateY)),
                resolution);
        Number realWorldVariableToIterateXFrom = getFrom(realWorldVariableToIterateX);
        Number realWorldVariableToIterateXTo = getTo(realWorldVariableToIterateX);
        Number realWorldVariableToIterateYFrom = getFrom(realWorldVariableToIterateY);
        Number realWorldVariableToIterateYTo = getTo(realWorldVariableToIterateY);
        // Example: from 0 to 1 with step 0.3 gives 1 + ceil(3.33) = 5 samples, 0, 0.3, 0.6, 0.9
        // and 1, the last clamped by the min below.
        xmax = 1 // there should be a coordinate added at the very end, even if it's further away
                + (int) Math.ceil(math.divide(math.subtract(realWorldVariableToIterateXTo,
                        realWorldVariableToIterateXFrom), unitX).doubleValue());
        ymax = 1
                + (int) Math.ceil(math.divide(math.subtract(realWorldVariableToIterateYTo,
                        realWorldVariableToIterateYFrom), unitY).doubleValue());
        max = xmax * ymax;

        Number[] row = new Number[MAX_TABLE_COLS];
        boolean isPolar = drawAtt.isPolar();
        int introIndex = isPolar ? 2 : 5; // where the computed values get stored
        int freeX; // where the iterated values get stored
        int freeY;
        // Parametric plots iterate their parameters in columns 0 and 1; other modes store the
        // iterated values in the columns of their own axes.
        if (drawAtt.isParametric()) {
            freeX = 0;
            freeY = 1;
        } else if (isPolar) {
            freeX = realWorldVariableToIterateX + 2;
            freeY = realWorldVariableToIterateY + 2;
        } else {
            freeX = realWorldVariableToIterateX + 5;
            freeY = realWorldVariableToIterateY + 5;
        }
        // Twice the grid size, since this loop and computeGeomCoords each advance the bar once per
        // row.
        MainPanel.getInstance().initProgressBar(true, "Plotting...", 2 * xmax * ymax);
        boolean isFinite = Config.getInstance().getMathLibrary() == 1; // double library
        row[freeX] = realWorldVariableToIterateXFrom;
        for (int currentX = 0; currentX < xmax; currentX++) {
            row[freeY] = realWorldVariableToIterateYFrom;
            for (int currentY = 0; currentY < ymax; currentY++) {
                BigMath.checkThread();
                MainPanel.getInstance().progress();

                // The iterated value is bound to the parameter name before evaluating; 2D sets
                // only the first.
                evaluator.getVarTable().put(paramVariables[realWorldVariableToIterateX], row[freeX]);
                if (is3D) {
                    evaluator.getVarTable().put(paramVariables[realWorldVariableToIterateY], row[freeY]);
                }

                try {
                    if (drawAtt.isParametric()) { // parametric
                        row[introIndex + 0] = evaluator.evaluate(equation, false); // x
                        row[introIndex + 1] = evaluator.evaluate(equation2, false); // y
                        if (is3D) {
                            row[introIndex + 2] = evaluator.evaluate(equation3, false); // z
                        }
                    } else {
                        row[introIndex + variableIndex] = evaluator.evaluate(equation, false);
                    }
                    
                    // With the double library, infinite and NaN results become null like undefined
                    // ones, which leaves a gap in the plot.
                    if (isFinite
                            && !Double.isFinite((Double) row[introIndex + variableIndex])) {
                        row[introIndex + variableIndex] = null;
                    }

                } catch (NAResultException e) {
                    row[introIndex + variableIndex] = null;
                } catch (ArithmeticException | NumberFormatException e) {
                    row[introIndex + variableIndex] = null;
                }
                // addCoord copies the row, because row is reused for every sample.
                addCoord(row);
                // 2D takes one sample per x value.
                if (!is3D) {
                    break;
                }
                // Each step is clamped to the upper bound, so the last sample lands exactly on it.
                row[freeY] = math.min(math.add(row[freeY], unitY), realWorldVariableToIterateYTo);
            }
            row[freeX] = math.min(math.add(row[freeX], unitX), realWorldVariableToIterateXTo);
        }
        // Trailing empty row; compute's size check and computeGeomCoords' last-row test expect it.
        coordinates.add(newRow());
    }

    /**
     * Flattens rows into float positions in axis coordinates, optional colors and, for
     * inequalities, INEQ_PER_COORD strip points per row.
     */
    private float[][] computeGeomCoords(boolean drawInequality, boolean reverseGreaterThan) {
        float[] phase1CoordinateArray = null;
        float[] phase2CoordinateArray = null;
        float[] aColor = null; // spectrum
        Number valueGreaterThan = null;
        Number valueLessThan = null;
        
        // The last row is left out when it is missing a value, as with the empty row
        // computeCoordinates appends.
        Number[] lastXYZ = coordinates.get(coordinates.size() - 1);
        int max;
        if (lastXYZ[5] == null
                || lastXYZ[6] == null
                || lastXYZ[7] == null && drawAtt.is3D_4D()) {
            max = coordinates.size() - 1;
        } else {
            max = coordinates.size();
        }
        if (max <= 0) {
            return null;
        }

        int maxCoords = max * 3;
        
        if (drawInequality) {
            phase1CoordinateArray = new float[maxCoords * 2];
            phase2CoordinateArray = new float[maxCoords * INEQ_PER_COORD];
        } else {
            phase1CoordinateArray = new float[maxCoords];
        }
        boolean isColorSingle = drawAtt.isColorSingle();
        if (isColorSingle) {
            aColor = null;
        } else {
            aColor = new float[maxCoords];
        }
        boolean isPolar = drawAtt.isPolar();
        // No solved variable (-1) is treated as index 0.
        int variableIndex = drawAtt.getEquationEqual() == -1 ? 0 : drawAtt.getEquationEqual();
        valueGreaterThan = getTo(variableIndex);
        valueLessThan = getFrom(variableIndex);
        // For ">" the strips run toward the upper bound, otherwise toward the lower.
        Number shadedBound = reverseGreaterThan ? valueGreaterThan : valueLessThan;
        int introIndex = isPolar ? 2 : 5;
        int index = 0; // number of stored coordinates * 3
        int indexIneq = 0;
        for (int i = 0; i < max; i++) {
            BigMath.checkThread();
            MainPanel.getInstance().progress();
            Number[] coords = coordinates.get(i);
            // A row missing a value marks its strip skipped, reserving all 33 floats of it.
            // Computed plots skip the row; tables fill missing cells with zero and draw it.
            if (coords[5] == null
                    || coords[6] == null
                    || coords[7] == null && drawAtt.is3D()) {
                if (drawInequality) {
                    phase2CoordinateArray[indexIneq] = Float.MAX_VALUE;
                    indexIneq += INEQ_PER_COORD * 3;
                }
                if (!drawAtt.isTable()) {
                    continue;
                }
                if (coords[5] == null) {
                    coords[5] = math.zero();
                }
                if (coords[6] == null) {
                    coords[6] = math.zero();
                }
                if (coords[7] == null && drawAtt.is3D_4D()) {
                    coords[7] = math.zero();
                }
                if (coords[8] == null && drawAtt.is4D()) {
                    coords[8] = math.zero();
                }
            }
            
            // Points are packed one after another; other styles keep row i at i * 3, so the grid
            // indices from computeGeomIndices still address the right vertex even when rows are
            // skipped.
            int coordIndex = (drawAtt.isDrawPoints()) ? index : i * 3;
            updateCoord(phase1CoordinateArray, coordIndex, coords, isPolar);
            
            if (!isColorSingle) {
                updateColor(aColor, coordIndex, i);
            }
            index += 3;
            
            if (drawInequality) {
                // A value above the upper bound skips the strip when shading upward and is
                // otherwise clamped to the bound; below the lower bound works the opposite way.
                // The clamp writes into the stored row.
                if (math.compare(coords[5 + variableIndex], valueGreaterThan) > 0) {
                    if (reverseGreaterThan) {
                        phase2CoordinateArray[indexIneq] = Float.MAX_VALUE;
                        indexIneq += INEQ_PER_COORD * 3;
                        continue;
                    } else {
                        coords[5 + variableIndex] = valueGreaterThan;
                    }
                }
                if (math.compare(coords[5 + variableIndex], valueLessThan) < 0) {
                    if (!reverseGreaterThan) {
                        phase2CoordinateArray[indexIneq] = Float.MAX_VALUE;
                        indexIneq += INEQ_PER_COORD * 3;
                        continue;
                    } else {
                        coords[5 + variableIndex] = valueLessThan;
                    }
                }
                // The strip runs from the curve point to the same point with the solved axis set
                // to shadedBound, the bound on the shaded side. It takes 10 equal steps of (end -
                // start) / 10, so INEQ_PER_COORD points in all. Example: y from 2 to a bound of -3
                // steps by -0.5.
                Number[] coords2 = new Number[coords.length];
                coords2[introIndex + 0] = coords[introIndex + 0]; // x
                coords2[introIndex + 1] = coords[introIndex + 1]; // y
                coords2[introIndex + 2] = coords[introIndex + 2]; // z
                coords2[introIndex + variableIndex] = shadedBound;
                Number[] dxdydz = new Number[3];
                dxdydz[0] = math.divide(math.subtract(coords2[introIndex + 0], coords[introIndex + 0]), math.ten());
                dxdydz[1] = math.divide(math.subtract(coords2[introIndex + 1], coords[introIndex + 1]), math.ten());
                dxdydz[2] = math.divide(math.subtract(coords2[introIndex + 2], coords[introIndex + 2]), math.ten());
                coords2[introIndex + 0] = coords[introIndex + 0];
                coords2[introIndex + 1] = coords[introIndex + 1];
                coords2[introIndex + 2] = coords[introIndex + 2];
                if (isPolar) {
                    convertToCartesian(coords2);
                }
                updateCoord(phase2CoordinateArray, indexIneq, coords2, isPolar);
                indexIneq += 3;
                for (int j = 1; j < INEQ_PER_COORD; j++) {
                    coords2[introIndex + 0] = math.add(coords2[introIndex + 0], dxdydz[0]);
                    coords2[introIndex + 1] = math.add(coords2[introIndex + 1], dxdydz[1]);
                    coords2[introIndex + 2] = math.add(coords2[introIndex + 2], dxdydz[2]);
                    if (isPolar) {
                        convertToCartesian(coords2);
                    }
                    updateCoord(phase2CoordinateArray, indexIneq, coords2, isPolar);
                    indexIneq += 3;
                }
            }
        }
        
        // Every row was skipped, so there is nothing to draw.
        if (index == 0) {
            return null;
        }
        
        float[][] returnArr;
        // Packed point arrays are cut to the stored length, and colors with them.
        if (drawAtt.isDrawPoints() && phase1CoordinateArray.length != index) {
            float[] shorterPhase1CoordinateArray = new float[index];
            System.arraycopy(phase1CoordinateArray, 0, shorterPhase1CoordinateArray, 0, index);
            phase1CoordinateArray = shorterPhase1CoordinateArray;
            float[] shorterColorsArray = null;
            if (aColor != null) {
                shorterColorsArray = new float[index];
                System.arraycopy(aColor, 0, shorterColorsArray, 0, index);
            }
            returnArr = new float[3][];
            returnArr[0] = phase1CoordinateArray;
            returnArr[1] = phase2CoordinateArray;
            returnArr[2] = shorterColorsArray;
        } else {
            returnArr = new float[3][];
            returnArr[0] = phase1CoordinateArray;
            returnArr[1] = phase2CoordinateArray;
            returnArr[2] = aColor;
        }

        return returnArr;
    }

    /**
     * Converts columns 5 to 7 to axis coordinates; 2D writes only x and y and leaves the z slot as
     * it was.
     */
    private void updateCoord(float[] geomCoords, int index, Number[] coord, boolean isPolar) {
        geomCoords[index] = convertInfiniti(axisAtt.toAxisCoordX(coord[5]).floatValue());
        geomCoords[index + 1] = convertInfiniti(axisAtt.toAxisCoordY(coord[6]).floatValue());
        if (drawAtt.is3D_4D()) {
            geomCoords[index + 2] = convertInfiniti(axisAtt.toAxisCoordZ(coord[7]).floatValue());
        }
    }

    /**
     * Maps the infinities to the largest finite floats so geometry gets finite numbers; NaN passes
     * through. Since Float.MAX_VALUE also marks skipped inequality strips, a strip whose first x
     * is positive infinity reads as skipped.
     */
    public float convertInfiniti(float f) {
        if (f == Float.POSITIVE_INFINITY) {
            return Float.MAX_VALUE;
        } else if (f == Float.NEGATIVE_INFINITY) {
            return -Float.MAX_VALUE;
        } else {
            return f;
        }
    }

    /**
     * Builds the quads of a sampled 3D grid with one normal per grid vertex. Cell (i, j) has
     * corners a (i, j), b (i, j+1), c (i+1, j+1) and d (i+1, j), and cells with any null solved
     * value are left out.
     */
    private Object[] computeGeomIndices3D(float[] aCoord) {
        float[] normals = new float[max * 3];

        // counter-clockwise order
        int[] indices = new int[xmax * ymax * 4];
        int counter = 0;
        for (int i = 0; i < xmax - 1; i++) {
            for (int j = 0; j < ymax - 1; j++) {
                int a = i * ymax + j;
                int b = i * ymax + j + 1;
                int c = (i + 1) * ymax + j + 1;
                int d = (i + 1) * ymax + j;
                int equationEqual = drawAtt.getEquationEqual();
                int index = 5 + equationEqual;
                if (drawAtt.isPolar()) {
                    index = 2 + equationEqual;
                }
                Number n1 = coordinates.get(a)[index];
                Number n2 = coordinates.get(d)[index];
                Number n3 = coordinates.get(c)[index];
                Number n4 = coordinates.get(b)[index];
                if (n1 == null || n2 == null
                        || n3 == null || n4 == null) {
                    continue;
                }
                // Same rule as in 2D: a cell is drawn when all four values sit on the same side of
                // the lower bound or all on the same side of the upper, so only cells spanning the
                // whole range drop out.
                int compareP = math.compare(n1, getFrom(equationEqual));
                int compareQ = math.compare(n1, getTo(equationEqual));
                // decide whether to draw
                if (compareP == math.compare(n2, getFrom(equationEqual))
                        && compareP == math.compare(n3, getFrom(equationEqual))
                        && compareP == math.compare(n4, getFrom(equationEqual))
                        || compareQ == math.compare(n2, getTo(equationEqual))
                        && compareQ == math.compare(n3, getTo(equationEqual))
                        && compareQ == math.compare(n4, getTo(equationEqual))) {
                    // this is a 3D parametric only
                    if (!isParamatricDrawableAsSurface
                            && drawAtt.is3D_4D() && drawAtt.isParametric()) {
                        // For 3D parametric plots not yet known to be surfaces, the grid counts as
                        // two-dimensional once a cell's corners differ in position along j (a
                        // against b, or d against c); after that the test is not run again.
                        boolean isParamatricMissingUCompat = true;
                        for (int i2 = 0; isParamatricMissingUCompat && i2 < 3; i2++) {
                            if (aCoord[a * 3 + i2] != aCoord[b * 3 + i2]
                                    || aCoord[d * 3 + i2] != aCoord[c * 3 + i2]) {
                                isParamatricMissingUCompat = false;
                            }
                        }
                        if (isParamatricMissingUCompat) { // test passed
                            isParamatricMissingU = false;
                        } else { // test if missing v are compat
                            isParamatricMissingU = true;
                            for (int i2 = 0; isParamatricMissingUCompat && i2 < 3; i2++) {
                                if (aCoord[a * 3 + i2] != aCoord[d * 3 + i2]
                                        || aCoord[b * 3 + i2] != aCoord[c * 3 + i2]) {
                                    isParamatricMissingUCompat = false;
                                }
                            }
                        }
                        if (!isParamatricMissingUCompat) {
                            isParamatricDrawableAsSurface = true;
                        }
                    }
                    if (isParamatricDrawableAsSurface || !isParamatricMissingU) {
                        // a, d, c, b is counter-clockwise
                        indices[counter++] = a;
                        indices[counter++] = d;
                        indices[counter++] = c;
                        indices[counter++] = b;
                    } else { // degenerate quad drawn as a line
                        indices[counter++] = a;
                        indices[counter++] = b;
                        indices[counter++] = a;
                        indices[counter++] = b;
                    }
                    // Sets the normals of the quad just written.
                    updateNormals(normals, aCoord, indices, counter - 4);
                }
            }
        }
        // Copies out the filled part of the oversized index array.
        int[] oldIndices = indices;
        indices = new int[counter];
        for (int i = 0; i < counter; i++) {
            indices[i] = oldIndices[i];
        }
        Object[] oRet = new Object[2];
        oRet[0] = indices;
        oRet[1] = normals;
        return oRet;
    }

    // manual calculation of normals
    private final Vector3f v1 = new Vector3f(), v2 = new Vector3f(), v3 = new Vector3f();

    /**
     * Face normal (p2 - p1) x (p4 - p1), normalized, for the quad at index, written to all four
     * corners. A vertex shared by several quads keeps the normal of the last one written. Example:
     * p1 (0, 0, 0), p2 (1, 0, 0), p4 (0, 1, 0) give (0, 0, 1).
     */
    private void updateNormals(float[] normals, float[] aCoord, int[] indices, int index) {
        int n1 = indices[index++] * 3;
        int n2 = indices[index++] * 3;
        int n3 = indices[index++] * 3;
        int n4 = indices[index++] * 3;
        v1.set(aCoord[n1], aCoord[n1 + 1], aCoord[n1 + 2]);
        v2.set(aCoord[n2], aCoord[n2 + 1], aCoord[n2 + 2]);
        v3.set(aCoord[n4], aCoord[n4 + 1], aCoord[n4 + 2]);
        v2.sub(v1);
        v3.sub(v1);
        v1.cross(v2, v3);
        v1.normalize();
        updateNormal(normals, n1, v1);
        updateNormal(normals, n2, v1);
        updateNormal(normals, n3, v1);
        updateNormal(normals, n4, v1);
    }

    private void updateNormal(float[] normals, int index, Vector3f normal) {
        v2.set(normal);
        normals[index] = v2.x;
        normals[index + 1] = v2.y;
        normals[index + 2] = v2.z;
    }

    /**
     * Writes the color of row i at index. Without a color range every vertex gets the start color.
     */
    private void updateColor(float[] aColor, int index, int i) {
        Color3f cd = drawAtt.getColorDiff();
        Color3f cf = drawAtt.getColorFrom();
        
        if (colorMinCoord == null || colorMaxCoord == null) {
            aColor[index] = cf.x;
            aColor[index + 1] = cf.y;
            aColor[index + 2] = cf.z;
            return;
        }

        int colorZeroIndex = drawAtt.getColorStyle() - 1;
        // With clipping on, the range is narrowed to the drawn bounds, so colors spread over what
        // is visible; the narrowed fields stay for the rows that follow.
        if (drawAtt.isClip() && !drawAtt.is4D()) {
            colorMinCoord = math.max(colorMinCoord, getFrom(colorZeroIndex));
            colorMaxCoord = math.min(colorMaxCoord, getTo(colorZeroIndex));
        }
        
        Number colorCoordDiff = math.subtract(colorMaxCoord, colorMinCoord);
        Number currentCoord;
        if (drawAtt.is4D()) {
            if (coordinates.get(i)[8] != null) {
                currentCoord = coordinates.get(i)[8];
            } else {
                currentCoord = math.zero();
            }
        } else {
            currentCoord = coordinates.get(i)[5 + colorZeroIndex];
        }

        // Two-color blend: start color plus difference times the fraction. Range 0 to 10 and value
        // 2.5 give 0.25.
        if (drawAtt.isColorDouble()) {
            float colorCoordDivForm;
            // With a flat range (difference zero) the fraction is taken against the draw range
            // instead.
            if (math.compare(colorCoordDiff, math.zero()) != 0) {
                colorCoordDivForm = (math.divide(math.subtract(currentCoord, colorMinCoord),
                            colorCoordDiff)).floatValue();
            } else {
                colorCoordDivForm = (math.divide(math.subtract(currentCoord,
                       getFrom(colorZeroIndex)), math.subtract(getTo(colorZeroIndex),
                        getFrom(colorZeroIndex)))).floatValue();
            }
            aColor[index] = cf.x + cd.x * colorCoordDivForm;
            aColor[index + 1] = cf.y + cd.y * colorCoordDivForm;
            aColor[index + 2] = cf.z + cd.z * colorCoordDivForm;
        } else if (drawAtt.isColorMulti()) {
            // Stops are scanned in list order for the first whose value is at or above the current
            // one. Its color is used directly when it is the first stop, and otherwise blended
            // with the previous stop's color. Example: stops 0 and 10, value 2.5, a quarter of the
            // way from the first color to the second. Values past the last stop take its color.
            List<ColorGradient> colorGradients = drawAtt.getColorGradiens();
            if (!colorGradients.isEmpty()) {
                Color3f colorInterpolation = null;
                for (int j = 0; j < colorGradients.size(); j++) {
                    ColorGradient colorGradient = colorGradients.get(j);
                    Number colorCoordTry = getCache(colorGradient.value);
                    if (math.compare(currentCoord, colorCoordTry) <= 0) {
                        if (j == 0) {
                            colorInterpolation = colorGradient.color;
                        } else {
                            ColorGradient colorGradientPrev = colorGradients.get(j - 1);
                            Number colorCoordTryPrev = getCache(colorGradientPrev.value);
                            Number colorCoordDiffLimited = math.subtract(colorCoordTry, colorCoordTryPrev);
                            Number colorCoordDivFormLimited = math.divide(math.subtract(currentCoord,
                                    colorCoordTryPrev), colorCoordDiffLimited);
                            Color3f color1 = colorGradient.color;
                            Color3f color2 = colorGradientPrev.color;
                            colorInterpolation = new Color3f(color1);
                            colorInterpolation.sub(color2);
                            colorInterpolation.scale(colorCoordDivFormLimited.floatValue());
                            colorInterpolation.add(color2);
                        }
                        break;
                    }
                }
                if (colorInterpolation == null) {
                    colorInterpolation = colorGradients.get(colorGradients.size() - 1).color;
                }
                aColor[index] = colorInterpolation.x;
                aColor[index + 1] = colorInterpolation.y;
                aColor[index + 2] = colorInterpolation.z;
            }
        }
    }

    public Sheet getSheet() {
        return sheet;
    }

    /**
     * Moves an existing branch from the old sheet's root to the new one; a disabled graph is
     * detached but not added back.
     */
    public void setSheet(Sheet sheet) {
        if (this.sheet == sheet) {
            return;
        }
        if (root != null) {
            this.sheet.getRoot().removeChild(root);
        }
        this.sheet = sheet;
        axisAtt = sheet.getAxis().getAxisAttributes();
        if (isEnabled()) {
            if (root != null) {
                this.sheet.getRoot().addChild(root);
            }
        }
    }

    /**
     * Applies the enabled state and draw settings to the Switch without recomputing. Returns true
     * only while nothing has been drawn yet, and false once the mask is applied.
     */
    public boolean updateVisibility() {

        if (root == null || !isFirstDrawn) {
            return !isFirstDrawn;
        }

        if (!isEnabled()) {
            // Disabled hides all five children.
            childMask.clear();
        } else {
            childMask.set(0);
            if (drawAtt.getDrawStyle() == DrawAttributes.DRAW_WIREFRAME) {
                // A wireframe with at most one geometry is rebuilt from the surface, with root
                // detached while the shape is changed.
                if (wireShape.numGeometries() <= 1) {
                    root.detach();
                    drawWireframe(surfaceShape);
                    MainPanel.getInstance().initProgressBar(false, null, 0);
                    sheet.getRoot().addChild(root);
                }
                childMask.set(1);
            } else {
                childMask.clear(1);
            }
            if (drawAtt.getEquationEqualType() != 0) {
                childMask.set(2);
            } else {
                childMask.clear(2);
            }

            if (drawAtt.isClip()) {
                childMask.set(3);
            } else {
                childMask.clear(3);
            }

            if (drawAtt.getDrawStyle() == DrawAttributes.DRAW_CONTOUR) {
                childMask.set(4);
            } else {
                childMask.clear(4);
            }
        }
        rootSwitch.setChildMask(childMask);
        Sheet.render();
        return false;
    }

    @Override
    public EquationPanel getEqPanel() {
        return eqPanel;
    }

    public ArrayList<Number[]> getCoordinates() {
        return coordinates;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * For a table, sets field 1 to a name of the form "[Table N]" or "[Table N: file]". On leaving
     * table mode it restores the saved equation text.
     */
    public void updateTableName() {
        if (drawAtt.isTable()) {
            String s;
            // A new number is chosen when the text is not yet a table name, or when a live file is
            // set but the name has no ":" for it.
            if (!eqPanel.getEqTextField(1).getText().startsWith("[Table")
                    || drawAtt.getLiveTableFile() != null && eqPanel.getEqTextField(1).getText().indexOf(':') == -1) {
                // find the first free table number
                int index = 1;
                // Finds the lowest N that no other table uses. The "]" or ":" after the number
                // keeps "[Table 1" from matching "[Table 12]", so with tables 1 and 2 present this
                // gives "[Table 3]".
                while (true) {
                    boolean isIndexTaken = false;
                    String theName = "[Table " + index;
                    for (Function function : GraphManager.getInstance().getAll()) {
                        Graph anotherGraph = (Graph) function;
                        if (anotherGraph != this && anotherGraph.getDrawAttributes().isTable()
                                && (anotherGraph.getEqPanel().getEqTextField(1).getText().startsWith(theName + "]")
                                || anotherGraph.getEqPanel().getEqTextField(1).getText().startsWith(theName + ":"))) {
                            isIndexTaken = true;
                            break;
                        }
                    }
                    if (isIndexTaken) {
                        index++;
                    } else {
                        s = theName;
                        if (drawAtt.getLiveTableFile() == null) {
                            s += "]";
                        } else {
                            s += ": " + drawAtt.getLiveTableFile().getName() + "]";
                        }
                        break;
                    }
                }
            } else {
                // Keeps the existing number and only rewrites the file part after the ":".
                if (drawAtt.getLiveTableFile() == null) {
                    if (eqPanel.getEqTextField(1).getText().indexOf(':') == -1) {
                        s = eqPanel.getEqTextField(1).getText();
                    } else {
                        s = eqPanel.getEqTextField(1).getText().substring(0, eqPanel.getEqTextField(1).getText().indexOf(':')) + "]";
                    }
                } else {
                    s = eqPanel.getEqTextField(1).getText().substring(0, eqPanel.getEqTextField(1).getText().indexOf(':'))
                            + ": " + drawAtt.getLiveTableFile().getName() + "]";
                }

            }
            // Text that is not already a bracketed name is saved before it is replaced.
            if (!eqPanel.getEqTextField(1).getText().startsWith("[")) {
                equationStrBackup = eqPanel.getEqTextField(1).getText();
            }

            eqPanel.getEqTextField(1).setText(s);
        } else if (equationStrBackup != null) {
            AbstractDocument doc = (AbstractDocument) eqPanel.getEqTextField(1).getDocument();
            // Listeners are removed around setText so restoring the text fires no document events;
            // the backup is cleared so this runs once.
            DocumentListener[] listeners = doc.getDocumentListeners();
            for (DocumentListener dl : listeners) {
                doc.removeDocumentListener(dl);
            }
            eqPanel.getEqTextField(1).setText(equationStrBackup);
            for (DocumentListener dl : listeners) {
                doc.addDocumentListener(dl);
            }
            equationStrBackup = null;
        }
    }

    public boolean isPreparedForTransparency() {
        return isPreparedForTransparency;
    }

    public static Number[] newRow() {
        return new Number[MAX_TABLE_COLS];
    }

    /**
     * Uses the static math, so a constructor or drawNow must have set it first.
     */
    public static Number[] newRowZeros() {
        Number[] row = new Number[MAX_TABLE_COLS];
        for (int i = 0; i < row.length; i++) {
            row[i] = math.zero();
        }
        return row;
    }

    public int getXIndex() {
        return 5;
    }

    @Override
    public String toString() {
        if (drawAtt.isTable()) {
            return "Table";
        }

        String[] axis;
        if (drawAtt.is2D()) {
            if (drawAtt.isPolar()) {
                axis = DrawAttributes.POLAR;
            } else {
                axis = DrawAttributes.XY;
            }
        } else {
            if (drawAtt.isPolar()) {
                if (drawAtt.getPolar3D() == DrawAttributes.POLAR_CYLINDRICAL) {
                    axis = DrawAttributes.CYLINDRICAL;
                } else { // spherical coord
                    axis = DrawAttributes.SPHERICAL;
                }
            } else {
                axis = DrawAttributes.XYZ;
            }
        }
        String result = "";
        if (drawAtt.isParametric()) {
            result += "[";
            result += axis[0];
            result += " = " + equation.getEquationStr();
            result += ", " + axis[1] + " = " + equation2.getEquationStr();
            if (drawAtt.is3D_4D()) {
                result += ", " + axis[2] + " = " + equation3.getEquationStr();
            }
            result += "]";
        } else {
            char[] chars = {'=', '>', '<'};
            char c = chars[drawAtt.getEquationEqualType()];
            if (drawAtt.is2D()) {
                result += "[2D]";
            }
            result += (drawAtt.getEquationEqual() == -1 ? "0" : axis[drawAtt.getEquationEqual()])
                    + " " + c + " " + equation.getEquationStr();
        }
        String result2 = "";
        for (int i = 0; i < result.length(); i++) {
            char currChar = result.charAt(i);
            if (currChar == 'θ') {
                result2 += '@';
            } else if (currChar == 'φ') {
                result2 += '&';
            } else {
                result2 += currChar;
            }
        }
        return result2;
    }

    public boolean isEnabled() {
        return drawAtt.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        drawAtt.setEnabled(enabled);
    }

    public boolean isLiveTableThreadRunning() {
        return liveTableThread != null;
    }

    public boolean isParamatricDrawableAsSurface() {
        return isParamatricDrawableAsSurface;
    }

    /**
     * True when disabled, when a non-table graph has empty text in field 1, or when a parametric
     * graph has empty field 2, or in 3D an empty field 3.
     */
    public boolean isEmpty() {
        return !isEnabled() || !drawAtt.isTable() && eqPanel.getEqTextField(1).getText().trim().equals("")
                || drawAtt.isParametric() && (eqPanel.getEqTextField(2).getText().trim().equals("")
                || drawAtt.is3D_4D() && eqPanel.getEqTextField(3).getText().trim().equals(""));
    }

    @Override
    public void setEquation(int i, MathExpression expr) {
        if (i == 1) {
            equation = expr;
        } else if (i == 2) {
            equation2 = expr;
        } else if (i == 3) {
            equation3 = expr;
        }
        if (i == 1 && expr != null && drawAtt.is2D() && !drawAtt.isParametric() && !drawAtt.isPolar()) {
            for (String s : equation.getNewExpressionNames()) {
                if (s.equalsIgnoreCase("y")) {
                    throw new RuntimeException("Variable 'y' may only be used in 3D mode. "
                            + "Switch to 3D mode or use 'x' variable only.");
                }
            }
        }
    }
    
    @Override
    public MathExpression getEquation(int i) {
        if (i == 1) {
            return equation;
        } else if (i == 2) {
            return equation2;
        } else if (i == 3) {
            return equation3;
        } else {
            return null;
        }
    }
    
    /**
     * Reads aCoord as consecutive triangles of nine floats and cuts each at height z. A triangle
     * whose edges give two distinct crossings adds that segment, and all segments of this level go
     * into one LineArray on contourShape. Example: z values 0, 2, 2 at level 1 cross on the first
     * and third edges.
     */
    public void computeContourTriangles(float[] aCoord, float z) {
        ArrayList<Vector3f> points = new ArrayList<>();
        Vector3f v1 = new Vector3f();
        Vector3f v2 = new Vector3f();
        Vector3f v3 = new Vector3f();
        for (int j = 0; j < aCoord.length;) {
            v1.set(aCoord[j++], aCoord[j++], aCoord[j++]);
            v2.set(aCoord[j++], aCoord[j++], aCoord[j++]);
            v3.set(aCoord[j++], aCoord[j++], aCoord[j++]);
            Vector3f[] arr = new Vector3f[2];
            findIntersectLinePlaneZ(arr, v1, v2, z);
            findIntersectLinePlaneZ(arr, v2, v3, z);
            // The third edge is tried only when exactly one crossing has been found so far.
            if (arr[0] != null && arr[1] == null) {
                findIntersectLinePlaneZ(arr, v3, v1, z);
            }
            if (arr[0] != null && arr[1] != null) {
                points.add(arr[0]);
                points.add(arr[1]);
            }
        }
        if (!points.isEmpty()) {
            float[] conArray = new float[points.size() * 3];
            for (int i = 0; i < points.size(); i++) {
                v1 = points.get(i);
                conArray[i * 3] = v1.x;
                conArray[i * 3 + 1] = v1.y;
                conArray[i * 3 + 2] = v1.z;
            }
            LineArray la = new LineArray(points.size(), GeometryArray.COORDINATES);
            la.setCoordinates(0, conArray);
            
            contourShape.addGeometry(la);
        }
    }
    
    /**
     * The same cut for quads given by four indices each, with vertex n's position at floats 3n to
     * 3n + 2.
     */
    public void computeContourQuads(float[] aCoord, int[] indices, float z) {
        ArrayList<Vector3f> points = new ArrayList<>();
        Vector3f v1 = new Vector3f();
        Vector3f v2 = new Vector3f();
        Vector3f v3 = new Vector3f();
        Vector3f v4 = new Vector3f();
        for (int j = 0; j < indices.length;) {
            v1.set(aCoord[indices[j] * 3], aCoord[indices[j] * 3 + 1], aCoord[indices[j++] * 3 + 2]);
            v2.set(aCoord[indices[j] * 3], aCoord[indices[j] * 3 + 1], aCoord[indices[j++] * 3 + 2]);
            v3.set(aCoord[indices[j] * 3], aCoord[indices[j] * 3 + 1], aCoord[indices[j++] * 3 + 2]);
            v4.set(aCoord[indices[j] * 3], aCoord[indices[j] * 3 + 1], aCoord[indices[j++] * 3 + 2]);
            Vector3f[] arr = new Vector3f[2];
            findIntersectLinePlaneZ(arr, v1, v2, z);
            findIntersectLinePlaneZ(arr, v2, v3, z);
            // The third edge is tried while fewer than two crossings are found, and the fourth
            // only when exactly one is.
            if (arr[1] == null) {
                findIntersectLinePlaneZ(arr, v3, v4, z);
            }
            if (arr[0] != null && arr[1] == null) {
                findIntersectLinePlaneZ(arr, v4, v1, z);
            }
            if (arr[0] != null && arr[1] != null) {
                points.add(arr[0]);
                points.add(arr[1]);
            }
        }
        if (!points.isEmpty()) {
            float[] conArray = new float[points.size() * 3];
            for (int i = 0; i < points.size(); i++) {
                v1 = points.get(i);
                conArray[i * 3] = v1.x;
                conArray[i * 3 + 1] = v1.y;
                conArray[i * 3 + 2] = v1.z;
            }
            
            LineArray la = new LineArray(points.size(), GeometryArray.COORDINATES);
            la.setCoordinates(0, conArray);
            
            contourShape.addGeometry(la);
        }
    }
    
    /**
     * Returns when both ends are strictly on the same side of z; an end exactly at z has signum 0
     * and so counts as crossing against a nonzero side. The point is v1 + t (v2 - v1) with t = (z
     * - v1.z) / (v2.z - v1.z); ends at z 0 and 2 with level 0.5 give t 0.25.
     */
    private static void findIntersectLinePlaneZ(Vector3f[] arr, Vector3f v1, Vector3f v2, float z) {
        if (Math.signum(v1.z - z) == Math.signum(v2.z - z)) {
            return;
        }
        Vector3f v = new Vector3f();
        v.sub(v2, v1);
        v.scale((z - v1.z) / (v2.z - v1.z));
        v.add(v1);
        if (arr[0] == null) {
            arr[0] = v;
        } else {
            Vector3f vDiff = new Vector3f();
            vDiff.sub(arr[0], v);
            // A second crossing within 0.01 of the first is dropped, so a crossing at a vertex
            // shared by two edges is not counted twice.
            if (vDiff.length() > .01) {
                arr[1] = v;
            }
        }
    }
    
    @Override
    public boolean isEvaluate() {
        // Only slider and non-drawn definition lines, the types convertFromImplicitToRegular
        // assigns to variable and function definitions, are evaluated.
        return super.isEvaluate() && (drawAtt.isNone() || drawAtt.isSlider());
    }
}
