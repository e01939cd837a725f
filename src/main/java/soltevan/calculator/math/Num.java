package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import soltevan.calculator.util.Config;

/**
 * An exact fraction p/q in lowest terms with q > 0. Arithmetic is exact; only a power with a
 * fractional exponent that has no exact root is rounded to the MathContext.
 */
public class Num extends Number {

	private static final long serialVersionUID = 1L;

	/**
	 * Zero strips to scale 0, so it is 0/1.
	 */
	public static final Num ZERO = new Num(BigDecimal.ZERO);
	public static final Num ONE = new Num(BigDecimal.ONE);

	private final BigInteger numerator;
	private final BigInteger denominator;

	public Num(BigDecimal value) {
		// p / 10^s can only be reduced by factors 2 and 5, which is much quicker than a gcd
		BigDecimal v = value.stripTrailingZeros();
		BigInteger n = v.unscaledValue();
		int s = v.scale();
		// An integer: 1.2E+3 has unscaled value 12 and scale -2, giving 1200/1.
		if (s <= 0) {
			this.numerator = n.multiply(BigInteger.TEN.pow(-s));
			this.denominator = BigInteger.ONE;
			return;
		}
		// 0.25 is 25 / 10^2: no twos, two fives, so 1 / (2^2 * 5^0) = 1/4. 0.04 gives 1/25.
		int twos = Math.min(s, n.getLowestSetBit());
		int fives = 0;
		BigInteger five = BigInteger.valueOf(5);
		while (fives < s) {
			BigInteger[] qr = n.divideAndRemainder(five);
			if (qr[1].signum() != 0) {
				break;
			}
			n = qr[0];
			fives++;
		}
		this.numerator = n.shiftRight(twos);
		this.denominator = BigInteger.ONE.shiftLeft(s - twos).multiply(five.pow(s - fives));
	}

	/**
	 * Reduces numerator / denominator to lowest terms.
	 */
	private Num(BigInteger numerator, BigInteger denominator) {
		// gcd(0, d) is d, so a zero numerator always becomes 0/1.
		this(numerator, denominator, numerator.gcd(denominator));
	}

	private Num(BigInteger numerator, BigInteger denominator, BigInteger gcd) {
		if (denominator.signum() == 0) {
			throw new ArithmeticException("Division by zero");
		}
		// Dividing by a negative gcd flips both signs, keeping q > 0.
		if (denominator.signum() < 0) {
			gcd = gcd.negate();
		}
		if (!gcd.equals(BigInteger.ONE)) {
			numerator = numerator.divide(gcd);
			denominator = denominator.divide(gcd);
		}
		this.numerator = numerator;
		this.denominator = denominator;
	}

	public Num add(Num b, MathContext mc) {
		// Exact; mc is not used.
		return new Num(numerator.multiply(b.denominator).add(b.numerator.multiply(denominator)),
				denominator.multiply(b.denominator));
	}

	public Num subtract(Num b, MathContext mc) {
		return new Num(numerator.multiply(b.denominator).subtract(b.numerator.multiply(denominator)),
				denominator.multiply(b.denominator));
	}

	public Num multiply(Num b, MathContext mc) {
		return product(numerator, denominator, b.numerator, b.denominator);
	}

	public Num divide(Num b, MathContext mc) {
		if (b.numerator.signum() == 0) {
			throw new ArithmeticException("Division by zero");
		}
		// A negative divisor puts its sign in the denominator; the constructor flips it back.
		return product(numerator, denominator, b.denominator, b.numerator);
	}

	/**
	 * (n1 / d1) * (n2 / d2) of two reduced fractions, reduced crosswise: two gcds of one factor
	 * each are much quicker than one gcd of the products.
	 */
	private static Num product(BigInteger n1, BigInteger d1, BigInteger n2, BigInteger d2) {
		BigInteger g1 = n1.gcd(d2);
		BigInteger g2 = n2.gcd(d1);
		if (g1.signum() != 0 && !g1.equals(BigInteger.ONE)) {
			n1 = n1.divide(g1);
			d2 = d2.divide(g1);
		}
		if (g2.signum() != 0 && !g2.equals(BigInteger.ONE)) {
			n2 = n2.divide(g2);
			d1 = d1.divide(g2);
		}
		// Factors reduced crosswise give a product already in lowest terms.
		return new Num(n1.multiply(n2), d1.multiply(d2), BigInteger.ONE);
	}

