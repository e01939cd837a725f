/*
 * Runs the grapher's main window panel on top of the calculator's main panel. It lays out the
 * equation side, a table/graph split and the draw and axis setup tabs. Each EquationPanel is
 * paired in GraphManager with a Graph whose DrawAttributes hold its type, colors and equations.
 * Events from the equation container, setup dialogs, keyboard and graph panel all end in
 * draw(event), which stores an event code and asks GraphRenderer to redraw. Documents are two
 * serialized ArrayLists: the draw attributes in panel order, then the axis attributes of sheets
 * "0" and "1". The lock, lockFocus and isFileLoading flags stop event handlers from acting while
 * panels are being built or refocused.
 */
package soltevan.grapher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.vecmath.Color3f;

import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.gui.LimitedVersionException;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.gui.event.ValueChangeEvent;
import soltevan.calculator.gui.event.ValueChangeListener;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.AxisSetup;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.gui.GraphEquationPopup;
import soltevan.grapher.gui.GraphPanel;
import soltevan.grapher.gui.MenuBar;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;
import soltevan.grapher.math.Sheet;

public class MainPanel extends soltevan.calculator.MainPanel {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Event codes passed to draw() and stored through setEvent; eqContainerChanged also compares a
	 * DialogEvent's command against these same values.
	 */
	public static final int EVENT_KEYPRESS = 1;
	public static final int EVENT_ENTER = 2;
	public static final int EVENT_RECOMPUTE = 3;
	public static final int EVENT_SHEET = 4;
	public static final int EVENT_SHEET_ENTER = 5;
	public static final int EVENT_DRAW_SETUP = 7;
	public static final int EVENT_SHEET_NO_AXIS = 8;
	
	/**
	 * Index into whichever example list showExample picks. It is shared across calls and across
	 * lists, and it wraps to 0 when the next example would run past the end of the current list.
	 */
	private static int exampleCounter = 0;

	/**
	 * Set while selectEquations and convertGraphToTable run, so eqContainerChanged neither makes
	 * another panel current nor moves focus during that time.
	 */
	private boolean lockFocus = false;
	
	private JSplitPane jSplitPane;
	private DrawSetup drawSetup;
	private AxisSetup axisSetup;	
	private JSplitPane tableGraphSplitPane;
	private TablePanel tablePanel;
	private DecimalPanel decimalPanel;
	private JToggleButton tableButton;
	
	private GraphPanel graphPanel;
	
	/**
	 * True while a panel is being inserted or updated. Both updateEqPanel and eqContainerChanged
	 * return at once while it is set, so widget changes made here don't feed back into the
	 * attributes.
	 */
	private boolean lock = false;
	
	/**
	 * Last code handed to draw(); getEvent returns it.
	 */
	private int event;
	
	/**
	 * Returns the unique instance of MainPanel.
	 */
	public static MainPanel getInstance() {
		// Built on the first call; every later call returns the same object held in the inherited
		// instance field.
		if (instance == null) {
			instance = new MainPanel();
			return (MainPanel) instance;
		}
		return (MainPanel) instance;
	}
	
	
	
	/**
	 * Private so that getInstance is the only way to create the panel.
	 */
	private MainPanel() {
		super();
					
		// drawSetup is read as a field here, not through getDrawSetup, so it must already exist by
		// the time super() returns; initJ3d then attaches the 3D canvas.
		GraphEquationPopup.init(drawSetup, this);
		initJ3d();
	}
	
	@Override
	protected void initialize() {
		// The status panel goes south and the split pane fills the rest.
		setLayout(new BorderLayout());
		add(getJSplitPane(), BorderLayout.CENTER);
		add(getStatusPanel(), BorderLayout.SOUTH);
	}
	
	/**
	 * Initializes Java3D.
	 * Throws java.lang.SecurityException: sealing violation if JAR files have seal conflicts.
	 */
	void initJ3d() {
		// A SecurityException whose message starts with "sealing violation" shows an error and
		// ends the process with status 0. Any other SecurityException is only printed, and setup
		// continues.
		try {
			Sheet.initJava3DAndSheets();
		}
		catch(SecurityException e) {
			e.printStackTrace();
			if(e.getMessage().trim().toLowerCase().startsWith("sealing violation")) {
				String msg = "We detected a conflict caused by an older version of Java3D in your computer.\n"; 
				if(License.isMacOS())
					msg += "Please delete the following Java3D files, then try again:\n\n"
						+ "/System/Library/Java/Extensions/j3dcore.jar\n"
						+ "/System/Library/Java/Extensions/j3dutils.jar";							
				else
					msg += "Please uninstall Java3D and try again.";							
				Util.reportError(msg + "\n");
				System.exit(0);
			}
		}
		// The shared 3D canvas sits in the centre of the graph panel's inner panel; the sheets
		// render into it.
		getGraphPanel().getGraphPanel().add(Sheet.getCanvas(), BorderLayout.CENTER);
		
		// Every mouse move triggers a render, while drags do nothing here.
		Sheet.getCanvas().addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
			}
	
