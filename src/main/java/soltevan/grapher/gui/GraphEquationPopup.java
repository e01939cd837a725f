/*
 * Right-click menu for an equation panel that offers animation step and delay choices plus a 2D/3D
 * switch, added before CopyPopup's own initialize runs. init(eqPanel) points g at that panel's
 * graph and checks the items matching its DrawAttributes, with lock set so these programmatic
 * selections are not treated as user choices. Step choices are written to g's attributes and delay
 * choices to a static setting in DrawAttributes. A 2D/3D choice is forwarded to DrawSetup's graph
 * combo box instead of the attributes.
 */
package soltevan.grapher.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

import soltevan.calculator.gui.CopyPopup;
import soltevan.calculator.gui.EquationPanel;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;

public class GraphEquationPopup extends CopyPopup {
	private static final long serialVersionUID = 1L;
	private ButtonGroup group;
	private JRadioButtonMenuItem graph2DMenuItem;
	private JRadioButtonMenuItem graph3DMenuItem;
	private JMenu sliderStepMenu, sliderDelayMenu;
	// suppresses the item listeners while init() syncs the menu with the graph
	private boolean lock;
	// the graph of the panel the popup was opened for
	private Graph g;

	@Override
	protected void init(final EquationPanel eqPanel) {
		// Without lock, the setSelected calls below would fire the 2D/3D item listeners and push
		// the graph's own mode back into the combo box.
		lock = true;

		g = GraphManager.getInstance().get(eqPanel);
		final DrawAttributes drawAttributes = g.getDrawAttributes();

		if (drawAttributes.is2D()) {
			graph2DMenuItem.setSelected(true);
		} else if (drawAttributes.is3D()) {
			graph3DMenuItem.setSelected(true);
		} else {
			// Neither mode applies, so no item remains checked from a graph shown earlier.
			group.clearSelection();
		}

		// getSliderSteps and getSliderDelay are used directly as child indexes, so they must stay
		// within 0 to 9 and 0 to 8, the order in which addSliderMenus adds the items. For example,
		// a step value of 3 checks "10". setSelected fires no action listener, so nothing is
		// written back.
		sliderStepMenu.setVisible(drawAttributes.isSlider());
		((JMenuItem) sliderStepMenu.getMenuComponent(drawAttributes.getSliderSteps())).setSelected(true);

		sliderDelayMenu.setVisible(drawAttributes.isSlider());
		((JMenuItem) sliderDelayMenu.getMenuComponent(DrawAttributes.getSliderDelay())).setSelected(true);

		graph2DMenuItem.setVisible(drawAttributes.isGraph());
		graph3DMenuItem.setVisible(drawAttributes.isGraph());

		lock = false;
	}

	@Override
	protected void initialize() {
		addSliderMenus();

		add(getGraph2DMenuItem());
		add(getGraph3DMenuItem());

		group = new ButtonGroup();
		group.add(getGraph2DMenuItem());
		group.add(getGraph3DMenuItem());

		addSeparator();

		super.initialize();
	}

