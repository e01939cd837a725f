/*
 * Holds the settings for one graph: its kind (2D, 3D, 4D, slider or none), coordinate system,
 * equations, ranges, colours and drawing style, plus the Java 3D Appearance built from them.
 * Rendering setters store a value and call update(), which pushes colour, size, polygon mode,
 * material and transparency into attribute objects created once by initAppearance. Setters that
 * change graph kind, coordinate system or parametric mode call updateRangeArrays, which points
 * graphVariables, from/to and the default ranges at the arrays for that combination. The Java 3D
 * objects and default-range pointers are transient and are rebuilt in readObject after
 * deserialization.
 */
package soltevan.grapher.math;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;

/**
 * This is a units which stores info to generate mesh
 */
public class DrawAttributes implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public static final int SOLID_COLOR = 0;
	public static final int GRAD_X_COLOR = 1;
	public static final int GRAD_Y_COLOR = 2;
	public static final int GRAD_Z_COLOR = 3;

	/**
	 * Values for graphType. For GRAPH_NONE and GRAPH_SLIDER, updateRangeArrays assigns no
	 * variables or range arrays, and getParamVariables answers x, y, z.
	 */
	public static final int GRAPH_2D = 0;
	public static final int GRAPH_3D = 1;
	public static final int GRAPH_NONE = 2;
	public static final int GRAPH_SLIDER = 3;
	public static final int GRAPH_4D = 4;

	/**
	 * Values for drawStyle. isDrawSurface counts every value from DRAW_SURFACE upward, so
	 * wireframe, contour and planes also count as surfaces.
	 */
	public static final int DRAW_POINTS = 0;
	public static final int DRAW_LINES = 1;
	public static final int DRAW_SURFACE = 2;
	public static final int DRAW_WIREFRAME = 3;
	public static final int DRAW_CONTOUR = 4;
	public static final int DRAW_PLANES = 5;

	public static final int COORD_CARTESIAN = 0;
	public static final int COORD_POLAR = 1;

	public static final int POLAR_CYLINDRICAL = 0;
	public static final int POLAR_SPHERICAL = 1;

	/**
	 * Variable names in the same order as the entries of the matching from/to arrays. For example,
	 * CYLINDRICAL index 1 is z and pairs with fromCylindrical[1] = -3.
	 */
	public static final String[] XY = { "x", "y" };
	public static final String[] POLAR = { "θ", "r" };
	public static final String[] XYZ = { "x", "y", "z" };
	public static final String[] CYLINDRICAL = { "θ", "z", "r" };
	public static final String[] SPHERICAL = { "θ", "φ", "r" };
	public static final String[] U = { "u" };
	public static final String[] UV = { "u", "v" };

	/**
	 * Base range ends grouped by role: index 0 is ±3 for Cartesian axes, 1 is ±π for angles, 2 is
	 * ±2 for radius and 3 is ±5 for parametric u and v. The default tables below reuse these same
	 * BigDecimal objects.
	 */
	private static BigDecimal[] defaultFromValues = { new BigDecimal("-3"), BigMath.PI.negate(), new BigDecimal("-2"),
			new BigDecimal("-5") };
	private static BigDecimal[] defaultToValues = { new BigDecimal("3"), BigMath.PI, new BigDecimal("2"),
			new BigDecimal("5") };

	/**
	 * Six from/to colour pairs for non-2D graphs, chosen by the graph's panel position modulo 6 in
	 * applyGraphDefaults.
	 */
	public static final Color[][] defaultColors3D = { { Color.RED, Color.BLUE }, { Color.GREEN, Color.RED },
			{ Color.MAGENTA, Color.PINK }, { Color.BLUE, Color.GREEN }, { Color.ORANGE, Color.MAGENTA },
			{ Color.WHITE, Color.BLACK } };

	/**
	 * Twenty-five single colours for 2D graphs, chosen by panel position modulo 25. The next
	 * entry, wrapping round, becomes the gradient end colour.
	 */
	public static final Color[] defaultColors2D = { new Color(255, 0, 246), new Color(255, 229, 2),
			new Color(145, 208, 203), new Color(0, 0, 255), new Color(255, 116, 163), new Color(150, 138, 232),
			new Color(152, 255, 82), new Color(167, 87, 64), new Color(1, 255, 254), new Color(254, 137, 0),
			new Color(189, 198, 255), new Color(1, 208, 255), new Color(187, 136, 0), new Color(117, 68, 177),
			new Color(255, 166, 254), new Color(122, 71, 130), new Color(255, 177, 103), new Color(126, 45, 210),
			new Color(213, 255, 0), new Color(14, 76, 161), new Color(0, 125, 181), new Color(0, 174, 126),
			new Color(0, 255, 0), new Color(255, 147, 126), new Color(107, 104, 130) };



	/**
	 * Static, so one value applies to every graph, and it is not written when an instance is
	 * serialized. It is an index that getSliderDelayValue maps to seconds.
	 */
	private static int sliderDelay;

	private List<ColorGradient> colorGradients;

	/**
	 * colorFrom is the solid colour and the diffuse material colour; colorTo is used only as the
	 * gradient end and in getColorDiff.
	 */
	private Color3f colorFrom = new Color3f(1, 0, 0);
	private Color3f colorTo = new Color3f(0, 0, 1);

	private Color3f colorLine = new Color3f(1f, 1f, 1f);

	private BigDecimal resolution = new BigDecimal("5");
	private String contours;

	private float transparency = 0.5f;
	private float shininess = 0.5f;
	private int colorStyle = GRAD_Z_COLOR;
	private int graphType = GRAPH_NONE;
	private int drawStyle = DRAW_SURFACE;
	private int coordinates = COORD_CARTESIAN;
	private int polar3D = POLAR_CYLINDRICAL;
	private int thickness = 1;
	/**
	 * Set to 1 for 2D and 2 otherwise by setGraphType. getEquationEqual ignores it while
	 * parametric is true.
	 */
	private int equationEqual = 0;

	private int equationEqualType = 0;

	/**
	 * Index into the table in getSliderStepsValue; 0 or any unlisted value yields 0 steps.
	 */
	private int sliderSteps;

	private boolean isAuto = true;
	private boolean isTable = false;
	private boolean clip = true;
	private boolean isShade = true;
	private boolean isTransparent = false;
	private boolean enabled = true;
	private boolean isImplicit = true;
	private boolean parametric = false;
	private boolean degree = true;
	private boolean useAxis = true;

	private boolean contoursCustom = false;

	private String equation1 = "";
	private String equation2, equation3, sliderMinValue, sliderMaxValue;
	private ArrayList<Number[]> coords;
	private File liveTableFile;
	private transient Appearance appear;

	private String[] graphVariables;
	/**
	 * from and to alias one of the per-system instance arrays below, chosen by updateRangeArrays,
	 * so setFrom and setTo write straight into that system's array.
	 */
	private BigDecimal[] from, to;

	private boolean isColorGradientMulti = false;

	// default ranges, only used when useAxis is true
	private transient BigDecimal[] defaultfrom;
	private transient BigDecimal[] defaultto;

	/**
	 * Static default range tables per coordinate system, read by getFrom/getTo while useAxis is
	 * on. XY and XYZ both use ±3 for every entry.
	 */
	private static final BigDecimal[] defaultfromXY = { defaultFromValues[0], defaultFromValues[0], defaultFromValues[0] };
	private static final BigDecimal[] defaulttoXY = { defaultToValues[0], defaultToValues[0], defaultToValues[0] };
	private static final BigDecimal[] defaultfromPolar = { defaultFromValues[1], defaultFromValues[2], defaultFromValues[2] };
	private static final BigDecimal[] defaulttoPolar = { defaultToValues[1], defaultToValues[2], defaultToValues[2] };
	private static final BigDecimal[] defaultfromXYZ = { defaultFromValues[0], defaultFromValues[0], defaultFromValues[0] };
	private static final BigDecimal[] defaulttoXYZ = { defaultToValues[0], defaultToValues[0], defaultToValues[0] };
	private static final BigDecimal[] defaultfromCylindrical = { defaultFromValues[1], defaultFromValues[0], defaultFromValues[2] };
	private static final BigDecimal[] defaulttoCylindraical = { defaultToValues[1], defaultToValues[0], defaultToValues[2] };
	private static final BigDecimal[] defaultfromSpherical = { defaultFromValues[1], defaultFromValues[1], defaultFromValues[2] };
	private static final BigDecimal[] defaulttoSpherical = { defaultToValues[1], defaultToValues[1], defaultToValues[2] };
	private static final BigDecimal[] defaultfromU = { defaultFromValues[3] };
	private static final BigDecimal[] defaulttoU = { defaultToValues[3] };
	private static final BigDecimal[] defaultfromUV = { defaultFromValues[3], defaultFromValues[3] };
	private static final BigDecimal[] defaulttoUV = { defaultToValues[3], defaultToValues[3] };

	/**
	 * Per-instance copies of the defaults, so setFrom on one graph never changes the static tables
	 * or another graph. Each coordinate system keeps its own user ranges when the system is
	 * switched away and back.
	 */
	private final BigDecimal[] fromXY = defaultfromXY.clone();
	private final BigDecimal[] toXY = defaulttoXY.clone();
	private final BigDecimal[] fromPolar = defaultfromPolar.clone();
	private final BigDecimal[] toPolar = defaulttoPolar.clone();
	private final BigDecimal[] fromXYZ = defaultfromXYZ.clone();
	private final BigDecimal[] toXYZ = defaulttoXYZ.clone();
	private final BigDecimal[] fromCylindrical = defaultfromCylindrical.clone();
	private final BigDecimal[] toCylindraical = defaulttoCylindraical.clone();
	private final BigDecimal[] fromSpherical = defaultfromSpherical.clone();
	private final BigDecimal[] toSpherical = defaulttoSpherical.clone();
	private final BigDecimal[] fromU = defaultfromU.clone();
	private final BigDecimal[] toU = defaulttoU.clone();
	private final BigDecimal[] fromUV = defaultfromUV.clone();
	private final BigDecimal[] toUV = defaulttoUV.clone();


	// assigned in initAppearance
	private transient ColoringAttributes coloringAttributes;
	private transient PointAttributes pointAttributes;
	private transient LineAttributes lineAttributes;
	private transient PolygonAttributes polygonAttributes;
	private transient TransparencyAttributes transparencyAttributes;
	private transient Material material;
	private transient Appearance wireframeAppearance;
	private transient ColoringAttributes lineColoringAttributes;

	/**
	 * Created lazily and reused; every getColorDiff call overwrites it.
	 */
	private transient Color3f colorDiff;

	/**
	 * Builds the Java 3D appearance but not the range arrays. Because graphType starts as
	 * GRAPH_NONE, from, to and graphVariables stay null until a setter that calls
	 * updateRangeArrays runs.
	 */
	public DrawAttributes() {

		initAppearance();

	}

	/**
	 * Creates the attribute objects, sets their write capabilities, attaches them to the two
	 * appearances, and then applies the current fields through update(). appear is assigned first,
	 * so the update() call at the end does not re-enter this method.
	 */
	private void initAppearance() {

		appear = new Appearance();

		coloringAttributes = new ColoringAttributes(colorFrom, ColoringAttributes.NICEST);
		pointAttributes = new PointAttributes(thickness, true);
		lineAttributes = new LineAttributes(thickness, LineAttributes.PATTERN_SOLID, true);
		polygonAttributes = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 1f, true,
				1f);
		transparencyAttributes = new TransparencyAttributes(TransparencyAttributes.NICEST, transparency);
		material = new Material();

		wireframeAppearance = new Appearance();
		lineColoringAttributes = new ColoringAttributes(colorLine, ColoringAttributes.NICEST);

		// Java 3D rejects changes to attributes of a live or compiled scene unless the matching
		// capability bit was set beforehand. These bits let update() and setThickness change
		// colour, mode, size, material and transparency after the graph is displayed.
		coloringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		appear.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
		appear.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		polygonAttributes.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
		pointAttributes.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
		lineAttributes.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);

		transparencyAttributes.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		lineColoringAttributes.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);

		appear.setPointAttributes(pointAttributes);
		appear.setLineAttributes(lineAttributes);
		appear.setPolygonAttributes(polygonAttributes);
		appear.setColoringAttributes(coloringAttributes);
		appear.setMaterial(material);
		appear.setTransparencyAttributes(transparencyAttributes);

		// The wireframe overlay draws polygons as outlines in colorLine. It shares lineAttributes
		// with the main appearance, so thickness changes reach both.
		wireframeAppearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE, // drawable point, line
																										//or polygon
				PolygonAttributes.CULL_NONE, // no face culling
				0.0f));
		wireframeAppearance.setColoringAttributes(lineColoringAttributes);
		wireframeAppearance.setLineAttributes(lineAttributes);

		update();

	}

	/**
	 * Copies the fields into the attribute objects. If deserialization or construction left appear
	 * null, it builds everything through initAppearance, which calls back here once appear exists.
	 */
	public void update() {

		if (appear == null) {
			initAppearance();
			return;
		}

		coloringAttributes.setColor(colorFrom);
		pointAttributes.setPointSize(thickness);
		lineAttributes.setLineWidth(thickness);
		lineColoringAttributes.setColor(colorLine);

		int i;
		// Only DRAW_POINTS and DRAW_LINES change the Java 3D polygon mode; every other style is
		// drawn filled.
		if (drawStyle == DrawAttributes.DRAW_POINTS)
			i = PolygonAttributes.POLYGON_POINT;
		else if (drawStyle == DrawAttributes.DRAW_LINES)
			i = PolygonAttributes.POLYGON_LINE;
		else
			i = PolygonAttributes.POLYGON_FILL;

		polygonAttributes.setPolygonMode(i);
		if (isShade) {
			material.setDiffuseColor(colorFrom);
			// Inverts shininess onto Java 3D's 0 to 128 exponent scale. For example, 0.5 gives 64,
			// 0 gives 128 and 1 gives 0.
			float f = 128f - shininess * 128f;
			material.setShininess(f);
			// At shininess 0 (exponent 128) the specular colour is set to black; otherwise it is
			// white.
			if (f == 128f)
				material.setSpecularColor(0f, 0f, 0f);
			else
				material.setSpecularColor(1f, 1f, 1f);
			appear.setMaterial(material);
		} else {
			// A null material turns lighting off for this appearance, so the flat
			// ColoringAttributes colour is shown instead.
			appear.setMaterial(null);
		}

		// Transparency is applied only while isTransparent is set; clearing the flag detaches the
		// attributes but keeps the stored value.
		if (isTransparent) {
			transparencyAttributes.setTransparency(transparency);
			appear.setTransparencyAttributes(transparencyAttributes);
		} else {
			appear.setTransparencyAttributes(null);
		}

	}

	/**
	 * Object.clone copies field values, so the copy refers to the same range arrays, coordinate
	 * list, gradient list and Java 3D attribute objects as the original. Changes made through
	 * either one are seen by both.
	 */
	public DrawAttributes clone() {
		try {
			return (DrawAttributes) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isClip() {
		return clip;
	}

	public void setClip(boolean b) {
		clip = b;
	}

	public boolean isTable() {
		return isTable;
	}

	public void setTable(boolean b) {
		// Turning table mode off also drops any live table file.
		if (!b)
			setLiveTableFile(null);
		isTable = b;
	}

	public Color3f getColorFrom() {
		return colorFrom;
	}

	public Color3f getColorTo() {
		return colorTo;
	}

	public int getDrawStyle() {
		return drawStyle;
	}

	public BigDecimal getResolution() {
		return resolution;
	}

	public int getThickness() {
		return thickness;
	}

	/**
	 * Calls update() because colorFrom feeds the coloring attributes and the material. setColorTo
	 * does not, since no appearance object reads colorTo.
	 */
	public void setColorFrom(Color3f col3f) {
		colorFrom = col3f;
		update();
	}

	public void setColorTo(Color3f col3f) {
		colorTo = col3f;
	}

	public void setDrawStyle(int i) {
		drawStyle = i;
		update();
	}

	public void setResolution(BigDecimal res) {
		resolution = res;
	}

	/**
	 * Writes the size straight into the point and line attributes instead of running the full
	 * update(). The line width also reaches the wireframe appearance, which shares those line
	 * attributes.
	 */
	public void setThickness(int i) {
		thickness = i;
		pointAttributes.setPointSize(i);
		lineAttributes.setLineWidth(i);
	}

	public int getColorStyle() {
		return colorStyle;
	}

	public void setColorStyle(int colorStyle) {
		this.colorStyle = colorStyle;
		if (colorStyle == DrawAttributes.SOLID_COLOR) // turn off multicolor gradient
			isColorGradientMulti = false;
	}

	public int getGraphType() {
		return graphType;
	}

	/**
	 * Returns early for an unchanged type, so equationEqual and the range arrays are only reset on
	 * a real change.
	 */
	public void setGraphType(int graphType) {
		if (this.graphType == graphType)
			return;
		this.graphType = graphType;
		if (graphType == GRAPH_2D)
			setEquationEqual(1);
		else
			setEquationEqual(2);
		updateRangeArrays();
	}

	/**
	 * Component-wise colorTo minus colorFrom. The defaults red (1,0,0) to blue (0,0,1) give
	 * (-1,0,1). Callers get the same shared object each time, so they must copy it before the next
	 * call if they need to keep it.
	 */
	public Color3f getColorDiff() {

		if (colorDiff == null)
			colorDiff = new Color3f();

		colorDiff.sub(colorTo, colorFrom);

		return colorDiff;
	}

	/**
	 * Parametric graphs always report 1 for 2D and 2 for any other type, whatever was stored.
	 */
	public int getEquationEqual() {
		if (parametric) {
			if (is2D())
				return 1;
			else
				return 2;
		}

		return equationEqual;
	}

	public void setEquationEqual(int i) {
		equationEqual = i;
	}

	public int getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(int i) {
		coordinates = i;
		updateRangeArrays();
	}

	/**
	 * With useAxis on, only angle and radius positions get a range, taken from the static
	 * defaults; other positions return null. For example, in 2D polar with useAxis on, i = 0 gives
	 * -π and i = 1 gives -2. In cylindrical, i = 1 (z) gives null. An index at or past the array
	 * length also gives null.
	 */
	public BigDecimal getFrom(int i) {
		if (i >= from.length || useAxis && !isAngleOrRadius(i))
			return null; // if angle/radius use default from/to

		return useAxis ? defaultfrom[i] : from[i];
	}

	/**
	 * Same selection as getFrom, applied to the upper range ends.
	 */
	public BigDecimal getTo(int i) {
		if (i >= to.length || useAxis && !isAngleOrRadius(i))
			return null;

		return useAxis ? defaultto[i] : to[i];
	}

	/**
	 * Writes into whichever per-system array updateRangeArrays last selected; an index past its
	 * length throws.
	 */
	public void setFrom(int i, BigDecimal d) {
		from[i] = d;
	}

	public void setTo(int i, BigDecimal d) {
		to[i] = d;
	}

	public boolean isParametric() {
		return parametric;
	}

	public void setParametric(boolean b) {
		parametric = b;
		updateRangeArrays();
	}

	public int getPolar3D() {
		return polar3D;
	}

	public void setPolar3D(int p) {
		polar3D = p;
		updateRangeArrays();
	}

	public String[] getGraphVariables() {
		return graphVariables;
	}

	/**
	 * Variables the equation is written in. For none and slider this is x, y, z; for parametric it
	 * is u for 2D, u and v for 3D, and x, y, z for 4D. Otherwise it is the coordinate names, which
	 * stay null until updateRangeArrays has run.
	 */
	public String[] getParamVariables() {
		if (graphType == GRAPH_NONE || graphType == GRAPH_SLIDER)
			return XYZ;

		else if (parametric) {
			if (graphType == GRAPH_2D)
				return U;
			else if (graphType == GRAPH_3D)
				return UV;
			// parametric 4D
			else
				return XYZ;
		}

		return graphVariables;

	}

	/**
	 * Collects every variable name a graph may use, in order: parametric names, coordinate names,
	 * the Cartesian names for polar, then w for 4D. For example, parametric 4D Cartesian gives u,
	 * v, x, y, z, w, and plain 2D polar gives θ, r, x, y.
	 */
	public ArrayList<String> getAllParamVariables() {

		ArrayList<String> list = new ArrayList<String>(10);

		// parametric variables (u or u,v)
		if (parametric) {
			
			if (graphType == GRAPH_2D)
				addToArrayList(list, U);
			else
				addToArrayList(list, UV);
		}

		// Before any range assignment only the parametric names are returned.
		if (graphVariables == null)
			return list;

		addToArrayList(list, graphVariables);

		// add rectangular variables for polar graphing
		if (coordinates == COORD_POLAR) {
			if (graphType == GRAPH_2D)
				addToArrayList(list, XY);
			else
				addToArrayList(list, XYZ);
		}

		// add w variable for 4D
		if (is4D())
			list.add("w");

		return list;
	}

	// add strings to arraylist
	private void addToArrayList(ArrayList<String> list, String[] arr) {
		for (String g : arr)
			list.add(g);
	}

	//assign from & to arrays
	private void updateRangeArrays() {

		if (graphType == GRAPH_2D) {
			if (coordinates == COORD_CARTESIAN) {
				graphVariables = XY;
				this.from = fromXY;
				this.to = toXY;
				defaultfrom = defaultfromXY;
				defaultto = defaulttoXY;
			}
			else if (coordinates == COORD_POLAR) {
				graphVariables = POLAR;
				this.from = fromPolar;
				this.to = toPolar;
				defaultfrom = defaultfromPolar;
				defaultto = defaulttoPolar;
			}
		}
		else if (is3D_4D()) {
			if (coordinates == COORD_CARTESIAN) {
				graphVariables = XYZ;
				this.from = fromXYZ;
				this.to = toXYZ;
				defaultfrom = defaultfromXYZ;
				defaultto = defaulttoXYZ;
			}
			else if (polar3D == POLAR_CYLINDRICAL) {
				graphVariables = CYLINDRICAL;
				this.from = fromCylindrical;
				this.to = toCylindraical;
				defaultfrom = defaultfromCylindrical;
				defaultto = defaulttoCylindraical;
			}
			else if (polar3D == POLAR_SPHERICAL) {
				graphVariables = SPHERICAL;
				this.from = fromSpherical;
				this.to = toSpherical;
				defaultfrom = defaultfromSpherical;
				defaultto = defaulttoSpherical;
			}
		}

		// Parametric ranges replace the coordinate ranges, but graphVariables keeps the coordinate
		// names. Parametric 4D keeps the 4D coordinate ranges.
		if (parametric) {
			if (graphType == GRAPH_2D) {
				this.from = fromU;
				this.to = toU;
				defaultfrom = defaultfromU;
				defaultto = defaulttoU;
			}
			else if (graphType == GRAPH_3D) {
				this.from = fromUV;
				this.to = toUV;
				defaultfrom = defaultfromUV;
				defaultto = defaulttoUV;
			}
		}
	}

	// is at angle or radius position in coords arrays, for getting from/to values when using useAxis
	private boolean isAngleOrRadius(int i) {
		if (!parametric
				&& coordinates == COORD_POLAR
				&& (i == 0 || i == 2 || (i == 1 && (graphType == GRAPH_2D || graphType == GRAPH_3D && polar3D == POLAR_SPHERICAL))))
			return true;
		return false;
	}

	public boolean isDegree() {
		return degree;
	}

	public void setDegree(boolean degree) {
		this.degree = degree;
	}

	public boolean isUseAxis() {
		return useAxis;
	}

	public void setUseAxis(boolean b) {
		useAxis = b;
	}

	public String getEquation1() {
		return equation1;
	}

	public void setEquation1(String equation1) {
		this.equation1 = equation1;
	}

	public String getEquation2() {
		return equation2;
	}

	public void setEquation2(String equation2) {
		this.equation2 = equation2;
	}

	public String getEquation3() {
		return equation3;
	}

	public void setEquation3(String equation3) {
		this.equation3 = equation3;
	}

	public void setCoords(ArrayList<Number[]> coords) {
		this.coords = coords;
	}

	public ArrayList<Number[]> getCoords() {
		return coords;
	}

	public boolean is2D() {
		return graphType == GRAPH_2D;
	}

	public boolean is3D() {
		return graphType == GRAPH_3D;
	}

	public boolean is4D() {
		return graphType == GRAPH_4D;
	}

	public boolean is2D_3D() {
		return is2D() || is3D();
	}

	public boolean is3D_4D() {
		return is3D() || is4D();
	}

	public boolean isSlider() {
		return graphType == GRAPH_SLIDER;
	}

	public boolean isNone() {
		return graphType == GRAPH_NONE;
	}

	public boolean isPolar() {
		return coordinates == COORD_POLAR;
	}

	public boolean isCylindrical() {
		return isPolar() && polar3D == POLAR_CYLINDRICAL;
	}

	public boolean isSpherical() {
		return isPolar() && polar3D == POLAR_SPHERICAL;
	}

	// 3D rendering stuff

	public float getTransparency() {
		return transparency;
	}

	public void setTransparency(float f) {
		transparency = f;
		update();
	}

	public float getShininess() {
		return shininess;
	}

	public void setShininess(float f) {
		shininess = f;
		update();
	}

	public boolean isShade() {
		return isShade;
	}

	public void setShade(boolean b) {
		isShade = b;
		update();
	}

	public boolean isTransparent() {
		return isTransparent;
	}

	public void setTransparent(boolean b) {
		isTransparent = b;
		update();
	}

	public Appearance getAppearance() {
		return appear;
	}

	public LineAttributes getLineAttributes() {
		return lineAttributes;
	}

	public Color3f getColorLine() {
		return colorLine;
	}

	public void setColorLine(Color3f col3f) {
		colorLine = col3f;
		update();
	}

	public Appearance getWireframeAppearance() {
		return wireframeAppearance;
	}

	public boolean isColorSingle() {
		return colorStyle == SOLID_COLOR;
	}

	public boolean isColorDouble() {
		return colorStyle != SOLID_COLOR && !isColorGradientMulti;
	}

	public boolean isColorMulti() {
		return isColorGradientMulti;
	}

	public void setColorGradientMulti(boolean b) {
		isColorGradientMulti = b;
	}

	public void setEquationEqualType(int i) {
		equationEqualType = i;
	}

	public int getEquationEqualType() {
		// Implicit and parametric equations and tables always report type 0, whatever was stored.
		if (isImplicit || isParametric() || isTable)
			return 0;

		return equationEqualType;
	}

	/**
	 * An unset or empty bound reads as "-10" here and "10" in getSliderMaxValue.
	 */
	public String getSliderMinValue() {
		if (sliderMinValue == null || sliderMinValue.isEmpty())
			return "-10";

		return sliderMinValue;
	}

	public void setSliderMinValue(String sliderMinValue) {
		this.sliderMinValue = sliderMinValue;
	}

	public String getSliderMaxValue() {
		if (sliderMaxValue == null || sliderMaxValue.isEmpty())
			return "10";

		return sliderMaxValue;
	}

	public void setSliderMaxValue(String sliderMaxValue) {
		this.sliderMaxValue = sliderMaxValue;
	}

	/**
	 * Default reading restores only the non-transient fields. initAppearance rebuilds the Java 3D
	 * objects, and updateRangeArrays re-points from/to and the transient default ranges for the
	 * restored graph type.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// run the default serialization
		in.defaultReadObject();
		initAppearance();
		updateRangeArrays();
	}

	public File getLiveTableFile() {
		return liveTableFile;
	}

	public void setLiveTableFile(File liveTableFile) {
		this.liveTableFile = liveTableFile;
	}

	public boolean isImplicit() {
		return isImplicit;
	}

	public void setImplicit(boolean isImplicit) {
		this.isImplicit = isImplicit;
	}

	public void setColorGradients(List<ColorGradient> colorGradients) {
		this.colorGradients = colorGradients;
	}

	public List<ColorGradient> getColorGradiens() {
		return colorGradients;
	}

	// switch from a single color to a gradient style
	public void setColorStyleToNoneSingle() {
		// Converts a solid colour to a gradient along y for 2D graphs and along z otherwise;
		// gradient styles are left as they are.
		if (isColorSingle())
			setColorStyle(is2D() ? DrawAttributes.GRAD_Y_COLOR : DrawAttributes.GRAD_Z_COLOR);
	}

	public boolean isGraph() {
		return !isNone() && !isSlider();
	}

	public boolean isAuto() {
		return isAuto;
	}

	public void setAuto(boolean b) {
		isAuto = b;
	}

	// pick default style and colors based on this graph's position among the equation panels
	public void applyGraphDefaults() {

		// Counts the panels before the one whose attributes are this exact object. If none
		// matches, counter ends at the panel count.
		int counter = 0;
		for (EquationPanel ep : GraphManager.getInstance().getEqPanels()) {
			if (GraphManager.getInstance().get(ep).getDrawAttributes() == this)
				break;
			++counter;
		}

		// Wraps the position into the palette for the current type. For example, position 26 in 2D
		// gives 26 % 25 = 1, and position 7 in 3D gives 7 % 6 = 1, which is green to red.
		counter %= is2D() ? defaultColors2D.length : defaultColors3D.length;

		if (is2D()) {

			setDrawStyle(isTable() ? DrawAttributes.DRAW_POINTS : DrawAttributes.DRAW_LINES);
			setThickness(3);
			setColorStyle(DrawAttributes.SOLID_COLOR);
			setColorFrom(new Color3f(defaultColors2D[counter]));
			// The gradient end is the next 2D colour, wrapping so that position 24 pairs with
			// entry 0.
			setColorTo(new Color3f(defaultColors2D[(counter + 1) % defaultColors2D.length]));

		}
		else {

			setDrawStyle(isTable() ? DrawAttributes.DRAW_POINTS : DrawAttributes.DRAW_SURFACE);
			setThickness(1);
			setColorStyle(DrawAttributes.GRAD_Z_COLOR);
			setColorFrom(new Color3f(defaultColors3D[counter][0]));
			setColorTo(new Color3f(defaultColors3D[counter][1]));

		}
	}

	/**
	 * Maps the stored step index 1 to 9 onto the counts 2, 5, 10, 20, 50, 100, 200, 500 and 1000.
	 */
	public int getSliderStepsValue() {
		switch (sliderSteps) {
			case 1:
				return 2;
			case 2:
				return 5;
			case 3:
				return 10;
			case 4:
				return 20;
			case 5:
				return 50;
			case 6:
				return 100;
			case 7:
				return 200;
			case 8:
				return 500;
			case 9:
				return 1000;
			default:
				return 0;
		}
	}

	/**
	 * Maps the shared delay index 1 to 8 onto seconds from 0.1 to 5; any other index gives 0.
	 */
	public static float getSliderDelayValue() {
		switch (sliderDelay) {
			case 1:
				return 0.1f;
			case 2:
				return 0.2f;
			case 3:
				return 0.5f;
			case 4:
				return 1f;
			case 5:
				return 2f;
			case 6:
				return 3f;
			case 7:
				return 4f;
			case 8:
				return 5f;
			default:
				return 0;
		}
	}

	public int getSliderSteps() {
		return sliderSteps;
	}

	public void setSliderSteps(int sliderSteps) {
		this.sliderSteps = sliderSteps;
	}

	public static int getSliderDelay() {
		return sliderDelay;
	}

	public static void setSliderDelay(int i) {
		sliderDelay = i;
	}

	public boolean isDrawPoints() {
		return drawStyle == DrawAttributes.DRAW_POINTS;
	}

	public boolean isDrawLines() {
		return drawStyle == DrawAttributes.DRAW_LINES;
	}

	public boolean isDrawPlanes() {
		return drawStyle == DrawAttributes.DRAW_PLANES;
	}

	public boolean isDrawSurface() {
		return drawStyle >= DrawAttributes.DRAW_SURFACE;
	}

	public String getContours() {
		// A null or blank setting reads as "0,1,3".
		return contours == null || contours.trim().isEmpty() ? "0,1,3" : contours;
	}

	public void setContours(String s) {
		contours = s;
	}

	public void setContoursCustom(boolean b) {
		contoursCustom = b;
	}

	public boolean isContoursCustom() {
		return contoursCustom;
	}

	public ColoringAttributes getColoringAttributes() {
		return coloringAttributes;
	}

	public Material getMaterial() {
		return material;
	}

}
