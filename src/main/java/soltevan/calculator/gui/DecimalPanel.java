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
 * Number settings: precision, decimal places, scientific notation, angle unit, fractions and the
 * number library. Every change is written to Config and announced to the listeners.
 */
public class DecimalPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Zero size while hidden, so the dialog area fits the selected tab.
	 */
	private final Dimension dimension = new Dimension();

	private final DialogEvent event = new DialogEvent(this);

	protected EventListenerList listenerList = new EventListenerList();

	private SpinnerBigDecimalModel precisionModel;
	private JSpinner precisionSpinner;
	private JCheckBox limitDecimalCheckBox;
	private SpinnerBigDecimalModel decimalPlacesModel;
	private JSpinner decimalPlacesSpinner;
	private JCheckBox fixDecimalCheckBox;
	private JComboBox<String> scientificComboBox;
	private SpinnerBigDecimalModel scientificMaxEModel;
	private JSpinner scientificMaxESpinner;
	private JCheckBox fractionCheckBox;
	private JComboBox<String> libraryComboBox;

	private boolean lock = false;

	public DecimalPanel() {
		super();
		initialize();
		updateGUI();
	}

	public void addDialogListener(DialogListener l) {
		listenerList.add(DialogListener.class, l);
	}

	public void removeDialogListener(DialogListener l) {
		listenerList.remove(DialogListener.class, l);
	}

	private void fireDialogEvent(DialogEvent e) {
		Object[] listeners = listenerList.getListenerList();
		for (int i = 0; i < listeners.length; i += 2)
			if (listeners[i] == DialogListener.class)
				((DialogListener) listeners[i + 1]).dialogEventOccurred(e);
	}

	private void initialize() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(getPrecisionPanel());
		add(getDecimalPlacesPanel());
		add(getScientificPanel());
		add(getAnglePanel());
		add(getLibraryPanel());
	}

	private static JPanel createRow() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 1));
		return panel;
	}

	private static JSpinner createSpinner(SpinnerBigDecimalModel model) {
		model.setInteger(true);
		JSpinner spinner = new JSpinner(model);
		JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner, "0");
		// typed values must reach the model as BigDecimal
		editor.getFormat().setParseBigDecimal(true);
		editor.getTextField().setColumns(4);
		spinner.setEditor(editor);
		return spinner;
	}

	private JPanel getPrecisionPanel() {
		JPanel panel = createRow();
		panel.add(new JLabel("Precision:"));
		precisionModel = new SpinnerBigDecimalModel(BigDecimal.valueOf(Config.getInstance().getPrecision()), BigDecimal.ONE, null, BigDecimal.ONE);
		precisionSpinner = createSpinner(precisionModel);
		precisionSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (lock)
					return;
				int precision = ((BigDecimal) precisionModel.getValue()).intValue();
				// the editions limit the precision
				if (precision > License.MAX_FREE_PRECISION && License.isLimitedEdition(
						"Precision above " + License.MAX_FREE_PRECISION + " digits is not available in Free Edition."))
					precision = License.MAX_FREE_PRECISION;
				else if (precision > License.MAX_STANDARD_PRECISION && License.isLimitedEdition(
						"Precision above " + License.MAX_STANDARD_PRECISION + " digits is only available in Professional Edition.", true))
					precision = License.MAX_STANDARD_PRECISION;
				Config.getInstance().setPrecision(precision);
				updateGUI();
				fireDialogEvent(event);
			}
		});
		panel.add(precisionSpinner);
		panel.add(new JLabel("significant digits"));
		return panel;
	}

	private JPanel getDecimalPlacesPanel() {
		JPanel panel = createRow();
		limitDecimalCheckBox = new JCheckBox("Round to");
		limitDecimalCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Config.getInstance().setLimitDecimalPlaces(limitDecimalCheckBox.isSelected());
				updateGUI();
				fireDialogEvent(event);
			}
		});
		panel.add(limitDecimalCheckBox);

		decimalPlacesModel = new SpinnerBigDecimalModel(BigDecimal.valueOf(Config.getInstance().getDecimalPlaces()), BigDecimal.ZERO, null, BigDecimal.ONE);
		decimalPlacesSpinner = createSpinner(decimalPlacesModel);
		decimalPlacesSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (lock)
					return;
				Config.getInstance().setDecimalPlaces(((BigDecimal) decimalPlacesModel.getValue()).intValue());
				fireDialogEvent(event);
			}
		});
		panel.add(decimalPlacesSpinner);
		panel.add(new JLabel("decimal places"));

		fixDecimalCheckBox = new JCheckBox("Fixed");
		fixDecimalCheckBox.setToolTipText("Show trailing zeros up to the decimal places");
		fixDecimalCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Config.getInstance().setFixDecimalPlaces(fixDecimalCheckBox.isSelected());
				fireDialogEvent(event);
			}
		});
		panel.add(fixDecimalCheckBox);
		return panel;
	}

	private JPanel getScientificPanel() {
		JPanel panel = createRow();
		panel.add(new JLabel("Scientific notation:"));
		scientificComboBox = new JComboBox<String>(new String[] {"Never", "Auto", "Always"});
		scientificComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (lock)
					return;
				Config.getInstance().setShowScientific(scientificComboBox.getSelectedIndex());
				updateGUI();
				fireDialogEvent(event);
			}
		});
		panel.add(scientificComboBox);

		panel.add(new JLabel("from E"));
		scientificMaxEModel = new SpinnerBigDecimalModel(BigDecimal.valueOf(Config.getInstance().getScientificMaxE()), BigDecimal.ONE, null, BigDecimal.ONE);
		scientificMaxESpinner = createSpinner(scientificMaxEModel);
		scientificMaxESpinner.setToolTipText("Numbers with this many digits before or zeros after the decimal point are shown in scientific notation");
		scientificMaxESpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (lock)
					return;
				Config.getInstance().setScientificMaxE(((BigDecimal) scientificMaxEModel.getValue()).intValue());
				fireDialogEvent(event);
			}
		});
		panel.add(scientificMaxESpinner);
		return panel;
	}

	private JPanel getAnglePanel() {
		JPanel panel = createRow();
		panel.add(new JLabel("Angle:"));
		String[] names = {"Radian", "Degree", "Gradian"};
		final int[] units = {Evaluator.ANGLE_RADIAN, Evaluator.ANGLE_DEGREE, Evaluator.ANGLE_GRADIAN};
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < names.length; i++) {
			final int unit = units[i];
			JRadioButton button = new JRadioButton(names[i]);
			button.setSelected(Config.getInstance().getAngleUnit() == unit);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Config.getInstance().setAngleUnit(unit);
					fireDialogEvent(event);
				}
			});
			group.add(button);
			panel.add(button);
		}
		return panel;
	}

	private JPanel getLibraryPanel() {
		JPanel panel = createRow();
		panel.add(new JLabel("Numbers:"));
		libraryComboBox = new JComboBox<String>(new String[] {"Arbitrary precision", "Double precision (15 digits)"});
		libraryComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (lock)
					return;
				Config.getInstance().setMathLibrary(libraryComboBox.getSelectedIndex() == 1 ? Config.MATH_LIBRARY_DOUBLE : Config.MATH_LIBRARY_APFLOAT);
				Config.getInstance().updateMathLibrary();
				updateGUI();
				fireDialogEvent(event);
			}
		});
		panel.add(libraryComboBox);

		fractionCheckBox = new JCheckBox("Fractions");
		fractionCheckBox.setToolTipText("Calculate with exact fractions");
		fractionCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Config.getInstance().setFraction(fractionCheckBox.isSelected());
				Config.getInstance().updateMathLibrary();
				updateGUI();
				fireDialogEvent(event);
			}
		});
		panel.add(fractionCheckBox);
		return panel;
	}

	/**
	 * Shows the values of Config without firing the listeners.
	 */
	private void updateGUI() {
		lock = true;
		try {
			Config config = Config.getInstance();
			boolean isDouble = !config.isFraction() && config.getMathLibrary() == Config.MATH_LIBRARY_DOUBLE;
			precisionModel.setValue(BigDecimal.valueOf(config.getPrecision()));
			// the double library always has 15 digits
			precisionSpinner.setEnabled(!isDouble);

			limitDecimalCheckBox.setSelected(config.isLimitDecimalPlaces());
			decimalPlacesModel.setValue(BigDecimal.valueOf(config.getDecimalPlaces()));
			decimalPlacesSpinner.setEnabled(config.isLimitDecimalPlaces());
			fixDecimalCheckBox.setSelected(config.isFixDecimalPlaces());
			fixDecimalCheckBox.setEnabled(config.isLimitDecimalPlaces());

			scientificComboBox.setSelectedIndex(Math.max(0, Math.min(2, config.getShowScientific())));
			scientificMaxEModel.setValue(BigDecimal.valueOf(config.getScientificMaxE()));
			scientificMaxESpinner.setEnabled(config.getShowScientific() == 1);

			libraryComboBox.setSelectedIndex(config.getMathLibrary() == Config.MATH_LIBRARY_DOUBLE ? 1 : 0);
			libraryComboBox.setEnabled(!config.isFraction());
			fractionCheckBox.setSelected(config.isFraction());
		} finally {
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
