/*
 * Lays out a fixed 6 by 6 grid of keys. When asked, it adds a row of variable keys and a button
 * that lists the defined variables and functions. Every key ends in type, which inserts text into
 * the expression panel that FunctionManager reports as current and then notifies DialogListeners.
 * Function keys can be remapped to library entries through a popup, and LibraryDB stores the
 * choice so the label is restored on the next build. updateVarList copies the evaluator's tables
 * on the calling thread and rebuilds the popup on the event thread.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;

/**
 * On-screen keypad that types into the current expression.
 */
public class Keyboard extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Backspace key, as EquationPanel.insertText knows it.
	 */
	private static final String BACKSPACE = "\u2190";

	/**
	 * Key labels, row by row; getKeyText gives what a key inserts where it differs from its label.
	 */
	private static final String[][] KEYS = {
		{"sin", "cos", "tan", "(", ")", BACKSPACE},
		{"asin", "acos", "atan", "^", "\u221a", "C"},
		{"ln", "log", "!", "7", "8", "9"},
		{"pi", "e", "%", "4", "5", "6"},
		{"=", "~", "/", "1", "2", "3"},
		{",", "+", "-", "*", "0", "."}
	};

	private final DialogEvent event = new DialogEvent(this);
	/**
	 * Zero size, reported while the keyboard is hidden.
	 */
	private final Dimension dimension = new Dimension();

	protected EventListenerList listenerList = new EventListenerList();

	private final boolean variableKeys;
	private final boolean varList;

	/**
	 * Variable key buttons are only added, never removed; setVariablesKeys hides the ones not
	 * needed.
	 */
	private final List<JButton> varButtons = new ArrayList<JButton>();
	private JPanel varKeyPanel = null;
	private JButton varListButton = null;
	/**
	 * Filled by updateVarList and shown below the variables button.
	 */
	private final JPopupMenu varListPopup = new JPopupMenu();

	/**
	 * @param variableKeys shows keys for the graph variables (setVariablesKeys)
	 * @param varList shows a button listing the variables and functions defined so far
	 */
	public Keyboard(boolean variableKeys, boolean varList) {
		super();
		this.variableKeys = variableKeys;
		this.varList = varList;
		initialize();
	}

	private void initialize() {
		setLayout(new BorderLayout());

		// The grid takes its rows from KEYS, and each row here has six keys.
		JPanel keyPanel = new JPanel(new GridLayout(KEYS.length, KEYS[0].length, 2, 2));
		for (int row = 0; row < KEYS.length; row++)
			for (int column = 0; column < KEYS[row].length; column++)
				keyPanel.add(createKey(row, column));
		add(keyPanel, BorderLayout.CENTER);

		if (variableKeys || varList) {
			JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
			if (variableKeys) {
				varKeyPanel = new JPanel(new GridLayout(1, 0, 2, 2));
				topPanel.add(varKeyPanel);
				// Starts with x and y until setVariablesKeys is called with other variables.
				setVariablesKeys(new String[] {"x", "y"});
			}
			if (varList)
				topPanel.add(getVarListButton());
			add(topPanel, BorderLayout.NORTH);
		}
	}

	/**
	 * Example: "sin" inserts "sin(", the root key inserts MathExpression.ROOT, and "7" inserts
	 * itself.
	 */
	private static String getKeyText(String key) {
		if (key.equals("sin") || key.equals("cos") || key.equals("tan") || key.equals("asin") || key.equals("acos")
				|| key.equals("atan") || key.equals("ln") || key.equals("log"))
			return key + "(";
		if (key.equals("\u221a"))
			return MathExpression.ROOT;
		return key;
	}

	private JButton createKey(final int row, final int column) {
		final JButton button = new JButton();
		button.setMargin(new Insets(2, 2, 2, 2));
		// Not focusable, so clicking a key leaves focus in the expression field.
		button.setFocusable(false);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// What is typed is the action command set by setKey, not the label.
				type(e.getActionCommand());
			}
		});
		// A shortcut stored for this grid position relabels the key.
		setKey(button, KEYS[row][column], LibraryDB.getInstance().getFunctionShortcut(row, column));
		// a function key can be given a library entry instead
		if (getKeyText(KEYS[row][column]).equals(KEYS[row][column] + "("))
			button.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					// Any mouse button other than the left one opens the shortcut menu at the
					// click point; left clicks only type.
					if (e.getButton() != MouseEvent.BUTTON1)
						showShortcutPopup(button, row, column, e.getX(), e.getY());
				}
			});
		return button;
	}

	/**
	 * Labels the key with the library entry of the shortcut, or with its own key where there is none.
	 */
	private static void setKey(JButton button, String key, String shortcut) {
		// A null shortcut, or one with no matching library entry, falls back to the key itself.
		LibraryInfo info = shortcut == null ? null : LibraryDB.getInstance().getFunction(shortcut);
		button.setText(info == null ? key : info.getName());
		// Variables insert their name alone, and functions insert their name with an opening
		// parenthesis.
		button.setActionCommand(info == null ? getKeyText(key) : info.getName() + (info.isVariable() ? "" : "("));
	}

	/**
	 * Offers the key's own function and the library's entries; the choice is stored in the library.
	 */
	private void showShortcutPopup(final JButton button, final int row, final int column, int x, int y) {
		List<String> names = new ArrayList<String>();
		for (LibraryInfo info : LibraryDB.getInstance().getFunctions())
			names.add(info.getName());
		Collections.sort(names);
		// The key's own name goes first, above the sorted library names. Choosing it stores it as
		// the shortcut, and setKey then labels the key from a library entry of that name if one
		// exists, otherwise with the key.
		names.add(0, KEYS[row][column]);
		JPopupMenu popup = new JPopupMenu();
		for (final String name : names)
			popup.add(name).addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					LibraryDB.getInstance().setFunctionShortcut(name, row, column);
					setKey(button, KEYS[row][column], name);
				}
			});
		// Shown at the release point within the button.
		popup.show(button, x, y);
	}

	/**
	 * Types into the current expression; C clears it.
	 */
	private void type(String text) {
		EquationPanel eqp = FunctionManager.getInstance().getCurrentEqPanel();
		// With no current expression panel, nothing is typed and no event is fired.
		if (eqp == null)
			return;
		if (text.equals("C")) {
			// Clearing empties the field and returns focus to it, since the key itself takes no
			// focus.
			eqp.getEqTextFieldCurrent().setText("");
			eqp.getEqTextFieldCurrent().requestFocusInWindow();
		} else if (text.equals(",")) {
			// the separators follow the number format
			eqp.insertText(String.valueOf(MathExpression.PARAMETER_COMMA_CHAR));
		} else if (text.equals(".")) {
			// The decimal key is mapped the same way.
			eqp.insertText(String.valueOf(MathExpression.DECIMAL_CHAR));
		} else {
			eqp.insertText(text);
		}
		fireDialogEvent(event);
	}

	public void addDialogListener(DialogListener l) {
		listenerList.add(DialogListener.class, l);
	}

	private void fireDialogEvent(DialogEvent e) {
		Object[] listeners = listenerList.getListenerList();
		for (int i = 0; i < listeners.length; i += 2)
			if (listeners[i] == DialogListener.class)
				((DialogListener) listeners[i + 1]).dialogEventOccurred(e);
	}

	/**
	 * Relabels the variable keys with the given variables.
	 */
	public void setVariablesKeys(String[] vars) {
		// Does nothing when the keyboard was built without variable keys.
		if (varKeyPanel == null || vars == null)
			return;
		// Example: with two buttons and vars {"x","y","z"}, one button is added. A later call with
		// {"t"} relabels the first button and hides the other two.
		while (varButtons.size() < vars.length) {
			final JButton button = new JButton();
			button.setMargin(new Insets(2, 6, 2, 6));
			button.setFocusable(false);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Types the label current at click time, so relabelling changes what the key
					// inserts.
					type(button.getText());
				}
			});
			varButtons.add(button);
			varKeyPanel.add(button);
		}
		for (int i = 0; i < varButtons.size(); i++) {
			JButton button = varButtons.get(i);
			button.setVisible(i < vars.length);
			if (i < vars.length)
				button.setText(vars[i]);
		}
		// Revalidates so the panel lays out the added or hidden buttons.
		varKeyPanel.revalidate();
	}

	private JButton getVarListButton() {
		if (varListButton == null) {
			varListButton = new JButton("Variables \u25be");
			varListButton.setMargin(new Insets(2, 4, 2, 4));
			varListButton.setFocusable(false);
			// Stays disabled until updateVarList finds at least one variable or function.
			varListButton.setEnabled(false);
			varListButton.setToolTipText("Insert a variable or function defined in the expressions");
			varListButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					varListPopup.show(varListButton, 0, varListButton.getHeight());
				}
			});
		}
		return varListButton;
	}

	/**
	 * Rebuilds the list of variables and functions; called from computing threads.
	 */
	public void updateVarList() {
		if (!varList)
			return;
		final List<String> vars = new ArrayList<String>();
		final List<String> funcs = new ArrayList<String>();
		// copied here, as the computing thread owns the tables
		for (String name : Evaluator.getInstance().getVarTable().keySet())
			if (!name.equals("~"))
				vars.add(name);
		funcs.addAll(Evaluator.getInstance().getFuncTable().keySet());
		Collections.sort(vars);
		Collections.sort(funcs);

		// Swing components are changed only on the event thread, so the popup is rebuilt there
		// from the copied lists.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				varListPopup.removeAll();
				for (String name : vars)
					varListPopup.add(createVarItem(name, name));
				// The separator appears only when both sections have entries.
				if (!vars.isEmpty() && !funcs.isEmpty())
					varListPopup.addSeparator();
				for (String name : funcs)
					varListPopup.add(createVarItem(name + "()", name + "("));
				getVarListButton().setEnabled(!vars.isEmpty() || !funcs.isEmpty());
			}
		});
	}

	private JMenuItem createVarItem(String label, final String text) {
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				type(text);
			}
		});
		return item;
	}

	@Override
	public Dimension getPreferredSize() {
		if (!isVisible())
			return dimension;
		Dimension d = super.getPreferredSize();
		// A positive keypad height from Config replaces the layout's height; the width stays as
		// laid out.
		if (Config.getInstance().getKeypadHeight() > 0)
			d.height = Config.getInstance().getKeypadHeight();
		return d;
	}

	@Override
	public Dimension getMinimumSize() {
		if (!isVisible())
			return dimension;
		return super.getMinimumSize();
	}
}
