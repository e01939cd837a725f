package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * MathLib over Double with java.lang.Math. Undefined results are NaN or infinite, never an
 * exception.
 */
public class DoubleMathLib implements MathLib<Double> {
	private static final Double ZERO = 0.0;
	private static final Double ONE = 1.0;
	private static final Double TEN = 10.0;
	/**
	 * 15 significant digits, fewer than a double carries, so the last digits of binary rounding
	 * error are dropped.
	 */
	private static final MathContext PRECISION = new MathContext(15);

	@Override
	public Double zero() {
		return ZERO;
	}

	@Override
	public Double one() {
		return ONE;
	}

	@Override
	public Double ten() {
		return TEN;
	}

	@Override
	public Double createNumber(double value) {
		return value;
	}

	/**
	 * Also reads a fraction "p/q", as a Num prints itself.
	 */
	@Override
	public Double createNumber(String value) {
		int slash = value.indexOf('/');
		if (slash != -1) {
			// "1/3" gives 0.333...; a zero denominator gives infinity or NaN, not an exception.
			return Double.parseDouble(value.substring(0, slash)) / Double.parseDouble(value.substring(slash + 1));
		}
		return Double.parseDouble(value);
	}

	@Override
	public Double createNumber(BigDecimal value) {
		return value.doubleValue();
	}

	@Override
	public Double add(Double value1, Double value2) {
		return value1 + value2;
	}

	@Override
	public Double subtract(Double value1, Double value2) {
		return value1 - value2;
	}

	@Override
	public Double multiply(Double value1, Double value2) {
		return value1 * value2;
	}

	@Override
	public Double divide(Double value1, Double value2) {
		return value1 / value2;
	}

	/**
	 * A negative base with an exponent 1/n for odd n gives the real n-th root.
	 */
	@Override
	public Double pow(Double value1, Double value2) {
		if (value1 < 0 && value2 != 0) {
			// The exponent counts as 1/n only if it is exactly the double nearest 1/n: (-8)^(1/3)
			// is -2, while exponent 0.5 gives n = 2 and falls through to NaN.
			double n = Math.rint(1 / value2);
			if (n % 2 != 0 && 1 / n == value2) {
				return -Math.pow(-value1, value2);
			}
		}
		return Math.pow(value1, value2);
	}

	@Override
	public Double exp(Double value1) {
		// A null argument gives e, i.e. exp(1).
		if (value1 == null) {
			return Math.E;
		}
		return Math.exp(value1);
	}

	@Override
	public Double sqrt(Double value1) {
		return Math.sqrt(value1);
	}

	/**
	 * The value2-th root of value1; an odd integer degree also takes negative numbers.
	 */
	@Override
	public Double root(Double value1, Double value2) {
		// 1/3 has no exact double, so pow may miss an exact cube root; cbrt also takes negatives.
		if (value2 == 3) {
			return Math.cbrt(value1);
		}
		// Odd integers only: 3 % 2 is 1 and -3 % 2 is -1; 3.5 % 2 is 1.5.
		if (value1 < 0 && Math.abs(value2 % 2) == 1) {
			return -Math.pow(-value1, 1 / value2);
		}
		return Math.pow(value1, 1 / value2);
	}

	@Override
	public Double sin(Double value1) {
		return Math.sin(value1);
	}

	@Override
	public Double cos(Double value1) {
		return Math.cos(value1);
	}

	@Override
	public Double tan(Double value1) {
		return Math.tan(value1);
	}

	@Override
	public Double sinh(Double value1) {
		return Math.sinh(value1);
	}

	@Override
	public Double cosh(Double value1) {
		return Math.cosh(value1);
	}

	@Override
	public Double tanh(Double value1) {
		return Math.tanh(value1);
	}

	@Override
	public Double asin(Double value1) {
		return Math.asin(value1);
	}

	@Override
	public Double acos(Double value1) {
		return Math.acos(value1);
	}

	@Override
	public Double atan(Double value1) {
		return Math.atan(value1);
	}

	@Override
	public Double atan2(Double value1, Double value2) {
		return Math.atan2(value1, value2);
	}

	@Override
	public Double log(Double value1) {
		return Math.log(value1);
	}

	@Override
	public Double log(Double value1, Double value2) {
		// log10 is exact for powers of ten, where log(1000) / log(10) gives 2.9999999999999996.
		if (value2 == 10) {
			return Math.log10(value1);
		}
		return Math.log(value1) / Math.log(value2);
	}

	@Override
	public Double min(Double value1, Double value2) {
		return Math.min(value1, value2);
	}

	@Override
	public Double max(Double value1, Double value2) {
		return Math.max(value1, value2);
	}

	@Override
	public Double abs(Double value) {
		return Math.abs(value);
	}

	@Override
	public Double neg(Double value) {
		return -value;
	}

	@Override
	public Double ceiling(Double value) {
		return Math.ceil(value);
	}

	@Override
	public Double floor(Double value) {
		return Math.floor(value);
	}

	@Override
	public Double integer(Double value) {
		// Truncates toward zero: -2.7 gives -2.
		return value < 0 ? Math.ceil(value) : Math.floor(value);
	}

	/**
	 * Halves are rounded away from zero.
	 */
	@Override
	public Double round(Double value) {
		// -2.5 gives -1 * floor(3.0) = -3; 0 and NaN stay as they are through signum.
		return Math.signum(value) * Math.floor(Math.abs(value) + 0.5);
	}

	@Override
	public Double signum(Double value) {
		return Math.signum(value);
	}

	@Override
	public Double random() {
		return Math.random();
	}

	@Override
	public Double pi() {
		return Math.PI;
	}

	/**
	 * As Double.compare, but 0.0 and -0.0 are equal.
	 */
	@Override
	public int compare(Double value1, Double value2) {
		// Double.compare puts -0.0 below 0.0; NaN still goes through it and equals only NaN.
		return value1.doubleValue() == value2.doubleValue() ? 0 : Double.compare(value1, value2);
	}

	@Override
	public String toString(Number value) {
		return value.toString();
	}

	/**
	 * Other radixes are not shown for doubles, so this is the value itself.
	 */
	@Override
	public Double toRadix(Number value, int radix) {
		return value.doubleValue();
	}

	/**
	 * n! for an integer n up to 170, infinity above; NaN for a negative or fractional n.
	 */
	@Override
	public Double factorial(Double value) {
		// NaN fails the floor test, so it also gives NaN.
		if (value < 0 || value != Math.floor(value)) {
			return Double.NaN;
		}
		double f = 1;
		// Stops once f is infinite (from 171 on), so a huge n does not keep looping.
		for (int i = 2; i <= value && f != Double.POSITIVE_INFINITY; i++) {
			f *= i;
		}
		return f;
	}

	/**
	 * NaN and infinity throw NumberFormatException.
	 */
	@Override
	public BigDecimal toBigDecimal(Double value) {
		// valueOf goes through Double.toString, so 0.1 becomes 0.1, not its full binary expansion.
		return BigDecimal.valueOf(value);
	}

	/**
	 * Rounds to 15 significant digits, so 0.1 + 0.2 gives 0.3.
	 */
	@Override
	public Double fixPrecision(Double value) {
		if (value.isNaN() || value.isInfinite()) {
			return value;
		}
		// new BigDecimal takes the exact binary value: 0.30000000000000004 rounds to
		// 0.300000000000000, i.e. 0.3.
		return new BigDecimal(value).round(PRECISION).doubleValue();
	}
}
