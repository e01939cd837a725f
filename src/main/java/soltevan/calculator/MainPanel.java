/*
 * Builds the calculator window's content: a toolbar, the expression list above a result area, a
 * tabbed dialog area (keypad, number settings, library, settings) and a status bar. Events from
 * the expression lines go through eqContainerChanged, which makes the source line current and
 * starts a FunctionManager calculation. Documents are plain text with one expression per line:
 * they are read on the calling thread and rebuilt on the event thread, with isFileLoading set so
 * that edit events and the auto-save are skipped meanwhile. One shared instance is assigned in the
 * constructor. A daemon thread saves the session each minute, and exit stores it together with the
 * dialog heights and the window state in Config.
 */
package soltevan.calculator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import soltevan.calculator.gui.CopyPopup;
import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.gui.EquationContainer;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.gui.LimitedVersionException;
import soltevan.calculator.gui.MenuBar;
import soltevan.calculator.gui.SettingPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/** The calculator window's content; the grapher's MainPanel extends it. */
public class MainPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the session file in the app data folder; the grapher uses the same name.
	 */
	private static final String TEMP_FILE_NAME = "Temp Saved.smc";

	/**
	 * Milliseconds between two automatic saves of the session.
	 */
	private static final long TEMP_FILE_SAVE_INTERVAL = 60000;

	/**
	 * Assigned by the constructor itself, so a subclass panel built first is the one getInstance
	 * returns.
	 */
	protected static MainPanel instance = null;

	/**
	 * Created lazily by getEqContainer, which initialize reaches through the layout builders;
	 * later methods use the field directly and rely on that having happened.
	 */
	protected EquationContainer eqContainer = null;
	protected Keyboard keyboard = null;
	/**
	 * The current document; null while untitled. It is set only by saveAs and by a memorized open
	 * of a File, and updateTitle shows its name.
	 */
	protected File file = null;
	/**
	 * True only while openFile rebuilds the expressions; eqContainerChanged ignores events and the
	 * save thread skips its save while it is set.
	 */
	protected boolean isFileLoading = false;

	/**
	 * Index of the next example in showExample's list. It is static, so all panels share it, and
	 * it wraps to 0 after the last example.
	 */
	private static int exampleCounter = 0;

	private JPanel mainPanelWithoutStatusBar = null;
	private JToolBar jToolBar = null;
	private JSplitPane dialogSplitPane = null;
	private JSplitPane resultSplitPane = null;
	private JTabbedPane jTabbedPane = null;
	private JTextArea resultTextArea = null;
	private JPanel statusPanel = null;
	private JLabel statusLabel = null;
	private JLabel editionLabel = null;
	private JProgressBar progressBar = null;
	private JButton drawButton = null;
	private JToggleButton onTopToggleButton = null;
	private DecimalPanel decimalPanel = null;
	private SettingPanel settingPanel = null;
	private JPanel libraryPanel = null;
	private JTree libraryTree = null;

	private boolean cursorAutoChange = true;
	/**
	 * Guards addNotify so that Config's always-on-top value is applied only the first time; a
	 * later re-attach would otherwise overwrite the user's toggle.
	 */
	private boolean onTopApplied = false;

	/** After an unclean exit the user is asked about the session, unless a document is being opened. */
	private volatile boolean documentRequested = false;

	/**
	 * Counted from any thread by progress(); the event thread copies it into the bar.
	 */
	private final AtomicInteger progressValue = new AtomicInteger();
	/**
	 * True while an update of the bar is queued, so progress() queues at most one at a time.
	 */
	private volatile boolean progressPending = false;

	/**
	 * Non-null once the auto-save has started; startSaveTempFileThread uses it to start only one
	 * thread.
	 */
	private Thread saveTempFileThread = null;

	/**
	 * Returns the unique instance of MainPanel.
	 */
	public static MainPanel getInstance() {
		// Creates a calculator panel only when none exists yet, which also covers a panel already
		// set by a subclass constructor.
		if (instance == null) {
			instance = new MainPanel();
		}
		return instance;
	}

	/**
	 * The constructor builds the whole layout, restores the saved tab, hands the result area to
	 * FunctionManager and defers the settings initialization to the event queue.
	 */
	protected MainPanel() {
		super();
		// set first: code run while building (focus events, settings) asks for the instance, and
		// the grapher only assigns it after its constructor returns
		instance = this;

		initialize();

		// the saved tab is selected once the grapher has laid out its dialogs
		int tab = Config.getInstance().getTabSelection();
		// The index saved in Config may be -1 or beyond the tabs of this panel, so it is ignored
		// then. Selecting a tab fires the tab listener, which saves the index again and resets the
		// divider.
		if (tab >= 0 && tab < getJTabbedPane().getTabCount())
			getJTabbedPane().setSelectedIndex(tab);

		FunctionManager.getInstance().setResultTextArea(getResultTextArea());

		// the settings sync the language and refresh the panel, so they wait for the panel to exist
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getSettingPanel().init();
			}
		});
	}

	/**
	 * Adding the two parts triggers the lazy getters, which create the toolbar, split panes,
	 * expression container and dialogs; subclasses override this to lay out their own parts.
	 */
	protected void initialize() {
		setLayout(new BorderLayout());
		add(getMainPanelWithoutStatusBar(), BorderLayout.CENTER);
		add(getStatusPanel(), BorderLayout.SOUTH);
	}

	/** Applies the always-on-top state once shown, after the application listens to the toggle. */
	@Override
	public void addNotify() {
		super.addNotify();
		// setSelected fires the toggle's listeners, so this is what actually puts the window on
		// top at start.
		if (!onTopApplied) {
			onTopApplied = true;
			getOnTopToggleButton().setSelected(Config.getInstance().isAlwaysOnTop());
		}
		// The flag is cleared before the prompt is queued, so a second addNotify cannot ask twice.
		// invokeLater lets the window finish showing before the modal dialog opens.
		if (Util.isPromptBeforeLoadingTempFile()) {
			Util.setPromptBeforeLoadingTempFile(false);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					promptToOpenTempFile();
				}
			});
		}
	}

	private void promptToOpenTempFile() {
		// A document opened before or during the modal dialog sets documentRequested; the answer
		// is then dropped so the session does not replace that document.
		if (documentRequested)
			return;
		int x = JOptionPane.showConfirmDialog(this, "The last session did not end properly.\nDo you want to open its expressions?",
				License.productName(), JOptionPane.YES_NO_OPTION);
		if (documentRequested)
			return;
		// Yes goes through openTempFile, which enables computing and recalculates itself. No
		// starts a blank document with computing enabled. Either way the periodic save starts
		// afterwards.
		if (x == JOptionPane.YES_OPTION) {
			openTempFile();
		} else {
			newFile(true);
			ComputeThread.setEnabled(true);
		}
		startSaveTempFileThread();
	}

	// ================================================================================= //
	//   Layout
	// ================================================================================= //

	protected Component getMainPanelWithoutStatusBar() {
		if (mainPanelWithoutStatusBar == null) {
			mainPanelWithoutStatusBar = new JPanel();
			mainPanelWithoutStatusBar.setLayout(new BorderLayout());
			mainPanelWithoutStatusBar.add(getJToolBar(), BorderLayout.NORTH);
			mainPanelWithoutStatusBar.add(getDialogSplitPane(), BorderLayout.CENTER);
		}
		return mainPanelWithoutStatusBar;
	}

	protected Component getStatusPanel() {
		if (statusPanel == null) {
			statusPanel = new JPanel();
			// A 5-pixel gap between the label and the right-hand group, and a thin empty margin
			// around them.
			statusPanel.setLayout(new BorderLayout(5, 0));
			statusPanel.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));

			statusLabel = new JLabel(" ");
			statusPanel.add(statusLabel, BorderLayout.CENTER);

			progressBar = new JProgressBar();
			progressBar.setVisible(false);
			// Fixed width of 120 pixels; the height stays the look and feel's own.
			progressBar.setPreferredSize(new Dimension(120, progressBar.getPreferredSize().height));
			
			editionLabel = new JLabel();
			License.updateEditionLabel(editionLabel);

			JPanel east = new JPanel(new BorderLayout(5, 0));
			east.add(progressBar, BorderLayout.WEST);
			east.add(editionLabel, BorderLayout.EAST);
			statusPanel.add(east, BorderLayout.EAST);

			// statusLabel now exists; updateStatusLabel returned early on any earlier call.
			updateStatusLabel();
		}
		return statusPanel;
	}

	public JSplitPane getDialogSplitPane() {
		if (dialogSplitPane == null) {
			// Results and expressions on top, dialogs below. A divider location of -1 marks a
			// pending reset, which doLayout then corrects.
			dialogSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, getResultSplitPane(), getJTabbedPane()) {
				private static final long serialVersionUID = 1L;

				@Override
				public void resetToPreferredSizes() {
					setDividerLocation(-1);
				}

				/**
				 * A reset gives the dialog its preferred height. The split pane alone does not: it counts the
				 * tab rows as they wrap at the dialog's narrow preferred width, and it falls back to the
				 * minimum sizes when the expressions' preferred height does not fit next to the dialog.
				 */
				@Override
				public void doLayout() {
					// The -1 location must be read before super.doLayout, because laying out
					// replaces it with a real position.
					boolean reset = getDividerLocation() < 0;
					super.doLayout();
					// A pane that has not been sized yet (height 0) keeps the UI's placement until
					// a later layout.
					if (reset && getHeight() > 0) {
						Component dialog = getJTabbedPane().getSelectedComponent();
						// The tabbed pane is laid out first so the selected dialog's height
						// reflects the new split. For example, if the dialog got 150 pixels but
						// prefers 200, the divider moves 50 pixels up: the UI location plus 150
						// minus 200.
						getJTabbedPane().doLayout();
						setDividerLocation(getUI().getDividerLocation(this) + dialog.getHeight() - dialog.getPreferredSize().height);
						super.doLayout();
					}
				}
			};
			// Weight 1 gives all extra height to the results side, so the dialog keeps its height
			// when the window is resized.
			dialogSplitPane.setResizeWeight(1);
			dialogSplitPane.setOneTouchExpandable(true);
			dialogSplitPane.setBorder(null);
		}
		return dialogSplitPane;
	}

	public JSplitPane getResultSplitPane() {
		if (resultSplitPane == null) {
			JScrollPane scrollPane = new JScrollPane(getResultTextArea());
			// A minimum height of 20 lets the divider shrink the result area to a strip without
			// hiding it.
			scrollPane.setMinimumSize(new Dimension(0, 20));
			resultSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, getEqContainer(), scrollPane);
			// Extra height goes to the expressions rather than the result text.
			resultSplitPane.setResizeWeight(1);
			resultSplitPane.setBorder(null);
		}
		return resultSplitPane;
	}

	public JTabbedPane getJTabbedPane() {
		if (jTabbedPane == null) {
			jTabbedPane = new JTabbedPane();
			addDialogs(jTabbedPane);

			// Each tab change resets the dialog height, stores the index in Config and updates the
			// view menu. The menu bar may not exist yet when the constructor selects the saved
			// tab, hence the null check.
			jTabbedPane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					int i = jTabbedPane.getSelectedIndex();
					getDialogSplitPane().resetToPreferredSizes();
					Config.getInstance().setTabSelection(i);
					if (MenuBar.getInstance() != null)
						MenuBar.getInstance().updateViewMenuSelection(i);
				}
			});
		}
		return jTabbedPane;
	}

	/**
	 * Adds the calculator's dialogs. The settings must stay the fourth of them (showPreferences).
	 */
	protected void addDialogs(JTabbedPane pane) {
		// The tab order gives the indexes used by Config's tab selection, showDialog and the view
		// menu, so reordering changes what those indexes select.
		pane.addTab("Keypad", null, getKeyboard(), "On-screen keypad");
		pane.addTab("Number", null, getDecimalPanel(), "Precision, decimal places, angle unit and number library");
		pane.addTab("Library", null, getLibraryPanel(), "Library of constants and functions");
		pane.addTab("Settings", null, getSettingPanel(), "Preferences");
	}

	/**
	 * Selects the dialog tab and makes the dialog area show it.
	 */
	public void showDialog(int index) {
		// Indexes outside the tabs are ignored.
		if (index < 0 || index >= getJTabbedPane().getTabCount())
			return;
		getJTabbedPane().setSelectedIndex(index);
		// The reset is needed even when the tab is already selected, because selecting the same
		// index fires no change event and the tab listener would not run.
		getDialogSplitPane().resetToPreferredSizes();
	}

	protected JToolBar getJToolBar() {
		if (jToolBar == null) {
			jToolBar = new JToolBar();
			jToolBar.setFloatable(false);

			jToolBar.add(createToolButton("example.gif", "Insert an example", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showExample();
				}
			}));
			jToolBar.addSeparator();
			jToolBar.add(getDrawButton());
			jToolBar.add(getOnTopToggleButton());
		}
		return jToolBar;
	}

	private JButton createToolButton(String icon, String toolTip, ActionListener l) {
		JButton button = new JButton(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/" + icon)));
		button.setToolTipText(toolTip);
		// Not focusable, so a click leaves the keyboard focus where it was, typically in an
		// expression field.
		button.setFocusable(false);
		button.addActionListener(l);
		return button;
	}

	public JToggleButton getOnTopToggleButton() {
		if (onTopToggleButton == null) {
			onTopToggleButton = new JToggleButton(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/ontop.gif")));
			onTopToggleButton.setToolTipText("Always on top");
			onTopToggleButton.setFocusable(false);
		}
		return onTopToggleButton;
	}

	public JButton getDrawButton() {
		if (drawButton == null) {
			// The button's current text decides the action: while it reads Cancel a click cancels;
			// with any other text, including getGo's, a click recalculates. Subclasses can
			// override getGo to change the label.
			drawButton = new JButton(getGo());
			drawButton.setFocusable(false);
			drawButton.setToolTipText("Recalculate all expressions, or cancel the calculation");
			drawButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if ("Cancel".equals(drawButton.getText()))
						cancel();
					else
						recompute();
				}
			});
		}
		return drawButton;
	}

	public String getGo() {
		return "Recalculate";
	}

	public EquationContainer getEqContainer() {
		if (eqContainer == null) {
			eqContainer = new EquationContainer();
			// Every line event goes to eqContainerChanged, which sorts them by command.
			eqContainer.addDialogListener(new DialogListener() {
				public void dialogEventOccurred(DialogEvent e) {
					eqContainerChanged(e);
				}
			});
		}
		return eqContainer;
	}

	public Keyboard getKeyboard() {
		if (keyboard == null) {
			// the keys type into the expression, whose edit events recalculate it
			keyboard = new Keyboard(false, true);
		}
		return keyboard;
	}

	public DecimalPanel getDecimalPanel() {
		if (decimalPanel == null) {
			decimalPanel = new DecimalPanel();
			decimalPanel.addDialogListener(new DialogListener() {
				public void dialogEventOccurred(DialogEvent e) {
					// The formatter is updated before refresh so the recalculation uses the new
					// number settings.
					Util.updateDecimalFormatter();
					refresh();
				}
			});
		}
		return decimalPanel;
	}

	private SettingPanel getSettingPanel() {
		if (settingPanel == null) {
			settingPanel = new SettingPanel();
		}
		return settingPanel;
	}

	/** The library tab: a double-click inserts an entry into the current expression. */
	private JPanel getLibraryPanel() {
		if (libraryPanel == null) {
			libraryPanel = new JPanel(new BorderLayout()) {
				private static final long serialVersionUID = 1L;

				@Override
				public Dimension getPreferredSize() {
					// A hidden panel reports zero size so the split pane reserves no room for it.
					// A positive saved library height replaces the preferred height, which
					// restores the height stored at exit.
					if (!isVisible())
						return new Dimension();
					Dimension d = super.getPreferredSize();
					if (Config.getInstance().getLibraryHeight() > 0)
						d.height = Config.getInstance().getLibraryHeight();
					return d;
				}

				@Override
				public Dimension getMinimumSize() {
					return isVisible() ? super.getMinimumSize() : new Dimension();
				}
			};

			final JTree tree = new JTree() {
				private static final long serialVersionUID = 1L;

				@Override
				public String getToolTipText(MouseEvent e) {
					TreePath path = getPathForLocation(e.getX(), e.getY());
					if (path == null)
						return null;
					Object o = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
					if (o instanceof LibraryInfo) {
						LibraryInfo info = (LibraryInfo) o;
						// The tooltip shows the description, or the definitions text when the
						// description is empty.
						return info.getDescription().isEmpty() ? info.getFunctions() : info.getDescription();
					}
					return null;
				}
			};
			// The field must be set before updateLibraryTree runs, since that method sets the
			// model on the field.
			libraryTree = tree;
			updateLibraryTree(null);
			tree.setRootVisible(false);
			tree.setShowsRootHandles(true);
			// Any non-null tooltip registers the tree with the tooltip manager, so the per-row
			// getToolTipText above gets called.
			tree.setToolTipText("");
			tree.setVisibleRowCount(6);
			tree.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Only double-clicks insert. A variable name is inserted as is; a function
					// name gets an opening parenthesis, so sq becomes "sq(".
					if (e.getClickCount() != 2)
						return;
					TreePath path = tree.getPathForLocation(e.getX(), e.getY());
					if (path == null)
						return;
					Object o = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
					EquationPanel eqp = FunctionManager.getInstance().getCurrentEqPanel();
					if (o instanceof LibraryInfo && eqp != null) {
						LibraryInfo info = (LibraryInfo) o;
						eqp.insertText(info.getName() + (info.isVariable() ? "" : "("));
					}
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					// Any button other than the left opens the menu. The path is null over empty
					// space, which the menu handles.
					if (e.getButton() != MouseEvent.BUTTON1)
						showLibraryPopup(tree.getPathForLocation(e.getX(), e.getY()), e.getX(), e.getY());
				}
			});
			libraryPanel.add(new JScrollPane(tree), BorderLayout.CENTER);
		}
		return libraryPanel;
	}

	/**
	 * Rebuilds the library tree: each entry under its category and, unless "All", its subcategory.
	 */
	private void updateLibraryTree(LibraryInfo selected) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Library");
		LibraryDB db = LibraryDB.getInstance();
		// Copies are sorted, so the database's own lists keep their order. The sort uses
		// LibraryInfo's natural order.
		List<LibraryInfo> categories = new ArrayList<LibraryInfo>(db.getList(LibraryDB.LIST_CATEGORY));
		Collections.sort(categories);
		List<LibraryInfo> functions = new ArrayList<LibraryInfo>(db.getList(LibraryDB.LIST_FUNCTIONS));
		Collections.sort(functions);
		for (LibraryInfo category : categories) {
			DefaultMutableTreeNode categoryNode = new DefaultMutableTreeNode(category.getName());
			// The TreeMap keeps the subcategories ordered by name. computeIfAbsent creates each
			// subcategory node with the name as its user object.
			Map<String, DefaultMutableTreeNode> subcategoryNodes = new TreeMap<String, DefaultMutableTreeNode>();
			for (LibraryInfo info : functions) {
				// An entry appears only under a category whose name equals its category, so
				// entries of an unlisted category are not shown.
				if (!category.getName().equals(info.getCategory()))
					continue;
				if (info.getSubcategory().equals("All"))
					categoryNode.add(new DefaultMutableTreeNode(info));
				else
					subcategoryNodes.computeIfAbsent(info.getSubcategory(), DefaultMutableTreeNode::new).add(new DefaultMutableTreeNode(info));
			}
			// Subcategory nodes go in front of the category's direct entries, in name order. For
			// example, entry a in All, b in Z and c in A give A, Z, a.
			int i = 0;
			for (DefaultMutableTreeNode node : subcategoryNodes.values())
				categoryNode.insert(node, i++);
			root.add(categoryNode);
		}
		libraryTree.setModel(new DefaultTreeModel(root));

		// the added or edited entry is shown and selected
		for (Enumeration<TreeNode> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (selected != null && selected == node.getUserObject()) {
				libraryTree.setSelectionPath(new TreePath(node.getPath()));
				libraryTree.scrollPathToVisible(libraryTree.getSelectionPath());
			}
		}
	}

	/**
	 * The library tree's menu: Add..., and Edit... and Remove for the entry under the mouse.
	 */
	private void showLibraryPopup(TreePath path, int x, int y) {
		// The hidden root is path component 0. An entry gives its own category and subcategory. A
		// category row (two components) gives that category with All. A subcategory row (three
		// components, no entry) gives its name as the subcategory. Empty space gives Mathematics
		// and All.
		DefaultMutableTreeNode node = path == null ? null : (DefaultMutableTreeNode) path.getLastPathComponent();
		final LibraryInfo info = node != null && node.getUserObject() instanceof LibraryInfo ? (LibraryInfo) node.getUserObject() : null;
		// an entry added from a category or subcategory goes there
		final LibraryInfo place = info != null ? info : new LibraryInfo("", "", path == null ? "Mathematics" : path.getPathComponent(1).toString(),
				path != null && path.getPathCount() > 2 ? node.toString() : "All");
		// Selects the row under the mouse, or clears the selection when the click was on empty
		// space.
		libraryTree.setSelectionPath(path);

		JPopupMenu popup = new JPopupMenu();
		popup.add("Add...").addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The new entry takes only the place's category and subcategory; old is null, so
				// nothing is replaced.
				editLibraryEntry(null, new LibraryInfo("", "", place.getCategory(), place.getSubcategory()));
			}
		});
		JMenuItem edit = popup.add("Edit...");
		edit.setEnabled(info != null);
		edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The same object serves as the one to replace and as the template for the fields.
				editLibraryEntry(info, info);
			}
		});
		JMenuItem remove = popup.add("Remove");
		remove.setEnabled(info != null);
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The entry is removed, the library saved and the tree rebuilt, then everything is
				// recalculated so expressions using the removed definition update.
				LibraryDB.getInstance().remove(LibraryDB.LIST_FUNCTIONS, info);
				LibraryDB.save();
				updateLibraryTree(null);
				recompute();
			}
		});
		popup.show(libraryTree, x, y);
	}

	/**
	 * Asks for the fields of a library entry and stores it in place of the old one (null to add).
	 */
	private void editLibraryEntry(LibraryInfo old, LibraryInfo info) {
		LibraryDB db = LibraryDB.getInstance();
		JTextArea text = new JTextArea(info.getFunctions(), 3, 30);
		JTextField description = new JTextField(info.getDescription());
		JComboBox<String> category = new JComboBox<String>();
		JComboBox<String> subcategory = new JComboBox<String>();
		// All always heads the subcategory choices, before the stored subcategories.
		subcategory.addItem("All");
		for (LibraryInfo c : db.getList(LibraryDB.LIST_CATEGORY))
			category.addItem(c.getName());
		for (LibraryInfo c : db.getList(LibraryDB.LIST_SUBCATEGORY))
			subcategory.addItem(c.getName());
		category.setEditable(true);
		category.setSelectedItem(info.getCategory());
		subcategory.setEditable(true);
		subcategory.setSelectedItem(info.getSubcategory());
		Object[] fields = {"Constant or function, such as g=9.80665 or sq(x)=x^2 (one definition a line):",
				new JScrollPane(text), "Description:", description, "Category:", category, "Subcategory:", subcategory};
		if (JOptionPane.showConfirmDialog(Util.getDialogOwner(), fields, old == null ? "Add to Library" : "Edit Library Entry",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		// The trimmed text needs an equals sign after at least one character: "=5" gives index 0
		// and "5" gives -1, and both are refused, while "g=9.8" passes.
		if (text.getText().trim().indexOf('=') < 1) {
			JOptionPane.showMessageDialog(Util.getDialogOwner(), "The entry needs a definition, such as g=9.80665 or sq(x)=x^2.",
					License.productName(), JOptionPane.WARNING_MESSAGE);
			return;
		}

		// the typed text of the boxes, as it is not yet their selection
		info = new LibraryInfo(text.getText(), description.getText(), category.getEditor().getItem().toString(),
				subcategory.getEditor().getItem().toString());
		// A typed new category is stored first. A new subcategory is stored under the chosen
		// category, but All is never stored as one.
		if (db.get(LibraryDB.LIST_CATEGORY, info.getCategory()) == null)
			db.add(LibraryDB.LIST_CATEGORY, new LibraryInfo(info.getCategory(), ""));
		if (db.get(LibraryDB.LIST_SUBCATEGORY, info.getSubcategory()) == null && !info.getSubcategory().equals("All"))
			db.add(LibraryDB.LIST_SUBCATEGORY, new LibraryInfo(info.getSubcategory(), "", info.getCategory()));
		// The old entry is removed before the new one is added, so an edit replaces it rather than
		// duplicating it.
		if (old != null)
			db.remove(LibraryDB.LIST_FUNCTIONS, old);
		db.add(LibraryDB.LIST_FUNCTIONS, info);
		LibraryDB.save();
		// The tree is rebuilt with the new entry selected, then everything is recalculated with
		// the changed definitions.
		updateLibraryTree(info);
		recompute();
	}

	public JTextArea getResultTextArea() {
		if (resultTextArea == null) {
			resultTextArea = new JTextArea(3, 10);
			resultTextArea.setEditable(false);
			resultTextArea.setLineWrap(true);
			resultTextArea.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					// A release of any button other than the left opens the shared copy menu on
					// the result text.
					if (e.getButton() != MouseEvent.BUTTON1)
						CopyPopup.getSimpleInstance().show(resultTextArea, e.getX(), e.getY());
				}
			});
		}
		return resultTextArea;
	}

	// ================================================================================= //
	//   State
	// ================================================================================= //

	public boolean isFileLoading() {
		return isFileLoading;
	}

	public boolean isCursorAutoChange() {
		return cursorAutoChange;
	}

	public void setCursorAutoChange(boolean b) {
		cursorAutoChange = b;
	}

	/**
	 * The counter is reset at once on the calling thread, while the bar's changes are queued to
	 * the event thread. A null text turns off the painted string.
	 */
	public void initProgressBar(final boolean visible, final String text, final int max) {
		progressValue.set(0);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setMaximum(max);
				progressBar.setValue(0);
				progressBar.setString(text);
				progressBar.setStringPainted(text != null);
				progressBar.setVisible(visible);
			}
		});
	}

	/**
	 * The pending flag is cleared before the value is read, so an increment made after that read
	 * queues a fresh update. A thousand increments between two event-thread runs end in a single
	 * setValue with the latest count.
	 */
	public void progress() {
		progressValue.incrementAndGet();
		// one pending update at a time, so tight loops do not flood the event queue
		if (!progressPending) {
			progressPending = true;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					progressPending = false;
					progressBar.setValue(progressValue.get());
				}
			});
		}
	}

	/**
	 * Updates the status bar and recalculates, so the results follow the number settings.
	 */
	public void refresh() {
		// Callable from any thread: the label always changes on the event thread, while recompute
		// runs on the caller's thread.
		if (SwingUtilities.isEventDispatchThread())
			updateStatusLabel();
		else
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateStatusLabel();
				}
			});
		recompute();
	}

	protected void updateStatusLabel() {
		// Null until getStatusPanel has built the status bar.
		if (statusLabel == null)
			return;
		Config config = Config.getInstance();
		String angle;
		// Any unit other than radian or gradian is shown as Degree.
		switch (config.getAngleUnit()) {
		case Evaluator.ANGLE_RADIAN:
			angle = "Radian";
			break;
		case Evaluator.ANGLE_GRADIAN:
			angle = "Gradian";
			break;
		default:
			angle = "Degree";
			break;
		}
		String number;
		// Fraction mode wins over the math library. Otherwise the precision is shown, such as
		// "Radian | 32 digits".
		if (config.isFraction())
			number = "Fraction";
		else if (config.getMathLibrary() == Config.MATH_LIBRARY_DOUBLE)
			number = "Double";
		else
			number = config.getPrecision() + " digits";
		statusLabel.setText(angle + " | " + number);
		License.updateEditionLabel(editionLabel);
	}

	public void updateTitle() {
		Window w = SwingUtilities.getWindowAncestor(this);
		// The title is the product name, a dash, then the file name or Untitled; it changes only
		// when the window is a Frame.
		if (w instanceof Frame)
			((Frame) w).setTitle(License.productName() + " - " + (file == null ? "Untitled" : file.getName()));
	}

	public void updateMainResult() {
		// The result string is read on the calling thread and set into the text area on the event
		// thread.
		final EquationPanel eqp = FunctionManager.getInstance().getCurrentEqPanel();
		if (eqp == null)
			return;
		final String result = FunctionManager.getInstance().get(eqp).getResultStr();
		if (SwingUtilities.isEventDispatchThread())
			getResultTextArea().setText(result);
		else
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getResultTextArea().setText(result);
				}
			});
	}

	// ================================================================================= //
	//   Expressions
	// ================================================================================= //

	public void insertEquation(String eq, boolean below, EquationPanel ep, boolean focus) {
		// A null panel ends the insertion. A LibraryInfo-free LimitedVersionException from the
		// container means nothing is inserted and nothing is reported.
		try {
			EquationPanel eqp = eqContainer.insertEquation(eq, below, ep);
			if (eqp == null)
				return;
			FunctionManager.getInstance().get(eqp);
			if (focus)
				eqp.getEqTextFieldCurrent().requestFocusInWindow();
		} catch (LimitedVersionException e) {
		}
	}

	/**
	 * Inserts a blank expression below the current one.
	 */
	public void insertEquation() {
		insertEquation("", true, FunctionManager.getInstance().getCurrentEqPanel(), true);
	}

	/**
	 * Removes the current expression; the last one left is only cleared.
	 */
	public void removeEquation() {
		EquationPanel eqp = FunctionManager.getInstance().getCurrentEqPanel();
		if (eqp == null)
			return;
		// The last remaining expression is emptied instead of removed, so the list never becomes
		// empty here.
		if (eqContainer.getEqPanels().size() <= 1) {
			eqp.getEqTextFieldCurrent().setText("");
			return;
		}
		// The panel returned by the container becomes current, and its result is shown before the
		// recalculation.
		EquationPanel next = eqContainer.removeEquation(eqp);
		FunctionManager.getInstance().remove(eqp);
		FunctionManager.getInstance().setCurrentEqPanel(next);
		eqContainer.revalidate();
		updateMainResult();
		recompute();
	}

	public void selectEquations() {
		eqContainer.selectEquations();
		recompute();
	}

	protected void focusFirstEnabledEqPanel() {
		// The first expression with its check box selected gets the focus; when none is selected,
		// nothing is focused.
		for (EquationPanel eqp : eqContainer.getEqPanels())
			if (eqp.getEqCheckBox().isSelected()) {
				// current already, so the focus event does not reload the grapher's table mid-draw
				FunctionManager.getInstance().setCurrentEqPanel(eqp);
				eqp.getEqTextFieldCurrent().requestFocusInWindow();
				return;
			}
	}

	/** Keeps a blank expression at the end, except at the Free edition's limit. */
	protected void insertBlankEquationAndEnableComputeThread() {
		ArrayList<EquationPanel> eqPanels = eqContainer.getEqPanels();
		// A blank line is added only to a non-empty list that is below the Free edition's limit.
		// Any blank expression, or one whose text is drawn in red, cancels it, so repeated Enter
		// presses add at most one blank line.
		boolean insert = !eqPanels.isEmpty() && !(License.isFreeEdition() && eqPanels.size() >= License.MAX_FREE_EQ);
		for (EquationPanel eqp : eqPanels) {
			if (eqp.getEqTextFieldCurrent().getText().trim().isEmpty() || Color.RED.equals(eqp.getEqTextFieldCurrent().getForeground())) {
				insert = false;
				break;
			}
		}
		if (insert)
			insertEquation("", true, eqPanels.get(eqPanels.size() - 1), false);
		// Computing is enabled whether or not a line was added.
		ComputeThread.setEnabled(true);
	}

	/**
	 * Events of the expression lines: 1 Enter, 2 edit, 4 focus, 5 check box, 8 double-click.
	 */
	protected void eqContainerChanged(DialogEvent e) {
		// Events fired by openFile's rebuilding are ignored; the open recalculates once it is
		// done.
		if (isFileLoading)
			return;

		EquationPanel eqp = (EquationPanel) e.getSource();
		int command = e.getCommand();

		// The source line becomes current and its result is shown before any calculation starts.
		FunctionManager.getInstance().setCurrentEqPanel(eqp);
		updateMainResult();

		// Only commands 1, 2 and 5 calculate, each with its own calculateAll flags; Enter also
		// adds a blank line first. Focus and double-click events only make the line current.
		switch (command) {
		case 1:
			insertBlankEquationAndEnableComputeThread();
			FunctionManager.getInstance().calculateAll(false, true, true);
			break;
		case 2:
			FunctionManager.getInstance().calculateAll(false, false, false);
			break;
		case 5:
			FunctionManager.getInstance().calculateAll(true, false, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Puts the next example into the current expression.
	 */
	protected void showExample() {
		// Twelve examples, shown in turn; the counter wraps to the first after the last.
		String examples[] = {"10+5", "2*5.1", "10/3", "5^2", "2^3", "sin(90)", "asin(1)", "log(100)", "rootn(3, 8)", "(3+(5*2))/2", "min(100, 55)", "my_variable=2+3"};
		EquationPanel eqp = FunctionManager.getInstance().getCurrentEqPanel();
		if (eqp == null)
			return;
		if (exampleCounter >= examples.length)
			exampleCounter = 0;
		eqp.getEqTextFieldCurrent().setText(examples[exampleCounter++]);
		eqp.getEqTextFieldCurrent().requestFocusInWindow();
	}

	/**
	 * Uses the same calculateAll flags as a check-box event.
	 */
	public void recompute() {
		FunctionManager.getInstance().calculateAll(true, false, false);
	}

	public void cancel() {
		BigMath.cancel();
	}

	// ================================================================================= //
	//   Files
	// ================================================================================= //

	public void newFile(boolean doInsertEquation) {
		// Any running calculation is cancelled before the expressions and the variable and
		// function tables are cleared. The examples menu is kept during a load.
		cancel();
		getEqContainer().removeAllEquations();
		FunctionManager.getInstance().clear();
		Evaluator.getInstance().getVarTable().clear();
		Evaluator.getInstance().getFuncTable().clear();
		FunctionManager.getInstance().setCurrentEqPanel(null);
		getResultTextArea().setText("");
		file = null;
		updateTitle();
		if (MenuBar.getInstance() != null && !isFileLoading)
			MenuBar.getInstance().clearExamples();

		// Without an inserted expression the container stays empty, which openFile relies on
		// before it adds the file's lines.
		if (doInsertEquation) {
			insertEquation("", false, null, true);
			ComputeThread.setEnabled(true);
		}
		eqContainer.revalidate();
		eqContainer.repaint();
	}

	public void openFile(Object file) {
		// Set first, so a pending prompt about the last session is dropped. On failure the error
		// is reported, and an empty document gets a blank expression.
		documentRequested = true;
		try {
			openFile(file, true);
			ComputeThread.setEnabled(true);
			recompute();
		} catch (Exception e) {
			Util.reportError(e);
			if (eqContainer.getEqPanels().isEmpty())
				newFile(true);
		}
	}

	/**
	 * Opens a File or a URL holding one expression per line.
	 */
	public void openFile(final Object file, final boolean memorize) throws IOException, ClassNotFoundException {
		// All lines are read on the calling thread before any change to the window. Anything other
		// than a File is cast to a URL. The reader is closed even when reading fails.
		System.out.print("Opening file: " + file + " ...");

		final List<String> lines = new ArrayList<String>();
		InputStream s = file instanceof File ? new FileInputStream((File) file) : ((URL) file).openStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(s, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		} finally {
			reader.close();
		}

		// The rebuild runs on the event thread, and the caller waits for it.
		runOnEventThread(new Runnable() {
			public void run() {
				cancel();
				// The document is untitled during the rebuild and is set again only for a
				// memorized File.
				MainPanel.this.file = null;
				isFileLoading = true;
				newFile(false);
				try {
					for (String line : lines) {
						ArrayList<EquationPanel> eqPanels = eqContainer.getEqPanels();
						int size = eqPanels.size();
						// Every line, including a blank one, becomes an expression appended after
						// the last.
						insertEquation(line, true, size == 0 ? null : eqPanels.get(size - 1), false);
						// stop at the edition limit
						if (eqPanels.size() == size)
							break;
					}
				} finally {
					// do not leave the document without an expression
					if (eqContainer.getEqPanels().isEmpty())
						insertEquation("", false, null, false);
					isFileLoading = false;
				}

				if (memorize && file instanceof File) {
					MainPanel.this.file = (File) file;
					Config.getInstance().addFile(MainPanel.this.file.getAbsolutePath());
					updateTitle();
					if (MenuBar.getInstance() != null)
						MenuBar.getInstance().clearExamples();
				}

				// The first line becomes current, then the focus goes to the first checked line.
				FunctionManager.getInstance().setCurrentEqPanel(eqContainer.getEqPanels().get(0));
				focusFirstEnabledEqPanel();
			}
		});

		System.out.println("done");
	}

	/**
	 * Writes the expressions, one a line, leaving out a blank last line.
	 */
	public void saveFile(File f) throws IOException {
		// The one-element array carries the text out of the event-thread task, which builds it
		// from the expression fields.
		final String[] text = new String[1];
		runOnEventThread(new Runnable() {
			public void run() {
				text[0] = eqContainer.toString();
			}
		});
		// The file is overwritten in UTF-8, and the writer is closed even when writing fails.
		Writer writer = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
		try {
			writer.write(text[0]);
		} finally {
			writer.close();
		}
	}

	/**
	 * Asks for a document and opens it.
	 */
	public void openFileDialog() {
		File f = showFileChooser(false, License.fileExtension(), License.productName() + " (*." + License.fileExtension() + ")");
		if (f != null)
			openFile(f);
	}

	/**
	 * Saves to the current document, or asks for one when it is untitled.
	 */
	public void save() {
		if (file == null) {
			saveAs();
			return;
		}
		try {
			saveFile(file);
			// The path is added to Config's file list only after the write succeeded.
			Config.getInstance().addFile(file.getAbsolutePath());
		} catch (IOException e) {
			Util.reportError(e);
		}
	}

	public void saveAs() {
		File f = showFileChooser(true, License.fileExtension(), License.productName() + " (*." + License.fileExtension() + ")");
		if (f == null)
			return;
		try {
			saveFile(f);
			// The document switches to the new file only after a successful write, so a failed
			// save leaves the old title.
			file = f;
			Config.getInstance().addFile(f.getAbsolutePath());
			updateTitle();
		} catch (IOException e) {
			Util.reportError(e);
		}
	}

	public File showFileChooser(boolean save, String ext, String description) {
		// The chooser opens in the folder last used.
		JFileChooser chooser = new JFileChooser(Config.getInstance().getPath());
		chooser.setFileFilter(new FileNameExtensionFilter(description, ext));
		int option = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		if (option != JFileChooser.APPROVE_OPTION)
			return null;

		File f = chooser.getSelectedFile();
		// The chosen folder is remembered for the next chooser.
		if (f.getParentFile() != null)
			Config.getInstance().setPath(f.getParentFile().getAbsolutePath());

		if (save) {
			// The extension is appended unless present in any letter case: with extension xyz,
			// "notes" becomes "notes.xyz" while "Notes.XYZ" stays.
			if (!f.getName().toLowerCase().endsWith("." + ext.toLowerCase()))
				f = new File(f.getPath() + "." + ext);
			// The overwrite check runs after the extension is appended, so it asks about the file
			// that will actually be written.
			if (f.exists()) {
				int x = JOptionPane.showConfirmDialog(this, f.getName() + " already exists.\nDo you want to replace it?",
						License.productName(), JOptionPane.YES_NO_OPTION);
				if (x != JOptionPane.YES_OPTION)
					return null;
			}
		}
		return f;
	}

	/**
	 * Opens the session saved at the last exit, or a new document.
	 */
	public void openTempFile() {
		documentRequested = true;
		File tempFile = new File(Util.getAppDataDir() + TEMP_FILE_NAME);
		try {
			// The session opens unmemorized, so the document stays untitled and the file list is
			// untouched. A missing or unreadable file gives a new document instead, and either way
			// computing is enabled and everything recalculated.
			if (tempFile.exists())
				openFile(tempFile, false);
			else
				runOnEventThread(new Runnable() {
					public void run() {
						newFile(true);
					}
				});
		} catch (Exception e) {
			e.printStackTrace();
			runOnEventThread(new Runnable() {
				public void run() {
					newFile(true);
				}
			});
		}
		ComputeThread.setEnabled(true);
		recompute();
	}

	public void saveTempFile() {
		// A failed auto-save is only printed.
		try {
			saveFile(new File(Util.getAppDataDir() + TEMP_FILE_NAME));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the session now and then, so little is lost after a crash.
	 */
	public void startSaveTempFileThread() {
		if (saveTempFileThread != null)
			return;
		saveTempFileThread = new Thread("Save Temp File") {
			public void run() {
				while (true) {
					try {
						// Sleeping comes first, so the first save happens a minute after the
						// start. An interrupt ends the thread, and as a daemon it does not keep
						// the program running.
						Thread.sleep(TEMP_FILE_SAVE_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
					// No save while a document is being rebuilt, so a half-loaded list is not
					// written.
					if (!isFileLoading)
						saveTempFile();
				}
			}
		};
		saveTempFileThread.setDaemon(true);
		saveTempFileThread.start();
	}

	/**
	 * Saves the session and the window and leaves the program.
	 */
	public void exit() {
		// The calculation is cancelled before the session is written.
		cancel();
		saveTempFile();

		Config config = Config.getInstance();
		int tab = getJTabbedPane().getSelectedIndex();
		// the height the user gave the keypad or the library by moving the divider
		if (getJTabbedPane().getSelectedComponent() == getKeyboard())
			config.setKeypadHeight(getKeyboard().getHeight());
		else if (getJTabbedPane().getSelectedComponent() == getLibraryPanel())
			config.setLibraryHeight(getLibraryPanel().getHeight());
		config.setTabSelection(tab);

		Window w = SwingUtilities.getWindowAncestor(this);
		if (w instanceof JFrame) {
			JFrame frame = (JFrame) w;
			config.setWindowState(frame.getExtendedState());
			// Size and location are stored only in the normal state, so maximized bounds do not
			// overwrite the restored window's.
			if (frame.getExtendedState() == Frame.NORMAL) {
				config.setWindowSize(frame.getSize());
				config.setWindowLocation(frame.getLocation());
			}
		}

		// Marks the run as ended cleanly before the program stops.
		config.setLastRunSuccessful(true);
		System.exit(0);
	}

	/** Runs the task on the event thread and waits for it. */
	private static void runOnEventThread(Runnable r) {
		// On the event thread the task runs directly, since invokeAndWait cannot be called from
		// that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException e) {
			// The interrupt flag is restored; the caller returns without waiting for the task.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			// The task's own runtime exception or error is rethrown unwrapped; any other cause is
			// wrapped in a RuntimeException.
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new RuntimeException(t);
		}
	}
}
