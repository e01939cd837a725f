/*
 * Unbounded spinner model over a BigDecimal that steps by one; it does not use the bounds or step
 * kept by SpinnerNumberModel.
 */
package soltevan.calculator.gui;

import java.math.BigDecimal;

import javax.swing.SpinnerNumberModel;

public class SpinnerModel extends SpinnerNumberModel {

	private static final long serialVersionUID = 1L;

	BigDecimal value = BigDecimal.ZERO;

	@Override
	public Object getNextValue() {
		return value.add(BigDecimal.ONE);
	}

	@Override
	public Object getPreviousValue() {
		return value.subtract(BigDecimal.ONE);
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
			// Anything other than a BigDecimal or null throws ClassCastException; every call fires
			// a change event, even for an equal value.
			this.value = (java.math.BigDecimal)value;
		fireStateChanged();
	}

}
