/*
 * Starts the grapher and builds its main window. main runs a fixed startup sequence: config, the
 * single-instance check, library system properties, license and log, look and feel, the splash,
 * then expression and graph-manager setup. It then constructs the application and hides the splash
 * again. The overridden getters build the main panel, menu bar and frame lazily on first call.
 * They link the panel's on-top toggle to the frame and the config, set the window icons, and
 * re-render the sheet whenever the window moves. getInstance casts the inherited static instance,
 * so it returns null until main has constructed the application.
 */
package soltevan.grapher;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import soltevan.calculator.gui.MenuBar;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.Splash;
import soltevan.calculator.math.MathExpression;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.Sheet;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.LicenseGC3;

public class MainApplication extends soltevan.calculator.MainApplication {

	public static MainApplication getInstance() {
		return (MainApplication) instance;
	}

	public static void main(String[] args) { 
		try {
			// Taken first so the loading time printed at the end covers the whole startup.
			long startTime = System.currentTimeMillis();
			System.out.println("Initiating...");


			// [JAVA_SPECIFIC]
			// init config
			Config.init();

			// check single instance
			checkSingleInstance(MainApplication.class, args);

			// set Properties
			System.setProperty("jogamp.gluegen.UseTempJarCache", "false");
			// These properties are read by the GlueGen and JOGL libraries, so they are set before
			// the graph manager and frame are created.
			System.setProperty("jogl.disable.opengles", "true");

			// init license
			LicenseGC3.init();
			Log.init();
			System.out.println(License.productName() + " " + License.version());
			Log.printJavaProperties();

			try {
				// Lightweight popups are painted beneath heavyweight AWT components such as an
				// OpenGL canvas, so heavyweight popups are forced here.
				JPopupMenu.setDefaultLightWeightPopupEnabled(false);
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				// A look-and-feel failure is only printed, and startup goes on with the default
				// look.
				e.printStackTrace();
			}
			// [END_OF_JAVA_SPECIFIC]

			// init license info
			License.initLicense();
			// init license info label in Splash
			Splash.getInstance().initLicenseDisplay();

			if (License.isLinuxOS())
				Splash.getInstance().setAlwaysOnTop(true);
			
			// show Splash
			Splash.getInstance().setVisible(true);
			Util.setSplash(Splash.getInstance()); // register splash to Util

			// x, y and z are the graphs' own variables, not names to declare
			MathExpression.init(false, true, true);

			// init graph manager
			GraphManager.init();

			// [JAVA_SPECIFIC]
			instance = new MainApplication(args);
			// [END_OF_JAVA_SPECIFIC]

			// close Splash
			Splash.getInstance().setVisible(false);

			System.out.println("LOADING TIME = " + (System.currentTimeMillis() - startTime));
		} catch (Throwable err) {
			// Any throwable during startup is reported, and the process then exits with status 0.
			Util.reportError(err);
			System.exit(0);
		}
	}

	// [JAVA_SPECIFIC]
	public MainApplication(String[] args) {
		super(args);
	}
	// [END_OF_JAVA_SPECIFIC]

	@Override
	public soltevan.calculator.MainPanel getMainPanel() {
		// The listener is attached only on this first creation, so repeated calls never register
		// it twice.
		if (mainPanel == null) {
			mainPanel = MainPanel.getInstance();
			mainPanel.getOnTopToggleButton().addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent item) {
					// SELECTED pins the window and DESELECTED unpins it; the same value is stored
					// in Config.
					boolean onTop = (item.getStateChange() == ItemEvent.SELECTED);
					jFrame.setAlwaysOnTop(onTop);
					Config.getInstance().setAlwaysOnTop(onTop); // save to Config
				}
			});
		}
		return mainPanel;
	}

	@Override
	public MenuBar getMenuBar() {
		if (menuBar == null)
			menuBar = new soltevan.grapher.gui.MenuBar(getJFrame(), (MainPanel) getMainPanel());
		return menuBar;
	}

	public JFrame getJFrame() {
		if (jFrame == null) {
			
			// The base class creates the frame; the icons and listeners below are added only once,
			// on first creation.
			jFrame = super.getJFrame();
			
			List<Image> images = new ArrayList<Image>();
			// Three icon sizes let the platform choose a suitable one for the title bar and task
			// switcher.
			for (int i : new int[] {16, 20, 64}) {
				images.add(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/soltevan/grapher/icons/x" + i + ".png")));
			}
			jFrame.setIconImages(images);
			
			jFrame.addComponentListener(new ComponentAdapter() {
				public void componentMoved(ComponentEvent e) {
					// Moving the window triggers a re-render of the graph sheet.
					Sheet.render();
				}
			});
			// The focus workaround is installed only when os.version is exactly "5.1" or "5.2".
			final String OS_VERSION = System.getProperty("os.version");
			// on these OS versions the canvas is swapped again after regaining focus
			if ("5.1".equals(OS_VERSION) || "5.2".equals(OS_VERSION))
				jFrame.addWindowFocusListener(new WindowAdapter() {
					public void windowGainedFocus(WindowEvent e) {
						// The waits run on a separate thread so the event dispatch thread is not
						// blocked while sleeping.
						new Thread() {
							public void run() {
								// clear graphics
								try {
									// The canvas is swapped after about 100 ms and again after a
									// further 400 ms.
									Thread.sleep(100); // wait a bit
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								Sheet.getCanvas().swap();
								// finalize graphics
								try {
									Thread.sleep(400); // wait a bit
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								Sheet.getCanvas().swap();
							}
						}.start();
					}
				});
		}
		return jFrame;
	}

}
