/*
 * Edits one AxisAttributes object and pushes every change to the current sheet: the axis range,
 * axis lengths, divisions, axis labels, font size, background color, and which axes are drawn
 * along with their appearance. Most widget listeners write their new value into axisAtt and then
 * call commit(), which clears the preset selection and redraws the sheet through MainPanel.
 * updateGUI() runs the other way and copies axisAtt into the widgets. It sets the shared lock flag
 * first, so the value listeners that check the flag return early instead of writing back and
 * redrawing. The constructor builds every widget through lazy getters, and updateGUI() needs that,
 * because it reads the widget fields directly. The preset panel can swap axisAtt for a copy of a
 * stored preset or a fresh default, or save the current attributes under a new name.
 */
package soltevan.grapher.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.vecmath.Color3f;

import soltevan.calculator.gui.UpDownText;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.gui.event.ValueChangeEvent;
import soltevan.calculator.gui.event.ValueChangeListener;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.Axis2D;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Presets;

/**
 * Two-tab panel. One tab holds the range, length, division and label fields. The other holds the
 * background color, the axis-kind selectors, the font size, and one or two appearance panels for
 * the selected axes.
 */
public class AxisSetup extends JPanel {

    /**
     * Attributes being edited. After a preset load the same object is also handed to the current
     * sheet's axis, so later edits change that sheet directly. It starts from
     * AxisAttributes(true), the same constructor the Default preset calls with the sheet's is3D()
     * result.
     */
    private AxisAttributes axisAtt = new AxisAttributes(true);

    /**
     * True while code is writing model values into widgets, that is, inside updateGUI and the
     * division radio-button listeners. Value listeners check it so that those writes are not taken
     * as user edits. updateGUI also checks it, which stops nested calls.
     */
    boolean lock = false;

    /**
     * Number of axis kinds (0 to 2) the appearance area was last built for. The value -1 matches
     * no real count, so it forces the next updateGUI to rebuild that area.
     */
    private int currentTabCount = -1;
    /**
     * Whether the appearance area and the axis selectors were last laid out for a 2D axis. A
     * change in this value, like a change in the tab count, triggers a rebuild.
     */
    private boolean currentlyMode2D = false;

    private static final long serialVersionUID = 1L;

    private JPanel jPanel = null;

    private JPanel jPanel1 = null;

    private JTabbedPane jTabbedPane = null;

    private JPanel jPanel2 = null;

    private JLabel jLabel1 = null;

    private JLabel jLabel2 = null;

    private JLabel zLabel = null;

    private UpDownText fromX = null;

    private UpDownText fromY = null;

    private UpDownText fromZ = null;

    private UpDownText toX = null;

    private UpDownText toY = null;

    private UpDownText toZ = null;

    private JPanel jPanel4 = null;

    private ColorBox bkBox = null;

    private JLabel jLabel6 = null;

    private JCheckBox axisSurroundCheckBox = null;

    private JCheckBox axisCenterCheckBox = null;

    private JPanel axisCheckPanel = null;

    private JTabbedPane axisTabbedPane = null;

    private JRadioButton surroundRadioButton = null;

    private JRadioButton centerRadioButton = null;

    /**
     * A zero-by-zero size that is reported while the panel is hidden.
     */
    private final Dimension dimension = new Dimension();

    /**
     * Appearance editors used when both axis kinds are on. They are shown as the two tabs of
     * axisTabbedPane.
     */
    private AxisAppearPanel surroundAxisAppearPanel = null;

    private AxisAppearPanel centerAxisAppearPanel = null;

    private JPanel appearHolderPanel = null;

    /**
     * Single appearance editor used when exactly one axis kind is on. appearHolderPanel shows
     * either this panel or axisTabbedPane.
     */
    private AxisAppearPanel axisAppearPanel = null;

    private PresetPanel presetPanel = null;

    private JPanel panel;

    private JPanel panel_1;

    private UpDownText xLength;

    private UpDownText yLength;

    private UpDownText zLength;

    private JPanel panel_2;

    private JRadioButton totalDivisions;

    private JRadioButton eachDivision;

    private UpDownText xDiv;

    private UpDownText yDiv;

    private UpDownText zDiv;

    private JLabel label_1;

    private JLabel label_2;

    private JLabel zDivLabel;

    private JLabel label;

    private JLabel label_4;

    private JLabel zLengthLabel;

    private JPanel panel_3;

    private JLabel lblX;

    private JTextField txtX;

    private JLabel lblY;

    private JTextField txtY;

    private JLabel lblZ;

    private JTextField txtZ;

    private JPanel panel_4;

    private JLabel lblFontSize;

    private JComboBox<String> fontSizeComboBox;

    /**
     * This is the default constructor
     */
    public AxisSetup() {
        super();
        // Builds the whole widget tree once. updateGUI and the listeners read the widget fields
        // directly, so those fields must be non-null before either runs.
        initialize();
    }

    /**
     * This method initializes this
     * 
     */
    private void initialize() {
        this.setLayout(new BorderLayout());
        // The preset chooser sits in the north strip, right-aligned, above the tabs.
        this.add(getJPanel(), BorderLayout.NORTH);
        this.add(getJPanel1(), BorderLayout.CENTER);

    }

    /**
     * While hidden, the panel reports a zero size so that the container holding it, such as the
     * dialog split pane reset in setAxisAttributes, gives it no room. Once visible, it reports the
     * normal layout size.
     */
    @Override
    public Dimension getPreferredSize() {
        return isVisible() ? super.getPreferredSize() : dimension;
    }

    @Override
    public Dimension getMinimumSize() {
        return isVisible() ? super.getMinimumSize() : dimension;
    }

