/*
 * Builds a Swing panel of checkboxes, color boxes and a slider that edit one AxisAppearance: axis
 * lines and tick numbers per axis, grids, color tick grids and translucent glass plates. Each
 * control's listener writes its new value into axisAppear and then calls updateGUI. updateGUI
 * copies the whole object back into every control, then either notifies the DialogListeners with a
 * null event or calls GraphRenderer.refresh. The lock flag, shared by updateGUI and the slider
 * listener, stops the echo that setSelected and setValue would otherwise start. Callers pass the
 * object to edit through setAxisAppearance, which also hides the per-axis grid row, the plates
 * group and the Z controls for a two-dimensional graph, and the controls are built by lazy getters
 * that the constructor reaches.
 */
package soltevan.grapher.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.vecmath.Color3f;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.AxisAppearance;
import soltevan.grapher.math.GraphRenderer;

/**
 * Settings panel for axis, tick-number, grid and glass-plate appearance. Every control writes
 * straight into the AxisAppearance held in axisAppear, and updateGUI copies that object back into the
 * controls.
 */
public class AxisAppearPanel extends JPanel {

    /**
     * The appearance object being edited. It starts as a fresh AxisAppearance and
     * setAxisAppearance replaces it by reference, so every listener writes straight into the
     * caller's object, not into a copy kept here.
     */
    private AxisAppearance   axisAppear     = new AxisAppearance();
    /**
     * Zero width and zero height, returned by getPreferredSize and getMinimumSize while the panel
     * is hidden, so a hidden panel asks its parent's layout for no room.
     */
    private final Dimension  dimension   = new Dimension();
    /**
     * Set while updateGUI is copying the model into the controls. The setSelected and setValue
     * calls made there fire item and change events, and those listeners still run. Their nested
     * updateGUI call returns at once, and the slider listener returns before touching the model,
     * so no endless loop or rounded write-back follows.
     */
    boolean                  lock        = false;																	// updateGUI

    private static final long serialVersionUID = 1L;
    private JCheckBox        xAxisCheckBox = null;
    private ColorBox         xAxisBox      = null;
    private JCheckBox        yAxisCheckBox = null;
    private JCheckBox        zAxisCheckBox = null;
    private ColorBox         yAxisBox      = null;
    private ColorBox         zAxisBox      = null;
    private JCheckBox        gridsCheckBox = null;
    private JCheckBox        tickLabelsCheckBox = null;
    private JCheckBox        xTickCheckBox   = null;
    private JCheckBox        yTickCheckBox   = null;
    private JCheckBox        zTickCheckBox   = null;
    private ColorBox         gridsBox      = null;
    private ColorBox         tickBox       = null;
    private ColorBox         xTickBox      = null;
    private ColorBox         yTickBox      = null;
    private ColorBox         zTickBox      = null;
    private JCheckBox        axisCheckBox  = null;
    private JCheckBox        gridTicksCheckBox = null;
    private JCheckBox        platesCheckBox    = null;
    private ColorBox         platesBox         = null;
    private JSlider          platesSlider      = null;
    private JCheckBox        xPlateCheckBox    = null;
    private JCheckBox        yPlateCheckBox    = null;
    private JCheckBox        zPlateCheckBox    = null;
    private JPanel           platesPanel       = null;
    private JPanel           centerPanel       = null;
    private JPanel           jPanel11          = null;
    private JPanel           jPanel12          = null;
    private JPanel           jPanel13          = null;
    private JPanel           gridsPanel        = null;
    private JCheckBox        xGridCheckBox     = null;
    private JCheckBox        yGridCheckBox     = null;
    private JCheckBox        zGridCheckBox     = null;
    private JPanel           jPanel6           = null;
    private ColorBox         axisBox           = null;
    private JLabel           jLabel            = null;
    /**
     * Receivers of the notification sent by updateGUI(true). Duplicates are kept, so a listener
     * added twice is called twice per update.
     */
    private final ArrayList<DialogListener> listeners = new ArrayList<>();

    /**
     * This is the default constructor
     */
    public AxisAppearPanel() {
        super();
        // Builds the whole control tree but does not call updateGUI. Until setAxisAppearance or
        // updateGUI runs, the controls show the defaults set in the getters (master switches
        // selected, black color boxes), not the values in axisAppear.
        initialize();
    }

    public void addDialogListener(DialogListener listener) {
        listeners.add(listener);
    }

    public void removeDialogListener(DialogListener listener) {
        // ArrayList.remove drops only the first equal entry, so a listener that was registered
        // twice stays registered once.
        listeners.remove(listener);
    }

    public void fireDialogEvents(DialogEvent e) {
        // Iterates the live list, so a listener must not add or remove listeners inside
        // dialogEventOccurred, or the for-each throws ConcurrentModificationException. The event
        // is passed on as given; from updateGUI it is null.
        for (DialogListener listener : listeners) {
            listener.dialogEventOccurred(e);
        }
    }

    /**
     * This method initializes this
     */
    private void initialize() {
        // The size only holds until a layout manager resizes the panel. All content goes into
        // centerPanel in the CENTER slot, so it fills whatever area the panel gets.
        setSize(408, 261);
        setLayout(new BorderLayout());
        this.add(getCenterPanel(), BorderLayout.CENTER);
    }

