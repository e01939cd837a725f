/*
 * Builds the right-click menu of the graph canvas, which edits the current sheet's axis. Two
 * entries jump to tabs of the axis setup panel. Three radio groups choose the background (black or
 * white), the axis colouring (colourful or grey) and the axis shape (surround, center or simple
 * center). The items are static fields because the helper methods read their selection state to
 * decide what to write into the sheet's AxisAttributes. For that reason initPopup must run before
 * any helper, and only after Sheet.getCanvas() exists. Each time the menu opens, the radio states
 * are reloaded from the current sheet, so they describe that sheet rather than the last click.
 */
package soltevan.grapher.gui;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.vecmath.Color3f;

import soltevan.grapher.MainPanel;
import soltevan.grapher.math.AxisAppearance;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.math.Sheet;

public class CanvasPopup {

	/**
	 * These stay null until initPopup runs; applyTheme, isGreyAxis and resetAndApplyAxisAttributes
	 * all read their selection state.
	 */
	private static JRadioButtonMenuItem blackBackgroundMenuItem;
	private static JRadioButtonMenuItem whiteBackgroundMenuItem;
	private static JRadioButtonMenuItem colorfulMenuItem;
	private static JRadioButtonMenuItem greyMenuItem;
	private static JRadioButtonMenuItem surroundAxisMenuItem;
	private static JRadioButtonMenuItem centerAxisMenuItem;
	private static JRadioButtonMenuItem simpleAxisMenuItem;

