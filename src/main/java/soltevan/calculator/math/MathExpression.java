/*
 * Turns one line of calculator input into a tree of MathNode objects, and classifies it as a plain
 * expression, a variable definition, a user function definition with an optional condition, or an
 * implicit equation. The constructor strips quoted text, checks brackets and where = and ; may
 * appear, then hands each side to parse. parse tries numbers, enclosing brackets, binary operators
 * from lowest to highest precedence, predefined, custom and library functions, suffix % and !, and
 * finally names. Parsing reads and writes state in the Evaluator singleton: defining a function
 * adds to its function table, and the variable and function tables decide how names and implicit
 * multiplications are read. The static settings (init, the separator and decimal characters, the
 * input base from Config) steer every parse, so they must be set before constructing.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apfloat.Apfloat;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Recursively parse all sub-expressions until finally build a tree of MathNode objects.
 * <br>
 */
//---------------------------------------------------------
//
//        Allow the use of White space " " to begin function parameters list.
//
//---------------------------------------------------------
public class MathExpression {

    /**
     * parse matches the first char of this string, and treats it both as a predefined function
     * name and as an operand start that can receive an implicit multiplication.
     */
    public static final String ROOT = "\u221A";        // square root

    //--------------------------------------------------------
    //
    // Binary operators use the codes 10 to 22, parameter separators use COMMA
    // and the predefined functions are numbered from FUNC_BEGIN on.
    //
    //--------------------------------------------------------

    public final static byte COMMA = 29;
    /**
     * Predefined function codes start here, so they stay apart from the operator codes 10 to 22
     * and from COMMA; both kinds are passed as the code argument of MathNode.addChild.
     */
    private final static byte FUNC_BEGIN = 30;

    /**
     * When true, the names in VARIABLES are reserved: parse resolves them against validVariables,
     * and checkNameConflict rejects them as user names.
     */
    private static boolean includeXY = false;
    /**
     * When false, parse throws on any unknown name instead of recording it in newExpressionNames.
     */
    private static boolean autoDeclare = true;

    /**
     * Read at parse time by countComma, by the parameter split in the constructor and by the
     * argument split through parseForOperator, so a change affects later parses only; when it is
     * ';' findIndexOfSemicolon must tell a separator from the condition symbol.
     */
    public static char PARAMETER_COMMA_CHAR = ',';
    /**
     * Used by addMultiplications and isScientificNotation to recognise the decimal point inside
     * number tokens.
     */
    public static char DECIMAL_CHAR = '.';
    public static char GROUP_CHAR = ',';

    /**
     * Sets the static flags shared by all instances; call it before constructing expressions,
     * since every parse reads them.
     */
    public static void init(boolean isAndroid, boolean xy, boolean autoDeclareVars) {
        includeXY = xy;
        autoDeclare = autoDeclareVars;
    }

    /**
     * Groups run from lowest to highest precedence and parse tries them in that order, so the
     * first group found at bracket depth zero becomes the root, e.g. 1+2*3 splits at + before *.
     * Within a group the longer operators come first, so >= is matched before > and <= before <>
     * and <, because parseForOperator takes the first operator that matches at each position. The
     * spaces around and/or keep them from matching inside names.
     */
    public static final String[][] BINARY_OPERATORS = new String[][] {
            new String[] {" or "},     // code 22
            new String[] {" and "},    // code 21
            new String[] {">=", ">", "<=", "<>", "<", "="},    // 15 to 20
            new String[] {"+","-"},		// code 10,11
            new String[] {"*","/"},		// code 12,13
            new String[] {"^"}			// code 14
    };

    /**
     * Keys are the names parseForFunctions matches as a prefix; the longest matching key wins, so
     * sinh is not read as sin followed by h.
     */
    public static final Map<String, Byte> FUNCTIONS;        // functions map has the entries name and function code
    /**
     * Names absent here take exactly one argument; rand takes none and is parsed with a dummy
     * argument 0.
     */
    public static final Map<String, Byte> FUNC_PARAM;       // functions that do not take exactly 1 parameter
    // map has the entries name and number of parameters

    static {
        // Codes follow the order of the put calls below, counting up from FUNC_BEGIN, e.g. asin
        // gets 30 and rootn 38.
        int code = FUNC_BEGIN;
        FUNCTIONS = new HashMap<String, Byte>(100);
        FUNCTIONS.put("asin", (byte)code++);
        FUNCTIONS.put("acos", (byte)code++);
        FUNCTIONS.put("atan2", (byte)code++);
        FUNCTIONS.put("atan", (byte)code++);
        FUNCTIONS.put("exp", (byte)code++);
        FUNCTIONS.put("log", (byte)code++);
        FUNCTIONS.put("ln", (byte)code++);
        FUNCTIONS.put("abs", (byte)code++);
        FUNCTIONS.put("rootn", (byte)code++);
        code++;     // this code is left unused
        FUNCTIONS.put("ceil", (byte)code++);
        FUNCTIONS.put("floor", (byte)code++);
        FUNCTIONS.put("max", (byte)code++);
        FUNCTIONS.put("min", (byte)code++);
        FUNCTIONS.put("int", (byte)code++);
        FUNCTIONS.put("round", (byte)code++);
        FUNCTIONS.put("sign", (byte)code++);
        FUNCTIONS.put("sinh", (byte)code++);
        FUNCTIONS.put("cosh", (byte)code++);
        FUNCTIONS.put("tanh", (byte)code++);
        FUNCTIONS.put("fraction", (byte)code++);
        FUNCTIONS.put("rand", (byte)code++);
        FUNCTIONS.put("sin", (byte)code++);
        FUNCTIONS.put("cos", (byte)code++);
        FUNCTIONS.put("tan", (byte)code++);
        FUNCTIONS.put(ROOT, (byte)code++);

        FUNC_PARAM = new  HashMap<String, Byte>(6);
        FUNC_PARAM.put("atan2", (byte)2);
        FUNC_PARAM.put("rootn", (byte)2);
        FUNC_PARAM.put("max", (byte)2);
        FUNC_PARAM.put("min", (byte)2);
        FUNC_PARAM.put("rand", (byte)0);
    }

    /**
     * Graph variable names; they are special only when includeXY is set, and parse and
     * checkNameConflict compare them ignoring case.
     */
    public static final String[] VARIABLES = {"x", "y", "z", "r", "\u03B8", "\u03C6", "u", "v" };

    /**
     * Maps each operator text of BINARY_OPERATORS to the code stored on the operand before it;
     * both ',' and ';' map to COMMA so either can serve as the argument separator handed to
     * parseForOperator.
     */
    public static final Map<String, Byte> operatorCodes;
    static {
        operatorCodes = new HashMap<String, Byte>(15);
        operatorCodes.put("+", (byte)10);
        operatorCodes.put("-", (byte)11);
        operatorCodes.put("*", (byte)12);
        operatorCodes.put("/", (byte)13);
        operatorCodes.put("^", (byte)14);

        operatorCodes.put(">=", (byte)15);        // 15 to 20
        operatorCodes.put(">", (byte)16);
        operatorCodes.put("<=", (byte)17);
        operatorCodes.put("<>", (byte)18);
        operatorCodes.put("<", (byte)19);
        operatorCodes.put("=", (byte)20);
        operatorCodes.put(" and ", (byte)21);
        operatorCodes.put(" or ", (byte)22);

        operatorCodes.put(",", COMMA);
        operatorCodes.put(";", COMMA);
    }

