/*
 * Holds the colours, visibility flags and plate transparency for one set of coordinate axes, and
 * builds the Java 3D Appearance objects that draw its grid, tick labels, three axis lines and
 * background plates. initAppearance creates those Appearance objects from the current colour
 * fields. It must run before any colour or transparency setter, because each setter writes both
 * its field and the matching live attribute through setAppearanceColor. The Appearance objects are
 * transient, so after deserialization they stay null until initAppearance is called again. The
 * show flags are only stored here; nothing in this class applies them to the Appearance objects.
 */
package soltevan.grapher.math;

import java.io.Serializable;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

public class AxisAppearance implements Cloneable, Serializable {

    /**
     * Shared constants used as default colours. The default colour fields below point at these
     * same instances, not at copies, while clone gives the clone its own copy of every colour
     * field.
     */
    public static final Color3f RED = new Color3f(1f, 0f, 0f);
    public static final Color3f GREEN = new Color3f(0f, .7f, 0f);
    public static final Color3f BLUE = new Color3f(0f, 0f, 1f);

    /**
     * Default colour of the grid lines.
     */
    public static final Color3f GREY = new Color3f(.5f, .5f, .5f);

    private static final long serialVersionUID = 1L;
    /**
     * Transient, so serialization keeps only the colour, transparency and flag fields, and
     * initAppearance rebuilds these objects from them.
     */
    private transient Appearance gridAppearance;
    private transient Appearance tickLabelAppearanceX;
    private transient Appearance tickLabelAppearanceY;
    private transient Appearance tickLabelAppearanceZ;
    private transient Appearance axisAppearanceX;
    private transient Appearance axisAppearanceY;
    private transient Appearance axisAppearanceZ;
    private transient Appearance platesAppearance;
    /**
     * Line attributes of the grid only. The axis appearances use a separate instance created
     * locally in initAppearance.
     */
    private transient LineAttributes lineAttributes;

    /**
     * Each tick label colour starts equal to the axis colour of the same dimension, using the same
     * constant instance.
     */
    private Color3f gridColor = GREY;
    private Color3f tickLabelColorX = RED;
    private Color3f tickLabelColorY = GREEN;
    private Color3f tickLabelColorZ = BLUE;

    private Color3f axisColorX = RED;
    private Color3f axisColorY = GREEN;
    private Color3f axisColorZ = BLUE;

    private Color3f platesColor = new Color3f(1f, 1f, 1f);

    /**
     * Starting transparency of the plates. In Java 3D 0 is opaque and 1 is fully transparent, so
     * the plates start half see-through.
     */
    private float platesTransparency = .5f;

    /**
     * Null means every dimension counts as shown. The array is created on the first per-dimension
     * setter with all three entries true and is indexed by dimension 0 to 2.
     */
    private boolean[] showAxisArray = null;
    private boolean[] showTickLabelsArray = null;

    /**
     * The master grid flag and the per-axis flags are stored independently, so setting showGrids
     * leaves the per-axis flags unchanged.
     */
    private boolean showGrids = true;
    private boolean showGridsX = true;
    private boolean showGridsY = true;
    private boolean showGridsZ = true;

    /**
     * Plates start hidden, while every per-axis plate flag starts true, so enabling showPlates
     * finds all three per-axis flags already on.
     */
    private boolean showPlates = false;
    private boolean showPlateX = true;
    private boolean showPlateY = true;
    private boolean showPlateZ = true;

    private boolean showTickGrids = true;

    /**
     * Builds the Appearance objects at once so the setters can be used straight after
     * construction.
     */
    public AxisAppearance() {
        initAppearance();
    }

