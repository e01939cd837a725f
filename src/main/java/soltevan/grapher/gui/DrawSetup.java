/*
 * Builds a Swing panel whose controls edit one DrawAttributes object describing how the current
 * graph is plotted: graph kind and coordinates, axis ranges, resolution, coloring, draw style,
 * thickness, clipping, shininess and transparency. Control listeners write straight into that
 * object and then do one of three things: re-render through Sheet, update the current Graph, or
 * notify the registered value-change listeners. setDrawAttributes and updateGUI work the other
 * way, copying the object's state back into the controls. A shared lock flag keeps the two
 * directions apart: while it is set, listeners ignore events raised by programmatic changes, and
 * fireValueChangeEvents holds it during dispatch so a listener cannot start a second round.
 * Widgets are built lazily by getters, and several getters rely on labels already created by
 * getContentPanel or getRangePanel.
 */
package soltevan.grapher.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.vecmath.Color3f;

import soltevan.calculator.gui.SliderText;
import soltevan.calculator.gui.UpDownText;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.gui.event.ValueChangeEvent;
import soltevan.calculator.gui.event.ValueChangeListener;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.Presets;

/**
 * Apart from the prev* fields used around table plots, the panel keeps no copy of the settings;
 * every edit goes through drawAtt.
 */
public class DrawSetup extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Display names of the draw styles. A name's position here is the style number passed to
	 * setDrawStyle, so updateGUI and getSelectedDrawStyle convert between names and numbers by
	 * array index; reordering would change which style each entry selects.
	 */
	private static final String[] drawStyles =
	{"Points", "Lines", "Surface", "Wireframe",
		"Contour", "Planes"};

	/**
	 * Dialog event fired when the override-range checkbox changes; it is created once and reused
	 * for each firing.
	 */
	private final DialogEvent ADJUST_EVENT =
	new DialogEvent(this, 7);

	/**
	 * The attributes being edited. setDrawAttributes and the preset listener replace this
	 * reference, so code must read it at event time rather than keep an earlier one.
	 */
	private DrawAttributes drawAtt = new DrawAttributes();

	/**
	 * Set while updateGUI or fireValueChangeEvents runs. Most listeners return early when it is
	 * set, so selections made by code do not loop back into drawAtt or raise more events. The clip
	 * and thickness listeners still write into drawAtt before checking it.
	 */
	private boolean lock = false;

	/**
	 * Receivers of value-change notifications, kept apart from listenerList, which holds only
	 * dialog listeners.
	 */
	private final ArrayList<ValueChangeListener> listeners = new ArrayList<ValueChangeListener>();
	/**
	 * Draw style, thickness and clip saved when the plot type switches to Table and restored when
	 * it switches back; setDrawAttributes resets them to surface, 0 and clipped.
	 */
	private int prevDrawStyle = DrawAttributes.DRAW_SURFACE;
	private int prevDrawThickness = 0;
	private boolean prevDrawClip = true;

	/**
	 * Groups the X, Y and Z gradient-axis buttons; clearSelection on this group is how solid
	 * coloring shows that no axis is chosen.
	 */
	private final ButtonGroup colorAxisButtonGroup = new ButtonGroup();
 private JPanel headerPanel = null;
 private JPanel contentPanel = null;
 private JLabel jLabel2 = null;
 private ColorBox fromColorPanel = null;
 private ColorBox toColorPanel = null;
 private JComboBox<String> colorComboBox = null;
 private JLabel jLabel4 = null;
 private JComboBox<String> drawComboBox = null;
 private JPanel equationTypePanel = null;
 private JPanel colorPanel = null;
 private SliderText qualitySliderText = null;
 private JPanel drawPanel = null;
 private JPanel spacePanel = null;
 private JLabel jLabel6 = null;
 private JRadioButton xAxisRadioButton = null;
 private JRadioButton yAxisRadioButton = null;
 private JRadioButton zAxisRadioButton = null;
 private JLabel jLabel7 = null;
 private JCheckBox clipCheckBox = null;
 private JPanel rangePanel = null;
 private JLabel jLabel10 = null;
 private UpDownText rangeY2UpDownText = null;
 private UpDownText rangeY1UpDownText = null;
 private UpDownText rangeX1UpDownText = null;
 private UpDownText rangeX2UpDownText = null;
 private JLabel jLabel101 = null;
 private UpDownText rangeZ1UpDownText = null;
 private UpDownText rangeZ2UpDownText = null;
 private JLabel jLabel1011 = null;
 private JPanel appearancePanel = null;
 private JLabel xLabel = null;
 private JLabel jLabel103 = null;
 private JLabel jLabel104 = null;
 private JLabel jLabel105 = null;
 private JLabel yLabel = null;
 private JLabel zLabel = null;
 private JPanel xPanel = null;
 private JPanel yPanel = null;
 private JPanel zPanel = null;
 private JPanel tPanel = null;
 private JLabel jLabel1012 = null;
 private JLabel tLabel = null;
 private JLabel jLabel1041 = null;
 private UpDownText rangeT1UpDownText = null;
 private UpDownText rangeT2UpDownText = null;
 private JCheckBox animateCheckBox = null;
 private JRadioButton degreeRadioButton = null;
 private JRadioButton radianRadioButton = null;
 private JCheckBox useAxisCheckBox = null;
 private JPanel rangeControlPanel = null;
 private PresetPanel presetPanel = null;
 private JSlider transparencySlider = null;
 private JPanel shadePanel = null;
 private JCheckBox shadeCheckBox = null;
 private JSlider shininessSlider = null;
 private JCheckBox transparentCheckBox = null;
 private JSlider thicknessSlider = null;
 private ColorBox lineColorPanel = null;
 private JButton colorSwitchButton = null;

 /**
  * Zero-by-zero size returned by the size overrides while the panel is hidden.
  */
 private final Dimension dimension = new Dimension();

 // Listeners -----------------------------------------------------
	
 protected EventListenerList listenerList = new EventListenerList();

 /**
  * Builds the whole widget tree at once; the controls only reflect real settings after
  * setDrawAttributes is called.
  */
 public DrawSetup() {
  initialize();

  Util.setFocusable(this, false);
 }

 private void initialize() {
  this.setLayout(new BorderLayout());
  this.add(getHeaderPanel(), BorderLayout.NORTH);
  this.add(getContentPanel(), BorderLayout.CENTER);

  // Fix the preferred size at the minimum size computed by JPanel, going around this class's own
  // override.
  setPreferredSize(super.getMinimumSize());
 }

 @Override
 public Dimension getPreferredSize() {
  // While hidden, both size getters report the empty dimension so the parent layout leaves no room
  // for the panel; once it is visible, the normal JPanel sizes apply.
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

 // Listeners -----------------------------------------------------

 public void addDialogListener(DialogListener l) {
  listenerList.add(DialogListener.class, l);
 }
 public void removeDialogListener(DialogListener l) {
  listenerList.remove(DialogListener.class, l);
 }

 private void fireDialogEvent(DialogEvent e) {
  // A null event is replaced by a plain DialogEvent whose source is this panel.
  if (e == null)
   e = new DialogEvent(this);

  // EventListenerList stores alternating class and listener entries, so the loop steps by two and
  // casts the entry that follows each matching class.
  Object[] listeners = listenerList.getListenerList();

  for (int i = 0; i < listeners.length; i += 2)
   if (listeners[i] == DialogListener.class)
    ((DialogListener)listeners[i + 1]).dialogEventOccurred(e);
 }

 private JPanel getHeaderPanel() {
  if (headerPanel == null) {
   headerPanel = new JPanel();
   headerPanel.setLayout(new BorderLayout());
   // The header holds only the preset chooser, pinned to the right edge.
   headerPanel.add(getPresetPanel(), BorderLayout.EAST);
  }
  return headerPanel;
 }

 private JPanel getContentPanel() {
  if (contentPanel == null) {
   // jLabel4 and jLabel2 must exist before getAppearancePanel runs below, because getDrawPanel and
   // getColorPanel add them without creating them.
   jLabel4 = new JLabel();
   jLabel4.setText("Draw: ");
   GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
   gridBagConstraints21.gridx = 1;
   gridBagConstraints21.gridy = 1;
   jLabel2 = new JLabel();
   jLabel2.setText("Color: ");
   contentPanel = new JPanel();
   // The field is already assigned, so this getter call returns it instead of recursing; the other
   // panel getters use the same pattern.
   contentPanel.setLayout(new BoxLayout(getContentPanel(), BoxLayout.Y_AXIS));
   // Stacked top to bottom: graph kind, range, appearance, then a spacer.
   contentPanel.add(getEquationTypePanel(), null);
   contentPanel.add(getRangePanel(), null);
   contentPanel.add(getAppearancePanel(), null);
   contentPanel.add(getSpacePanel(), null);
  }
  return contentPanel;
 }

 private JPanel getFromColorPanel() {
  if (fromColorPanel == null) {
   fromColorPanel = new ColorBox();
   fromColorPanel.addMouseListener(new MouseAdapter() {
    @Override
    public void mousePressed(MouseEvent e) {
     // With multi coloring, a press opens the gradient dialog instead of taking a single color.
     if (drawAtt.isColorMulti()) {
      showMultiColorDialog();
     } else {
      // A disabled box ignores presses.
      if (!fromColorPanel.isEnabled())
       return;

      drawAtt.setColorFrom(new Color3f(fromColorPanel.getColor()));

      // When the coloring is not single, the new start color goes out through the value-change
      // listeners.
      if (!drawAtt.isColorSingle()) {
       fireValueChangeEvents();
      } else {
       // Single color: update the equation panel and re-render only
       MainPanel.getInstance().updateEqPanel(GraphManager.getInstance().getCurrentEqPanel());
       Sheet.render();
      }
     }
    }
   });
  }
  return fromColorPanel;
 }

 private JPanel getToColorPanel() {
  if (toColorPanel == null) {
   toColorPanel = new ColorBox();
   toColorPanel.addMouseListener(new MouseAdapter() {
    @Override
    public void mousePressed(MouseEvent e) {
     // Same enabled check as the start box. A change to the end color always goes out through the
     // value-change listeners.
     if (!toColorPanel.isEnabled())
      return;

     drawAtt.setColorTo(new Color3f(toColorPanel.getColor()));
     fireValueChangeEvents();
    }
   });
  }
  return toColorPanel;
 }

 private JComboBox<String> getColorComboBox() {
  if (colorComboBox == null) {
   colorComboBox = new JComboBox<String>();
   colorComboBox.setMaximumRowCount(10);

   // Item order matters. Index 0 is single, 1 is double, 2 is multi, and 3 to 8 are fixed
   // two-color presets that the listener below matches by index.
   colorComboBox.addItem("Single");
   colorComboBox.addItem("Double");
   colorComboBox.addItem("Multi");

   // Presets
   colorComboBox.addItem("R-B"); // Red-Blue
   colorComboBox.addItem("G-R"); // Green-Red
   colorComboBox.addItem("M-P"); // Magenta-Pink
   colorComboBox.addItem("B-G"); // Blue-Green
   colorComboBox.addItem("O-M"); // Orange-Magenta
   colorComboBox.addItem("W-B"); // White-Black

   Util.adjustComboBoxMaxSize(colorComboBox);
   // Minimum equals preferred so the BoxLayout row cannot squeeze the combo below its preferred
   // width.
   colorComboBox.setMinimumSize(colorComboBox.getPreferredSize());

   colorComboBox.addItemListener(new ItemListener() {

    @Override
    public void itemStateChanged(ItemEvent e) {
     // Ignore programmatic changes and the DESELECTED half of each selection change, so each user
     // pick is handled once.
     if (lock || e.getStateChange() != ItemEvent.SELECTED)
      return;

     int index = colorComboBox.getSelectedIndex();

     // Presets 3 to 8 only load their color pair and then fall through to the same handling as
     // Double below. For example, index 5 sets magenta to pink and then marks the style as
     // non-single.
     if (index >= 3) {
      Color fromColor = null, toColor = null;

      if (index == 3) { // Red - Blue
       fromColor = Color.RED; toColor = Color.BLUE;
      }
      else if (index == 4) { // Green - Red
       fromColor = Color.GREEN; toColor = Color.RED;
      }
      else if (index == 5) { // Magenta - Pink
       fromColor = Color.MAGENTA; toColor = Color.PINK;
      }
      else if (index == 6) { // Blue - Green
       fromColor = Color.BLUE; toColor = Color.GREEN;
      }
      else if (index == 7) { // Orange - Magenta
       fromColor = Color.ORANGE; toColor = Color.MAGENTA;
      }
      else if (index == 8) { // White - Black
       fromColor = Color.WHITE; toColor = Color.BLACK;
      }

      drawAtt.setColorFrom(new Color3f(fromColor));
      drawAtt.setColorTo(new Color3f(toColor));
     }

     // Switching to single acts only if the style is not already solid; it then clears the axis
     // buttons and the multi gradient.
     if (index == 0) { // Single coloring
      if (drawAtt.getColorStyle() != DrawAttributes.SOLID_COLOR) {
       drawAtt.setColorStyle(DrawAttributes.SOLID_COLOR);
       colorAxisButtonGroup.clearSelection();
       drawAtt.setColorGradientMulti(false);
       updateGUI();
       fireValueChangeEvents();
      }
     } else {
      if (index == 2) { // show advanced dialog for multi-coloring
       // The multi-color dialog opens after this item event has finished, not from inside the
       // combo's selection handling.
       SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
         showMultiColorDialog();
        }
       });
      } else { // Double coloring or Preset colors
       // Double and every preset become a non-single style with a two-color gradient and no multi
       // gradient.
       drawAtt.setColorStyleToNoneSingle();
       drawAtt.setColorGradientMulti(false);
       updateGUI();
       fireValueChangeEvents();
      }
     }
    }
   });
  }
  return colorComboBox;
 }

 /**
  * Does nothing while the lock is held. The dialog is given drawAtt; after setVisible returns, a
  * multi style is moved off single with setColorStyleToNoneSingle, and then the controls and
  * listeners are refreshed.
  */
 private void showMultiColorDialog() {
  if (lock)
   return;

  new MultiColorDialog(drawAtt).setVisible(true);

  if (drawAtt.isColorMulti())
   drawAtt.setColorStyleToNoneSingle();

  updateGUI();
  fireValueChangeEvents();
 }

 /**
  * This method initializes drawComboBox
  * 
  * @return javax.swing.JComboBox
  */
 private JComboBox<String> getDrawComboBox() {
  if (drawComboBox == null) {
   drawComboBox = new JComboBox<String>();
   for (String drawStyle : drawStyles)
    drawComboBox.addItem(drawStyle);

   Util.adjustComboBoxMaxSize(drawComboBox);
   // Minimum equals preferred so the combo keeps its preferred width in the draw row.
   drawComboBox.setMinimumSize(drawComboBox.getPreferredSize());

   drawComboBox.addItemListener(new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
     // Skips programmatic changes and deselection events.
     if (lock || e.getStateChange() == ItemEvent.DESELECTED)
      return;
     
     // The combo's own index skips styles the plot cannot use, so the selected name is converted
     // to its style number through drawStyles.
     final int newStyle = getSelectedDrawStyle();
     
     // limit 3D table plots to points in limited edition
     if (License.isStandardEdition() &&
         drawAtt.isTable() && drawAtt.is3D() && newStyle != DrawAttributes.DRAW_POINTS) {
      new Thread() {
       @Override
       public void run() {
        if (License.isLimitedEdition(true)) {
         EventQueue.invokeLater(new Runnable() {
          @Override
          public void run() {
           drawComboBox.setSelectedIndex(0);
          }
         });
        }
       }
      }.start();
      
      return;
     }
     
     // The previous style decides below whether a full rebuild is needed.
     final int prevStyle = drawAtt.getDrawStyle();
     
     drawAtt.setDrawStyle(newStyle);
     
     // The line-color box is shown for styles numbered at or above wireframe, and is typed as a
     // contour or wireframe box according to the new style.
     lineColorPanel.setVisible(newStyle >= DrawAttributes.DRAW_WIREFRAME);
     lineColorPanel.setBoxType(drawAtt.getDrawStyle() == DrawAttributes.DRAW_CONTOUR ? ColorBox.BoxType.ContourBox : ColorBox.BoxType.WireframeBox);

     // The graph is fetched before the test because the parametric case asks it whether it can be
     // drawn as a surface.
     Graph graph = GraphManager.getInstance().getCurrentGraph();

     // 3D plots only need a visibility update, unless switching
     // from points to another style.
     if (drawAtt.is2D() || drawAtt.isTable() ||
       (prevStyle == DrawAttributes.DRAW_POINTS && newStyle != DrawAttributes.DRAW_POINTS) ||
       (drawAtt.isParametric() && !graph.isParamatricDrawableAsSurface()))
      fireValueChangeEvents();
     else
     {
      graph.updateVisibility();
     }
    }
   });
  }
  return drawComboBox;
 }

 /**
  * Maps the selected name back to its index in drawStyles. For a 3D table plot the combo lists
  * Points, Lines, Planes, Surface, Wireframe, Contour, so Planes (combo index 2) returns 5. A null
  * or unmatched selection returns 0.
  */
 private int getSelectedDrawStyle() {
  String selectedStyle = (String)drawComboBox.getSelectedItem();

  for (int i = 0; i < drawStyles.length; i++) {
   if (drawStyles[i].equals(selectedStyle))
    return i;
  }

  return 0;
 }

 private JPanel getEquationTypePanel() {
  if (equationTypePanel == null) {
   equationTypePanel = new JPanel();
   // A horizontal row holding only the Graph box built by getPanel.
   equationTypePanel.setLayout(new BoxLayout(getEquationTypePanel(), BoxLayout.X_AXIS));
   equationTypePanel.add(getPanel());
  }
  return equationTypePanel;
 }

 private JPanel getColorPanel() {
  if (colorPanel == null) {
   jLabel6 = new JLabel();
   // jLabel6 is enabled and disabled together with the axis buttons in updateColorGradualGUI.
   jLabel6.setText("along");
   colorPanel = new JPanel();
   colorPanel.setLayout(new BoxLayout(getColorPanel(), BoxLayout.X_AXIS));
   // Row order: label, color mode combo, start box, swap button, end box, the word along, then the
   // axis buttons. jLabel2 already exists because getContentPanel created it.
   colorPanel.add(jLabel2, null);
   colorPanel.add(getColorComboBox(), null);
   colorPanel.add(Box.createHorizontalStrut(2));
   colorPanel.add(Box.createHorizontalGlue());
   colorPanel.add(getFromColorPanel(), null);
   colorPanel.add(getColorSwitchButton(), null);
   colorPanel.add(getToColorPanel(), null);
   colorPanel.add(Box.createHorizontalGlue());
   colorPanel.add(Box.createHorizontalStrut(2));
   colorPanel.add(jLabel6, null);
   colorPanel.add(Box.createHorizontalGlue());
   colorPanel.add(getXAxisRadioButton(), null);
   colorPanel.add(Box.createHorizontalGlue());
   colorPanel.add(getYAxisRadioButton(), null);
   colorPanel.add(Box.createHorizontalGlue());
   colorPanel.add(getZAxisRadioButton(), null);
   // Grouping lets only one axis button be selected at a time.
   colorAxisButtonGroup.add(getXAxisRadioButton());
   colorAxisButtonGroup.add(getYAxisRadioButton());
   colorAxisButtonGroup.add(getZAxisRadioButton());
  }
  return colorPanel;
 }

 private SliderText getQualitySliderText() {
  if (qualitySliderText == null) {
   qualitySliderText = new SliderText("Resolution: ");
   qualitySliderText.addValueChangeListener(new ValueChangeListener() {

    @Override
    public void valueChanged(ValueChangeEvent ev) {
     if (lock)
      return;

     // A resolution above 20 goes to a license check; if that check reports the limited edition,
     // the control is pushed back to 20 and nothing else changes. For example, 25 becomes 20,
     // while 20 itself passes because compareTo returns 0.
     BigDecimal val = ev.getValue();
     BigDecimal maxResolution = new BigDecimal(20);
     
     if (val.compareTo(maxResolution) > 0 &&
         License.isLimitedEdition("Cannot increase the resolution to more than 20 in the limited edition!\nYou need to upgrade to the Professional Edition for this feature.", true)) {
      qualitySliderText.setValue(maxResolution);
      return;
     }
     
     drawAtt.setResolution(val);
     // Passes the event's finalized flag on, so non-final values from dragging are marked as such,
     // and clears the preset selection.
     fireValueChangeEvents(ev.isFinalized(), true);
    }
   });
  }
  return qualitySliderText;
 }

 public DrawAttributes getDrawAttributes() {
  // Returns the live object rather than a copy, so later edits show through it.
  return drawAtt;
 }
 /**
  * Takes the given object by reference, fills the controls from it with the lock held, and resets
  * the saved table-switch settings. It fires no value-change events.
  */
 public void setDrawAttributes(DrawAttributes drawAtt) {
  this.lock = true;
  this.drawAtt = drawAtt;

  updateGUI();

  prevDrawStyle = DrawAttributes.DRAW_SURFACE;
  prevDrawThickness = 0;
  prevDrawClip = true;
  
  this.lock = false;
 }

	/**
	 * This method initializes drawPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
 private JPanel getDrawPanel() {
  if (drawPanel == null) {
   jLabel7 = new JLabel();
   jLabel7.setText(" Thickness:");
   drawPanel = new JPanel();
   // Row order: the Draw label from getContentPanel, the style combo, the line color box, the
   // thickness label and slider, then the clip checkbox.
   drawPanel.setLayout(new BoxLayout(getDrawPanel(), BoxLayout.X_AXIS));
   drawPanel.add(jLabel4, null);
   drawPanel.add(getDrawComboBox(), null);
   drawPanel.add(Box.createHorizontalStrut(2));
   drawPanel.add(getLineColorPanel(), null);
   drawPanel.add(jLabel7, null);
   drawPanel.add(getThicknessSlider(), null);
   drawPanel.add(getClipCheckBox(), null);
  }
  return drawPanel;
 }

 private JPanel getSpacePanel() {
  if (spacePanel == null) {
   // Empty filler at the bottom with a 5 px minimum height.
   spacePanel = new JPanel();
   spacePanel.setLayout(new GridBagLayout());
   spacePanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
   spacePanel.setMinimumSize(new Dimension(0, 5));
  }
  return spacePanel;
 }

 private JRadioButton getXAxisRadioButton() {
  if (xAxisRadioButton == null) {
   xAxisRadioButton = new JRadioButton("X");
   xAxisRadioButton.addItemListener(new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
     // Only the newly selected button acts; the previous button's DESELECTED event does nothing.
     if (xAxisRadioButton.isSelected()) {
      if (lock)
       return;

      drawAtt.setColorStyle(DrawAttributes.GRAD_X_COLOR);
      fireValueChangeEvents();
     }
    }
   });
  }
  return xAxisRadioButton;
 }

 private JRadioButton getYAxisRadioButton() {
  if (yAxisRadioButton == null) {
   yAxisRadioButton = new JRadioButton("Y");
   yAxisRadioButton.addItemListener(new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
     if (lock)
      return;

     // Same as the X button, but the lock is tested before the selection.
     if (yAxisRadioButton.isSelected()) {
      drawAtt.setColorStyle(DrawAttributes.GRAD_Y_COLOR);
      fireValueChangeEvents();
     }
    }
   });
  }
  return yAxisRadioButton;
 }

 private JRadioButton getZAxisRadioButton() {
  if (zAxisRadioButton == null) {
   zAxisRadioButton = new JRadioButton("Z");
   zAxisRadioButton.addItemListener(new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
     if (lock)
      return;

     if (zAxisRadioButton.isSelected()) {
      drawAtt.setColorStyle(DrawAttributes.GRAD_Z_COLOR);
      fireValueChangeEvents();
     }
    }
   });
  }
  return zAxisRadioButton;
 }

 public void addValueChangeListener(ValueChangeListener l) {
  // Listeners accumulate in order; duplicates are kept and there is no remove method.
  listeners.add(l);
 }
 public void fireValueChangeEvents() {
  // Shorthand for a final change that also clears the preset selection.
  fireValueChangeEvents(true /* finalized */, true /* deselect preset */);
 }
 public void fireValueChangeEvents(boolean finalized, boolean deselectPreset) {
  // Returns at once while the lock is held. That covers calls made during updateGUI and calls from
  // a listener that is already being notified. The lock stays set through the loop, so control
  // changes made by listeners are ignored.
  if (lock)
   return;

  lock = true;
  
  if (deselectPreset)
   presetPanel.deselect();

  // The event's value is always zero; the settings themselves come from getDrawAttributes.
  ValueChangeEvent ev = new ValueChangeEvent(this, BigDecimal.ZERO, finalized);

  for (ValueChangeListener l : listeners)
   l.valueChanged(ev);

  lock = false;
 }

 private void updateGUI() {
  // Copies drawAtt into the controls with the lock held, so the setSelected, setValue and setModel
  // calls do not run the control listeners. Controls are enabled up front when drawAtt is enabled
  // and disabled wholesale in the finally block when it is not, so that final state overrides any
  // per-control setEnabled made in between.
  lock = true;

  if (drawAtt.isEnabled())
   setAllEnabled(this, true);
  
  try {
  // Graph type
  switch (drawAtt.getGraphType()) {
  // graphComboBox1 is selected by item text, the same strings its listener compares against.
  case DrawAttributes.GRAPH_2D:
   graphComboBox1.setSelectedItem("2D");
   break;
  case DrawAttributes.GRAPH_3D:
   graphComboBox1.setSelectedItem("3D");
   break;
  case DrawAttributes.GRAPH_NONE:
   graphComboBox1.setSelectedItem("None");
   break;
  case DrawAttributes.GRAPH_SLIDER:
   graphComboBox1.setSelectedItem("Variable");
   break;
  case DrawAttributes.GRAPH_4D:
   graphComboBox1.setSelectedItem("4D");
   break;
  }
  
  // The coordinate model depends on the kind: 2D offers Cartesian or Polar, while 3D and 4D offer
  // Cartesian, Cylindrical or Spherical. For the other kinds the combo is left empty.
  graphComboBox2.removeAllItems();
  
  if (drawAtt.is2D()) {
   graphComboBox2.setModel(new DefaultComboBoxModel<String>(new String[] {
     "Cartesian", "Polar"}));
   
   graphComboBox2.setSelectedIndex(drawAtt.isPolar() ? 1 : 0);
  }
  else if (drawAtt.is3D_4D()) {
  graphComboBox2.setModel(new DefaultComboBoxModel<String>(new String[] {
       "Cartesian", "Cylindrical", "Spherical"}));
   
   // A non-polar graph selects Cartesian; a polar one picks Cylindrical or Spherical according to
   // isCylindrical.
   if (!drawAtt.isPolar())
    graphComboBox2.setSelectedIndex(0);
   else if (drawAtt.isCylindrical())
    graphComboBox2.setSelectedIndex(1);
   else
    graphComboBox2.setSelectedIndex(2);
  }

  if (drawAtt.is2D() || drawAtt.is3D_4D()) {
   // Indexes follow graphComboBox3's model: 0 regular, 1 implicit, 2 parametric, 3 table.
   if (drawAtt.isImplicit())
    graphComboBox3.setSelectedIndex(1);
   else if (drawAtt.isParametric())
    graphComboBox3.setSelectedIndex(2);
   else if (drawAtt.isTable())
    graphComboBox3.setSelectedIndex(3);
   else
    graphComboBox3.setSelectedIndex(0);
  }
  
  {
  // None and variable graphs disable the coordinate, type, appearance and range controls. 4D also
  // disables the type combo, and tables disable resolution and range.
  boolean none = drawAtt.isNone() || drawAtt.isSlider();

  graphComboBox2.setEnabled(!none);
  graphComboBox3.setEnabled(!none && !drawAtt.is4D());
  Util.enable(appearancePanel, !none);
  Util.enable(getQualitySliderText(), !none && !drawAtt.isTable());
  Util.enable(rangePanel, none || drawAtt.isTable() ? false : true);
  }

  // The checkbox means override, which is the inverse of isUseAxis.
  useAxisCheckBox.setSelected(!drawAtt.isUseAxis());

  // Per-variable ranges are shown only when overriding, and never for tables.
  boolean displayRange = !drawAtt.isUseAxis() && !drawAtt.isTable();

  xPanel.setVisible(displayRange);
  yPanel.setVisible(displayRange);
  zPanel.setVisible(displayRange);
  
  // The degree and radian choice appears only for a visible polar range that is not parametric.
  boolean displayAngleType = displayRange && drawAtt.isPolar() && !drawAtt.isParametric();

  degreeRadioButton.setVisible(displayAngleType);
  radianRadioButton.setVisible(displayAngleType);

  if (displayAngleType) {
   degreeRadioButton.setSelected(drawAtt.isDegree());
   radianRadioButton.setSelected(!drawAtt.isDegree());
  }

  if (displayRange) {
   String[] vars;

   // Parametric graphs range over their parameters: u in 2D, u and v otherwise. Other graphs use
   // their graph variables.
   if (drawAtt.isParametric()) {
    if (drawAtt.getGraphType() == DrawAttributes.GRAPH_2D)
     vars = new String[] { "u" };
    else
     vars = new String[] { "u", "v" };
   }
   else
    vars = drawAtt.getGraphVariables();

   // With no variables the method stops here. The finally block still releases the lock and
   // applies disabling, but the resolution, color, style and shading controls keep their earlier
   // values.
   if (vars == null)
    return;

   // Each axis row takes its label from the variable name and its bounds from getRange, which
   // converts angle bounds for display. A null lower bound disables the row.
   if (vars.length > 0) {
    xLabel.setText(vars[0]);
    
    BigDecimal x1 = getRange(0, 0);
    
    rangeX1UpDownText.setValue(x1);
    rangeX2UpDownText.setValue(getRange(0, 1));
    
    Util.enable(xPanel, x1 != null);
   }
   if (vars.length > 1) {
    yLabel.setText(vars[1]);
    
    BigDecimal y1 = getRange(1, 0);
    
    getRangeY1UpDownText().setValue(y1);
    getRangeY2UpDownText().setValue(getRange(1, 1));

    yPanel.setVisible(true);
    
    Util.enable(yPanel, y1 != null);
   }
   else {
    yPanel.setVisible(false);
   }

   // Z axis range
   if (vars.length > 2) {
    zLabel.setText(vars[2]);
    
    BigDecimal z1 = getRange(2, 0);
    
    getRangeZ1UpDownText().setValue(z1);
    getRangeZ2UpDownText().setValue(getRange(2, 1));
    
    if (!zPanel.isVisible())
     zPanel.setVisible(true);

    Util.enable(zPanel, z1 != null);
   }
   else {
    zPanel.setVisible(false);
   }
  }

  qualitySliderText.setValue(drawAtt.getResolution());

  Color3f colorFrom = drawAtt.getColorFrom();
  // Color3f holds float components, so the AWT float constructor is used; it takes each component
  // in the 0 to 1 range.
  fromColorPanel.setBackground(new Color(colorFrom.x, colorFrom.y, colorFrom.z));

  Color3f colorTo = drawAtt.getColorTo();
  toColorPanel.setBackground(new Color(colorTo.x, colorTo.y, colorTo.z));

  // Mode index: single 0, double 1, anything else 2 (multi). Entries 3 to 8 are never selected
  // here.
  if (drawAtt.isColorSingle())
   colorComboBox.setSelectedIndex(0);
  else if (drawAtt.isColorDouble())
   colorComboBox.setSelectedIndex(1);
  else
   colorComboBox.setSelectedIndex(2);

  // The axis buttons mirror the color style; solid coloring clears them.
  switch (drawAtt.getColorStyle()) {
  case DrawAttributes.SOLID_COLOR:
   colorAxisButtonGroup.clearSelection();
   break;
  case DrawAttributes.GRAD_X_COLOR:
   xAxisRadioButton.setSelected(true);
   break;
  case DrawAttributes.GRAD_Y_COLOR:
   yAxisRadioButton.setSelected(true);
   break;
  case DrawAttributes.GRAD_Z_COLOR:
   zAxisRadioButton.setSelected(true);
   break;
  }

  Color3f colorLine = drawAtt.getColorLine();

  // Same line-color box rules as in the draw combo listener.
  lineColorPanel.setBoxType(drawAtt.getDrawStyle() == DrawAttributes.DRAW_CONTOUR ? ColorBox.BoxType.ContourBox : ColorBox.BoxType.WireframeBox);
  lineColorPanel.setVisible(drawAtt.getDrawStyle() >= DrawAttributes.DRAW_WIREFRAME);
  lineColorPanel.setColor(colorLine);
  updateColorGradualGUI();

  thicknessSlider.setValue(drawAtt.getThickness());

  clipCheckBox.setSelected(drawAtt.isClip());

  // The style list is rebuilt. 2D offers Points and Lines; 3D and 4D add Surface, Wireframe and
  // Contour, and tables also get Planes, inserted right after Lines.
  drawComboBox.removeAllItems();

  drawComboBox.addItem(drawStyles[0]);
  drawComboBox.addItem(drawStyles[1]);
  if (drawAtt.is3D_4D()) {
   if (drawAtt.isTable())
    drawComboBox.addItem(drawStyles[5]);
   drawComboBox.addItem(drawStyles[2]);
   drawComboBox.addItem(drawStyles[3]);
   drawComboBox.addItem(drawStyles[4]);
  }

  // Selection is by name, so the combo index need not equal the style number.
  drawComboBox.setSelectedItem(drawStyles[drawAtt.getDrawStyle()]);

  shadeCheckBox.setSelected(drawAtt.isShade());
  transparentCheckBox.setSelected(drawAtt.isTransparent());
  // Attributes hold shininess and transparency as 0 to 1 fractions, while the sliders run 0 to
  // 100. Transparency is shown inverted, so 0.3 becomes round(100 - 30) = 70.
  shininessSlider.setValue(Math.round(drawAtt.getShininess() * 100));
  transparencySlider.setValue(Math.round(100 - drawAtt.getTransparency() * 100));

  shininessSlider.setEnabled(drawAtt.isShade());
  transparencySlider.setEnabled(drawAtt.isTransparent());
  
  // super's size: the override reports zero while the panel is hidden
  setPreferredSize(super.getMinimumSize());
  } finally {
   // Disable parts of drawset
   if (!drawAtt.isEnabled())
    setAllEnabled(this, false);
   
   lock = false;
  }
 }
 
 /**
  * Recursively sets the enabled state of every descendant, but not of the container passed in.
  */
 private void setAllEnabled(Container c, boolean b) {
  Component[] comps = c.getComponents();
  
  for (Component comp : comps) {
   comp.setEnabled(b);
   
   if (comp instanceof Container)
    setAllEnabled((Container)comp, b);
  }
 }

 /**
  * Returns the lower (j = 0) or upper (j = 1) bound of variable i. The first variable of a polar
  * non-parametric graph, and the second of a 3D spherical one, are angles and pass through
  * toDisplayAngle; other bounds are returned as stored.
  */
 private BigDecimal getRange(int i, int j) {
  BigDecimal range;

  if (j == 0)
   range = drawAtt.getFrom(i);
  else
   range = drawAtt.getTo(i);

  if ((i == 0 && !drawAtt.isParametric() && drawAtt.getCoordinates() == DrawAttributes.COORD_POLAR) ||
       (i == 1 && !drawAtt.isParametric() && drawAtt.getGraphType() == DrawAttributes.GRAPH_3D &&
        drawAtt.getCoordinates() == DrawAttributes.COORD_POLAR && drawAtt.getPolar3D() == DrawAttributes.POLAR_SPHERICAL))
   return toDisplayAngle(range);
  else
   return range;
 }
 /**
  * Reverse of getRange: angle bounds are converted back by toRadian before storing. A new lower
  * bound is kept only if it is strictly below the current upper bound, and the upper bound only if
  * strictly above the lower. For example, with an upper bound of 10, entering a lower bound of 12
  * or 10 leaves the range unchanged.
  */
 private void setRange(int i, int j, BigDecimal d) {
  if ((i == 0 && !drawAtt.isParametric() && drawAtt.getCoordinates() == DrawAttributes.COORD_POLAR) ||
      (i == 1 && !drawAtt.isParametric() && drawAtt.getGraphType() == DrawAttributes.GRAPH_3D &&
       drawAtt.getCoordinates() == DrawAttributes.COORD_POLAR && drawAtt.getPolar3D() == DrawAttributes.POLAR_SPHERICAL))
   d = toRadian(d);

  if (j == 0) {
   if (d.compareTo(drawAtt.getTo(i)) < 0)
    drawAtt.setFrom(i, d);
  }
  else {
   if (d.compareTo(drawAtt.getFrom(i)) > 0)
    drawAtt.setTo(i, d);
  }
 }

 /**
  * In degree mode, converts a stored radian value for display: pi/2 times 180 divided by pi gives
  * 90. Precision comes from the configured MathContext.
  */
 private BigDecimal toDisplayAngle(BigDecimal d) {
  if (drawAtt.isDegree())
   return d.multiply(new BigDecimal("180"), Config.getInstance().getMathContext()).divide(BigMath.PI, Config.getInstance().getMathContext());
  else
   return d;
 }

 /**
  * Inverse of toDisplayAngle: 90 times pi divided by 180 gives pi/2. In radian mode the value
  * passes through unchanged.
  */
 private BigDecimal toRadian(BigDecimal d) {
  if (drawAtt.isDegree())
   return d.multiply(BigMath.PI, Config.getInstance().getMathContext()).divide(new BigDecimal("180"), Config.getInstance().getMathContext());
  else
   return d;
 }

	/**
	 * This method initializes clipCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
 private JCheckBox getClipCheckBox() {
  if (clipCheckBox == null) {
   clipCheckBox = new JCheckBox();
   clipCheckBox.setText("Clip");
   clipCheckBox.setToolTipText("Clip portions of graph that extend beyond the axis range.");
   clipCheckBox.addItemListener(new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
     // The clip flag is written before the lock check, so updateGUI's setSelected stores it as
     // well. Only user changes refresh the graph's visibility, and they do so without a full
     // rebuild.
     drawAtt.setClip(e.getStateChange() == ItemEvent.SELECTED);

     if (lock)
      return;

     Graph graph = GraphManager.getInstance().getCurrentGraph();
     graph.updateVisibility();
    }
   });
  }
  return clipCheckBox;
 }

 private JPanel getRangePanel() {
  if (rangePanel == null) {
   // Grid layout: override and angle controls in row 0 across 8 columns; x bounds in row 1 from
   // column 3; y, z and t in rows 2 to 4 at column 7; the animate box in row 4, column 0.
   GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
   gridBagConstraints17.gridx = 0;
   gridBagConstraints17.fill = GridBagConstraints.BOTH;
   gridBagConstraints17.gridwidth = 8;
   gridBagConstraints17.weightx = 1.0D;
   gridBagConstraints17.gridy = 0;
   GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
   gridBagConstraints13.gridx = 0;
   gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
   gridBagConstraints13.gridy = 4;
   GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
   gridBagConstraints16.gridx = 7;
   gridBagConstraints16.weightx = 1.0D;
   gridBagConstraints16.fill = GridBagConstraints.HORIZONTAL;
   gridBagConstraints16.gridy = 4;
   GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
   gridBagConstraints9.gridx = 7;
   gridBagConstraints9.weightx = 1.0D;
   gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
   gridBagConstraints9.gridy = 3;
   GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
   gridBagConstraints6.gridx = 7;
   gridBagConstraints6.weightx = 1.0D;
   gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
   gridBagConstraints6.gridy = 2;
   GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
   gridBagConstraints4.gridx = 3;
   gridBagConstraints4.gridwidth = 5;
   gridBagConstraints4.weightx = 1.0D;
   gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
   gridBagConstraints4.gridy = 1;
   // All labels are created before the row panels, because getXPanel, getYPanel and getZPanel add
   // them without creating them.
   zLabel = new JLabel();
   zLabel.setText("z");
   zLabel.setHorizontalAlignment(SwingConstants.CENTER);
   zLabel.setPreferredSize(new Dimension(12, 16));
   yLabel = new JLabel();
   yLabel.setText("y");
   yLabel.setHorizontalAlignment(SwingConstants.CENTER);
   yLabel.setPreferredSize(new Dimension(12, 16));
   jLabel105 = new JLabel();
   jLabel105.setText(" <= ");
   jLabel104 = new JLabel();
   jLabel104.setText(" <= ");
   jLabel103 = new JLabel();
   jLabel103.setText(" <= ");
   xLabel = new JLabel();
   xLabel.setText("x");
   xLabel.setHorizontalAlignment(SwingConstants.CENTER);
   xLabel.setPreferredSize(new Dimension(12, 16));
   jLabel1011 = new JLabel();
   jLabel1011.setText(" <= ");
   jLabel101 = new JLabel();
   jLabel101.setText(" <= ");
   jLabel10 = new JLabel();
   jLabel10.setText(" <= ");
   rangePanel = new JPanel();
   // Unbounded width, but at most 20 px tall in the vertical stack.
   rangePanel.setMaximumSize(new Dimension(2147483647, 20));
   rangePanel.setLayout(new GridBagLayout());
   rangePanel.setBorder(BorderFactory.createTitledBorder("Range"));
   rangePanel.add(getXPanel(), gridBagConstraints4);
   rangePanel.add(getYPanel(), gridBagConstraints6);
   rangePanel.add(getZPanel(), gridBagConstraints9);
   rangePanel.add(getTPanel(), gridBagConstraints16);
   rangePanel.add(getAnimateCheckBox(), gridBagConstraints13);
   rangePanel.add(getRangeControlPanel(), gridBagConstraints17);
  }
  return rangePanel;
 }

 private UpDownText getRangeY2UpDownText() {
  if (rangeY2UpDownText == null) {
   rangeY2UpDownText = new UpDownText();
   rangeY2UpDownText.addValueChangeListener(new ValueChangeListener() {
    @Override
    public void valueChanged(ValueChangeEvent ev) {
     if (lock)
      return;
     // Stores the new upper y bound through setRange. updateGUI then refreshes the fields, which
     // also puts back the earlier value when setRange rejected the new one, and listeners are
     // notified.
     setRange(1, 1, ev.getValue());
     updateGUI();
     fireValueChangeEvents();
    }
   });
  }
  return rangeY2UpDownText;
 }

 private UpDownText getRangeY1UpDownText() {
  if (rangeY1UpDownText == null) {
   rangeY1UpDownText = new UpDownText();
   rangeY1UpDownText.addValueChangeListener(new ValueChangeListener() {
    @Override
    public void valueChanged(ValueChangeEvent ev) {
     if (lock)
      return;
     // Lower y bound; same flow as the upper bound handler.
     setRange(1, 0, ev.getValue());
     updateGUI();
     fireValueChangeEvents();
    }
   });
  }
  return rangeY1UpDownText;
 }

 private UpDownText getRangeX1UpDownText() {
  if (rangeX1UpDownText == null) {
   rangeX1UpDownText = new UpDownText();
   rangeX1UpDownText.addValueChangeListener(new ValueChangeListener() {
    @Override
    public void valueChanged(ValueChangeEvent ev) {
     if (lock)
      return;
     // Lower x bound; stored through setRange, then the controls are refreshed and listeners
     // notified.
     setRange(0, 0, ev.getValue());
     updateGUI();
     fireValueChangeEvents();
    }
   });
  }
  return rangeX1UpDownText;
 }

 private UpDownText getRangeX2UpDownText() {
  if (rangeX2UpDownText == null) {
   rangeX2UpDownText = new UpDownText();
   rangeX2UpDownText.addValueChangeListener(new ValueChangeListener() {
    @Override
    public void valueChanged(ValueChangeEvent ev) {
     if (lock)
      return;
     // Upper x bound; same flow.
     setRange(0, 1, ev.getValue());
     updateGUI();
     fireValueChangeEvents();
    }
   });
  }
  return rangeX2UpDownText;
 }

 private UpDownText getRangeZ1UpDownText() {
  if (rangeZ1UpDownText == null) {
   rangeZ1UpDownText = new UpDownText();
   rangeZ1UpDownText.addValueChangeListener(new ValueChangeListener() {
    @Override
    public void valueChanged(ValueChangeEvent ev) {
     if (lock)
      return;
     // Lower z bound; same flow.
     setRange(2, 0, ev.getValue());
     updateGUI();
     fireValueChangeEvents();
    }
   });
  }
  return rangeZ1UpDownText;
 }

 private UpDownText getRangeZ2UpDownText() {
  if (rangeZ2UpDownText == null) {
   rangeZ2UpDownText = new UpDownText();
   rangeZ2UpDownText.addValueChangeListener(new ValueChangeListener() {
    @Override
    public void valueChanged(ValueChangeEvent ev) {
     if (lock)
      return;
     // Upper z bound; same flow.
     setRange(2, 1, ev.getValue());
     updateGUI();
     fireValueChangeEvents();
    }
   });
  }
  return rangeZ2UpDownText;
 }

 private JPanel getAppearancePanel() {
  if (appearancePanel == null) {
   appearancePanel = new JPanel();
   // Stacked: resolution, color row, draw row, then the shading row.
   appearancePanel.setLayout(new BoxLayout(getAppearancePanel(), BoxLayout.Y_AXIS));
   appearancePanel.setBorder(BorderFactory.createTitledBorder("Appearance"));
   appearancePanel.add(getQualitySliderText(), null);
   appearancePanel.add(getColorPanel(), null);
   appearancePanel.add(getDrawPanel(), null);
   appearancePanel.add(getShadePanel(), null);
  }
  return appearancePanel;
 }

 private JPanel getXPanel() {
  if (xPanel == null) {
   // Row layout: lower bound at column 0, then " <= ", the variable name, " <= ", and the upper
   // bound at column 4, reading as a <= x <= b. The row stays hidden until updateGUI shows it.
   GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
   gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
   gridBagConstraints2.gridy = 0;
   gridBagConstraints2.weightx = 1.0;
   gridBagConstraints2.gridx = 4;
   GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
   gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
   gridBagConstraints11.gridy = 0;
   gridBagConstraints11.weightx = 1.0;
   gridBagConstraints11.gridx = 0;
   GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
   gridBagConstraints10.gridx = 3;
   gridBagConstraints10.gridy = 0;
   GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
   gridBagConstraints7.gridx = 2;
   gridBagConstraints7.gridy = 0;
   GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
   gridBagConstraints5.insets = new Insets(0, 0, 0, 0);
   gridBagConstraints5.gridy = 0;
   gridBagConstraints5.gridx = 1;
   xPanel = new JPanel();
   xPanel.setLayout(new GridBagLayout());
   xPanel.setVisible(false);
   xPanel.add(jLabel10, gridBagConstraints5);
   xPanel.add(xLabel, gridBagConstraints7);
   xPanel.add(jLabel103, gridBagConstraints10);
   xPanel.add(getRangeX1UpDownText(), gridBagConstraints11);
   xPanel.add(getRangeX2UpDownText(), gridBagConstraints2);
  }
  return xPanel;
 }

 private JPanel getYPanel() {
  if (yPanel == null) {
   // Same layout as the x row, with a 2 px bottom inset on the bound fields.
   GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
   gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
   gridBagConstraints3.gridx = 4;
   gridBagConstraints3.gridy = 0;
   gridBagConstraints3.weightx = 1.0;
   gridBagConstraints3.insets = new Insets(0, 0, 2, 0);
   GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
   gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
   gridBagConstraints14.gridx = 0;
   gridBagConstraints14.gridy = 0;
   gridBagConstraints14.weightx = 1.0;
   gridBagConstraints14.insets = new Insets(0, 0, 2, 0);
   GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
   gridBagConstraints15.gridx = 3;
   gridBagConstraints15.gridy = 0;
   GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
   gridBagConstraints8.gridx = 2;
   gridBagConstraints8.gridy = 0;
   GridBagConstraints gridBagConstraints = new GridBagConstraints();
   gridBagConstraints.insets = new Insets(0, 0, 0, 0);
   gridBagConstraints.gridy = 0;
   gridBagConstraints.gridx = 1;
   yPanel = new JPanel();
   yPanel.setLayout(new GridBagLayout());
   yPanel.setVisible(false);
   yPanel.add(jLabel101, gridBagConstraints);
   yPanel.add(yLabel, gridBagConstraints8);
   yPanel.add(jLabel104, gridBagConstraints15);
   yPanel.add(getRangeY1UpDownText(), gridBagConstraints14);
   yPanel.add(getRangeY2UpDownText(), gridBagConstraints3);
  }
  return yPanel;
 }

 private JPanel getZPanel() {
  if (zPanel == null) {
   // Same layout, but the bound fields fill in both directions.
   GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
   gridBagConstraints3.fill = GridBagConstraints.BOTH;
   gridBagConstraints3.gridy = 0;
   gridBagConstraints3.weightx = 1.0;
   gridBagConstraints3.gridx = 4;
   GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
   gridBagConstraints14.fill = GridBagConstraints.BOTH;
   gridBagConstraints14.gridy = 0;
   gridBagConstraints14.weightx = 1.0;
   gridBagConstraints14.gridx = 0;
   GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
   gridBagConstraints15.gridx = 3;
   gridBagConstraints15.gridy = 0;
   GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
   gridBagConstraints8.gridx = 2;
   gridBagConstraints8.gridy = 0;
   GridBagConstraints gridBagConstraints = new GridBagConstraints();
   gridBagConstraints.gridx = 1;
   gridBagConstraints.gridy = 0;
   zPanel = new JPanel();
   zPanel.setLayout(new GridBagLayout());
   zPanel.setVisible(false);
   zPanel.add(jLabel1011, gridBagConstraints);
   zPanel.add(zLabel, gridBagConstraints8);
   zPanel.add(jLabel105, gridBagConstraints15);
   zPanel.add(getRangeZ1UpDownText(), gridBagConstraints14);
   zPanel.add(getRangeZ2UpDownText(), gridBagConstraints3);
  }
  return zPanel;
 }

 private JPanel getTPanel() {
  if (tPanel == null) {
   // Same layout for t. The row is hidden at creation and its bound fields have no listeners.
   GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
   gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
   gridBagConstraints3.gridx = 4;
   gridBagConstraints3.gridy = 0;
   gridBagConstraints3.weightx = 1.0;
   gridBagConstraints3.insets = new Insets(0, 0, 2, 0);
   GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
   gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
   gridBagConstraints14.gridx = 0;
   gridBagConstraints14.gridy = 0;
   gridBagConstraints14.weightx = 1.0;
   gridBagConstraints14.insets = new Insets(0, 0, 2, 0);
   GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
   gridBagConstraints15.gridx = 3;
   gridBagConstraints15.gridy = 0;
   jLabel1041 = new JLabel();
   jLabel1041.setText(" <= ");
   GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
   gridBagConstraints8.gridx = 2;
   gridBagConstraints8.gridy = 0;
   tLabel = new JLabel();
   tLabel.setPreferredSize(new Dimension(12, 16));
   tLabel.setText("t");
   tLabel.setHorizontalAlignment(SwingConstants.CENTER);
   GridBagConstraints gridBagConstraints = new GridBagConstraints();
   gridBagConstraints.insets = new Insets(0, 0, 0, 0);
   gridBagConstraints.gridy = 0;
   gridBagConstraints.gridx = 1;
   jLabel1012 = new JLabel();
   jLabel1012.setText(" <= ");
   tPanel = new JPanel();
   tPanel.setLayout(new GridBagLayout());
   tPanel.setVisible(false);
   tPanel.add(jLabel1012, gridBagConstraints);
   tPanel.add(tLabel, gridBagConstraints8);
   tPanel.add(jLabel1041, gridBagConstraints15);
   tPanel.add(getRangeT1UpDownText(), gridBagConstraints14);
   tPanel.add(getRangeT2UpDownText(), gridBagConstraints3);
  }
  return tPanel;
 }

 private UpDownText getRangeT1UpDownText() {
  if (rangeT1UpDownText == null) {
   rangeT1UpDownText = new UpDownText();
  }
  return rangeT1UpDownText;
 }

 private UpDownText getRangeT2UpDownText() {
  if (rangeT2UpDownText == null) {
   rangeT2UpDownText = new UpDownText();
  }
  return rangeT2UpDownText;
 }

 private JCheckBox getAnimateCheckBox() {
  if (animateCheckBox == null) {
   animateCheckBox = new JCheckBox();
   animateCheckBox.setText("Animate");
   // Hidden at creation.
   animateCheckBox.setVisible(false);
  }
  return animateCheckBox;
 }

 private JRadioButton getDegreeRadioButton() {
  if (degreeRadioButton == null) {
   degreeRadioButton = new JRadioButton();
   degreeRadioButton.setText("Degree");
   // Only this button has a listener, so selecting Radian arrives here as a deselection that turns
   // degree mode off. updateGUI then redisplays angle bounds in the new unit; stored bounds are
   // unchanged and no value-change event is fired.
   degreeRadioButton.setSelected(true);
   degreeRadioButton.addItemListener(new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
     if (lock)
      return;

     drawAtt.setDegree(e.getStateChange() == ItemEvent.SELECTED);
     updateGUI();
    }
   });
  }
  return degreeRadioButton;
 }

 private JRadioButton getRadianRadioButton() {
  if (radianRadioButton == null) {
   radianRadioButton = new JRadioButton();
   radianRadioButton.setText("Radian");
  }
  return radianRadioButton;
 }

 private JCheckBox getUseAxisCheckBox() {
  if (useAxisCheckBox == null) {
   useAxisCheckBox = new JCheckBox();
   useAxisCheckBox.setText("Override Default Range");
   useAxisCheckBox.addItemListener(new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
     if (lock)
      return;

     // Checked means override, stored as useAxis false. The toggle changes which range rows
     // updateGUI shows, and the dialog adjust event is fired before the value-change listeners
     // run.
     drawAtt.setUseAxis(e.getStateChange() != ItemEvent.SELECTED);
     updateGUI();
     fireDialogEvent(ADJUST_EVENT);
     fireValueChangeEvents();
    }
   });
  }
  return useAxisCheckBox;
 }

 private JPanel getRangeControlPanel() {
  if (rangeControlPanel == null) {
   // Left-aligned flow with no gaps. Degree and radian share a local button group, so only one of
   // them can be selected.
   FlowLayout flowLayout = new FlowLayout();
   flowLayout.setHgap(0);
   flowLayout.setAlignment(FlowLayout.LEFT);
   flowLayout.setVgap(0);

   rangeControlPanel = new JPanel();
   rangeControlPanel.setLayout(flowLayout);
   rangeControlPanel.add(getUseAxisCheckBox(), null);
   rangeControlPanel.add(getDegreeRadioButton(), null);
   rangeControlPanel.add(getRadianRadioButton(), null);
   ButtonGroup bg = new ButtonGroup();
   bg.add(degreeRadioButton);
   bg.add(radianRadioButton);
  }
  return rangeControlPanel;
 }

 private PresetPanel getPresetPanel() {
  if (presetPanel == null) {
   presetPanel = new PresetPanel(Presets.getInstance().getDrawAttributes());
   presetPanel.addPropertyChangeListener("value",
     new PropertyChangeListener() {
    @Override
    public void propertyChange(PropertyChangeEvent e) {
     // Reacts to the chooser's value property. "Default" builds fresh attributes that keep the
     // current graph type. A known name loads a clone rather than the stored preset object. Any
     // other name saves a clone of the current settings under that name and writes the presets
     // out.
     if (lock)
      return;

     String value = (String)e.getNewValue();
     if (value != null) {
      Hashtable<String, DrawAttributes> drawAtts = Presets.getInstance().getDrawAttributes();
      boolean defaultValue = value.equals("Default");

      if (defaultValue || drawAtts.containsKey(value)) {
       if (defaultValue) {
        DrawAttributes newDef = new DrawAttributes();
        newDef.setGraphType(drawAtt.getGraphType());
        drawAtt = newDef;
       }
       else
        drawAtt = drawAtts.get(value).clone();

       // The new object is attached to the current graph and to this panel; listeners are then
       // told without clearing the preset selection just made.
       GraphManager.getInstance().getCurrentGraph().setDrawAtt(drawAtt);

       setDrawAttributes(drawAtt);
       fireValueChangeEvents(true /* finalized */, false /* deselect preset */);
      }
      else {
       drawAtts.put(value, drawAtt.clone());
       Presets.save();
      }
     }
    }
   });
  }
  return presetPanel;
 }

 private JSlider getTransparencySlider() {
  if (transparencySlider == null) {
   transparencySlider = new JSlider();
   transparencySlider.setToolTipText("Transparency");
   transparencySlider.setSnapToTicks(true);
   adjustDefaultSliderWidth(transparencySlider);
   transparencySlider.addChangeListener(new ChangeListener() {
    @Override
    public void stateChanged(ChangeEvent e) {
     if (lock)
      return;

     // The 0 to 100 slider maps inverted onto transparency: 70 gives 1 - 0.7 = 0.3. Only the scene
     // is re-rendered; value-change listeners are not told.
     drawAtt.setTransparency(1 - transparencySlider.getValue() / 100f);
     Sheet.render();
    }
   });
  }
  return transparencySlider;
 }

 private void adjustDefaultSliderWidth(JSlider slider) {
  // Sets the preferred width to 10 px, then replaces the preferred size with the maximum size the
  // slider reports after that.
  slider.setPreferredSize(new Dimension(10, slider.getPreferredSize().height));
  slider.setPreferredSize(slider.getMaximumSize());
 }

 private JPanel getShadePanel() {
  if (shadePanel == null) {
   shadePanel = new JPanel();
   // Row: shiny checkbox and slider, then transparent checkbox and slider.
   shadePanel.setLayout(new BoxLayout(getShadePanel(), BoxLayout.X_AXIS));
   shadePanel.add(getShadeCheckBox(), null);
   shadePanel.add(getShininessSlider(), null);
   shadePanel.add(getTransparentCheckBox(), null);
   shadePanel.add(getTransparencySlider(), null);
  }
  return shadePanel;
 }

 private JCheckBox getShadeCheckBox() {
  if (shadeCheckBox == null) {
   shadeCheckBox = new JCheckBox();
   shadeCheckBox.setText("Shiny");
   shadeCheckBox.setToolTipText("Enable lighting and shadow effects for better visualizations of 3D graphs.");
   shadeCheckBox.setSelected(true);
   shadeCheckBox.addItemListener(new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
     if (lock)
      return;

     // Shading enables its slider and only re-renders the scene.
     boolean shade = e.getStateChange() == ItemEvent.SELECTED;

     shininessSlider.setEnabled(shade);
     drawAtt.setShade(shade);
     Sheet.render();
    }
   });
  }
  return shadeCheckBox;
 }

 private JSlider getShininessSlider() {
  if (shininessSlider == null) {
   shininessSlider = new JSlider();
   shininessSlider.setToolTipText("Shininess");
   shininessSlider.setSnapToTicks(true);
   adjustDefaultSliderWidth(shininessSlider);
   shininessSlider.addChangeListener(new ChangeListener() {
    @Override
    public void stateChanged(ChangeEvent e) {
     if (lock)
      return;

     // A slider value of 50 gives a shininess of 0.5; only the scene is re-rendered.
     drawAtt.setShininess(shininessSlider.getValue() / 100f);
     Sheet.render();
    }
   });
  }
  return shininessSlider;
 }

 private JCheckBox getTransparentCheckBox() {
  if (transparentCheckBox == null) {
   transparentCheckBox = new JCheckBox();
   transparentCheckBox.setText("Transparent");
   transparentCheckBox.setSelected(true);
   transparentCheckBox.addItemListener(new ItemListener() {
    @Override
    public void itemStateChanged(ItemEvent e) {
     if (lock)
      return;

     // Unlike shading, turning transparency on or off goes through the value-change listeners.
     boolean transparent = e.getStateChange() == ItemEvent.SELECTED;

     transparencySlider.setEnabled(transparent);
     drawAtt.setTransparent(transparent);
     fireValueChangeEvents();
    }
   });
  }
  return transparentCheckBox;
 }

 private JSlider getThicknessSlider() {
  if (thicknessSlider == null) {
   thicknessSlider = new JSlider();
   // Range 1 to 10 in whole steps. The initial value is set before the listener is added, so it
   // does not reach drawAtt. Tick marks are painted except on Linux.
   thicknessSlider.setMaximum(10);
   thicknessSlider.setMinimum(1);
   thicknessSlider.setMinorTickSpacing(1);
   thicknessSlider.setPaintTicks(!License.isLinuxOS());
   thicknessSlider.setSnapToTicks(true);
   thicknessSlider.setValue(1);
   adjustDefaultSliderWidth(thicknessSlider);
   thicknessSlider.addChangeListener(new ChangeListener() {

    @Override
    public void stateChanged(ChangeEvent e) {
     // Thickness is stored even while locked, so updateGUI's setValue writes back the same value.
     // Non-table graphs re-render on every change, including while the slider is dragged.
     drawAtt.setThickness(thicknessSlider.getValue());

     if (lock)
      return;

     if (!drawAtt.isTable()) {
      Sheet.render();
     }
     else {
      // Tables only update once the slider stops moving
      if (!thicknessSlider.getValueIsAdjusting())
       fireValueChangeEvents();
     }
    }
   });
  }
  return thicknessSlider;
 }

 private ColorBox getLineColorPanel() {
  if (lineColorPanel == null) {
   lineColorPanel = new ColorBox();
   lineColorPanel.setToolTipText("Line Color");
   lineColorPanel.setVisible(false);
   lineColorPanel.addMouseListener(new MouseAdapter() {
    @Override
    public void mousePressed(MouseEvent e) {
     // No lock or enabled check here: each press stores the box color as the line color and
     // re-renders.
     drawAtt.setColorLine(new Color3f(lineColorPanel.getColor()));
     Sheet.render();
    }
   });
  }
  return lineColorPanel;
 }

 private JButton getColorSwitchButton() {
  if (colorSwitchButton == null) {
   // Two-way arrow glyph. Windows gets its own font and a small bottom margin.
   colorSwitchButton = new JButton("\u2194");
   if (License.isWinOS()) {
    colorSwitchButton.setMargin(new Insets(0, 0, 2, 0));
    colorSwitchButton.setFont(new Font("Dialog", Font.PLAIN, 12));
   }
   else
    colorSwitchButton.setMargin(new Insets(0, 0, 0, 0));

   // Fixing the minimum, preferred and maximum sizes keeps the button exactly as large as the
   // start color box.
   colorSwitchButton.setPreferredSize(getFromColorPanel().getPreferredSize());
   colorSwitchButton.setMaximumSize(colorSwitchButton.getPreferredSize());
   colorSwitchButton.setMinimumSize(colorSwitchButton.getPreferredSize());
   colorSwitchButton.addActionListener(new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
     // Swaps the start and end colors, repaints both boxes directly instead of running a full
     // updateGUI, and notifies listeners.
     Color3f tmp = drawAtt.getColorFrom();
     drawAtt.setColorFrom(drawAtt.getColorTo());
     drawAtt.setColorTo(tmp);

     Color3f color = drawAtt.getColorFrom();
     fromColorPanel.setBackground(new Color(color.x, color.y, color.z));

     color = drawAtt.getColorTo();
     toColorPanel.setBackground(new Color(color.x, color.y, color.z));

     fireValueChangeEvents();
    }
   });
  }
  return colorSwitchButton;
 }

 private JComboBox<String> graphComboBox1;

 public JComboBox<String> getGraphComboBox1() {
  if (graphComboBox1 == null) {
   graphComboBox1 = new JComboBox<String>();

   // Graph kind: 2D, 3D, 4D, Variable or None, matched by text in the listener and in updateGUI.
   graphComboBox1.setModel(new DefaultComboBoxModel<String>(new String[] {
     "2D", "3D", "4D", "Variable", "None" }));

   graphComboBox1.addActionListener(new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
     if (lock)
      return;

     // Switching into 2D from another kind clears the current graph. Coming from a kind where
     // isGraph is false turns auto off, and then the defaults for the new kind are applied.
     if (graphComboBox1.getSelectedItem().equals("2D")) {
      if (!drawAtt.is2D())
       GraphManager.getInstance().getCurrentGraph().clear();

      if (!drawAtt.isGraph())
       drawAtt.setAuto(false);

      drawAtt.setGraphType(DrawAttributes.GRAPH_2D);

      drawAtt.applyGraphDefaults();
     }
     else if (graphComboBox1.getSelectedItem().equals("3D")) {
      if (!drawAtt.isGraph())
       drawAtt.setAuto(false);

      drawAtt.setGraphType(DrawAttributes.GRAPH_3D);

      drawAtt.applyGraphDefaults();
     }
     else if (graphComboBox1.getSelectedItem().equals("4D")) {
      // 4D selects Table in the type combo. The lock is not held here, so that combo's listener
      // runs at once, switching to a table plot and notifying listeners, before this handler
      // refreshes and notifies again.
      drawAtt.setAuto(false);
      drawAtt.setGraphType(DrawAttributes.GRAPH_4D);

      getGraphComboBox3().setSelectedItem("Table");
     }
     else if (graphComboBox1.getSelectedItem().equals("Variable")) {
      // Variable and None only set the kind and turn auto off.
      drawAtt.setAuto(false);
      drawAtt.setGraphType(DrawAttributes.GRAPH_SLIDER);
     }
     else if (graphComboBox1.getSelectedItem().equals("None")) {
      drawAtt.setAuto(false);
      drawAtt.setGraphType(DrawAttributes.GRAPH_NONE);
     }

     updateGUI();
     fireValueChangeEvents();
    }
   });
  }
  return graphComboBox1;
 }

 private JComboBox<String> graphComboBox2;

 private JComboBox<String> getGraphComboBox2() {
  if (graphComboBox2 == null) {
   graphComboBox2 = new JComboBox<String>();

   graphComboBox2.setModel(new DefaultComboBoxModel<String>(new String[] {
     "Cartesian", "Cylindrical", "Spherical" }));

   graphComboBox2.addActionListener(new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
     if (lock)
      return;

     // Polar is offered only for 2D; Cylindrical and Spherical also set the 3D polar system. Any
     // coordinate choice turns off implicit and auto.
     if (graphComboBox2.getSelectedItem().equals("Cartesian"))
      drawAtt.setCoordinates(DrawAttributes.COORD_CARTESIAN);
     else if (graphComboBox2.getSelectedItem().equals("Polar"))
      drawAtt.setCoordinates(DrawAttributes.COORD_POLAR);
     else if (graphComboBox2.getSelectedItem().equals("Cylindrical")) {
      drawAtt.setCoordinates(DrawAttributes.COORD_POLAR);
      drawAtt.setPolar3D(DrawAttributes.POLAR_CYLINDRICAL);
     }
     else if (graphComboBox2.getSelectedItem().equals("Spherical")) {
      drawAtt.setCoordinates(DrawAttributes.COORD_POLAR);
      drawAtt.setPolar3D(DrawAttributes.POLAR_SPHERICAL);
     }

     drawAtt.setImplicit(false);
     drawAtt.setAuto(false);

     updateGUI();
     fireValueChangeEvents();
    }
   });
  }
  return graphComboBox2;
 }

 private JComboBox<String> graphComboBox3;

 public JComboBox<String> getGraphComboBox3() {
  if (graphComboBox3 == null) {
   graphComboBox3 = new JComboBox<String>();

   graphComboBox3.setModel(new DefaultComboBoxModel<String>(new String[] {
     "Regular", "Implicit", "Parametric", "Table" }));

   graphComboBox3.addActionListener(new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
     if (lock)
      return;

     drawAtt.setAuto(false);

     // Index 1 sets implicit and index 2 sets parametric; any other index clears both.
     drawAtt.setImplicit(graphComboBox3.getSelectedIndex() == 1);
     drawAtt.setParametric(graphComboBox3.getSelectedIndex() == 2);

     // Table
     final boolean table = graphComboBox3.getSelectedIndex() == 3;
     // The table branch below runs only when the table flag actually flips.
     boolean change = table != drawAtt.isTable();

     drawAtt.setTable(table);

     if (change) {
      if (table) { 
       // Save the previous plot settings so they can be restored
       // when switching back from a table plot.
       prevDrawStyle = getDrawComboBox().getSelectedIndex();
       prevDrawThickness = getThicknessSlider().getValue();
       prevDrawClip = getClipCheckBox().isSelected();
       
       // Table plots start as unclipped points with thickness 6.
       drawAtt.setClip(false);
       drawAtt.setDrawStyle(DrawAttributes.DRAW_POINTS);
       drawAtt.setThickness(6);
      }
      else {
       // Leaving a table restores the saved values; after setDrawAttributes these are surface, 0
       // and clipped.
       drawAtt.setClip(prevDrawClip);
       drawAtt.setDrawStyle(prevDrawStyle);
       drawAtt.setThickness(prevDrawThickness);
      }

      // The graph's table name is refreshed in either direction of the change.
      GraphManager.getInstance().getCurrentGraph().updateTableName();
     }

     updateGUI();
     fireValueChangeEvents();
    }
   });
  }
  return graphComboBox3;
 }

 private JPanel panel;

 private JPanel getPanel() {
  if (panel == null) {
   panel = new JPanel();
   panel.setBorder(BorderFactory.createTitledBorder("Graph"));
   // The Graph box holds the kind, coordinate and type combos, spread out by glue.
   panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
   panel.add(getGraphComboBox1());
   Component horizontalGlue = Box.createHorizontalGlue();
   panel.add(horizontalGlue);
   panel.add(getGraphComboBox2());
   Component horizontalGlue2 = Box.createHorizontalGlue();
   panel.add(horizontalGlue2);
   panel.add(getGraphComboBox3());
  }
  return panel;
 }
 
 private void updateColorGradualGUI() {
  // Gradient axis controls are enabled in every mode except single, and never for 4D; Z also needs
  // a graph that is not 2D. The swap button and end box appear only in double mode.
  boolean enable = colorComboBox.getSelectedIndex() != 0 && !drawAtt.is4D();
  
  jLabel6.setEnabled(enable);
  xAxisRadioButton.setEnabled(enable);
  yAxisRadioButton.setEnabled(enable);
  zAxisRadioButton.setEnabled(!drawAtt.is2D() && enable);
  colorSwitchButton.setVisible(drawAtt.isColorDouble());
  
  toColorPanel.setColor(drawAtt.getColorTo());
  toColorPanel.setVisible(drawAtt.isColorDouble());
  
  // In multi mode the start box is disabled and shows the gradient list; its mouse handler opens
  // the dialog before it checks the enabled state.
  fromColorPanel.setEnabled(!drawAtt.isColorMulti());
  
  if (drawAtt.isColorSingle() || drawAtt.isColorDouble()) {
   fromColorPanel.setPreferredSize(toColorPanel.getPreferredSize());
   fromColorPanel.setColorGradients(null);
   // None and variable graphs show no color in the start box.
   fromColorPanel.setColor((drawAtt.isNone() || drawAtt.isSlider()) ? null : drawAtt.getColorFrom());
  }
  else { // multi coloring
   // Multi mode widens the start box to cover both boxes and the swap button: with a 20 px end box
   // and a 20 px button, it becomes 60 px wide.
   fromColorPanel.setPreferredSize(new Dimension(toColorPanel.getPreferredSize().width * 2 +
     colorSwitchButton.getPreferredSize().width, toColorPanel.getPreferredSize().height));
   fromColorPanel.setColorGradients(drawAtt.getColorGradiens());
  }
  
  // Marks the box for relayout after its preferred size changed.
  fromColorPanel.invalidate();
 }
}
