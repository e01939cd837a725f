package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Map;

/**
 * Using the composite pattern to make math easier...
 */
public abstract class Node {

	protected String equationStr;
	
	/** flag if there was an error parsing this node */
	protected boolean error = false;
	/** if the value should be negated */
	protected boolean negate = false;
	/** if the value is a percentage */
	protected boolean percentage = false;

	/**
	 * Nodes can have user specified function in them (and each function can have a sub-function)
	 */
	protected ArrayList<MathExpression> function = null;

	public Node(String equationStr) {
		this.equationStr = equationStr;
		this.negate = false;
		this.percentage = false;
	}
	
	public Node(String equationStr, boolean negate, boolean percentage) {
		this.equationStr = equationStr;
		this.negate = negate;
		this.percentage = percentage;
	}

	/**
	 * Recursively compute the result of the evaluate expression
	 */
	public abstract BigDecimal evaluateBig(Map<String, Number> evalVariables, Map<String, Number> findVar,
			Map<String, ArrayList<MathExpression>> functionTable, MathContext mathContext);
			
	/**
	 * @return true if the evaluate equation is a composite node
	 */
	public abstract boolean isGroup();
	
	/**
	 * 
	 * @return true if the evaluate equation is a single node
	 */
	public abstract boolean isLeaf();
	
	public String getEquationStr() {
		return equationStr;
	}

	public void setEquationStr(String equationStr) {
		this.equationStr = equationStr;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isNegate() {
		return negate;
	}

	public void setNegate(boolean negate) {
		this.negate = negate;
	}

	public boolean isPercentage() {
		return percentage;
	}

	public void setPercentage(boolean percentage) {
		this.percentage = percentage;
	}

	public ArrayList<MathExpression> getFunction() {
		return function;
	}

	public void setFunction(ArrayList<MathExpression> function) {
		this.function = function;
	}
}
