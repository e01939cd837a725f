/*
 * Builds one equation row for the calculator: an enable check box, one to three formula fields, a
 * read-only result field and, when License.isGC3() is true, a colour swatch, a relation combo box,
 * x/y/z labels and a slider with min/max bounds and an animate button. User actions on these
 * widgets are turned into DialogEvent objects with numeric ids and passed to every registered
 * DialogListener. All panels share the static lastEquationPanel, so focusing one panel
 * un-highlights the one focused before it. The lock flag marks programmatic combo and slider
 * changes so their listeners stay silent, and ignoreRemoveEventOnce keeps the slider's own text
 * rewrites from firing a removal event.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.JTextComponent;

import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class EquationPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	
	// Compared by identity in setTextBackground()
	private final static Color GRAY = new Color(0.7f, 0.7f, 0.7f);
	
	
	/**
	 * Shared by every EquationPanel: the panel highlighted last, reset to white when another panel
	 * takes the highlight.
	 */
	private static EquationPanel lastEquationPanel = null;
	/**
	 * Id 4 is fired each time this panel takes focus through focusThis().
	 */
	private final DialogEvent gainedEvent = new DialogEvent(this, 4);
	private List<Color> colors = null;
	
	/**
	 * Strings that Ctrl+1, Ctrl+2 and Ctrl+3 insert. The empty default makes those shortcuts do
	 * nothing until setVariablesKeys() is called.
	 */
	private String[] varKeys = {};
	private String[] graphVariables = null;
	
	/**
	 * nanoTime of the last animation tick or play/pause toggle. With fph 0, animateSlider()
	 * measures its step from this value.
	 */
	private long time;
    /**
     * Sweep direction of the animated slider, +1 or -1. It flips only when the slider sits exactly
     * on an end.
     */
    private int increment = 1;
	private boolean isColorAlongZAxis = false, ignoreRemoveEventOnce = false;
	/**
	 * True while the code itself changes the combo box or the slider, so their listeners neither
	 * fire events nor rewrite the text.
	 */
	private boolean lock = false;
	
	private JCheckBox eqCheckBox = null;
	private JTextField eqTextFieldCurrent = null, eqTextField1 = null,
			eqTextField2 = null, eqTextField3 = null, eqResultTextField = null;
	private JPanel eqColorPanel = null;
	private JComboBox<String> eqComboBox = null;
	private JPanel jPanel = null;
	private JPanel centerPanel = null;
	private JSlider slider = null;
	private JTextField minTextField = null;
	private JTextField maxTextField = null;
	private JToggleButton animButton = null;
	private JLabel xLabel, yLabel, zLabel;

	
	/**
	 * The instance field initializers below, including the listener fields, run before the
	 * constructor body. This means addTextFieldListeners() never sees a null listener.
	 */
	protected EventListenerList listenerList = new EventListenerList();

	
	
	
	/**
	 * Hides the extra widgets right after building them when License.isGC3() is true. It then caps
	 * the height at the preferred height and leaves the width unbounded.
	 */
	public EquationPanel() {
		super();
		initialize();
		if (License.isGC3()) {
			eqComboBox.setVisible(false);
			eqColorPanel.setVisible(false);
			eqTextField2.setVisible(false);
			eqTextField3.setVisible(false);
			minTextField.setVisible(false);
			maxTextField.setVisible(false);
			xLabel.setVisible(false);
			yLabel.setVisible(false);
			zLabel.setVisible(false);
		}
		
		// Fix maximum size
		Dimension d = getPreferredSize();
		setMaximumSize(new Dimension(Short.MAX_VALUE, d.height)); 

	}
		
	
	/**
	 * The south panel is an empty hidden strip. The center panel holds every visible widget.
	 */
	private void initialize() {
		this.setLayout(new BorderLayout());
		this.add(getJPanel(), BorderLayout.SOUTH);
		this.add(getCenterPanel(), BorderLayout.CENTER);
	}
	
	
	
	public void addDialogListener(DialogListener listener) {
		listenerList.add(DialogListener.class, listener);
	}
	
	public void removeDialogListener(DialogListener listener) {
		listenerList.remove(DialogListener.class, listener);
	}
	
	/**
	 * A null event is replaced by a plain DialogEvent from this panel. Listeners are called in the
	 * order the EventListenerList stores them.
	 */
	private void fireDialogEvent(DialogEvent evt) {
		if (evt == null) {
			evt = new DialogEvent(this);
		}
		Object[] listeners = listenerList.getListenerList();
		// Entries come in (class, listener) pairs
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == DialogListener.class) {
				((DialogListener) listeners[i + 1]).dialogEventOccurred(evt);
			}
		}
	}
	
	
	/**
	 * Built selected and before any listener is attached, so the initial state fires nothing.
	 * Later toggles, including setEqEnabled(), fire id 5.
	 */
	public JCheckBox getEqCheckBox() {
		if (eqCheckBox == null) {
			eqCheckBox = new JCheckBox();
			eqCheckBox.setSelected(true);
			eqCheckBox.setFocusable(false);
			
			final DialogEvent evt = new DialogEvent(this, 5);
			
			eqCheckBox.addItemListener( new ItemListener () {

				public void itemStateChanged(ItemEvent e) {
					
					// Unchecking greys all fields, which also disables them through
					// setTextBackground(). Text is forced black so it stays readable on grey.
					if (! eqCheckBox.isSelected()) {
						setTextBackground(GRAY);
						eqTextField1.setForeground(Color.BLACK);
						if (eqTextField2 != null) eqTextField2.setForeground(Color.BLACK);
						if (eqTextField3 != null) eqTextField3.setForeground(Color.BLACK);
					}
					
					// When re-checked, this moves the yellow highlight here, and focusThis() then
					// repeats it.
					updateTextFieldBackColor();
					
					fireDialogEvent(evt);
					
					focusThis();
					
				}
				
			});
			
		}
		return eqCheckBox;
	}
	
	public JTextField getEqTextFieldCurrent() {
		return eqTextFieldCurrent;
	}
	
	
	/**
	 * Only 1, 2 and 3 map to fields; any other index gives null. Fields 2 and 3 are null unless
	 * the GC3 widgets were built.
	 */
	public JTextField getEqTextField(final int i) {
		if (i == 1) {
			return eqTextField1;
		}
		else if (i == 2) {
			return eqTextField2;
		}
		else if (i == 3) {
			return eqTextField3;
		}
		return null;
	}
	
	/**
	 * The first field becomes the default target of insertText() until focus moves to another
	 * field.
	 */
	private JTextField getEqTextField1() { 
		if (eqTextField1 == null) {
			eqTextField1 = new JTextField();
			eqTextField1.setColumns(7);
			
			addTextFieldListeners(eqTextField1);
			
			eqTextFieldCurrent = eqTextField1;
		}
		
		return eqTextField1;
	}
	
	private void addTextFieldListeners(JTextField field) {
		field.addActionListener(actionListener);
		field.addFocusListener(focusListener); 	
		field.addMouseListener(mouseListener);
		field.addKeyListener(keyListener);
		
		// The min and max fields get no document listener. Their edits are validated and reported
		// only on focus loss or Return, not on each keystroke.
		if (field != minTextField && field != maxTextField) {
			field.getDocument().addDocumentListener(documentListener);
		}
	}
	
	
	
	/**
	 * Nothing happens while MainPanel reports a file load. This keeps the highlight and the focus
	 * event from firing for every panel being filled.
	 */
	private void focusThis() {
		
		if (MainPanel.getInstance().isFileLoading()) {
			return;
		}
		
		updateTextFieldBackColor();
		
		fireDialogEvent(gainedEvent);
	}
	
	
	/**
	 * The previous panel loses its yellow only if it is not disabled grey. The equals test
	 * compares colour values, not identity. When the previous panel is this one, it goes white and
	 * then yellow again.
	 */
	private void updateTextFieldBackColor() {
		
		if (lastEquationPanel != null && !lastEquationPanel.getTextBackground().equals(GRAY)) {
			lastEquationPanel.setTextBackground(Color.WHITE);
		}
			
		if (eqCheckBox.isSelected()) {
			setTextBackground(Color.YELLOW);
		}
		lastEquationPanel = EquationPanel.this;
	}

	
	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			jPanel.setPreferredSize(new Dimension(0, 5));
			jPanel.setVisible(false);
		}
		return jPanel;
	}



	/**
	 * Replaces the current selection in the focused field, or inserts at the caret. Example: in
	 * "axc" with 1..2 selected, "y" gives "ayc" with the caret at 2.
	 */
	public void insertText(String text) {
		
		int start = eqTextFieldCurrent.getSelectionStart();
		int end = eqTextFieldCurrent.getSelectionEnd();
		
		int base = start;
		
		// Backspace with no selection deletes one char before the caret. In "abc" with the caret
		// at 2, base becomes 1 and the text becomes "ac". At position 0 it deletes nothing.
		if (text.equals("\u2190")) { // Backspace
			text = "";
			// a selection is removed alone
			base = start == end ? Math.max(0, start - 1) : start;
		}

		String first = eqTextFieldCurrent.getText().substring(0, base);
		String last = eqTextFieldCurrent.getText().substring(end);
		eqTextFieldCurrent.setText(first + text + last);
		final int caret = base + text.length();
        eqTextFieldCurrent.setCaretPosition(caret);
        eqTextFieldCurrent.requestFocusInWindow();
        
        if (License.isMacOS() && Config.getInstance().getLookAndFeel() == 0) {
        	// Restore the caret position again after eqTextFieldCurrent.setText()
        	SwingUtilities.invokeLater(new Runnable() {
        		public void run() {
        			eqTextFieldCurrent.setCaretPosition(caret);
        		}
        	});
        }
	}

	
	/**
	 * Read-only and not focusable, with the panel's background, so it reads as a label the user
	 * can still copy from by right-clicking.
	 */
	public JTextField getEqResultTextField() {
		
		if (eqResultTextField == null) {
			eqResultTextField = new JTextField();
			eqResultTextField.setEditable(false);
			eqResultTextField.setColumns(1);
			eqResultTextField.setBackground(getBackground());
			eqResultTextField.setFocusable(false);
			
			eqResultTextField.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(final MouseEvent e) {
		    		if ( e.getButton() != MouseEvent.BUTTON1 ) { // Not left button clicked
		    			CopyPopup.getSimpleInstance().show(eqResultTextField, e.getX(), e.getY());
		    		}
				}
			});
		}
		
		return eqResultTextField;
	}
	
	public void setEqResultVisible(boolean b) {
		eqResultTextField.setVisible(b);
	}

	
	public void setEqColorVisible(boolean v) {
		eqColorPanel.setVisible(v);
		repaint();
	}
	
	
	/**
	 * Holds no children. Its paint() draws the swatch on top of the plain background.
	 */
	private JPanel getEqColorPanel() {
		if (eqColorPanel == null) {
			eqColorPanel = new JPanel() {
				
				private static final long serialVersionUID = 1L;

				public void paint(Graphics g) {
					 super.paint(g);
					 
					 updateEqPanelColor(this, g);
				 }	
				 
			};
			eqColorPanel.setLayout(new GridBagLayout());
			eqColorPanel.setBackground(new Color(238,238,238));
			eqColorPanel.setMinimumSize(new Dimension(10,20));
				
			eqColorPanel.setPreferredSize(new Dimension(20,20));
			eqColorPanel.setMaximumSize(new Dimension(10,20));
			eqColorPanel.setVisible(true);
		}
		return eqColorPanel;
	}


	
	/**
	 * Draws a 14-pixel circle centered in the panel. colors must be set through setEqColors()
	 * before the first paint, because its size is read without a null check.
	 */
	private void updateEqPanelColor(final JPanel p, final Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = p.getWidth();
		int h = p.getHeight();
          
		int d = 14;
		int x0 = (w-d)/2;
		int y0 = (h-d)/2;
		// A single colour gives a solid disc with a black outline. Several colours give an
		// unoutlined disc filled with a gradient.
		if (colors.size() == 1) {
			g2d.setColor(colors.get(0));
			g2d.fillOval(x0, y0, d, d);
			
			g2d.setColor(Color.black);
			g2d.drawOval(x0, y0, d, d);
		}
        else {
			Point2D.Float start, end;
			
			// Along the z axis the gradient runs from bottom to top over the preferred height.
			// Otherwise it runs left to right over the preferred width.
			if ( isColorAlongZAxis ) {
				start = new Point2D.Float(0, p.getPreferredSize().height);
				end = new Point2D.Float(0, 0);
			}
			else {
				start = new Point2D.Float(0, 0);
				end = new Point2D.Float(p.getPreferredSize().width, 0);
			}
		
			float[] fractions;

			// An empty list paints nothing beyond the panel background.
			if (colors.isEmpty())
				return;
			
			fractions = new float[colors.size()];

			if (colors.size() == 2) {
				fractions[0] = 0.3f;
				fractions[1] = 0.7f;
			}
			else {
				// The outer stops are fixed at 0.2 and 0.8. The inner stops follow a signed square
				// around 0.5. For 5 colours: i=1 gives d2=-0.25 and 0.4375, i=2 gives 0.5, and i=3
				// gives 0.5625. They stay strictly increasing, as LinearGradientPaint needs.
				fractions[0] = 0.2f;
				for (int i = 1; i < fractions.length - 1; i++) {
					double d2 = (i - (fractions.length - 1) / 2.0) / (fractions.length - 1);
					fractions[i] = (float) (0.5 + (Math.signum(d2) * d2 * d2));
				}
				fractions[fractions.length - 1] = 0.8f;
			}

			LinearGradientPaint paint = new LinearGradientPaint(
					start, end,
					fractions,
					colors.toArray(new Color[colors.size()]));
			
			g2d.setPaint(paint);
			g2d.fillOval(x0, y0, d, d);
		}

	}
	
	
	/**
	 * Only stores the values. The swatch shows them at its next repaint.
	 */
	public void setEqColors(final List<Color> colorList, final boolean isAlongZAxis) {
		colors = colorList;
		isColorAlongZAxis = isAlongZAxis;
	}
	
	/**
	 * Starts with three entries. setGraphVariables() later replaces them. Changes the user makes
	 * fire id 2.
	 */
	public JComboBox<String> getEqComboBox() {
		if (eqComboBox == null) {
			eqComboBox = new JComboBox<>();
			
			eqComboBox.setMaximumRowCount(10);
			
			eqComboBox.addItem("x="); // 0
			eqComboBox.addItem("y="); // 1
			eqComboBox.addItem("z="); // 2

			final DialogEvent evt = new DialogEvent(this, 2);
			
			eqComboBox.addItemListener( new ItemListener () {

				public void itemStateChanged(ItemEvent e) {
					if (! lock) {
						fireDialogEvent(evt);
					}
				}
				
			});
			
		}
		return eqComboBox;
	}
	
	/**
	 * Grid columns: 0 check box, 1 swatch, 2 combo, 3 labels, 4 formula fields, 5 result, 7 min, 8
	 * slider, 9 max, 10 animate. Rows 1 and 2 hold the y and z fields.
	 */
	private JPanel getCenterPanel() {
		if (centerPanel == null) {
			// The gap is 2 pixels on Windows and 5 elsewhere. It is used as the bottom and right
			// inset of most cells.
			int gap = License.isWinOS() ? 2 : 5;
			
			GridBagConstraints gridBagConstraints;
			centerPanel = new JPanel();
			GridBagLayout gridBagLayout = new GridBagLayout();
			centerPanel.setLayout(gridBagLayout);
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;

			centerPanel.add(getEqCheckBox(), gridBagConstraints);
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridx = 4;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.weightx = 1;
			gridBagConstraints.insets = new Insets(0,0,gap,gap);

			centerPanel.add(getEqTextField1(), gridBagConstraints); // eq = text field

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 5;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.weightx = 0.5;
			gridBagConstraints.insets = new Insets(0,0,gap,gap);
			centerPanel.add(getEqResultTextField(), gridBagConstraints);
			
			if (License.isGC3()) {

				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.gridx = 1;
				gridBagConstraints.gridy = 0;
				
				gridBagConstraints.insets = new Insets(0,0,gap,0);
				// A negative left inset pulls the swatch 3 pixels toward the check box.
				gridBagConstraints.insets.left = -3;

				centerPanel.add(getEqColorPanel(), gridBagConstraints);
				
				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.insets = new Insets(0,0,gap,gap);
				
				gridBagConstraints.gridx = 2;
				gridBagConstraints.gridy = 0;
				
				centerPanel.add(getEqComboBox(), gridBagConstraints);
				
				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.gridy = 0;
				gridBagConstraints.insets = new Insets(0,0,gap,gap);
				gridBagConstraints.gridx = 3;
				xLabel = new JLabel("x=");
				centerPanel.add(xLabel, gridBagConstraints);
				
				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints.weightx = 0.5;
				gridBagConstraints.insets = new Insets(0,0,gap,gap);
				gridBagConstraints.gridx = 7;
				gridBagConstraints.gridy = 0;
				
				centerPanel.add(getMinTextField(), gridBagConstraints); // min
				
				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints.weightx = 0.5;
				gridBagConstraints.gridx = 8;
				gridBagConstraints.gridy = 0;
				
				centerPanel.add(getSlider(), gridBagConstraints);
				
				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints.weightx = 0.5;
				gridBagConstraints.insets = new Insets(0,0,gap,gap);
				gridBagConstraints.gridx = 9;
				gridBagConstraints.gridy = 0;

				centerPanel.add(getMaxTextField(), gridBagConstraints); // max
				
				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.insets = new Insets(0,0,gap,0);
				gridBagConstraints.gridx = 10;
				gridBagConstraints.gridy = 0;

				centerPanel.add(getAnimButton(), gridBagConstraints); 
				
				// eqTextField 2 & 3

				

				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.gridx = 3;
				gridBagConstraints.insets = new Insets(0,0,gap,gap);
				gridBagConstraints.gridy = 1;
				yLabel = new JLabel("y=");
				centerPanel.add(yLabel, gridBagConstraints);
				
				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.gridx = 3;
				gridBagConstraints.insets = new Insets(0,0,0,gap);
				gridBagConstraints.gridy = 2;
				zLabel = new JLabel("z=");
				centerPanel.add(zLabel, gridBagConstraints);
				
				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints.gridy = 1;
				gridBagConstraints.weightx = 1;
				gridBagConstraints.insets = new Insets(0,0,gap,gap);
				gridBagConstraints.gridx = 4;
				centerPanel.add(getEqTextField2(), gridBagConstraints);					

				
				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints.gridy = 2;
				gridBagConstraints.weightx = 1;
				gridBagConstraints.insets = new Insets(0,0,gap,gap);
				gridBagConstraints.gridx = 4;
				centerPanel.add(getEqTextField3(), gridBagConstraints);

			}
		}
		return centerPanel;
	}
	
	private JTextField getEqTextField2() {
		if (eqTextField2 == null) {
			eqTextField2 = new JTextField();
			eqTextField2.setColumns(7);

			addTextFieldListeners(eqTextField2);
		}
		return eqTextField2;
	}

	private JTextField getEqTextField3() {
		if (eqTextField3 == null) {
			eqTextField3 = new JTextField();
			eqTextField3.setColumns(7);

			addTextFieldListeners(eqTextField3);
		}
		return eqTextField3;
	}
	
	/**
	 * Relabels the row from graphVariables when they are set, then shows the second field for
	 * parametric mode and the third only for parametric 3D.
	 */
	public void setParametric(boolean isParametric, boolean is3D) {
		
		if (graphVariables != null) {
			xLabel.setText(graphVariables[0] + "=");
			yLabel.setText(graphVariables[1] + "=");
		}
		
		if (graphVariables != null && graphVariables.length > 2) {
			zLabel.setText(graphVariables[2] + "=");
		}
		
		// The combo box is hidden in parametric mode. When leaving parametric mode, it is shown
		// again only if it was already visible.
		eqComboBox.setVisible(! isParametric && eqComboBox.isVisible());
		
		xLabel.setVisible(isParametric);
		yLabel.setVisible(isParametric);
		eqTextField2.setVisible(isParametric);
		zLabel.setVisible(isParametric && is3D);
		eqTextField3.setVisible(isParametric && is3D);
		
		int h, m;
		if (isParametric && is3D) {
			h = 3;
			m = 87;
		}
		else if (isParametric) {
			h = 2;
			m = 61;
		}
		else {
			h = 1;
			m = 30;
		}
		
		if (Config.getInstance().getLookAndFeel() == 2) {
			m += 4*h;
		}
		
		// Fix maximum size
		int maxHeight = getPreferredSize().height;
		
		setMaximumSize(new Dimension(Short.MAX_VALUE, maxHeight));
	}


	/**
	 * Turning slider mode on shows the bound fields, slider and animate button, and hides the
	 * swatch, combo box, x label and result. Turning it off does not bring those four back.
	 */
	public void setSliderMode(boolean b) {
		
		minTextField.setVisible(b);
		maxTextField.setVisible(b);
		slider.setVisible(b);
		animButton.setVisible(b);
		eqColorPanel.setVisible(eqColorPanel.isVisible() && !b);
		eqComboBox.setVisible(eqComboBox.isVisible() && !b);
		xLabel.setVisible(xLabel.isVisible() && !b);
		eqResultTextField.setVisible(eqResultTextField.isVisible() && !b);
	}


	/**
	 * Passing the GRAY constant disables the fields. Any other colour enables them, even an equal
	 * Color built elsewhere. The extra fields change only under GC3.
	 */
	public void setTextBackground(Color c) {
		eqTextField1.setBackground(c);
		
		boolean state = (c != GRAY);
		
		eqTextField1.setEnabled(state);
		
		if (License.isGC3()) {
			eqTextField2.setBackground(c);
			eqTextField3.setBackground(c);
			minTextField.setBackground(c);
			maxTextField.setBackground(c);
			
			eqTextField2.setEnabled(state);
			eqTextField3.setEnabled(state);
			minTextField.setEnabled(state);
			maxTextField.setEnabled(state);
		}
	}
	
	
	public Color getTextBackground() {
		return eqTextField1.getBackground();
	}


	/**
	 * Rebuilds the combo box as "0=", then name=, name> and name< for each name. For {x,y} that is
	 * 7 items: 0=, x=, y=, x>, y>, x<, y<.
	 */
	public void setGraphVariables(final String[] strings) {
		
		graphVariables = strings;
		
		// removeAllItems and addItem fire item events. The lock stops those from reaching
		// listeners as user choices.
		lock = true;
		final int selected = eqComboBox.getSelectedIndex();
		eqComboBox.removeAllItems();
		eqComboBox.addItem("0=");
		
		for (String s : strings) {
			eqComboBox.addItem(s + "=");
		}
		
		for (String s : strings) {
			eqComboBox.addItem(s + ">");
		}
		
		for (String s : strings) {
			eqComboBox.addItem(s + "<");
		}
		
		// An old index past the new list is clamped to the last item. An old index of -1 stays -1,
		// which leaves nothing selected.
		eqComboBox.setSelectedIndex(Math.min(selected, eqComboBox.getItemCount()-1)); // Re-select the same item.
		lock = false;
	}


	public void setVariablesKeys(final String[] variables) {
		varKeys = variables;
	}


	public void setEqEnabled(final boolean b) {
		getEqCheckBox().setSelected(b);
	}


	@Override
	public String toString() {
		return eqTextField1.getText();
	}


	/**
	 * The range is 0..1000, and convertSliderToVariable() maps it onto min..max. A change the user
	 * makes also pulls keyboard focus to the first field.
	 */
	public JSlider getSlider() {
		if (slider == null) {
			
			slider = new JSlider();
			slider.setMaximum(1000);
			slider.setPreferredSize(new Dimension(80, slider.getPreferredSize().height));
			
			slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent evt) {
					if (lock) {return;}
					convertSliderToVariable();
					if (! eqTextField1.hasFocus()) {
						focusThis();
						eqTextField1.requestFocusInWindow();
					}
				}
			});
			
		}
		return slider;
	}


	public JTextField getMinTextField() {
		if (minTextField == null) {
			minTextField = new JTextField();
			minTextField.setColumns(3);
			
			addTextFieldListeners(minTextField);
		}
		return minTextField;
	}


	public JTextField getMaxTextField() {
		if (maxTextField == null) {
			maxTextField = new JTextField();
			maxTextField.setColumns(3);
			
			addTextFieldListeners(maxTextField);

		}
		return maxTextField;
	}


	public JToggleButton getAnimButton() {
		if (animButton == null) {
			animButton = new JToggleButton();
			animButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/play.gif"))); 
			if (License.isWinOS()) {
				animButton.setMargin(new Insets(2, 0, 0, 0));
			}
			// A square button 2 pixels taller than a formula field. This calls getEqTextField1()
			// so the field exists even if built first here.
			int d = 2 + getEqTextField1().getPreferredSize().height;
			animButton.setPreferredSize(new Dimension(d, d));
			
			animButton.setSelectedIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/pause.gif")));
			
			animButton.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// While playing, the first field cannot take focus. time is reset so the first
					// timed tick measures from the toggle.
					getEqTextField1().setFocusable(!animButton.isSelected());
					time = System.nanoTime();
					fireDialogEvent(pressedEvent);
				}
			});


		}
		return animButton;
	}

	
	/**
	 * Maps d from min..max onto 0..1000. Example: min 0, max 10, d 2.5 gives 250. The lock stops
	 * the change listener from rewriting the text. Unparsable bounds leave the slider unchanged.
	 */
	public void setSliderValue(double d) {
		lock = true;
		try {
			double min = Double.valueOf(minTextField.getText());
			double max = Double.valueOf(maxTextField.getText());

			slider.setValue((int) (slider.getMaximum()*(d - min)/(max - min)));
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		lock = false;
	}
	
	

	/**
	 * Moves the slider one tick. It reverses at either end and clamps to the range, then writes
	 * the new value into the first field.
	 */
	public void animateSlider(int fph) { // frames per half cycle
		
		// Change sweeping direction
		if (slider.getValue() == slider.getMaximum()) {
			increment = -1;
		}
		else if (slider.getValue() == slider.getMinimum()) {
			increment = 1;
		}
		
		// Number of steps at each tick
		int dn;
		
		long t = System.nanoTime();

		if (fph == 0) {
			// Free-running mode moves one step per 20 ms elapsed, at least one. Example: 45 ms
			// since the last tick gives 2 steps.
			dn = (int) (increment * Math.max(1, (t-time)/20000000));
		}
		else {
			// The division is integer division before rounding. For fph 30 that gives 1000/30 = 33
			// steps per tick.
			dn = (int) (increment * Math.round(slider.getMaximum()/fph));
		}
		
		time = t;
		
		// Setting the value directly would trigger the change listener. The lock suppresses it,
		// and the text is rewritten once below instead.
		lock = true;
		
		int value = slider.getValue() + dn;
		
		if (value < slider.getMinimum()) {
			value = slider.getMinimum();
		}
		else if (value > slider.getMaximum()) {
			value = slider.getMaximum();
		}

		slider.setValue(value);
	
		convertSliderToVariable();
		
		lock = false;
	}

	
	
	/**
	 * Computes min + (max - min) * value / maximum with MathLib numbers. Example: 0, 10 and 250 of
	 * 1000 give 2.5. It then writes "name=value" into the first field.
	 */
	protected void convertSliderToVariable() {

		MathLib ml = Evaluator.getInstance().getMath();
		
		Number min = ml.createNumber(minTextField.getText());

	    Number cur = ml.add(min,
	    		ml.multiply(ml.subtract(ml.createNumber(maxTextField.getText()), min), 
	    		ml.divide(ml.createNumber(slider.getValue()), ml.createNumber(slider.getMaximum()))));			
		// The name is taken from the text before '='. Example: "b = 3" yields "b". A name that is
		// not a valid variable name falls back to "a".
		String t = eqTextField1.getText();
		int i = t.indexOf('=');
		if (i != -1) {
			t = t.substring(0, i).trim(); // In case there are blanks
		}
		if (! MathExpression.isValidVarName(t)) {
			t = "a";
		}
		
		final String s = t + '=' + Util.roundCalResult(cur);
		
		// Marks the next document removal as expected. setText on eqTextField1 clears the old text
		// first, which would fire a removeUpdate and a spurious pressedEvent during animation. The
		// flag is reset in removeUpdate, so it is only consumed when a removal follows. It is set
		// only when setText removes old text, so an unchanged or empty text leaves the user's next
		// removal alone.
		if (! (eqTextField1.getText().equals(s) ) ) {
			ignoreRemoveEventOnce = !eqTextField1.getText().isEmpty();
			
			System.out.println(">>>>"+s);

			if (EventQueue.isDispatchThread()) { // Event dispatch thread
				eqTextField1.setText(s);
				// This selects the number after '=' of the new text, whose name is t. The end may
				// exceed the text length by one, and JTextComponent clamps it.
				eqTextField1.select(t.length()+1, s.length()+1);
			}
			else {
				// Off the event thread, invokeAndWait blocks until the text is set. This path does
				// not select the number.
				try {
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							eqTextField1.setText(s);
						}
					});
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Id 1 is fired when Return is pressed in a formula field.
	 */
	final DialogEvent enterEvent = new DialogEvent(this, 1);
	final ActionListener actionListener = new ActionListener() {

		public void actionPerformed(final ActionEvent e) {
			// Return in a slider bound gets the check of focus loss
			if (e.getSource() == minTextField || e.getSource() == maxTextField) {
				focusListener.focusLost(new FocusEvent((JTextField) e.getSource(), FocusEvent.FOCUS_LOST));
				return;
			}
			fireDialogEvent(enterEvent);
			
		}

	};
	
	
	
	/**
	 * One listener instance serves every field. focusGained also records which field insertText()
	 * writes to.
	 */
	final FocusAdapter focusListener = new FocusAdapter() {
			
		// A single slot shared by the min and max fields. It always holds the text of the bound
		// field that gained focus last.
		private String prevMinMaxText = "";
		
		public void focusGained(FocusEvent e) {
			eqTextFieldCurrent = (JTextField) e.getSource();
			
			// Bound fields save their text so an invalid edit can be undone, and they select all
			// so typing replaces it.
			if (eqTextFieldCurrent == minTextField || eqTextFieldCurrent == maxTextField) {
				prevMinMaxText = eqTextFieldCurrent.getText();
				eqTextFieldCurrent.selectAll();
			}
			else if (License.isMacOS()) {
	        	// Re-apply the caret position once focus handling is done
	        	SwingUtilities.invokeLater(new Runnable() {
	        		public void run() {
	        			eqTextFieldCurrent.setCaretPosition(eqTextFieldCurrent.getCaretPosition());
	        		}
	        	});							
			}
			
			focusThis();
		}

		public void focusLost(FocusEvent e) {
				
			final JTextField field = (JTextField) e.getSource();
			String s = field.getText();
			// Only a changed bound is checked. If MathLib parses it, pressedEvent fires. A parse
			// exception puts back the saved text.
			if (!s.equals(prevMinMaxText) && (field == minTextField || field == maxTextField)) {
				
				try {
					Evaluator.getInstance().getMath().createNumber(s);
					fireDialogEvent(pressedEvent);
				}
				catch (Exception ex) {
					ex.printStackTrace();
					field.setText(prevMinMaxText);
				}
			}
		}

	};

	
	
	/**
	 * Id 2, the same id as the combo box event, is fired for text edits, valid bound changes and
	 * play/pause toggles.
	 */
	final DialogEvent pressedEvent = new DialogEvent(this, 2);
	
	final MouseAdapter mouseListener = new MouseAdapter() {
		
		// Id 8 is fired on every double click in a formula or bound field.
		final DialogEvent doubleClickEvent = new DialogEvent(EquationPanel.this, 8);
		
		public void mouseReleased(final MouseEvent e) {
		    
			// Any button other than the left opens the copy popup at the pointer, over the field
			// clicked.
			if ( e.getButton() != MouseEvent.BUTTON1 ) { // Not left button clicked
				CopyPopup.getInstance(EquationPanel.this).show((JTextComponent) e.getSource(), e.getX(), e.getY());
			}
		}
		
		public void mouseClicked(final MouseEvent e) {
			if(e.getClickCount() == 2) {
				fireDialogEvent(doubleClickEvent);
			}
		}
	};
		

	final KeyAdapter keyListener = new KeyAdapter() {

		public void keyPressed(final KeyEvent e) {

    		// Ctrl+1 to Ctrl+3 insert the matching varKeys entry only if it exists. Ctrl+R inserts
    		// the square-root sign. All of these go into the focused field through insertText().
    		if (e.isControlDown()) {
    			
    			switch (e.getKeyCode()) {
				case KeyEvent.VK_1:
					if (varKeys.length > 0)
						insertText(varKeys[0]);
					break;
				case KeyEvent.VK_2:
					if (varKeys.length > 1)
						insertText(varKeys[1]);
					break;
				case KeyEvent.VK_3:
					if (varKeys.length > 2)
						insertText(varKeys[2]);
					break;
				case KeyEvent.VK_R:
					insertText("\u221a");
					break;
				default:
					break;
				}
    		}

		}

	};

	
	final DocumentListener documentListener = new DocumentListener() {

		public void changedUpdate(final DocumentEvent e) {}

		public void insertUpdate(final DocumentEvent e) {			
			fireDialogEvent(pressedEvent);
		}

		// The flag is cleared after every removal, whether or not it was suppressed, so at most
		// one event is ever skipped.
		public void removeUpdate(final DocumentEvent e) {
			if (! ignoreRemoveEventOnce) {
				fireDialogEvent(pressedEvent);
			}
			ignoreRemoveEventOnce = false;
		}
	};


}
