/*
 * Implements MathLib over Num. Arithmetic and transcendental calls delegate to Num methods or
 * BigMath with the MathContext read from Config on every call, so a precision change affects later
 * operations without rebuilding the library. BigDecimal results are wrapped back into Num.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;

import soltevan.calculator.util.Config;

public class FractionMathLib implements MathLib<Num> {
    /**
     * Shared constants, so zero(), one() and ten() return the same instance every time.
     */
    private final Num zero = new Num(BigDecimal.ZERO);
    private final Num one = new Num(BigDecimal.ONE);
    private final Num ten = new Num(BigDecimal.TEN);

    @Override
    public Num zero() {
	return zero;
    }

    @Override
    public Num one() {
	return one;
    }

    @Override
    public Num ten() {
	return ten;
    }

    /**
     * The double's exact binary expansion is rounded to the configured context, so 0.1 can yield
     * 0.1000…0555… rather than 0.1 when precision is high enough.
     */
    @Override
    public Num createNumber(final double num) {
	return new Num(new BigDecimal(num, Config.getInstance().getMathContext()));
    }

    @Override
    public Num createNumber(final String num) {
	return new Num(new BigDecimal(num, Config.getInstance().getMathContext()));
    }

    /**
     * Wraps the value without rounding it to the configured context.
     */
    @Override
    public Num createNumber(final BigDecimal num) {
	return new Num(num);
    }

    @Override
    public Num add(final Num a, final Num b) {
	return a.add(b, Config.getInstance().getMathContext());
    }

    @Override
    public Num subtract(final Num a, final Num b) {
	return a.subtract(b, Config.getInstance().getMathContext());
    }

    @Override
    public Num multiply(final Num a, final Num b) {
	return a.multiply(b, Config.getInstance().getMathContext());
    }

    @Override
    public Num divide(final Num a, final Num b) {
	return a.divide(b, Config.getInstance().getMathContext());
    }

    @Override
    public Num pow(final Num a, final Num b) {
	return a.pow(b, Config.getInstance().getMathContext());
    }

    /**
     * Computes e^a with pow; a null argument is treated as an exponent of one, giving e.
     */
    @Override
    public Num exp(final Num a) {
        if (a == null) {
            return pow(new Num(BigMath.E), Num.ONE);
        }
        return pow(new Num(BigMath.E), a);
    }

    /**
     * Computed as a^(1/2), so its accuracy follows divide and pow under the current context.
     */
    @Override
    public Num sqrt(final Num a) {
        return pow(a, divide(new Num(BigMath.ONE), new Num(BigMath.TWO)));
    }

    /**
     * Computed as a^(1/n); e.g. root(8, 3) is 8 raised to the rounded 0.333….
     */
    @Override
    public Num root(final Num a, final Num n) {
        return pow(a, divide(new Num(BigMath.ONE), n));
    }

    @Override
    public Num sin(final Num a) {
	return createNumber(BigMath.sin(a.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num cos(final Num a) {
	return createNumber(BigMath.cos(a.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num tan(final Num a) {
	return createNumber(BigMath.tan(a.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num sinh(final Num a) {
	return Num.ZERO;
    }

    @Override
    public Num cosh(final Num a) {
	return Num.ZERO;
    }

    @Override
    public Num tanh(final Num a) {
	return Num.ZERO;

    }

    @Override
    public Num asin(final Num a) {
	return createNumber(BigMath.arcsin(a.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num acos(final Num a) {
	return createNumber(BigMath.arccos(a.toBigDecimal(), Config.getInstance().getMathContext()));

    }

    @Override
    public Num atan(final Num a) {
	return createNumber(BigMath.arctan(a.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num atan2(final Num y, final Num x) {
	return createNumber(BigMath.arctan2(y.toBigDecimal(), x.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num log(final Num a) {
	return createNumber(BigMath.ln(a.toBigDecimal(), Config.getInstance().getMathContext()));
    }

    @Override
    public Num log(final Num n, final Num a) {
	return Num.ZERO;
    }

    /**
     * Values are compared with BigDecimal.compareTo, so 2.0 and 2 tie, and a tie returns b, as in
     * max.
     */
    @Override
    public Num min(final Num a, final Num b) {
	if (a.toBigDecimal().compareTo(b.toBigDecimal()) < 0) {
	    return a;
	} else {
	    return b;
	}
    }

    @Override
    public Num max(final Num a, final Num b) {
	if (a.toBigDecimal().compareTo(b.toBigDecimal()) > 0) {
	    return a;
	} else {
	    return b;
	}
    }

    @Override
    public Num abs(final Num a) {
	return a.abs(Config.getInstance().getMathContext());
    }

    /**
     * Multiplying by -1 under the context also rounds the result to the configured precision.
     */
    @Override
    public Num neg(final Num a) {
	return multiply(a, createNumber("-1"));
    }

    @Override
    public Num ceiling(final Num a) {
	return a;
    }

    @Override
    public Num floor(final Num a) {
	return a;
    }

    /**
     * toBigInteger truncates toward zero: -2.7 gives -2 and 2.7 gives 2.
     */
    @Override
    public Num integer(final Num a) {
	return new Num(new BigDecimal(a.toBigDecimal().toBigInteger()));
    }

    @Override
    public Num round(final Num a) {
	return a;
    }

    /**
     * Result is -1, 0 or 1 from the BigDecimal sign.
     */
    @Override
    public Num signum(final Num a) {
	return new Num(new BigDecimal(a.toBigDecimal().signum()));
    }

    /**
     * Takes the double's exact expansion without rounding to the configured context.
     */
    @Override
    public Num random() {
        return new Num(new BigDecimal(Math.random()));
    }

    @Override
    public Num pi() {
	return createNumber(BigMath.PI);
    }

    @Override
    public int compare(final Num n1, final Num n2) {
	return n1.toBigDecimal().compareTo(n2.toBigDecimal());
    }

    @Override
    public String toString(final Number n) {
	return n.toString();
    }

    @Override
    public Num toRadix(final Number n, final int radix) {
	return (Num)n;
    }

    /**
     * The argument passes through n.intValue() first, so a fractional value is reduced to that int
     * before BigMath computes the factorial.
     */
    @Override
    public Num factorial(final Num n) {
        return new Num(BigMath.factorial(n.intValue(), Config.getInstance().getMathContext()));
    }

    @Override
    public BigDecimal toBigDecimal(Num n) {
        return n.toBigDecimal();
    }

    @Override
    public Num fixPrecision(Num n) {
        return n;
    }
}
