/*
 * Keeps one Graph per equation panel plus a registry of sheets, and turns panel input into
 * calculations, queued draw work and axis ranges. get() creates a panel's Graph lazily and binds
 * it to whichever sheet is current at that moment, so the current sheet must be set before a panel
 * is first looked up. calculate() rebuilds the shared validVariables list before the inherited
 * calculation runs, and newExpression reads that list when it parses. Nothing is drawn here
 * directly: draw() and drawAll() queue DrawTask objects on GraphRenderer, which runs them on later
 * frames. The zoom methods rewrite the current sheet's AxisAttributes.
 */
package soltevan.grapher.math;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import javax.media.j3d.View;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;

public class GraphManager extends FunctionManager {

	/**
	 * Sheets keyed by caller-chosen ids; the 2D and 3D getters look up the string keys "0" and
	 * "1", so a sheet stored under any other key, such as the Integer 0, is not found by them.
	 * Hashtable rejects null keys and values with a NullPointerException.
	 */
	private final Map<Object, Sheet> sheets = new Hashtable<Object, Sheet>();
	private Sheet currentSheet;

	public static void init() {
		// Must run before getInstance, which only casts the shared inherited instance and returns
		// null until then.
		instance = new GraphManager();
	}

	public static GraphManager getInstance() {
		return (GraphManager) instance;
	}

	private GraphManager() {
	}

	@Override
	public Graph get(EquationPanel eqPanel) {
		Graph graph = (Graph) functions.get(eqPanel);
		if (graph == null) {
			// The sheet is fixed at creation; switching sheets later does not move existing
			// graphs.
			graph = new Graph(currentSheet, eqPanel, new DrawAttributes());
			functions.put(eqPanel, graph);
		}
		return graph;
	}

	@Override
	public void remove(EquationPanel eqPanel) {
		if (eqPanel == null) return;
		// The graph is fetched before super.remove drops the mapping, because afterwards the
		// lookup would no longer find it.
		Graph graph = (Graph) functions.get(eqPanel);
		graph.getDrawAttributes().setLiveTableFile(null);
		// Detaches the graph's scene node from its sheet so nothing stays rendered for a removed
		// panel.
		if (graph.getRoot() != null)
			graph.getSheet().getRoot().removeChild(graph.getRoot());
		super.remove(eqPanel);
		Sheet.render();
	}

	/** Doesn't remove equation from panel */
	public void removeFromSheetOnly(EquationPanel eqPanel) {
		if (eqPanel == null) return;
		Graph graph = (Graph) functions.get(eqPanel);
		graph.getDrawAttributes().setLiveTableFile(null);
		if (graph.getRoot() != null)
			graph.getSheet().getRoot().removeChild(graph.getRoot());
		// The mapping and panel stay; emptying the coordinates means zoomAll finds no points for
		// this graph.
		graph.getCoordinates().clear();
		Sheet.render();
	}

	public Sheet getSheet(Object id) {
		return sheets.get(id);
	}

	public Sheet getSheet2D() {
		return sheets.get("0");
	}

	public Sheet getSheet3D() {
		return sheets.get("1");
	}

	public Collection<Sheet> getSheets() {
		return sheets.values();
	}

	public void addSheet(Object object, Sheet sheet) {
		sheets.put(object, sheet);
	}

	public Sheet removeSheet(Object object) {
		return sheets.remove(object);
	}

	public Sheet getCurrentSheet() {
		return currentSheet;
	}

