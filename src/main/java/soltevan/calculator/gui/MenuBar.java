/*
 * Builds the calculator's menu bar (File, Edit, View, Examples and Help) and turns each menu
 * action into a call on MainPanel, Config, License or a dialog. The constructor builds every menu
 * first and only then calls updateFileMenu and updatePurchaseMenus, which read the item fields set
 * while building. Other code reaches the bar through the static instance, which the constructor
 * sets, and calls those two methods again when the recent files or the edition change. A subclass
 * can override the protected menu builders. The two-way links with the panel's on-top button and
 * with its dialog tabs keep the menu and the panel showing the same state.
 */
package soltevan.calculator.gui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.TextAction;

import soltevan.calculator.MainApplication;
import soltevan.calculator.MainPanel;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * The calculator's menu bar. The grapher's menu bar extends it and inserts its items after the
 * first four File entries and the first five Edit entries.
 */
public class MenuBar extends JMenuBar {

	private static final long serialVersionUID = 1L;

	/**
	 * Most recent files shown in the File menu.
	 */
	private static final int MAX_RECENT_FILES = 4;

	/**
	 * Theme names in the order of Config.getLookAndFeel().
	 */
	private static final String[] THEMES = {"System", "Metal", "Nimbus"};

	/**
	 * Set by the constructor to the menu bar built last, subclasses included; null until then.
	 */
	protected static MenuBar instance = null;

	/**
	 * Holds the Examples items so at most one shows as opened; it is protected so a subclass can
	 * add its own examples to it.
	 */
	protected ButtonGroup exampleGroup = new ButtonGroup();

	/**
	 * Owner of the warning and serial dialogs, and the window whose components are redrawn on a
	 * theme change.
	 */
	private final JFrame frame;
	private final MainPanel mainPanel;

	/**
	 * Stays null on macOS, where no Exit item is built, so updateFileMenu checks it before use.
	 */
	private JPopupMenu.Separator exitSeparator;
	/**
	 * Slot i shows Config file i; all items exist from getFileMenu on but stay hidden until
	 * updateFileMenu finds a path for them.
	 */
	private final JMenuItem[] recentFileMenuItems = new JMenuItem[MAX_RECENT_FILES];
	/**
	 * Index i matches dialog tab i of the panel; null until addViewMenuItems runs.
	 */
	private JRadioButtonMenuItem[] viewMenuItems;
	/**
	 * True only while updateViewMenuSelection selects an item, so the item listener does not call
	 * showDialog for a tab the panel already shows.
	 */
	private boolean lockViewMenu = false;

	/**
	 * These three are set in createHelpMenu, which must run before updatePurchaseMenus reads them.
	 */
	private JMenuItem buyMenuItem;
	private JMenuItem serialMenuItem;
	private JMenuItem upgradeMenuItem;

	/**
	 * Null before the first MenuBar is built.
	 */
	public static MenuBar getInstance() {
		return instance;
	}

