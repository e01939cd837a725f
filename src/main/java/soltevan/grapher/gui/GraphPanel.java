/*
 * Builds a Swing panel with a fixed toolbar above a tabbed pane of graph sheets. Toolbar buttons
 * act either on the current Sheet of the GraphManager singleton or on static Sheet operations
 * (save, copy, print, anti-aliasing). Each widget is created lazily by its getter and cached in a
 * field. The constructor's call to initialize reaches getJToolBar1, which builds every button, so
 * the public view methods can rely on those fields being set. Tab changes notify registered
 * DialogListeners, and zoom buttons fire a "Zoom" property change for outside observers.
 */
package soltevan.grapher.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.EventListenerList;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.FacebookShare;

/**
 * A panel that has a graph toolbar
 * on top of a canvas.
 * 
 *
 */
public class GraphPanel extends JPanel {	
	
	/**
	 * Looked up once when the panel is constructed. The reset and rotation handlers use this
	 * field, while the other handlers call GraphManager.getInstance() again at click time.
	 */
	private final GraphManager graphManager = GraphManager.getInstance();
	
	private static final long serialVersionUID = 1L;
	private JToolBar jToolBar1 = null;
	private JTabbedPane sheetsTabbedPane = null;
	private JPanel graphPanel = null;
	private JButton resetButton = null;
	private JToggleButton xRotButton = null;
	private JButton saveImgButton = null;
	private JButton printButton = null;
	private JButton copyButton = null;
	private JToggleButton smoothButton = null;
	private JToggleButton smoothNoButton = null;
	/**
	 * Stores DialogListener registrations as class/listener pairs, which fireDialogEvent walks.
	 */
	protected EventListenerList listenerList = new EventListenerList();
	private JButton zoomAllButton = null;
	private JButton zoomInButton = null;
	private JButton zoomOutButton = null;
	private JButton facebookShareButton;
	private JButton viewRotateButton;
	private JToggleButton frontView;
	private JToggleButton backView;
	private JToggleButton leftButton;
	private JToggleButton rightButton;
	private JToggleButton topButton;
	private JToggleButton bottomButton;
	private JToggleButton viewDefaultButton;

	/**
	 * Kept as a field so clearViewButtonSelection can clear it later. The anti-aliasing group, by
	 * contrast, is a local variable discarded after setup.
	 */
	private final ButtonGroup viewgroup = new ButtonGroup();

	/**
	 * This is the default constructor
	 */
	public GraphPanel() {
		super();
		initialize();
		// Set after initialize; the preferred size, not the 300x200 size set in initialize, is
		// what an enclosing layout manager consults.
		this.setPreferredSize(new Dimension(627, 300));
	}

	/**
	 * Registered listeners are called on every tab change of sheetsTabbedPane.
	 */
	public void addDialogListener(DialogListener l) {
		listenerList.add(DialogListener.class, l);
	}
	
	public void removeDialogListener(DialogListener l) {
		listenerList.remove(DialogListener.class, l);
	}	
	
