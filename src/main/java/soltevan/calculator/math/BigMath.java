package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * BigDecimal functions at a given MathContext, the constants they need, and the cancel check that
 * long computations call between steps.
 */
public final class BigMath {

	/** Digits kept in PI and E, above the largest precision the program offers. */
	private static final int CONSTANT_DIGITS = 1100;

	public static final BigDecimal ONE = BigDecimal.ONE;
	public static final BigDecimal TWO = BigDecimal.valueOf(2);
	/**
	 * TWO must stay declared above: atanSeries multiplies by it while PI is initialized, and it
	 * would still be null otherwise. Loading the class computes both constants.
	 */
	public static final BigDecimal PI = computePi(CONSTANT_DIGITS);
	public static final BigDecimal E = computeE(CONSTANT_DIGITS);

	public static final long MaxMemory = Runtime.getRuntime().maxMemory();

	/** Set by cancel() for work that does not run on a ComputeThread, such as drawing. */
	private static volatile boolean cancelled = false;

	private BigMath() {
	}

	/**
	 * Cancels the running ComputeThread or, when there is none, the computation on another thread
	 * that next calls checkThread, such as a draw; a new draw clears it (clearCancel).
	 */
	public static void cancel() {
		// When no ComputeThread takes the cancel, the flag waits for the next checkThread on
		// another thread.
		if (!ComputeThread.cancelCurrent()) {
			cancelled = true;
		}
	}

	/** Forgets a cancel() that no computation has taken, so it cannot stop a newer one. */
	public static void clearCancel() {
		cancelled = false;
	}

	/**
	 * Throws CancelException when the current ComputeThread was cancelled or superseded, or, on any
	 * other thread, once after cancel() was called.
	 */
	public static void checkThread() {
		Thread t = Thread.currentThread();
		if (t instanceof ComputeThread) {
			if (((ComputeThread) t).isCancelled()) {
				throw new CancelException();
			}
		}
		else if (cancelled) {
			// Reset before throwing, so one cancel() stops only one computation.
			cancelled = false;
			throw new CancelException();
		}
	}

	public static BigDecimal sin(BigDecimal x, MathContext mc) {
		// Example: mc of 50 digits and x = 12345.6 work at 50 + 10 + 5 = 65 digits.
		MathContext w = work(mc, x);
		x = reduce(x, w);
		// x - x^3/3! + x^5/5! - ...
		BigDecimal x2 = x.multiply(x, w).negate();
		BigDecimal term = x;
		BigDecimal sum = x;
		for (int n = 2; !negligible(term, sum, w); n += 2) {
			checkThread();
			// Each step multiplies by -x^2 / (n(n+1)); the long cast keeps n(n+1) from overflowing
			// an int.
			term = term.multiply(x2, w).divide(BigDecimal.valueOf((long) n * (n + 1)), w);
			sum = sum.add(term, w);
		}
		return sum.round(mc);
	}

	public static BigDecimal cos(BigDecimal x, MathContext mc) {
		MathContext w = work(mc, x);
		x = reduce(x, w);
		// 1 - x^2/2! + x^4/4! - ...
		BigDecimal x2 = x.multiply(x, w).negate();
		BigDecimal term = BigDecimal.ONE;
		BigDecimal sum = BigDecimal.ONE;
		for (int n = 1; !negligible(term, sum, w); n += 2) {
			checkThread();
			term = term.multiply(x2, w).divide(BigDecimal.valueOf((long) n * (n + 1)), w);
			sum = sum.add(term, w);
		}
		return sum.round(mc);
	}

	public static BigDecimal tan(BigDecimal x, MathContext mc) {
		MathContext w = work(mc, x);
		return sin(x, w).divide(cos(x, w), mc);
	}

	public static BigDecimal arcsin(BigDecimal x, MathContext mc) {
		if (x.abs().compareTo(BigDecimal.ONE) > 0) {
			throw new ArithmeticException("arcsin out of domain");
		}
		// For the argument 1, work adds 11 digits: 10 guard digits plus one integer digit.
		MathContext w = work(mc, BigDecimal.ONE);
		// asin(x) = atan2(x, sqrt(1 - x^2)); x = ±1 gives atan2(±1, 0) = ±pi/2.
		return arctan2(x, BigDecimal.ONE.subtract(x.multiply(x, w), w).sqrt(w), w).round(mc);
	}

	public static BigDecimal arccos(BigDecimal x, MathContext mc) {
		if (x.abs().compareTo(BigDecimal.ONE) > 0) {
			throw new ArithmeticException("arccos out of domain");
		}
		MathContext w = work(mc, BigDecimal.ONE);
		return pi(w).divide(TWO, w).subtract(arcsin(x, w), w).round(mc);
	}

	public static BigDecimal arctan(BigDecimal x, MathContext mc) {
		MathContext w = work(mc, BigDecimal.ONE);
		// atanSeries accepts only |x| <= 1, so larger arguments are reflected through 1/x.
		if (x.abs().compareTo(BigDecimal.ONE) > 0) {
			// atan(x) = ±pi/2 - atan(1/x)
			BigDecimal halfPi = pi(w).divide(TWO, w);
			BigDecimal a = atanSeries(BigDecimal.ONE.divide(x, w), w);
			// Example: x = -2 gives a = atan(-0.5) = -0.4636, and -1.5708 + 0.4636 = -1.1071.
			return (x.signum() > 0 ? halfPi.subtract(a, w) : halfPi.negate().subtract(a, w)).round(mc);
		}
		return atanSeries(x, w).round(mc);
	}

