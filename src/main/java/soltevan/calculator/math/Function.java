/*
 * Links a GUI equation panel to an optional parsed equation: result text is read from and written
 * to the equation when one is set, and otherwise the panel's result field.
 */
package soltevan.calculator.math;

import soltevan.calculator.gui.EquationPanel;

public class Function {
    protected MathExpression equation;
    protected EquationPanel eqPanel;

    public Function(final EquationPanel eqPanel) {
        this.eqPanel = eqPanel;
    }

    /**
     * The index is ignored here; this class holds a single equation.
     */
    public MathExpression getEquation(final int currentIndex) {
        return equation;
    }

    public void setEquation(final int index, final MathExpression equation) {
        this.equation = equation;
    }

    public EquationPanel getEqPanel() {
        return eqPanel;
    }

    /**
     * Precedence: a non-empty tooltip on the current text field wins, then the panel's result
     * field when no equation is set, then the equation's own result text.
     */
    public String getResultStr() {
        final String str = eqPanel.getEqTextFieldCurrent().getToolTipText();
        if (str != null && !str.isEmpty()) {
            return str;
        }

        if (equation == null) {
            return eqPanel.getEqResultTextField().getText();
        }
        return equation.getResultStr();
    }

    public void setResultStr(final String resultStr) {
        if (equation == null) {
            eqPanel.getEqResultTextField().setText(resultStr);
        } else {
            equation.setResultText(resultStr);
        }
    }

    public boolean isUsingPreviousEquation() {
        return equation != null && equation.isUsingPreviousEquation();
    }

    /**
     * Whether to evaluate follows the panel's checkbox state at the time of the call.
     */
    public boolean isEvaluate() {
        return eqPanel.getEqCheckBox().isSelected();
    }
}
