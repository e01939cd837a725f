package soltevan.calculator.gui.event;

import java.util.EventListener;

/**
 * Listener of the panels kept in an EventListenerList; some panels pass a null event.
 */
public interface DialogListener extends EventListener {
	/**
	 * e may be null, so check it before use.
	 */
	public void dialogEventOccurred(DialogEvent e);
}
