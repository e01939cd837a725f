package soltevan.calculator.gui.event;

import java.util.EventObject;

/**
 * Tells a DialogListener that a panel acted; the command says what happened, and its meaning is
 * defined by the panel that fires it (for example its EVENT_* constants).
 */
public class DialogEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int command;

	/**
	 * Command 0 is for events that carry no command.
	 */
	public DialogEvent(Object source) {
		this(source, 0);
	}

	public DialogEvent(Object source, int command) {
		super(source);
		this.command = command;
	}

	public int getCommand() {
		return command;
	}
}