    @Override
	public Dimension getPreferredSize() {
        // A hidden panel reports the zero dimension instead of its content's size, so any layout
        // that asks it for a size reserves no space.
        if (isVisible()) {
            return super.getPreferredSize();
        }
        else
            return dimension;
    }

    @Override
	public Dimension getMinimumSize() {
        // Same rule as getPreferredSize: a visible panel returns the layout's minimum and a hidden
        // one returns the zero dimension.
        if (isVisible()) {
            return super.getMinimumSize();
        }
        else
            return dimension;
    }

    /**
     * Switches the panel to edit the given object. With threeDim false, the per-axis grid row, the
     * whole plates group and the Z axis and Z tick controls are hidden; with true they are shown
     * again. The new values are then copied into the controls, and GraphRenderer.refresh runs
     * instead of the listener notification. A null object makes updateGUI throw
     * NullPointerException on its first getter.
     */
    public void setAxisAppearance(AxisAppearance axisAppear, boolean threeDim) {
        this.axisAppear = axisAppear;
        gridsPanel.setVisible(threeDim);
        jPanel12.setVisible(threeDim);
        zAxisCheckBox.setVisible(threeDim);
        zAxisBox.setVisible(threeDim);
        zTickCheckBox.setVisible(threeDim);
        zTickBox.setVisible(threeDim);
        updateGUI(false);
    }

    /**
     * Shorthand used by the checkbox listeners and the grid color box. It syncs the controls and
     * then notifies the dialog listeners rather than refreshing the renderer.
     */
    void updateGUI() {
        updateGUI(true);
    }

    /**
     * Copies every field of axisAppear into the controls. With eventNotify true, the dialog listeners
     * are notified; with false, GraphRenderer.refresh is called instead. Only one of the two ever
     * happens. A nested call made while lock is set returns at once and does nothing.
     */
    void updateGUI(boolean eventNotify) {
        // Re-entry guard. The setSelected calls below fire ItemListeners that call updateGUI
        // again, and this check ends those nested calls before they do anything.
        if (lock) {
            return;
        }
        lock = true;
        // The combined axisBox and tickBox display the X colors. After a pick in either combined
        // box all three axes share that color, so the display matches.
        setBoxColor(axisAppear.getAxisColorX(), axisBox);
        setBoxColor(axisAppear.getAxisColorX(), xAxisBox);
        setBoxColor(axisAppear.getAxisColorY(), yAxisBox);
        setBoxColor(axisAppear.getAxisColorZ(), zAxisBox);
        setBoxColor(axisAppear.getGridColor(), gridsBox);
        setBoxColor(axisAppear.getTickLabelColorX(), tickBox);
        setBoxColor(axisAppear.getTickLabelColorX(), xTickBox);
        setBoxColor(axisAppear.getTickLabelColorY(), yTickBox);
        setBoxColor(axisAppear.getTickLabelColorZ(), zTickBox);
        setBoxColor(axisAppear.getPlatesColor(), platesBox);
        // setSelected fires an ItemEvent only when the state actually changes, and only
        // ItemListeners hear it. The action-driven boxes (axis, tick numbers, per-axis axis and
        // tick) stay silent. The grid and plates boxes re-run their handlers, which also brings
        // their controls' enabled state in line with the new model.
        axisCheckBox.setSelected(axisAppear.isShowAxis());
        xAxisCheckBox.setSelected(axisAppear.isShowAxis(0));
        yAxisCheckBox.setSelected(axisAppear.isShowAxis(1));
        zAxisCheckBox.setSelected(axisAppear.isShowAxis(2));
        tickLabelsCheckBox.setSelected(axisAppear.isShowTickLabels());
        xTickCheckBox.setSelected(axisAppear.isShowTickLabels(0));
        yTickCheckBox.setSelected(axisAppear.isShowTickLabels(1));
        zTickCheckBox.setSelected(axisAppear.isShowTickLabels(2));
        gridsCheckBox.setSelected(axisAppear.isShowGrids());
        xGridCheckBox.setSelected(axisAppear.isShowGridsX());
        yGridCheckBox.setSelected(axisAppear.isShowGridsY());
        zGridCheckBox.setSelected(axisAppear.isShowGridsZ());
        gridTicksCheckBox.setSelected(axisAppear.isShowTickGrids());
        platesCheckBox.setSelected(axisAppear.isShowPlates());
        xPlateCheckBox.setSelected(axisAppear.isShowPlateX());
        yPlateCheckBox.setSelected(axisAppear.isShowPlateY());
        zPlateCheckBox.setSelected(axisAppear.isShowPlateZ());
        // The slider runs 0 to 100 (JSlider's default range) and shows opacity: transparency 0.25
        // gives (1 - 0.25) * 100 = 75. The int cast truncates, so 0.333 shows as 66. The slider
        // listener ignores this setValue because lock is set.
        platesSlider.setValue((int)((1 - axisAppear.getPlatesTransparency()) * 100));
        // Notification and refresh both run while lock is still set, so any updateGUI they trigger
        // returns at once instead of nesting. The lock is cleared only after that.
        if (eventNotify)
            fireDialogEvents(null);
        else
            GraphRenderer.refresh();
        lock = false;
    }