    /**
     * Replaces every Appearance with a new one, so a second call drops any Appearance handed out
     * earlier by the getters. Each ColoringAttributes gets colour read and write capability, and
     * each Appearance gets coloring-attributes read capability. Java 3D forbids reading or
     * changing these on live or compiled objects unless the capability was set first, and
     * setAppearanceColor relies on both.
     */
    public void initAppearance() {
        gridAppearance = new Appearance();
        tickLabelAppearanceX = new Appearance();
        tickLabelAppearanceY = new Appearance();
        tickLabelAppearanceZ = new Appearance();
        axisAppearanceX = new Appearance();
        axisAppearanceY = new Appearance();
        axisAppearanceZ = new Appearance();
        platesAppearance = new Appearance();

        Color3f cc = gridColor;
        final ColoringAttributes ca = new ColoringAttributes(cc, ColoringAttributes.NICEST);
        ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        ca.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
        gridAppearance.setColoringAttributes(ca);
        // The grid keeps the default line width of 1. The width write capability lets
        // setLineThicknessScale rescale it later.
        lineAttributes = new LineAttributes();
        lineAttributes.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
        gridAppearance.setLineAttributes(lineAttributes);
        gridAppearance.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

        // The tick label appearances get colours only, with no line attributes, so line width
        // changes never reach them.
        cc = tickLabelColorX;
        final ColoringAttributes cax = new ColoringAttributes(cc, ColoringAttributes.NICEST);
        cax.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        cax.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
        tickLabelAppearanceX.setColoringAttributes(cax);
        tickLabelAppearanceX.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

        cc = tickLabelColorY;
        final ColoringAttributes cay = new ColoringAttributes(cc, ColoringAttributes.NICEST);
        cay.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        cay.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
        tickLabelAppearanceY.setColoringAttributes(cay);
        tickLabelAppearanceY.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

        cc = tickLabelColorZ;
        final ColoringAttributes caz = new ColoringAttributes(cc, ColoringAttributes.NICEST);
        caz.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        caz.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
        tickLabelAppearanceZ.setColoringAttributes(caz);
        tickLabelAppearanceZ.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

        // shared by all three axis appearances
        final LineAttributes lineAttributes = new LineAttributes();
        // At scale 1, axis lines are three times the grid width. This local shadows the
        // lineAttributes field, which keeps pointing at the grid's attributes.
        lineAttributes.setLineWidth(3f);
        lineAttributes.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);

        cc = axisColorX;
        final ColoringAttributes cax2 = new ColoringAttributes(cc, ColoringAttributes.NICEST);
        cax2.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        cax2.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
        axisAppearanceX.setColoringAttributes(cax2);

        axisAppearanceX.setLineAttributes(lineAttributes);

        axisAppearanceX.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

        cc = axisColorY;
        final ColoringAttributes cay2 = new ColoringAttributes(cc, ColoringAttributes.NICEST);
        cay2.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        cay2.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
        axisAppearanceY.setColoringAttributes(cay2);

        axisAppearanceY.setLineAttributes(lineAttributes);

        axisAppearanceY.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

        cc = axisColorZ;
        final ColoringAttributes caz2 = new ColoringAttributes(cc, ColoringAttributes.NICEST);
        caz2.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        caz2.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
        axisAppearanceZ.setColoringAttributes(caz2);

        axisAppearanceZ.setLineAttributes(lineAttributes);