    /**
     * Undeclared names met while parsing: plain variable names, and for an unknown function call a
     * signature with default parameter names such as f(x,y).
     */
    private final ArrayList<String> newExpressionNames = new ArrayList<String>(3);
    /**
     * Graph variables referenced, lowercased; one entry is added per occurrence, so a name can
     * appear more than once.
     */
    private final ArrayList<String> usedValidVariables = new ArrayList<String>(3);
    /**
     * Variable names referenced by this expression, each added once, plus custom function names,
     * added on every call.
     */
    private final ArrayList<String> usedVariables = new ArrayList<String>();
    /**
     * The input exactly as given, before quotes or spaces are removed; addToFuncInfo compares
     * definitions by it and toString returns it.
     */
    private final String orgEquationStr;
    private ArrayList<String> validVariables = null;
    /**
     * Root of the parsed tree: the body for a function, rhs-(lhs) for an equation; it stays null
     * when the input is empty or ().
     */
    private MathNode expression = null;
    /**
     * Parameter names of a function definition; set before the body is parsed so parse reads these
     * names as parameters, not variables.
     */
    private ArrayList<String> paramList = null;
    /**
     * Parsed text after ; in a function definition, or null when there is none.
     */
    private MathNode condition = null;
    private String name = null;
    private String resultStr = "...";
    private boolean isVariable = false;
    private boolean isFunction = false;
    private boolean isEquation = false;
    private boolean isUsingPreviousEquation = false;


    /**
     * Parses with no graph variables allowed, outside equation mode and with = permitted.
     */
    public MathExpression(String equationStr) {
        this(equationStr, null, false, true);
    }

    /**
     * Same as the single-argument form, but the given graph variables may be used.
     */
    public MathExpression(String equationStr, ArrayList<String> validVariables) {
        this(equationStr, validVariables, false, true);
    }

    /**
     * @param validVariables graph variables like x,y,z,r,u,v...etc
     * @param isEquationMode if true, an expression with '=' is always parsed as an equation
     * @param allowImplicit if false, perform a check for misplaced '=' char
     */
    public MathExpression(String equationStr, ArrayList<String> validVariables, boolean isEquationMode, boolean allowImplicit) {
        this.orgEquationStr = equationStr;
        this.validVariables = validVariables;
        int equalSignIdx;

        // Quoted text goes first, so brackets, = or ; inside quotes never affect parsing.
        equationStr = removeQuotes(equationStr);
        // The space lets parseForFunctions accept the root sign as a function name followed by its
        // argument, e.g. √x becomes √ x.
        equationStr = addSpaceAfterSqrt(equationStr);

        // Checked after quotes are removed, so an = inside a quoted note is allowed.
        if (!allowImplicit && equationStr.indexOf('=') != -1) {
            throw new RuntimeException("Equal(=) sign cannot be used in non-implicit graph equation!");
        }

        isUsingPreviousEquation = false;
        equationStr = equationStr.trim();
        // Empty input leaves expression null and every flag false.
        if (equationStr.equals("") || equationStr.equals("()")) return;    // nothing to parse
        // Brackets are balanced from here on, which the bracket scans below rely on.
        checkBrackets(equationStr);

        // The first = decides the split; if it belongs to >= or <= there is no definition or
        // equation and the whole text is parsed as a comparison, e.g. x>=1.
        equalSignIdx = equationStr.indexOf('=');
        if (equalSignIdx > 0) {
            char lastChar = equationStr.charAt(equalSignIdx - 1);    // check for >= or <= signs
            if(lastChar == '<' || lastChar == '>') {
                equalSignIdx = -1;
            }
        }

        String leftExpr = null;
        String cond = null;

        // A ; is accepted only after an =, as the condition of a function definition such as
        // f(x)=x;x>0.
        int semicolonIdx = findIndexOfSemicolon(equationStr);
        if(equalSignIdx == -1 && semicolonIdx != -1		// (;) used but no equal sign
                || (semicolonIdx != -1 && equalSignIdx > semicolonIdx)) {	// equal sign is placed after ;
            throw new RuntimeException("The condition symbol ; is only valid when declaring new functions. "+
                    "It must be at the end of declared function and before the condition.");
        }

        // Under License.isSMC a leading doubled operator continues from the previous equation: ++5
        // becomes ~+5, and parse later reads the ~ token.
        if(equalSignIdx == -1) {
            // try to parse as expression with implicit tilde sign
            if (License.isSMC()) {
                if (equationStr.startsWith("++") || equationStr.startsWith("--") || equationStr.startsWith("**") ||
                    equationStr.startsWith("//") || equationStr.startsWith("^^"))
                {
                    equationStr = "~" + equationStr.substring(1);
                    isUsingPreviousEquation = true;
                }
            }
            expression = parse(equationStr);
        } else {	// =
            // Both sides are trimmed and must be non-empty.
            String lhs = equationStr.substring(0,equalSignIdx).trim(); // LHS of '='(equal sign)
            String rhs = equationStr.substring(equalSignIdx+1).trim(); // RHS of '='(equal sign)
            if (lhs.equals("")) {
                throw new RuntimeException("Missing left side of = operator.");
            }
            if (rhs.equals("")) {
                throw new RuntimeException("Missing right side of = operator.");
            }

            // In equation mode the text is never taken as a variable or function definition.
            if (isEquationMode) {
                parseEquation(lhs, rhs);
                return;
            }

            // A bare name on the left, as in a=2*3, makes this a variable definition whose
            // expression is the right side.
            if (isValidVarName(lhs)) {
                this.isVariable = true;
                this.name = lhs;
                checkNameConflict(name);
                expression = parse(rhs);
                return;
            } else {
                // The left side is a function head only if its first bracket group ends it, e.g.
                // f(x,y); a left side like x+1 or f(x)+1 makes the whole line an equation.
                int indexOfBraket = lhs.indexOf('(');
                if (indexOfBraket == -1 ||
                        indexOfClosingBraket(lhs.substring(indexOfBraket)) != lhs.substring(indexOfBraket).length()-1) {
                    parseEquation(lhs, rhs); 	// Not a function
                    return;
                }

                // isFunction is set before the body is parsed, which keeps parse from resolving
                // graph variables inside the body.
                this.isFunction = true;
                this.name = lhs.substring(0, indexOfBraket).trim();
                // When the text before the bracket is not a name, as in 2(x)=4, the whole line
                // including = is parsed as a comparison.
                if(!isValidVarName(name)) {
                    expression = parse(equationStr);		// Not a function, parse the whole text
                    return;
                }

                checkNameConflict(name);
                String arguments = lhs.substring(indexOfBraket).trim();
                if(indexOfClosingBraket(arguments) != arguments.length()-1) {
                    parseEquation(lhs, rhs); 	// Not a function
                    return;
                }

                arguments = arguments.trim();
                // An empty list is rejected, so every defined function takes at least one
                // parameter.
                if (arguments.equals("()")) {
                    throw new RuntimeException("New functions need at least one parameter: "+lhs);
                }

                // Names are taken one separator at a time from the text inside the brackets;
                // paramNumber ends as the parameter count, e.g. f(a, b) gives the list [a, b] and
                // paramNumber 2.
                int paramNumber = 1;
                int numOfParameters = countComma(arguments) + 1;
                paramList = new ArrayList<String>(numOfParameters);
                arguments = arguments.substring(1,arguments.length()-1);
                int indexOfComma;

                while((indexOfComma = arguments.indexOf(PARAMETER_COMMA_CHAR)) != -1) {
                    String varName = arguments.substring(0, indexOfComma).trim();
                    if(varName.length() == 0) {
                        throw new RuntimeException("Missing name for "+paramNumber+"th parameter.");
                    }
                    if(!isValidVarName(varName)) {
                        throw new RuntimeException("Invalid name for "+paramNumber+"th parameter: "+varName);
                    }
                    paramList.add(varName);
                    arguments = arguments.substring(indexOfComma+1).trim();
                    paramNumber++;
                }

                if (arguments.length() == 0) {
                    throw new RuntimeException("Missing name for "+paramNumber+"th parameter.");
                }
                if(!isValidVarName(arguments)) {
                    throw new RuntimeException("Invalid name for "+paramNumber+"th parameter: "+arguments);
                }
                arguments = arguments.trim();
                paramList.add(arguments);

                // The function is registered in the Evaluator table before its body is parsed, so
                // a body that calls the same name resolves through parseForCustomFunctions. An
                // existing entry is reused as it is, and this definition is added to it.
                FuncInfo funcInfo = Evaluator.getInstance().getFuncTable().get(name);
                if (funcInfo == null) {		// function not defined before
                    funcInfo = new FuncInfo(paramNumber);
                    Evaluator.getInstance().getFuncTable().put(name, funcInfo);
                }
                addToFuncInfo(funcInfo);

                rhs = rhs.trim();
                // The condition after ; is parsed before the body; both see the parameter list.
                int indexOfConditionSemicolon = findIndexOfSemicolon(rhs);
                if (indexOfConditionSemicolon != -1) {
                    String conditionStr = rhs.substring(indexOfConditionSemicolon+1).trim();
                    rhs = rhs.substring(0, indexOfConditionSemicolon).trim();
                    this.condition = parse(conditionStr);
                }
                expression = parse(rhs);
            }
        }
    }