	public MenuBar(JFrame frame, MainPanel mainPanel) {
		this.frame = frame;
		this.mainPanel = mainPanel;
		// Published before the menus are built.
		instance = this;

		add(getFileMenu());
		add(getEditMenu());

		JMenu viewMenu = new JMenu("View");
		viewMenu.setMnemonic(KeyEvent.VK_V);
		// The view items get their own group, apart from the theme group, so choosing a theme does
		// not deselect a tab item.
		addViewMenuItems(viewMenu, new ButtonGroup());
		viewMenu.addSeparator();
		viewMenu.add(getOnTopMenuItem());
		viewMenu.add(getThemeMenu());
		add(viewMenu);

		add(getExampleMenu());
		add(createHelpMenu());

		// Both calls need the items created above: updateFileMenu uses the recent-file items and
		// the separator, and updatePurchaseMenus uses the Buy, Upgrade and Serial items.
		updateFileMenu();
		updatePurchaseMenus();

		// the grapher's view items use its own fields, set after this constructor returns
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// An index of -1 (no tab selected) or one beyond the items is ignored by
				// updateViewMenuSelection.
				updateViewMenuSelection(MenuBar.this.mainPanel.getJTabbedPane().getSelectedIndex());
			}
		});
		// the stored theme replaces the system one the program starts with, once the window is
		// shown and no other thread lays it out
		if (Config.getInstance().getLookAndFeel() != 0) {
			// Theme 0 is the system one the program starts with, so only other stored themes need
			// this listener.
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					// The listener removes itself so the theme is applied on the first opening
					// only.
					MenuBar.this.frame.removeWindowListener(this);
					applyLookAndFeel();
					// the dialog gets its height again, with the tabs of the stored theme
					MenuBar.this.mainPanel.getDialogSplitPane().resetToPreferredSizes();
				}
			});
		}
	}

	/**
	 * Ctrl on Windows and Linux, Command on macOS, so every shortcut below follows the platform.
	 */
	private static int menuShortcutMask() {
		return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
	}

	/**
	 * A null accelerator leaves the item without a keyboard shortcut.
	 */
	private static JMenuItem createMenuItem(String text, KeyStroke accelerator, ActionListener l) {
		JMenuItem item = new JMenuItem(text);
		if (accelerator != null)
			item.setAccelerator(accelerator);
		item.addActionListener(l);
		return item;
	}

	// ================================================================================= //
	//   File
	// ================================================================================= //

	protected JMenu getFileMenu() {
		// Items 0 to 3 are New, Open, Save and Save As; a subclass inserts its own items after
		// them, so their order matters.
		JMenu menu = new JMenu("File");
		menu.setMnemonic(KeyEvent.VK_F);

		menu.add(createMenuItem("New", KeyStroke.getKeyStroke(KeyEvent.VK_N, menuShortcutMask()), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.newFile(true);
			}
		}));
		menu.add(createMenuItem("Open...", KeyStroke.getKeyStroke(KeyEvent.VK_O, menuShortcutMask()), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.openFileDialog();
			}
		}));
		menu.add(createMenuItem("Save", KeyStroke.getKeyStroke(KeyEvent.VK_S, menuShortcutMask()), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.save();
			}
		}));
		menu.add(createMenuItem("Save As...", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.saveAs();
			}
		}));
		menu.addSeparator();

		for (int i = 0; i < MAX_RECENT_FILES; i++) {
			// Copied to a final local for the listener: item 2 always opens Config slot 2,
			// whatever path it shows at that moment.
			final int index = i;
			recentFileMenuItems[i] = new JMenuItem();
			recentFileMenuItems[i].setVisible(false);
			recentFileMenuItems[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					openRecentFile(index);
				}
			});
			menu.add(recentFileMenuItems[i]);
		}

		// Mac has Quit in the application menu
		if (!License.isMacOS()) {
			// Kept in a field so updateFileMenu can hide it when no recent file is shown.
			exitSeparator = new JPopupMenu.Separator();
			menu.add(exitSeparator);
			menu.add(createMenuItem("Exit", null, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mainPanel.exit();
				}
			}));
		}
		return menu;
	}

	/**
	 * Opens recent file i if it still exists; otherwise warns and has Config drop that slot.
	 */
	private void openRecentFile(int i) {
		File f = new File(Config.getInstance().getFile(i));
		if (f.exists()) {
			mainPanel.openFile(f);
		} else {
			JOptionPane.showMessageDialog(frame, "The file does not exist anymore:\n" + f, License.productName(),
					JOptionPane.WARNING_MESSAGE);
			Config.getInstance().removeFile(i);
		}
	}

	/**
	 * Shows the recent files from Config in the File menu.
	 */
	public void updateFileMenu() {
		// Worked example: slots "a.smc", "", "c.smc", "" show only item 0, labelled "1 a.smc";
		// item 2 stays hidden because slot 1 before it is empty.
		for (int i = 0; i < MAX_RECENT_FILES; i++) {
			String f = Config.getInstance().getFile(i);
			// an empty slot ends the list
			boolean visible = !f.isEmpty();
			for (int j = 0; visible && j < i; j++)
				if (Config.getInstance().getFile(j).isEmpty())
					visible = false;
			recentFileMenuItems[i].setVisible(visible);
			if (visible) {
				// The label shows the number and the bare file name, and the tooltip the full
				// path, so "/work/sum.smc" in slot 0 reads "1 sum.smc".
				recentFileMenuItems[i].setText((i + 1) + " " + new File(f).getName());
				recentFileMenuItems[i].setToolTipText(f);
			}
		}
		// no second separator around an empty list
		if (exitSeparator != null)
			exitSeparator.setVisible(recentFileMenuItems[0].isVisible());
	}

	// ================================================================================= //
	//   Edit
	// ================================================================================= //

	protected JMenu getEditMenu() {
		JMenu menu = new JMenu("Edit");
		menu.setMnemonic(KeyEvent.VK_E);

		// the clipboard actions work on the focused text field; the grapher adds its own after
		// the first five
		JMenuItem cut = new JMenuItem(new DefaultEditorKit.CutAction());
		// The DefaultEditorKit actions carry their own action names, so the label is set
		// explicitly.
		cut.setText("Cut");
		cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, menuShortcutMask()));
		menu.add(cut);
		JMenuItem copy = new JMenuItem(new DefaultEditorKit.CopyAction());
		copy.setText("Copy");
		copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, menuShortcutMask()));
		menu.add(copy);
		JMenuItem paste = new JMenuItem(new DefaultEditorKit.PasteAction());
		paste.setText("Paste");
		paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, menuShortcutMask()));
		menu.add(paste);
		// TextAction finds the text component that has or last had focus; the null check covers
		// the case where no text component has had focus.
		menu.add(new JMenuItem(new TextAction("Select All") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				if (getFocusedComponent() != null)
					getFocusedComponent().selectAll();
			}
		}));
		menu.add(createMenuItem("Copy Result", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The whole result is selected, copied to the clipboard, and then deselected with
				// select(0, 0) so the area is not left highlighted.
				mainPanel.getResultTextArea().selectAll();
				mainPanel.getResultTextArea().copy();
				mainPanel.getResultTextArea().select(0, 0);
			}
		}));
		menu.addSeparator();

		// Insert with no modifier adds an expression.
		menu.add(createMenuItem("Insert Expression", KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.insertEquation();
			}
		}));
		// Delete needs the shortcut modifier, so plain Delete keeps deleting text in the fields.
		menu.add(createMenuItem("Delete Expression", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, menuShortcutMask()), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.removeEquation();
			}
		}));
		menu.add(createMenuItem("Select/Deselect All Expressions", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.selectEquations();
			}
		}));
		menu.addSeparator();
		menu.add(createMenuItem("Define Function...", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Nothing opens when FunctionManager has no current expression panel.
				if (FunctionManager.getInstance().getCurrentEqPanel() != null)
					new NewFunctionDialog().init();
			}
		}));
		return menu;
	}

	// ================================================================================= //
	//   View
	// ================================================================================= //

	/**
	 * One item per dialog tab of the calculator, in tab order; the settings come fourth.
	 */
	protected void addViewMenuItems(JMenu menu, ButtonGroup group) {
		// The order must match the panel's dialog tabs, since each item passes its index to
		// showDialog.
		String[] names = {"Keypad", "Number Settings", "Library", "Preferences"};
		viewMenuItems = new JRadioButtonMenuItem[names.length];
		for (int i = 0; i < names.length; i++) {
			final int index = i;
			viewMenuItems[i] = new JRadioButtonMenuItem(names[i]);
			viewMenuItems[i].addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Only selections react; the group's deselect events for the other items are
					// ignored.
					if (e.getStateChange() == ItemEvent.SELECTED && !lockViewMenu)
						mainPanel.showDialog(index);
				}
			});
			menu.add(viewMenuItems[i]);
			group.add(viewMenuItems[i]);
		}
	}

	/**
	 * Selects the item of a calculator dialog tab without showing the tab again; other indices are
	 * ignored.
	 */
	public void updateViewMenuSelection(int index) {
		// Returns early when no items were built or the index is outside 0 to 3, for example -1
		// when no tab is selected.
		if (viewMenuItems == null || index < 0 || index >= viewMenuItems.length)
			return;
		lockViewMenu = true;
		// The finally resets the lock even if a listener throws, so later clicks on the items
		// still show their tabs.
		try {
			viewMenuItems[index].setSelected(true);
		} finally {
			lockViewMenu = false;
		}
	}

	/**
	 * Keeps the checkbox and the panel's on-top button in step both ways. setSelected on the
	 * checkbox fires no action event, so the pair does not loop.
	 */
	private JMenuItem getOnTopMenuItem() {
		final JCheckBoxMenuItem item = new JCheckBoxMenuItem("Always on Top");
		item.setSelected(mainPanel.getOnTopToggleButton().isSelected());
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mainPanel.getOnTopToggleButton().setSelected(item.isSelected());
			}
		});
		mainPanel.getOnTopToggleButton().addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				item.setSelected(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		return item;
	}

	private JMenu getThemeMenu() {
		JMenu menu = new JMenu("Theme");
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < THEMES.length; i++) {
			final int index = i;
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(THEMES[i]);
			// The item for the stored index starts selected.
			item.setSelected(Config.getInstance().getLookAndFeel() == i);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The index is stored first because applyLookAndFeel reads it back from
					// Config.
					Config.getInstance().setLookAndFeel(index);
					applyLookAndFeel();
				}
			});
			group.add(item);
			menu.add(item);
		}
		return menu;
	}

	/**
	 * Applies the theme stored in Config to the window.
	 */
	private void applyLookAndFeel() {
		try {
			// 1 is the cross-platform look, 2 is Nimbus, and 0 or any other value falls back to
			// the system look.
			switch (Config.getInstance().getLookAndFeel()) {
			case 1:
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				break;
			case 2:
				UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
				break;
			default:
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				break;
			}
			// Redraws the existing components of this frame in the new look.
			SwingUtilities.updateComponentTreeUI(frame);
		} catch (Exception e) {
			Util.reportError(e);
		}
	}

	// ================================================================================= //
	//   Examples
	// ================================================================================= //

	protected JMenu getExampleMenu() {
		// Each path is resolved as a resource relative to MainApplication.
		JMenu menu = new JMenu("Examples");
		addExample(menu, "Use variables", "examples/variables.smc");
		addExample(menu, "Define functions with conditions", "examples/condition.smc");
		addExample(menu, "Define recursive functions", "examples/recursive.smc");
		addExample(menu, "Solve equations", "examples/solve.smc");
		addExample(menu, "Use library constants and functions", "examples/library.smc");
		return menu;
	}

	/**
	 * Each example is a radio item in exampleGroup, so the one last opened stays marked until
	 * clearExamples.
	 */
	private void addExample(JMenu menu, final String name, final String url) {
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(name);
		exampleGroup.add(item);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Util.analyticsTrack("example", name);
				mainPanel.openFile(MainApplication.class.getResource(url));
			}
		});
		menu.add(item);
	}

	public void clearExamples() {
		exampleGroup.clearSelection();
	}

	// ================================================================================= //
	//   Help and purchase
	// ================================================================================= //

	private JMenu createHelpMenu() {
		// Besides the help links, this builds the three purchase items whose fields
		// updatePurchaseMenus uses.
		JMenu menu = new JMenu("Help");
		menu.setMnemonic(KeyEvent.VK_H);

		menu.add(createMenuItem("Help", KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				License.showHelp();
			}
		}));
		menu.add(createMenuItem("What's New", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				License.showWhatsNewBlog();
			}
		}));
		menu.add(createMenuItem("Product Page", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				License.showProductPage();
			}
		}));
		menu.add(createMenuItem("Contact Us", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				License.showContact();
			}
		}));
		menu.add(createMenuItem("Follow Us", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				License.showFacebook();
			}
		}));
		menu.add(createMenuItem("Send Feedback...", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new FeedbackDialog().setVisible(true);
			}
		}));
		// Starts from the Config flag and writes the new state back on each toggle.
		final JCheckBoxMenuItem updateItem = new JCheckBoxMenuItem("Check for Updates Automatically");
		updateItem.setSelected(Config.getInstance().isAutoUpdateCheck());
		updateItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Config.getInstance().setAutoUpdateCheck(updateItem.isSelected());
			}
		});
		menu.add(updateItem);
		menu.addSeparator();

		// Buy and Upgrade both lead to buy(); only which of them is visible differs.
		buyMenuItem = createMenuItem("Buy...", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buy();
			}
		});
		menu.add(buyMenuItem);
		menu.add(createMenuItem("Compare Editions", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				License.showComparePage();
			}
		}));
		upgradeMenuItem = createMenuItem("Upgrade to Professional Edition...", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buy();
			}
		});
		menu.add(upgradeMenuItem);
		serialMenuItem = createMenuItem("Enter Serial Number...", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SerialDialog dialog = new SerialDialog(frame);
				dialog.init(Config.getInstance().getSerialNumber(), true);
				dialog.setVisible(true);
			}
		});
		menu.add(serialMenuItem);
		menu.add(createMenuItem("Free Download", null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				License.showFreeDownloadPage();
			}
		}));

		// Mac has About in the application menu
		if (!License.isMacOS()) {
			menu.addSeparator();
			menu.add(createMenuItem("About", null, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showAbout();
				}
			}));
		}
		return menu;
	}

	/**
	 * Opens the purchase dialog where there is an app store, else the web purchase page.
	 */
	private void buy() {
		// Platforms other than Windows and macOS go straight to License.purchase() and get no
		// dialog.
		if (!License.isWinOS() && !License.isMacOS()) {
			License.purchase();
			return;
		}
		// Both edition texts take their digit limit from License.MAX_STANDARD_PRECISION.
		PurchaseDialog.init("Precision up to " + License.MAX_STANDARD_PRECISION + " digits.\nAny number of expressions.",
				"Precision above " + License.MAX_STANDARD_PRECISION + " digits.\nEverything in Standard Edition.");
		PurchaseDialog.getInstance().setVisible(true);
	}

	/**
	 * Static, so it needs no menu bar; the dialog's owner comes from Util.getDialogOwner.
	 */
	public static void showAbout() {
		JLabel editionLabel = new JLabel();
		License.updateEditionLabel(editionLabel);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(new JLabel(License.productName() + " " + License.version()));
		panel.add(editionLabel);
		panel.add(new JLabel("\u00a9 " + License.year));
		JOptionPane.showMessageDialog(Util.getDialogOwner(), panel, "About", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows the buy, upgrade and serial items that suit the edition.
	 */
	public void updatePurchaseMenus() {
		// Buy shows unless the edition is paid, Serial unless it is Professional, and Upgrade only
		// for Standard when a Professional version exists. A paid edition also closes an open
		// purchase dialog, for example after a serial number is accepted.
		boolean paid = License.isPaidEdition();
		buyMenuItem.setVisible(!paid);
		serialMenuItem.setVisible(!License.isProfessionalEdition());
		upgradeMenuItem.setVisible(License.isStandardEdition() && License.hasProVersion());
		if (paid)
			PurchaseDialog.hideIfVisible();
	}
}
