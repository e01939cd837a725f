package soltevan.calculator.math;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * 
 * This deal with the EquationPanel and Functions and solving all of the equations
 *
 */
public class FunctionManager {

	/**
	 * Shown as the result text when the input defines a function; done() also checks for this
	 * exact text to decide whether to move focus to the next entry, so both uses must stay the
	 * same.
	 */
	public static final String FUNC_DEFINED = "Function Defined.";
	
	// Hash map contains the EqPanel (eq # and GUI) and (Function) the object that contains the function
	protected Map<EquationPanel, Function> functions; 
	
	// List of equation panels sorted by eq order
	protected ArrayList<EquationPanel> eqPanels;
	
	// singleton
	protected static FunctionManager instance = null;

	protected EquationPanel currentEqPanel;
	
	protected ArrayList<String> validVariables = null;
	
	protected JTextArea resultTextArea;
	
	/**
	 * singleton
	 */
	public static void init() {
		instance = new FunctionManager();
	}
	
	/**
	 * Returns null until init() has run; init() called again swaps in a new manager with empty
	 * maps and panel list.
	 */
	public static FunctionManager getInstance() {
		return instance;
	}
	
	/**
	 * Constructor... initialize data structures
	 */
	protected FunctionManager() {
		this.functions = new HashMap<EquationPanel, Function>();
		this.eqPanels = new ArrayList<EquationPanel>();
		this.currentEqPanel = null;
	}
	
	/**
	 * Never returns null: an unknown panel, including a null current panel, gets a new Function
	 * that is stored under that key, so later size() and getAll() include it.
	 */
	public Function get(EquationPanel eqPanel) {
		Function function = functions.get(eqPanel);
		if (function == null) {
			// lazy create of graph
			function = new Function(eqPanel);
			functions.put(eqPanel, function);
		}
		return function;
	}
	
	public int size() {
		return functions.size();
	}
	
	public void add(EquationPanel eqPanel, Function function) {
		functions.put(eqPanel, function);
	}
	
	public void remove(EquationPanel eqPanel) {
		functions.remove(eqPanel);
	}

	/**
	 * Remove all functions
	 */
	public void clear() {
		this.functions.clear();
	}
	
	/**
	 * Retrieve the functions to be graphed (the map's values)
	 */
	public Collection<Function> getAll() {
		// This is the live view of the map, so adding or removing panels changes a collection a
		// caller is still holding.
		return functions.values();
	}

	/**
	 * Get the currently selected equation panel in the GUI
	 */
	public EquationPanel getCurrentEqPanel() {
		return this.currentEqPanel;
	}
	
	public Function getCurrentGraph() {
		return get(this.currentEqPanel);
	}

	/**
	 * Sets the currently selected equation panel in the GUI
	 * @param currentEqPanel
	 */
	public void setCurrentEqPanel(EquationPanel currentEqPanel) {
		this.currentEqPanel = currentEqPanel;
	}

	/**
	 * Calculate the first equation of the specified eq panel
	 * @param eqPanel
	 * @param rootCause
	 * @param resultTextArea
	 */
	public void calculate(final EquationPanel eqPanel, final boolean rootCause, final JTextArea resultTextArea) {
		calculate(eqPanel, 1, rootCause, resultTextArea);
	}

	/**
	 * Whether to show the equation result text field
	 */
	protected boolean isShowEqResult(EquationPanel eqPanel) {
		return true;
	}

	/**
	 * Calculate just the evaluate equation specified by the eq number with the eq panel
	 * @param eqPanel
	 * @param eqIndex
	 */
	public void calculate(final EquationPanel eqPanel, final int eqIndex, final boolean rootCause, final JTextArea resultTextArea) {
		// Getting the function first means an empty equation still creates and registers the
		// panel's Function.
		Function function = get(eqPanel);
		
		
		JTextField eqResultTextField = eqPanel.getEqResultTextField();
		JTextField eqTextField = eqPanel.getEqTextField(eqIndex);
		// The small result field and the shared result area are only written when this line is the
		// one the user is on, so recalculating other lines leaves them alone.
		boolean eqTextFieldCurrent = (
				eqTextField == eqPanel.getEqTextFieldCurrent());
		boolean isCurrentEqPanel = (
				eqPanel == getCurrentEqPanel() && 
				eqTextFieldCurrent);
		
		// Blank input clears the stored equation instead of parsing, so an emptied line no longer
		// feeds later equations.
		if (eqTextField.getText().trim().equals("")) {
			// nothing to parse
			function.setEquation(eqIndex, null);
			if (eqTextFieldCurrent) {
				eqResultTextField.setText("");
			}
			if (isCurrentEqPanel) {
				resultTextArea.setText("");
			}
		}
		else {
				MathExpression equation = calculate(eqTextField,
						(eqTextFieldCurrent ? eqResultTextField : null), 
						(isCurrentEqPanel ? resultTextArea : null), 
						rootCause, null, function, false);
				function.setEquation(eqIndex, equation);
				// Only in SMC mode does the result field hide for function definitions and
				// comments; a null equation leaves visibility unchanged.
				if (License.isSMC() && equation != null) {
					if (equation.isFunction() || MathExpression.isComment(eqTextField.getText())) {
						eqPanel.setEqResultVisible(false);
					}
					else {
						eqPanel.setEqResultVisible(isShowEqResult(eqPanel));
					}
				}
		}
	}
	
