package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

import soltevan.calculator.gui.event.ValueChangeEvent;
import soltevan.calculator.gui.event.ValueChangeListener;
import soltevan.calculator.util.Util;

/**
 * Text field and up/down arrow buttons bound to one BigDecimal value held by a
 * SpinnerBigDecimalModel. Listeners are told each time the value changes: on Enter, on focus loss,
 * on an arrow step and on setValue. A null value is shown as "-".
 */
public class UpDownText extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Listeners are called in the order they were added.
	 */
	private final ArrayList<ValueChangeListener> listeners = new ArrayList<ValueChangeListener>();
	/**
	 * Field initializers run before the constructor body, so the model already exists when
	 * initialize adds its listener.
	 */
	private final Model model = new Model();
	private JTextField textField = null;
	private JPanel buttonPanel = null;

	public UpDownText() {
		super();
		initialize();
	}

	private void initialize() {
		this.setLayout(new BorderLayout());
		this.add(getTextField(), BorderLayout.CENTER);
		this.add(getButtonPanel(), BorderLayout.EAST);
		// The model fires only when the value really changes, so an unchanged Enter or a step
		// held at the minimum tells nobody.
		model.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				showValue();
				// Every change counts as final here: a typed value or an arrow step leaves nothing
				// in progress.
				fireValueChangeEvents(new ValueChangeEvent(UpDownText.this, (BigDecimal)model.getValue(), true));
			}
		});
		showValue();
	}

	private JTextField getTextField() {
		if (textField == null) {
			textField = new JTextField();
			textField.setColumns(5);
			// The minimum width is held at the five-column preferred size.
			textField.setMinimumSize(textField.getPreferredSize());
			Util.applySelectOnFocus(textField);
			textField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					commit();
				}
			});
			textField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(final FocusEvent e) {
					// Enter followed by focus loss commits twice; the second commit changes
					// nothing, so nobody is told again.
					commit();
				}
			});
			textField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(final KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_UP) {
						step(true);
					} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
						step(false);
					}
				}
			});
		}
		return textField;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			BasicArrowButton upButton = new BasicArrowButton(SwingConstants.NORTH);
			upButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					step(true);
				}
			});
			BasicArrowButton downButton = new BasicArrowButton(SwingConstants.SOUTH);
			downButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					step(false);
				}
			});
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridLayout(2, 1));
			buttonPanel.add(upButton);
			buttonPanel.add(downButton);
		}
		return buttonPanel;
	}

	/**
	 * The model whose minimum callers set, e.g. getModel().setMinimum(BigDecimal.ONE); the
	 * minimum holds for typed values, steps and setValue alike.
	 */
	public SpinnerBigDecimalModel getModel() {
		return model;
	}

	/**
	 * Shows the value, or "-" for null, and tells the listeners if it differs from the current one.
	 */
	public void setValue(final BigDecimal value) {
		model.setValue(value);
		// The explicit showValue also restores the text when the value is unchanged and the model
		// fires nothing.
		showValue();
	}

	public void addValueChangeListener(final ValueChangeListener l) {
		listeners.add(l);
	}

	private void fireValueChangeEvents(final ValueChangeEvent e) {
		for (ValueChangeListener l : listeners) {
			l.valueChanged(e);
		}
	}

	/**
	 * Takes the typed text as the value; text that is not a number puts the last value back.
	 */
	private void commit() {
		try {
			// Empty or non-numeric text, "-" included, throws here and the last value is shown
			// again.
			model.setValue(new BigDecimal(textField.getText().trim()));
		} catch (final NumberFormatException e) {
			// NOT A NUMBER
		}
		showValue();
	}

	private void step(final boolean up) {
		// Typed text counts first, so the step starts from what the field shows.
		commit();
		// A step below the minimum is raised back to it, so stepping down at the minimum changes
		// nothing.
		model.setValue(up ? model.getNextValue() : model.getPreviousValue());
	}

	private void showValue() {
		final BigDecimal value = (BigDecimal)model.getValue();
		textField.setText(value == null ? "-" : value.toPlainString());
		// The caret goes to the start so a long value shows its leading digits in the narrow
		// field.
		textField.setCaretPosition(0);
	}

	/**
	 * SpinnerBigDecimalModel fixes its bounds when it is built; this one takes its minimum later
	 * and applies it to every value set, steps included.
	 */
	private static class Model extends SpinnerBigDecimalModel {
		private static final long serialVersionUID = 1L;
		private BigDecimal minimum = null;

		Model() {
			super(BigDecimal.ZERO, null, null, BigDecimal.ONE);
		}

		@Override
		public void setMinimum(final Comparable<?> minimum) {
			// Only a BigDecimal or null is accepted; null removes the limit. The current value is
			// not adjusted, only the values set after.
			this.minimum = (BigDecimal)minimum;
		}

		@Override
		public void setValue(final Object value) {
			super.setValue(atLeastMinimum(value));
		}

		private Object atLeastMinimum(final Object value) {
			// Null and non-BigDecimal values pass through unchanged; compareTo ignores scale, so
			// 1.0 equals a minimum of 1.
			if (minimum != null && value instanceof BigDecimal && ((BigDecimal)value).compareTo(minimum) < 0) {
				return minimum;
			}
			return value;
		}
	}
}
