package soltevan.calculator.math;

/**
 * Unchecked exception with no added fields or messages of its own.
 */
public class CancelException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
