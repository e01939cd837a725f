package soltevan.calculator.gui;

/**
 * Checked exception with no added fields or messages of its own.
 */
public class CancelException extends Exception {

    private static final long serialVersionUID = 1L;
}