	private void fireDialogEvent(DialogEvent event) {
		// A null event is replaced by a plain DialogEvent whose source is this panel, which is how
		// the tab listener fires.
		if(event == null) event = new DialogEvent(this);
		Object[] listeners = listenerList.getListenerList();
		// getListenerList returns a flat array alternating listener class and listener. With two
		// DialogListeners the array has length 4, and the loop checks indices 0 and 2 and calls
		// the objects at 1 and 3.
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == DialogListener.class) {
				((DialogListener) listeners[i + 1]).dialogEventOccurred(event);
			}
		}
	}
	
	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(300, 200);
		this.setLayout(new BorderLayout());
	    this.add(getJToolBar1(), BorderLayout.NORTH);
	    this.add(getSheetsTabbedPane(), BorderLayout.CENTER);
	}

	
	/**
	 * This method initializes the toolbar
	 * 
	 * @return javax.swing.JToolBar
	 */
	public JToolBar getJToolBar1() {
		// Lazy build: the first call creates and wires every toolbar button through its getter,
		// and later calls just return the cached toolbar.
		if (jToolBar1 == null) {
			jToolBar1 = new JToolBar();
			jToolBar1.setFloatable(false);
			jToolBar1.add(getSaveImgButton());
			jToolBar1.add(getCopyButton());
			jToolBar1.add(getFacebookShareButton());
			jToolBar1.add(getPrintButton());
			jToolBar1.addSeparator();
			jToolBar1.add(getResetButton());
			jToolBar1.add(getXRotButton());
			jToolBar1.addSeparator();
			jToolBar1.add(getSmoothNoButton());
			jToolBar1.add(getSmoothButton());
			jToolBar1.addSeparator();
			jToolBar1.add(getZoomAllButton());
			jToolBar1.add(getZoomInButton());
			jToolBar1.add(getZoomOutButton());
			// Makes the two anti-aliasing toggles mutually exclusive. Each one's listener acts
			// only on SELECTED, so every switch applies the new mode once, through the button
			// being turned on.
			ButtonGroup group = new ButtonGroup();
			group.add(getSmoothNoButton());
			group.add(getSmoothButton());
			
			jToolBar1.addSeparator();
			jToolBar1.add(getFrontView());
			jToolBar1.add(getBackView());
			jToolBar1.add(getLeftButton());
			jToolBar1.add(getRightButton());
			jToolBar1.add(getTopButton());
			jToolBar1.add(getBottomButton());
			jToolBar1.add(getViewDefaultButton());
			// Only one of the seven view toggles can be selected at a time.
			// clearViewButtonSelection can later leave none selected.
			viewgroup.add(getFrontView());
			viewgroup.add(getBackView());
			viewgroup.add(getLeftButton());
			viewgroup.add(getRightButton());
			viewgroup.add(getTopButton());
			viewgroup.add(getBottomButton());
			viewgroup.add(getViewDefaultButton());
			
			jToolBar1.addSeparator();
			jToolBar1.add(getViewRotateButton());
			
			// Every child, separators included, is cast to JComponent. Making them non-focusable
			// means clicking a button does not take keyboard focus. The client property is a
			// look-and-feel hint that look-and-feels not recognising it ignore.
			for(Component c : jToolBar1.getComponents()) {
				c.setFocusable(false);
				((JComponent) c).putClientProperty("JButton.buttonType", "toolbar");
			}
		}
		return jToolBar1;
	}

	private AbstractButton getViewRotateButton() {
		// Starts disabled. The six fixed-view toggles enable it, and the default view button and
		// clearViewButtonSelection disable it again.
		if (viewRotateButton == null) {
			viewRotateButton = new JButton();
			viewRotateButton.setEnabled(false);
			viewRotateButton.setToolTipText("Rotate view 90 degrees clock-wise");
			viewRotateButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/clockwise.png")));
			viewRotateButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Rotates whichever sheet is current at click time.
					GraphManager.getInstance().getCurrentSheet().rotateView();
				}
			});
		}
		return viewRotateButton;
	}
	
	/**
	 * This method initializes sheetsTabbedPane	
	 * 	
	 * @return javax.swing.JTabbedPane	
	 */
	public JTabbedPane getSheetsTabbedPane() {
		if (sheetsTabbedPane == null) {
			sheetsTabbedPane = new JTabbedPane();
			// Only the first tab holds a component (graphPanel); the "3D Graph" tab is added with
			// a null component.
			sheetsTabbedPane.setTabPlacement(JTabbedPane.TOP);
			sheetsTabbedPane.addTab("2D Graph", getGraphPanel());
			sheetsTabbedPane.addTab("3D Graph", null);
			// Selects the 3D tab initially. Because the change listener is added afterwards, this
			// first selection fires no DialogEvent.
			sheetsTabbedPane.setSelectedIndex(1);
			sheetsTabbedPane.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					fireDialogEvent(null);
				}
			});			
		}
		return sheetsTabbedPane;
	}

	/**
	 * This method initializes graphPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	public JPanel getGraphPanel() {
		if (graphPanel == null) {
			// Starts as an empty BorderLayout container; nothing in this class adds content to it.
			graphPanel = new JPanel();
			graphPanel.setLayout(new BorderLayout());
		}
		return graphPanel;
	}

	private JButton getResetButton() {
		if (resetButton == null) {
			resetButton = new JButton();
			resetButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/stop.gif")));
			resetButton.setToolTipText("Reset Graph");
			resetButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Deselecting the toggle fires its item listener with DESELECTED, so rotation
					// is switched off before the view is reset.
					xRotButton.setSelected(false);
					graphManager.getCurrentSheet().resetView();
				}
			});
		}
		return resetButton;
	}
	
	private JToggleButton getXRotButton() {
		if (xRotButton == null) {
			xRotButton = new JToggleButton();
			xRotButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/play.gif")));
			xRotButton.setSelectedIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/pause.gif")));
			xRotButton.setToolTipText("Animat/Pause Rotation");
			xRotButton.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Rotation follows the toggle state: SELECTED gives true, DESELECTED gives
					// false, whether the change comes from a click or from the reset button.
					graphManager.getCurrentSheet().setRotating(e.getStateChange() == ItemEvent.SELECTED);
				}
			});
		}
		return xRotButton;
	}

	private JButton getSaveImgButton() {
		if (saveImgButton == null) {
			saveImgButton = new JButton();
			saveImgButton.setIcon(new ImageIcon(getClass().getResource( "/soltevan/calculator/icons/save.gif") ) );
			saveImgButton.setToolTipText("Save Graph");
			saveImgButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					saveGraph();
					}
			});			
		}
		return saveImgButton;
	}
	
	private JButton getPrintButton() {
		if (printButton == null) {
			printButton = new JButton();
			printButton.setIcon(new ImageIcon(getClass().getResource( "/soltevan/calculator/icons/print.gif") ) );
			printButton.setToolTipText("Print");
			printButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Printing goes through the static screenshot routine with the PRINT action
					// rather than through the current sheet object.
					Sheet.caputureScreenshot(Sheet.ScreenshotAction.PRINT);
					}
			});			
		}
		return printButton;
	}	
	
	private JToggleButton getSmoothButton() {
		if (smoothButton == null) {
			smoothButton = new JToggleButton();
			smoothButton.setToolTipText("Enable Anti-Aliasing (Nicer Rendering)");
			// Initial state comes from Config, and smoothNoButton takes the complement, so exactly
			// one toggle starts selected. The state is set before the listener is added, so
			// creation does not re-save the setting.
			smoothButton.setSelected(Config.getInstance().isAntiAliasEnabled());
			smoothButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/aa.gif") ) );
			smoothButton.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if(e.getStateChange() == ItemEvent.SELECTED) {
						System.out.println("Enabling Anti-Aliasing...");
						// Updates the renderer and the stored setting together, keeping the two
						// consistent.
						Sheet.setAntialiasingEnable(true);
						Config.getInstance().setAntiAliasEnabled(true);
					}
				}
			});
		}
		return smoothButton;
	}

	private JToggleButton getSmoothNoButton() {
		if (smoothNoButton == null) {
			smoothNoButton = new JToggleButton();
			smoothNoButton.setToolTipText("Disable Anti-Aliasing (Faster Rendering)");
			smoothNoButton.setSelected(!Config.getInstance().isAntiAliasEnabled());
			smoothNoButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/aa_no.gif") ) );
			smoothNoButton.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if(e.getStateChange() == ItemEvent.SELECTED) {
						System.out.println("Disabling Anti-Aliasing...");
						// Mirror of the smoothButton handler: only a SELECTED event turns
						// anti-aliasing off in both the renderer and Config.
						Sheet.setAntialiasingEnable(false);
						Config.getInstance().setAntiAliasEnabled(false);
					}
				}
			});
		}
		return smoothNoButton;
	}	

	private JButton getCopyButton() {
		if (copyButton == null) {
			copyButton = new JButton();
			copyButton.setIcon(new ImageIcon(getClass().getResource( "/soltevan/grapher/icons/copy.gif") ) );
			copyButton.setToolTipText("Copy to Clipboard");
			copyButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Delegates to Sheet's static clipboard routine; the panel keeps no image of
					// its own.
					Sheet.copyToClipboard();
					}
			});			
		}
		return copyButton;
	}	
	
	public void saveGraph() {
		// Public so callers outside the toolbar can trigger the same save as the save button.
		Sheet.saveImage();
	}

	private JButton getZoomAllButton() {
		if (zoomAllButton == null) {
			zoomAllButton = new JButton();
			zoomAllButton.setToolTipText("Zoom All");
			zoomAllButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/zoom_all.gif") ) );
			zoomAllButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					GraphManager.getInstance().zoomAll();
					// Old and new values are both null, and the property change support only
					// suppresses events whose values are equal and non-null, so this always
					// notifies "Zoom" listeners.
					firePropertyChange("Zoom", null, null);					
				}
			});
		}
		return zoomAllButton;
	}

	private JButton getZoomInButton() {
		if (zoomInButton == null) {
			zoomInButton = new JButton();
			zoomInButton.setToolTipText("Zoom In");
			zoomInButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/zoom_in.gif")));
			zoomInButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Zoom in and zoom out share the factor BigMath.TWO; the boolean selects the
					// direction, true here and false in the zoom-out handler.
					GraphManager.getInstance().zoom(BigMath.TWO, true);
					firePropertyChange("Zoom", null, null);
				}
			});
		}
		return zoomInButton;
	}

	private JButton getZoomOutButton() {
		if (zoomOutButton == null) {
			zoomOutButton = new JButton();
			zoomOutButton.setToolTipText("Zoom Out");
			zoomOutButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/zoom_out.gif")));
			zoomOutButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					GraphManager.getInstance().zoom(BigMath.TWO, false);
					firePropertyChange("Zoom", null, null);					
				}
			});
		}
		return zoomOutButton;
	}

	private JButton getFacebookShareButton() {
		if (facebookShareButton == null) {
			facebookShareButton = new JButton();
			facebookShareButton.setToolTipText("Share graph on facebook");
			facebookShareButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/facebook.png")));
			facebookShareButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					File f = null;
					try {
						// Fixed file name in the system temp directory, so each share overwrites
						// the image from the previous one.
						f = new File(System.getProperty("java.io.tmpdir"), "gc3Facebook.jpg");
						// The screenshot must be written to f before FacebookShare.share reads it.
						Sheet.caputureScreenshot(Sheet.ScreenshotAction.SAVE_AS_FILE, f);
						FacebookShare.share(f);
					} catch (Throwable t) {
						// Any Throwable from capture or sharing is reported here instead of
						// propagating out of the event handler.
						Util.reportError(t);
					}
				}
			});
		}
		return facebookShareButton;
	}
	
	private JToggleButton getFrontView() {
		if (frontView == null) {			
			frontView = new JToggleButton();
			frontView.setToolTipText("Front view");
			frontView.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/box1.gif")));
			frontView.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Selecting a fixed view allows 90-degree rotation of that view. The same
					// pattern of enabling rotation and then setting the mode repeats for the back,
					// left, right, top and bottom toggles.
					viewRotateButton.setEnabled(true);
					GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.FRONT);
				}
			});
		}
		return frontView;
	}

	private JToggleButton getBackView() {
		if (backView == null) {
			backView = new JToggleButton();
			backView.setToolTipText("Back view");
			backView.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/box2.gif")));
			backView.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					viewRotateButton.setEnabled(true);
					// Sets BACK on the current sheet, reusing the enable-rotation pattern of the
					// front view.
					GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.BACK);
				}
			});
		}
		return backView;
	}

	private JToggleButton getLeftButton() {
		if (leftButton == null) {
			leftButton = new JToggleButton();
			leftButton.setToolTipText("Left view");
			leftButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/box3.gif")));
			leftButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					viewRotateButton.setEnabled(true);
					// Sets LEFT on the current sheet.
					GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.LEFT);
				}
			});
		}
		return leftButton;
	}

	private JToggleButton getRightButton() {
		if (rightButton == null) {
			rightButton = new JToggleButton();
			rightButton.setToolTipText("Right view");
			rightButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/box4.gif")));
			rightButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					viewRotateButton.setEnabled(true);
					// Sets RIGHT on the current sheet.
					GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.RIGHT);
				}
			});
		}
		return rightButton;
	}
	
	private JToggleButton getTopButton() {
		if (topButton == null) {
			topButton = new JToggleButton();
			topButton.setToolTipText("Top view");
			topButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/box5.gif")));
			topButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					viewRotateButton.setEnabled(true);
					// Sets TOP on the current sheet.
					GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.TOP);
				}
			});
		}
		return topButton;
	}
	
	private JToggleButton getBottomButton() {
		if (bottomButton == null) {
			bottomButton = new JToggleButton();
			bottomButton.setToolTipText("Bottom view");
			bottomButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/box6.gif")));
			bottomButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					viewRotateButton.setEnabled(true);
					// Sets BOTTOM on the current sheet.
					GraphManager.getInstance().getCurrentSheet().setViewMode(Sheet.ViewMode.BOTTOM);
				}
			});
		}
		return bottomButton;
	}
	
	private JToggleButton getViewDefaultButton() {
		if (viewDefaultButton == null) {
			viewDefaultButton = new JToggleButton();
			viewDefaultButton.setToolTipText("Default view");
			viewDefaultButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/box.gif")));
			viewDefaultButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Turns rotation back off and resets the view. Unlike the reset button, it
					// leaves the animation toggle xRotButton unchanged.
					viewRotateButton.setEnabled(false);
					GraphManager.getInstance().getCurrentSheet().resetView();
				}
			});
		}
		return viewDefaultButton;
	}

	/**
	 * Covers only the six fixed-view toggles; the default view button and viewRotateButton are
	 * left as they are. This relies on the fields having been built by the constructor.
	 */
	public void setViewModeEnabled(boolean enable) {
		frontView.setEnabled(enable);
		backView.setEnabled(enable);
		topButton.setEnabled(enable);
		bottomButton.setEnabled(enable);
		leftButton.setEnabled(enable);
		rightButton.setEnabled(enable);
	}

	public void clearViewButtonSelection() {
		// Leaves no view toggle selected, and disables rotation to match. The current sheet's view
		// mode is not changed here.
		viewgroup.clearSelection();
		viewRotateButton.setEnabled(false);
	}
}
