/*
 * Carries out calculator arithmetic on Apfloat numbers. Each number is created at the configured
 * precision plus guard digits, and fixPrecision rounds a result back to the configured precision.
 * The precision is read from Config on every call, so a changed setting applies to the next number
 * created. sin, cos, tan and exp convert the value to a BigDecimal, run the matching BigMath
 * routine at the same working precision, and convert the result back.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;
import org.apfloat.ApintMath;

import soltevan.calculator.util.Config;

/** MathLib over Apfloat at the configured precision; sin, cos, tan and exp go through BigMath. */
public class ApfloatMathLib implements MathLib<Apfloat> {
	/**
	 * Extra digits carried beyond the configured precision; with a precision of 30, numbers are
	 * made with 40 digits.
	 */
	private static final int GUARD_DIGITS = 10;

	private static int precision() {
		return Config.getInstance().getMathContext().getPrecision();
	}

	/** The working precision. */
	private static long w() {
		return precision() + GUARD_DIGITS;
	}

	/**
	 * Gives the same digit count as w(), so BigMath works at the precision the Apfloat numbers
	 * carry.
	 */
	private static MathContext workContext() {
		return new MathContext(precision() + GUARD_DIGITS);
	}

	@Override
	public Apfloat zero() {
		return new Apfloat(0, w());
	}

	@Override
	public Apfloat one() {
		return new Apfloat(1, w());
	}

	@Override
	public Apfloat ten() {
		return new Apfloat(10, w());
	}

	@Override
	public Apfloat createNumber(double value) {
		return new Apfloat(value, w());
	}

	/**
	 * Also reads a fraction "p/q", as a Num prints itself.
	 */
	@Override
	public Apfloat createNumber(String value) {
		// Only the first slash splits the text: "3/4" gives 3 divided by 4, that is 0.75.
		int slash = value.indexOf('/');
		if (slash != -1) {
			return createNumber(value.substring(0, slash)).divide(createNumber(value.substring(slash + 1)));
		}
		return new Apfloat(value.trim(), w());
	}

	@Override
	public Apfloat createNumber(BigDecimal value) {
		return new Apfloat(value, w());
	}

	@Override
	public Apfloat add(Apfloat value1, Apfloat value2) {
		return value1.add(value2);
	}

	@Override
	public Apfloat subtract(Apfloat value1, Apfloat value2) {
		return value1.subtract(value2);
	}

	@Override
	public Apfloat multiply(Apfloat value1, Apfloat value2) {
		return value1.multiply(value2);
	}

	@Override
	public Apfloat divide(Apfloat value1, Apfloat value2) {
		return value1.divide(value2);
	}

	/** An integer exponent is taken exactly; a negative base with 1/n for odd n gives the real root. */
	@Override
	public Apfloat pow(Apfloat value1, Apfloat value2) {
		// An integer exponent uses exact repeated multiplication, so (-2)^3 gives -8.
		if (value2.isInteger()) {
			return ApfloatMath.pow(value1, value2.longValue());
		}
		if (value1.signum() < 0) {
			// With value2 = 1/3 held to 40 digits, 1/value2 is 2.999...; fixPrecision rounds that
			// to 3, which is odd, so (-8)^(1/3) gives -2. An even n such as 2 falls through to the
			// general pow.
			Apfloat n = fixPrecision(one().divide(value2));
			if (n.isInteger() && n.longValue() % 2 != 0) {
				return ApfloatMath.root(value1, n.longValue());
			}
		}
		return ApfloatMath.pow(value1, value2);
	}

	@Override
	public Apfloat exp(Apfloat value1) {
		// A null argument is taken as 1, giving e.
		if (value1 == null) {
			return exp(one());
		}
		return createNumber(BigMath.exp(toBigDecimal(value1), workContext()));
	}

	@Override
	public Apfloat sqrt(Apfloat value1) {
		return ApfloatMath.sqrt(value1);
	}

	/**
	 * The value2-th root of value1.
	 */
	@Override
	public Apfloat root(Apfloat value1, Apfloat value2) {
		// An integer value2 takes the root directly; any other value is handled by pow(value1,
		// 1/value2).
		if (value2.isInteger()) {
			return ApfloatMath.root(value1, value2.longValue());
		}
		return pow(value1, one().divide(value2));
	}

	@Override
	public Apfloat sin(Apfloat value1) {
		return createNumber(BigMath.sin(toBigDecimal(value1), workContext()));
	}

	@Override
	public Apfloat cos(Apfloat value1) {
		return createNumber(BigMath.cos(toBigDecimal(value1), workContext()));
	}