	public void setCurrentSheet(Sheet sheet) {
		this.currentSheet = sheet;
		// 2D sheet: no transparency sorting; otherwise sort by geometry
		if (sheet == sheets.get("0")) {
			Sheet.getUniverse().getViewer().getView()
					.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_NONE);
		} else {
			Sheet.getUniverse().getViewer().getView()
					.setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
		}
	}

	@Override
	public Graph getCurrentGraph() {
		// Null when no panel is current, and also when the current panel never went through get().
		if (currentEqPanel != null) return (Graph) functions.get(currentEqPanel);
		return null;
	}

	@Override
	public void calculate(EquationPanel eqPanel, boolean genErrorMsg, JTextArea errorMsgComponent) {
		Graph graph = get(eqPanel);
		DrawAttributes da = graph.getDrawAttributes();
		String[] params = da.getParamVariables();
		// validVariables is shared state that newExpression reads during the inherited
		// calculation, so it must be rebuilt before that call.
		validVariables = new ArrayList<String>(params.length);
		for (String param : params)
			validVariables.add(param);
		// For a plain explicit equation the entry at the equation-equal index is removed by
		// position: params ["x","y"] with index 1 leave ["x"].
		if (da.getEquationEqual() != -1 && !da.isAuto() && !da.isImplicit() &&
				!da.isParametric() && !da.isTable())
			validVariables.remove(da.getEquationEqual());
		// Table mode skips calculation entirely.
		if (!da.isTable()) {
			if (da.isParametric()) {
				// A parametric graph calculates equations 1 to 2 in 2D, or 1 to 3 in 3D, one per
				// text field.
				int dimension = da.is3D() ? 3 : 2;
				for (int i = 1; i <= dimension; i++)
					super.calculate(eqPanel, i, isPopError(genErrorMsg, eqPanel, i), errorMsgComponent);
			} else {
				super.calculate(eqPanel, 1, genErrorMsg, errorMsgComponent);
				// When the slider is not animating, the value just assigned to the equation's
				// variable is read back from the evaluator and shown on the slider.
				if (da.isSlider() && !eqPanel.getAnimButton().isSelected()) {
					Evaluator evaluator = Evaluator.getInstance();
					if (graph.getEquation(1) != null && graph.getEquation(1).getName() != null)
						eqPanel.setSliderValue(((Number) evaluator.getVarTable().
								get(graph.getEquation(1).getName())).doubleValue());
				}
			}
		}
	}

	private boolean isPopError(boolean genErrorMsg, EquationPanel eqPanel, int i) {
		if (!genErrorMsg) return false;
		// Errors pop up only for the field being edited, so a bad parametric set reports once, not
		// once per field.
		return eqPanel.getEqTextFieldCurrent() == eqPanel.getEqTextField(i);
	}

	@Override
	protected boolean isShowEqResult(EquationPanel eqPanel) {
		// The result text is shown only when the graph draws nothing.
		return get(eqPanel).getDrawAttributes().isNone();
	}

	public void draw(final EquationPanel eqPanel, final boolean popErrorMsg) {
		final Graph graph = get(eqPanel);
		final DrawAttributes drawAtt = graph.getDrawAttributes();
		// The task is major only when something visible will be drawn; GraphRenderer runs at most
		// one major task per frame.
		GraphRenderer.addDrawTask(new DrawTask(!drawAtt.isNone() &&
				!drawAtt.isSlider() && !graph.isEmpty()) {
			@Override
			public void run() {
				String error = null;
				try {
					if (drawAtt.isTable()) {
						// Table mode resets the current field's colour and tooltip first, so an
						// earlier error mark disappears once the input is fixed.
						JTextField tf = eqPanel.getEqTextFieldCurrent();
						tf.setForeground(Color.BLACK);
						tf.setToolTipText(null);
					}
					if (drawAtt.isGraph()) graph.draw();
				} catch (CancelException e) {
					// Rethrown so the renderer can drop the remaining queued tasks.
					throw e;
				} catch (Exception e) {
					e.printStackTrace();
					error = e.getMessage();
					if (error == null) error = "Invalid Operation!";
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					error = "Out of Memory!";
				} catch (StackOverflowError e) {
					e.printStackTrace();
					error = "Stack Overflow!";
				} catch (Error e) {
					e.printStackTrace();
					error = "Unexpected Error: " + e.getMessage();
				} finally {
					// Runs on every outcome, including cancel, so the progress bar never stays
					// active.
					MainPanel.getInstance().initProgressBar(false, null, 0);
				}
				if (error != null) {
					// Errors are always shown on field 1, whichever field is current.
					JTextField tf = eqPanel.getEqTextField(1);
					tf.setToolTipText(error);
					tf.setForeground(Color.RED);
					graph.getEquation(1).setResultText(error);
					if (popErrorMsg) Util.reportError(error);
				}
			}
		});
	}

	public void drawAll(final boolean viewable, boolean updateAxis) {
		if (updateAxis) {
			// The axis task is queued before the graph tasks, so sheets are redrawn first; the
			// sheet set is read when the task runs, not now.
			GraphRenderer.addDrawTask(new DrawTask(true) {
				@Override
				public void run() {
					for (Sheet sheet : sheets.values()) {
						if (viewable && sheet != currentSheet) continue;
						sheet.draw();
					}
				}
			});
		}
		for (int i = 0; i < eqPanels.size(); i++) {
			EquationPanel eqPanel = eqPanels.get(i);
			Graph graph = get(eqPanel);
			if (graph.isEmpty()) continue;
			if (!graph.getDrawAttributes().isGraph()) continue;
			// With viewable set, only graphs on the current sheet are redrawn.
			if (viewable && graph.getSheet() != currentSheet) continue;
			draw(eqPanel, false);
		}
	}

	public void drawAllWholeTransparents() {
		for (int i = 0; i < eqPanels.size(); i++) {
			EquationPanel eqPanel = eqPanels.get(i);
			Graph graph = get(eqPanel);
			// Redraws only transparent graphs not yet prepared for transparency.
			if (graph.getDrawAttributes().isTransparent() &&
					!graph.isPreparedForTransparency())
				draw(eqPanel, false);
		}
	}

	@Override
	public void calculateAll(boolean genErrorMsg, boolean updateEqPanelsOnly, boolean curPanelFirstOnly) {
		// All three arguments are ignored; the work goes through MainPanel.draw with code 3.
		MainPanel.getInstance().draw(3);
	}

	@Override
	public void clear() {
		for (EquationPanel eqPanel : functions.keySet()) {
			Graph graph = (Graph) functions.get(eqPanel);
			// Scene nodes are detached before super.clear drops the mappings, which would
			// otherwise leave them on their sheets.
			if (graph.getRoot() != null)
				graph.getSheet().getRoot().removeChild(graph.getRoot());
		}
		super.clear();
	}

	public boolean hasMultipleTransparentGraphs() {
		int i = 0;
		for (Function function : functions.values()) {
			Graph graph = (Graph) function;
			if (graph.getDrawAttributes().isTransparent() && graph.getEquation(1) != null) {
				i++;
				// Stops counting at the second match.
				if (i > 1) return true;
			}
		}
		return false;
	}

	/**
	 * Fits the current sheet's axes to the bounding box of all enabled, non-empty graphs on it.
	 * The 2D sheet has no z axis: its points are bounded by x and y, and z keeps its range.
	 */
	public void zoomAll() {
		MathLib math = Evaluator.getInstance().getMath();
		boolean is2D = currentSheet == getSheet2D();
		Number xFrom = null;
		Number xTo = null;
		Number yFrom = null;
		Number yTo = null;
		Number zFrom = null;
		Number zTo = null;
		boolean first = true;
		for (EquationPanel eqPanel : eqPanels) {
			Graph graph = get(eqPanel);
			if (!graph.isEmpty()) {
				// Coordinates start at the graph's x index, with y and z in the next slots.
				int offset = graph.getXIndex();
				if (graph.getSheet() == currentSheet && graph.isEnabled()) {
					Collection<Number[]> coors = graph.getCoordinates();
					for (Number[] coor : coors) {
						Number x = coor[offset];
						Number y = coor[offset + 1];
						// On the 2D sheet z is set to zero so the null check passes; its range is
						// computed but never applied.
						Number z = is2D ? math.zero() : coor[offset + 2];
						if (x == null || y == null || z == null) continue;
						if (first) {
							xFrom = x;
							xTo = x;
							yFrom = y;
							yTo = y;
							zFrom = z;
							zTo = z;
							first = false;
						} else {
							// Points (1,5), (3,2), (-2,4) give x from -2 to 3 and y from 2 to 5.
							// The else-if is sufficient because from never exceeds to after the
							// first point. Polar coordinates are not converted here, unlike in
							// zoomAll(Graph).
							if (math.compare(x, xFrom) < 0) xFrom = x;
							else if (math.compare(x, xTo) > 0) xTo = x;
							if (math.compare(y, yFrom) < 0) yFrom = y;
							else if (math.compare(y, yTo) > 0) yTo = y;
							if (math.compare(z, zFrom) < 0) zFrom = z;
							else if (math.compare(z, zTo) > 0) zTo = z;
						}
					}
				}
			}
		}
		// No points, or a zero-width range on any applied axis, leaves the axes untouched.
		if (xFrom == null || math.compare(xFrom, xTo) == 0 ||
				math.compare(yFrom, yTo) == 0 ||
				!is2D && math.compare(zFrom, zTo) == 0)
			return;
		AxisAttributes aa = currentSheet.getAxis().getAxisAttributes();
		aa.setFrom(0, math.toBigDecimal(xFrom), true, true);
		aa.setFrom(1, math.toBigDecimal(yFrom), true, true);
		aa.setTo(0, math.toBigDecimal(xTo), true, true);
		aa.setTo(1, math.toBigDecimal(yTo), true, true);
		if (!is2D) {
			aa.setFrom(2, math.toBigDecimal(zFrom), true, true);
			aa.setTo(2, math.toBigDecimal(zTo), true, true);
		}
	}

	/**
	 * Only grows the current axis range to include this graph's points, never shrinks it; returns
	 * true only if the axes changed. On the 2D sheet z keeps its range.
	 */
	public boolean zoomAll(Graph curGraph) {
		AxisAttributes aa = currentSheet.getAxis().getAxisAttributes();
		MathLib math = Evaluator.getInstance().getMath();
		// Starting from the current range is what makes this method only grow the axes.
		Number xFrom = math.createNumber(aa.getFromX());
		Number yFrom = math.createNumber(aa.getFromY());
		Number zFrom = math.createNumber(aa.getFromZ());
		Number xTo = math.createNumber(aa.getToX());
		Number yTo = math.createNumber(aa.getToY());
		Number zTo = math.createNumber(aa.getToZ());
		int offset = curGraph.getXIndex();
		boolean is2D = currentSheet == getSheet2D();
		if (curGraph.getSheet() == currentSheet && curGraph.isEnabled()) {
			Collection<Number[]> coors = curGraph.getCoordinates();
			for (Number[] coor : coors) {
				// The point array is converted before its slots are read.
				if (curGraph.getDrawAttributes().isPolar())
					curGraph.convertToCartesian(coor);
				Number x = coor[offset];
				Number y = coor[offset + 1];
				// On the 2D sheet zFrom stands in for z, so z never moves the range.
				Number z = is2D ? zFrom : coor[offset + 2];
				if (x == null || y == null || z == null) continue;
				if (math.compare(x, xFrom) < 0) xFrom = x;
				else if (math.compare(x, xTo) > 0) xTo = x;
				if (math.compare(y, yFrom) < 0) yFrom = y;
				else if (math.compare(y, yTo) > 0) yTo = y;
				if (math.compare(z, zFrom) < 0) zFrom = z;
				else if (math.compare(z, zTo) > 0) zTo = z;
			}
		}
		// This includes z even on 2D, so a zero-width z range there also returns false.
		if (xFrom == null || math.compare(xFrom, xTo) == 0 ||
				math.compare(yFrom, yTo) == 0 || math.compare(zFrom, zTo) == 0)
			return false;
		BigDecimal[] newFrom = new BigDecimal[3];
		newFrom[0] = math.toBigDecimal(xFrom);
		newFrom[1] = math.toBigDecimal(yFrom);
		newFrom[2] = math.toBigDecimal(zFrom);
		BigDecimal[] newTo = new BigDecimal[3];
		newTo[0] = math.toBigDecimal(xTo);
		newTo[1] = math.toBigDecimal(yTo);
		newTo[2] = math.toBigDecimal(zTo);
		boolean changed = false;
		for (int i = 0; i < 3; i++) {
			// BigDecimal compareTo ignores scale, so 1.0 and 1.00 count as unchanged and nothing
			// is rewritten.
			if (aa.getFrom(i).compareTo(newFrom[i]) != 0 ||
					aa.getTo(i).compareTo(newTo[i]) != 0) {
				changed = true;
				break;
			}
		}
		if (!changed) return false;
		for (int i = 0; i < 3; i++) {
			aa.setFrom(i, newFrom[i], true, true);
			aa.setTo(i, newTo[i], true, true);
		}
		// Pushes the new range to the axis setup only when something changed.
		MainPanel.getInstance().getAxisSetup().setAxisAttributes(aa);
		return true;
	}

	public void zoom(BigDecimal diff, boolean in) {
		// Zooming in doubles the divisor, so each step trims a smaller share.
		if (in) diff = diff.add(diff);
		AxisAttributes aa = currentSheet.getAxis().getAxisAttributes();
		MathContext mathContext = Config.getInstance().getMathContext();
		BigDecimal fromX = aa.getFrom(0);
		BigDecimal toX = aa.getTo(0);
		BigDecimal fromY = aa.getFrom(1);
		BigDecimal toY = aa.getTo(1);
		BigDecimal fromZ = aa.getFrom(2);
		BigDecimal toZ = aa.getTo(2);
		// A zero diff makes divide throw ArithmeticException. Range 0..10 with diff 10 zooms in to
		// 0.5..9.5 (phase 10/20) or out to -1..11 (phase -1).
		BigDecimal phaseX = toX.subtract(fromX, mathContext).divide(diff, mathContext);
		BigDecimal phaseY = toY.subtract(fromY, mathContext).divide(diff, mathContext);
		BigDecimal phaseZ = toZ.subtract(fromZ, mathContext).divide(diff, mathContext);
		if (!in) {
			phaseX = phaseX.negate();
			phaseY = phaseY.negate();
			phaseZ = phaseZ.negate();
		}
		// All three axes are changed, z included on the 2D sheet.
		aa.setFrom(0, fromX.add(phaseX), true, true);
		aa.setFrom(1, fromY.add(phaseY), true, true);
		aa.setFrom(2, fromZ.add(phaseZ), true, true);
		aa.setTo(0, toX.subtract(phaseX), true, true);
		aa.setTo(1, toY.subtract(phaseY), true, true);
		aa.setTo(2, toZ.subtract(phaseZ), true, true);
	}

	@Override
	protected MathExpression newExpression(Function function, String eq, boolean implicitMultiplication) {
		// Without a line (the Define Function dialog) the text is parsed as the calculator parses it.
		if (function == null) return super.newExpression(function, eq, implicitMultiplication);
		Graph g = (Graph) function;
		DrawAttributes da = g.getDrawAttributes();
		if (da.isAuto()) {
			// Auto mode uses the regular form when conversion succeeds and otherwise keeps the
			// text unchanged.
			String regEq = g.convertFromImplicitToRegular(eq, true);
			if (regEq != null) eq = regEq;
		}
		// Blank implicit input is let through; the hint names the last graph variable.
		if (da.isGraph() && da.isImplicit() && !MathExpression.removeQuotes(eq).trim().isEmpty()) {
			if (eq.indexOf('=') == -1)
				throw new RuntimeException("Missing equal(=) sign! Try typing " +
						da.getGraphVariables()[da.getGraphVariables().length - 1] +
						"= in front of your equation.");
			if (!da.isNone() && eq.indexOf(';') != -1)
				throw new RuntimeException("Cannot have ; in equation.");
		} else if (da.isSlider() && eq.indexOf('=') == -1) {
			throw new RuntimeException("Missing equal(=) sign!");
		}
		// Empty variables are allowed only for implicit 2D or 3D graphs, and independent
		// expressions only for those graphs or the none, slider and table modes.
		boolean allowEmptyVariable = da.isImplicit() && (da.is2D() || da.is3D());
		boolean supportIndependent = da.isNone() || da.isSlider() || da.isTable() || allowEmptyVariable;
		// Parses against the validVariables built by the last calculate call.
		return new MathExpression(eq, validVariables, allowEmptyVariable, supportIndependent);
	}
}
