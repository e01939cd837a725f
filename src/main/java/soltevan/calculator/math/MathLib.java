/*
 * Declares the arithmetic the calculator needs over one numeric type T, so evaluation code can be
 * written once against this interface whatever number representation an implementation uses.
 * Values enter through the createNumber overloads or the zero, one, ten and pi constants, pass
 * through the operations, and leave through toBigDecimal, toString or toRadix.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;

public interface MathLib<T extends Number> {

	public T zero();
	
	public T one();
	
	public T ten();

	public T createNumber(double value);

	public T createNumber(String value);
	
	public T createNumber(BigDecimal value);
	
	public T add(T value1, T value2);

	public T subtract(T value1, T value2);

	public T multiply(T value1, T value2);

	public T divide(T value1, T value2);

	public T pow(T value1, T value2);
	
	public T exp(T value1);
	
	public T sqrt(T value1);
	
	public T root(T value1, T value2);

	public T sin(T value1);
	
	public T cos(T value1);

	public T tan(T value1);

	public T sinh(T value1);
	
	public T cosh(T value1);

	public T tanh(T value1);

	public T asin(T value1);
	
	public T acos(T value1);

	public T atan(T value1);

	public T atan2(T value1, T value2);
	
	public T log(T value1);

	public T log(T value1, T value2);

	public T min(T value1, T value2);

	public T max(T value1, T value2);

	public T abs(T value);

	public T neg(T value);

	public T ceiling(T value);

	public T floor(T value);
	
	public T integer(T value);
	
	public T round(T value);
	
	public T signum(T value);

	public T random();

	public T pi();

	/**
	 * @see java.math.BigDecimal#compareTo(BigDecimal)
	 */
	public int compare(T value1, T value2);

	/**
	 * Accepts any Number rather than only T, as toRadix below also does, so values of other
	 * numeric types can be formatted or converted.
	 */
	public String toString(Number value);

	public T toRadix(Number value, int radix);

	public T factorial(T value);

	public BigDecimal toBigDecimal(T value);

	public T fixPrecision(T value);

}