	/**
	 * The angle of the point (x, y), from -pi to pi.
	 */
	public static BigDecimal arctan2(BigDecimal y, BigDecimal x, MathContext mc) {
		MathContext w = work(mc, BigDecimal.ONE);
		if (x.signum() == 0) {
			if (y.signum() == 0) {
				// atan2(0, 0) is taken as 0.
				return BigDecimal.ZERO;
			}
			BigDecimal halfPi = pi(w).divide(TWO, w);
			return (y.signum() > 0 ? halfPi : halfPi.negate()).round(mc);
		}
		BigDecimal a = arctan(y.divide(x, w), w);
		if (x.signum() < 0) {
			// Example: (x, y) = (-1, 1) gives -pi/4 + pi = 3pi/4; y = 0 with x < 0 gives +pi, so
			// the result lies in (-pi, pi].
			a = y.signum() < 0 ? a.subtract(pi(w), w) : a.add(pi(w), w);
		}
		return a.round(mc);
	}

	/**
	 * The natural logarithm: x = m * 10^k with 0.1 <= m < 1, m is brought near 1 by square roots,
	 * and ln(m) is taken by the series 2 * atanh((m - 1) / (m + 1)).
	 */
	public static BigDecimal ln(BigDecimal x, MathContext mc) {
		if (x.signum() <= 0) {
			throw new ArithmeticException("Logarithm of a non-positive number");
		}
		MathContext w = new MathContext(mc.getPrecision() + 20);
		// k counts the digits before the point: 123.45 gives k = 3 and m = 0.12345; 0.005 gives k
		// = -2 and m = 0.5.
		int k = x.precision() - x.scale();
		BigDecimal m = x.movePointLeft(k);
		BigDecimal result = lnNearOne(m, w);
		if (k != 0) {
			// ln 10 = -ln 0.1, because lnNearOne accepts 0.1 but not 10.
			BigDecimal ln10 = lnNearOne(new BigDecimal("0.1"), w).negate();
			result = result.add(ln10.multiply(BigDecimal.valueOf(k), w), w);
		}
		return result.round(mc);
	}

	public static BigDecimal factorial(int n, MathContext mc) {
		if (n < 0) {
			throw new ArithmeticException("Factorial of a negative number");
		}
		BigInteger f = BigInteger.ONE;
		for (int i = 2; i <= n; i++) {
			// Exact BigInteger product, rounded only at the end; the thread is checked once per
			// factor.
			checkThread();
			f = f.multiply(BigInteger.valueOf(i));
		}
		return new BigDecimal(f).round(mc);
	}

	/**
	 * e^x: e^n for the integer part times the series for the fraction.
	 */
	static BigDecimal exp(BigDecimal x, MathContext mc) {
		// toBigInteger truncates toward zero, so the fraction carries the sign of x: -2.5 gives n
		// = -2 and f = -0.5.
		BigInteger n = x.toBigInteger();
		// One more digit for each digit of n, since e^n can have that many integer digits: n =
		// 1000 adds 4.
		MathContext w = new MathContext(mc.getPrecision() + 10 + n.abs().toString().length());
		BigDecimal f = x.subtract(new BigDecimal(n));
		BigDecimal term = BigDecimal.ONE;
		BigDecimal sum = BigDecimal.ONE;
		for (int i = 1; !negligible(term, sum, w); i++) {
			checkThread();
			term = term.multiply(f, w).divide(BigDecimal.valueOf(i), w);
			sum = sum.add(term, w);
		}
		if (n.signum() != 0) {
			// BigDecimal.pow(int, MathContext) takes negative n; intValueExact throws
			// ArithmeticException when n is outside the int range.
			sum = sum.multiply(e(w).pow(n.intValueExact(), w), w);
		}
		return sum.round(mc);
	}

	/**
	 * base^exponent for a positive base, as e^(exponent * ln(base)).
	 */
	static BigDecimal pow(BigDecimal base, BigDecimal exponent, MathContext mc) {
		// 0^positive is 0; any other zero or negative base reaches ln, which throws.
		if (base.signum() == 0 && exponent.signum() > 0) {
			return BigDecimal.ZERO;
		}
		MathContext w = new MathContext(mc.getPrecision() + 10);
		BigDecimal y = exponent.multiply(ln(base, w), w);
		return exp(y, new MathContext(mc.getPrecision() + Math.max(0, y.precision() - y.scale()))).round(mc);
	}

	private static BigDecimal pi(MathContext mc) {
		// Up to 1100 digits the cached constant is rounded; above that it is computed again on
		// every call.
		if (mc.getPrecision() <= CONSTANT_DIGITS) {
			return PI.round(mc);
		}
		return computePi(mc.getPrecision());
	}

