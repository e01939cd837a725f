package soltevan.grapher.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Chooser of named presets: "Default", the stored names in order, and "Save As..." which asks for
 * a name. Picking or entering a name fires the property "value" with that name; the listener
 * applies "Default" or a known name, and saves the current settings under a new name. The list is
 * read again from the shared table whenever it opens, so names added by the listener show up.
 */
public class PresetPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final String SAVE_AS = "Save As...";

	private final Hashtable<String, ?> presets;
	private final DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
	private JComboBox<String> presetComboBox = null;
	/**
	 * The last name fired, or null when no preset is shown; updateList puts the combo back on it
	 * after rebuilding the list.
	 */
	private String value = null;
	/**
	 * Set while the panel changes the combo itself, so those changes fire nothing.
	 */
	private boolean lock = false;

	public PresetPanel(Hashtable<String, ?> presets) {
		super();
		this.presets = presets;
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		this.add(new JLabel("Preset:"), null);
		this.add(getPresetComboBox(), null);
		updateList();
	}

	/**
	 * Clears the shown preset without firing, e.g. after an edit that no longer matches it.
	 */
	public void deselect() {
		value = null;
		lock = true;
		presetComboBox.setSelectedItem(null);
		lock = false;
	}

	private void updateList() {
		// Emptying and refilling the model, and setting its selection, make the combo fire action
		// events; lock keeps them from being taken as a user's choice.
		lock = true;
		List<String> names = new ArrayList<String>(presets.keySet());
		// Sorted case-insensitively so the order does not depend on the table's hash order.
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		model.removeAllElements();
		model.addElement("Default");
		for (String name : names)
			model.addElement(name);
		model.addElement(SAVE_AS);
		model.setSelectedItem(value);
		lock = false;
	}

	private void select(String name) {
		String old = value;
		value = name;
		firePropertyChange("value", old, name);
	}

	/**
	 * Asks for a name and fires it, so that the current settings are saved under it.
	 */
	private void saveAs() {
		String name = JOptionPane.showInputDialog(this, "Save the current settings as preset:", "Save Preset",
				JOptionPane.QUESTION_MESSAGE);
		// A cancelled dialog returns null; blank names and "Default" are refused because "Default"
		// is the built-in entry.
		if (name != null && !name.trim().isEmpty() && !name.trim().equals("Default")) {
			name = name.trim();
			if (presets.containsKey(name)) {
				if (JOptionPane.showConfirmDialog(this, "Replace the preset \"" + name + "\"?", "Save Preset",
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					// Declining leaves the presets alone and puts the combo back from "Save As..."
					// to the shown preset.
					updateList();
					return;
				}
				// Removed so that the fired name is unknown to the listener, which then saves
				// under it instead of applying the old settings.
				presets.remove(name);
			}
			// Cleared so the event fires even when the name equals the current value, since
			// firePropertyChange sends nothing when old and new are equal.
			value = null;
			select(name);
		}
		// Rebuilds the list so a new name shows up and the combo no longer shows "Save As...".
		updateList();
	}

	private JComboBox<String> getPresetComboBox() {
		if (presetComboBox == null) {
			presetComboBox = new JComboBox<String>(model);
			// Fixes the combo's width, so long preset names do not resize the panel.
			presetComboBox.setPrototypeDisplayValue("XXXXXXXXXXXX");
			presetComboBox.setToolTipText("Apply a preset, or save the current settings as a preset");
			// arrow keys only move through the open list; the choice is made with Enter or a click
			presetComboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
			presetComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Object item = presetComboBox.getSelectedItem();
					// A null item comes from deselect or from an emptied model.
					if (lock || item == null)
						return;
					if (item.equals(SAVE_AS)) {
						// asked once the list has closed
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								saveAs();
							}
						});
					} else {
						select((String) item);
					}
				}
			});
			presetComboBox.addPopupMenuListener(new PopupMenuListener() {
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					updateList();
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}

				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});
		}
		return presetComboBox;
	}

}
