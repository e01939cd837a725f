/*
 * Panel that edits one BigDecimal through a label, a text field and a slider running from 1 to 20,
 * kept in step with each other. Pressing Enter in the field or moving the slider sets value and
 * calls update. update writes the value back into both controls and notifies the registered
 * ValueChangeListeners. The lock flag is raised during each of these programmatic writes so the
 * controls' own listeners ignore the changes the writes cause; setValue uses it too but notifies
 * no one.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import soltevan.calculator.gui.event.ValueChangeEvent;
import soltevan.calculator.gui.event.ValueChangeListener;
import soltevan.calculator.util.Util;

public class SliderText extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Notified in the order they were added, duplicates included.
	 */
	private final ArrayList<ValueChangeListener> listeners = new ArrayList<ValueChangeListener>();
	private JLabel label = null;
	private JTextField textField = null;
	private JSlider slider = null;
	private String varName = "all";
	private JPanel panel = null;
	/**
	 * The current value; it may lie outside the slider's range, in which case the slider shows its
	 * integer part clamped to 1..20.
	 */
	private BigDecimal value = BigDecimal.ZERO;
	/**
	 * True while this class itself is writing to the text field or slider.
	 */
	private boolean lock = false;

	public SliderText() {
		super();
		initialize();
	}

	public SliderText(final String name) {
		super();
		varName = name;
		initialize();
	}

	private void initialize() {
		label = new JLabel(varName);
		this.setSize(265, 31);
		this.setLayout(new BorderLayout());
		this.add(getPanel(), BorderLayout.CENTER);
	}

	private JTextField getTextField() {
		if (textField == null) {
			textField = new JTextField();
			textField.setColumns(4);
			// Minimum equals preferred, so GridBagLayout does not shrink the field below four
			// columns.
			textField.setMinimumSize(textField.getPreferredSize());
			Util.applySelectOnFocus(textField);
			textField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					if (lock)
						return;
					try {
						// Text that BigDecimal cannot parse, such as "abc" or an empty field,
						// throws here; the catch leaves value unchanged and listeners unnotified.
						value = new BigDecimal(textField.getText());
						update();
					} catch (final Exception e1) {
						// NOT A NUMBER
					}
				}
			});
		}
		return textField;
	}

	private JSlider getSlider() {
		if (slider == null) {
			slider = new JSlider();
			slider.setAlignmentX(Component.RIGHT_ALIGNMENT);
			// The maximum is set before the value 10 and the minimum 1 after it; with snapping,
			// every position is an integer from 1 to 20.
			slider.setMaximum(20);
			slider.setValue(10);
			slider.setPaintTicks(true);
			slider.setSnapToTicks(true);
			slider.setMinorTickSpacing(1);
			slider.setMinimum(1);
			// A narrow preferred width lets the slider shrink, while its weightx of 1.0 hands it
			// all spare width.
			slider.setPreferredSize(new Dimension(10, slider.getPreferredSize().height));
			slider.setMinimumSize(slider.getPreferredSize());
			slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(final ChangeEvent e) {
					if (lock)
						return;
					// Slider values are whole numbers, and this fires during a drag as well as on
					// release.
					value = new BigDecimal(slider.getValue());
					update();
				}
			});
		}
		return slider;
	}

	public String getVarName() {
		return varName;
	}

	public void setVarName(final String varName) {
		this.varName = varName;
		label.setText(varName);

		// The label is at least 25 pixels wide and fixed at 16 pixels high.
		Dimension d = new Dimension(Math.max(25, label.getPreferredSize().width), 16);
		label.setMinimumSize(d);
		label.setPreferredSize(d);
		label.updateUI();
	}

	private JPanel getPanel() {
		if (panel == null) {

			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints21.gridy = GridBagConstraints.RELATIVE;
			gridBagConstraints21.weightx = 1.0D;
			gridBagConstraints21.gridx = GridBagConstraints.RELATIVE;
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints11.gridy = GridBagConstraints.RELATIVE;
			gridBagConstraints11.gridx = GridBagConstraints.RELATIVE;
			GridBagConstraints gridBagConstraints01 = new GridBagConstraints();
			gridBagConstraints01.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints01.weightx = 0.0D;
			gridBagConstraints01.gridx = GridBagConstraints.RELATIVE;
			gridBagConstraints01.gridy = GridBagConstraints.RELATIVE;
			panel = new JPanel();
			panel.setLayout(new GridBagLayout());
			panel.add(label, gridBagConstraints01);
			panel.add(getTextField(), gridBagConstraints11);
			panel.add(getSlider(), gridBagConstraints21);
		}
		return panel;
	}

	public BigDecimal getValue() {
		return value;
	}

	/**
	 * Writes both controls with lock raised, so neither listener reacts and no ValueChangeEvent
	 * fires; for example 3.7 shows "3.7" in the field and puts the slider at 3.
	 */
	public void setValue(final BigDecimal newValue) {
		value = newValue;
		lock = true;
		textField.setText(value.toString());

		slider.setValue(value.intValue());

		// Moves the caret to the start so a long number shows from its first digit.
		textField.setCaretPosition(0);
		lock = false;
	}

	public void addValueChangeListener(final ValueChangeListener l) {
		listeners.add(l);
	}

	public void fireValueChangeEvents(final ValueChangeEvent e) {
		for (ValueChangeListener l : listeners) {
			l.valueChanged(e);
		}
	}

	/**
	 * The event's third argument is false for intermediate drag positions and true on release or
	 * after Enter.
	 */
	private void update() {
		lock = true;

		// Rewrites the text in BigDecimal's toString form, so an entry of "1e2" is shown as
		// "1E+2".
		textField.setText(String.valueOf(value));
		slider.setValue(value.intValue());
		fireValueChangeEvents(new ValueChangeEvent(this, value, !slider.getValueIsAdjusting()));

		lock = false;
	}

}
