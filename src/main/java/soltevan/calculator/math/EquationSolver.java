package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

/**
 * Solves an equation for its one unknown: the range set in Config is scanned step by step, and
 * every step where the equation's value changes sign is narrowed by bisection to a root.
 */
public class EquationSolver<T extends Number> {

	private static EquationSolver<? extends Number> instance = new EquationSolver<>();

	public static void setInstance(EquationSolver<? extends Number> instance) {
		EquationSolver.instance = instance;
	}

	public static EquationSolver<? extends Number> getInstance() {
		return instance;
	}

	public EquationSolver() {
	}

	/**
	 * Finds the roots of the equation (its expression is rhs-(lhs)) in the range and writes
	 * "variable = root, root..." as its result text. The variable is left undefined afterwards.
	 * The text components are not written here.
	 * @return the roots in increasing order, empty when there is none in the range
	 */
	@SuppressWarnings("unchecked")
	public List<T> solve(MathExpression equation, String variable, JTextField eqResultTextField, JTextArea resultTextArea) {
		Evaluator<T> evaluator = (Evaluator<T>) Evaluator.getInstance();
		MathLib<T> math = (MathLib<T>) (MathLib<?>) evaluator.getMath();
		Config config = Config.getInstance();
		BigDecimal from = config.getSolveEquationRangeFrom();
		BigDecimal step = config.getSolveEquationStepSize();
		// From -10 to 10 with step 0.5 gives 40; the loop visits i = 0..40, both ends included.
		// FLOOR drops a partial last step.
		int steps = config.getSolveEquationRangeTo().subtract(from).divide(step, 0, RoundingMode.FLOOR).intValue();
		int precision = config.getMathContext().getPrecision();
		// a few digits beyond the precision, so the root rounds correctly
		T tolerance = math.createNumber(BigDecimal.ONE.movePointLeft(precision + 3));
		// Half the digits: with precision 34 this is 1e-17.
		T tiny = math.createNumber(BigDecimal.ONE.movePointLeft(precision / 2));
		// Cap in case the width never reaches the tolerance.
		int maxBisections = 4 * precision + 100;

		List<T> roots = new ArrayList<T>();
		try {
			T x0 = null;
			T f0 = null;
			for (int i = 0; i <= steps; i++) {
				BigMath.checkThread();
				// Each x is computed from i, so rounding of step does not accumulate.
				T x1 = math.createNumber(from.add(step.multiply(BigDecimal.valueOf(i))));
				T f1 = value(equation, variable, x1);
				// An exact zero at a grid point is taken directly; at the next step its sign is 0,
				// so the product is not negative and the root is not counted again.
				if (f1 != null && math.compare(f1, math.zero()) == 0) {
					roots.add(x1);
				}
				else if (f0 != null && f1 != null && sign(math, f0) * sign(math, f1) < 0) {
					T root = bisect(equation, variable, math, x0, f0, x1, f1, tolerance, tiny, maxBisections);
					if (root != null) {
						roots.add(root);
					}
				}
				x0 = x1;
				f0 = f1;
			}
		} finally {
			// Also after a CancelException, so the trial value does not stay defined.
			evaluator.getVarTable().remove(variable);
			clearFunctionCaches();
		}

		if (!roots.isEmpty()) {
			StringBuilder text = new StringBuilder(variable + " = ");
			for (int i = 0; i < roots.size(); i++) {
				if (i > 0) {
					text.append(", ");
				}
				text.append(Util.roundCalResult(math.toRadix(roots.get(i), config.getOutputBase())));
			}
			equation.setResultText(text.toString());
		}
		return roots;
	}

	/**
	 * Narrows a sign change between a and b. Returns null for a pole or a jump: there the value at
	 * the narrowed point is not smaller than at both ends, while at a root it is, or it is at least
	 * tiny next to the larger end when the other end is almost a root itself.
	 */
	private T bisect(MathExpression equation, String variable, MathLib<T> math, T a, T fa, T b, T fb,
			T tolerance, T tiny, int maxBisections) {
		T smaller = math.min(math.abs(fa), math.abs(fb));
		T larger = math.max(math.abs(fa), math.abs(fb));
		// Made by division so it is exact for either number type.
		T half = math.divide(math.one(), math.createNumber("2"));
		T m = a;
		T fm = fa;
		for (int i = 0; i < maxBisections; i++) {
			BigMath.checkThread();
			m = math.multiply(math.add(a, b), half);
			// No representable number lies between a and b any more.
			if (math.compare(m, a) == 0 || math.compare(m, b) == 0) {
				break;
			}
			fm = value(equation, variable, m);
			if (fm == null) {
				return null;
			}
			int s = sign(math, fm);
			if (s == 0) {
				break;
			}
			// Only the a side needs its value; b's sign is always the opposite.
			if (s == sign(math, fa)) {
				a = m;
				fa = fm;
			}
			else {
				b = m;
			}
			T width = math.abs(math.subtract(b, a));
			// The tolerance is relative to the larger end.
			if (math.compare(width, math.multiply(tolerance, math.max(math.abs(a), math.abs(b)))) <= 0) {
				break;
			}
		}
		if (math.compare(math.abs(fm), smaller) >= 0
				&& math.compare(math.abs(fm), math.multiply(larger, tiny)) > 0) {
			return null;
		}
		// through BigDecimal the root is rounded to the precision in fraction mode too, where
		// fixPrecision leaves numbers as they are: 150.00...0376 becomes 150
		return math.fixPrecision(math.createNumber(math.toBigDecimal(m)));
	}

	/**
	 * The equation's value with the variable set to x, or null where it is undefined (NaN or
	 * infinite from the double library).
	 */
	private T value(MathExpression equation, String variable, T x) {
		@SuppressWarnings("unchecked")
		Evaluator<T> evaluator = (Evaluator<T>) Evaluator.getInstance();
		evaluator.getVarTable().put(variable, x);
		// a cached function result may depend on the variable
		clearFunctionCaches();
		try {
			T f = evaluator.evaluate(equation, false);
			// A Num too large for a double also counts as undefined here, through its infinite
			// doubleValue.
			if (f == null || Double.isNaN(f.doubleValue()) || Double.isInfinite(f.doubleValue())) {
				return null;
			}
			return f;
		} catch (NAResultException e) {
			return null;
		} catch (ArithmeticException e) {
			return null;
		}
	}

	private static void clearFunctionCaches() {
		for (FuncInfo f : Evaluator.getInstance().getFuncTable().values()) {
			f.clearCache();
		}
	}

	private static <T extends Number> int sign(MathLib<T> math, T value) {
		return Integer.signum(math.compare(value, math.zero()));
	}
}