	public static void initPopup() {
		JPopupMenu popup = new JPopupMenu();
	
		// show axis settings GUI
		JMenuItem menuItem = new JMenuItem("Axis Settings...");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Selects tab 1 of the main panel, then tab 0 of the axis setup for settings; the
				// next item selects tab 1 there for appearance.
				MainPanel.getInstance().getJTabbedPane().setSelectedIndex(1);
				MainPanel.getInstance().getAxisSetup().getJTabbedPane().setSelectedIndex(0);
			}
		});
		popup.add(menuItem);
		//
		menuItem = new JMenuItem("Axis Appearance...");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MainPanel.getInstance().getJTabbedPane().setSelectedIndex(1);
				MainPanel.getInstance().getAxisSetup().getJTabbedPane().setSelectedIndex(1);
			}
		});
		popup.add(menuItem);

		// background color
		popup.addSeparator();
		blackBackgroundMenuItem = new JRadioButtonMenuItem("Black background");
		blackBackgroundMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// apply background color
				AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
				// The background is set before applyTheme because the grey axis shade depends on
				// which background is selected.
				axisAttributes.setBackgroundColor(new Color3f(0f, 0f, 0f));
				// axis colors
				applyTheme();
			}
		});
		popup.add(blackBackgroundMenuItem);
		//
		whiteBackgroundMenuItem = new JRadioButtonMenuItem("White background");
		whiteBackgroundMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// apply background color
				AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
				axisAttributes.setBackgroundColor(new Color3f(1f, 1f, 1f));
				// axis colors
				applyTheme();
			}
		});
		popup.add(whiteBackgroundMenuItem);
		
		// background group
		ButtonGroup backgroundGroup = new ButtonGroup();
		backgroundGroup.add(blackBackgroundMenuItem);
		backgroundGroup.add(whiteBackgroundMenuItem);

		// axis color
		popup.addSeparator();
		colorfulMenuItem = new JRadioButtonMenuItem("Colorful Axis");
		colorfulMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The appearance is reset while keeping the chosen shape, and then recoloured.
				// doUpdate is false because applyTheme already updates the GUI and redraws.
				resetAndApplyAxisAttributes(false);
				applyTheme();
			}
		});
		popup.add(colorfulMenuItem);
		//
		greyMenuItem = new JRadioButtonMenuItem("Grey Axis");
		greyMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetAndApplyAxisAttributes(false);
				applyTheme();
			}
		});
		popup.add(greyMenuItem);
		// axis color group
		ButtonGroup axisColorGroup = new ButtonGroup();
		axisColorGroup.add(colorfulMenuItem);
		axisColorGroup.add(greyMenuItem);

		// surround axis / center axis
		popup.addSeparator();
		surroundAxisMenuItem = new JRadioButtonMenuItem("Surround Axis");
		surroundAxisMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// doUpdate is true because no theme step follows, so this call redraws itself; the
				// reset also drops custom colours.
				resetAndApplyAxisAttributes(true);
			}
		});
		popup.add(surroundAxisMenuItem);
		//
		centerAxisMenuItem = new JRadioButtonMenuItem("Center Axis");
		centerAxisMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetAndApplyAxisAttributes(true);
			}
		});
		popup.add(centerAxisMenuItem);
		//
		simpleAxisMenuItem = new JRadioButtonMenuItem("Simple Center Axis");
		simpleAxisMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetAndApplyAxisAttributes(true);
			}
		});
		popup.add(simpleAxisMenuItem);

		// axis type group
		ButtonGroup axisShapeGroup = new ButtonGroup();
		axisShapeGroup.add(surroundAxisMenuItem);
		axisShapeGroup.add(centerAxisMenuItem);
		axisShapeGroup.add(simpleAxisMenuItem);
		
		// add listener
		Sheet.getCanvas().addMouseListener(new MouseAdapter() {
			// Holds the point of a normal press so the release can measure drag distance; it is
			// null after a popup-trigger press.
			Point start = null;
			public void mousePressed(MouseEvent e) {
				// Platforms report the popup trigger on either press or release. On press the menu
				// opens at once; on release it opens only after a near-still click.
				if (e.isPopupTrigger()) {
					popup(e);
					start = null;
				}
				else
					start = e.getPoint();
			}
			public void mouseReleased(MouseEvent e) {
				// For example, a press at (10,10) and release at (11,12) gives a distance of about
				// 2.24, so the menu shows. A release at (20,10) gives 10, so it does not.
				if (e.isPopupTrigger() && e.getPoint().distance(start) < 3) // only for a simple click
					popup(e);
				start = null;
			}
			private void popup(MouseEvent e) {
				// current axis attributes
				AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
				
				// update background color
				boolean blackBackground = !isWhiteBackground(axisAttributes);
				// These must be set before isGreyAxis runs, because that method compares against
				// the grey shade of the selected background.
				blackBackgroundMenuItem.setSelected(blackBackground);
				whiteBackgroundMenuItem.setSelected(!blackBackground);
				
				// update axis color
				AxisAppearance targetAxisAppearance = axisAttributes.isCenterAxis() ? axisAttributes.getCenterAxisAppearance() : axisAttributes.getSurroundAxisAppearance();
				boolean greyAxis = isGreyAxis(targetAxisAppearance);
				colorfulMenuItem.setSelected(!greyAxis);
				greyMenuItem.setSelected(greyAxis);

				// show popup menu
				popup.show(e.getComponent(), e.getX(), e.getY());
				
				// update axis shape type checkbox
				if (axisAttributes.isSurroundAxis()) {
					surroundAxisMenuItem.setSelected(true);
				}
				else if (targetAxisAppearance.isShowGrids() || targetAxisAppearance.isShowTickLabels()) {
					centerAxisMenuItem.setSelected(true);
				}
				else {
					simpleAxisMenuItem.setSelected(true);
				}
			}
		});
	}
	
	/**
	 * white / grey theme
	 */
	private static void applyTheme() {
		// Both appearances are recoloured so the theme holds whichever shape is active later.
		AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
		// change ALL appearances (both SURROUND and CENTER_AXIS)
		AxisAppearance surroundAxisAppearance = axisAttributes.getSurroundAxisAppearance();
		applyTheme(surroundAxisAppearance);
		AxisAppearance centerAxisAppearance = axisAttributes.getCenterAxisAppearance();
		applyTheme(centerAxisAppearance);
		// redraw
		updateGUIAndRedraw();
	}

	private static void applyTheme(AxisAppearance axisAppearance) {
		// colors
		boolean whiteBackground = whiteBackgroundMenuItem.isSelected();
		boolean greyAxis = greyMenuItem.isSelected();
		
		// grid color
		Color3f gridColor = AxisAppearance.GREY;
		// xyz axis color
		Color3f axisColorX; Color3f axisColorY; Color3f axisColorZ;
		Color3f tickLabelColorX; Color3f tickLabelColorY; Color3f tickLabelColorZ;
		
		if (greyAxis) {
			// all grey
			Color3f greyColor = getGreyColor(whiteBackground);
			axisColorX = axisColorY = axisColorZ = greyColor;
			tickLabelColorX = tickLabelColorY = tickLabelColorZ = greyColor;
		}
		else {
			// default
			axisColorX = AxisAppearance.RED;
			axisColorY = AxisAppearance.GREEN;
			axisColorZ = AxisAppearance.BLUE;
			tickLabelColorX = AxisAppearance.RED;
			tickLabelColorY = AxisAppearance.GREEN;
			tickLabelColorZ = AxisAppearance.BLUE;
		}
		
		// set colors
		axisAppearance.setGridColor(gridColor);
		axisAppearance.setAxisColorX(axisColorX);
		axisAppearance.setAxisColorY(axisColorY);
		axisAppearance.setAxisColorZ(axisColorZ);
		axisAppearance.setTickLabelColorX(tickLabelColorX);
		axisAppearance.setTickLabelColorY(tickLabelColorY);
		axisAppearance.setTickLabelColorZ(tickLabelColorZ);
	}
	
	private static Color3f getGreyColor(boolean whiteBackground) {
		// White background gives (0.1, 0.1, 0.1); black background gives (0.7, 0.7, 0.7).
		float greyValue = whiteBackground ? 0.1f : 0.7f;
		return new Color3f(greyValue, greyValue, greyValue); // 0f (black) - 1f (white)
	}

	private static boolean isWhiteBackground(AxisAttributes axisAttributes) {
		// Exact float equality is used, so (0.99, 1, 1) counts as a black background.
		return axisAttributes.getBackgroundColor().equals(new Color3f(1f, 1f, 1f));
	}

	private static boolean isGreyAxis(AxisAppearance axisAppearance) {
		// Uses the shade for the currently selected background item, so a mismatched background
		// makes the axis read as colourful.
		Color3f greyColor = getGreyColor(whiteBackgroundMenuItem.isSelected());
		return 
				axisAppearance.getGridColor().equals(AxisAppearance.GREY) &&
				axisAppearance.getAxisColorX().equals(greyColor) &&
				axisAppearance.getAxisColorY().equals(greyColor) &&
				axisAppearance.getAxisColorZ().equals(greyColor) &&
				axisAppearance.getTickLabelColorX().equals(greyColor) &&
				axisAppearance.getTickLabelColorY().equals(greyColor) &&
				axisAppearance.getTickLabelColorZ().equals(greyColor);
	}

	private static void resetAndApplyAxisAttributes(boolean doUpdate) {
		AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
		// The appearance is reset first, and then the shape flags are applied. A simple axis is a
		// center axis with grids and tick labels hidden on its center appearance.
		axisAttributes.resetAppearance();
		if (surroundAxisMenuItem.isSelected()) {
			axisAttributes.setCenterAxis(false);
			axisAttributes.setSurroundAxis(true);
		}
		else { // center / simple axis
			axisAttributes.setCenterAxis(true);
			axisAttributes.setSurroundAxis(false);
			if (simpleAxisMenuItem.isSelected()) {
				// CENTER_AXIS
				AxisAppearance centerAxisAppearance = axisAttributes.getCenterAxisAppearance();
				centerAxisAppearance.setShowGrids(false);
				centerAxisAppearance.setShowTickLabels(false);
			}
		}
		if (doUpdate)
			updateGUIAndRedraw();
	}
	
	private static void updateGUIAndRedraw() {
		// The axis GUI is refreshed, the sheet event is set, and then the graph is redrawn.
		MainPanel.getInstance().updateAxisGUI(); // reflect GUI
		MainPanel.getInstance().setEvent(MainPanel.EVENT_SHEET);
		GraphRenderer.redraw();
	}
}
