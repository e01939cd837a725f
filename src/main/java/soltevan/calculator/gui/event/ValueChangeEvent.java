package soltevan.calculator.gui.event;

import java.math.BigDecimal;
import java.util.EventObject;

/**
 * A new value of a number control; finalized is false while the user is still dragging, so
 * listeners can put off heavy work until the last value.
 */
public class ValueChangeEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final BigDecimal value;
	private final boolean finalized;

	public ValueChangeEvent(Object source, BigDecimal value, boolean finalized) {
		super(source);
		// value may be null; UpDownText passes its model's value as it is.
		this.value = value;
		this.finalized = finalized;
	}

	public BigDecimal getValue() {
		return value;
	}

	public boolean isFinalized() {
		return finalized;
	}
}
