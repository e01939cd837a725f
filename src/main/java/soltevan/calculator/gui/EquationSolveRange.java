/*
 * Shows three decimal spinners for the start, end and step of a range, each starting from its
 * value in Config when the panel is built. A change in any spinner writes all three values back to
 * Config through update. Nothing notifies other listeners, and Config is read only once, at
 * construction.
 */
package soltevan.calculator.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import soltevan.calculator.util.Config;

/**
 * From, To and Step of the range the equation solver scans, read from and written to Config.
 */
public class EquationSolveRange extends JPanel {
	private static final long serialVersionUID = 1L;
	private JSpinner fromSpinner = null;
	private JSpinner toSpinner = null;
	private JSpinner stepSpinner = null;

	public EquationSolveRange() {
		super();
		initialize();
	}

	private void initialize() {
		this.setBorder(new TitledBorder("Equation Solving Range"));
		this.setLayout(new GridBagLayout());
		Config config = Config.getInstance();
		fromSpinner = createSpinner(config.getSolveEquationRangeFrom(), BigDecimal.ONE);
		toSpinner = createSpinner(config.getSolveEquationRangeTo(), BigDecimal.ONE);
		// From and To step by 1 and Step by 0.01. No spinner has a minimum or maximum.
		stepSpinner = createSpinner(config.getSolveEquationStepSize(), new BigDecimal("0.01"));
		addRow(0, "From", fromSpinner);
		addRow(1, "To", toSpinner);
		addRow(2, "Step", stepSpinner);
	}

	private JSpinner createSpinner(BigDecimal value, BigDecimal step) {
		JSpinner spinner = new JSpinner(new SpinnerBigDecimalModel(value, null, null, step));
		// Groups thousands and shows up to ten fraction digits, so 1234.5 appears as 1,234.5.
		JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner, "#,##0.##########");
		// typed text is read as a BigDecimal, the type the model holds
		((DecimalFormat) editor.getFormat()).setParseBigDecimal(true);
		spinner.setEditor(editor);
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				update();
			}
		});
		return spinner;
	}

	private void addRow(int row, String text, JSpinner spinner) {
		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.gridx = 0;
		labelConstraints.gridy = row;
		labelConstraints.anchor = GridBagConstraints.WEST;
		// Labels sit left-aligned in column 0, with 3 pixels before the spinner.
		labelConstraints.insets = new Insets(0, 0, 0, 3);
		this.add(new JLabel(text), labelConstraints);
		GridBagConstraints spinnerConstraints = new GridBagConstraints();
		spinnerConstraints.gridx = 1;
		spinnerConstraints.gridy = row;
		// Column 1 takes all extra width, and the spinner fills it.
		spinnerConstraints.weightx = 1.0;
		spinnerConstraints.fill = GridBagConstraints.HORIZONTAL;
		this.add(spinner, spinnerConstraints);
	}

	private void update() {
		Config config = Config.getInstance();
		// The casts rely on the models holding BigDecimal values, which the editor's BigDecimal
		// parsing keeps true for typed input.
		config.setSolveEquationRangeFrom((BigDecimal) fromSpinner.getValue());
		config.setSolveEquationRangeTo((BigDecimal) toSpinner.getValue());
		config.setSolveEquationStepSize((BigDecimal) stepSpinner.getValue());
	}
}
