/*
 * Receives each new value and its finalized flag from number controls.
 */
package soltevan.calculator.gui.event;

import java.util.EventListener;

public interface ValueChangeListener extends EventListener {
	public void valueChanged(ValueChangeEvent e);
}
