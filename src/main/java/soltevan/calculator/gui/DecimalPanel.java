/*
 * Builds a column of setting rows whose controls take their starting state from the Config
 * singleton. Each user change is written back to Config, and then the registered DialogListeners
 * are notified with one shared DialogEvent. updateGUI runs the other way: it copies Config into
 * every control while the lock flag is set, so the spinner and combo box listeners that check the
 * flag return at once instead of writing the same values back and firing again. Handlers for
 * settings that change other controls' enabled state (precision, rounding, scientific mode,
 * library and fractions) call updateGUI after writing. Controls are created lazily by their
 * getters, so any method can reach a control without depending on construction order.
 */
package soltevan.calculator.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;

/**
 * Number settings: precision, decimal places, scientific notation, angle unit, fractions, the
 * number library and the input and output bases. Every change is written to Config and announced
 * to the listeners.
 */
public class DecimalPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Zero size while hidden, so the dialog area fits the selected tab.
	 */
	private final Dimension dimension = new Dimension();

	/**
	 * One event object, with this panel as source, is reused for every notification.
	 */
	private final DialogEvent event = new DialogEvent(this);

	/**
	 * Holds DialogListener registrations as class and listener pairs, which fireDialogEvent walks.
	 */
	protected EventListenerList listenerList = new EventListenerList();

	/**
	 * Unit codes in the same order as the radio button names, so index i links button i to its
	 * unit both when a button is pressed and when updateGUI selects one.
	 */
	private static final int[] ANGLE_UNITS = {Evaluator.ANGLE_RADIAN, Evaluator.ANGLE_DEGREE, Evaluator.ANGLE_GRADIAN};

	/**
	 * The radixes of the base choices before "Custom".
	 */
	private static final int[] BASES = {10, 2, 8, 16};

	private JPanel precisionPanel;
	private JSpinner precisionSpinner;
	private JPanel decimalPlacesPanel;
	private JCheckBox limitDecimalCheckBox;
	private JSpinner decimalPlacesSpinner;
	private JCheckBox fixDecimalCheckBox;
	private JPanel scientificPanel;
	private JComboBox<String> scientificComboBox;
	private JSpinner scientificMaxESpinner;
	private JPanel anglePanel;
	private JRadioButton[] angleRadioButtons;
	private JPanel libraryPanel;
	private JComboBox<String> libraryComboBox;
	private JCheckBox fractionCheckBox;
	private JPanel inputBasePanel;
	private JComboBox<String> inputBaseComboBox;
	private JSpinner customInputBaseSpinner;
	private JPanel outputBasePanel;
	private JComboBox<String> outputBaseComboBox;
	private JSpinner customOutputBaseSpinner;

	/**
	 * True only while updateGUI copies Config into the controls. JSpinner.setValue and
	 * JComboBox.setSelectedIndex notify their listeners, which without this check would write the
	 * values back and fire events.
	 */
	private boolean lock = false;

	public DecimalPanel() {
		super();
		initialize();
		// The rows are built first, then updateGUI brings every control into line with Config,
		// including the combo boxes and check boxes that start at their defaults.
		updateGUI();
	}

	public void addDialogListener(DialogListener l) {
		listenerList.add(DialogListener.class, l);
	}

	private void fireDialogEvent(DialogEvent e) {
		Object[] listeners = listenerList.getListenerList();
		// EventListenerList keeps a flat array of class then listener, so the loop steps by two
		// and casts the element after each matching class.
		for (int i = 0; i < listeners.length; i += 2)
			if (listeners[i] == DialogListener.class)
				((DialogListener) listeners[i + 1]).dialogEventOccurred(e);
	}

	private void initialize() {
		// Rows stack top to bottom in the order they are added.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(getPrecisionPanel());
		add(getDecimalPlacesPanel());
		add(getScientificPanel());
		add(getAnglePanel());
		add(getLibraryPanel());
		add(getInputBasePanel());
		add(getOutputBasePanel());
	}

	private static JPanel createRow() {
		// A left-aligned row with 4 pixel gaps between controls and 1 pixel above and below.
		return new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 1));
	}

	private static JSpinner createSpinner(SpinnerBigDecimalModel model) {
		// The model is put in integer mode, and the editor pattern "0" shows no fraction digits or
		// grouping separators.
		model.setInteger(true);
		JSpinner spinner = new JSpinner(model);
		JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner, "0");
		// typed values must reach the model as BigDecimal
		editor.getFormat().setParseBigDecimal(true);
		// Four columns sets the preferred width of the spinner's text field.
		editor.getTextField().setColumns(4);
		spinner.setEditor(editor);
		return spinner;
	}

	private static int intValue(JSpinner spinner) {
		// Relies on every spinner model here holding BigDecimal values; intValue drops any
		// fraction, so 3.7 gives 3.
		return ((BigDecimal) spinner.getValue()).intValue();
	}

	private JPanel getPrecisionPanel() {
		if (precisionPanel == null) {
			precisionPanel = createRow();
			precisionPanel.add(new JLabel("Precision:"));
			precisionPanel.add(getPrecisionSpinner());
			precisionPanel.add(new JLabel("significant digits"));
		}
		return precisionPanel;
	}

	private JSpinner getPrecisionSpinner() {
		if (precisionSpinner == null) {
			// Starts at the stored precision, with a minimum of 1, no upper bound and a step of 1.
			precisionSpinner = createSpinner(new SpinnerBigDecimalModel(BigDecimal.valueOf(Config.getInstance().getPrecision()), BigDecimal.ONE, null, BigDecimal.ONE));
			precisionSpinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (lock)
						return;
					// The free limit is tested first, so a value above both limits is clamped to
					// the free maximum when that check reports a limit. Otherwise the value can
					// still be clamped to the standard maximum by the second check.
					int precision = intValue(precisionSpinner);
					// the editions limit the precision
					if (precision > License.MAX_FREE_PRECISION && License.isLimitedEdition(
							"Precision above " + License.MAX_FREE_PRECISION + " digits is not available in Free Edition."))
						precision = License.MAX_FREE_PRECISION;
					else if (precision > License.MAX_STANDARD_PRECISION && License.isLimitedEdition(
							"Precision above " + License.MAX_STANDARD_PRECISION + " digits is only available in Professional Edition.", true))
						precision = License.MAX_STANDARD_PRECISION;
					Config.getInstance().setPrecision(precision);
					// updateGUI shows the stored, possibly clamped, value back in the spinner
					// under the lock, so the change it causes does not re-enter this listener.
					updateGUI();
					fireDialogEvent(event);
				}
			});
		}
		return precisionSpinner;
	}

	private JPanel getDecimalPlacesPanel() {
		if (decimalPlacesPanel == null) {
			decimalPlacesPanel = createRow();
			decimalPlacesPanel.add(getLimitDecimalCheckBox());
			decimalPlacesPanel.add(getDecimalPlacesSpinner());
			decimalPlacesPanel.add(new JLabel("decimal places"));
			decimalPlacesPanel.add(getFixDecimalCheckBox());
		}
		return decimalPlacesPanel;
	}

	private JCheckBox getLimitDecimalCheckBox() {
		if (limitDecimalCheckBox == null) {
			limitDecimalCheckBox = new JCheckBox("Round to");
			limitDecimalCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// No lock check is needed here: a check box's action listener runs on user
					// clicks, not on setSelected.
					Config.getInstance().setLimitDecimalPlaces(limitDecimalCheckBox.isSelected());
					// Refreshes the enabled state of the decimal places spinner and the Fixed box,
					// which follow this setting.
					updateGUI();
					fireDialogEvent(event);
				}
			});
		}
		return limitDecimalCheckBox;
	}

	private JSpinner getDecimalPlacesSpinner() {
		if (decimalPlacesSpinner == null) {
			// Minimum of 0 decimal places and no upper bound.
			decimalPlacesSpinner = createSpinner(new SpinnerBigDecimalModel(BigDecimal.valueOf(Config.getInstance().getDecimalPlaces()), BigDecimal.ZERO, null, BigDecimal.ONE));
			decimalPlacesSpinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (lock)
						return;
					// Only this value changes, so no other control needs refreshing.
					Config.getInstance().setDecimalPlaces(intValue(decimalPlacesSpinner));
					fireDialogEvent(event);
				}
			});
		}
		return decimalPlacesSpinner;
	}

	private JCheckBox getFixDecimalCheckBox() {
		if (fixDecimalCheckBox == null) {
			fixDecimalCheckBox = new JCheckBox("Fixed");
			fixDecimalCheckBox.setToolTipText("Show trailing zeros up to the decimal places");
			fixDecimalCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Config.getInstance().setFixDecimalPlaces(fixDecimalCheckBox.isSelected());
					fireDialogEvent(event);
				}
			});
		}
		return fixDecimalCheckBox;
	}

	private JPanel getScientificPanel() {
		if (scientificPanel == null) {
			scientificPanel = createRow();
			scientificPanel.add(new JLabel("Scientific notation:"));
			scientificPanel.add(getScientificComboBox());
			scientificPanel.add(new JLabel("from E"));
			scientificPanel.add(getScientificMaxESpinner());
		}
		return scientificPanel;
	}

	private JComboBox<String> getScientificComboBox() {
		if (scientificComboBox == null) {
			// The selected index is stored as the mode, with 0 for Never, 1 for Auto and 2 for
			// Always; updateGUI uses the same numbering.
			scientificComboBox = new JComboBox<String>(new String[] {"Never", "Auto", "Always"});
			scientificComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (lock)
						return;
					Config.getInstance().setShowScientific(scientificComboBox.getSelectedIndex());
					// The exponent spinner is enabled only for Auto, so the GUI is refreshed after
					// the mode changes.
					updateGUI();
					fireDialogEvent(event);
				}
			});
		}
		return scientificComboBox;
	}

	private JSpinner getScientificMaxESpinner() {
		if (scientificMaxESpinner == null) {
			// Minimum exponent of 1 and no upper bound.
			scientificMaxESpinner = createSpinner(new SpinnerBigDecimalModel(BigDecimal.valueOf(Config.getInstance().getScientificMaxE()), BigDecimal.ONE, null, BigDecimal.ONE));
			scientificMaxESpinner.setToolTipText("Numbers with this many digits before or zeros after the decimal point are shown in scientific notation");
			scientificMaxESpinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (lock)
						return;
					Config.getInstance().setScientificMaxE(intValue(scientificMaxESpinner));
					fireDialogEvent(event);
				}
			});
		}
		return scientificMaxESpinner;
	}

	private JPanel getAnglePanel() {
		if (anglePanel == null) {
			anglePanel = createRow();
			anglePanel.add(new JLabel("Angle:"));
			// Grouping makes the radio buttons mutually exclusive.
			ButtonGroup group = new ButtonGroup();
			for (JRadioButton button : getAngleRadioButtons()) {
				group.add(button);
				anglePanel.add(button);
			}
		}
		return anglePanel;
	}

	private JRadioButton[] getAngleRadioButtons() {
		if (angleRadioButtons == null) {
			String[] names = {"Radian", "Degree", "Gradian"};
			angleRadioButtons = new JRadioButton[names.length];
			for (int i = 0; i < names.length; i++) {
				// Copied into a final local so each listener keeps its own unit. ANGLE_UNITS must
				// be at least as long as names.
				final int unit = ANGLE_UNITS[i];
				angleRadioButtons[i] = new JRadioButton(names[i]);
				angleRadioButtons[i].addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// No lock check: updateGUI selects these buttons with setSelected, which
						// runs no action listener.
						Config.getInstance().setAngleUnit(unit);
						fireDialogEvent(event);
					}
				});
			}
		}
		return angleRadioButtons;
	}

	private JPanel getLibraryPanel() {
		if (libraryPanel == null) {
			libraryPanel = createRow();
			libraryPanel.add(new JLabel("Numbers:"));
			libraryPanel.add(getLibraryComboBox());
			libraryPanel.add(getFractionCheckBox());
		}
		return libraryPanel;
	}

	private JComboBox<String> getLibraryComboBox() {
		if (libraryComboBox == null) {
			libraryComboBox = new JComboBox<String>(new String[] {"Arbitrary precision", "Double precision (15 digits)"});
			libraryComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (lock)
						return;
					// Index 1 is the double library. Any other index, including -1 when nothing is
					// selected, picks the arbitrary precision library.
					Config.getInstance().setMathLibrary(libraryComboBox.getSelectedIndex() == 1 ? Config.MATH_LIBRARY_DOUBLE : Config.MATH_LIBRARY_APFLOAT);
					// The new choice is stored before updateMathLibrary is called.
					Config.getInstance().updateMathLibrary();
					// Refreshes the precision spinner, whose enabled state depends on the library.
					updateGUI();
					fireDialogEvent(event);
				}
			});
		}
		return libraryComboBox;
	}

	private JCheckBox getFractionCheckBox() {
		if (fractionCheckBox == null) {
			fractionCheckBox = new JCheckBox("Fractions");
			fractionCheckBox.setToolTipText("Calculate with exact fractions");
			fractionCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Config.getInstance().setFraction(fractionCheckBox.isSelected());
					// Fractions change which library counts and disable the library box, so the
					// library is updated and the GUI refreshed.
					Config.getInstance().updateMathLibrary();
					updateGUI();
					fireDialogEvent(event);
				}
			});
		}
		return fractionCheckBox;
	}

	private JPanel getInputBasePanel() {
		if (inputBasePanel == null) {
			inputBasePanel = createRow();
			inputBasePanel.add(new JLabel("Input base:"));
			inputBasePanel.add(getInputBaseComboBox());
			inputBasePanel.add(getCustomInputBaseSpinner());
		}
		return inputBasePanel;
	}

	private JComboBox<String> getInputBaseComboBox() {
		if (inputBaseComboBox == null) {
			// Input and output share the same base choices and listener, which writes both bases
			// through setBases.
			inputBaseComboBox = createBaseComboBox();
		}
		return inputBaseComboBox;
	}

	private JSpinner getCustomInputBaseSpinner() {
		if (customInputBaseSpinner == null) {
			customInputBaseSpinner = createBaseSpinner(Config.getInstance().getCustomInputBase());
		}
		return customInputBaseSpinner;
	}

	private JPanel getOutputBasePanel() {
		if (outputBasePanel == null) {
			outputBasePanel = createRow();
			outputBasePanel.add(new JLabel("Output base:"));
			outputBasePanel.add(getOutputBaseComboBox());
			outputBasePanel.add(getCustomOutputBaseSpinner());
		}
		return outputBasePanel;
	}

	private JComboBox<String> getOutputBaseComboBox() {
		if (outputBaseComboBox == null) {
			outputBaseComboBox = createBaseComboBox();
		}
		return outputBaseComboBox;
	}

	private JSpinner getCustomOutputBaseSpinner() {
		if (customOutputBaseSpinner == null) {
			customOutputBaseSpinner = createBaseSpinner(Config.getInstance().getCustomOutputBase());
		}
		return customOutputBaseSpinner;
	}

	private JComboBox<String> createBaseComboBox() {
		// Index i below BASES.length maps to BASES[i]. The last entry, Custom, is index
		// BASES.length and means the custom spinner's base.
		JComboBox<String> comboBox = new JComboBox<String>(new String[] {"Decimal", "Binary", "Octal", "Hexadecimal", "Custom"});
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setBases();
			}
		});
		return comboBox;
	}

	private JSpinner createBaseSpinner(int base) {
		// Limited to radix 2 through 36, with a step of 1.
		JSpinner spinner = createSpinner(new SpinnerBigDecimalModel(BigDecimal.valueOf(base), BigDecimal.valueOf(2), BigDecimal.valueOf(36), BigDecimal.ONE));
		spinner.setToolTipText("Custom base, 2 to 36");
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// A change in either custom spinner rewrites both bases, so a custom base takes
				// effect at once while Custom is selected.
				setBases();
			}
		});
		return spinner;
	}

	/**
	 * Writes the chosen input and output bases to Config; "Custom" takes the spinner's base.
	 */
	private void setBases() {
		if (lock)
			return;
		Config config = Config.getInstance();
		// Both custom bases are stored even when Custom is not selected, so the spinner value is
		// kept for later.
		config.setCustomInputBase(intValue(getCustomInputBaseSpinner()));
		config.setCustomOutputBase(intValue(getCustomOutputBaseSpinner()));
		int in = getInputBaseComboBox().getSelectedIndex();
		int out = getOutputBaseComboBox().getSelectedIndex();
		// Example: input index 3 gives BASES[3] = 16, while index 4, Custom, reads the custom
		// input base just written to Config, say 5.
		config.setInputBase(in < BASES.length ? BASES[in] : config.getCustomInputBase());
		config.setOutputBase(out < BASES.length ? BASES[out] : config.getCustomOutputBase());
		fireDialogEvent(event);
	}

	/**
	 * Reverses the mapping in setBases: 16 gives index 3, and a base not in BASES, such as 5,
	 * gives BASES.length, the Custom entry.
	 */
	private static int getBaseIndex(int base) {
		for (int i = 0; i < BASES.length; i++)
			if (BASES[i] == base)
				return i;
		return BASES.length;
	}

	/**
	 * Shows the values of Config without firing the listeners.
	 */
	public void updateGUI() {
		// Raised first, so each setter below that notifies listeners reaches handlers that return
		// at once.
		lock = true;
		try {
			Config config = Config.getInstance();
			// Fractions take precedence: with fractions on, a stored double library does not
			// count.
			boolean isDouble = !config.isFraction() && config.getMathLibrary() == Config.MATH_LIBRARY_DOUBLE;
			getPrecisionSpinner().setValue(BigDecimal.valueOf(config.getPrecision()));
			// the double library always has 15 digits
			getPrecisionSpinner().setEnabled(!isDouble);

			getLimitDecimalCheckBox().setSelected(config.isLimitDecimalPlaces());
			getDecimalPlacesSpinner().setValue(BigDecimal.valueOf(config.getDecimalPlaces()));
			getDecimalPlacesSpinner().setEnabled(config.isLimitDecimalPlaces());
			getFixDecimalCheckBox().setSelected(config.isFixDecimalPlaces());
			getFixDecimalCheckBox().setEnabled(config.isLimitDecimalPlaces());

			// Clamped to the combo range 0 to 2, so a stored 5 selects Always and -1 selects
			// Never. The exponent spinner below tests the unclamped value.
			getScientificComboBox().setSelectedIndex(Math.max(0, Math.min(2, config.getShowScientific())));
			getScientificMaxESpinner().setValue(BigDecimal.valueOf(config.getScientificMaxE()));
			getScientificMaxESpinner().setEnabled(config.getShowScientific() == 1);

			// Selects the button whose unit matches the stored one.
			for (int i = 0; i < ANGLE_UNITS.length; i++)
				getAngleRadioButtons()[i].setSelected(config.getAngleUnit() == ANGLE_UNITS[i]);

			getLibraryComboBox().setSelectedIndex(config.getMathLibrary() == Config.MATH_LIBRARY_DOUBLE ? 1 : 0);
			// The library cannot be chosen while fractions are on.
			getLibraryComboBox().setEnabled(!config.isFraction());
			getFractionCheckBox().setSelected(config.isFraction());

			// A stored base outside BASES selects Custom, and the custom spinner shows the custom
			// base that is stored separately.
			getInputBaseComboBox().setSelectedIndex(getBaseIndex(config.getInputBase()));
			getCustomInputBaseSpinner().setValue(BigDecimal.valueOf(config.getCustomInputBase()));
			getOutputBaseComboBox().setSelectedIndex(getBaseIndex(config.getOutputBase()));
			getCustomOutputBaseSpinner().setValue(BigDecimal.valueOf(config.getCustomOutputBase()));
		} finally {
			// Reset in finally, so an exception from a setter cannot leave every listener muted.
			lock = false;
		}
	}

	@Override
	public Dimension getPreferredSize() {
		if (isVisible())
			return super.getPreferredSize();
		return dimension;
	}

	@Override
	public Dimension getMinimumSize() {
		if (isVisible())
			return super.getMinimumSize();
		return dimension;
	}
}
