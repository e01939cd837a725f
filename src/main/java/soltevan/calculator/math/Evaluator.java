/*
 * Evaluates parsed expression trees to numbers of a pluggable type, handing all arithmetic to a
 * MathLib and keeping named variables and function definitions in two maps. The public evaluate
 * first resolves every user-function call reachable from the tree with an explicit stack, caching
 * each call's result in its FuncInfo keyed by parameter values. Only then does it walk the tree
 * recursively, and there a function node just reads that cache. Trigonometric built-ins convert
 * between the configured angle unit and radians on the way in and out.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;

public class Evaluator<T extends Number> {
    public static final int ANGLE_RADIAN = 1;
    public static final int ANGLE_DEGREE = 2;
    public static final int ANGLE_GRADIAN = 3;

    /**
     * Process-wide evaluator reached through setInstance/getInstance; evaluate reads it when
     * clearing caches under low memory, so it must be set before that path can run.
     */
    private static Evaluator<? extends Number> instance;

    public static void setInstance(final Evaluator<? extends Number> instance) {
        Evaluator.instance = instance;
    }

    public static Evaluator<? extends Number> getInstance() {
        return instance;
    }

    /**
     * Variable values by name; "~" receives each result evaluated with storeResult, and a
     * variable-defining expression also stores its result under its own name.
     */
    private final Map<String, T> varTable = new HashMap<>();
    /**
     * Function definitions keyed by string, filled by callers through getFuncTable; this class
     * only iterates the values to clear their caches.
     */
    private final Map<String, FuncInfo> funcTable = new HashMap<>();
    private final MathLib<T> math;

    public Map<String, T> getVarTable() {
	return varTable;
    }

    public Map<String, FuncInfo> getFuncTable() {
	return funcTable;
    }

    public Evaluator(final MathLib<T> math) {
	this.math = math;
    }

    /**
     * The raw double cast lets the operator switch pass plain Number values to the library,
     * relying on every Number reaching it being of type T at runtime.
     */
    @SuppressWarnings("unchecked")
    public MathLib<Number> getMath() {
	return (MathLib<Number>) (MathLib) math;
    }

    /**
     * Same evaluation and storing as evaluate, converted through the library's toBigDecimal.
     */
    public BigDecimal evaluateToBigDecimal(final MathExpression expr, final boolean storeResult) throws NAResultException {
        return math.toBigDecimal(evaluate(expr, storeResult));
    }

    /**
     * Order matters: evaluateAllFunctions must fill the function caches before the recursive walk,
     * because that walk takes function results only from the cache. A null result is returned
     * without being stored anywhere.
     */
    public T evaluate(final MathExpression expr, final boolean storeResult) throws NAResultException {
        // Estimated headroom is maximum minus allocated plus free; e.g. MaxMemory 1000, total 950,
        // free 30 gives 80, under the limit of 100, so every function cache is dropped and later
        // calls are recomputed.
        final long min = BigMath.MaxMemory / 10;
        if (BigMath.MaxMemory - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory() < min) {
            System.out.println("Freeing memory!");
            for (final FuncInfo f : Evaluator.getInstance().getFuncTable().values()) {
                f.clearCache();
            }
        }
        evaluateAllFunctions(expr.getExpression(), null);
        T result = math.fixPrecision(evaluate(expr.getExpression(), null));

	if (result != null) {
	    if (storeResult) {
		varTable.put("~", result);
	    }
	    if (expr.isVariable()) {
		varTable.put(expr.getName(), result);
	    }
	}
	return result;
    }

    /**
     * funcVar holds parameter values while inside a function body and is null at top level. After
     * the node's value is found, factorial, percentage and negation are applied in that order, so
     * a negated factorial node gives -(x!) and 50 marked as percentage and negated gives -0.5.
     */
    @SuppressWarnings("unchecked")
    private T evaluate(final MathNode node, final Map<String, T> funcVar) throws NAResultException {
	if (node == null) {
	    throw new NAResultException();
	}

	Number result = null;
	if (node.getChildren().size() == 0) {
	    if (node.getValue() != null) {
		result = node.getValue();
	    } else {
		// Lookup order: function parameters shadow variables, which shadow library entries. For a
		// library entry, the text after the first '=' is evaluated (the whole text if there is
		// none), and its result is not stored.
		if (funcVar != null) {
		    result = funcVar.get(node.getEquationStr());
		}
		if (result == null && varTable != null) {
		    result = varTable.get(node.getEquationStr());
		}
		if (result == null) {
		    final LibraryInfo lib = LibraryDB.getInstance().getFunction(node.getEquationStr());
		    if (lib != null) {
			result = evaluate(new MathExpression(lib.getFunctions().substring(lib.getFunctions().indexOf('=') + 1)), false);
		    }
		}
		if (result == null) {
		    throw new NAResultException("Missing value for '" + node.getEquationStr() + "' variable!");
		}
	    }
	} else {
	    // The first child is evaluated up front: with one child it is the unary argument, with
	    // several it seeds the running result.
	    final MathNode firstNode = node.getChildren().get(0);
	    final T value1 = evaluate(firstNode, funcVar);
	    result = value1;
	    if (node.getChildren().size() == 1) {
		// For a user call, the first parameter is bound to value1 and each further one to child i
		// of the first child. The lookup uses the cache filled by evaluateAllFunctions, so a miss
		// yields null.
		if (node.getFunctions() != null) {
		    final FuncInfo funcInfo = node.getFunctions();
		    final MathExpression eq = funcInfo.getFunctions().get(0);
		    final Map<String, T> funcParams = new HashMap<>();
		    funcParams.put(eq.getParamList().get(0), value1);
		    for (int i = 1; i < eq.getParamList().size(); i++) {
			funcParams.put(eq.getParamList().get(i),
			        evaluate(firstNode.getChildren().get(i), funcVar));
		    }
		    result = funcInfo.getCache(funcParams);
		} else if (node.getOperators().get(0) != null) {
		    // The operator code selects the library call. Two-argument built-ins read both
		    // arguments from the first child's children instead of value1. Inverse trig results
		    // are converted to the display unit, forward trig arguments to radians first, and an
		    // unknown code gives null.
		    switch (node.getOperators().get(0)) {
		    case 37:
			result = getMath().abs(value1);
			break;
		    case 31:
			result = getDisplayAngle((T) getMath().acos(value1));
			break;
		    case 30:
			result = getDisplayAngle((T) getMath().asin(value1));
			break;
		    case 33:
			result = getDisplayAngle((T) getMath().atan(value1));
			break;
		    case 32:
			result = getDisplayAngle(math.atan2(evaluate(firstNode.getChildren().get(0), funcVar),
			        evaluate(firstNode.getChildren().get(1), funcVar)));
			break;
		    case 40:
			result = getMath().ceiling(value1);
			break;
		    case 53:
			result = math.cos(getRadianAngle(value1));
			break;
		    case 48:
			result = math.cosh(value1);
			break;
		    case 34:
			result = getMath().exp(value1);
			break;
		    case 41:
			result = getMath().floor(value1);
			break;
		    case 50:
			// Sign is dropped: with an integer that truncates, as FractionMathLib's does, -2.75
			// gives 2.75 - 2 = 0.75.
			result = math.subtract((T) getMath().abs(value1), (T) getMath().integer(getMath().abs(value1)));
			break;
		    case 44:
			result = getMath().integer(value1);
			break;
		    case 35:
			// Base-10 logarithm through the two-argument log with ten.
			result = getMath().log(value1, math.ten());
			break;
		    case 36:
			result = getMath().log(value1);
			break;
		    case 42:
			result = getMath().max(evaluate(firstNode.getChildren().get(0), funcVar),
			        evaluate(firstNode.getChildren().get(1), funcVar));
			break;
		    case 43:
			result = getMath().min(evaluate(firstNode.getChildren().get(0), funcVar),
			        evaluate(firstNode.getChildren().get(1), funcVar));
			break;
		    case 51:
			result = math.random();
			break;
		    case 45:
			result = getMath().round(value1);
			break;
		    case 46:
			result = getMath().signum(value1);
			break;
		    case 52:
			result = math.sin(getRadianAngle(value1));
			break;
		    case 47:
			result = math.sinh(value1);
			break;
		    case 39:
			result = getMath().root(value1, math.createNumber("2"));
			break;
		    case 55:
			result = getMath().sqrt(value1);
			break;
		    case 38:
			// Arguments are swapped: the first child is the degree and the second the radicand, so
			// with FractionMathLib's root, children (3, 8) give 8^(1/3) = 2.
			result = getMath().root(evaluate(firstNode.getChildren().get(1), funcVar),
			        evaluate(firstNode.getChildren().get(0), funcVar));
			break;
		    case 54:
			result = math.tan(getRadianAngle(value1));
			break;
		    case 49:
			result = math.tanh(value1);
			break;
		    case 127:
			result = value1;
			break;
		    default:
			result = null;
			break;
		    }
		}
	    } else {
		// comparisons and logic operators use the value of the first operand
		final double value = value1.doubleValue();
		// Left fold: operator i-1 joins the running result with child i, so children [2,3,4] with
		// a minus then a plus give (2-3)+4 = 3. Precedence must already be encoded in the tree's
		// shape. Comparisons and logic yield one or zero.
		for (int i = 1; i < node.getChildren().size(); i++) {
		    final Number value2 = evaluate(node.getChildren().get(i), funcVar);
		    switch (node.getOperators().get(i - 1)) {
		    case 10:
			result = getMath().add(result, value2);
			break;
		    case 13:
			result = getMath().divide(result, value2);
			break;
		    case 20:
			result = value == value2.doubleValue() ? math.one() : math.zero();
			break;
		    case 16:
			result = value > value2.doubleValue() ? math.one() : math.zero();
			break;
		    case 15:
			result = value >= value2.doubleValue() ? math.one() : math.zero();
			break;
		    case 21:
			// Logical operators count only values of at least 1 as true, so 0.5 is false.
			result = value >= 1 && value2.doubleValue() >= 1 ? math.one() : math.zero();
			break;
		    case 22:
			result = value >= 1 || value2.doubleValue() >= 1 ? math.one() : math.zero();
			break;
		    case 12:
			result = getMath().multiply(result, value2);
			break;
		    case 18:
			result = value != value2.doubleValue() ? math.one() : math.zero();
			break;
		    case 14:
			// an exponent of the form 1/n is evaluated as the n-th root
			boolean isRoot = false;
			try {
			    final MathNode exponent = node.getChildren().get(i);
			    // An exponent of the form 1/n is sent to root() with n's value. Any
			    // runtime error from inspecting the exponent's shape falls back to pow, but an
			    // error thrown by root itself is rethrown.
			    if (exponent.getChildren().size() == 2 && !exponent.isNegate()
			            && exponent.getOperators().get(0) == 13
			            && exponent.getChildren().get(0).getValue().equals(BigDecimal.ONE)) {
				isRoot = true;
				// Example: 8^(1/3) becomes root(8, 3) instead of pow with a rounded exponent of
				// 0.333….
				result = getMath().root(result, evaluate(exponent.getChildren().get(1), funcVar));
			    }
			} catch (final RuntimeException e) {
			    if (isRoot) {
				throw e;
			    }
			}
			if (!isRoot) {
			    result = getMath().pow(result, value2);
			}
			break;
		    case 19:
			result = value < value2.doubleValue() ? math.one() : math.zero();
			break;
		    case 17:
			result = value <= value2.doubleValue() ? math.one() : math.zero();
			break;
		    case 11:
			result = getMath().subtract(result, value2);
			break;
		    }
		}
	    }
	}

	if (node.isFactorial()) {
	    result = getMath().factorial(result);
	}
	if (node.isPercentage()) {
	    result = getMath().divide(result, math.createNumber("100"));
	}
	if (node.isNegate()) {
	    result = getMath().neg(result);
	}
	return (T) result;
    }

    /**
     * Degrees are scaled by pi/180 and gradians by pi/200, so 90 degrees becomes pi/2. An
     * unrecognised unit passes through unchanged.
     */
    @SuppressWarnings("unchecked")
    private T getRadianAngle(final T angle) {
	switch (Config.getInstance().getAngleUnit()) {
	case ANGLE_DEGREE:
	    return math.divide(math.multiply(angle, math.pi()), math.createNumber("180"));
	case ANGLE_RADIAN:
	    return angle;
	case ANGLE_GRADIAN:
	    return math.divide(math.multiply(angle, math.pi()), math.createNumber("200"));
	}
	return angle;
    }

    /**
     * Inverse of getRadianAngle: pi/2 radians shows as 90 in degrees or 100 in gradians.
     */
    @SuppressWarnings("unchecked")
    private T getDisplayAngle(final T angle) {
	switch (Config.getInstance().getAngleUnit()) {
	case ANGLE_DEGREE:
	    return math.divide(math.multiply(angle, math.createNumber("180")), math.pi());
	case ANGLE_RADIAN:
	    return angle;
	case ANGLE_GRADIAN:
	    return math.divide(math.multiply(angle, math.createNumber("200")), math.pi());
	}
	return angle;
    }

    /**
     * Every uncached call is pushed, then the top of the stack is examined repeatedly. A cached
     * call is popped. Otherwise a definition is chosen, and calls inside its body are pushed above
     * it. When the body adds nothing new, it is evaluated, cached and popped. Example: for
     * f(n)=n*f(n-1) when n>0 and 1 otherwise, f(3) stacks f(2), f(1) and f(0), then caches 1, 1, 2
     * and 6 as the stack unwinds.
     */
    private void evaluateAllFunctions(final MathNode node, final Map<String, T> functionParameters) {
	final Stack<FunctionStackElement> functionStack = new Stack<Evaluator<T>.FunctionStackElement>();
	extractAllFunctions(node, functionParameters, functionStack);
	while (!functionStack.isEmpty()) {
	    BigMath.checkThread();
	    final FunctionStackElement functionStackElement = functionStack.lastElement();
	    final MathNode n = functionStackElement.node;
	    final Map<String, T> funcVars = functionStackElement.functionParameters;
	    final FuncInfo funcInfo = n.getFunctions();
	    final Map<String, T> funcParam = extractParameters(n, funcVars);
	    final Number result = funcInfo.getCache(funcParam);
	    if (result != null) {
		functionStack.pop();
	    } else {
		// The chosen definition is remembered in the element, so a revisit after its inner calls
		// are resolved skips condition testing.
		if (functionStackElement.functionWithTrueCondition == null) {
		    for (final MathExpression e : funcInfo.getFunctions()) {
			// A definition without a condition ends the search, so later definitions in the list
			// are never tried.
			if (e.getCondition() == null) {
			    functionStackElement.functionWithTrueCondition = e;
			    break;
			}

			// The condition's own calls are resolved first. An NAResultException, such as from an
			// unbound name, only skips this definition.
			try {
			    evaluateAllFunctions(e.getCondition(), funcParam);
			    if (evaluate(e.getCondition(), funcParam).intValue() != 0) {
				functionStackElement.functionWithTrueCondition = e;
				break;
			    }
			} catch (final NAResultException ex) {
			    // ignore
			}
		    }
		}

		if (functionStackElement.functionWithTrueCondition == null) {
		    throw new NAResultException();
		}

		if (functionStackElement.functionWithTrueCondition.getExpression() == null) {
		    throw new NAResultException();
		}

		// An unchanged stack size means every call inside the body is already cached, so it can be
		// evaluated now; otherwise the newly pushed calls run first and this element is revisited.
		final int oldSize = functionStack.size();
		extractAllFunctions(functionStackElement.functionWithTrueCondition.getExpression(),
		        funcParam, functionStack);
		if (functionStack.size() == oldSize) {
		    funcInfo.addCache(funcParam,
		            evaluate(functionStackElement.functionWithTrueCondition.getExpression(), funcParam));
		    functionStack.pop();
		}
	    }
	}
    }

    /**
     * Parameter names come from the first definition. A single parameter binds to the node's own
     * children, several bind to the children of its first child, and arguments are evaluated with
     * the caller's parameter map. Example: g(a,b) called with (1+1, 3) gives {a=2, b=3}, the map
     * used as the cache key.
     */
    public Map<String, T> extractParameters(final MathNode n, final Map<String, T> functionParameters) {
	final Map<String, T> funcParam = new HashMap<>();
	final ArrayList<String> paramList = n.getFunctions().getFunctions().get(0).getParamList();

	final ArrayList<MathNode> nodeList;
	if (paramList.size() == 1) {
	    nodeList = n.getChildren();
	} else {
	    nodeList = n.getChildren().get(0).getChildren();
	}

	for (int i = 0; i < paramList.size(); i++) {
	    funcParam.put(paramList.get(i), evaluate(nodeList.get(i), functionParameters));
	}

	return funcParam;
    }

    /**
     * Pre-order walk: a call is pushed before its nested calls, so those end above it and are
     * resolved first. At top level (null parameters) every call is pushed and the main loop pops
     * cached ones; inside a body, already cached calls are skipped.
     */
    private void extractAllFunctions(final MathNode n, final Map<String, T> functionParameters,
	    final Stack<FunctionStackElement> functionStack) {
	if (n == null) {	// an undeclared function: evaluate gives n/a
	    return;
	}
	if (n.getFunctions() != null) {
	    if (functionParameters != null && n.getFunctions().getCache(extractParameters(n, functionParameters)) != null) {
		//ignore
	    } else {
		functionStack.push(new FunctionStackElement(n, functionParameters));
	    }
	}
	if (!n.getChildren().isEmpty()) {
	    for (final MathNode n2 : n.getChildren()) {
		extractAllFunctions(n2, functionParameters, functionStack);
	    }
	}
    }

    /**
     * A pending call: the call node, the parameter values where it appears, and the definition
     * once chosen.
     */
    private class FunctionStackElement {
	public final MathNode node;
	public final Map<String, T> functionParameters;
	public MathExpression functionWithTrueCondition;

	public FunctionStackElement(final MathNode node, final Map<String, T> functionParameters) {
	    this.node = node;
	    this.functionParameters = functionParameters;
	}

	@Override
	public String toString() {
	    return node.toString() + "\t" + functionParameters;
	}
    }
}
