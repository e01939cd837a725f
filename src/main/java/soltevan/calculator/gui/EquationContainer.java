/*
 * Shows a vertical, scrollable stack of equation panels and shares its list of panels with
 * FunctionManager, so inserts and removals here change the same list other code reads.
 * insertEquation and removeEquation keep that list and the Swing container in step. The container
 * always starts with one separator, so list index i sits at container position i + 1. A custom
 * focus policy moves focus between editable text fields with Tab and the arrow keys, skips each
 * panel's min/max fields, and stops at the first and last equation. Each panel's dialog events are
 * passed on to the listeners registered here.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.EventListenerList;
import javax.swing.text.JTextComponent;

import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.License;

public class EquationContainer extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * The list object comes from FunctionManager and is never replaced here, so this field and
	 * FunctionManager always refer to the same list.
	 */
	private final ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
	/**
	 * Each getSeparatorPanel call reassigns this field, so scroll reads the height of the
	 * separator added most recently.
	 */
	private JPanel separatorPanel = null;
	private JScrollPane jScrollPane = null;
	private JPanel eqContainerPanel = null;
	/**
	 * Checkbox state that the next selectEquations call applies; it flips after each call, so
	 * calls alternate between clearing and setting the boxes.
	 */
	private boolean sel = false;
	protected EventListenerList listenerList = new EventListenerList();

	public EquationContainer()
	{
		initialize();
	}

	private void initialize()
	{
		this.setLayout(new BorderLayout());

		this.add(getJScrollPane(), BorderLayout.CENTER);

		// A resize can push the current panel out of view, so the view scrolls back to it.
		this.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				scroll(FunctionManager.getInstance().getCurrentEqPanel());
			}
		});

		// The inherited key sets cannot be changed in place, so copies are made: plain Down joins
		// the forward keys and plain Up joins the backward keys.
		Set set = new HashSet<Object>(getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
		set.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, set);

		set = new HashSet<Object>(getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
		set.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, set);
	}

	public void addDialogListener(DialogListener l)
	{
		listenerList.add(DialogListener.class, l);
	}

	public void removeDialogListener(DialogListener l)
	{
		listenerList.remove(DialogListener.class, l);
	}

	/**
	 * A null event is replaced by a generic one whose source is this container. The listener array
	 * holds pairs of class and listener, so the loop steps by 2 and checks the class slot.
	 */
	private void fireDialogEvent(DialogEvent e)
	{
		if(e == null)
			e = new DialogEvent(this);

		Object[] listeners = listenerList.getListenerList();
		for(int i = 0; i < listeners.length; i += 2)
			if(listeners[i] == DialogListener.class)
				((DialogListener) listeners[i + 1]).dialogEventOccurred(e);
	}

	/**
	 * Builds a new strip, fixed at 5 pixels high, on every call instead of reusing one.
	 */
	private JPanel getSeparatorPanel()
	{
		separatorPanel = new JPanel();
		separatorPanel.setLayout(new GridBagLayout());
		separatorPanel.setMaximumSize(new Dimension(0, 5));
		separatorPanel.setPreferredSize(new Dimension(0, 5));
		separatorPanel.setMinimumSize(new Dimension(0, 5));

		return separatorPanel;
	}

	private JScrollPane getJScrollPane()
	{
		if(jScrollPane == null)
		{
			jScrollPane = new JScrollPane();
			jScrollPane.setAutoscrolls(true);
			jScrollPane.getVerticalScrollBar().setUnitIncrement(10);
			jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			// This call must come before the size line below, because getEqContainerPanel is what
			// creates separatorPanel. For example, with a 30-pixel EquationPanel the height is
			// 30*5 + 5*2 = 160.
			jScrollPane.setViewportView(getEqContainerPanel());

			// Room for 5 equation panels and 2 separators
			jScrollPane.setPreferredSize(new Dimension(0, new EquationPanel().getPreferredSize().height * 5 + separatorPanel.getPreferredSize().height * 2));
		}
		return jScrollPane;
	}

	private JPanel getEqContainerPanel()
	{
		if(eqContainerPanel == null)
		{
			eqContainerPanel = new JPanel();
			// The nested getter returns the panel just assigned, because the field is already
			// non-null at this point.
			eqContainerPanel.setLayout(new BoxLayout(getEqContainerPanel(), BoxLayout.Y_AXIS));
			// As a focus cycle root, the panel keeps traversal inside the equation list and
			// follows the policy set below.
			eqContainerPanel.setFocusCycleRoot(true);
			ContainerOrderFocusTraversalPolicy policy = new ContainerOrderFocusTraversalPolicy()
			{
				private static final long serialVersionUID = 1L;

				// Only editable text components can take focus, so labels, checkboxes and
				// read-only fields are passed over.
				protected boolean accept(Component c)
				{
					boolean accept = c instanceof JTextComponent;

					if(accept)
						accept = ((JTextComponent) c).isEditable();

					return accept;
				}

				public Component getComponentBefore(final Container root, Component c)
				{
					// Field 1 of the first equation is the stop for backward movement.
					final JTextField focusField = eqPanels.get(0).getEqTextField(1);
					Component com = next(false, root, c, focusField);

					// On Mac, refocus the first field after a short delay
					if(License.isMacOS() && com == focusField)
					{
						new Thread()
						{
							@Override
							public void run()
							{
								try
								{
									Thread.sleep(100);
								}
								catch(InterruptedException e)
								{
									e.printStackTrace();
								}

								focusField.requestFocusInWindow();
							}
						}.start();
					}

					return com;
				}

				public Component getComponentAfter(final Container root, Component c)
				{
					// The stop for forward movement is the last visible field of the last
					// equation: field 3, else field 2, else field 1.
					EquationPanel ep = eqPanels.get(eqPanels.size() - 1);
					JTextField focusField = ep.getEqTextField(3);
					if(focusField == null || !focusField.isVisible())
						focusField = ep.getEqTextField(2);
					if(focusField == null || !focusField.isVisible())
						focusField = ep.getEqTextField(1);

					return next(true, root, c, focusField);
				}

				// Walks forward when dir is true and backward otherwise. If the walk reaches
				// focusField, it returns the starting component, so focus stays where it is
				// instead of wrapping around. It returns null while a file is loading, or when the
				// superclass yields null or does not move. The loop repeats while the component
				// reached is disabled.
				public Component next(boolean dir, final Container root, Component c, JTextField focusField)
				{
					if(MainPanel.getInstance().isFileLoading())
						return null;

					Component start = c;
					Component prev;
					do
					{
						prev = c;

						if(c == focusField)
							return start;

						if(dir)
							c = super.getComponentAfter(root, c);
						else
							c = super.getComponentBefore(root, c);

						if(c == null || c == prev)
							return null;

						// The cast holds only when each accepted field sits two containers below
						// its EquationPanel.
						EquationPanel ep = (EquationPanel) c.getParent().getParent();
						// Leaving forward from the max field, or backward from the min field,
						// skips both range fields in one step.
						if(c == ep.getMinTextField() || c == ep.getMaxTextField())
							if(dir)
								c = super.getComponentAfter(root, ep.getMaxTextField());
							else
								c = super.getComponentBefore(root, ep.getMinTextField());
					}
					while(c != null && !c.isEnabled());

					return c;
				}
			};
			eqContainerPanel.setFocusTraversalPolicy(policy);

			// Separator at the top of the container
			eqContainerPanel.add(getSeparatorPanel(), null);
		}
		return eqContainerPanel;
	}

	/**
	 * When activeEqPanel is null, the current panel is used. With below set, the index moves down
	 * by one. Example: the active panel at index 2 with below true gives index 3, which goes to
	 * container position 4 because of the leading separator.
	 */
	public EquationPanel insertEquation(String initialText, boolean below, EquationPanel activeEqPanel) throws LimitedVersionException
	{
		// Check the free edition limit
		if(!License.isTrialEdition() && eqPanels.size() >= License.MAX_FREE_EQ)
		{
			// This branch runs only outside the trial edition once the limit is reached. The
			// insert stops only if License.isLimitedEdition returns true.
			if(License.isLimitedEdition("Cannot have more than " + License.MAX_FREE_EQ + " expressions in Free Edition!"))
				throw new LimitedVersionException();
		}

		int index;
		if(activeEqPanel == null)
		{
			activeEqPanel = FunctionManager.getInstance().getCurrentEqPanel();
		}

		index = eqPanels.indexOf(activeEqPanel);
		// A panel that is not in the list inserts at the top, or just below the first panel when
		// below is true.
		if(index == -1)
			index = 0;

		// Insert new: either at the end or at index
		// + 1 for glue separatorPanel
		final EquationPanel eqPanel = new EquationPanel();

		if(below)
			index++;

		if(index >= eqPanels.size())
		{
			eqPanels.add(eqPanel);
			eqContainerPanel.add(eqPanel);
		}
		else
		{
			eqPanels.add(index, eqPanel);
			eqContainerPanel.add(eqPanel, index + 1);
		}

		eqPanel.getEqTextFieldCurrent().setText(initialText);
		// The caret goes after the initial text, so typing continues at its end.
		eqPanel.getEqTextFieldCurrent().setCaretPosition(initialText.length());

		eqContainerPanel.revalidate();

		// The new panel's events reach outside listeners through this container. Command 4 first
		// scrolls the panel into view.
		eqPanel.addDialogListener(new DialogListener()
		{
			public void dialogEventOccurred(DialogEvent e)
			{
				if(e.getCommand() == 4)
					scroll(eqPanel);

				fireDialogEvent(e);
			}
		});

		return eqPanel;
	}

	/**
	 * Removes the panel from both the container and the list, then focuses the panel that now
	 * holds its index. Returns null for null input or when the list becomes empty.
	 */
	public EquationPanel removeEquation(EquationPanel eqPanel)
	{
		if(eqPanel == null)
			return null;

		eqContainerPanel.remove(eqPanel);
		eqContainerPanel.repaint();

		int index = eqPanels.indexOf(eqPanel);
		eqPanels.remove(eqPanel);

		if(eqPanels.isEmpty())
			return null;

		// Select the nearest remaining panel
		index = Math.min(index, eqPanels.size() - 1);

		// Example: removing index 4 of 5 panels leaves 4, and min(4, 3) selects index 3, the new
		// last panel.
		EquationPanel newPanel = eqPanels.get(index);
		newPanel.getEqTextFieldCurrent().requestFocusInWindow();

		return newPanel;
	}

	public void selectEquations()
	{
		Component[] coms = eqContainerPanel.getComponents();

		for(int i = 0; i < coms.length; i++)
		{
			// The separator is not an EquationPanel, so its cast fails and the empty catch skips
			// it.
			try
			{
				((EquationPanel) coms[i]).getEqCheckBox().setSelected(sel);
			}
			catch(Exception e)
			{
			}
		}

		sel = !sel;
	}

	public void removeAllEquations()
	{
		getEqContainerPanel().removeAll();
		eqPanels.clear();
		// A fresh separator is added back so the offset of one used by insertEquation still holds.
		eqContainerPanel.add(getSeparatorPanel(), null);
		eqContainerPanel.repaint();
	}

	public String toString()
	{
		String fxList = "";
		// Joins each panel's text in container order, one line each; the separator fails the
		// instanceof test and is skipped.
		Component[] coms = eqContainerPanel.getComponents();

		for(int i = 0; i < coms.length; i++)
			if(coms[i] instanceof EquationPanel)
			{
				String text = ((EquationPanel) coms[i]).getEqTextFieldCurrent().getText();

				// Skip a blank last row
				if(!(i == coms.length - 1 && text.trim().length() == 0))
					fxList += text + "\n";
			}

		return fxList;
	}

	public ArrayList<EquationPanel> getEqPanels()
	{
		return eqPanels;
	}

	/**
	 * Reads expression 1 of the panel's function. For each new name it reports, asks MainPanel to
	 * insert a row that begins with "name=", unless some row already begins with that text. If the
	 * list did not grow, the edition limit is taken as reached and the loop stops.
	 */
	public void addEquationVariables(EquationPanel fPanel)
	{
		// When parse error occurs abort!
		MathExpression actualExp = FunctionManager.getInstance().get(fPanel).getEquation(1);

		if(actualExp == null)
			return;

		ArrayList symbols = actualExp.getNewExpressionNames();

		for(int i = 0; i < symbols.size(); i++)
		{
			String var = (String) symbols.get(i);

			// Check if this expression is already there -> ignore it!
			boolean found = false;
			// Rows are matched by prefix after trimming. For name x, "x=2" matches, but "x = 2"
			// does not.
			for(int j = 0; !found && j < eqPanels.size(); j++)
				if(eqPanels.get(j).getEqTextFieldCurrent().getText().trim().startsWith(var + "="))
					found = true;

			if(!found)
			{
				int size = eqPanels.size();
				MainPanel.getInstance().insertEquation(var + "=", false, fPanel, false);
				// stop at the edition limit
				if(eqPanels.size() == size)
					break;
			}

			fPanel.getEqTextFieldCurrent().requestFocusInWindow();

			System.out.println("inserting new var or func: " + var);
		}
	}

	public void addEquationVariables()
	{
		// This local variable names the same shared list as the field.
		ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		// a copy, as inserting a variable line adds to the shared list
		for(EquationPanel fPanel : new ArrayList<EquationPanel>(eqPanels))
		{
			addEquationVariables(fPanel);
		}
	}

	protected void scroll(EquationPanel eqPanel)
	{
		// Only scrolls when part of the panel is hidden, meaning its visible size differs from its
		// full size. Example: bounds y 200, view position 150 and a 5-pixel separator give r.y =
		// 200 - 155 = 45, and the height grows by 10.
		if(eqPanel != null && !eqPanel.getVisibleRect().getSize().equals(eqPanel.getSize()))
		{
			Rectangle r = eqPanel.getBounds();

			// Remove scrollposition
			r.y -= getJScrollPane().getViewport().getViewPosition().y + separatorPanel.getHeight();
			r.height += 2 * separatorPanel.getHeight();

			getJScrollPane().getViewport().scrollRectToVisible(r);
		}
	}
}