	private static BigDecimal e(MathContext mc) {
		if (mc.getPrecision() <= CONSTANT_DIGITS) {
			return E.round(mc);
		}
		return computeE(mc.getPrecision());
	}

	/** pi = 16 atan(1/5) - 4 atan(1/239) */
	private static BigDecimal computePi(int digits) {
		MathContext w = new MathContext(digits + 10);
		BigDecimal a = atanSeries(BigDecimal.ONE.divide(BigDecimal.valueOf(5), w), w);
		BigDecimal b = atanSeries(BigDecimal.ONE.divide(BigDecimal.valueOf(239), w), w);
		// Multiplications by 16 and 4 are exact; only the final result is rounded.
		return a.multiply(BigDecimal.valueOf(16)).subtract(b.multiply(BigDecimal.valueOf(4))).round(new MathContext(digits));
	}

	/** e = 1 + 1/1! + 1/2! + ... */
	private static BigDecimal computeE(int digits) {
		MathContext w = new MathContext(digits + 10);
		BigDecimal term = BigDecimal.ONE;
		BigDecimal sum = BigDecimal.ONE;
		// No checkThread here either, since this also runs in the class initializer, for E.
		for (int i = 1; !negligible(term, sum, w); i++) {
			term = term.divide(BigDecimal.valueOf(i), w);
			sum = sum.add(term, w);
		}
		return sum.round(new MathContext(digits));
	}

	/**
	 * atan(x) for |x| <= 1. The argument is halved with atan(x) = 2 atan(x / (1 + sqrt(1 + x^2)))
	 * until it is small, then the series x - x^3/3 + x^5/5 - ... is summed.
	 */
	private static BigDecimal atanSeries(BigDecimal x, MathContext w) {
		int doublings = 0;
		BigDecimal small = new BigDecimal("0.01");
		// Example: x = 1 needs 7 halvings to fall to about 0.0061, and the sum is then multiplied
		// by 2^7 = 128.
		while (x.abs().compareTo(small) > 0) {
			x = x.divide(BigDecimal.ONE.add(BigDecimal.ONE.add(x.multiply(x, w)).sqrt(w)), w);
			doublings++;
		}
		BigDecimal x2 = x.multiply(x, w).negate();
		BigDecimal power = x;
		BigDecimal sum = x;
		// no checkThread here: this also runs in the class initializer, for PI
		for (int n = 3; !negligible(power, sum, w); n += 2) {
			power = power.multiply(x2, w);
			sum = sum.add(power.divide(BigDecimal.valueOf(n), w), w);
		}
		return sum.multiply(TWO.pow(doublings));
	}

	/**
	 * ln(m) for 0.1 <= m < 10: square roots bring m within 0.01 of 1, each doubling the
	 * logarithm, and 2 atanh(z) with z = (m - 1) / (m + 1) is summed.
	 */
	private static BigDecimal lnNearOne(BigDecimal m, MathContext w) {
		int roots = 0;
		BigDecimal near = new BigDecimal("0.01");
		// Example: m = 0.5 takes 7 square roots to reach about 0.99459, and the sum is multiplied
		// by 2^(7+1) = 256.
		while (m.subtract(BigDecimal.ONE).abs().compareTo(near) > 0) {
			m = m.sqrt(w);
			roots++;
		}
		BigDecimal z = m.subtract(BigDecimal.ONE).divide(m.add(BigDecimal.ONE), w);
		BigDecimal z2 = z.multiply(z, w);
		BigDecimal power = z;
		BigDecimal sum = z;
		for (int n = 3; !negligible(power, sum, w); n += 2) {
			checkThread();
			power = power.multiply(z2, w);
			sum = sum.add(power.divide(BigDecimal.valueOf(n), w), w);
		}
		return sum.multiply(TWO.pow(roots + 1));
	}

	/**
	 * Working precision: mc plus guard digits, plus the integer digits of x that are lost when x is
	 * reduced by multiples of 2 pi.
	 */
	private static MathContext work(MathContext mc, BigDecimal x) {
		return new MathContext(mc.getPrecision() + 10 + Math.max(0, x.precision() - x.scale()));
	}

	/** x reduced into [-pi, pi]. */
	private static BigDecimal reduce(BigDecimal x, MathContext w) {
		BigDecimal pi = pi(w);
		BigDecimal twoPi = pi.multiply(TWO);
		if (x.abs().compareTo(pi) <= 0) {
			return x;
		}
		// turns is the nearest whole number: x = 10 gives 10 / 6.283 = 1.59, rounded to 2, and 10
		// - 12.566 = -2.566.
		BigDecimal turns = x.divide(twoPi, 0, RoundingMode.HALF_EVEN);
		return x.subtract(twoPi.multiply(turns), w);
	}

	/** Whether a series term no longer changes the sum at precision w. */
	private static boolean negligible(BigDecimal term, BigDecimal sum, MathContext w) {
		// Stops once |term| <= |sum| * 10^-p; for p = 60 and a sum near 1 that is a term of 1e-60
		// or less.
		return term.signum() == 0 || term.abs().compareTo(sum.abs().movePointLeft(w.getPrecision())) <= 0;
	}
}