    /**
     * Adds this expression to the definitions held by funcInfo unless one with the same trimmed
     * original text is already there, so entering an identical line twice keeps one copy.
     * Different definitions of one name, e.g. f(x)=x;x>0 and f(x)=-x;x<0, are both kept.
     */
    public void addToFuncInfo(FuncInfo funcInfo) {
        String equation = orgEquationStr.trim();		// the equation that defines the function
        boolean newFunc = true;

        for (MathExpression me : funcInfo.getFunctions()) {
            if (equation.equals(me.orgEquationStr.trim())) {
                newFunc = false;
                break;
            }
        }

        if(newFunc) {
            funcInfo.getFunctions().add(this);
        }

    }

    /**
     * Remove string quotes because it makes no sense to have quotes in NON-comment expressions.
     */
    public static String removeQuotes(String eqStr) {
        // Each pass removes the first quoted span including both quotes, e.g. 2+"note"3 becomes
        // 2+3; an unterminated quote cuts the text at that quote.
        int index;
        while ((index = eqStr.indexOf('\"')) != -1) {
            int index2 = eqStr.substring(index + 1).indexOf('\"');
            if (index2 == -1) {		// unterminated quote: drop the rest
                eqStr = eqStr.substring(0, index);
                break;
            }
            // index2 is relative to the text after the opening quote, so the closing quote sits at
            // index+1+index2 and the kept tail starts one past it.
            eqStr = eqStr.substring(0, index) + eqStr.substring(index2 + index + 2);
        }

        return eqStr.trim();
    }

    public static String addSpaceAfterSqrt(String equationStr) {
        // Inserts a space after each root sign that is followed by anything but a space or (, and
        // steps i over the inserted space; a root sign at the very end is left alone.
        for (int i = 0; i < equationStr.length(); i++) {
            if (equationStr.charAt(i) == ROOT.charAt(0) &&
                    i + 1 < equationStr.length() && equationStr.charAt(i+1) != ' ' && equationStr.charAt(i+1) != '(') {
                equationStr = new StringBuilder(equationStr).insert(i+1, " ").toString();
                i++;
            }
        }
        return equationStr;
    }

    public static boolean isComment(String equationStr) {
        // True for non-blank input made only of quoted text and spaces, e.g. "note", which would
        // otherwise parse as empty.
        return !equationStr.trim().isEmpty() && MathExpression.removeQuotes(equationStr).trim().isEmpty();
    }

    public MathNode getExpression() {
        return expression;
    }

    public MathNode getCondition() {
        return condition;
    }

    /**
     * @param equationStr a math expression.
     * @return If PARAMETER_COMMA_CHAR is not equal to (;), returns the index of the first (;)
     * in the equationStr, or -1 if not found.
     *
     * If PARAMETER_COMMA_CHAR is (;), returns the index of the first (;) only if the
     * brackets after it are balanced, and -1 otherwise.
     */
    public int findIndexOfSemicolon(String equationStr) {
        int index = equationStr.indexOf(';');
        if (PARAMETER_COMMA_CHAR != ';') return index;

        // (;) is also the parameter separator, so it only counts as the condition
        // symbol when it is not inside brackets

        int count = 0;
        // Counting starts after the ;, so a ; inside a call like f(a;b) meets an unmatched ) and
        // the count ends at -1. With no ; at all, index is -1, the scan covers the whole balanced
        // text and -1 is returned.
        for (int i = index + 1; i < equationStr.length(); i++) {
            char ch = equationStr.charAt(i);
            if (ch == '(') count++;
            else if (ch == ')') count--;
        }
        if (count == 0) return index;

        return -1;
    }

    public void checkNameConflict(String name) {
        // Rejects e and pi in any case and each predefined function name as spelled, and, when
        // includeXY is set, each graph variable name ignoring case.
        if ("e".equalsIgnoreCase(name) || "pi".equalsIgnoreCase(name) ||
                FUNCTIONS.get(name) != null || FUNC_PARAM.get(name) != null) {
            throw new RuntimeException("Variable name conflicts with a reserved name: "+name+"\nPlease try a different name.");
        } else if (includeXY) {
            for(String var : VARIABLES) {
                if(var.equalsIgnoreCase(name)) {
                    throw new RuntimeException("Variable name conflicts with a reserved name: "+name+"\nPlease try a different name.");
                }
            }
        }
    }

