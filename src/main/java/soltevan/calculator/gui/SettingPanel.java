/*
 * Swing panel that edits the calculator's settings: auto-start, where the program is kept
 * (taskbar, tray or both), language, number format and multi-instance, plus a reset button. Each
 * control is built lazily by its getter, and initialize assembles them once in a vertical
 * BoxLayout and groups the radio buttons. Listeners write each change straight to the Config
 * singleton and then re-read Config to redraw the controls. updateGUI handles start-up, taskbar
 * and multi-instance; updateLanguageGUI handles language and number format, and also refreshes the
 * decimal formatter and MainPanel. When a system change fails, the listeners put the earlier
 * Config value back.
 */
package soltevan.calculator.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import soltevan.calculator.MainPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class SettingPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Zero-size dimension, returned as both preferred and minimum size while the panel is hidden.
	 */
	private final Dimension dimension = new Dimension();

	private JCheckBox startupCheckBox = null;
	private JButton resetButton = null;
	private JRadioButton engRadioButton = null;
	private JRadioButton localeRadioButton = null;
	private JPanel taskbarPanel;
	private JRadioButton taskbar;
	private JRadioButton systemTray;
	private JRadioButton both;
	private JPanel startupPanel;
	private JComboBox<String> langComboBox;
	private JRadioButton langRadioButton;
	private JPanel languagePanel;
	private JPanel numberFormatPanel;
	private JRadioButton autoFormatRadioButton;
	private JRadioButton selFormatRadioButton;
	private JComboBox<String> formatComboBox;
	private JCheckBox multipleInstance;

	public SettingPanel() {
		super();
		initialize();
	}

	/**
	 * Re-syncs all controls with Config: the language and number-format ones through
	 * updateLanguageGUI, the rest through updateGUI.
	 */
	public void init() {
		updateLanguageGUI();
		updateGUI();
	}

	/**
	 * Redraws the language and number-format controls from Config after the formatter is
	 * refreshed; the English, Local, language-combo and format listeners all end here.
	 */
	public void updateLanguageGUI() {
		Util.updateDecimalFormatter();
		Config config = Config.getInstance();
		engRadioButton.setSelected(config.isEnglishLanguage());
		// The Local button exists only when getLanguagePanel created it, that is when the default
		// locale's language is not "en".
		if (localeRadioButton != null)
			localeRadioButton.setSelected(config.isLocalLanguage());
		// The third button marks any language picked from the combo box, so it is on whenever
		// neither English nor Local is set.
		langRadioButton.setSelected(!config.isEnglishLanguage() && !config.isLocalLanguage());
		// A stored number format of -1 means the language default; any other value is an index
		// into the format combo box.
		autoFormatRadioButton.setSelected(Config.getInstance().getNumberFormat() == -1);
		selFormatRadioButton.setSelected(Config.getInstance().getNumberFormat() != -1);
		// The separators are read from the refreshed formatter rather than from Config, so under
		// "Language default" the combo box still shows the separators the current language
		// produces.
		DecimalFormatSymbols dfSymbols = Util.getFormatter().getDecimalFormatSymbols();
		int formatIndex;
		// Maps the separators to combo entries: '.' with grouping 0xa0 gives index 1 ("1 234
		// 567.89"), ',' with 0xa0 gives 2, ',' with '.' gives 3, and anything else, such as '.'
		// with ',', falls back to 0 ("1,234,567.89").
		if (dfSymbols.getDecimalSeparator() == '.' && dfSymbols.getGroupingSeparator() == 0xa0)
			formatIndex = 1;
		else if (dfSymbols.getDecimalSeparator() == ',' && dfSymbols.getGroupingSeparator() == 0xa0)
			formatIndex = 2;
		else if (dfSymbols.getDecimalSeparator() == ',' && dfSymbols.getGroupingSeparator() == '.')
			formatIndex = 3;
		else
			formatIndex = 0;

		// Both combo boxes have listeners that write Config and call this method again, so their
		// selection is set inside Util.doWithoutTriggeringListeners.
		Util.doWithoutTriggeringListeners(langComboBox, () -> langComboBox.setSelectedItem(config.getLanguage()));
		Util.doWithoutTriggeringListeners(formatComboBox, () -> formatComboBox.setSelectedIndex(formatIndex));

		MainPanel.getInstance().refresh();
	}

	@Override
	public Dimension getPreferredSize() {
		// While hidden, reports zero size so that a containing layout reserves no room for the
		// panel.
		if (isVisible()) {
			return super.getPreferredSize();
		}
		return dimension;
	}

	@Override
	public Dimension getMinimumSize() {
		if (isVisible()) {
			return super.getMinimumSize();
		}
		return dimension;
	}

	/**
	 * Runs once from the constructor. The panels are added before the button groups are formed, so
	 * localeRadioButton already exists if the language panel created it. getMIPanel also runs
	 * before the closing updateGUI, which reads the multipleInstance field that getMIPanel sets.
	 */
	private void initialize() {
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.anchor = GridBagConstraints.WEST;
		gridBagConstraints4.gridwidth = 3;
		gridBagConstraints4.gridy = 3;
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.add(getStartupPanel(), null);
		this.add(getTaskbarPanel(), null);
		this.add(getLanguagePanel(), null);
		this.add(getNumberFormatPanel(), null);
		this.add(getMIPanel(), null);
		this.add(getResetButton(), null);

		// Makes the language radio buttons mutually exclusive; Local joins only when
		// getLanguagePanel created it.
		ButtonGroup languageButtons = new ButtonGroup();
		languageButtons.add(getEngRadioButton());
		if (localeRadioButton != null)
			languageButtons.add(getLocaleRadioButton());
		languageButtons.add(getLangRadioButton());

		ButtonGroup trayButtons = new ButtonGroup();
		trayButtons.add(getSystemTray());
		trayButtons.add(getTaskbar());
		trayButtons.add(getBoth());

		ButtonGroup numberFormatButtons = new ButtonGroup();
		numberFormatButtons.add(getAutoFormatRadioButton());
		numberFormatButtons.add(getSelFormatRadioButton());
		// Only the start-up, taskbar and multi-instance controls are synced here; the language and
		// format controls wait for init or updateLanguageGUI.
		updateGUI();
	}

	/**
	 * On Linux the checkbox is disabled and gets no listener, and updateGUI leaves it untouched
	 * there.
	 */
	public JCheckBox getStartupCheckBox() {
		if (startupCheckBox == null) {
			startupCheckBox = new JCheckBox("Auto-start and keep running in background");
			if (License.isLinuxOS()) {
				startupCheckBox.setEnabled(false);
			} else {
				startupCheckBox.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent arg0) {
						if (License.isMacOS()) {
						}
						// Captured before the try so that the catch can restore the opposite state
						// if saving or applying auto-start fails.
						boolean startupCheckBoxSelected = startupCheckBox.isSelected();
						try {
							Config.getInstance().setAutoStart(startupCheckBoxSelected);
							Util.processStartup();
							// Turning auto-start on switches the program to "Both" (2), and
							// turning it off switches it to "Taskbar" (0); updateGUI then enables
							// System Tray and Both only while auto-start is on.
							setTaskbar(startupCheckBoxSelected ? 2 : 0);
							updateGUI();
						} catch (final Throwable e) {
							Util.reportError(e);
							// Reverts the checkbox and Config to the state they had before the
							// click.
							if (startupCheckBoxSelected) {
								startupCheckBox.setSelected(false);
								Config.getInstance().setAutoStart(false);
							} else {
								startupCheckBox.setSelected(true);
								Config.getInstance().setAutoStart(true);
							}
						}
					}
				});
			}
		}
		return startupCheckBox;
	}

	private JButton getResetButton() {
		if (resetButton == null) {
			resetButton = new JButton("Reset All Settings...");
			resetButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
			resetButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent arg0) {
					Util.resetAllSettings();
				}
			});
		}
		return resetButton;
	}

	private JRadioButton getEngRadioButton() {
		if (engRadioButton == null) {
			engRadioButton = new JRadioButton();
			engRadioButton.setText("English");
			engRadioButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent arg0) {
					// Changes the JVM default locale and the default locale for newly created
					// Swing components, then stores the language name and redraws.
					Locale.setDefault(Locale.ENGLISH);
					JComponent.setDefaultLocale(Locale.ENGLISH);
					Config.getInstance().setLanguage("English");
					updateLanguageGUI();
				}
			});
		}
		return engRadioButton;
	}

	private JRadioButton getLocaleRadioButton() {
		if (localeRadioButton == null) {
			localeRadioButton = new JRadioButton();
			localeRadioButton.setText("Local");
			localeRadioButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent arg0) {
					Locale.setDefault(Util.getDefaultLocale());
					JComponent.setDefaultLocale(Util.getDefaultLocale());
					// Stores the English name of the default locale's language, for example
					// "French" for a French locale.
					Config.getInstance().setLanguage(Util.getDefaultLocale().getDisplayLanguage(Locale.ENGLISH));
					updateLanguageGUI();
				}
			});
		}
		return localeRadioButton;
	}

	private JPanel getTaskbarPanel() {
		if (taskbarPanel == null) {
			taskbarPanel = new JPanel();
			taskbarPanel.setBorder(
					new TitledBorder(null, "Keep program in", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			taskbarPanel.add(getTaskbar(), null);
			taskbarPanel.add(getSystemTray(), null);
			taskbarPanel.add(getBoth());
		}
		return taskbarPanel;
	}

	/**
	 * Radio values: Taskbar 0, System Tray 1, Both 2, matching the mapping that updateGUI reads
	 * back.
	 */
	private JRadioButton getTaskbar() {
		if (taskbar == null) {
			taskbar = new JRadioButton("Taskbar");
			taskbar.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent arg0) {
					setTaskbar(0);
				}
			});
		}
		return taskbar;
	}

	private JRadioButton getSystemTray() {
		if (systemTray == null) {
			systemTray = new JRadioButton("System Tray");
			systemTray.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent arg0) {
					setTaskbar(1);
				}
			});
		}
		return systemTray;
	}

	private JRadioButton getBoth() {
		if (both == null) {
			both = new JRadioButton("Both");
			both.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent arg0) {
					setTaskbar(2);
				}
			});
		}
		return both;
	}

	/**
	 * Saves the placement and applies it at once. If applying throws, the error is reported,
	 * Config goes back to getTaskbarPrevious, and updateGUI reselects the radio button for the
	 * restored placement.
	 */
	private void setTaskbar(final int value) {
		try {
			Config.getInstance().setTaskbar(value);
			Util.processTaskbarIcon();
		} catch (final Throwable e) {
			Util.reportError(e);
			Config.getInstance().setTaskbar(Config.getInstance().getTaskbarPrevious());
			updateGUI();
		}
	}

	/**
	 * Reads Config only and touches no language control; the multipleInstance field must already
	 * be set by getMIPanel.
	 */
	public void updateGUI() {
		boolean isAutoStart = Config.getInstance().isAutoStart();
		if (!License.isLinuxOS()) {
			getStartupCheckBox().setSelected(isAutoStart);
			// Tray-only and Both are offered only with auto-start on; Taskbar stays enabled in
			// every case.
			getSystemTray().setEnabled(isAutoStart);
			getBoth().setEnabled(isAutoStart);
		}

		int taskbarIcon = Config.getInstance().getTaskbar();
		// Any stored value other than 0 or 1 selects Both.
		if (taskbarIcon == 0)
			getTaskbar().setSelected(true);
		else if (taskbarIcon == 1)
			getSystemTray().setSelected(true);
		else
			getBoth().setSelected(true);

		multipleInstance.setSelected(Config.getInstance().isMultipleInstance());
	}

	private JPanel getStartupPanel() {
		if (startupPanel == null) {
			startupPanel = new JPanel();
			// JPanel's default layout is a FlowLayout, so the cast holds; left alignment puts the
			// checkbox at the panel's left edge.
			FlowLayout flowLayout = (FlowLayout)startupPanel.getLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			startupPanel.add(getStartupCheckBox(), null);
		}
		return startupPanel;
	}

	private JComboBox<String> getLangComboBox() {
		if (langComboBox == null) {
			// The choices are the languageMap keys in alphabetical String order.
			String[] languages = Config.languageMap.keySet().toArray(new String[0]);
			Arrays.sort(languages);
			langComboBox = new JComboBox<>(languages);

			// Selected before the listener is attached, so this initial selection does not write
			// Config.
			langComboBox.setSelectedItem(Config.getInstance().getLanguage());
			langComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent arg0) {
					String language = (String)langComboBox.getSelectedItem();
					Locale locale = Config.languageMap.get(language);
					Locale.setDefault(locale);
					JComponent.setDefaultLocale(locale);
					Config.getInstance().setLanguage(language);
					updateLanguageGUI();
				}
			});
		}
		return langComboBox;
	}

	private JRadioButton getLangRadioButton() {
		if (langRadioButton == null) {
			langRadioButton = new JRadioButton("");
		}
		return langRadioButton;
	}

	private JPanel getLanguagePanel() {
		if (languagePanel == null) {
			languagePanel = new JPanel();
			languagePanel.setBorder(
					new TitledBorder(null, "Language", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			languagePanel.add(getEngRadioButton(), null);
			// Local is offered only when the default locale's language code is not "en".
			if (!Util.getDefaultLocale().getLanguage().equals("en"))
				languagePanel.add(getLocaleRadioButton(), null);
			languagePanel.add(getLangRadioButton(), null);
			languagePanel.add(getLangComboBox(), null);
		}
		return languagePanel;
	}

	private JPanel getNumberFormatPanel() {
		if (numberFormatPanel == null) {
			numberFormatPanel = new JPanel();
			numberFormatPanel.setBorder(
					new TitledBorder(null, "Number Format", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			numberFormatPanel.add(getAutoFormatRadioButton(), null);
			numberFormatPanel.add(getSelFormatRadioButton(), null);
			numberFormatPanel.add(getFormatComboBox());
		}
		return numberFormatPanel;
	}

	private JRadioButton getAutoFormatRadioButton() {
		if (autoFormatRadioButton == null) {
			autoFormatRadioButton = new JRadioButton("Language default");
			autoFormatRadioButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent arg0) {
					// -1 is the stored code for "Language default".
					Config.getInstance().setNumberFormat(-1);
					updateLanguageGUI();
				}
			});
		}
		return autoFormatRadioButton;
	}

	private JRadioButton getSelFormatRadioButton() {
		if (selFormatRadioButton == null) {
			selFormatRadioButton = new JRadioButton("");
			// chooses the format the combo box shows, as choosing it in the combo box does
			selFormatRadioButton.addActionListener(e -> {
				Config.getInstance().setNumberFormat(getFormatComboBox().getSelectedIndex());
				updateLanguageGUI();
			});
		}
		return selFormatRadioButton;
	}

	private JComboBox<String> getFormatComboBox() {
		if (formatComboBox == null) {
			formatComboBox = new JComboBox<>();
			// Entry order matters: the selected index is what Config stores and what the separator
			// checks in updateLanguageGUI map back to.
			formatComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"1,234,567.89", "1 234 567.89",
					"1 234 567,89", "1.234.567,89"}));
			formatComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent arg0) {
					int formatIndex = formatComboBox.getSelectedIndex();
					Config.getInstance().setNumberFormat(formatIndex);
					updateLanguageGUI();
				}
			});
		}
		return formatComboBox;
	}

	/**
	 * Unlike the other builders this is not lazy: each call makes a new panel and checkbox and
	 * replaces multipleInstance, so initialize calls it once.
	 */
	private Component getMIPanel() {
		final JPanel mic = new JPanel();
		mic.setBorder(new TitledBorder(null, "Multi-Instance", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		multipleInstance = new JCheckBox("Allow multiple windows when opening files");
		multipleInstance.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent arg0) {
				// Only stores the flag; nothing is redrawn.
				Config.getInstance().setMultipleInstance(multipleInstance.isSelected());
			}
		});
		mic.add(multipleInstance);
		return mic;
	}
}
