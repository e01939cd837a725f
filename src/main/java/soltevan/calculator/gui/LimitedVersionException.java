package soltevan.calculator.gui;

/**
 * Thrown when the edition in use does not allow the action, for example one more expression than
 * the Free Edition keeps.
 */
public class LimitedVersionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * No message or cause is set.
	 */
	public LimitedVersionException() {
		super();
	}
}