    /**
     * Turns lhs = rhs into the single expression rhs-(lhs), which is zero where the equation
     * holds, e.g. y=x^2 becomes x^2-(y). name is cleared so the result is not taken as a
     * definition.
     */
    private void parseEquation(String lhs, String rhs) {
        this.name = null;
        parse(lhs);		// Testing LHS to prove it is valid
        parse(rhs);
        this.expression = parse(rhs+"-("+lhs+")");
        this.isFunction = false;

        if (rhs.trim().isEmpty()) {
            this.isEquation = false;
        } else {
            this.isEquation = true;
            this.isFunction = false;
            isVariable = false;
        }
    }
    /**
     * Recursively parse all sub-expressions until nothing is left to be parsed.
     */
    private MathNode parse(String equationStr) {
        boolean negate = false;
        boolean percent = false;
        boolean factorial = false;
        MathNode sub = null;
        boolean foundMinus = true;
        equationStr = equationStr.trim();

        // A number filling the whole text returns at once, before any other rule.
        MathNode num = parseForNumber(equationStr, negate, percent, factorial);
        if (num != null) {
            return num;
        }

        // Leading minus signs are stripped one at a time and each toggles negate, so two of them
        // cancel.
        while (foundMinus) {
            foundMinus = false;
            if (equationStr.startsWith("-")) {
                equationStr = equationStr.substring(1);
                foundMinus = true;
                negate = !negate;
                equationStr = equationStr.trim();
            }
        }

        // If one enclosing pair was removed, the inside is parsed on its own and the pending
        // negation is applied to its result, e.g. -(a+b).
        String trimmedEquationStr = removeBrackets(equationStr);
        if (! equationStr.equals(trimmedEquationStr)) { // this means enclosing brackets were removed
            // parse the enclosed expression
            sub = parse(trimmedEquationStr);
            if (negate && sub != null) {
                sub.setNegate(!sub.isNegate());
            }
            return sub;
        }

        // With the minus signs gone the text may now be a number, which is created with the
        // pending negation.
        num = parseForNumber(trimmedEquationStr, negate, percent, factorial);
        if (num != null) {
            return num;
        }

        // Implicit multiplications are inserted before operator splitting, so 2x+1 is split into
        // 2*x and 1.
        trimmedEquationStr = addMultiplications(trimmedEquationStr);

        int i = 0;
        while (i < BINARY_OPERATORS.length) {
            sub = parseForOperator(BINARY_OPERATORS[i], trimmedEquationStr);
            if (sub != null) {
                // For every group but ^, a leading minus belongs to the first operand, e.g. -2+3
                // negates only 2; for ^ it stays on the whole node, so -2^2 is read as -(2^2).
                if (i <= 4) { // negation of operands of binary operators
                    MathNode left = sub.getChildren().get(0);
                    if (left != null) {
                        if (negate) {
                            left.setNegate(!left.isNegate());
                        }
                    }
                    negate = false;
                }
                sub.setNegate(negate);
                return sub;
            } else {
                i++;
            }
        }

        // Inside a function body a parameter name becomes a leaf before any function lookup.
        if (paramList != null && paramList.contains(trimmedEquationStr)) {  // parameters
            return new MathNode(trimmedEquationStr, negate, percent, factorial);
        }

        // Is it a predefined function
        sub = parseForFunctions(trimmedEquationStr);
        if (sub != null) {
            sub.setNegate(negate);
            return sub;
        }

        // Is it a new function defined before?
        sub = parseForCustomFunctions(trimmedEquationStr);
        if (sub != null) {
            sub.setNegate(negate);
            return sub;
        }

        // Position of the first space, or of a bracket group that ends the text; it marks the end
        // of a possible function name below.
        int spaceBrakPos = indexOfBracketOrSpace(trimmedEquationStr);

        //--------------------------------------------------------
        // If the function does not exist, then we let the library do the
        // parsing (once) for us, then call the function again
        //--------------------------------------------------------

        if (spaceBrakPos != -1) {
            // Loading a library entry of this name may register it as a function, after which the
            // custom function lookup is retried; nothing is evaluated here.
            String functionName = trimmedEquationStr.substring(0, spaceBrakPos);
            boolean foundInLib = parseForLibraryFunctions(functionName, false);
            if (foundInLib) {
                sub = parseForCustomFunctions(trimmedEquationStr);
                if (sub != null) {
                    sub.setNegate(negate);
                    return sub;
                }
            }
        }

        String parsedExp;
        // A trailing % is removed, the rest parsed and the flag set on the result; ! below works
        // the same way. These run after operator splitting, so in 2+3! only 3 is flagged.
        parsedExp = endsWithOperator(trimmedEquationStr, "%");
        if (parsedExp != null) {
            percent = true;
            sub = parse(parsedExp);
            if (sub == null) return null;     // an undeclared function, as above
            sub.setNegate(negate);
            sub.setPercentage(percent);
            sub.setFactorial(factorial);
            return sub;
        }

        parsedExp = endsWithOperator(trimmedEquationStr, "!");
        if (parsedExp != null) {
            factorial = true;
            sub = parse(parsedExp);
            if (sub == null) return null;     // an undeclared function, as above
            sub.setNegate(negate);
            sub.setPercentage(percent);
            sub.setFactorial(factorial);
            return sub;
        }

        // Graph variables resolve only outside function and variable definitions; a name from
        // VARIABLES that validVariables lacks, such as z in a graph allowing only x and y, is an
        // error.
        if (includeXY && !isFunction && !isVariable) {  // Is it x,y or z
            for (i = 0; i < VARIABLES.length; i++) {
                if (VARIABLES[i].equalsIgnoreCase(trimmedEquationStr)) {
                    if (validVariables != null && validVariables.contains(trimmedEquationStr.toLowerCase())) {
                        usedValidVariables.add(trimmedEquationStr.toLowerCase());
                        return new MathNode(trimmedEquationStr.toLowerCase(), negate, percent, factorial);
                    }  else {
                        throw new RuntimeException("Variable " + trimmedEquationStr + " cannot be used in this graphs type.");
                    }
                }
            }
        }

        // ~ is the token for the previous equation (see the constructor) and marks this expression
        // as using it.
        if (trimmedEquationStr.equals("~")) {
            isUsingPreviousEquation = true;
            return new MathNode(trimmedEquationStr, negate, percent, factorial);
        }

        // pi and e match in lower case only and take their values from the Evaluator's math
        // object.
        if (trimmedEquationStr.equals("pi")) {
            return new MathNode(trimmedEquationStr, negate, percent, factorial, Evaluator.getInstance().getMath().pi());
        }

        if (trimmedEquationStr.equals("e")) {
            return new MathNode(trimmedEquationStr, negate, percent, factorial, Evaluator.getInstance().getMath().exp(null));
        }

        // check if it is defined as a variable
        if (Evaluator.getInstance().getVarTable().get(trimmedEquationStr) != null) {
            if (!usedVariables.contains(trimmedEquationStr)) {
                usedVariables.add(trimmedEquationStr);
            }
            return new MathNode(trimmedEquationStr, negate, percent, factorial);// variable
        }

        //--------------------------------------------------------
        // If it is not found, let the library parse it for us
        //--------------------------------------------------------

        parseForLibraryFunctions(trimmedEquationStr, true);

        if (Evaluator.getInstance().getVarTable().get(trimmedEquationStr) != null) {
            if (!usedVariables.contains(trimmedEquationStr)) {
                usedVariables.add(trimmedEquationStr);
            }
            return new MathNode(trimmedEquationStr, negate, percent, factorial);// variable
        }

        //--------------------------------------------------------
        // The expression could still be a number
        //--------------------------------------------------------

        num = parseForNumber(trimmedEquationStr, negate, percent, factorial);
        if (num != null) {
            return num;
        }

        // if user def function was not defined and AutoDefine is NOT selected, abort parsing
        if (!autoDeclare) {
            throw new RuntimeException("'" + trimmedEquationStr + "'" +
                    " is not declared! Or missing multiplication sign (*) or space character!");
        }

        // let it be defined as a function if there is a space or braket
        if (spaceBrakPos != -1) {
            String funcName = trimmedEquationStr.substring(0, spaceBrakPos);
            if (isValidVarName(funcName)) {
                // The new function gets default parameter names

                int params = countComma(trimmedEquationStr.substring(spaceBrakPos));	// count commas
                char firstParam;
                if (params < 3) {
                    firstParam = 'x';	// for functions with up to 3 params
                } else {
                    firstParam = 'a';	// for functions with more than 3 params
                }
                // The array holds params+1 names with a separator between each pair.
                char[] paramNames = new char[1 + params * 2];
                int j = 0;
                for (j = 0; j < params * 2; j+=2) {
                    paramNames[j] = firstParam;
                    paramNames[j+1] = PARAMETER_COMMA_CHAR;
                    firstParam++;
                }
                paramNames[j] = firstParam;

                String str = funcName + '(' + new String(paramNames) + ')';
                newExpressionNames.add(str);
                return null;
            } else {
                throw new RuntimeException("'" + funcName + "'" +
                        " is not a valid function name!\n" +
                        "Valid names should start with a letter and not contain special characters.");
            }
        }

        if (paramList != null && paramList.contains(trimmedEquationStr)) {  // parameters
            return new MathNode(trimmedEquationStr, negate, percent, factorial);
        }

        // let it be defined as a variable if its name is valid
        if (isValidVarName(trimmedEquationStr)) {
            if (!usedVariables.contains(trimmedEquationStr)) {
                usedVariables.add(trimmedEquationStr);
            }
            if (Evaluator.getInstance().getVarTable().get(trimmedEquationStr) == null) {
                if (!newExpressionNames.contains(trimmedEquationStr)) {
                    newExpressionNames.add(trimmedEquationStr);
                }
            }

            return new MathNode(trimmedEquationStr, negate, percent, factorial);
        } else {
            throw new RuntimeException("'" + trimmedEquationStr + "'" +
                    " is not a valid variable name!\n"+
                    "Valid names should start with a letter and not contain special characters.");
        }
    }