    /**
     * Paints the box with a model color. Color's float constructor needs each component in 0..1
     * and throws IllegalArgumentException otherwise, so the model's Color3f values must stay in
     * that range. A null color throws NullPointerException.
     */
    private void setBoxColor(Color3f color, JPanel box) {
        box.setBackground(new Color(color.x, color.y, color.z));

    }

    /**
     * Lazily creates the X axis color box. It starts black and shows the model color only after
     * updateGUI runs. A press reads the box's current color, stores it as the X axis color, then
     * syncs the controls and refreshes the renderer rather than notifying listeners.
     */
    private ColorBox getXAxisBox() {
        if (xAxisBox == null) {
            xAxisBox = new ColorBox();
            xAxisBox.setBackground(Color.black);
            xAxisBox.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
				public void mousePressed(java.awt.event.MouseEvent e) {
                    axisAppear.setAxisColorX(new Color3f(xAxisBox.getColor()));
                    updateGUI(false);
                }
            });
        }
        return xAxisBox;
    }

    /**
     * Same pattern as getXAxisBox, for the Y axis color.
     */
    private ColorBox getYAxisBox() {
        if (yAxisBox == null) {
            yAxisBox = new ColorBox();
            yAxisBox.setBackground(Color.black);
            yAxisBox.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
				public void mousePressed(java.awt.event.MouseEvent e) {
                    axisAppear.setAxisColorY(new Color3f(yAxisBox.getColor()));
                    updateGUI(false);
                }
            });
        }
        return yAxisBox;
    }

    /**
     * Same pattern for the Z axis color. setAxisAppearance hides this box when the graph is not
     * three-dimensional.
     */
    private ColorBox getZAxisBox() {
        if (zAxisBox == null) {
            zAxisBox = new ColorBox();
            zAxisBox.setBackground(Color.black);
            zAxisBox.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
				public void mousePressed(java.awt.event.MouseEvent e) {
                    axisAppear.setAxisColorZ(new Color3f(zAxisBox.getColor()));
                    updateGUI(false);
                }
            });
        }
        return zAxisBox;
    }

    /**
     * Master switch for grids. It listens for item events, so it also runs when updateGUI calls
     * setSelected with a changed value. That is how the enabled state of the grid controls follows
     * a newly loaded model.
     */
    private JCheckBox getGridsCheckBox() {
        if (gridsCheckBox == null) {
            gridsCheckBox = new javax.swing.JCheckBox();
            gridsCheckBox.setSelected(true);
            gridsCheckBox.setText("Grids");
            gridsCheckBox.addItemListener(new java.awt.event.ItemListener() {
                @Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
                    boolean stat = (e.getStateChange() == ItemEvent.SELECTED);
                    axisAppear.setShowGrids(stat);
                    // When grids are turned off, the tick-grid option and the per-axis grid boxes
                    // are disabled. Their values stay stored in axisAppear.
                    gridTicksCheckBox.setEnabled(stat);
                    Util.enable(gridsPanel, stat);
                    // During a sync this returns at once because lock is set. After a user click
                    // it syncs the controls and notifies the listeners.
                    updateGUI();
                }
            });
        }
        return gridsCheckBox;
    }

    /**
     * Master switch for tick numbers. It uses an ActionListener, which fires only on a user click
     * and not on setSelected from updateGUI, so syncing never re-runs it. Unlike the grids and
     * plates switches, it does not change the enabled state of its per-axis boxes.
     */
    private JCheckBox getTickLabelsCheckBox() {
        if (tickLabelsCheckBox == null) {
            tickLabelsCheckBox = new javax.swing.JCheckBox();
            tickLabelsCheckBox.setSelected(true);
            tickLabelsCheckBox.setText("Tick Numbers");
            tickLabelsCheckBox.setMinimumSize(new java.awt.Dimension(110, 15));
            tickLabelsCheckBox.addActionListener(new java.awt.event.ActionListener() {
                @Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
                    axisAppear.setShowTickLabels(tickLabelsCheckBox.isSelected());
                    updateGUI();
                }
            });
        }
        return tickLabelsCheckBox;
    }

    /**
     * Grid color box. Its press handler calls updateGUI() rather than updateGUI(false), so a grid
     * color change notifies the dialog listeners, while the other color boxes call
     * GraphRenderer.refresh instead.
     */
    private ColorBox getGridsBox() {
        if (gridsBox == null) {
            gridsBox = new ColorBox();
            gridsBox.setBackground(Color.black);
            gridsBox.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
				public void mousePressed(java.awt.event.MouseEvent e) {
                    axisAppear.setGridColor(new Color3f(gridsBox.getColor()));
                    updateGUI();
                }
            });
        }
        return gridsBox;
    }

    /**
     * Combined tick-number color box. A press puts the same color on the X, Y and Z tick boxes and
     * into all three model slots. updateGUI then repaints all four boxes from the model, and
     * tickBox takes the X color that was just set.
     */
    private ColorBox getTickBox() {
        if (tickBox == null) {
            tickBox = new ColorBox();
            tickBox.setBackground(Color.black);
            tickBox.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
				public void mousePressed(java.awt.event.MouseEvent e) {
                    Color c = tickBox.getColor();
                    xTickBox.setBackground(c);
                    yTickBox.setBackground(c);
                    zTickBox.setBackground(c);
                    Color3f cc = new Color3f(c);
                    axisAppear.setTickLabelColorX(cc);
                    axisAppear.setTickLabelColorY(cc);
                    axisAppear.setTickLabelColorZ(cc);
                    updateGUI(false);
                }
            });
        }
        return tickBox;
    }

    /**
     * Per-axis tick-number color box for X. A press stores only the X tick label color and leaves
     * tickBox showing that X color afterwards.
     */
    private ColorBox getXTickBox() {
        if (xTickBox == null) {
            xTickBox = new ColorBox();
            xTickBox.setBackground(Color.black);
            xTickBox.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
				public void mousePressed(java.awt.event.MouseEvent e) {
                    axisAppear.setTickLabelColorX(new Color3f(xTickBox.getColor()));
                    updateGUI(false);
                }
            });
        }
        return xTickBox;
    }

    /**
     * Same as getXTickBox, for the Y tick label color.
     */
    private ColorBox getYTickBox() {
        if (yTickBox == null) {
            yTickBox = new ColorBox();
            yTickBox.setBackground(Color.black);
            yTickBox.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
				public void mousePressed(java.awt.event.MouseEvent e) {
                    axisAppear.setTickLabelColorY(new Color3f(yTickBox.getColor()));
                    updateGUI(false);
                }
            });
        }
        return yTickBox;
    }

    /**
     * Same as getXTickBox, for the Z tick label color. It is hidden for two-dimensional graphs.
     */
    private ColorBox getZTickBox() {
        if (zTickBox == null) {
            zTickBox = new ColorBox();
            zTickBox.setBackground(Color.black);
            zTickBox.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
				public void mousePressed(java.awt.event.MouseEvent e) {
                    axisAppear.setTickLabelColorZ(new Color3f(zTickBox.getColor()));
                    updateGUI(false);
                }
            });
        }
        return zTickBox;
    }

    /**
     * Master switch for axis lines. Like the tick-number switch it is action-driven, so
     * updateGUI's setSelected does not call it back.
     */
    private JCheckBox getAxisCheckBox() {
        if (axisCheckBox == null) {
            axisCheckBox = new javax.swing.JCheckBox();
            axisCheckBox.setSelected(true);
            axisCheckBox.setText("Axis");
            axisCheckBox.setMinimumSize(new java.awt.Dimension(21, 15));
            axisCheckBox.addActionListener(new java.awt.event.ActionListener() {
                @Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
                    axisAppear.setShowAxis(axisCheckBox.isSelected());
                    updateGUI();
                }
            });
        }
        return axisCheckBox;
    }

    /**
     * Toggles coloring of the grid lines at ticks. It is item-driven and is disabled, with its
     * value kept, whenever the grids switch is off.
     */
    private JCheckBox getGridTicksCheckBox() {
        if (gridTicksCheckBox == null) {
            gridTicksCheckBox = new javax.swing.JCheckBox();
            gridTicksCheckBox.setSelected(true);
            gridTicksCheckBox.setText("Color Tick Grids");
            gridTicksCheckBox.addItemListener(new java.awt.event.ItemListener() {
                @Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
                    axisAppear.setShowTickGrids((e.getStateChange() == ItemEvent.SELECTED));
                    updateGUI();
                }
            });
        }
        return gridTicksCheckBox;
    }

    /**
     * Master switch for the glass plates. A change enables or disables the slider and the
     * Transparency label directly and passes the same state to Util.enable for platesPanel, while
     * the stored plate values stay untouched. Because it listens for item events, updateGUI's
     * setSelected also runs it when a loaded model changes the state.
     */
    private JCheckBox getPlatesCheckBox() {
        if (platesCheckBox == null) {
            platesCheckBox = new JCheckBox("Plates");
            platesCheckBox.setSelected(true);
            platesCheckBox.addItemListener(new java.awt.event.ItemListener() {
                @Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
                    boolean stat = (e.getStateChange() == ItemEvent.SELECTED);
                    platesSlider.setEnabled(stat);
                    axisAppear.setShowPlates(stat);
                    Util.enable(platesPanel, stat);
                    jLabel.setEnabled(stat);
                    updateGUI();
                }
            });
        }
        return platesCheckBox;
    }

    /**
     * Plates color box. A press stores the plates color, then syncs the controls and refreshes the
     * renderer.
     */
    private ColorBox getPlatesBox() {
        if (platesBox == null) {
            platesBox = new ColorBox();
            platesBox.setBackground(Color.black);
            platesBox.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
				public void mousePressed(java.awt.event.MouseEvent e) {
                    axisAppear.setPlatesColor(new Color3f(platesBox.getColor()));
                    updateGUI(false);
                }
            });
        }
        return platesBox;
    }

    /**
     * Opacity slider for the plates: a value v in 0..100 stores transparency 1 - v/100, so 75
     * gives 0.25 and 100 gives 0. No range or start value is set here, so JSlider's defaults
     * apply.
     */
    private JSlider getPlatesSlider() {
        if (platesSlider == null) {
            platesSlider = new JSlider();
            platesSlider.addChangeListener(new javax.swing.event.ChangeListener() {
                // Last value this listener wrote to the model. A change event whose value equals
                // it is skipped, so only real moves update the model.
                private int preVal = 0;

                @Override
				public void stateChanged(javax.swing.event.ChangeEvent e) {
                    // Ignores the setValue made by updateGUI. Otherwise the model's transparency
                    // would be rewritten from the truncated slider value, for example 0.333
                    // becoming 0.34.
                    if (lock)
                        return;
                    int val = platesSlider.getValue();
                    if (val != preVal) {
                        preVal = val;
                        // Float division keeps the fraction: 37 gives 1 - 0.37 = 0.63.
                        axisAppear.setPlatesTransparency(1f - ((float)val) / 100);
                        updateGUI(false);
                    }
                }
            });
        }
        return platesSlider;
    }

    /**
     * Shows or hides the X plate. As an item listener it also runs when updateGUI changes its
     * state, and its updateGUI call then returns because of the lock.
     */
    private JCheckBox getXPlateCheckBox() {
        if (xPlateCheckBox == null) {
            xPlateCheckBox = new JCheckBox();
            xPlateCheckBox.setText("X");
            xPlateCheckBox.addItemListener(new java.awt.event.ItemListener() {
                @Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
                    axisAppear.setShowPlateX(e.getStateChange() == ItemEvent.SELECTED);
                    updateGUI();
                }
            });
        }
        return xPlateCheckBox;
    }

    /**
     * Same as getXPlateCheckBox, for the Y plate.
     */
    private JCheckBox getYPlateCheckBox() {
        if (yPlateCheckBox == null) {
            yPlateCheckBox = new JCheckBox();
            yPlateCheckBox.setText("Y");
            yPlateCheckBox.addItemListener(new java.awt.event.ItemListener() {
                @Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
                    axisAppear.setShowPlateY(e.getStateChange() == ItemEvent.SELECTED);
                    updateGUI();
                }
            });
        }
        return yPlateCheckBox;
    }

    /**
     * Same as getXPlateCheckBox, for the Z plate.
     */
    private JCheckBox getZPlateCheckBox() {
        if (zPlateCheckBox == null) {
            zPlateCheckBox = new JCheckBox();
            zPlateCheckBox.setText("Z");
            zPlateCheckBox.addItemListener(new java.awt.event.ItemListener() {
                @Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
                    axisAppear.setShowPlateZ(e.getStateChange() == ItemEvent.SELECTED);
                    updateGUI();
                }
            });
        }
        return zPlateCheckBox;
    }

    /**
     * This method initializes platesPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPlatesPanel() {
        if (platesPanel == null) {
            platesPanel = new JPanel();
            // The field is assigned before this line, so the nested getPlatesPanel call returns
            // this same panel instead of recursing. BoxLayout needs its target to be the panel it
            // lays out, or it refuses to be shared.
            platesPanel.setLayout(new BoxLayout(getPlatesPanel(), BoxLayout.X_AXIS));
            platesPanel.add(getXPlateCheckBox(), null);
            platesPanel.add(getYPlateCheckBox(), null);
            platesPanel.add(getZPlateCheckBox(), null);
        }
        return platesPanel;
    }

    /**
     * This method initializes centerPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getCenterPanel() {
        // Two rows in a GridBagLayout. The axis and tick-number grid sits on top and stretches
        // only horizontally. The grids and plates row below takes all spare height (weighty 1) and
        // is anchored north.
        if (centerPanel == null) {
            GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
            gridBagConstraints23.gridy = 1;
            gridBagConstraints23.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints23.weightx = 1.0;
            gridBagConstraints23.weighty = 1.0;
            gridBagConstraints23.anchor = GridBagConstraints.NORTH;
            gridBagConstraints23.gridx = 0;
            GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
            gridBagConstraints12.gridx = 0;
            gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints12.gridy = 0;
            centerPanel = new JPanel();
            centerPanel.setLayout(new GridBagLayout());
            centerPanel.setName("");
            centerPanel.add(getJPanel13(), gridBagConstraints12);
            centerPanel.add(getJPanel6(), gridBagConstraints23);
        }
        return centerPanel;
    }

    /**
     * This method initializes jPanel11
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel11() {
        // Axis Grids group: the grids switch and grid color box on row 0, the X/Y/Z grid boxes
        // across three columns on row 1, and the color-tick-grids switch on row 2. Its preferred
        // size is fixed at 130 by 98.
        if (jPanel11 == null) {
            GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
            gridBagConstraints14.gridx = 0;
            gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints14.gridwidth = 3;
            gridBagConstraints14.gridy = 1;
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints3.gridx = 0;
            gridBagConstraints3.gridy = 2;
            gridBagConstraints3.weightx = 1.0;
            gridBagConstraints3.weighty = 1.0;
            gridBagConstraints3.anchor = GridBagConstraints.CENTER;
            gridBagConstraints3.gridwidth = 3;
            GridBagConstraints gridBagConstraints2a = new GridBagConstraints();
            gridBagConstraints2a.gridx = 1;
            gridBagConstraints2a.gridy = 0;
            GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
            gridBagConstraints11.gridx = 0;
            gridBagConstraints11.gridy = 0;
            jPanel11 = new JPanel();
            jPanel11.setLayout(new GridBagLayout());
            jPanel11.setBorder(BorderFactory.createTitledBorder("Axis Grids"));
            jPanel11.setPreferredSize(new Dimension(130, 98));
            jPanel11.add(getGridsCheckBox(), gridBagConstraints11);
            jPanel11.add(getGridsBox(), gridBagConstraints2a);
            jPanel11.add(getGridTicksCheckBox(), gridBagConstraints3);
            jPanel11.add(getGridsPanel(), gridBagConstraints14);
        }
        return jPanel11;
    }

    /**
     * This method initializes jPanel12, which holds the plates controls and the transparency slider.
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel12() {
        // Axis Glass Plates group: the plates switch and color box on row 0 and the X/Y/Z plate
        // boxes on row 1. Row 2 holds the Transparency label over columns 0 and 1, with the slider
        // in column 2 taking the spare width.
        if (jPanel12 == null) {
            GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
            gridBagConstraints21.gridx = 0;
            gridBagConstraints21.gridwidth = 2;
            gridBagConstraints21.weighty = 1.0;
            gridBagConstraints21.anchor = GridBagConstraints.CENTER;
            gridBagConstraints21.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints21.gridy = 2;
            // jLabel is created here, and the plates switch listener enables and disables it, so
            // that listener depends on this panel having been built. The constructor builds it
            // before any event can fire.
            jLabel = new JLabel();
            jLabel.setText("Transparency");
            GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
            gridBagConstraints19.gridx = 0;
            gridBagConstraints19.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints19.gridwidth = 3;
            gridBagConstraints19.gridy = 1;
            GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
            gridBagConstraints18.fill = GridBagConstraints.BOTH;
            gridBagConstraints18.gridy = 2;
            gridBagConstraints18.weightx = 1.0;
            gridBagConstraints18.gridwidth = 1;
            gridBagConstraints18.gridx = 2;
            GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
            gridBagConstraints17.gridx = 1;
            gridBagConstraints17.gridy = 0;
            GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
            gridBagConstraints16.gridx = 0;
            gridBagConstraints16.gridy = 0;
            jPanel12 = new JPanel();
            jPanel12.setLayout(new GridBagLayout());
            jPanel12.setBorder(BorderFactory.createTitledBorder("Axis Glass Plates"));
            // Preferred height is 110 when License.isWinOS returns true and 90 otherwise. The
            // width is 130 either way.
            if (License.isWinOS())
                jPanel12.setPreferredSize(new Dimension(130, 110));
            else
                jPanel12.setPreferredSize(new Dimension(130, 90));
            jPanel12.add(getPlatesCheckBox(), gridBagConstraints16);
            jPanel12.add(getPlatesBox(), gridBagConstraints17);
            jPanel12.add(getPlatesSlider(), gridBagConstraints18);
            jPanel12.add(getPlatesPanel(), gridBagConstraints19);
            jPanel12.add(jLabel, gridBagConstraints21);
        }
        return jPanel12;
    }

    /**
     * This method initializes jPanel13
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel13() {
        // Two-row grid of nine columns. Row 0 has the Axis switch over columns 0 and 1 and the
        // all-axes color box in column 2, then X, Y and Z checkboxes in columns 3, 5 and 7, each
        // followed by its color box. Row 1 repeats this for tick numbers. GridBagLayout gives each
        // column its largest weightx, so columns 3, 5 and 7 absorb spare width in both rows.
        if (jPanel13 == null) {
            GridBagConstraints gridBagConstraints121 = new GridBagConstraints();
            gridBagConstraints121.gridx = 2;
            gridBagConstraints121.gridy = 0;
            GridBagConstraints gridBagConstraints36 = new GridBagConstraints();
            gridBagConstraints36.fill = GridBagConstraints.NONE;
            gridBagConstraints36.gridx = 8;
            gridBagConstraints36.gridy = 0;
            gridBagConstraints36.ipady = 0;
            gridBagConstraints36.weightx = 0.0;
            gridBagConstraints36.insets = new Insets(1, 0, 0, 0);
            GridBagConstraints gridBagConstraints35 = new GridBagConstraints();
            gridBagConstraints35.fill = GridBagConstraints.BOTH;
            gridBagConstraints35.gridy = 0;
            gridBagConstraints35.weightx = 1.0;
            gridBagConstraints35.weighty = 1.0;
            gridBagConstraints35.gridx = 7;
            GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
            gridBagConstraints34.fill = GridBagConstraints.NONE;
            gridBagConstraints34.gridx = 6;
            gridBagConstraints34.gridy = 0;
            gridBagConstraints34.ipady = 0;
            gridBagConstraints34.weightx = 0.0;
            gridBagConstraints34.insets = new Insets(1, 0, 0, 0);
            GridBagConstraints gridBagConstraints33 = new GridBagConstraints();
            gridBagConstraints33.fill = GridBagConstraints.BOTH;
            gridBagConstraints33.gridy = 0;
            gridBagConstraints33.weightx = 1.0;
            gridBagConstraints33.weighty = 1.0;
            gridBagConstraints33.gridx = 5;
            GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
            gridBagConstraints32.fill = GridBagConstraints.NONE;
            gridBagConstraints32.gridx = 4;
            gridBagConstraints32.gridy = 0;
            gridBagConstraints32.ipady = 0;
            gridBagConstraints32.weightx = 0.0;
            gridBagConstraints32.insets = new Insets(1, 0, 0, 0);
            GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
            gridBagConstraints31.fill = GridBagConstraints.BOTH;
            gridBagConstraints31.gridy = 0;
            gridBagConstraints31.weightx = 1.0;
            gridBagConstraints31.weighty = 1.0;
            gridBagConstraints31.gridx = 3;
            GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
            gridBagConstraints30.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints30.gridx = 0;
            gridBagConstraints30.gridy = 0;
            gridBagConstraints30.weightx = 0.0;
            gridBagConstraints30.weighty = 1.0;
            gridBagConstraints30.gridwidth = 2;
            GridBagConstraints gridBagConstraints29 = new GridBagConstraints();
            gridBagConstraints29.fill = GridBagConstraints.NONE;
            gridBagConstraints29.gridx = 8;
            gridBagConstraints29.gridy = 1;
            gridBagConstraints29.insets = new Insets(1, 0, 0, 0);
            GridBagConstraints gridBagConstraints28 = new GridBagConstraints();
            gridBagConstraints28.fill = GridBagConstraints.BOTH;
            gridBagConstraints28.gridy = 1;
            gridBagConstraints28.weightx = 0.0;
            gridBagConstraints28.gridx = 7;
            GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
            gridBagConstraints27.fill = GridBagConstraints.NONE;
            gridBagConstraints27.gridx = 6;
            gridBagConstraints27.gridy = 1;
            gridBagConstraints27.insets = new Insets(1, 0, 0, 0);
            GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
            gridBagConstraints26.fill = GridBagConstraints.BOTH;
            gridBagConstraints26.gridx = 5;
            gridBagConstraints26.gridy = 1;
            gridBagConstraints26.insets = new Insets(0, 0, 0, 0);
            GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
            gridBagConstraints25.insets = new Insets(1, 0, 0, 0);
            gridBagConstraints25.gridy = 1;
            gridBagConstraints25.gridx = 4;
            GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
            gridBagConstraints24.fill = GridBagConstraints.BOTH;
            gridBagConstraints24.gridy = 1;
            gridBagConstraints24.gridx = 3;
            GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
            gridBagConstraints15.fill = GridBagConstraints.NONE;
            gridBagConstraints15.gridx = 2;
            gridBagConstraints15.gridy = 1;
            gridBagConstraints15.insets = new Insets(1, 0, 0, 0);
            GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
            gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints13.gridx = 0;
            gridBagConstraints13.gridy = 1;
            gridBagConstraints13.weighty = 1.0;
            gridBagConstraints13.gridwidth = 2;
            GridBagConstraints gridBagConstraints3a = new GridBagConstraints();
            gridBagConstraints3a.gridx = 4;
            gridBagConstraints3a.weightx = 1.0;
            gridBagConstraints3a.gridy = 4;
            // The per-axis checkboxes are built inline here rather than by getters. They use
            // ActionListeners, so updateGUI's setSelected does not call them back. Right alignment
            // pushes each check next to the color box to its right.
            zTickCheckBox = new JCheckBox("Z");
            zTickCheckBox.addActionListener(new java.awt.event.ActionListener() {
                @Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Index 2 is the Z axis, matching isShowTickLabels(2) in updateGUI; 0 and 1
                    // below are X and Y.
                    axisAppear.setShowTickLabels(2, zTickCheckBox.isSelected());
                    updateGUI();

                }
            });
            zTickCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);
            yTickCheckBox = new JCheckBox("Y");
            yTickCheckBox.addActionListener(new java.awt.event.ActionListener() {
                @Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
                    axisAppear.setShowTickLabels(1, yTickCheckBox.isSelected());
                    updateGUI();
                }
            });
            yTickCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);
            xTickCheckBox = new JCheckBox("X");
            xTickCheckBox.addActionListener(new java.awt.event.ActionListener() {
                @Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
                    axisAppear.setShowTickLabels(0, xTickCheckBox.isSelected());
                    updateGUI();
                }
            });
            xTickCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);
            zAxisCheckBox = new JCheckBox("Z");
            zAxisCheckBox.addActionListener(new java.awt.event.ActionListener() {
                @Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Same indexing as the tick boxes: 2 is Z, read back through isShowAxis(2).
                    axisAppear.setShowAxis(2, zAxisCheckBox.isSelected());
                    updateGUI();

                }
            });
            zAxisCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);
            yAxisCheckBox = new JCheckBox("Y");
            yAxisCheckBox.addActionListener(new java.awt.event.ActionListener() {
                @Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
                    axisAppear.setShowAxis(1, yAxisCheckBox.isSelected());
                    updateGUI();
                }
            });
            yAxisCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);
            xAxisCheckBox = new JCheckBox("X");
            xAxisCheckBox.addActionListener(new java.awt.event.ActionListener() {
                @Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
                    axisAppear.setShowAxis(0, xAxisCheckBox.isSelected());
                    updateGUI();
                }
            });
            xAxisCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);
            jPanel13 = new JPanel();
            jPanel13.setLayout(new GridBagLayout());

            jPanel13.add(getTickLabelsCheckBox(), gridBagConstraints13);
            jPanel13.add(getTickBox(), gridBagConstraints15);
            jPanel13.add(xTickCheckBox, gridBagConstraints24);
            jPanel13.add(getXTickBox(), gridBagConstraints25);
            jPanel13.add(yTickCheckBox, gridBagConstraints26);
            jPanel13.add(getYTickBox(), gridBagConstraints27);
            jPanel13.add(zTickCheckBox, gridBagConstraints28);
            jPanel13.add(getZTickBox(), gridBagConstraints29);

            jPanel13.add(getAxisCheckBox(), gridBagConstraints30);
            jPanel13.add(xAxisCheckBox, gridBagConstraints31);
            jPanel13.add(getXAxisBox(), gridBagConstraints32);
            jPanel13.add(yAxisCheckBox, gridBagConstraints33);
            jPanel13.add(getYAxisBox(), gridBagConstraints34);
            jPanel13.add(zAxisCheckBox, gridBagConstraints35);
            jPanel13.add(getZAxisBox(), gridBagConstraints36);

            // The all-axes color box is added last, but its constraints place it in row 0, column
            // 2, next to the Axis switch.
            jPanel13.add(getAxisBox(), gridBagConstraints121);

        }
        return jPanel13;
    }

    /**
     * This method initializes gridsPanel
     *
     * @return javax.swing.JPanel
     */
    private JPanel getGridsPanel() {
        if (gridsPanel == null) {
            gridsPanel = new JPanel();
            // Same self-reference as in getPlatesPanel: the field is already set, so the nested
            // call returns this panel.
            gridsPanel.setLayout(new BoxLayout(getGridsPanel(), BoxLayout.X_AXIS));
            gridsPanel.add(getXGridCheckBox(), null);
            gridsPanel.add(getYGridCheckBox(), null);
            gridsPanel.add(getZGridCheckBox(), null);
        }
        return gridsPanel;
    }

    /**
     * This method initializes xGridCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getXGridCheckBox() {
        // Toggles the X-axis grid. As an item listener it also fires when updateGUI changes its
        // selection, and its updateGUI call then returns because of the lock.
        if (xGridCheckBox == null) {
            xGridCheckBox = new JCheckBox();
            xGridCheckBox.setText("X");
            xGridCheckBox.addItemListener(new java.awt.event.ItemListener() {
                @Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
                    axisAppear.setShowGridsX(e.getStateChange() == ItemEvent.SELECTED);
                    updateGUI();
                }
            });
        }
        return xGridCheckBox;
    }

    /**
     * This method initializes yGridCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getYGridCheckBox() {
        // Same as getXGridCheckBox, for the Y-axis grid.
        if (yGridCheckBox == null) {
            yGridCheckBox = new JCheckBox();
            yGridCheckBox.setText("Y");
            yGridCheckBox.addItemListener(new java.awt.event.ItemListener() {
                @Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
                    axisAppear.setShowGridsY(e.getStateChange() == ItemEvent.SELECTED);
                    updateGUI();
                }
            });
        }
        return yGridCheckBox;
    }

    /**
     * This method initializes zGridCheckBox
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getZGridCheckBox() {
        // Same as getXGridCheckBox, for the Z-axis grid.
        if (zGridCheckBox == null) {
            zGridCheckBox = new JCheckBox();
            zGridCheckBox.setText("Z");
            zGridCheckBox.addItemListener(new java.awt.event.ItemListener() {
                @Override
				public void itemStateChanged(java.awt.event.ItemEvent e) {
                    axisAppear.setShowGridsZ(e.getStateChange() == ItemEvent.SELECTED);
                    updateGUI();
                }
            });
        }
        return zGridCheckBox;
    }

    /**
     * This method initializes jPanel6
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel6() {
        // Lays the grids group and the plates group side by side. When setAxisAppearance hides the
        // plates group, only the grids group remains in this row.
        if (jPanel6 == null) {
            GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
            gridBagConstraints9.gridwidth = 5;
            gridBagConstraints9.gridy = 0;
            gridBagConstraints9.ipadx = 100;
            gridBagConstraints9.ipady = 20;
            gridBagConstraints9.weightx = 1.0;
            gridBagConstraints9.gridx = 0;
            jPanel6 = new JPanel();
            // Same self-reference as in getPlatesPanel: the field is already set, so the nested
            // call returns this panel.
            jPanel6.setLayout(new BoxLayout(getJPanel6(), BoxLayout.X_AXIS));
            jPanel6.add(getJPanel11(), null);
            jPanel6.add(getJPanel12(), null);
        }
        return jPanel6;
    }

    /**
     * All-axes color box. A press copies its color to the X, Y and Z boxes and to all three model
     * axis colors, then syncs the controls and refreshes the renderer. Afterwards it displays the
     * X color, which now equals the chosen one.
     */
    private ColorBox getAxisBox() {
        if (axisBox == null) {
            axisBox = new ColorBox();
            axisBox.setBackground(Color.black);
            axisBox.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
				public void mousePressed(java.awt.event.MouseEvent e) {
                    Color c = axisBox.getColor();
                    xAxisBox.setBackground(c);
                    yAxisBox.setBackground(c);
                    zAxisBox.setBackground(c);
                    // One Color3f instance is handed to all three setters.
                    Color3f cc = new Color3f(c);
                    axisAppear.setAxisColorX(cc);
                    axisAppear.setAxisColorY(cc);
                    axisAppear.setAxisColorZ(cc);
                    updateGUI(false);
                }
            });
        }
        return axisBox;
    }

}