	@Override
	public Apfloat tan(Apfloat value1) {
		return createNumber(BigMath.tan(toBigDecimal(value1), workContext()));
	}

	@Override
	public Apfloat sinh(Apfloat value1) {
		return ApfloatMath.sinh(value1);
	}

	@Override
	public Apfloat cosh(Apfloat value1) {
		return ApfloatMath.cosh(value1);
	}

	@Override
	public Apfloat tanh(Apfloat value1) {
		return ApfloatMath.tanh(value1);
	}

	@Override
	public Apfloat asin(Apfloat value1) {
		return ApfloatMath.asin(value1);
	}

	@Override
	public Apfloat acos(Apfloat value1) {
		return ApfloatMath.acos(value1);
	}

	@Override
	public Apfloat atan(Apfloat value1) {
		return ApfloatMath.atan(value1);
	}

	@Override
	public Apfloat atan2(Apfloat value1, Apfloat value2) {
		return ApfloatMath.atan2(value1, value2);
	}

	@Override
	public Apfloat log(Apfloat value1) {
		return ApfloatMath.log(value1);
	}

	@Override
	public Apfloat log(Apfloat value1, Apfloat value2) {
		return ApfloatMath.log(value1, value2);
	}

	@Override
	public Apfloat min(Apfloat value1, Apfloat value2) {
		return ApfloatMath.min(value1, value2);
	}

	@Override
	public Apfloat max(Apfloat value1, Apfloat value2) {
		return ApfloatMath.max(value1, value2);
	}

	@Override
	public Apfloat abs(Apfloat value) {
		return ApfloatMath.abs(value);
	}

	@Override
	public Apfloat neg(Apfloat value) {
		return value.negate();
	}

	// floor, ceil and truncate give an Apint: precision() turns it back into an Apfloat

	@Override
	public Apfloat ceiling(Apfloat value) {
		return value.ceil().precision(w());
	}

	@Override
	public Apfloat floor(Apfloat value) {
		return value.floor().precision(w());
	}

	@Override
	public Apfloat integer(Apfloat value) {
		return value.truncate().precision(w());
	}

	/**
	 * Halves are rounded away from zero.
	 */
	@Override
	public Apfloat round(Apfloat value) {
		// Worked example: 2.5 + 0.5 = 3.0 floors to 3, and -2.5 - 0.5 = -3.0 ceils to -3, while
		// -2.4 - 0.5 = -2.9 ceils to -2.
		Apfloat half = new Apfloat("0.5", w());
		if (value.signum() < 0) {
			return value.subtract(half).ceil().precision(w());
		}
		return value.add(half).floor().precision(w());
	}

	@Override
	public Apfloat signum(Apfloat value) {
		// The sign, -1, 0 or 1, as a number at working precision.
		return new Apfloat(value.signum(), w());
	}

	@Override
	public Apfloat random() {
		return ApfloatMath.random(w());
	}

	@Override
	public Apfloat pi() {
		return ApfloatMath.pi(w());
	}

	@Override
	public int compare(Apfloat value1, Apfloat value2) {
		return value1.compareTo(value2);
	}

	/**
	 * An Apfloat in plain notation, any other number as it prints itself.
	 */
	@Override
	public String toString(Number value) {
		if (value instanceof Apfloat) {
			return ((Apfloat) value).toString(true);
		}
		return value.toString();
	}

	@Override
	public Apfloat toRadix(Number value, int radix) {
		// value must be an Apfloat for the cast to succeed.
		return ((Apfloat) value).toRadix(radix);
	}

	/**
	 * n! for an integer n, otherwise gamma(n + 1).
	 */
	@Override
	public Apfloat factorial(Apfloat value) {
		// A non-negative integer uses the exact factorial, so 5 gives 120; any other value uses
		// gamma, so 0.5 gives gamma(1.5).
		if (value.isInteger() && value.signum() >= 0) {
			return ApintMath.factorial(value.longValue()).precision(w());
		}
		return ApfloatMath.gamma(value.add(one()));
	}

	@Override
	public BigDecimal toBigDecimal(Apfloat value) {
		// The plain-notation string keeps every digit and has no exponent for BigDecimal to parse.
		return new BigDecimal(value.toString(true));
	}

	/** Rounds off the guard digits to the configured number of significant digits. */
	@Override
	public Apfloat fixPrecision(Apfloat value) {
		// With precision 30, a 40-digit value is rounded half-even to 30 significant digits, then
		// widened back to 40 so later operations keep their guard room.
		return ApfloatMath.round(value, precision(), RoundingMode.HALF_EVEN).precision(w());
	}
}