    /**
     * True when the bracket group starting at pos ends str, e.g. f(x) with pos 1 gives 2+1 = 3 =
     * length-1, while f(x)+1 gives false.
     */
    public boolean endsWithClosingBracket(String str, int pos) {
        int indexOfClosingBraket = indexOfClosingBraket(str.substring(pos));
        return indexOfClosingBraket+pos == str.length()-1;
    }

    /**
     * A space wins when it comes before any bracket; a bracket counts only when its group closes
     * at the end, e.g. f (x) gives 1 and f(x) gives 1, while f(x)y gives -1.
     */
    private int indexOfBracketOrSpace(String exp) {
        int indexOfBraket = exp.indexOf('(');
        int indexOfSpace = exp.indexOf(' ');

        // Return index of space
        if(indexOfSpace != -1 && (indexOfBraket == -1 || indexOfSpace < indexOfBraket)) {
            return indexOfSpace;
        }

        if(indexOfBraket != -1 && endsWithClosingBracket(exp,indexOfBraket)) {
            return indexOfBraket;
        }

        return -1;
    }

    /**
     * Handle '%' and '!' at the end of an expression.
     */
    private String endsWithOperator(String exp, String opstr) {
        // Returns the text without one trailing opstr, or null when it is absent, e.g. 5% gives 5;
        // a lone % or a repeated 5%% throws.
        exp = exp.trim();
        if(exp.endsWith(opstr)) {
            exp = exp.substring(0, exp.length()-1);
            if (exp.trim().equals("")) {
                throw new RuntimeException("There must be a value before operator "+opstr);
            }
            exp = exp.trim();
            if(exp.endsWith(opstr)) {
                throw new RuntimeException("The "+opstr+" sign is repeated twice or more in "+exp+opstr+". Remove the extras!");
            }
            return exp;
        }
        return null;
    }

    /**
     * Check the equation String whether it is parse able to a number.
     */
    private MathNode parseForNumber(String exp, boolean negate, boolean percent, boolean factorial) {
        // The formatter must consume the whole upper-cased text, otherwise null is returned so the
        // caller tries other readings.
        ParsePosition pos = new ParsePosition(0);
        BigDecimal bd = (BigDecimal)Util.getFormatter().parse(exp.toUpperCase(), pos);

        if ((bd != null) && (pos.getIndex() == exp.length())) {
            int base = Config.getInstance().getInputBase();
            // a number token is read in the input base
            if (base != 10) {
                bd = new BigDecimal(new Apfloat(bd.toPlainString(), Math.max(exp.length(), Config.getInstance().getPrecision()), base).toRadix(10).toString(true));
            }
            return new MathNode(exp, negate, percent, factorial, Evaluator.getInstance().getMath().createNumber(bd));
        }

        return null;
    }