	/**
	 * An integer exponent is exact. For a fractional exponent p/q, the q-th root is exact when the
	 * numerator and denominator are q-th powers; otherwise the result is rounded to mc. A negative
	 * base has a real result only when q is odd.
	 */
	public Num pow(Num e, MathContext mc) {
		// The exponent fits in an int. A negative one inverts the fraction, so 0 to a negative
		// power throws "Division by zero".
		if (e.denominator.equals(BigInteger.ONE) && e.numerator.bitLength() < 32) {
			int n = e.numerator.intValue();
			if (n >= 0) {
				return new Num(numerator.pow(n), denominator.pow(n), BigInteger.ONE);
			}
			return new Num(denominator.pow(-n), numerator.pow(-n), BigInteger.ONE);
		}
		if (signum() < 0) {
			// An even q has no real root. An odd numerator keeps the sign: (-8)^(1/3) is -2,
			// (-8)^(2/3) is 4.
			if (!e.denominator.testBit(0)) {
				throw new ArithmeticException("Power of a negative number has no real result");
			}
			Num r = negate().pow(e, mc);
			return e.numerator.testBit(0) ? r.negate() : r;
		}
		// Exact roots are tried only for q < 1024.
		if (e.denominator.bitLength() < 11) {
			int q = e.denominator.intValue();
			BigInteger p = root(numerator, q);
			BigInteger r = root(denominator, q);
			// (4/9)^(3/2): roots 2 and 3, then (2/3)^3 = 8/27.
			if (p.pow(q).equals(numerator) && r.pow(q).equals(denominator)) {
				return new Num(p, r, BigInteger.ONE).pow(new Num(e.numerator, BigInteger.ONE, BigInteger.ONE), mc);
			}
		}
		// Ten guard digits for the conversions; the result is rounded to mc and then held as an
		// exact fraction.
		MathContext w = new MathContext(mc.getPrecision() + 10);
		return new Num(BigMath.pow(toBigDecimal(w), e.toBigDecimal(w), mc));
	}

	public Num abs(MathContext mc) {
		return signum() < 0 ? negate() : this;
	}

	/**
	 * The value rounded to the configured MathContext.
	 */
	public BigDecimal toBigDecimal() {
		return toBigDecimal(Config.getInstance().getMathContext());
	}

	private BigDecimal toBigDecimal(MathContext mc) {
		return new BigDecimal(numerator).divide(new BigDecimal(denominator), mc);
	}

	private int signum() {
		return numerator.signum();
	}

	private Num negate() {
		return new Num(numerator.negate(), denominator, BigInteger.ONE);
	}

	/** The q-th root of n >= 0, rounded down (Newton's method from above). */
	private static BigInteger root(BigInteger n, int q) {
		if (n.signum() == 0) {
			return n;
		}
		BigInteger k = BigInteger.valueOf(q);
		// The start 2^(bitLength/q + 1) is above the root, so the steps decrease until they stop
		// doing so.
		BigInteger x = BigInteger.ONE.shiftLeft(n.bitLength() / q + 1);
		while (true) {
			BigInteger y = x.multiply(k.subtract(BigInteger.ONE)).add(n.divide(x.pow(q - 1))).divide(k);
			if (y.compareTo(x) >= 0) {
				return x;
			}
			x = y;
		}
	}

	@Override
	public int intValue() {
		// Truncates toward zero: -7/2 gives -3.
		return numerator.divide(denominator).intValue();
	}

	@Override
	public long longValue() {
		return numerator.divide(denominator).longValue();
	}

	@Override
	public float floatValue() {
		return (float) doubleValue();
	}

	@Override
	public double doubleValue() {
		return toBigDecimal(MathContext.DECIMAL64).doubleValue();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Num)) {
			return false;
		}
		Num n = (Num) o;
		// Lowest terms with q > 0 make the form unique, so equal fields mean equal values.
		return numerator.equals(n.numerator) && denominator.equals(n.denominator);
	}

	@Override
	public int hashCode() {
		return 31 * numerator.hashCode() + denominator.hashCode();
	}

	/**
	 * "p/q", or the integer alone.
	 */
	@Override
	public String toString() {
		if (denominator.equals(BigInteger.ONE)) {
			return numerator.toString();
		}
		return numerator + "/" + denominator;
	}
}