			public void mouseMoved(MouseEvent e) {
				Sheet.render();
			}
		});
		
		// Sheet "1" is the one syncSheet assigns to every graph that isn't 2D, so startup begins
		// on it.
		GraphManager.getInstance().setCurrentSheet(GraphManager.getInstance().getSheet(""+1));
	}
		
	/**
	 * Passes the current equation panel as the position argument to the full overload.
	 */
	public void insertEquation(String eq, boolean doSyncSize, boolean focus) {
		insertEquation(eq, doSyncSize, GraphManager.getInstance().getCurrentEqPanel(), focus);
	}
	
	/**
	 * Builds default attributes whose graph type follows the current sheet (3D sheet gives
	 * GRAPH_3D, otherwise GRAPH_2D) and then applies that type's defaults. A
	 * LimitedVersionException is swallowed, so the call simply adds nothing.
	 */
	@Override
	public void insertEquation(String eq, boolean doSyncSize, EquationPanel ep, boolean focus) {
		DrawAttributes da =new DrawAttributes();
		da.setEquation1(eq);
		
		da.setGraphType(GraphManager.getInstance().getCurrentSheet().is3D() ? DrawAttributes.GRAPH_3D : DrawAttributes.GRAPH_2D);
		da.applyGraphDefaults();
		try {
			insertEquation(da, doSyncSize, ep, focus);
		} catch (LimitedVersionException e) {
		}
	}
	
	/**
	 * Creates the panel through the equation container with equation 1 and then copies the
	 * remaining attributes into it. Finally it registers a new Graph with GraphManager. lock stays
	 * set the whole time so container events fired by these setters are ignored. It is released
	 * before rethrowing a LimitedVersionException and before returning null when the container
	 * cancels.
	 */
	public EquationPanel insertEquation(DrawAttributes da, boolean doSyncSize, EquationPanel ep, boolean focus) throws LimitedVersionException {
		lock = true;
		EquationPanel eqp;
		try {
			eqp= eqContainer.insertEquation(da.getEquation1(), doSyncSize, ep);
		} catch (LimitedVersionException e) {
			lock = false;
			throw e;
		}
		// cancel action
		if(eqp==null) {
			lock = false;
			return null;
		}
		// set equation
		eqp.getEqTextField(2).setText(da.getEquation2());
		eqp.getEqTextField(3).setText(da.getEquation3());
		// set slider variables
		eqp.getMinTextField().setText(da.getSliderMinValue());
		eqp.getMaxTextField().setText(da.getSliderMaxValue());
		// set equation enabled
		eqp.setEqEnabled(da.isEnabled());
		// add the equation to graph manager
		Graph g = new Graph(da.is2D() ? GraphManager.getInstance().getSheet2D() : GraphManager.getInstance().getSheet3D(), eqp, da);
		GraphManager.getInstance().add(eqp, g);
		
		// Must be cleared before updateEqPanel, which returns immediately while lock is set.
		lock = false;
		updateEqPanel(eqp);
		
		if(focus)
			eqp.getEqTextFieldCurrent().requestFocusInWindow();
		return eqp;
	}
	
	/**
	 * The left side is the base panel without its status bar, and the right side is the
	 * table/graph split.
	 */
	public JSplitPane getJSplitPane() {
		if (jSplitPane == null) {
			jSplitPane = new JSplitPane();
			jSplitPane.setOneTouchExpandable(true);
			jSplitPane.setLeftComponent(super.getMainPanelWithoutStatusBar());				
			jSplitPane.setRightComponent(getTableGraphSplitPane());			
			
			// drawSetup is used directly and must already have been created. A divider location of
			// -1 makes the split pane return to its components' preferred sizes, and the divider
			// is widened to at least 9 pixels.
			drawSetup.setVisible(true);
			jSplitPane.setDividerLocation(-1);
			jSplitPane.setDividerSize(Math.max(9, jSplitPane.getDividerSize()));
		}
		return jSplitPane;
	}
	
	/**
	 * Dialog events reset the dialog split to preferred sizes. Value changes are pushed into the
	 * current equation panel, its sheet and the keyboard's variable keys.
	 */
	public DrawSetup getDrawSetup() {
		if (drawSetup == null) {
			drawSetup = new DrawSetup();
			drawSetup.addDialogListener(new DialogListener() {public void dialogEventOccurred(DialogEvent e) {
				getDialogSplitPane().resetToPreferredSizes();
			}});
			
			// Applies to the current panel and graph, whose attributes were just changed by the
			// setup.
			drawSetup.addValueChangeListener(new ValueChangeListener() { public void valueChanged(ValueChangeEvent e) {
				EquationPanel eqp = GraphManager.getInstance().getCurrentEqPanel();
				updateEqPanel(eqp);
				// locate equation to the right sheet if DrawAttribute changes sheet
				syncSheet(eqp);
				
				// update the keyboard with new variables if the variables have changed
				String[] var = GraphManager.getInstance().getCurrentGraph().getDrawAttributes().getParamVariables();
				// Keyboard variable keys follow the parameter variables of the current graph.
				getKeyboard().setVariablesKeys(var);
				
				// if change is finalized (user clicks on the button or switches the radiobuttons...)...
				if (e.isFinalized()) {
					// The steps below run only when the change is final, not while the user is
					// still adjusting.
					JTextField eqTextField1 = eqp.getEqTextField(1);
					DrawAttributes da = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();
					
					// For a slider whose first field is whitespace-only, the text is cleared to
					// empty.
					if (da.isSlider())
						// input checking: slider variable is empty
						if (eqTextField1.getText().trim().equals("")) {
							eqTextField1.setText("");
							eqTextField1.select(2, 3);
						}
					
					// if none or slider is selected...
					if (da.isNone() || da.isSlider()) {						
						// None and slider types draw nothing, so their graph is taken off its
						// sheet while the panel stays.
						GraphManager.getInstance().removeFromSheetOnly(eqp);																		
					}								
					
					// draw if checkbox is checked
					if (eqp.getEqCheckBox().isSelected()) {
						// Redraws only when the panel's enabled checkbox is selected.
						draw(EVENT_DRAW_SETUP);
					}
					
					// reset the blank equation panel to match current graph
					syncBlankEquationWithCurrentSheet();						
				}
			}});
		}
		return drawSetup;
	}
	
	
	/**
	 * Unlike the other lazy getters, every call reloads the current sheet's axis attributes into
	 * the dialog, so callers always see the current sheet's axis.
	 */
	public AxisSetup getAxisSetup() {
		if (axisSetup == null) {
			axisSetup = new AxisSetup();
		}
		
		Sheet sheet = GraphManager.getInstance().getCurrentSheet();
		if (sheet != null)
			axisSetup.setAxisAttributes(sheet.getAxis().getAxisAttributes());
		return axisSetup;
	}
	
	public void recompute() {
		// Same as draw(EVENT_RECOMPUTE).
		draw(EVENT_RECOMPUTE);
	}
	
	/*
	 * Updates GUI.
	 * @see soltevan.calculator.MainPanel#refresh()
	 */
	public void refresh() {
		// While the compute thread is disabled, even the base class's status update is skipped;
		// openTempFile enables it once startup loading is done.
		if (!ComputeThread.isEnabled())
			return;
				
		// call super to update status label
		super.refresh();
		
		// repaint table if result updated (if visible)
 		Graph g = GraphManager.getInstance().getCurrentGraph();
		// The table shows data only for table graphs, so it is repainted only then.
		if (g != null && g.getDrawAttributes().isTable())				
			getTablePanel().getTable().repaint();
	}
	
	/* Loads equations via insertEquation() and sets the axis settings */
	public void openFile(Object file, boolean memorize) throws IOException, ClassNotFoundException {
		// Loading runs in this order: cancel drawing, clear the document path and mark loading,
		// then clear to an empty document. It then reads the draw attribute list and inserts a
		// panel for each entry, reads the axis list and selects the tab.
		System.out.print("Opening file: "+file+" ...");
		// The source must be a File or a URL; any other type fails the cast before anything is
		// reset.
		InputStream s = file instanceof File ? new FileInputStream((File) file) : ((URL) file).openStream();
		
		// cancel any computation
		cancel();
		
		// The path is set again only after a successful load with memorize on, so a failed or
		// cancelled load leaves no document path.
		this.file = null;
		
		// Makes eqContainerChanged ignore the events that each insert fires.
		isFileLoading = true;
		
		newFile(false);
		
		try {	    	
	    	// Each class named in the stream is checked with isDocumentClass before it is loaded.
	    	// A rejected name raises InvalidClassException, an IOException, which reaches the
	    	// catch below and is rethrown unless the cancel dialog closed the stream.
	    	ObjectInputStream ois = new ObjectInputStream(s) {
	    		@Override
	    		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	    			if (!isDocumentClass(desc.getName()))
	    				throw new InvalidClassException(desc.getName(), "class not allowed in a document file");
	    			return super.resolveClass(desc);
	    		}
	    	};
	    	
	    	// vector of equation attributes
            Util.showCancelDialog("Loading file", ois);
	    	// The first object is the list of DrawAttributes in panel order, as saveFile writes
	    	// it.
	    	ArrayList daList = (ArrayList) ois.readObject();
            Util.closeCancelDialog();
            
            // update equations panel
            ArrayList<EquationPanel> eqList = GraphManager.getInstance().getEqPanels();
            
            // Stays null until the first attribute that is 3D/4D or 2D decides it. Entries of
            // other types don't change it, and if none decides, the 3D tab is shown.
            Boolean show3D = null;
            // The try wraps the whole loop, so a LimitedVersionException from one insert skips
            // every remaining equation while loading goes on with the axis list.
            try {
                for (Iterator i = daList.iterator(); i.hasNext();) {
                    DrawAttributes da = (DrawAttributes) i.next();
                    
                    // standard edition: 3D tables use the default draw style
                    if (License.isStandardEdition())
                        if (da.isTable() && da.is3D() && da.getDrawStyle() != DrawAttributes.DRAW_POINTS)
                            da.setDrawStyle(DrawAttributes.DRAW_POINTS);
                    // Each equation is inserted with the last entry of eqList as its position, or
                    // null when that list is empty.
                    insertEquation(da, true, eqList.isEmpty() ? null : eqList.get(eqList.size()-1), false);
    				
                    // determine to show 2D or 3D tab in GraphPanel
                    if (show3D == null)
                        if (da.is3D_4D())
                            show3D = Boolean.TRUE;
                        else if (da.is2D())
                            show3D = Boolean.FALSE;
                }
            }
            catch (LimitedVersionException lve) {}
            
            // show 2D or 3D tab
            if (show3D == null)
                show3D = Boolean.TRUE;
            
            // vector of axis attributes
            ArrayList aaList = (ArrayList) ois.readObject();
            // Entry 0 belongs to sheet "0" and entry 1 to sheet "1", matching saveFile's order.
            // Appearance is initialised before the attributes are attached, and a list with fewer
            // than two entries throws IndexOutOfBoundsException.
            AxisAttributes aa = (AxisAttributes) aaList.get(0);
            aa.initAppearance();						
            GraphManager.getInstance().getSheet("0").getAxis().setAxisAttributes(aa);
            aa = (AxisAttributes) aaList.get(1);		
            aa.initAppearance();		
            GraphManager.getInstance().getSheet("1").getAxis().setAxisAttributes(aa);
            
            // show tab (2D or 3D), set axisdialog
            graphPanel.getSheetsTabbedPane().setSelectedIndex(show3D.booleanValue() ? 1 : 0);        
            // Reloads the axis dialog from whichever sheet is current after the tab was chosen.
            getAxisSetup().setAxisAttributes(GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes());
	        
		    // Only File sources opened with memorize set become the current document; URL sources
		    // and temp-file loads leave the path null.
		    if (memorize && file instanceof File) {
				this.file = (File) file;							
				
				// memorize file
				Config.getInstance().addFile(this.file.getAbsolutePath());
				
				getInstance().updateTitle();
				MenuBar.getInstance().clearExamples();				
		    }
         }
    	catch (IOException e) {
            // A closed cancel-dialog stream means the user stopped loading, so the error is
            // dropped and the equations read so far stay.
            if (!Util.isCancelDialogStreamClosed()) throw e;
        }
        finally {
            // Runs on success, cancel and error alike. It closes the stream and the dialog, adds a
            // blank panel when none exist, and ends loading mode.
            s.close();
            Util.closeCancelDialog();
            // do not allow to delete the only eq
            if (eqContainer.getEqPanels().isEmpty())
                insertEquation("", true, false);
            
            isFileLoading = false;
        }
		
		// Reached only when no exception escaped the load.
		focusFirstEnabledEqPanel();
		
		System.out.println("done");
	}
	
	/*
	 * Returns whether a class named in a document file may be loaded.
	 */
	private static boolean isDocumentClass(String name) {
		// Skips the leading '[' characters of an array descriptor. A single character after them
		// is a primitive array and is allowed: "[[D" gives i=2 and length 3, so true. Otherwise
		// the element type letter is dropped and the class name is checked by prefix. For example,
		// "[Ljava.lang.String;" becomes "java.lang.String;", which passes, while a plain name such
		// as "java.util.ArrayList" is checked as is.
		int i = 0;
		while (i < name.length() && name.charAt(i) == '[')
			i++;
		if (i > 0) {
			if (name.length() == i + 1)
				return true;
			name = name.substring(i + 1);
		}
		return name.startsWith("java.") || name.startsWith("javax.vecmath.") || name.startsWith("soltevan.");
	}
	
	/*
	 * Save equations to file.
	 */
	public void saveFile(File f) throws IOException {
		// Before writing, the text of fields 1 to 3 is copied from each panel into its
		// DrawAttributes, so the saved attributes match what is on screen.
		if (Util.DEBUG)
			System.out.print("Saving file: "+f+" ...");

		OutputStream s = new FileOutputStream(f);
		ObjectOutputStream oos = new ObjectOutputStream(s);
		
		// Sized to the panel count; the blank last panel may be left out.
		ArrayList<DrawAttributes> allDas = new ArrayList<DrawAttributes>(eqContainer.getEqPanels().size());
		
		// update equation attributes
		for (EquationPanel eqp : eqContainer.getEqPanels()) {
			// Every equation panel is expected to have a Graph registered in GraphManager.
			Graph g = GraphManager.getInstance().get(eqp);
			DrawAttributes da = g.getDrawAttributes();
			
			String eq1 = eqp.getEqTextField(1).getText();
			da.setEquation1(eq1);
			String eq2 = eqp.getEqTextField(2).getText();
			da.setEquation2(eq2);
			String eq3 = eqp.getEqTextField(3).getText();
			da.setEquation3(eq3);
			
			// Table graphs store their coordinates so the table can be rebuilt on load.
			if (da.isTable())
				da.setCoords(g.getCoordinates());
			
			// don't save blank equation
			ArrayList eqList = eqContainer.getEqPanels();					
			// Only the last panel is checked, and it is skipped when all three fields are blank;
			// blank panels elsewhere are saved.
			if (eqp == eqList.get(eqList.size()-1)) { 
				if(eq1.trim().equals("") && eq2.trim().equals("") && eq3.trim().equals(""))
					continue;
			}
			
			allDas.add(da);
		}
		
		oos.writeObject(allDas);
		
		// update axis attributes
		ArrayList allAas = new ArrayList(GraphManager.getInstance().getSheets().size());
		allAas.add(GraphManager.getInstance().getSheet("0").getAxis().getAxisAttributes());
		allAas.add(GraphManager.getInstance().getSheet("1").getAxis().getAxisAttributes());
		
		oos.writeObject(allAas);

		s.close();
			
		if (Util.DEBUG)
			System.out.println("done");
	}
	
	/**
	 * Copies the panel's DrawAttributes into its widgets: visibility, combo selection, colors,
	 * slider bounds and parametric fields. lock makes nested calls return at once and makes
	 * eqContainerChanged ignore events from these widget changes. The finally block clears lock
	 * even when an update throws.
	 */
	public void updateEqPanel(EquationPanel eqp) {
		if (lock || eqp == null)
			return;
		
		lock = true;
		try {			
			Graph g = GraphManager.getInstance().get(eqp);
			DrawAttributes da = g.getDrawAttributes();
	
			// None and slider types have no color or position choice, so both are hidden.
			if (da.isNone() || da.isSlider()) {
				eqp.setEqColorVisible(false);										
				eqp.getEqComboBox().setVisible(false);
				
				if (da.isSlider()) {
					eqp.setEqResultVisible(false);
					eqp.getMinTextField().setText(da.getSliderMinValue());
					eqp.getMaxTextField().setText(da.getSliderMaxValue());					
				}
				else{																				
					// show the result only for non-function, non-comment expressions
					MathExpression me = g.getEquation(1);
					// With no parsed expression, the result's visibility is left as it was.
					if (me != null) {
						if (me.isFunction() || MathExpression.isComment(eqp.getEqTextField(1).getText()))
							eqp.setEqResultVisible(false);
						else                                                    
							eqp.setEqResultVisible(true);
					}
						
				}
			}
			else {
				eqp.setGraphVariables(da.getGraphVariables());
				// varLen is the number of graph variables, 2 in 2D and 3 otherwise, and it sets
				// the width of each type group in the combo.
				int varLen = da.is2D() ? 2 : 3;
				// Index 0 means default (equationEqual -1); otherwise index = 1 + type*varLen +
				// equal. For 3D with type 1 and equal 2 that gives 1+3+2 = 6, and
				// eqContainerChanged decodes it back: 5%3 = 2 and 5/3 = 1.
				eqp.getEqComboBox().setSelectedIndex(
					da.getEquationEqual() == -1 ?
						0
					: 1 + da.getEquationEqualType() * varLen + da.getEquationEqual());
				// Auto, implicit and table graphs have no equation position choice, so the combo
				// is hidden for them.
				eqp.getEqComboBox().setVisible(
					!(da.isAuto() ||
					da.isImplicit() ||
					da.isTable())
				);
				eqp.setEqResultVisible(false);
				eqp.setEqColorVisible(true);
				
				// A single color gives one entry, a double gives from and to, and a multi gives
				// one entry per gradient stop; any other style leaves the list empty.
				List colors = new ArrayList();
				if (da.isColorSingle())
					colors.add(da.getColorFrom().get());
				else if (da.isColorDouble()) {
					colors.add(da.getColorFrom().get());
					colors.add(da.getColorTo().get());
				}
				else if (da.isColorMulti())
					for (Iterator i = da.getColorGradiens().iterator(); i.hasNext();) {
						ColorGradient cg = (ColorGradient) i.next();
						colors.add(cg.color.get());
					}

				// The flag is true for a Z gradient, or for a Y gradient on a 2D graph, because &&
				// binds tighter than ||.
				eqp.setEqColors(colors, 
						da.getColorStyle() == DrawAttributes.GRAD_Z_COLOR ||
						da.is2D() && da.getColorStyle() == DrawAttributes.GRAD_Y_COLOR);
			}
			
			// Slider mode and the parametric fields are set for every type, including none and
			// slider.
			eqp.setSliderMode(da.getGraphType() == DrawAttributes.GRAPH_SLIDER);
			// if equation is of type parametric (2D & 3D param)
			eqp.setParametric(da.is2D_3D() && da.isParametric(), da.is3D());
			eqp.setVariablesKeys(g.getDrawAttributes().getParamVariables());
		}
		finally {
			lock = false;
		}
	}
	
	/**
	 * The table goes on the left and the graph on the right, with the divider at least 9 pixels
	 * wide.
	 */
	public JSplitPane getTableGraphSplitPane() {
		if(tableGraphSplitPane == null) {
			tableGraphSplitPane = new JSplitPane();
			tableGraphSplitPane.setBorder(null);
			tableGraphSplitPane.setLeftComponent(getTablePanel());
			tableGraphSplitPane.setRightComponent(getGraphPanel());
			tableGraphSplitPane.setDividerSize(Math.max(9, tableGraphSplitPane.getDividerSize()));
		}
		return tableGraphSplitPane;
	}

	/**
	 * This method initializes tablePanel	
	 * 	
	 * @return the table panel	
	 */
	public TablePanel getTablePanel() {
		// A hide event unselects the table toggle button, whose listener then collapses the table.
		// An edit event switches the current graph to table type.
		if (tablePanel == null) {
			tablePanel = new TablePanel();
			tablePanel.addDialogListener(new DialogListener() {
				public void dialogEventOccurred(DialogEvent e) {
					if (e.getCommand() == TablePanel.EVENT_HIDE)
						getTableButton().setSelected(false);
					else if(e.getCommand() == TablePanel.EVENT_EDIT)
						convertGraphToTable();
				}				
			});
			
		}
		return tablePanel;
	}
	
	
	/**
	 * A decimal setting change refreshes the formatter, then the status label, then redraws the
	 * sheet so labels use the new format; a table graph also has its table repainted.
	 */
	public DecimalPanel getDecimalPanel() {
		if (decimalPanel == null) {
			decimalPanel = new DecimalPanel();
			decimalPanel.addDialogListener(new DialogListener() {
				public void dialogEventOccurred(DialogEvent e) {
					Util.updateDecimalFormatter();
					updateStatusLabel();
					draw(EVENT_SHEET);
					if (GraphManager.getInstance().getCurrentGraph().getDrawAttributes().isTable()) {
						getTablePanel().getTable().repaint();
					}
				}				
			});
		}
		return decimalPanel;
	}

	/* (non-Javadoc)
	 * @see soltevan.calculator.MainPanel#getJToolBar()
	 */
	protected JToolBar getJToolBar() {
		// Appends the table toggle to the base toolbar.
		JToolBar toolBar = super.getJToolBar();
		toolBar.add(getTableButton());
		return toolBar;
	}

	
	/**
	 * This method initializes tableButton	
	 * 	
	 * @return javax.swing.JToggleButton	
	 */
	private JToggleButton getTableButton() {
		// The button is selected before its listener is added, so creating it doesn't fire a hide
		// or show.
		if (tableButton == null) {
			tableButton = new JToggleButton();			
			// A look-and-feel-specific client property that sets the button's style; Swing ignores
			// client properties it doesn't know.
			tableButton.putClientProperty("Quaqua.Button.style", "push");
			tableButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/grapher/icons/table.gif")));
			tableButton.setSelected(true);
			tableButton.setToolTipText("Show/hide table");
			// Hiding remembers the divider location and size, then collapses both to 0. Showing
			// restores the remembered values, which are 150 and 100 if the table was never hidden.
			tableButton.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// show table
					if (tableButton.isSelected()) {
						getTablePanel().setVisible(true);
						getTableGraphSplitPane().setDividerLocation(prevDividerLocation);
						getTableGraphSplitPane().setDividerSize(prevDividerSize);
					} else {
						// hide table, remembering the divider
						prevDividerLocation = getTableGraphSplitPane().getDividerLocation();
						prevDividerSize = getTableGraphSplitPane().getDividerSize();		
						
						getTableGraphSplitPane().setDividerLocation(0);
						getTableGraphSplitPane().setDividerSize(0);
						getTablePanel().setVisible(false);
					}
				}

				// Kept in the listener itself, so the remembered divider survives between toggles.
				private int prevDividerLocation = 150;
				private int prevDividerSize = 100;
			});
		}
		return tableButton;
	}
	
	
	/**
	 * Stores the draw event and requests a redraw.
	 */
	public void draw(int event) {
		// do not draw on a key press when there is no current equation panel
		if (event == EVENT_KEYPRESS && GraphManager.getInstance().getCurrentEqPanel() == null)
			return;
		
		// The code is stored before the redraw request, so getEvent already returns it when
		// GraphRenderer.redraw runs.
		setEvent(event);
		GraphRenderer.redraw();
	}	
	
	/**
	 * Inserts the next example equation for the current graph type into the current equation panel.
	 */
	protected void showExample() {
		// Row 0 is used for graph types other than 2D and 3D, row 1 for 2D and row 2 for 3D.
		// Parametric examples are read as consecutive pairs in 2D or triples in 3D.
		String exampleLists[][] = {{"10+5", "2*5.1", "10/3", "5^2", "2^3", "sin(90)", "asin(1)", "log(100)", "", "rootn(3, 8)", "(3+(5*2))/2", "min(100, 55)", "", "my_variable=2+3", "", ""},
						{"2", "", "", "", "", "", "", "", "", ""},
						{"", "", "", "", "", "", "", "", "", "", "", ""}};
		
		// Used only for 3D parametric graphs and read three entries at a time; its 18 entries give
		// six examples.
		String[] parametricExamples = {
			"", "",
			"0.5 * cos(\u221a((u^2)+(v^2)))", "sin(v)",
			"", "",
			"4*sin(u)", "4*sin(v)",
			"4*sin(u+v)", "(3 + 1 * cos(v)) * cos(u)", 
			"(3 + 1 * cos(v)) * sin(u)", "1 * sin(v)",			
			"4 * cos(v)^2 * cos(u)^3", "4 * sin(v-1)^2 * cos(u)^3",
			"4 * sin(u)^2", "2 * sin(3*u) / (2+cos(v))",
			"2 * (sin(u) + 2*sin(2*u)) / (2 + cos(v+pi*2/3))",
			"2/2 * (cos(u) - 2*cos(2*u)) * (2+cos(v)) * (2 + cos(v+pi*2/3)) / 4"
		};
		
		// A current equation panel and graph must exist.
		EquationPanel eqp = GraphManager.getInstance().getCurrentEqPanel();
		DrawAttributes da = GraphManager.getInstance().getCurrentGraph().getDrawAttributes();
		
		// do not insert examples into tables
		if (da.isTable())
			return;
		
		// Kept for graph types that are neither GRAPH_2D nor GRAPH_3D.
		String examples[] = exampleLists[0];
		
		// 2D graph
		if (da.getGraphType() == DrawAttributes.GRAPH_2D) {
			examples = exampleLists[1];
			
			// addVar rewrites the entries of examples in place.
			if (da.isAuto() || da.isImplicit()) 
				addVar(examples, "");
							
			if (da.isParametric()) {					
				// With empty from and to arrays, subVar returns a copy with no character changed.
				examples = subVar(examples, new char[] {}, new char[] {});
			}
			else if (da.getCoordinates() == DrawAttributes.COORD_CARTESIAN) {
				if (da.getEquationEqual() == 0) {
					examples = subVar(examples, new char[] {}, new char[] {});
				}
			}
			else if (da.getCoordinates() == DrawAttributes.COORD_POLAR) {
				if (da.getEquationEqual() == 1) {
					examples = subVar(examples, new char[] {}, new char[] {});						
				}
				else {
					examples = subVar(examples, new char[] {}, new char[] {});						
				}
			}
		}
		// 3D graph
		else if (da.getGraphType() == DrawAttributes.GRAPH_3D) {
			examples = exampleLists[2];
			
			if (da.isAuto() || da.isImplicit()) 
				addVar(examples, "");
							
			if (da.isParametric()) {					
				examples = parametricExamples;
			}
			else if (da.getCoordinates() == DrawAttributes.COORD_CARTESIAN) {
				if (da.getEquationEqual() == 0) {
					examples = subVar(examples, new char[] {}, new char[] {});
				}
				else if (da.getEquationEqual() == 1) {
					examples = subVar(examples, new char[] {}, new char[] {});						
				}
			}
			else if (da.getPolar3D() == DrawAttributes.POLAR_CYLINDRICAL) {
				if (da.getEquationEqual() == 0) {
					examples = subVar(examples, new char[] {'x', 'y'}, new char[]{});
				}
				else if (da.getEquationEqual() == 1) {
					examples = subVar(examples, new char[] {'x', 'y'}, new char[]{});
				}
				else if (da.getEquationEqual() == 2) {
					examples = subVar(examples, new char[] {'x', 'y'}, new char[]{});
				}					
			}
			else if (da.getPolar3D() == DrawAttributes.POLAR_SPHERICAL) {
				if (da.getEquationEqual() == 0) {
					examples = subVar(examples, new char[] {'x', 'y'}, new char[]{});
				}
				else if (da.getEquationEqual() == 1) {
					examples = subVar(examples, new char[] {'x', 'y'}, new char[]{});
				}
				else if (da.getEquationEqual() == 2) {
					examples = subVar(examples, new char[] {'x', 'y'}, new char[]{});
				}					
			}
		}
		
		// a parametric example takes one entry for each of its fields: two in 2D, three in 3D
		int fields = !da.isParametric() ? 1 : da.getGraphType() == DrawAttributes.GRAPH_3D ? 3 : 2;
		// Wraps before reading so the whole example fits. A 2D parametric list of 10 with the
		// counter at 9 gives 9+2 > 10, so it restarts at 0. Since the counter is shared, switching
		// to a shorter list also wraps.
		if(exampleCounter + fields > examples.length) {
			exampleCounter = 0;
		}

		// Parametric graphs fill fields 1 and 2, plus field 3 in 3D, taking consecutive entries;
		// other graphs fill only the current field.
		String example = examples[exampleCounter];
		exampleCounter++;
		if(da.isParametric()) {
			eqp.getEqTextField(1).setText(example);
			example = examples[exampleCounter];
			exampleCounter++;
			eqp.getEqTextField(2).setText(example);
			
			if (da.getGraphType() == DrawAttributes.GRAPH_3D) {
				example = examples[exampleCounter];
				exampleCounter++;
				eqp.getEqTextField(3).setText(example);
			}
		}
		else {
			JTextField field = eqp.getEqTextFieldCurrent();
			field.setText(example);
		}							
	}
	
	/**
	 * Builds a new array and leaves the input untouched. Each character equal to from[k] is
	 * replaced by to[k], with the first match winning, and other characters are copied as they
	 * are. For example, from {'x'} to {'t'} turns "x+1" into "t+1". from and to are parallel
	 * arrays.
	 */
	private String[] subVar(String array[], char from[], char to[]) {
		String newArray[] = new String[array.length];
		for (int i=0 ; i<array.length ; i++) {
			String eq_old = array[i];
			String eq_new = "";
			for (int j=0 ; j<eq_old.length() ; j++) {
				char c = eq_old.charAt(j);
				for (int k=0 ; k<from.length ; k++)
					if (c == from[k]) {
						c = to[k];
						break;
					}
				eq_new += c;
			}
			newArray[i] = eq_new; 
		}
		return newArray;
	}
	
	/**
	 * Writes add + entry back into the given array itself, one entry at a time.
	 */
	private String[] addVar(String array[], String add) {
		String newArray[] = new String[array.length];
		for (int i=0 ; i<array.length ; i++)
			array[i] = add + array[i];
		return newArray;
	}
	

	/**
	 * A tab change makes the sheet with that tab's index current ("0" or "1") and switches the 3D
	 * view to it. It then reloads the axis dialog and resets the blank panel to the new sheet. A
	 * "Zoom" property change reloads the axis dialog and redraws.
	 */
	public GraphPanel getGraphPanel() {
		if (graphPanel == null) {
			graphPanel = new GraphPanel();	
			graphPanel.addDialogListener(new DialogListener() {
				public void dialogEventOccurred(DialogEvent e) {
					int sheetIndex = graphPanel.getSheetsTabbedPane().getSelectedIndex();
					
					GraphManager.getInstance().setCurrentSheet(GraphManager.getInstance().getSheet(sheetIndex + ""));									
					Sheet.switchSheet(sheetIndex);
					
					// set axisSetup
					getAxisSetup().setAxisAttributes(GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes());
					
					// set blank equation
					syncBlankEquationWithCurrentSheet();
				}
			});
			graphPanel.addPropertyChangeListener("Zoom", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					getAxisSetup().setAxisAttributes(GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes());
					draw(EVENT_SHEET);
				}
			});
		}
		return graphPanel;
	}
	
	/* (non-Javadoc)
	 * @see soltevan.calculator.MainPanel#addDialogs(javax.swing.JTabbedPane)
	 */
	protected void addDialogs(JTabbedPane pane) {
		// The draw and axis tabs are added ahead of the base dialogs; showDialog shifts indices to
		// account for these two tabs.
		pane.addTab(null, new ImageIcon(getClass().getResource("/soltevan/grapher/icons/draw.gif")), getDrawSetup(), "Graph Attributes");
		pane.addTab(null, new ImageIcon(getClass().getResource("/soltevan/grapher/icons/axis.gif")), getAxisSetup(), "Axis Settings");
		super.addDialogs(pane);
	}
	
	/* (non-Javadoc)
	 * @see soltevan.calculator.MainPanel#getKeyboard()
	 */
	public Keyboard getKeyboard() {
		if (keyboard == null) {
			// Every key press asks for a draw, which draw() drops when no equation panel is
			// current.
			keyboard = new Keyboard(true, true);
			keyboard.addDialogListener(new DialogListener() { public void dialogEventOccurred(DialogEvent e) {
				// draw if key is pressed
				draw(EVENT_KEYPRESS);
			}});
		}
		return keyboard;
	}	

	/**
	 * 	Catch dialog events in EquationContainer
	 */
	protected void eqContainerChanged(DialogEvent e) {
		// isFileLoading is used to add equations without updating each one
		// lock is used to avoid updating while the equation panel is being changed
		if (isFileLoading || lock || GraphRenderer.isSliderRunning())
			return;
		
		// Handles a change from one equation panel. It reads the combo, checkbox and slider fields
		// back into DrawAttributes, adds a blank panel if needed and moves the current panel
		// unless lockFocus is set. It then updates the main result, cancels drawing and asks for
		// the draw that fits the command and graph type. It is ignored while loading, while lock
		// is set or while a slider runs.
		int command = e.getCommand();
		EquationPanel eqp = (EquationPanel) e.getSource();		
		Graph g = GraphManager.getInstance().get(eqp);
		DrawAttributes da = g.getDrawAttributes();
		
		/* ---------------------------------------------------------------------
		 * eqposition and eqtype
		* --------------------------------------------------------------------- */
		int index = eqp.getEqComboBox().getSelectedIndex() - 1; //index = -1 if 'default' is selected
		// Index -1 means the combo's default entry was chosen.
		if (index == -1) {
			da.setEquationEqual(-1); 
			da.setEquationEqualType(0);
		}
		else {
			// index = equationEqualType * varLen + equationEqual
			int varLen = da.is2D() ? 2 : 3;
			// Reverses updateEqPanel's encoding, index = type*varLen + equal; in 2D, index 3 gives
			// equal 1 and type 1.
			da.setEquationEqual(index%varLen);
			da.setEquationEqualType(index / varLen);	
		}		
		
		// set equation enabled; auto-sync with checkbox
		da.setEnabled(eqp.getEqCheckBox().isSelected());
				
		// -----------------------------------------------------------------------------
		// set slider variables
		// -----------------------------------------------------------------------------
		da.setSliderMinValue(eqp.getMinTextField().getText());
		// Slider bounds are stored as the raw text of the min and max fields.
		da.setSliderMaxValue(eqp.getMaxTextField().getText());
				        														
		// add blank eqpanel if no blank eqpanel and no error eqpanel exist
		insertBlankEquationAndEnableComputeThread();
		// -----------------------------------------------------------------------------
		// update main result
		// -----------------------------------------------------------------------------
		if(GraphManager.getInstance().getCurrentEqPanel() != eqp && !lockFocus) {
			// A change in another panel makes it current and moves the setup dialogs to it, unless
			// lockFocus holds the current panel.
			GraphManager.getInstance().setCurrentEqPanel(eqp);
			updateCurrentEquationGUI();									
		}
		updateMainResult();
				
		// -----------------------------------------------------------------------------
		// do not stop processing slider equations
		// -----------------------------------------------------------------------------
		if (!da.isSlider())				
			if(command == EVENT_SHEET_ENTER || command == EVENT_ENTER || command == EVENT_KEYPRESS) {
				// Drawing is cancelled on enter and key press so the new input wins, but not for
				// slider equations, which would stop the slider's processing.
				cancel();
			}
		/* ---------------------------------------------------------------------
		 * set focus to eqTextField and draw GraphPanel
		* --------------------------------------------------------------------- */		
		if (command == EVENT_SHEET_ENTER) {
			// Focus returns to field 1 of an enabled panel. For a disabled panel, focus is cleared
			// only when that panel is the current one.
			if(!lockFocus) {
				if(eqp.getEqCheckBox().isSelected())
					eqp.getEqTextField(1).requestFocusInWindow();
				else
					if(GraphManager.getInstance().getCurrentEqPanel() == eqp)
						FocusManager.getCurrentManager().clearGlobalFocusOwner();
			}					
			
			// For a drawing type, the graph is computed directly when updateVisibility returns
			// false and redrawn otherwise. None and slider types change values other graphs may
			// use, so everything is recomputed.
			if(!da.isNone() && !da.isSlider() ) {
				if (!g.updateVisibility())
					GraphManager.getInstance().calculate(eqp, false, getResultTextArea());
				else { 
					draw(EVENT_KEYPRESS);
				}
			}
			else {
				draw(EVENT_RECOMPUTE);
			}
			
			updateCurrentEquationGUI();
		}
		else {
			// Table graphs get no draw here. For others, a key press asks for EVENT_ENTER, or
			// EVENT_SHEET_ENTER for none/slider, and an enter asks for EVENT_KEYPRESS, or
			// EVENT_SHEET_NO_AXIS for none/slider.
			if (!da.isTable()) {
				if (command == EVENT_KEYPRESS) {
					if(!da.isNone() && !da.isSlider() )
						draw(EVENT_ENTER);
					else
						draw(EVENT_SHEET_ENTER);
				}
				else if (command == EVENT_ENTER) {
					if(!da.isNone() && !da.isSlider() )
						draw(EVENT_KEYPRESS);
					else
						draw(EVENT_SHEET_NO_AXIS);
				}
			}
		}
	}
	
	/*
	 * Update objects including DrawDialog, and TablePanel when focus changed.
	 */
	private void updateCurrentEquationGUI() {
		// update drawDialog
		Graph g = GraphManager.getInstance().getCurrentGraph();
		// drawSetup, graphPanel and tablePanel are read as fields, so all three must already have
		// been created.
		drawSetup.setDrawAttributes(g.getDrawAttributes());
		
		// if drawsetup is visible, reset split loc
		if (drawSetup.isVisible() && getDialogSplitPane().getHeight() - getDialogSplitPane().getDividerLocation() > 50)
			getDialogSplitPane().setDividerLocation(-1);
		
		// set graphpanel
		if (g.getDrawAttributes().is2D())
			graphPanel.getSheetsTabbedPane().setSelectedIndex(0);
		else if (g.getDrawAttributes().is3D_4D())
			graphPanel.getSheetsTabbedPane().setSelectedIndex(1);						
		
		// set tablepanel
		tablePanel.setGraph(g);
	}
	
	/**
	 * Indices 10 and up are passed down minus 10 and lower ones plus 2; for example, 11 becomes 1
	 * and 0 becomes 2.
	 */
	public void showDialog(int index) {
		if (index >= 10)
			super.showDialog(index-10);
		else
			super.showDialog(index+2);
	}
	
	/**
	 * Cancels drawing, clears every graph's live table file and lets the base class reset the
	 * equations. It then gives both sheets fresh axis attributes (false for sheet "0", true for
	 * sheet "1"), reloads the axis dialog, recomputes if an equation was inserted, resets both
	 * cameras and renders.
	 */
	public void newFile(boolean doInsertEquation) {
		cancel();
		
		for (Iterator i = GraphManager.getInstance().getAll().iterator(); i.hasNext();) {
			Graph g = (Graph) i.next();
			g.getDrawAttributes().setLiveTableFile(null);
		}
		
		if(doInsertEquation)
			// call before super.newFile()
			graphPanel.getSheetsTabbedPane().setSelectedIndex(1);
				
		super.newFile(doInsertEquation);
				
		// clear axis
		GraphManager.getInstance().getSheet("0").getAxis().setAxisAttributes(new AxisAttributes(false));
		GraphManager.getInstance().getSheet("1").getAxis().setAxisAttributes(new AxisAttributes(true));
		
		// set axisAttributes
		getAxisSetup().setAxisAttributes(GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes());
				
		if (doInsertEquation)
			draw(EVENT_RECOMPUTE);
		
		// reset 3D cameras
		GraphManager.getInstance().getSheet("0").resetView();
		GraphManager.getInstance().getSheet("1").resetView();
		Sheet.render();
	}
	
	private void syncBlankEquationWithCurrentSheet() {
		// With no panels there is no blank equation to reset.
		if(eqContainer.getEqPanels().size() == 0)
			return;
		
		// attempt to set blank equation to default axis settings
		ArrayList<EquationPanel> eqPanels = eqContainer.getEqPanels();
		// The last panel is the one treated as the blank equation.
		EquationPanel eqp = eqPanels.get(eqPanels.size() - 1);
		DrawAttributes da = GraphManager.getInstance().get(eqp).getDrawAttributes();
		
		// only reset a blank equation that is not of none or slider type
		if (eqp != null)
			if (!da.isNone())
				if(!da.isSlider())
					if(eqp.getEqTextField(1).getText().trim().equals("")) {
						
						// update attribute
						da.setGraphType(GraphManager.getInstance().getCurrentSheet().is3D() ? DrawAttributes.GRAPH_3D : DrawAttributes.GRAPH_2D);
						// A blank first field on a type other than none or slider gets the current
						// sheet's graph type and defaults, and its panel and sheet are then
						// brought in line.
						da.applyGraphDefaults();
						
						// update equation panel GUI
						updateEqPanel(eqp);
						
						syncSheet(eqp);
					}
	}



	private void syncSheet(EquationPanel eqp) {
		// 2D graphs go to sheet "0" and all others to sheet "1". Only for the current panel are
		// the tab and draw setup also switched, so editing another panel doesn't change the view.
		Graph g = GraphManager.getInstance().get(eqp);
		DrawAttributes da = g.getDrawAttributes();
		
		// update graph/sheet
		int sheetIndex = da.is2D() ? 0 : 1;
		g.setSheet(GraphManager.getInstance().getSheet("" + sheetIndex));
		
		// if equation panel is the current equation panel
		if(eqp == GraphManager.getInstance().getCurrentEqPanel()) {
			// update sheet tab
			graphPanel.getSheetsTabbedPane().setSelectedIndex(sheetIndex);
			
			// update equation panel GUI
			drawSetup.setDrawAttributes(da);
		}
		
	}



	/**
	 * Open saved track/zoom of equations.
	 */
	public void openTempFile() {
		// In the free edition, or when no temp file exists, four panels are built: two sliders
		// from 0 to 5, then one with a green-to-red color, then a blank one, with focus on the
		// third. Otherwise the temp file is opened without becoming the current document. Any
		// exception is printed, and the compute thread is enabled in either case.
		try {
			String fileName = Util.getAppDataDir() + "Temp Saved.smc";
			
			File tempFile = new File(fileName);
			if (License.isFreeEdition() || !tempFile.exists()) {
				System.out.println("Temp File does not exist: " + fileName);
						
				// start with a default set of equations
				newFile(false);
				
				// Suppresses eqContainerChanged while the default panels are built and their
				// attributes set.
				isFileLoading = true;
				GraphManager gm = GraphManager.getInstance();
				ArrayList<EquationPanel> eqPanels = gm.getEqPanels();
								
				// create four equation panels
				insertEquation("", false, null, false);
				insertEquation("", true, eqPanels.get(eqPanels.size()-1), false);
				insertEquation("", true, eqPanels.get(eqPanels.size()-1), false);
				insertEquation("", true, eqPanels.get(eqPanels.size()-1), false);
				
				// make the first two sliders and color the third
				gm.get(eqPanels.get(0)).getDrawAttributes().setGraphType(DrawAttributes.GRAPH_SLIDER);
				gm.get(eqPanels.get(0)).getDrawAttributes().setSliderMinValue("0");
				gm.get(eqPanels.get(0)).getDrawAttributes().setSliderMaxValue("5");
				gm.get(eqPanels.get(1)).getDrawAttributes().setGraphType(DrawAttributes.GRAPH_SLIDER);
				gm.get(eqPanels.get(1)).getDrawAttributes().setSliderMinValue("0");
				gm.get(eqPanels.get(1)).getDrawAttributes().setSliderMaxValue("5");
				gm.get(eqPanels.get(2)).getDrawAttributes().setColorFrom(new Color3f(Color.GREEN));
				gm.get(eqPanels.get(2)).getDrawAttributes().setColorTo(new Color3f(Color.RED));
				
				// Refreshes the two panels whose type changed to slider.
				updateEqPanel(eqPanels.get(0));
				updateEqPanel(eqPanels.get(1));

				GraphManager.getInstance().getEqPanels().get(2).getEqTextFieldCurrent().requestFocusInWindow();
				isFileLoading = false;
			}
			else
				openFile(tempFile, false);
		}
		catch(Exception e) { e.printStackTrace(); }
		
		// Enabled only after loading, so refresh and recompute work from here on.
		ComputeThread.setEnabled(true);
		recompute();
	}
	
	
	/**
	 * Save equations and zoom, except in the free edition.
	 */
	public void saveTempFile() {
		// Skipped in the free edition, which openTempFile also never reads.
		if (!License.isFreeEdition()) {
			super.saveTempFile();
		}
	}
	
	/* (non-Javadoc)
	 * @see soltevan.calculator.MainPanel#selectEquations()
	 */
	public void selectEquations() {
		// keep the current equation panel while the base class selects equations
		lockFocus = true;
		// lockFocus keeps eqContainerChanged from switching the current panel while the base class
		// changes selections.
		super.selectEquations();
		lockFocus = false;
		
		// Focus goes back to the current panel only when its graph is enabled.
		if (GraphManager.getInstance().getCurrentGraph().isEnabled())
			GraphManager.getInstance().getCurrentEqPanel().getEqTextFieldCurrent().requestFocusInWindow();
	}
	
	public String getGo() {
		// Label text returned to the base panel.
		return "Redraw All";
	}
	
	
	
	public void exit() {
		super.exit();
	}



	public int getEvent() {
		return event;
	}



	/**
	 * Called by draw() before each redraw request.
	 */
	public void setEvent(int evt) {
		event = evt;
	}
	
	public void cancel() {
		// Calls BigMath.cancel only while GraphRenderer reports that drawing is under way;
		// otherwise it does nothing.
		if (GraphRenderer.isDrawing())
			BigMath.cancel();
	}
	
	
	public void updateAxisGUI() {
		// Uses the axisSetup field directly, so getAxisSetup must have run first.
		axisSetup.setAxisAttributes(GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes());
	}
	
	/**
	 * Switches the current graph to table type.
	 */
	public void convertGraphToTable() {
		// Does nothing if the current graph is already a table. Otherwise it selects "Table" in
		// the draw setup's graph combo and leaves the change to DrawSetup's handling of that
		// selection. lockFocus keeps the current panel during the change.
		if (!GraphManager.getInstance().getCurrentGraph().getDrawAttributes().isTable()) {
			lockFocus = true;
			getDrawSetup().getGraphComboBox3().setSelectedItem("Table");
			lockFocus = false;
		}
	}
	
}
