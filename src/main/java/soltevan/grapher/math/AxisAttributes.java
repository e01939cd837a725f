/*
 * Stores the value range, division count, unit and on-screen lengths of each axis, indexed 0 for
 * X, 1 for Y and 2 for Z. It also holds two AxisAppearance objects, the background, the axis
 * labels and the font size. The per-axis values are tied by unit = (to - from) / div,
 * divisionLength = axisLength / div and axisLength = divisionLength * div. The range, unit and
 * division setters keep these in step, and their boolean flags choose whether the division count
 * and the axis length stay fixed while the rest is recomputed. toAxisCoord then maps values into
 * scene units, with every BigDecimal division rounded by the MathContext from Config.
 */
package soltevan.grapher.math;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Config;

public class AxisAttributes implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    public static final int ADJUST_AXIS = 1;
    public static final int ADJUST_DIV = 2;
    public static final int ADJUST_UNIT = 3;

    /**
     * The defaults give a span of 10 per axis, 10 divisions of unit 1 and axis length 10 with
     * division length 1, so all three relations hold at start.
     */
    private BigDecimal[] from = { new BigDecimal("-5"), new BigDecimal("-5"), new BigDecimal("-5") };
    private BigDecimal[] to = { new BigDecimal("5"), new BigDecimal("5"), new BigDecimal("5") };

    /**
     * Value span of one division
     */
    private BigDecimal[] unit = { BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE };

    /**
     * Length of divisions as determined by axis length
     */
    private BigDecimal[] divisionLength = { BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE };
    private BigDecimal[] axisLength = { BigDecimal.TEN, BigDecimal.TEN, BigDecimal.TEN };

    /**
     * The elements are replaced by the setters. clone copies the array, so a clone keeps its own
     * division counts.
     */
    private BigDecimal[] div = { BigDecimal.TEN, BigDecimal.TEN, BigDecimal.TEN };

    /**
     * Both appearance objects always exist. The constructor flag only decides which axis style is
     * switched on.
     */
    private AxisAppearance surroundAxisAppearance = new AxisAppearance();

    private AxisAppearance centerAxisAppearance = new AxisAppearance();

    private float zoom = 1;

    private Color3f backgroundColor = new Color3f(0, 0, 0);

    private boolean surroundAxis = true;
    private boolean centerAxis = false;

    /**
     * Transient like the Appearance objects inside AxisAppearance, and initAppearance rebuilds it
     * from backgroundColor.
     */
    private transient Background background;

    private String labelX;
    private String labelY;
    private String labelZ;

    /**
     * Zero, the int default, means unset, and getFontSize then reports 2.
     */
    private int fontSize;

    /**
     * Used by toAxisCoord to halve from + to.
     */
    private final BigDecimal TWO = new BigDecimal("2");

    /**
     * With surround false only the centre axis is enabled. With true, the field defaults already
     * give surround on and centre off.
     */
    public AxisAttributes(boolean surround) {
        if (!surround) {
            setSurroundAxis(false);
            setCenterAxis(true);
        }
        initAppearance();
    }

    /**
     * Rebuilds every transient Java 3D object, including those inside both AxisAppearance objects,
     * so it must run again after deserialization before setBackgroundColor or any appearance
     * setter is used. The background gets colour write capability so it can be recoloured while
     * live. Its bounds of radius Double.MAX_VALUE around the origin make it apply wherever the
     * view is.
     */
    public void initAppearance() {
        surroundAxisAppearance.initAppearance();
        centerAxisAppearance.initAppearance();
        background = new Background(backgroundColor);
        background.setCapability(Background.ALLOW_COLOR_WRITE);
        background.setApplicationBounds(new BoundingSphere(new Point3d(), Double.MAX_VALUE));
    }

    public BigDecimal getAxisLength(int i) {
        return axisLength[i];
    }

    public BigDecimal getAxisLengthX() {
        return axisLength[0];
    }

    public BigDecimal getAxisLengthY() {
        return axisLength[1];
    }

    public BigDecimal getAxisLengthZ() {
        return axisLength[2];
    }

    public BigDecimal getDivisionLengthX() {
        return divisionLength[0];
    }

    public BigDecimal getDivisionLengthY() {
        return divisionLength[1];
    }

    public BigDecimal getDivisionLengthZ() {
        return divisionLength[2];
    }

    public BigDecimal getDivisionLength(int i) {
        return divisionLength[i];
    }

    public BigDecimal getFrom(int i) {
        return from[i];
    }

    public BigDecimal getFromX() {
        return from[0];
    }

    public BigDecimal getFromY() {
        return from[1];
    }

    public BigDecimal getFromZ() {
        return from[2];
    }

    public BigDecimal getTotalDivisionsX() {
        return getTotalDivisions(0);
    }

    public BigDecimal getTotalDivisionsY() {
        return getTotalDivisions(1);
    }

    public BigDecimal getTotalDivisionsZ() {
        return getTotalDivisions(2);
    }

    public BigDecimal getTotalDivisions(int i) {
        return div[i];
    }

    public BigDecimal getTo(int i) {
        return to[i];
    }

    public BigDecimal getToX() {
        return to[0];
    }

    public BigDecimal getToY() {
        return to[1];
    }

    public BigDecimal getToZ() {
        return to[2];
    }

    public BigDecimal getUnitX() {
        return unit[0];
    }

    public BigDecimal getUnitY() {
        return unit[1];
    }

    public BigDecimal getUnitZ() {
        return unit[2];
    }

    public BigDecimal getUnit(int i) {
        return unit[i];
    }

    public float getZoom() {
        return zoom;
    }

    public void setAxisLengthX(BigDecimal x) {
        setAxisLength(0, x);
    }

    public void setAxisLengthY(BigDecimal y) {
        setAxisLength(1, y);

    }

    public void setAxisLengthZ(BigDecimal z) {
        setAxisLength(2, z);

    }

    /**
     * Keeps the division count and unit and recomputes the on-screen length of one division. For
     * example, length 20 with 10 divisions gives divisionLength 2, and a zero count makes divide
     * throw ArithmeticException.
     */
    public void setAxisLength(int i, BigDecimal length) {
        axisLength[i] = length;

        divisionLength[i] = axisLength[i].divide(getTotalDivisions(i), Config.getInstance().getMathContext());
    }

    /**
     * Writes the division length alone and leaves axisLength and div unchanged.
     */
    public void setDivisionLengthX(BigDecimal x) {
        divisionLength[0] = x;
    }

    public void setDivisionLengthY(BigDecimal y) {
        divisionLength[1] = y;
    }

    public void setDivisionLengthZ(BigDecimal z) {
        divisionLength[2] = z;
    }

    /**
     * The new bound is stored first because updateDivAndAxis reads it to compute the new span.
     */
    public void setFrom(int i, BigDecimal from2, boolean keepAxisLength, boolean keepDivisions) {
        from[i] = from2;

        updateDivAndAxis(i, keepAxisLength, keepDivisions);
    }

    public void setTotalDivisionsX(BigDecimal xdiv, boolean fixed) {
        setTotalDivisions(0, xdiv, fixed);
    }

    public void setTotalDivisionsY(BigDecimal ydiv, boolean fixed) {
        setTotalDivisions(1, ydiv, fixed);
    }

    public void setTotalDivisionsZ(BigDecimal zdiv, boolean fixed) {
        setTotalDivisions(2, zdiv, fixed);
    }

    /**
     * Fixes the count, derives the unit from the current span and then recomputes one of the two
     * lengths. For example, span 10 with 20 divisions gives unit 0.5. With keepAxisLEngth true and
     * axis length 10, the division length becomes 0.5; otherwise a division length of 1 gives axis
     * length 20.
     */
    public void setTotalDivisions(int i, BigDecimal axisDivision, boolean keepAxisLEngth) {
        this.div[i] = axisDivision;
        this.unit[i] = to[i].subtract(from[i]).divide(axisDivision, Config.getInstance().getMathContext());

        if (keepAxisLEngth) {
            divisionLength[i] = axisLength[i].divide(axisDivision, Config.getInstance().getMathContext());
        } else {
            axisLength[i] = divisionLength[i].multiply(axisDivision, Config.getInstance().getMathContext());
        }
    }

    public void setTo(int i, BigDecimal to2, boolean keepAxisLength, boolean keepDivisions) {
        to[i] = to2;

        updateDivAndAxis(i, keepAxisLength, keepDivisions);
    }

    // Recomputes divisions and either division length or axis length after the range or unit changed
    private void updateDivAndAxis(int i, boolean keepAxisLength, boolean keepDivisions) {
        // With keepDivisions, the count stays and setTotalDivisions derives a new unit from the
        // new span. Without it, the unit stays and the count becomes span / unit, which need not
        // be whole. For example, from -5 with to changed to 10 and unit 1 gives div 15 without
        // keepDivisions, and then either axis length 10 gives division length about 0.667 or
        // division length 1 gives axis length 15. With keepDivisions, div stays 10 and the unit
        // becomes 1.5.
        BigDecimal tot = null;

        if (keepDivisions) {
            tot = getTotalDivisions(i);
        }

        if (keepDivisions) {
            setTotalDivisions(i, tot, keepAxisLength);
        } else {
            this.div[i] = to[i].subtract(from[i]).divide(unit[i], Config.getInstance().getMathContext());
        }

        // Runs in both branches. After setTotalDivisions it gives the same value that method
        // already set, and after the unit branch it brings the lengths in line with the new count.
        if (keepAxisLength) {
            divisionLength[i] = axisLength[i].divide(getTotalDivisions(i), Config.getInstance().getMathContext());
        } else {
            axisLength[i] = divisionLength[i].multiply(getTotalDivisions(i), Config.getInstance().getMathContext());
        }
    }

    public void setUnitX(BigDecimal x, boolean keepAxisLength) {
        setUnit(0, x, keepAxisLength);
    }

    public void setUnitY(BigDecimal y, boolean keepAxisLength) {
        setUnit(1, y, keepAxisLength);
    }

    public void setUnitZ(BigDecimal z, boolean keepAxisLength) {
        setUnit(2, z, keepAxisLength);
    }

    public void setUnit(int i, BigDecimal unit2, boolean keepAxisLength) {
        this.unit[i] = unit2;

        // Passes keepDivisions as false, so the count always follows the unit. For example, span
        // 10 with unit 3 gives a count of about 3.333.
        updateDivAndAxis(i, keepAxisLength, false);
    }

    public void setZoom(float f) {
        this.zoom = f;
    }

    public Number toAxisCoordX(Number X) {
        return toAxisCoord(0, X);
    }

    public Number toAxisCoordY(Number Y) {
        return toAxisCoord(1, Y);
    }

    public Number toAxisCoordZ(Number Z) {
        return toAxisCoord(2, Z);

    }

    /**
     * Computes (value - (to + from) / 2) * divisionLength / unit, so the range midpoint maps to 0
     * and one unit of value spans one division length. For example, with from 0, to 10, unit 1 and
     * division length 2, value 5 gives 0 and value 10 gives 10. Every operand passes through
     * Graph.getCache before the arithmetic of the evaluator's MathLib.
     */
    public Number toAxisCoord(int i, Number Z) {

        MathLib ml = Evaluator.getInstance().getMath();
        return ml.divide(
                ml.multiply(ml.subtract(Z, ml.divide(ml.add(Graph.getCache(to[i]), Graph.getCache(from[i])), Graph
                        .getCache(TWO))), Graph.getCache(divisionLength[i])), Graph.getCache(unit[i]));
    }

    public Color3f getBackgroundColor() {

        return backgroundColor;
    }

    /**
     * initAppearance must have created the background, since it is dereferenced here.
     */
    public void setBackgroundColor(Color3f col) {

        backgroundColor = col;
        background.setColor(col);

    }

    public boolean isCenterAxis() {
        return centerAxis;
    }

    public void setCenterAxis(boolean centerAxis) {
        this.centerAxis = centerAxis;
    }

    public boolean isSurroundAxis() {
        return surroundAxis;
    }

    public void setSurroundAxis(boolean surroundAxis) {
        this.surroundAxis = surroundAxis;
    }

    public AxisAppearance getSurroundAxisAppearance() {
        return surroundAxisAppearance;
    }

    public AxisAppearance getCenterAxisAppearance() {
        return centerAxisAppearance;
    }

    /**
     * The range arrays are copied so edits to a clone do not reach the original. The clone gets a
     * new background of its own from initAppearance.
     */
    @Override
    public AxisAttributes clone() {
        try {
            final AxisAttributes axisAttr = (AxisAttributes) super.clone();
            // The cloned AxisAppearance objects share their Appearance objects with the originals
            // until the initAppearance call below gives them new ones.
            axisAttr.surroundAxisAppearance = surroundAxisAppearance.clone();
            axisAttr.centerAxisAppearance = centerAxisAppearance.clone();

            // A shallow array copy is enough because BigDecimal values are immutable.
            axisAttr.from = from.clone();
            axisAttr.to = to.clone();
            axisAttr.unit = unit.clone();
            axisAttr.divisionLength = divisionLength.clone();
            axisAttr.axisLength = axisLength.clone();
            axisAttr.div = div.clone();
            
            axisAttr.backgroundColor = (Color3f) backgroundColor.clone();
            axisAttr.initAppearance();

            return axisAttr;
        } catch (final CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Background getBackground() {
        return background;
    }

    /**
     * Gives the scene length per one unit of value, axisLength / (to - from). The defaults give 10
     * / 10 = 1, and an empty range with to equal to from throws ArithmeticException.
     */
    public BigDecimal getUnitLength(int i) {
        return getAxisLength(i).divide(getTo(i).subtract(getFrom(i)), Config.getInstance().getMathContext());
    }

    /**
     * Stores the trimmed text, so whitespace-only text ends up empty and the getter falls back to
     * "X". Null text throws NullPointerException from trim.
     */
    public void setLabelX(String text) {
        labelX = text.trim();
    }

    /**
     * Falls back to the axis letter while no non-empty label is set. The Y and Z getters follow
     * the same rule.
     */
    public String getLabelX() {
        if (labelX != null && !labelX.isEmpty()) {
            return labelX;
        }

        return "X";
    }

    public void setLabelY(String text) {
        labelY = text.trim();
    }

    public String getLabelY() {
        if (labelY != null && !labelY.isEmpty()) {
            return labelY;
        }

        return "Y";
    }

    public void setLabelZ(String text) {
        labelZ = text.trim();
    }

    public String getLabelZ() {
        if (labelZ != null && !labelZ.isEmpty()) {
            return labelZ;
        }

        return "Z";
    }

    public void setFontSize(int size) {
        fontSize = size;
    }

    /**
     * An unset size of 0 reports 2.
     */
    public int getFontSize() {
        if (fontSize == 0) {
            return 2;
        } else {
            return fontSize;
        }
    }

    /**
     * Swaps in new default AxisAppearance objects. Anyone still holding the previous ones, or
     * their Appearance objects, keeps those, and they no longer change through this object.
     */
    public void resetAppearance() {
        surroundAxisAppearance = new AxisAppearance();
        centerAxisAppearance = new AxisAppearance();
    }
}