    private boolean parseForLibraryFunctions(String exp, boolean evaluate) {
        // Each definition string of the LibraryDB entry is parsed as a new MathExpression, whose
        // constructor registers any function it defines in the Evaluator table. With evaluate true
        // each one is also evaluated, and an NAResultException is printed and skipped. Returns
        // true whenever the entry exists.
        boolean result = false;
        LibraryInfo libItem = LibraryDB.getInstance().getFunction(exp);

        if (libItem != null) {
            for (String s : libItem.getFunctionsAsArray()) {
                MathExpression mathExp = new MathExpression(s);
                if (evaluate) {
                    try {
                        Evaluator.getInstance().evaluate(mathExp, false);
                    } catch (NAResultException e) {
                        e.printStackTrace();
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Insert implicit multiplication signs, e.g. 2x, 2 3, 2&radic;x, a b, 2(x), (x+1)(x+5), (x)2. <br>
     * No sign is inserted next to 'and' or 'or'.
     */
    private String addMultiplications(String exp) {
        // Three passes each insert * where two operands meet with no operator: after numbers,
        // between letter groups, and around brackets. Later passes see the * added by earlier
        // ones.
        char ch;
        // 1. A number followed by a letter, a root sign or (after spaces) another number
        int i = 0;
        while (i < exp.length()) {
            ch = exp.charAt(i++);
            // A number start is a digit or the decimal char, and the test also holds on the last
            // character. If a letter stands just before it, as in x2, the following digits and
            // letters are skipped as part of that name.
            if (ch == DECIMAL_CHAR || (Character.isDigit(ch) || i >= exp.length())) {
                if (i > 1 && isLetter(exp.charAt(i-2))) {    // digits inside a name like x2 belong to the name
                    while (i < exp.length() && (Character.isDigit(exp.charAt(i)) || isLetter(exp.charAt(i)))) {
                        i++;
                    }
                    continue;
                }
            } else {
                continue;
            }
            // Skip the rest of the number and the spaces after it
            boolean foundSpace = false;
            while (i < exp.length() && (Character.isDigit(exp.charAt(i)) || exp.charAt(i) == DECIMAL_CHAR)) {
                i++;
            }
            // foundSpace records whether spaces followed the number; two numbers only get a *
            // between them when they did, e.g. 2 3 becomes 2 *3.
            while (i < exp.length() && exp.charAt(i) == ' ') {
                i++; foundSpace = true;
            }
            if (i == exp.length()) {
                continue;            // use end as the next index
            }

            ch = exp.charAt(i);
            // Only a letter, the root sign, or a digit after spaces triggers an insertion;
            // operators and brackets are left to the other passes.
            if (!isLetter(ch) && ch != MathExpression.ROOT.charAt(0)) { // skip all neutral chars
                if (!Character.isDigit(ch) || !foundSpace) {
                    continue;
                }
            }
            // check for 'or' and 'and'
            String after = exp.substring(i);
            if (startsWithAndOr(after)) {
                ;   // nothing to do
            } else {
                int index;
                // An exponent right after a number is skipped, so 4e5 stays one number while 4x
                // becomes 4*x.
                if ((index = isScientificNotation(after)) != -1) { // scientific notation like 4e5
                    i += index;
                } else {

                    // The * goes in at i, after any spaces, and i is not moved, so the next round
                    // reads the * and moves on.
                    exp = exp.substring(0, i) + '*' + after;
                    // newly inserted into the string, so it needs re-visit
                }
            }
        }

        // 2. Get a group of letters, and if followed by a space or sqrt, then
        // if the next is also a group of letters or a sqrt, then put a * between them.
        i = 0;
        // Finds each run of letters; if a space or root sign follows and another letter run or
        // root sign comes next, a * goes between them, e.g. a b becomes a *b. A space after a
        // function name is kept, so sin x stays a call, and and/or on either side block the
        // insertion.
        while (i < exp.length()) {
            ch = exp.charAt(i++);
            while (i < exp.length() && !Character.isLetter(ch)) {
                ch = exp.charAt(i++);
            }
            while (i < exp.length() && Character.isLetter(exp.charAt(i))) {
                i++;
            }
            if (i >= exp.length()) { // no need to check last group.
                continue;        // use end of loop as the next index
            }

            ch = exp.charAt(i);
            // a sqrt, or a space that does not follow a function name
            if (ch == ROOT.charAt(0) || ch == ' ' && !endsWithFunction(exp.substring(0, i))) {
                // skip spaces
                while (i < exp.length() && exp.charAt(i) == ' ') {
                    i++;
                }
                // check if the next is also a group of letters or a sqrt
                if (i < exp.length() && (Character.isLetter(exp.charAt(i)) || exp.charAt(i) == ROOT.charAt(0))) {
                    String before = exp.substring(0, i);
                    String after = exp.substring(i); // after is not expected to start with space
                    if (!endsWithAndOr(before) && !startsWithAndOr(after)) {
                        exp = before + '*' + after;
                    }
                }
            }
        }

        // 3. (3)(4), 2(3), (3)2, A(3), (3)A, if followed by "And" or "Or", implicit multiplications are revoked
        String original = exp;
        // Rebuilds exp one bracket group at a time: before is the output so far plus the trimmed
        // text up to the next (, and the group is copied whole, so brackets nested inside it are
        // not visited here.
        int pos= 0;
        exp = "";
        while ((pos = original.indexOf('(')) != -1) {
            String before = exp + original.substring(0, pos).trim();
            String after;
            if (before.length() != 0) {
                char c = before.charAt(before.length()-1);
                // Before a (, a * follows a digit, as in 2(x); after a letter it is added only
                // when the text before is a declared variable, a parameter of this function or a
                // graph variable, so other names stay possible function calls.
                if (!endsWithFunction(before)) { // pred funcs do not use multiplications
                    if (Character.isDigit(c)) {
                        before += '*';
                    } else if (Character.isLetter(c)) {
                        String str = c + "";
                        // collect the whole text before the bracket
                        for (int j = before.length() - 2; j >= 0; j--) {
                            str = before.charAt(j) + str;
                        }

                        if (Evaluator.getInstance().getVarTable().containsKey(str)
                                || (isFunction && paramList != null && paramList.contains(str))) {
                            before += '*';	// add * when the word is a variable
                        } else if (isXYZ(str)) {	// add * when the word is xyz
                            before += '*';
                        }
                    }
                }
            }
            original = original.substring(pos);// Open Brakets (
            pos = indexOfClosingBraket(original);// Closed Brakets )
            after = original.substring(0, pos+1);
            exp = before + after;

            original = original.substring(pos+1);
            // After a ), a * is added when the next non-space char is (, a digit, a letter or the
            // root sign and does not start and/or, e.g. (x+1)(x+5) and (x)2.
            if (original.length() != 0) {
                char c = original.trim().charAt(0);
                if ((c == '(' || Character.isDigit(c) ||
                        Character.isLetter(c) || c == ROOT.charAt(0)) && !startsWithAndOr(original)) {
                    exp += '*';	// add * between adjacent brackets
                }
            }
        }
        exp += original;
        return exp;
    }

    // If str starts with an exponent like e5, returns the length of the exponent, or -1 otherwise.
    private int isScientificNotation(String str) {
        // The count is taken on the trimmed text: e5+1 gives 2, e-5 gives 3, while e1.5 and ex
        // give -1.
        str = str.trim();
        if (str.length() < 2) return -1;
        char ch = str.charAt(0);
        if (ch != 'e' && ch != 'E') return -1;
        // A minus sign after 'e' belongs to the exponent.
        int i = (str.charAt(1) == '-') ? 2 : 1;
        boolean digit = false;
        while (i < str.length()) {
            ch = str.charAt(i);
            if (Character.isDigit(ch)) {
                digit = true;
                i++;
                continue;
            } else if (ch == DECIMAL_CHAR) {   // exponents must be integers
                return -1;
            } else if (digit) {                // the digits ended here
                return i;
            }
            return -1;                         // no digit after the 'e': a name, as in "exp(1)"
        }
        return digit ? str.length() : -1;		// If there is no number, then return -1
    }

    /**
     * Exact, case-sensitive match against VARIABLES, and only when includeXY is set.
     */
    private boolean isXYZ(String str) {
        if (includeXY) {
            for(String var : VARIABLES) {
                if(str.equals(var)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Underscore counts as a letter, so names like a_1 keep their digits in the first pass of
     * addMultiplications.
     */
    private boolean isLetter(char ch) {
        return Character.isLetter(ch) || ch == '_';
    }

    public boolean startsWithAndOr(String str) {
        // Only the leading letters after trimming are checked.
        return str.trim().startsWith("and") || str.trim().startsWith("or");
    }

    public boolean endsWithAndOr(String str) {
        return str.trim().endsWith("and") || str.trim().endsWith("or");
    }

    /**
     * Predefined names are matched against the lower-cased text, user function names as written; a
     * true result stops addMultiplications from putting * between a function name and its
     * argument.
     */
    protected boolean endsWithFunction(String str) {
        for (String func : FUNCTIONS.keySet()) {
            if (str.toLowerCase().endsWith(func)) return true;
        }
        // user defined functions
        for (String func : Evaluator.getInstance().getFuncTable().keySet()) {
            if (str.endsWith(func)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies Java's Unicode identifier rules to the trimmed text, so x1 passes while 1x, a-b and
     * the empty string fail.
     */
    public static boolean isValidVarName(String name) {
        name = name.trim();
        if (name.length() == 0) {
            return false;
        }
        if (! Character.isUnicodeIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (! Character.isUnicodeIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parse for binary operators, whether it does exist in the equation.
     */
    private MathNode parseForOperator(String[] ops, String exp) {
        // Splits exp at each operator of the group found outside brackets, left to right, one
        // child per operand; each child carries the code of the operator after it and the last
        // carries 0. For example 1-2+3 gives children 1 (code 11), 2 (code 10) and 3 (code 0).
        // Returns null when no operator of the group appears.
        MathNode mathNode = null;
        byte operatorCode;
        String operator = "";
        int previous = 0;

        for (int i = 0; i < exp.length(); i++) {
            String sub = exp.substring(i);

            // Bracket groups are jumped over, so operators inside them are left to a deeper parse.
            if (sub.charAt(0) == '(') {
                int k2 = indexOfClosingBraket(sub);
                i = i+k2;
                continue;
            }

            for (int k = 0; k < ops.length; k++) {
                operator = ops[k];
                // Near the end of the text a spaced operator like " and " is matched without its
                // trailing space, so a dangling and reaches the missing right side error.
                if(sub.length() < operator.length() && operator.endsWith(" ")) {
                    operator = operator.substring(0, operator.length()-1);
                }
                if (sub.startsWith(operator)) {
                    String before = exp.substring(previous, i).trim();
                    char c = before.length()-1>=0 ? before.charAt(before.length()-1) : ' ';
                    // A minus with nothing or another operator before it is a sign, not a
                    // subtraction, e.g. 2*-3.
                    if (operator.equals("-")) {
                        if (before.length() == 0 || c == '+' || c == '-' ||		// -2e3 - 5
                                c == '*' || c == '/' || c == '^') {		// +2e3* -5
                            continue;
                        } else if (c == 'e' || c == 'E') {
                            // check if there is a digit before e (like 1e-5)
                            if(before.length()-2>=0 && Character.isDigit(before.charAt(before.length()-2))) {
                                int index2;
                                // The "e" prefix lets isScientificNotation read the sign and
                                // digits that follow; index2 counts that 'e', the sign and the digits.
                                if ((index2 = isScientificNotation("e" +exp.substring(i))) != -1) {
                                    // For 1e-5 with i on the minus, index2 is 3 for e-5, so i
                                    // moves onto the 5 and the loop's increment steps past the
                                    // exponent.
                                    i = i + index2 - 2;
                                    continue;
                                }
                            }
                        }
                    }

                    if (mathNode == null) {
                        mathNode = new MathNode(exp);
                    }
                    if (before.trim().equals("")) {
                        throw new RuntimeException("Missing left side of the "+operator+" operator: "+exp);
                    }
                    operatorCode = operatorCodes.get(ops[k]);
                    mathNode.addChild(parse(before), operatorCode);
                    // previous marks where the next operand starts, and i is left on the
                    // operator's last char.
                    previous = i + operator.length();
                    i = i +operator.length() -1;
                    break;
                }
            }
        }

        if (mathNode != null) {
            String after = exp.substring(previous);
            if (after.trim().equals("")) {
                throw new RuntimeException("Missing right side of the "+operator+" operator: "+exp);
            }
            mathNode.addChild(parse(after), (byte)0);
        }
        return mathNode;
    }

    private MathNode parseForFunctions(String exp) {
        // Check if there is a predefined function inside.
        String funcName = null;
        int max = 0;
        for (String func : FUNCTIONS.keySet()) {
            if (exp.startsWith(func)) {
                int length = func.length();
                if (max < length) { // find the longest name
                    max = length;
                    funcName = func;
                }
            }
        }
        if (funcName == null) return null;

        byte code;
        if ((Byte)(code = FUNCTIONS.get(funcName)) != null) {
            Byte numOfParams = FUNC_PARAM.get(funcName);
            if (numOfParams == null) {
                numOfParams = 1;
            }
            String str = exp.substring(funcName.length());
            if (!str.startsWith("(") && !str.startsWith(" ") && !str.trim().equals("")) {
                return null;
            }

            int i = 0;
            String args = "()";
            if (!str.trim().equals("")) {
                i = indexOfClosingBraket(str);
                // Text after the argument group means this is not one call; null lets the later
                // rules try.
                if (i < str.trim().length()-1) {
                    return null;
                }
                args = str.substring(0,i+1).trim();
            }

            int num = 0;
            if(args.equals("()")) {
                num = 0;
            } else {
                num = countComma(args) +1;
            }

            // The count must match exactly: rand takes 0, atan2, rootn, max and min take 2, every
            // other name 1.
            if (num != numOfParams) {
                throw new RuntimeException("Wrong number of parameters. Function '" + funcName + "' takes " +
                        numOfParams + " parameter" + ((numOfParams > 1) ? "s" : "") + ".");
            }
            MathNode mathNode = new MathNode(exp);
            try {
                // For empty brackets removeBrackets throws; that is ignored because the
                // zero-argument case below parses 0 instead of args.
                args = removeBrackets(args);
            } catch (Exception e) {

            }

            if (num == 0) {
                mathNode.addChild(parse("0"), code);
            } else if (num == 1) {
                mathNode.addChild(parse(args), code);
            } else {
                mathNode.addChild(parseForOperator(new String[]{String.valueOf(PARAMETER_COMMA_CHAR)},
                        args), code);
            }

            return mathNode;
        }
        return null;
    }

    /**
     * Remove one pair of enclosing brackets, if any.
     */
    private String removeBrackets(String exp) {
        // Only a pair whose first ( closes at the last char is removed, so (a)+(b) stays as it is,
        // and one call strips one level: ((a)) gives (a).
        exp = exp.trim();
        // Maybe the expression doesn't have any Braket
        if (exp.charAt(0) == '(' && indexOfClosingBraket(exp) == exp.length()-1) {
            exp = exp.substring(1, exp.length()-1);
        }

        if(exp.trim().isEmpty()) {
            throw new RuntimeException("Invalid entry: empty brackets ()");
        }
        return exp;
    }

    /**
     * Parse the custom functions
     */
    private MathNode parseForCustomFunctions(String exp) {
        // Takes the name before the first space or argument group and looks it up in the Evaluator
        // function table, returning null if it is not there. The argument count must equal the
        // stored parameter count and cannot be zero; the FuncInfo is attached to the node and the
        // name added to usedVariables.
        int spaceBrakPos = indexOfBracketOrSpace(exp);
        if( spaceBrakPos == -1) {	// no space after variable name
            spaceBrakPos = exp.length();
        }

        String name = exp.substring(0, spaceBrakPos).trim();
        FuncInfo funcInfo = Evaluator.getInstance().getFuncTable().get(name);
        if(funcInfo != null) {
            int params = funcInfo.getNumOfParameters();
            MathNode mathNode;
            int index = 0;

            int k = name.length();
            // A known name must be followed by ( or a space, so a bare f is an error rather than a
            // variable.
            if (k >= exp.length() || (exp.charAt(k) != '(' && exp.charAt(k) != ' ')) {
                throw new RuntimeException("Opening braket expected after the function '"+name+"'");
            }
            index = indexOfClosingBraket(exp.substring(k));

            String str = exp.substring(k, k+index+1).trim();
            int n = countComma(str)+1;

            if (n == params && !str.equals("()")) {
                mathNode = new MathNode(exp);
                str = removeBrackets(str);
                if (params == 1) {
                    mathNode.addChild(parse(str), (byte)0);
                } else {
                    mathNode.addChild(parseForOperator(new String[]{String.valueOf(PARAMETER_COMMA_CHAR)}, str), (byte)0);
                }
                mathNode.setFunctions(funcInfo);
                usedVariables.add(name);
                return mathNode;
            } else {
                throw new RuntimeException("Wrong number of parameters. Function '" + name + "' takes " + params +
                        " parameter" + ((params > 1) ? "s" : "") + ".");
            }
        }
        return null;
    }

    /**
     * Find the closing braket of the first open one.
     */
    private int indexOfClosingBraket(String exp) {
        // If exp starts with ( the index of its matching ) is returned, e.g. (a(b))c gives 5, and
        // an exception is thrown when it never closes. Otherwise the text is an unbracketed
        // argument: the scan stops before the first char at depth zero that is not a letter,
        // digit, space, comma, dot, semicolon or root sign, e.g. " x+1" gives 1, and with no such
        // char the last index is returned.
        boolean closeBraketRequired = false;
        int numOfOpenBrakets = 0;

        if(exp.charAt(0) == '(') {
            closeBraketRequired = true;
        }

        char ch;
        int i;
        numOfOpenBrakets = 0;
        for (i = 0; i < exp.length(); i++) {
            ch = exp.charAt(i);
            switch (ch) {
                case '(':
                    numOfOpenBrakets++;
                    break;

                case ')':
                    numOfOpenBrakets--;
                    if(closeBraketRequired && numOfOpenBrakets == 0) {
                        return i;
                    }
                    break;

                default:
                    if (! closeBraketRequired && numOfOpenBrakets == 0 &&
                            Character.isLetterOrDigit(ch) == false &&
                            ch != ' ' && ch != ',' && ch != '.' && ch != ';' && ch != ROOT.charAt(0)) {
                        return i-1;
                    }
                    break;
            }
        }

        if(! closeBraketRequired) {
            return exp.length()-1;
        }
        throw new RuntimeException("Missing closing braket in: "+exp);
    }

    /**
     * Check if the string has equal number of opening and closing brackets.
     */
    private void checkBrackets(String exp) {
        // The message shows the text from the last opening bracket at depth zero, e.g. (a))
        // reports (a)).
        int count = 0;
        int braket = 0;
        for (int i = 0; i < exp.length(); i++) {
            char ch = exp.charAt(i);

            if (ch == '(') {
                if (count == 0) {
                    braket = i;
                }
                count ++;
            } else if (ch == ')') {
                count --;
                if (count < 0) {
                    throw new RuntimeException("Too many closing brackets in: "+exp.substring(braket, i+1));
                }
            }
        }
        if(count != 0) {
            throw new RuntimeException("Missing closing braket in: "+exp.substring(braket));
        }
    }


    /**
     * Return the count of parameter separators outside nested brackets in the bracketed expression.
     */
    private int countComma(String exp) {
        // Outer brackets are dropped when exp starts with (, and nested groups are skipped, so
        // (a,(b,c),d) gives 2; the argument count is this plus 1.
        int count = 0;
        if (exp.charAt(0) == '(') {
            exp = exp.substring(1, exp.length()-1);
        }

        for (int i = 0; i < exp.length(); i++) {
            char ch = exp.charAt(i);
            if (ch == '(') { // go to the last Braket
                i += indexOfClosingBraket(exp.substring(i));
            } else if (ch == PARAMETER_COMMA_CHAR) {
                count++;
            }
        }
        return count;
    }

    /**
     * Null unless this expression defines a function or setParamList was called.
     */
    public ArrayList<String> getParamList() {
        return paramList;
    }
    public void setParamList(ArrayList<String> paramList) {
        this.paramList = paramList;
    }

    public String getName() {
        return name;
    }

    public boolean isFunction() {
        return isFunction;
    }

    public boolean isVariable() {
        return isVariable;
    }

    /**
     * Filled during parsing with the undeclared names described at the field; the list itself is
     * returned, not a copy.
     */
    public ArrayList<String> getNewExpressionNames() {
        return newExpressionNames;
    }

    public ArrayList<String> getUsedVariables() {
        return usedVariables;
    }

    public String getEquationStr() {
        return orgEquationStr;
    }

    public boolean isEquation() {
        return isEquation;
    }

    public ArrayList<String> getUsedValidVariables() {
        return usedValidVariables;
    }

    @Override
    public String toString() {
        return orgEquationStr;
    }

    public void setResultText(String text) {
        resultStr = text;
    }

    /**
     * Returns "..." until setResultText is called.
     */
    public String getResultStr() {
        return resultStr;
    }

    /**
     * True when a leading doubled operator was rewritten to ~ or a ~ token was parsed.
     */
    public boolean isUsingPreviousEquation() {
        return isUsingPreviousEquation;
    }
}