        axisAppearanceZ.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);

        // Plates are filled polygons with no face culling, so they are visible from both sides.
        // The final true flips back-face normals so that lighting treats both sides alike.
        platesAppearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0, true));

        // The stored platesTransparency seeds the attribute. Value write capability lets
        // setPlatesTransparency change it on the live object.
        final TransparencyAttributes transparencyAttributes = new TransparencyAttributes(TransparencyAttributes.NICEST, platesTransparency);
        transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
        transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_READ);
        platesAppearance.setTransparencyAttributes(transparencyAttributes);

        // Plates are coloured through a Material instead of ColoringAttributes, so
        // setAppearanceColor takes its material branch for them and sets the plate colour right
        // away.
        final Material material = new Material();
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        platesAppearance.setMaterial(material);
        setAppearanceColor(platesAppearance, platesColor);
    }

    /**
     * Writes a colour into whichever holder the appearance has: the ColoringAttributes used by the
     * grid, tick label and axis appearances, or the Material diffuse and specular colours used by
     * the plates. A null holder is skipped, so this one helper serves both kinds.
     */
    private void setAppearanceColor(Appearance app, Color3f color) {
        final ColoringAttributes coloringAttributes = app.getColoringAttributes();
        if (coloringAttributes != null) {
            coloringAttributes.setColor(color);
        }
        final Material material = app.getMaterial();
        if (material != null) {
            material.setDiffuseColor(color);
            material.setSpecularColor(color);
        }
    }

    /**
     * True when at least one of the three dimensions is shown. While no array exists this is
     * always true.
     */
    public boolean isShowAxis() {
        return isShowAxis(0) || isShowAxis(1) || isShowAxis(2);
    }

    /**
     * With no array, any index counts as shown, even one outside 0 to 2. Once the array exists,
     * such an index throws ArrayIndexOutOfBoundsException.
     */
    public boolean isShowAxis(int dim) {
        if (showAxisArray == null) {
            return true;
        }
        return showAxisArray[dim];
    }

    /**
     * Sets all three entries, and the first of these calls creates the array.
     */
    public void setShowAxis(boolean showAxis) {
        setShowAxis(0, showAxis);
        setShowAxis(1, showAxis);
        setShowAxis(2, showAxis);
    }

    /**
     * Creating the array all true keeps the other two dimensions shown. For example,
     * setShowAxis(2, false) on a new object leaves {true, true, false}.
     */
    public void setShowAxis(int dim, boolean showAxis) {
        if (showAxisArray == null) {
            showAxisArray = new boolean[] { true, true, true };
        }
        showAxisArray[dim] = showAxis;
    }

    /**
     * True if any dimension shows tick labels, with the same rule that a missing array means all
     * are shown.
     */
    public boolean isShowTickLabels() {
        return isShowTickLabels(0) || isShowTickLabels(1) || isShowTickLabels(2);
    }

    public boolean isShowTickLabels(int dim) {
        if (showTickLabelsArray == null) {
            return true;
        }
        return showTickLabelsArray[dim];
    }

    public void setShowTickLabels(boolean showTickLabels) {
        setShowTickLabels(0, showTickLabels);
        setShowTickLabels(1, showTickLabels);
        setShowTickLabels(2, showTickLabels);
    }

    /**
     * Same lazy creation as setShowAxis, so the dimensions not named here stay true.
     */
    public void setShowTickLabels(int dim, boolean showTickLabels) {
        if (showTickLabelsArray == null) {
            showTickLabelsArray = new boolean[] { true, true, true };
        }
        showTickLabelsArray[dim] = showTickLabels;
    }

    public boolean isShowGrids() {
        return showGrids;
    }

    public void setShowGrids(boolean showGrid) {
        showGrids = showGrid;
    }

    public boolean isShowTickGrids() {
        return showTickGrids;
    }

    public void setShowTickGrids(boolean showTickGrids) {
        this.showTickGrids = showTickGrids;
    }

    public boolean isShowPlates() {
        return showPlates;
    }

    public void setShowPlates(boolean showPlates) {
        this.showPlates = showPlates;
    }

    public boolean isShowPlateX() {
        return showPlateX;
    }

    public void setShowPlateX(boolean showPlateX) {
        this.showPlateX = showPlateX;
    }

    public boolean isShowPlateY() {
        return showPlateY;
    }

    public void setShowPlateY(boolean showPlateY) {
        this.showPlateY = showPlateY;
    }

    public boolean isShowPlateZ() {
        return showPlateZ;
    }

    public void setShowPlateZ(boolean showPlateZ) {
        this.showPlateZ = showPlateZ;
    }

    public boolean isShowGridsX() {
        return showGridsX;
    }

    public void setShowGridsX(boolean showGridX) {
        showGridsX = showGridX;
    }

    public boolean isShowGridsY() {
        return showGridsY;
    }

    public void setShowGridsY(boolean showGridY) {
        showGridsY = showGridY;
    }

    public boolean isShowGridsZ() {
        return showGridsZ;
    }

    public void setShowGridsZ(boolean showGridZ) {
        showGridsZ = showGridZ;
    }

    /**
     * Copies the colours and show arrays so the two objects do not share mutable instances. The
     * appearance references are still shared after super.clone.
     */
    @Override
    public AxisAppearance clone() {
        // The boolean flags and the transparency are primitives, so super.clone already copies
        // them. The class implements Cloneable, so super.clone does not throw here, and the catch
        // branch and the null return are not reached.
        try {
            final AxisAppearance axisAppearance = (AxisAppearance) super.clone();
            axisAppearance.axisColorX = (Color3f) axisColorX.clone();
            axisAppearance.axisColorY = (Color3f) axisColorY.clone();
            axisAppearance.axisColorZ = (Color3f) axisColorZ.clone();
            axisAppearance.gridColor = (Color3f) gridColor.clone();
            axisAppearance.platesColor = (Color3f) platesColor.clone();
            axisAppearance.tickLabelColorX = (Color3f) tickLabelColorX.clone();
            axisAppearance.tickLabelColorY = (Color3f) tickLabelColorY.clone();
            axisAppearance.tickLabelColorZ = (Color3f) tickLabelColorZ.clone();
            if (showAxisArray != null) {
                // Copied only when present, so a clone of an object that has no array also treats
                // every dimension as shown.
                axisAppearance.showAxisArray = showAxisArray.clone();
            }
            if (showTickLabelsArray != null) {
                axisAppearance.showTickLabelsArray = showTickLabelsArray.clone();
            }
            return axisAppearance;
        } catch (final CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public float getPlatesTransparency() {
        return platesTransparency;
    }

    /**
     * Stores the value and pushes it into the live TransparencyAttributes. initAppearance must
     * have run first, since platesAppearance is dereferenced here.
     */
    public void setPlatesTransparency(float transparency) {
        platesTransparency = transparency;
        platesAppearance.getTransparencyAttributes().setTransparency(transparency);
    }

    public Color3f getGridColor() {
        return gridColor;
    }

    /**
     * Keeps the passed Color3f as the field and writes it into the grid's ColoringAttributes.
     * Every colour setter below follows the same pattern for its own appearance.
     */
    public void setGridColor(Color3f gridColor) {
        this.gridColor = gridColor;
        setAppearanceColor(gridAppearance, gridColor);
    }

    public Color3f getTickLabelColorX() {
        return tickLabelColorX;
    }

    public void setTickLabelColorX(Color3f tickLabelColorX) {
        this.tickLabelColorX = tickLabelColorX;
        setAppearanceColor(tickLabelAppearanceX, tickLabelColorX);
    }

    public Color3f getTickLabelColorY() {
        return tickLabelColorY;
    }

    public void setTickLabelColorY(Color3f tickLabelColorY) {
        this.tickLabelColorY = tickLabelColorY;
        setAppearanceColor(tickLabelAppearanceY, tickLabelColorY);
    }

    public Color3f getTickLabelColorZ() {
        return tickLabelColorZ;
    }

    public void setTickLabelColorZ(Color3f tickLabelColorZ) {
        this.tickLabelColorZ = tickLabelColorZ;
        setAppearanceColor(tickLabelAppearanceZ, tickLabelColorZ);
    }

    public Color3f getAxisColorX() {
        return axisColorX;
    }

    public void setAxisColorX(Color3f axisColorX) {
        this.axisColorX = axisColorX;
        setAppearanceColor(axisAppearanceX, axisColorX);
    }

    public Color3f getAxisColorY() {
        return axisColorY;
    }

    public void setAxisColorY(Color3f axisColorY) {
        this.axisColorY = axisColorY;
        setAppearanceColor(axisAppearanceY, axisColorY);
    }

    public Color3f getAxisColorZ() {
        return axisColorZ;
    }

    public void setAxisColorZ(Color3f axisColorZ) {
        this.axisColorZ = axisColorZ;
        setAppearanceColor(axisAppearanceZ, axisColorZ);
    }

    public Color3f getPlatesColor() {
        return platesColor;
    }

    /**
     * The plates have no ColoringAttributes, so this colour goes only to their Material.
     */
    public void setPlatesColor(Color3f platesColor) {
        this.platesColor = platesColor;
        setAppearanceColor(platesAppearance, platesColor);
    }

    /**
     * Returns the live object. A later initAppearance call replaces it, and after that the setters
     * no longer update the object returned here.
     */
    public Appearance getGridAppearance() {
        return gridAppearance;
    }

    public Appearance getTickLabelAppearanceX() {
        return tickLabelAppearanceX;
    }

    public Appearance getTickLabelAppearanceY() {
        return tickLabelAppearanceY;
    }

    public Appearance getTickLabelAppearanceZ() {
        return tickLabelAppearanceZ;
    }

    public Appearance getAxisAppearanceX() {
        return axisAppearanceX;
    }

    public Appearance getAxisAppearanceY() {
        return axisAppearanceY;
    }

    public Appearance getAxisAppearanceZ() {
        return axisAppearanceZ;
    }

    public Appearance getPlatesAppearance() {
        return platesAppearance;
    }

    /**
     * Scales from the base widths rather than the current ones, so repeated calls do not compound.
     * Scale 2 gives grid width 2 and axis width 6, and a following scale 1 restores 1 and 3. The
     * tick label appearances have no line attributes and are not changed.
     */
    public void setLineThicknessScale(float scale) {
        gridAppearance.getLineAttributes().setLineWidth(1f * scale);
        // the Y and Z axis share this LineAttributes
        axisAppearanceX.getLineAttributes().setLineWidth(3f * scale);
    }
}
