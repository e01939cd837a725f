/*
 * Holds one user function's alternative definitions, which the evaluator tries in list order, plus
 * a memo of results keyed by the map of parameter values.
 */
package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FuncInfo {
    private final List<MathExpression> functions = new ArrayList<>();
    private final int numOfParameters;
    /**
     * Keys are whole parameter maps compared with map equality, so a map must not be changed after
     * it has been stored as a key.
     */
    private final Map<Map<String, ? extends Number>, Number> cache = new HashMap<>();

    public FuncInfo(final int numOfParameters) {
	this.numOfParameters = numOfParameters;
    }

    public List<MathExpression> getFunctions() {
	return functions;
    }

    public int getNumOfParameters() {
	return numOfParameters;
    }

    /**
     * A later result for an equal parameter map replaces the earlier one.
     */
    public void addCache(final Map<String, ? extends Number> paramVars, final Number result) {
	cache.put(paramVars, result);
    }

    public Number getCache(final Map<String, ? extends Number> paramVars) {
	return cache.get(paramVars);
    }

    public void clearCache() {
	cache.clear();
    }

    @Override
    public String toString() {
	String str = "";
	for (final MathExpression eq : functions) {
	    str += eq.toString() + "\n";
	}
	return str;
    }
}
