/*
 * Unchecked exception for a result that cannot be produced; FunctionManager catches it during
 * evaluation and leaves the shown result as n/a.
 */
package soltevan.calculator.math;

public class NAResultException extends RuntimeException {

	private static final long serialVersionUID = 1L;

    public NAResultException () {
    	super();
    }

    public NAResultException (String string) {
    	super(string);
    }
    
    public NAResultException (Throwable t) {
    	super(t);
    }
    
    public NAResultException (String string, Throwable t) {
    	super(string, t);
    }
    
}