    /**
     * This method initializes jPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel() {
        // The same lazy pattern is used by every getter below: the widget is built on the first
        // call and the cached instance is returned after that. A getter that calls another getter
        // also makes sure its child exists.
        if (jPanel == null) {
            jPanel = new JPanel();
            jPanel.setLayout(new BorderLayout());
            jPanel.add(getPresetPanel(), BorderLayout.EAST);
        }
        return jPanel;
    }

    /**
     * This method initializes jPanel1
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel1() {
        if (jPanel1 == null) {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.gridheight = 1;
            gridBagConstraints.gridx = 0;
            jPanel1 = new JPanel();
            jPanel1.setLayout(new GridBagLayout());
            jPanel1.add(getJTabbedPane(), gridBagConstraints);
        }
        return jPanel1;
    }

    /**
     * This method initializes jTabbedPane
     * 
     * @return javax.swing.JTabbedPane
     */
    public JTabbedPane getJTabbedPane() {
        // Outer tabs: the first holds the numeric settings and the second holds color and
        // appearance.
        if (jTabbedPane == null) {
            jTabbedPane = new JTabbedPane();
            jTabbedPane.addTab("Axis Range", null, getJPanel2(), null);
            jTabbedPane.addTab("Axis Color & Appearance", null, getJPanel4(), null);
            // Switching tabs re-syncs the widgets without deselecting the preset. Because redraw
            // is false, updateGUI only calls GraphRenderer.refresh and does not do a full sheet
            // draw.
            jTabbedPane.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    updateGUI(false, false);
                }
            });
        }
        return jTabbedPane;
    }

    /**
     * This method initializes jPanel2
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel2() {
        if (jPanel2 == null) {
            jPanel2 = new JPanel();
            GridBagLayout gridBagLayout = new GridBagLayout();
            // Only the middle row (the Divisions box) takes extra height. Only the first column
            // (the Range box) takes extra width at the grid level; the Axis Length box relies on
            // its own weightx of 0.5.
            gridBagLayout.rowWeights = new double[] { 0.0, 1.0, 0.0 };
            gridBagLayout.columnWeights = new double[] { 1.0, 0.0 };
            jPanel2.setLayout(gridBagLayout);
            GridBagConstraints gbc_panel = new GridBagConstraints();
            gbc_panel.weightx = 1.0;
            gbc_panel.insets = new Insets(0, 0, 5, 5);
            gbc_panel.fill = GridBagConstraints.BOTH;
            gbc_panel.gridx = 0;
            gbc_panel.gridy = 0;
            jPanel2.add(getPanel(), gbc_panel);
            GridBagConstraints gbc_panel_1 = new GridBagConstraints();
            gbc_panel_1.weightx = 0.5;
            gbc_panel_1.insets = new Insets(0, 0, 5, 0);
            gbc_panel_1.fill = GridBagConstraints.BOTH;
            gbc_panel_1.gridx = 1;
            gbc_panel_1.gridy = 0;
            jPanel2.add(getPanel_1(), gbc_panel_1);
            GridBagConstraints gbc_panel_2 = new GridBagConstraints();
            gbc_panel_2.gridwidth = 2;
            gbc_panel_2.fill = GridBagConstraints.BOTH;
            gbc_panel_2.gridx = 0;
            gbc_panel_2.gridy = 1;
            jPanel2.add(getPanel_2(), gbc_panel_2);
            GridBagConstraints gbc_panel_3 = new GridBagConstraints();
            gbc_panel_3.gridwidth = 2;
            gbc_panel_3.insets = new Insets(0, 0, 5, 5);
            gbc_panel_3.fill = GridBagConstraints.BOTH;
            gbc_panel_3.gridx = 0;
            gbc_panel_3.gridy = 2;
            jPanel2.add(getPanel_3(), gbc_panel_3);
        }
        return jPanel2;
    }

    /**
     * This method initializes fromX
     * 
     * @return soltevan.calculator.gui.UpDownText
     */
    private UpDownText getFromX() {
        // Range start for the first axis (index 0). The Y and Z getters below follow the same
        // pattern with indices 1 and 2.
        if (fromX == null) {
            fromX = new UpDownText();
            // Seeds the field from the attributes that exist at build time. updateGUI later
            // overwrites it whenever axisAtt changes.
            fromX.setValue(axisAtt.getFromX());

            fromX.addValueChangeListener(new ValueChangeListener() {

                public void valueChanged(ValueChangeEvent e) {
                    // Skips values that updateGUI writes into the field, so a refresh does not
                    // trigger another commit and redraw.
                    if (lock) return;

                    // Stores the new start first, then keeps the range non-empty by moving the end
                    // one unit past the start. For example, with the end at 3, typing a start of 5
                    // sets the end field to 6. If the end field then reports its own change, its
                    // listener sees 6 > 5 and adjusts nothing.
                    axisAtt.setFrom(0, e.getValue(), true, true);
                    if (e.getValue().compareTo(axisAtt.getTo(0)) >= 0) {
                        getToX().setValue(e.getValue().add(BigDecimal.ONE));
                    }
                    commit();
                }
            });

        }
        return fromX;
    }

    /**
     * This method initializes fromY
     * 
     * @return soltevan.calculator.gui.UpDownText
     */
    private UpDownText getFromY() {
        // Y range start (axis index 1). It follows the same rule as fromX and pushes toY to start
        // + 1 when the start reaches or passes the end.
        if (fromY == null) {
            fromY = new UpDownText();
            fromY.setValue(axisAtt.getFromY());

            fromY.addValueChangeListener(new ValueChangeListener() {

                public void valueChanged(ValueChangeEvent e) {
                    if (lock) return;
                    axisAtt.setFrom(1, e.getValue(), true, true);
                    if (e.getValue().compareTo(axisAtt.getTo(1)) >= 0) {
                        getToY().setValue(e.getValue().add(BigDecimal.ONE));
                    }
                    commit();
                }
            });

        }
        return fromY;
    }

    /**
     * This method initializes fromZ
     * 
     * @return soltevan.calculator.gui.UpDownText
     */
    private UpDownText getFromZ() {
        // Z range start (axis index 2). updateGUI hides this field when the current sheet's axis
        // is an Axis2D.
        if (fromZ == null) {
            fromZ = new UpDownText();
            fromZ.setValue(axisAtt.getFromZ());

            fromZ.addValueChangeListener(new ValueChangeListener() {

                public void valueChanged(ValueChangeEvent e) {
                    if (lock) return;
                    axisAtt.setFrom(2, e.getValue(), true, true);
                    if (e.getValue().compareTo(axisAtt.getTo(2)) >= 0) {
                        getToZ().setValue(e.getValue().add(BigDecimal.ONE));
                    }
                    commit();
                }
            });

        }
        return fromZ;
    }

    /**
     * This method initializes toX
     * 
     * @return soltevan.calculator.gui.UpDownText
     */
    private UpDownText getToX() {
        // Range end for axis index 0. It mirrors the start fields: an end at or below the start
        // pulls the start down to end − 1.
        if (toX == null) {
            toX = new UpDownText();
            toX.setValue(axisAtt.getToX());

            toX.addValueChangeListener(new ValueChangeListener() {

                public void valueChanged(ValueChangeEvent e) {
                    if (lock) return;
                    axisAtt.setTo(0, e.getValue(), true, true);
                    // An equal value also counts. For example, with the start at 2, an end of 2
                    // moves the start to 1, so the range never has zero width.
                    if (e.getValue().compareTo(axisAtt.getFrom(0)) <= 0) {
                        getFromX().setValue(e.getValue().subtract(BigDecimal.ONE));
                    }
                    commit();
                }
            });

        }
        return toX;
    }

    /**
     * This method initializes toY
     * 
     * @return soltevan.calculator.gui.UpDownText
     */
    private UpDownText getToY() {
        if (toY == null) {
            toY = new UpDownText();
            toY.setValue(axisAtt.getToY());

            toY.addValueChangeListener(new ValueChangeListener() {

                public void valueChanged(ValueChangeEvent e) {
                    if (lock) return;
                    axisAtt.setTo(1, e.getValue(), true, true);
                    if (e.getValue().compareTo(axisAtt.getFrom(1)) <= 0) {
                        getFromY().setValue(e.getValue().subtract(BigDecimal.ONE));
                    }
                    commit();
                }
            });

        }
        return toY;
    }

    /**
     * This method initializes toZ
     * 
     * @return soltevan.calculator.gui.UpDownText
     */
    private UpDownText getToZ() {
        if (toZ == null) {
            toZ = new UpDownText();
            toZ.setValue(axisAtt.getToZ());

            toZ.addValueChangeListener(new ValueChangeListener() {

                public void valueChanged(ValueChangeEvent e) {
                    if (lock) return;
                    axisAtt.setTo(2, e.getValue(), true, true);
                    if (e.getValue().compareTo(axisAtt.getFrom(2)) <= 0) {
                        getFromZ().setValue(e.getValue().subtract(BigDecimal.ONE));
                    }
                    commit();
                }
            });

        }
        return toZ;
    }

    /**
     * Returns the live object, not a copy, so the caller sees later edits made in this panel.
     */
    public AxisAttributes getAxisAttributes() {
        return axisAtt;
    }

    /**
     * Swaps in another attributes object and rebuilds the widgets from it. Callers pass the object
     * itself, and this panel edits that object from then on.
     */
    public void setAxisAttributes(AxisAttributes axisAtt) {
        this.axisAtt = axisAtt;
        // The new attributes come from outside the preset list, so no preset should appear
        // selected.
        presetPanel.deselect();
        // Forces updateGUI to rebuild the appearance area, because the new object may enable
        // different axis kinds even when the count is the same.
        currentTabCount = -1;
        // Copies the values into the widgets and only refreshes the renderer. The redraw flag is
        // false, so no sheet draw event is sent.
        updateGUI(false, true);
        // The shown widgets may change height (for example, when the z rows appear or disappear),
        // so the split pane is told to re-read the preferred sizes while the panel is on screen.
        if (isVisible()) MainPanel.getInstance().getDialogSplitPane().resetToPreferredSizes();
    }

    /**
     * Shared by the value listeners after each user edit. Once a value has been edited by hand,
     * the attributes no longer match the chosen preset, so the selection is cleared before the
     * redraw.
     */
    void commit() {

        presetPanel.deselect();
        MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
    }

    void updateGUI() {
        updateGUI(true, true);
    }

    /**
     * Copies axisAtt into every widget. The redraw argument chooses between a full sheet draw and
     * GraphRenderer.refresh(), and the deselect argument clears the preset selection first. A call
     * made while lock is already set does nothing, which stops the listeners it triggers from
     * re-entering.
     */
    void updateGUI(boolean redraw, boolean deselect) {
        if (lock) return;
        lock = true;

        // False when called from the preset listener (the chosen preset should stay highlighted)
        // and from a tab switch.
        if (deselect) presetPanel.deselect();

        // Number of axis kinds switched on, from 0 to 2. It decides whether the appearance area
        // shows nothing, one editor, or the two-tab editor.
        int tabCount = 0;
        if (axisAtt.isSurroundAxis()) tabCount++;
        if (axisAtt.isCenterAxis()) tabCount++;

        // The mode follows the current sheet's axis class, not axisAtt, so the panel matches
        // whatever sheet is active.
        boolean is2D = GraphManager.getInstance().getCurrentSheet().getAxis() instanceof Axis2D;

        // Every z-related widget (range, length, divisions and label) is hidden for a 2D axis.
        fromZ.setVisible(!is2D);
        zLabel.setVisible(!is2D);
        toZ.setVisible(!is2D);
        zLength.setVisible(!is2D);
        zLengthLabel.setVisible(!is2D);
        zDiv.setVisible(!is2D);
        zDivLabel.setVisible(!is2D);
        lblZ.setVisible(!is2D);
        txtZ.setVisible(!is2D);

        // 2D mode uses the grouped radio buttons, where only one button can be on; 3D mode uses
        // independent checkboxes. These buttons' item listeners do not check lock. If a selection
        // changes here, they still run and write the selection into axisAtt, and only their nested
        // updateGUI calls return early.
        if (is2D) {
            centerRadioButton.setSelected(axisAtt.isCenterAxis());
            surroundRadioButton.setSelected(axisAtt.isSurroundAxis());
        }
        else {
            axisCenterCheckBox.setSelected(axisAtt.isCenterAxis());
            axisSurroundCheckBox.setSelected(axisAtt.isSurroundAxis());
        }
        // The appearance area is rebuilt only when the axis-kind count or the 2D/3D mode has
        // changed since the last build. Otherwise the existing editors stay in place.
        if (tabCount != currentTabCount || is2D != currentlyMode2D) {
            currentTabCount = tabCount;
            currentlyMode2D = is2D;
            // When tabCount is 0, the holder is left empty, so no appearance editor is shown.
            appearHolderPanel.removeAll();
            // With one kind on, a 2D axis always edits the center appearance. A 3D axis edits the
            // center appearance if center is on and the surround appearance otherwise. !is2D is
            // passed as the second argument.
            if (tabCount == 1) {
                appearHolderPanel.add(getAxisAppearPanel(), BorderLayout.CENTER);
                getAxisAppearPanel().setAxisAppearance(
                    is2D || axisAtt.isCenterAxis() ? axisAtt.getCenterAxisAppearance()
                            : axisAtt.getSurroundAxisAppearance(), !is2D);

            }
            else if (tabCount == 2) {
                // With both kinds on, each tab's editor is loaded with its own appearance object.
                appearHolderPanel.add(getAxisTabbedPane(), BorderLayout.CENTER);
                getSurroundAxisAppearPanel().setAxisAppearance(axisAtt.getSurroundAxisAppearance(), !is2D);
                getCenterAxisAppearPanel().setAxisAppearance(axisAtt.getCenterAxisAppearance(), !is2D);
            }

            // Refreshes the holder after its children were removed and replaced.
            appearHolderPanel.updateUI();
            // Selector visibility is swapped only on a rebuild, which also runs whenever the 2D/3D
            // mode changes, so the correct set of selectors is always showing.
            if (is2D) {
                axisCenterCheckBox.setVisible(false);
                axisSurroundCheckBox.setVisible(false);
                centerRadioButton.setVisible(true);
                surroundRadioButton.setVisible(true);
            }
            else {
                axisCenterCheckBox.setVisible(true);
                axisSurroundCheckBox.setVisible(true);
                centerRadioButton.setVisible(false);
                surroundRadioButton.setVisible(false);
            }
        }

        // The range, length, division and label fields below are rewritten on every call, even
        // without a rebuild. Their listeners see lock set and ignore these writes.
        fromX.setValue(axisAtt.getFromX());
        fromY.setValue(axisAtt.getFromY());
        fromZ.setValue(axisAtt.getFromZ());

        toX.setValue(axisAtt.getToX());
        toY.setValue(axisAtt.getToY());
        toZ.setValue(axisAtt.getToZ());

        xLength.setValue(axisAtt.getAxisLengthX());
        yLength.setValue(axisAtt.getAxisLengthY());
        zLength.setValue(axisAtt.getAxisLengthZ());

        // The division fields show what the selected radio button edits: totals or unit sizes.
        xDiv.setValue(totalDivisions.isSelected() ? axisAtt.getTotalDivisionsX() : axisAtt.getUnitX());
        yDiv.setValue(totalDivisions.isSelected() ? axisAtt.getTotalDivisionsY() : axisAtt.getUnitY());
        zDiv.setValue(totalDivisions.isSelected() ? axisAtt.getTotalDivisionsZ() : axisAtt.getUnitZ());

        // The background is stored as float RGB components and converted to an AWT Color for the
        // swatch.
        Color3f color3 = axisAtt.getBackgroundColor();
        Color color = new Color(color3.x, color3.y, color3.z);
        bkBox.setBackground(color);

        txtX.setText(axisAtt.getLabelX());
        txtY.setText(axisAtt.getLabelY());
        txtZ.setText(axisAtt.getLabelZ());

        // Font sizes 1 to 3 map to combo indices 0 to 2 (small, medium, large);
        // getFontSizeComboBox maps them back by adding one.
        fontSizeComboBox.setSelectedIndex(axisAtt.getFontSize() - 1);

        // A redraw passes EVENT_SHEET to MainPanel.draw, the same event commit() uses. Otherwise only
        // GraphRenderer.refresh() runs, which is the path taken on a tab switch.
        if (redraw)
            MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
        else {
            GraphRenderer.refresh();
        }
        // Released only at the end, so every widget write above happens while listeners are muted.
        lock = false;

    }

    /**
     * This method initializes jPanel4
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel4() {
        // Stacks vertically: the background and axis-kind row, the font-size row, and then the
        // appearance holder.
        if (jPanel4 == null) {
            jPanel4 = new JPanel();
            jPanel4.setLayout(new BoxLayout(jPanel4, BoxLayout.Y_AXIS));
            jPanel4.add(getAxisCheckPanel());
            jPanel4.add(getPanel_4());
            jPanel4.add(getAppearHolderPanel());
        }
        return jPanel4;
    }

    /**
     * This method initializes bkBox
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getBkBox() {
        // Background color swatch. It starts black until updateGUI loads the stored color.
        if (bkBox == null) {
            bkBox = new ColorBox();
            bkBox.setBackground(Color.black);
            // On a press, the swatch's current color is stored as the background, and the sheet is
            // re-rendered through Sheet.render() rather than commit(). This path neither checks
            // lock nor deselects the preset.
            bkBox.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    axisAtt.setBackgroundColor(new Color3f(bkBox.getColor()));
                    Sheet.render();

                }
            });
        }
        return bkBox;
    }

    /**
     * This method initializes axisSurroundCheckBox
     * 
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getAxisSurroundCheckBox() {
        // 3D-only selector for the surround axis, shown independently of the center checkbox.
        if (axisSurroundCheckBox == null) {
            axisSurroundCheckBox = new JCheckBox();
            axisSurroundCheckBox.setText("Surround Axis");
            axisSurroundCheckBox.setMinimumSize(new Dimension(106, 15));
            axisSurroundCheckBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                    // Turning it on first selects the surround tab (index 0), so that tab is
                    // showing if the two-tab editor is in use after updateGUI. updateGUI() then
                    // redraws and clears the preset.
                    if (selected) axisTabbedPane.setSelectedIndex(0);
                    axisAtt.setSurroundAxis(selected);
                    updateGUI();
                }
            });
        }
        return axisSurroundCheckBox;
    }

    /**
     * This method initializes axisCenterCheckBox
     * 
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getAxisCenterCheckBox() {
        // 3D-only selector for the center axis. Turning it on selects the Center Axis tab (index
        // 1).
        if (axisCenterCheckBox == null) {
            axisCenterCheckBox = new JCheckBox();
            axisCenterCheckBox.setText("Center Axis");
            axisCenterCheckBox.setMinimumSize(new Dimension(91, 15));
            axisCenterCheckBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                    if (selected) axisTabbedPane.setSelectedIndex(1);
                    axisAtt.setCenterAxis(selected);
                    updateGUI();
                }
            });
        }
        return axisCenterCheckBox;
    }

    /**
     * This method initializes axisCheckPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getAxisCheckPanel() {
        // Row holding the background label, the swatch, glue, and both the checkbox and
        // radio-button selectors. updateGUI shows only the checkbox set or the radio set.
        if (axisCheckPanel == null) {

            axisCheckPanel = new JPanel();
            // The field is already assigned at this point, so this nested getter call returns the
            // new panel instead of building another.
            axisCheckPanel.setLayout(new BoxLayout(getAxisCheckPanel(), BoxLayout.X_AXIS));

            jLabel6 = new JLabel("Background ");
            axisCheckPanel.add(jLabel6);
            // Fixes the label's minimum size at its current computed value so the BoxLayout row
            // does not squeeze it.
            jLabel6.setMinimumSize(jLabel6.getMinimumSize());

            axisCheckPanel.add(getBkBox());
            axisCheckPanel.add(Box.createHorizontalGlue());
            axisCheckPanel.add(getAxisSurroundCheckBox(), null);
            axisCheckPanel.add(getAxisCenterCheckBox(), null);
            axisCheckPanel.add(getSurroundRadioButton(), null);
            axisCheckPanel.add(getCenterRadioButton(), null);
            // Only the radio buttons are grouped, which makes them exclusive in 2D. The checkboxes
            // stay independent, so 3D can show both axis kinds at once.
            ButtonGroup group = new ButtonGroup();
            group.add(centerRadioButton);
            group.add(surroundRadioButton);

        }
        return axisCheckPanel;
    }

    /**
     * This method initializes axisTabbedPane
     * 
     * @return javax.swing.JTabbedPane
     */
    private JTabbedPane getAxisTabbedPane() {
        if (axisTabbedPane == null) {
            axisTabbedPane = new JTabbedPane();
            // Client property that asks look-and-feels supporting size variants to draw these tabs
            // smaller.
            axisTabbedPane.putClientProperty("JComponent.sizeVariant", "small");
            axisTabbedPane.addTab("Surround Axis", null, getSurroundAxisAppearPanel(), null);
            axisTabbedPane.addTab("Center Axis", null, getCenterAxisAppearPanel(), null);
        }
        return axisTabbedPane;
    }

    /**
     * This method initializes surroundRadioButton
     * 
     * @return javax.swing.JRadioButton
     */
    private JRadioButton getSurroundRadioButton() {
        if (surroundRadioButton == null) {
            surroundRadioButton = new JRadioButton();
            surroundRadioButton.setText("Surround Axis");
            // 2D selector. Each selection change writes a complementary pair: selected means
            // surround only, and deselected means center only.
            surroundRadioButton.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                    // The center flag is written before the surround flag, so both flags always
                    // end up as opposites.
                    axisAtt.setCenterAxis(!selected);
                    axisAtt.setSurroundAxis(selected);
                    updateGUI();
                }
            });
        }
        return surroundRadioButton;
    }

    /**
     * This method initializes centerRadioButton
     * 
     * @return javax.swing.JRadioButton
     */
    private JRadioButton getCenterRadioButton() {
        if (centerRadioButton == null) {
            centerRadioButton = new JRadioButton();
            centerRadioButton.setText("Center Axis");
            // Mirror of the surround radio button: selected means center only, and deselected
            // means surround only.
            centerRadioButton.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                    axisAtt.setCenterAxis(selected);
                    axisAtt.setSurroundAxis(!selected);
                    updateGUI();
                }
            });
        }
        return centerRadioButton;
    }

    /**
     * This method initializes surroundAxisAppearPanel
     * 
     * @return soltevan.grapher.gui.AxisAppearPanel
     */
    private AxisAppearPanel getSurroundAxisAppearPanel() {
        if (surroundAxisAppearPanel == null) {
            surroundAxisAppearPanel = new AxisAppearPanel();
            // Any change made in an appearance editor runs the full updateGUI(): redraw and clear
            // the preset.
            surroundAxisAppearPanel.addDialogListener(new DialogListener() {
                public void dialogEventOccurred(DialogEvent e) {
                    updateGUI();
                }
            });
        }
        return surroundAxisAppearPanel;
    }

    /**
     * This method initializes centerAxisAppearPanel
     * 
     * @return soltevan.grapher.gui.AxisAppearPanel
     */
    private AxisAppearPanel getCenterAxisAppearPanel() {
        if (centerAxisAppearPanel == null) {
            centerAxisAppearPanel = new AxisAppearPanel();
            centerAxisAppearPanel.addDialogListener(new DialogListener() {
                public void dialogEventOccurred(DialogEvent e) {
                    updateGUI();

                }
            });
        }
        return centerAxisAppearPanel;
    }

    /**
     * This method initializes appearHolderPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getAppearHolderPanel() {
        // Holds whichever appearance view updateGUI chooses. It starts with the two-tab pane,
        // which updateGUI replaces on its first rebuild.
        if (appearHolderPanel == null) {
            appearHolderPanel = new JPanel();
            appearHolderPanel.setLayout(new BorderLayout());
            appearHolderPanel.add(getAxisTabbedPane(), BorderLayout.CENTER);
        }
        return appearHolderPanel;
    }

    /**
     * This method initializes axisAppearPanel
     * 
     * @return soltevan.grapher.gui.AxisAppearPanel
     */
    private AxisAppearPanel getAxisAppearPanel() {
        // Editor for the single-axis case. It is created on first use by updateGUI and reused
        // after that.
        if (axisAppearPanel == null) {
            axisAppearPanel = new AxisAppearPanel();
            axisAppearPanel.setSize(new Dimension(336, 166));
            axisAppearPanel.addDialogListener(new DialogListener() {
                public void dialogEventOccurred(DialogEvent e) {
                    updateGUI();
                }
            });
        }
        return axisAppearPanel;
    }

    /**
     * This method initializes presetPanel
     * 
     * @return soltevan.grapher.gui.PresetPanel
     */
    private PresetPanel getPresetPanel() {
        // Preset chooser seeded with the stored axis presets. It reports choices through its
        // "value" property.
        if (presetPanel == null) {
            presetPanel = new PresetPanel(Presets.getInstance().getAxisAttributes());
            presetPanel.addPropertyChangeListener("value", new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent evt) {
                    String value = (String)evt.getNewValue();
                    // A null choice is ignored.
                    if (value == null) return;
                    Hashtable<String, AxisAttributes> presets = Presets.getInstance().getAxisAttributes();
                    boolean isDefault = value.equals("Default");
                    // "Default" always builds fresh attributes, even if a preset with that name is
                    // stored. Any other name either loads a stored preset or, if unknown, is saved
                    // as a new one.
                    if (isDefault || !presets.containsKey(value)) {

                        if (!isDefault) {
                            // an unknown name saves the current attributes as a new preset
                            presets.put(value, axisAtt.clone());
                            Presets.save();
                            return;
                        }
                        else {
                            // The fresh default matches the current sheet's dimensionality.
                            axisAtt = new AxisAttributes(GraphManager.getInstance().getCurrentSheet().is3D());
                        }
                    }
                    else {
                        // A clone is edited, so later edits in this panel do not change the stored
                        // preset.
                        axisAtt = presets.get(value);
                        axisAtt = axisAtt.clone();
                    }

                    // The sheet's axis receives the same object this panel now edits, so later
                    // edits here apply to that sheet.
                    GraphManager.getInstance().getCurrentSheet().getAxis().setAxisAttributes(axisAtt);
                    // Forces the appearance area to rebuild for the new attributes.
                    currentTabCount = -1;
                    // Full redraw, while keeping the just-chosen preset highlighted.
                    updateGUI(true, false);
                }

            });
        }
        return presetPanel;
    }

    /**
     * Range grid: each row is from-field, axis letter, to-field, with rows for x, y and z.
     */
    private JPanel getPanel() {
        if (panel == null) {
            panel = new JPanel();
            panel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Range", TitledBorder.LEADING,
                    TitledBorder.TOP, null, new Color(0, 0, 0)));
            GridBagLayout gbl_panel = new GridBagLayout();
            panel.setLayout(gbl_panel);
            jLabel1 = new JLabel();
            GridBagConstraints gbc_jLabel1 = new GridBagConstraints();
            gbc_jLabel1.insets = new Insets(0, 0, 5, 5);
            gbc_jLabel1.gridx = 1;
            gbc_jLabel1.gridy = 0;
            panel.add(jLabel1, gbc_jLabel1);
            jLabel1.setText("x");
            GridBagConstraints gbc_fromX = new GridBagConstraints();
            gbc_fromX.weightx = 1.0;
            gbc_fromX.fill = GridBagConstraints.HORIZONTAL;
            gbc_fromX.insets = new Insets(0, 0, 5, 5);
            gbc_fromX.gridx = 0;
            gbc_fromX.gridy = 0;
            panel.add(getFromX(), gbc_fromX);
            GridBagConstraints gbc_toX = new GridBagConstraints();
            gbc_toX.weightx = 1.0;
            gbc_toX.fill = GridBagConstraints.HORIZONTAL;
            gbc_toX.insets = new Insets(0, 0, 5, 0);
            gbc_toX.gridx = 2;
            gbc_toX.gridy = 0;
            panel.add(getToX(), gbc_toX);
            jLabel2 = new JLabel();
            GridBagConstraints gbc_jLabel2 = new GridBagConstraints();
            gbc_jLabel2.insets = new Insets(0, 0, 5, 5);
            gbc_jLabel2.gridx = 1;
            gbc_jLabel2.gridy = 1;
            panel.add(jLabel2, gbc_jLabel2);
            jLabel2.setText("y");
            GridBagConstraints gbc_fromY = new GridBagConstraints();
            gbc_fromY.fill = GridBagConstraints.HORIZONTAL;
            gbc_fromY.insets = new Insets(0, 0, 5, 5);
            gbc_fromY.gridx = 0;
            gbc_fromY.gridy = 1;
            panel.add(getFromY(), gbc_fromY);
            GridBagConstraints gbc_toY = new GridBagConstraints();
            gbc_toY.fill = GridBagConstraints.HORIZONTAL;
            gbc_toY.insets = new Insets(0, 0, 5, 0);
            gbc_toY.gridx = 2;
            gbc_toY.gridy = 1;
            panel.add(getToY(), gbc_toY);
            zLabel = new JLabel();
            GridBagConstraints gbc_zLabel = new GridBagConstraints();
            gbc_zLabel.insets = new Insets(0, 0, 0, 5);
            gbc_zLabel.gridx = 1;
            gbc_zLabel.gridy = 2;
            panel.add(zLabel, gbc_zLabel);
            zLabel.setText("z");
            GridBagConstraints gbc_fromZ = new GridBagConstraints();
            gbc_fromZ.fill = GridBagConstraints.HORIZONTAL;
            gbc_fromZ.insets = new Insets(0, 0, 0, 5);
            gbc_fromZ.gridx = 0;
            gbc_fromZ.gridy = 2;
            panel.add(getFromZ(), gbc_fromZ);
            GridBagConstraints gbc_toZ = new GridBagConstraints();
            gbc_toZ.fill = GridBagConstraints.HORIZONTAL;
            gbc_toZ.gridx = 2;
            gbc_toZ.gridy = 2;
            panel.add(getToZ(), gbc_toZ);
        }
        return panel;
    }

    /**
     * Axis Length grid: axis letter in column 0 and length field in column 1, one row per axis.
     */
    private JPanel getPanel_1() {
        if (panel_1 == null) {
            panel_1 = new JPanel();
            panel_1.setBorder(new TitledBorder(null, "Axis Length", TitledBorder.LEADING, TitledBorder.TOP, null, null));
            GridBagLayout gbl_panel_1 = new GridBagLayout();
            panel_1.setLayout(gbl_panel_1);
            GridBagConstraints gbc_label = new GridBagConstraints();
            gbc_label.insets = new Insets(0, 0, 5, 5);
            gbc_label.gridx = 0;
            gbc_label.gridy = 0;
            panel_1.add(getLabel(), gbc_label);
            GridBagConstraints gbc_xLength = new GridBagConstraints();
            gbc_xLength.insets = new Insets(0, 0, 5, 0);
            gbc_xLength.gridx = 1;
            gbc_xLength.gridy = 0;
            panel_1.add(getXLength(), gbc_xLength);
            GridBagConstraints gbc_label_4 = new GridBagConstraints();
            gbc_label_4.insets = new Insets(0, 0, 5, 5);
            gbc_label_4.gridx = 0;
            gbc_label_4.gridy = 1;
            panel_1.add(getLabel_4(), gbc_label_4);
            GridBagConstraints gbc_yLength = new GridBagConstraints();
            gbc_yLength.insets = new Insets(0, 0, 5, 0);
            gbc_yLength.gridx = 1;
            gbc_yLength.gridy = 1;
            panel_1.add(getYLength(), gbc_yLength);
            GridBagConstraints gbc_label_5 = new GridBagConstraints();
            gbc_label_5.insets = new Insets(0, 0, 0, 5);
            gbc_label_5.gridx = 0;
            gbc_label_5.gridy = 2;
            panel_1.add(getLabel_5(), gbc_label_5);
            GridBagConstraints gbc_zLength = new GridBagConstraints();
            gbc_zLength.gridx = 1;
            gbc_zLength.gridy = 2;
            panel_1.add(getZLength(), gbc_zLength);
        }
        return panel_1;
    }

    /**
     * Length of the x axis. The y and z getters below work the same way.
     */
    private UpDownText getXLength() {
        if (xLength == null) {
            xLength = new UpDownText();
            xLength.setValue(axisAtt.getAxisLengthX());
            // The field's model gets a minimum of 1.
            xLength.getModel().setMinimum(BigDecimal.ONE);
            // A user edit stores the new length and commits. Writes made by updateGUI are skipped
            // through lock.
            xLength.addValueChangeListener(new ValueChangeListener() {
                public void valueChanged(ValueChangeEvent e) {
                    if (lock) return;
                    axisAtt.setAxisLengthX(e.getValue());
                    commit();
                }
            });
        }
        return xLength;
    }

    private UpDownText getYLength() {
        if (yLength == null) {
            yLength = new UpDownText();
            yLength.setValue(axisAtt.getAxisLengthY());
            yLength.getModel().setMinimum(BigDecimal.ONE);
            yLength.addValueChangeListener(new ValueChangeListener() {
                public void valueChanged(ValueChangeEvent e) {
                    if (lock) return;
                    axisAtt.setAxisLengthY(e.getValue());
                    commit();
                }
            });
        }
        return yLength;
    }

    private UpDownText getZLength() {
        if (zLength == null) {
            zLength = new UpDownText();
            zLength.setValue(axisAtt.getAxisLengthZ());
            zLength.getModel().setMinimum(BigDecimal.ONE);
            zLength.addValueChangeListener(new ValueChangeListener() {
                public void valueChanged(ValueChangeEvent e) {
                    if (lock) return;
                    axisAtt.setAxisLengthZ(e.getValue());
                    commit();
                }
            });
        }
        return zLength;
    }

    /**
     * Divisions grid. Row 0 holds the Total radio button and the x/y/z headings; row 1 holds the
     * Each radio button and the three value fields. The meaning of those fields follows the
     * selected radio button.
     */
    private JPanel getPanel_2() {
        if (panel_2 == null) {
            panel_2 = new JPanel();
            panel_2.setBorder(new TitledBorder(null, "Divisions", TitledBorder.LEADING, TitledBorder.TOP, null, null));
            GridBagLayout gbl_panel_2 = new GridBagLayout();
            panel_2.setLayout(gbl_panel_2);
            GridBagConstraints gbc_totalDivisions = new GridBagConstraints();
            gbc_totalDivisions.fill = GridBagConstraints.HORIZONTAL;
            gbc_totalDivisions.insets = new Insets(0, 0, 0, 5);
            gbc_totalDivisions.gridx = 0;
            gbc_totalDivisions.gridy = 0;
            panel_2.add(getTotalDivisions(), gbc_totalDivisions);
            GridBagConstraints gbc_label_1 = new GridBagConstraints();
            gbc_label_1.insets = new Insets(0, 0, 5, 5);
            gbc_label_1.gridx = 1;
            gbc_label_1.gridy = 0;
            panel_2.add(getLabel_1(), gbc_label_1);
            GridBagConstraints gbc_label_2 = new GridBagConstraints();
            gbc_label_2.insets = new Insets(0, 0, 5, 5);
            gbc_label_2.gridx = 2;
            gbc_label_2.gridy = 0;
            panel_2.add(getLabel_2(), gbc_label_2);
            GridBagConstraints gbc_label_3 = new GridBagConstraints();
            gbc_label_3.insets = new Insets(0, 0, 5, 0);
            gbc_label_3.gridx = 3;
            gbc_label_3.gridy = 0;
            panel_2.add(getLabel_3(), gbc_label_3);
            GridBagConstraints gbc_eachDivision = new GridBagConstraints();
            gbc_eachDivision.fill = GridBagConstraints.HORIZONTAL;
            gbc_eachDivision.insets = new Insets(0, 0, 0, 5);
            gbc_eachDivision.gridx = 0;
            gbc_eachDivision.gridy = 1;
            panel_2.add(getEachDivision(), gbc_eachDivision);
            GridBagConstraints gbc_xDiv = new GridBagConstraints();
            gbc_xDiv.weightx = 1.0;
            gbc_xDiv.fill = GridBagConstraints.HORIZONTAL;
            gbc_xDiv.insets = new Insets(0, 0, 0, 5);
            gbc_xDiv.gridx = 1;
            gbc_xDiv.gridy = 1;
            panel_2.add(getXDiv(), gbc_xDiv);
            GridBagConstraints gbc_yDiv = new GridBagConstraints();
            gbc_yDiv.weightx = 1.0;
            gbc_yDiv.fill = GridBagConstraints.HORIZONTAL;
            gbc_yDiv.insets = new Insets(0, 0, 0, 5);
            gbc_yDiv.gridx = 2;
            gbc_yDiv.gridy = 1;
            panel_2.add(getYDiv(), gbc_yDiv);
            GridBagConstraints gbc_zDiv = new GridBagConstraints();
            gbc_zDiv.weightx = 1.0;
            gbc_zDiv.fill = GridBagConstraints.HORIZONTAL;
            gbc_zDiv.gridx = 3;
            gbc_zDiv.gridy = 1;
            panel_2.add(getZDiv(), gbc_zDiv);
            // The group makes Total and Each exclusive, so the division fields always have exactly
            // one meaning.
            ButtonGroup group = new ButtonGroup();
            group.add(getTotalDivisions());
            group.add(getEachDivision());
            // Selected after the group and all three fields exist, so the Total listener can fill
            // the fields with total counts at once.
            totalDivisions.setSelected(true);
        }
        return panel_2;
    }

    /**
     * Switches the division fields to show total division counts. The listener acts only on the
     * SELECTED event, not on the matching DESELECTED event.
     */
    private JRadioButton getTotalDivisions() {
        if (totalDivisions == null) {
            totalDivisions = new JRadioButton("Total divisions");
            totalDivisions.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        // Lock is held while swapping so the division listeners do not store the
                        // displayed totals as unit sizes, which would turn a shown total of 10
                        // into a unit of 10.
                        lock = true;
                        xDiv.setValue(axisAtt.getTotalDivisionsX());
                        yDiv.setValue(axisAtt.getTotalDivisionsY());
                        zDiv.setValue(axisAtt.getTotalDivisionsZ());
                        lock = false;

                    }
                }
            });
        }
        return totalDivisions;
    }

    /**
     * Switches the division fields to show the size of each division (the unit). The swap is
     * locked in the same way as for Total.
     */
    private JRadioButton getEachDivision() {
        if (eachDivision == null) {
            eachDivision = new JRadioButton("Each division");
            eachDivision.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent itemEvent) {
                    if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                        lock = true;
                        xDiv.setValue(axisAtt.getUnitX());
                        yDiv.setValue(axisAtt.getUnitY());
                        zDiv.setValue(axisAtt.getUnitZ());
                        lock = false;

                    }
                }
            });
        }
        return eachDivision;
    }

    /**
     * Division value for x, read as a total count or a unit size depending on the radio button.
     * The y and z fields repeat this logic.
     */
    private UpDownText getXDiv() {
        if (xDiv == null) {
            xDiv = new UpDownText();
            // Zero is the model's minimum, and the listener applies a tighter floor for each mode.
            xDiv.getModel().setMinimum(BigDecimal.ZERO);
            xDiv.addValueChangeListener(new ValueChangeListener() {
                public void valueChanged(ValueChangeEvent e) {
                    if (lock) return;
                    BigDecimal value = e.getValue();
                    // Total mode raises anything below 1 to 1; for example, 0.5 becomes 1. Unit
                    // mode keeps positive fractions such as 0.5, but turns 0 or a negative value
                    // into 1. Only axisAtt receives the adjusted value; the field itself is not
                    // rewritten here.
                    if (totalDivisions.isSelected()) {
                        if (value.compareTo(BigDecimal.ONE) < 0) {
                            value = BigDecimal.ONE;
                        }
                        axisAtt.setTotalDivisionsX(value, true);
                    }
                    else {
                        if (value.compareTo(BigDecimal.ZERO) <= 0) {
                            value = BigDecimal.ONE;
                        }
                        axisAtt.setUnitX(value, true);
                    }
                    // Commits after either branch, so each accepted edit redraws once.
                    commit();
                }
            });
        }
        return xDiv;
    }

    /**
     * Division value for y, with the same total and unit rules as for x.
     */
    private UpDownText getYDiv() {
        if (yDiv == null) {
            yDiv = new UpDownText();
            yDiv.getModel().setMinimum(BigDecimal.ZERO);
            yDiv.addValueChangeListener(new ValueChangeListener() {
                public void valueChanged(ValueChangeEvent e) {
                    if (lock) return;
                    BigDecimal value = e.getValue();
                    if (totalDivisions.isSelected()) {
                        if (value.compareTo(BigDecimal.ONE) < 0) {
                            value = BigDecimal.ONE;
                        }
                        axisAtt.setTotalDivisionsY(value, true);
                    }
                    else {
                        if (value.compareTo(BigDecimal.ZERO) <= 0) {
                            value = BigDecimal.ONE;
                        }
                        axisAtt.setUnitY(value, true);
                    }
                    commit();
                }
            });
        }
        return yDiv;
    }

    /**
     * Division value for z. updateGUI hides it for 2D axes.
     */
    private UpDownText getZDiv() {
        if (zDiv == null) {
            zDiv = new UpDownText();
            zDiv.getModel().setMinimum(BigDecimal.ZERO);
            zDiv.addValueChangeListener(new ValueChangeListener() {
                public void valueChanged(ValueChangeEvent e) {
                    if (lock) return;
                    BigDecimal value = e.getValue();
                    if (totalDivisions.isSelected()) {
                        if (value.compareTo(BigDecimal.ONE) < 0) {
                            value = BigDecimal.ONE;
                        }
                        axisAtt.setTotalDivisionsZ(value, true);
                    }
                    else {
                        if (value.compareTo(BigDecimal.ZERO) <= 0) {
                            value = BigDecimal.ONE;
                        }
                        axisAtt.setUnitZ(value, true);
                    }
                    commit();
                }
            });
        }
        return zDiv;
    }

    private JLabel getLabel_1() {
        if (label_1 == null) {
            label_1 = new JLabel();
            label_1.setText(" x ");
        }
        return label_1;
    }

    private JLabel getLabel_2() {
        if (label_2 == null) {
            label_2 = new JLabel();
            label_2.setText(" y ");
        }
        return label_2;
    }

    private JLabel getLabel_3() {
        if (zDivLabel == null) {
            zDivLabel = new JLabel();
            zDivLabel.setText(" z ");
        }
        return zDivLabel;
    }

    private JLabel getLabel() {
        if (label == null) {
            label = new JLabel();
            label.setText("x");
        }
        return label;
    }

    private JLabel getLabel_4() {
        if (label_4 == null) {
            label_4 = new JLabel();
            label_4.setText("y");
        }
        return label_4;
    }

    private JLabel getLabel_5() {
        if (zLengthLabel == null) {
            zLengthLabel = new JLabel();
            zLengthLabel.setText("z");
        }
        return zLengthLabel;
    }

    /**
     * Labels row: letter and text field pairs for x, y and z, laid out left to right. Each text
     * field stretches equally.
     */
    private JPanel getPanel_3() {
        if (panel_3 == null) {
            panel_3 = new JPanel();
            panel_3.setBorder(new TitledBorder(null, "Labels", TitledBorder.LEADING, TitledBorder.TOP, null, null));
            GridBagLayout gbl_panel_3 = new GridBagLayout();
            panel_3.setLayout(gbl_panel_3);
            GridBagConstraints gbc_lblX = new GridBagConstraints();
            gbc_lblX.anchor = GridBagConstraints.WEST;
            gbc_lblX.insets = new Insets(0, 0, 0, 5);
            gbc_lblX.gridx = 1;
            gbc_lblX.gridy = 0;
            panel_3.add(getLblX(), gbc_lblX);
            GridBagConstraints gbc_txtX = new GridBagConstraints();
            gbc_txtX.fill = GridBagConstraints.HORIZONTAL;
            gbc_txtX.weightx = 1.0;
            gbc_txtX.anchor = GridBagConstraints.NORTHWEST;
            gbc_txtX.insets = new Insets(0, 0, 0, 5);
            gbc_txtX.gridx = 2;
            gbc_txtX.gridy = 0;
            panel_3.add(getTxtX(), gbc_txtX);
            GridBagConstraints gbc_lblY = new GridBagConstraints();
            gbc_lblY.anchor = GridBagConstraints.WEST;
            gbc_lblY.insets = new Insets(0, 0, 0, 5);
            gbc_lblY.gridx = 3;
            gbc_lblY.gridy = 0;
            panel_3.add(getLblY(), gbc_lblY);
            GridBagConstraints gbc_txtY = new GridBagConstraints();
            gbc_txtY.fill = GridBagConstraints.HORIZONTAL;
            gbc_txtY.weightx = 1.0;
            gbc_txtY.anchor = GridBagConstraints.NORTHWEST;
            gbc_txtY.insets = new Insets(0, 0, 0, 5);
            gbc_txtY.gridx = 4;
            gbc_txtY.gridy = 0;
            panel_3.add(getTxtY(), gbc_txtY);
            GridBagConstraints gbc_lblZ = new GridBagConstraints();
            gbc_lblZ.anchor = GridBagConstraints.WEST;
            gbc_lblZ.insets = new Insets(0, 0, 0, 5);
            gbc_lblZ.gridx = 5;
            gbc_lblZ.gridy = 0;
            panel_3.add(getLblZ(), gbc_lblZ);
            GridBagConstraints gbc_txtZ = new GridBagConstraints();
            gbc_txtZ.fill = GridBagConstraints.HORIZONTAL;
            gbc_txtZ.weightx = 1.0;
            gbc_txtZ.anchor = GridBagConstraints.NORTHWEST;
            gbc_txtZ.gridx = 6;
            gbc_txtZ.gridy = 0;
            panel_3.add(getTxtZ(), gbc_txtZ);
        }
        return panel_3;
    }

    private JLabel getLblX() {
        if (lblX == null) {
            lblX = new JLabel("x");
        }
        return lblX;
    }

    /**
     * Text label for the x axis, stored in axisAtt.
     */
    private JTextField getTxtX() {
        if (txtX == null) {
            txtX = new JTextField();
            txtX.setColumns(3);
            Util.applySelectOnFocus(txtX);
            // Insert and remove events both call update, so each keystroke or deletion stores the
            // whole text and redraws. setText in updateGUI fires these events too, and lock stops
            // them from committing.
            txtX.getDocument().addDocumentListener(new DocumentListener() {

                private void update() {
                    if (lock) return;
                    axisAtt.setLabelX(txtX.getText());
                    commit();
                }

                public void removeUpdate(DocumentEvent e) {
                    update();
                }

                public void insertUpdate(DocumentEvent e) {
                    update();
                }

                // Attribute-change events carry no text change, so they are ignored.
                public void changedUpdate(DocumentEvent e) {
                }
            });
        }
        return txtX;
    }

    private JLabel getLblY() {
        if (lblY == null) {
            lblY = new JLabel("y");
        }
        return lblY;
    }

    /**
     * Text label for the y axis, handled exactly as the x field.
     */
    private JTextField getTxtY() {
        if (txtY == null) {
            txtY = new JTextField();
            txtY.setColumns(3);
            Util.applySelectOnFocus(txtY);
            txtY.getDocument().addDocumentListener(new DocumentListener() {

                private void update() {
                    if (lock) return;
                    axisAtt.setLabelY(txtY.getText());
                    commit();
                }

                public void removeUpdate(DocumentEvent e) {
                    update();
                }

                public void insertUpdate(DocumentEvent e) {
                    update();
                }

                public void changedUpdate(DocumentEvent e) {
                }
            });
        }
        return txtY;
    }

    private JLabel getLblZ() {
        if (lblZ == null) {
            lblZ = new JLabel("z");
        }
        return lblZ;
    }

    /**
     * Text label for the z axis. updateGUI hides it for 2D axes.
     */
    private JTextField getTxtZ() {
        if (txtZ == null) {
            txtZ = new JTextField();
            txtZ.setColumns(3);
            Util.applySelectOnFocus(txtZ);
            txtZ.getDocument().addDocumentListener(new DocumentListener() {

                private void update() {
                    if (lock) return;
                    axisAtt.setLabelZ(txtZ.getText());
                    commit();
                }

                public void removeUpdate(DocumentEvent e) {
                    update();
                }

                public void insertUpdate(DocumentEvent e) {
                    update();
                }

                public void changedUpdate(DocumentEvent e) {
                }
            });
        }
        return txtZ;
    }
    /**
     * Font-size row, left-aligned in its panel's FlowLayout.
     */
    private JPanel getPanel_4() {
        if (panel_4 == null) {
            panel_4 = new JPanel();
            ((FlowLayout)panel_4.getLayout()).setAlignment(FlowLayout.LEFT);
            panel_4.add(getLblFontSize());
            panel_4.add(getFontSizeComboBox());
        }
        return panel_4;
    }

    private JLabel getLblFontSize() {
        if (lblFontSize == null) {
            lblFontSize = new JLabel("Font Size");
        }
        return lblFontSize;
    }

    /**
     * Three fixed sizes. The index plus one is the stored font size, so "small" is 1 and "large"
     * is 3.
     */
    private JComboBox<String> getFontSizeComboBox() {
        if (fontSizeComboBox == null) {
            fontSizeComboBox = new JComboBox<>();
            fontSizeComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "small", "medium", "large" }));
            fontSizeComboBox.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    if (lock) return;
                    // Refreshes done by updateGUI through setSelectedIndex are skipped through
                    // lock, so only a user choice stores a size and redraws.
                    axisAtt.setFontSize(fontSizeComboBox.getSelectedIndex() + 1);
                    commit();
                }

            });
        }
        return fontSizeComboBox;
    }
}