	/**
	 * Calculate the value of the evaluate equation 
	 */
	public MathExpression calculate(
			final JTextField eqTextField,
			final JTextField eqResultTextField,
			final JTextArea resultTextArea,
			final boolean rootCause,
			String equationStrInput,
			final Function function,
			boolean isProgrammer) {
		
		MathExpression equation = null;
		// default to the text field's contents
		if (equationStrInput == null) {
			equationStrInput = eqTextField.getText();
		}
		
		String errorStr = null;
		String resultStr = null;
		
		try {
			System.out.println("Parse: " + eqTextField.getText());
			
			// Shows "..." while work is running; the finally block always replaces it with the
			// real result or the error.
			initEqResult(eqResultTextField, resultTextArea, "...");
			
			// parse it!
			equation = newExpression(function, equationStrInput, isProgrammer);
			
			// reset color and tooltips
			eqTextField.setForeground(Color.BLACK);
			eqTextField.setToolTipText(null);
			
			// if there were no errors when parsing the equation, evaluate it
			if (equation.isFunction()) {
				resultStr = FUNC_DEFINED;
			}
			else if (function == null || function.isEvaluate()) {
				// set default
				resultStr = "n/a";
				try {
					if (equation.isEquation()) {
						ArrayList<String> variables = equation.getNewExpressionNames();
						// Solving needs exactly one new name: zero or two or more names leave a
						// message instead of calling the solver.
						if (variables.size() == 0) {
							// no variable in equation to solve for!
							resultStr = "No variable in equation to solve for.";
						}
						else if (variables.size() > 1) {
							// too many variables in equation to solve for!
							resultStr = "Too many variables in equation. Can only solve for one variable.";
						}
						else {
							String variable = variables.get(0);
							// remove the solved for variable
							variables.remove(0);
							// attempt to solve for the variable
							if (EquationSolver.getInstance().solve(equation, variable, eqResultTextField, resultTextArea).isEmpty()) {
								// no solution
								resultStr = "No solution in this range";
							}
							else {
								resultStr = equation.getResultStr();
							}
						}
					}
					else if (!MathExpression.isComment(equationStrInput)) {
						// direct evaluation
						Number value = Evaluator.getInstance().evaluate(equation, true);
						if (value != null) {
							resultStr = Util.roundCalResult(Evaluator.getInstance().getMath().toRadix(value, Config.getInstance().getOutputBase()));
						}
					}
				} catch (NAResultException e) {
					// could not be evaluated for some reason
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			if (resultStr != null && eqResultTextField != null) {
				// set the evaluate result value
				eqResultTextField.setText(resultStr);
				eqResultTextField.setCaretPosition(0);
				eqResultTextField.setToolTipText(resultStr);
				equation.setResultText(resultStr);
			}
			
			if (resultStr != null) {
				System.out.println("\t -> " + resultStr);		
			}
		} catch (CancelException e) {
			resultStr = "";
			throw e;
		} catch (OutOfMemoryError s) {
			System.err.println("FunctionManager.java - " + s.getMessage());
			errorStr = "Out of Memory!";
		} catch (StackOverflowError s) {
			System.err.println("FunctionManager.java - " + s.getMessage());
			errorStr = "Out of Memory!";
		} catch (Exception e) {
			System.err.println("FunctionManager.java - " + e.getMessage());
			errorStr = e.getMessage();
			if (Util.DEBUG) {
				e.printStackTrace();
			}
			// fall back when the exception has no message
			if (errorStr == null) {
				errorStr = "Invalid Operation!";
			}
		} finally {
				if (errorStr != null) {
				
				// indicate an error by turning the evaluate color red and changing the tooltip
				eqTextField.setToolTipText(errorStr);
				// With a null function the error is always shown red; otherwise only if the
				// panel's checkbox is selected.
				if (function == null || function.getEqPanel().getEqCheckBox().isSelected()) {
					eqTextField.setForeground(Color.RED);
				}
				else {
					// don't indicate errors if unchecked
					eqTextField.setForeground(Color.BLACK);
				}
				// put results of error in the evaluate result field
				if (eqResultTextField != null) {
					eqResultTextField.setText(errorStr);
					eqResultTextField.setToolTipText(errorStr);
					eqResultTextField.setCaretPosition(0);
				}
				resultStr = errorStr;
				
				// Only the triggering calculation pops up an error, so a full recalculation shows
				// at most the one the user caused.
				if (rootCause) {
					Util.reportError(errorStr);
				}
			}
			
			if (equation != null) {
				equation.setResultText(resultStr);
			}
			initEqResult(eqResultTextField, resultTextArea, resultStr);
		}
		return equation;
	}

	protected MathExpression newExpression(final Function function, String equationStrInput, boolean isProgrammer) {
		return new MathExpression(equationStrInput, validVariables, isProgrammer, true);
	}

	/**
	 * Put str in the results text fields, updates line wrapping
	 * @param eqResultTextField evaluate result
	 * @param resultTextArea result
	 * @param str text
	 */
	private void initEqResult(JTextField eqResultTextField, JTextArea resultTextArea, String str) {
		
		if (eqResultTextField != null) {
			eqResultTextField.setText(str);
			// reset to the start of the text
			eqResultTextField.setCaretPosition(0);
		}
		
		if (resultTextArea != null) {
			// Wrapping is turned off for 100000 characters or more, and the divider is pulled up
			// to keep the text visible.
			boolean lineWrap = str == null || str.length() < 100000;
			resultTextArea.setLineWrap(lineWrap);
			if (!lineWrap) {
				JSplitPane resultSplitPane = MainPanel.getInstance().getResultSplitPane();
				int splitHeight = resultSplitPane.getSize().height;
				// keep at least 60 pixels below the divider
				int dividerLoc = splitHeight - 60;
				if (resultSplitPane.getDividerLocation() > dividerLoc) {
					resultSplitPane.setDividerLocation(dividerLoc);
				}
			}
			resultTextArea.setText(str);
			// reset to the start of the text
			resultTextArea.setCaretPosition(0);
			resultTextArea.repaint();
		}
	}
	
	/**
	 * recalculate everything with respect to the other equations in the set
	 */
	public void calculateAll(boolean rootCause) {

		// clear the variable and function tables
		Evaluator.getInstance().getVarTable().clear();
		Evaluator.getInstance().getFuncTable().clear();
	
		// go through each panel and re-parse the functions
		for (int i = 0; i < eqPanels.size(); i++) {
			EquationPanel panel = eqPanels.get(i);

			// Unchecked panels are skipped, so their names stay undefined for the panels after
			// them.
			if (panel.getEqCheckBox().isSelected()) {
				
				if (rootCause && panel == currentEqPanel) {
					calculate(panel, true, resultTextArea);
				} else {
					calculate(panel, false, resultTextArea);
				}
			}
		}
	}


	/**
	 * try to solve the evaluate equation in a compute thread
	 * @param recomputeAll if true, recompute all equations, otherwise just the current one
	 * @param insertAllVariables if true, insert the variables of the current equation panel
	 * @param rootCause if true, report errors and insert the variables
	 */
	public void calculateAll(final boolean recomputeAll, final boolean insertAllVariables, final boolean rootCause) {

		ComputeThread.addNewThread(new ComputeThread(MainPanel.getInstance(), 
				MainPanel.getInstance().getDrawButton(), 
				MainPanel.getInstance().getGo()) {
			@Override
			protected void compute() {
				// re-calculate all equations, or just the current one
				if (recomputeAll) {
					// recompute all functions wrt each other to see which ones 
					calculateAll(rootCause);
				}
				else {
					// just recompute the selected equation function
					calculate(currentEqPanel, rootCause, resultTextArea);
					// After one line changes, the whole list is recalculated if that line defines
					// a variable or function, or if it or the next line uses the previous result.
					MathExpression eq1 = getCurrentGraph().getEquation(1);
					boolean recalculateAll = (eq1 != null && (eq1.isVariable() || eq1.isFunction() || isNextEquationUsingCurrentEquation()));
					
					if (recalculateAll) {
						calculateAll(rootCause);					
					}
				}
				EquationPanel currentEqPanel = getCurrentEqPanel();
				// insert the equation variables
				if (insertAllVariables && currentEqPanel != null) {
					MainPanel.getInstance().getEqContainer().addEquationVariables(currentEqPanel);
				}
				else if (rootCause) {
					// include undefined variables
					MainPanel.getInstance().getEqContainer().addEquationVariables();
				}

				// re-create the variable list menu
				MainPanel.getInstance().getKeyboard().updateVarList();
			}
			
			@Override
			protected void done() {
				// now go to the next one
				String resultStr = MainPanel.getInstance().getResultTextArea().getText();
				if (resultStr.length() != 0) {
					char c = resultStr.charAt(0);
					// switch to the next entry
					if (rootCause && (Character.isDigit(c) || c == '-' || resultStr.equals(FunctionManager.FUNC_DEFINED))) {
						getCurrentEqPanel().getEqTextFieldCurrent().transferFocus();
					}
				}
			}
		});
	}

	private boolean isNextEquationUsingCurrentEquation() {
		if (getCurrentGraph().isUsingPreviousEquation()) {
			return true;
		}
		// indexOf returns -1 for a panel not in the list, which gives 0 and checks the first
		// panel.
		int nextEqIndex = eqPanels.indexOf(currentEqPanel) + 1;
		if (nextEqIndex < eqPanels.size()) {
			return get(eqPanels.get(nextEqIndex)).isUsingPreviousEquation();
		}
		return false;
	}

	public ArrayList<EquationPanel> getEqPanels() {
		return eqPanels;
	}

	public JTextArea getResultTextArea() {
		return resultTextArea;
	}

	public void setResultTextArea(JTextArea resultTextArea) {
		this.resultTextArea = resultTextArea;
	}

	public ArrayList<String> getValidVariables() {
		return validVariables;
	}
	
}
