/*
 * Spinner model holding a BigDecimal that may be null, with optional bounds (null means unbounded)
 * and a fixed step. Next and previous values step from the current number and stop at the bounds:
 * 9.5 with step 1 and maximum 10 gives 10. With no number, both return the "-" placeholder. Values
 * are compared with compareTo, so 2.0 replacing 2.00 changes nothing and fires no event.
 */
package soltevan.calculator.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.SpinnerNumberModel;

public class SpinnerBigDecimalModel extends SpinnerNumberModel {

	private static final long serialVersionUID = 1L;

	private BigDecimal num = BigDecimal.ZERO;
	
	/**
	 * Placeholder that getNextValue and getPreviousValue return while num is null.
	 */
	private final String nullValue = "-";
	private final BigDecimal minimum;
	private final BigDecimal maximum;
	
	private BigDecimal step = BigDecimal.ONE;
	
	/**
	 * When set, setValue rounds after clamping with HALF_DOWN: 2.5 becomes 2 and 2.51 becomes 3.
	 */
	private boolean isInteger = false;
	
	public SpinnerBigDecimalModel(BigDecimal num, BigDecimal minimum, BigDecimal maximum, BigDecimal step) {
		super();
		this.num = num;
		this.minimum = minimum;
		this.maximum = maximum;
		this.step = step;
	}

	@Override
	public Object getNextValue() {
		if(num == null)
			return nullValue;
		BigDecimal ans = num.add(this.step);
		if(maximum != null && ans.compareTo(maximum) > 0)
			return maximum;
		return ans;
	}

	@Override
	public Object getPreviousValue() {
		if (num == null)
			return nullValue;
    BigDecimal ans = (num).subtract(this.step);
    if (minimum != null && ans.compareTo(minimum) < 0)
      return minimum;
    return ans;
  }

	@Override
	public Object getValue() {
		return num;
	}

	@Override
	public void setValue(Object value) {
		BigDecimal b;
		// Any value that is not a BigDecimal, including another Number type or the placeholder
		// string, is treated as null.
		if (value instanceof java.math.BigDecimal)
		{
			b = (java.math.BigDecimal)value;
		}
		else
		{
			b = null;
		}
		// A null value fires an event only when a number was set; a number replacing null is kept
		// in the bounds as any other.
		if (b == null)
		{
			if(b != num)
			{
				num = b;
				fireStateChanged();
			}
		}
		else if (num == null || b.compareTo(num) != 0)
		{
			num = b;

			if (maximum != null && num.compareTo(maximum) > 0)
			{
				num = maximum;
			}
			else if (minimum != null && num.compareTo(minimum) < 0)
			{
				num = minimum;				
			}
			
			if(isInteger)
				num = num.setScale(0, RoundingMode.HALF_DOWN);
			fireStateChanged();
		}
	}

	@Override
	public BigDecimal getMinimum() {
		return minimum;
	}

	@Override
	public BigDecimal getMaximum() {
		return maximum;
	}
	
	public void setInteger(boolean isInteger)
	{
		this.isInteger = isInteger;
	}
	
	public BigDecimal getStep()
	{
		return step;
	}
	
}
