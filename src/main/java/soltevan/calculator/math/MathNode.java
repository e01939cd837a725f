package soltevan.calculator.math;

import java.util.ArrayList;

/**
 * Using the composite pattern to make math easier!
 * 
 * This is used to represent a single evaluate equation as well as what functions it uses in the equation.
 */
public class MathNode {

	private final String equationStr;
	/** if the value should be negated */
	private boolean negate;
	/** if the value is a percentage */
	private boolean percentage;
	/** if this is a factorial */
	private boolean factorial;
	
	/** children nodes of the composite */
	private final ArrayList<MathNode> children;
	/** operators paired with the children */
	private ArrayList<Byte> operators;

	/**
	 * Holds a numeric value for a leaf; null when the node gets its value from its children or
	 * equationStr.
	 */
	private final Number value;

	/**
	 * Every function can have a user specified function in it
	 */
	private FuncInfo functions;

	public MathNode(String equationStr) {
		this(equationStr, false, false, false);
	}

	public MathNode(String equationStr, boolean negate, boolean percentage, boolean factorial) {
		this(equationStr, negate, percentage, factorial, null);
	}

	/**
	 * 
	 * @param equationStr
	 * @param negate if true, negate the value
	 * @param percentage if true, the value is a percentage
	 */
	public MathNode(String equationStr, boolean negate, boolean percentage, boolean factorial, Number value) {
		this.children = new ArrayList<MathNode>(3);
		this.operators = null;
		this.value = value;
		this.functions = null;
		this.equationStr = equationStr;
		this.negate = negate;
		this.percentage = percentage;
		this.factorial = factorial;
	}

	public String getEquationStr() {
		return equationStr;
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

	public FuncInfo getFunctions() {
		return functions;
	}

	public void setFunctions(FuncInfo functions) {
		this.functions = functions;
	}

	/**
	 * Operators are created on first add, so getOperators() is null for a node with no children
	 * while getChildren() is empty.
	 */
	public void addChild(MathNode child, Byte operator) {
		if (this.operators == null) {
			this.operators = new ArrayList<Byte>(3);
		}
		this.children.add(child);
		this.operators.add(operator);
	}
	
	@Override
	public String toString() {
		return equationStr;
	}

	public boolean isFactorial() {
		return factorial;
	}

	public ArrayList<MathNode> getChildren() {
		return children;
	}

	public Number getValue() {
		return value;
	}

	public ArrayList<Byte> getOperators() {
		return operators;
	}

	public void setPercentage(boolean percentage) {
		this.percentage = percentage;
	}

	public void setFactorial(boolean factorial) {
		this.factorial = factorial;
	}
	
}