	private void addSliderMenus() {

		{// slider menu
			final ButtonGroup group2 = new ButtonGroup();
			JRadioButtonMenuItem rbutton;

			// Each item's position in this menu equals the value its listener stores ("Auto" is 0,
			// "1000" is 9). The lambdas read g at click time, so they act on the graph given to
			// the latest init.
			sliderStepMenu = new JMenu("Animation Steps");
			sliderStepMenu.add(rbutton = new JRadioButtonMenuItem("Auto"));
			rbutton.addActionListener(e -> g.getDrawAttributes().setSliderSteps(0));
			group2.add(rbutton);
			sliderStepMenu.add(rbutton = new JRadioButtonMenuItem("2"));
			rbutton.addActionListener(e -> g.getDrawAttributes().setSliderSteps(1));
			group2.add(rbutton);
			sliderStepMenu.add(rbutton = new JRadioButtonMenuItem("5"));
			rbutton.addActionListener(e -> g.getDrawAttributes().setSliderSteps(2));
			group2.add(rbutton);
			sliderStepMenu.add(rbutton = new JRadioButtonMenuItem("10"));
			rbutton.addActionListener(e -> g.getDrawAttributes().setSliderSteps(3));
			group2.add(rbutton);
			sliderStepMenu.add(rbutton = new JRadioButtonMenuItem("20"));
			rbutton.addActionListener(e -> g.getDrawAttributes().setSliderSteps(4));
			group2.add(rbutton);
			sliderStepMenu.add(rbutton = new JRadioButtonMenuItem("50"));
			rbutton.addActionListener(e -> g.getDrawAttributes().setSliderSteps(5));
			group2.add(rbutton);
			sliderStepMenu.add(rbutton = new JRadioButtonMenuItem("100"));
			rbutton.addActionListener(e -> g.getDrawAttributes().setSliderSteps(6));
			group2.add(rbutton);
			sliderStepMenu.add(rbutton = new JRadioButtonMenuItem("200"));
			rbutton.addActionListener(e -> g.getDrawAttributes().setSliderSteps(7));
			group2.add(rbutton);
			sliderStepMenu.add(rbutton = new JRadioButtonMenuItem("500"));
			rbutton.addActionListener(e -> g.getDrawAttributes().setSliderSteps(8));
			group2.add(rbutton);
			sliderStepMenu.add(rbutton = new JRadioButtonMenuItem("1000"));
			rbutton.addActionListener(e -> g.getDrawAttributes().setSliderSteps(9));
			group2.add(rbutton);

			add(sliderStepMenu);
		}

		{// slider delay
			final ButtonGroup group2 = new ButtonGroup();
			JRadioButtonMenuItem rbutton;

			// Uses the same position-equals-value scheme, from "0s" at 0 to "5s" at 8. The setting
			// is static, so one choice applies to every graph.
			sliderDelayMenu = new JMenu("Animation delay");
			sliderDelayMenu.add(rbutton = new JRadioButtonMenuItem("0s"));
			rbutton.addActionListener(e -> DrawAttributes.setSliderDelay(0));
			group2.add(rbutton);
			sliderDelayMenu.add(rbutton = new JRadioButtonMenuItem("0.1s"));
			rbutton.addActionListener(e -> DrawAttributes.setSliderDelay(1));
			group2.add(rbutton);
			sliderDelayMenu.add(rbutton = new JRadioButtonMenuItem("0.2s"));
			rbutton.addActionListener(e -> DrawAttributes.setSliderDelay(2));
			group2.add(rbutton);
			sliderDelayMenu.add(rbutton = new JRadioButtonMenuItem("0.5s"));
			rbutton.addActionListener(e -> DrawAttributes.setSliderDelay(3));
			group2.add(rbutton);
			sliderDelayMenu.add(rbutton = new JRadioButtonMenuItem("1s"));
			rbutton.addActionListener(e -> DrawAttributes.setSliderDelay(4));
			group2.add(rbutton);
			sliderDelayMenu.add(rbutton = new JRadioButtonMenuItem("2s"));
			rbutton.addActionListener(e -> DrawAttributes.setSliderDelay(5));
			group2.add(rbutton);
			sliderDelayMenu.add(rbutton = new JRadioButtonMenuItem("3s"));
			rbutton.addActionListener(e -> DrawAttributes.setSliderDelay(6));
			group2.add(rbutton);
			sliderDelayMenu.add(rbutton = new JRadioButtonMenuItem("4s"));
			rbutton.addActionListener(e -> DrawAttributes.setSliderDelay(7));
			group2.add(rbutton);
			sliderDelayMenu.add(rbutton = new JRadioButtonMenuItem("5s"));
			rbutton.addActionListener(e -> DrawAttributes.setSliderDelay(8));
			group2.add(rbutton);

			add(sliderDelayMenu);
		}
	}

	public static void init(final DrawSetup drawSetup, final MainPanel mainPanel) {
		instance = new GraphEquationPopup();
	}

	/**
	 * Creates the item on the first call only, so initialize's two calls add and group the same
	 * object.
	 */
	private JRadioButtonMenuItem getGraph2DMenuItem() {
		if (graph2DMenuItem == null) {
			graph2DMenuItem = new JRadioButtonMenuItem();
			graph2DMenuItem.setText("2D");
			graph2DMenuItem.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {
					if (lock) {
						return;
					}

					// Only SELECTED acts; the DESELECTED event sent to the other item in the group
					// is ignored. Selecting the combo box entry is how the graph's mode actually
					// changes.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						MainPanel.getInstance().getDrawSetup().getGraphComboBox1().setSelectedItem("2D");
					}
				}
			});
		}
		return graph2DMenuItem;
	}

	private JRadioButtonMenuItem getGraph3DMenuItem() {
		if (graph3DMenuItem == null) {
			graph3DMenuItem = new JRadioButtonMenuItem();
			graph3DMenuItem.setText("3D");
			graph3DMenuItem.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {
					if (lock) {
						return;
					}

					if (e.getStateChange() == ItemEvent.SELECTED) {
						MainPanel.getInstance().getDrawSetup().getGraphComboBox1().setSelectedItem("3D");
					}
				}
			});
		}
		return graph3DMenuItem;
	}

}
