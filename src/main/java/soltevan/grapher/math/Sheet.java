/*
 * Builds and runs the Java3D scene that shows the graphs: one shared on-screen canvas and
 * universe, with a Switch holding one scene per Sheet, of which only one is visible at a time.
 * initJava3DAndSheets must run first; it creates the canvas, view and lights, constructs a 2D
 * sheet and a 3D sheet, and only then attaches the root to the universe. Each Sheet nests its
 * graphs under two transform groups: the outer one is moved by the mouse and by view modes, the
 * inner one by Z-drags and the spin animation. Every change ends in render(). Screenshots go
 * through a lazily created off-screen canvas on a worker thread, and OBJ export writes the current
 * sheet's graphs.
 */
package soltevan.grapher.math;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;
import com.sun.j3d.utils.behaviors.mouse.MouseWheelZoom;
import com.sun.j3d.utils.behaviors.mouse.MouseZoom;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.j3d.Alpha;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.RenderingError;
import javax.media.j3d.RenderingErrorListener;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JOptionPane;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.gui.CanvasPopup;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.OBJWriter;

/**
 * Class that contains the axis of the graph and the view of the scene.
 */
public class Sheet {

  /**
   * One sphere of maximal radius is shared by lights, behaviors and the interpolator, so they stay
   * active wherever the view moves.
   */
  private static final Bounds bounds = new BoundingSphere(new Point3d(),
      Double.MAX_VALUE);
  
  private static SimpleUniverse universe;
  private static Canvas3D canvas;
  /**
   * Created by the first screenshot and reused afterwards; null until then.
   */
  private static Canvas3D offScreenCanvas3D;
  private static GraphicsConfiguration graphicsConfiguration;
  /**
   * Kept so the off-screen canvas is built with the same configuration as the on-screen one.
   */
  private static Switch rootSwitch;
  private static BranchGroup root;
  /**
   * Holds the background colour during a PRINT capture so the finally block of the capture thread
   * can put it back.
   */
  private static Color3f backgroundColorBeforePrint;
  
  private final String name;
  private final Axis axis;

  /**
   * Starting transforms of rootTG and animTG; resetView writes them back.
   */
  private Transform3D initTrans;
  private Transform3D initAnimTrans;
  /**
   * Outer transform: mouse rotate, zoom, wheel zoom and translate act on it, and setViewMode
   * overwrites it.
   */
  private TransformGroup rootTG;
  /**
   * Inner transform under rootTG: Z-drag rotation, the spin interpolator and the view modes act on
   * it.
   */
  private TransformGroup animTG;
  /**
   * Holds the axis and the graphs; it can gain and lose children while live, which draw and
   * saveModel rely on.
   */
  private BranchGroup graphsBG;
  /**
   * Drives the spin; its start time is held at Long.MAX_VALUE until the first setRotating call.
   */
  private Alpha rotAnimAlpha;
  /**
   * True until setRotating runs once after creation or after resetView, so the spin starts from
   * the moment it is first requested.
   */
  private boolean firstTimeRotX = true;
  private boolean is3D = false;
  /**
   * Only DEFAULT keeps perspective projection; every other mode uses parallel projection and fixed
   * transforms.
   */
  private ViewMode viewMode = ViewMode.DEFAULT;
  
  private RotationInterpolator rotationInterpolator;
  public static enum ViewMode {FRONT, BACK, LEFT, RIGHT, TOP, BOTTOM, DEFAULT}
  public static enum ScreenshotAction{COPY_TO_CLIPBOARD, SAVE_AS_FILE, PRINT}
  
  // Define behaviors
  public static final int TRANSLATE = 1;
  public static final int ROTATE = 1;
  public static final int ZOOM = 1;
  
  /**
   * Shutdown J3D component
   */
  public static void shutdownJ3D() {
    // If initialization failed and universe is null, the resulting exception is caught and only
    // printed.
    try {
      universe.cleanup();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Initialize the Java3D component and the sheets.
   */
  public static void initJava3DAndSheets() {
    // A non-null canvas marks that initialization already ran, so repeated calls do nothing.
    if (canvas == null) {
      Util.progress("Initializing Java3D...");
      Util.progress("Initializing Java3D...Canvas3D");
      initCanvas3D();

      Util.progress("Initializing Java3D...Sheet2D");
      // Sheets are added to rootSwitch in construction order, so the 2D sheet becomes child 0 and
      // the 3D sheet child 1, the indices switchSheet expects.
      Sheet sheet = new Sheet("0", new Axis2D(), false);
      GraphManager.getInstance().addSheet("0", sheet);
      Util.progress("Initializing Java3D...Sheet3D");
      sheet = new Sheet("1", new Axis3D(), true);
      GraphManager.getInstance().addSheet("1", sheet);
      // Must come after every Sheet is built, since each constructor adds its scene to rootSwitch
      // before the root goes live.
      finalizeUniverse();
    }
  }

  private static void initCanvas3D() {
    try {
      System.out.print("initiating graphics config...");
      // Scene antialiasing is asked for as PREFERRED, so a device lacking it still yields a
      // configuration.
      GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
      template.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
      
      GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
      graphicsConfiguration = device.getBestConfiguration(template);
      System.out.println("config = " + graphicsConfiguration);
      if (graphicsConfiguration == null) {
        // Fall back to the default configuration.
        graphicsConfiguration =  SimpleUniverse.getPreferredConfiguration();
        System.out.println("trying default config: " + graphicsConfiguration);
      }
      canvas = new Canvas3D(graphicsConfiguration);
      // A zero minimum size lets layout managers shrink the canvas without limit.
      canvas.setMinimumSize(new Dimension(0, 0));
      // Stopped until the first render(); then it keeps running, slowed down while idle (GraphRenderer).
      canvas.stopRenderer();
      
      canvas.addComponentListener(new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
          // Invalidate and redraw so the canvas shows the new size right away, since the renderer
          // runs slowly while idle.
          canvas.invalidate();
          render();
        }
      });

      CanvasPopup.initPopup();
      universe = new SimpleUniverse(canvas);
      // Puts the viewer one unit along +Z with no rotation, looking toward the scenes placed at z
      // = -25.
      universe.getViewingPlatform().getViewPlatformTransform().setTransform(
          new Transform3D(new Quat4f(), new Vector3f(0f, 0f, 1.0f), 1f));

      // Listens for rendering errors from every Java3D universe, not only this one.
      VirtualUniverse.addRenderingErrorListener(new RenderingErrorListener() {
        public void errorOccurred(RenderingError error) {
          System.out.println("Java3D Unviverse Error:");
          System.out.println("Error Code = " + error.getErrorCode());
          System.out.println("Error Msg = " + error.getErrorMessage());
          System.out.println("Error Detail = " + error.getDetailMessage());
          
          // After a successful previous run the error is blamed on a large off-screen capture;
          // otherwise it goes through reportVideoCardError, which ends the program.
          if (Config.getInstance().isLastRunSuccessful()) {
            // Can't capture high resolution screen shot. 
            Util.reportError("A rendering error occurred.\n" +
                "If you were trying to capture a screenshot then your graphics card cannot handle high resolutions.\n" +
                "Please restart the program and try a lower resolution next time.\n");
          } else {
            reportVideoCardError();
          }
        }
      });
      View view = universe.getViewer().getView();
      // Objects nearer than 0.1 or farther than 20 in view units are clipped.
      view.setFrontClipDistance(0.1);
      view.setBackClipDistance(20.0);
      view.setSceneAntialiasingEnable(Config.getInstance().isAntiAliasEnabled());
      // Explicit screen scale lets zoom be driven by setScreenScale, which wheelZoomCallback and
      // setViewMode change in parallel mode.
      view.setScreenScalePolicy(View.SCALE_EXPLICIT);
      // Starting zoom for perspective mode; parallel modes replace it with values from setViewMode
      // and wheelZoomCallback.
      view.setScreenScale(0.02);
      view.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);


      // Create the root of the branch graph
      root = new BranchGroup();

      // Created showing child 1, the 3D sheet's scene, once both sheets are added;
      // ALLOW_SWITCH_WRITE lets switchSheet change it while live.
      rootSwitch = new Switch(1);
      rootSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
      root.addChild(rootSwitch);

      // A default directional light plus a white ambient light light every scene, as both sit on
      // the root above the Switch.
      DirectionalLight lightD1 = new DirectionalLight();
      lightD1.setInfluencingBounds(bounds);
      root.addChild(lightD1);

      AmbientLight ambientLightNode = new AmbientLight(new Color3f(1f, 1f, 1f));
      ambientLightNode.setInfluencingBounds(bounds);
      root.addChild(ambientLightNode);

    } catch (NoSuchMethodError e) {
      e.printStackTrace();
      Util.reportError("We detected a conflict with an older version of JOGL library that is installed in your computer!\n" +
                    "Please remove the old JOGL library and try again.\n\n" +
                    "If the problem persist please send us the error log with your email address so we can help you.");
    } catch (ExceptionInInitializerError e) {
      reportVideoCardError();
    }
  }

  
  
  /**
   * Returns the display adapter name found in a system diagnostics report, or "NA" if no "Card
   * name:" line is found or the command fails.
   */
  private static String printVideoCardInfo() {
    String cardName = "NA";
    try {
      File file = File.createTempFile("video", null);
      file.createNewFile();
      System.out.println(file.getAbsolutePath());
      file.deleteOnExit();
      // The report goes to the temp file's bare name, so the working directory is set to the temp
      // folder for that name to resolve to the same file.
      ProcessBuilder builder = new ProcessBuilder(
          "cmd.exe", "/c", "dxdiag", "/t", file.getName());
      // The caller blocks until the diagnostics command exits, because the file is read only after
      // waitFor returns.
      builder.directory(file.getParentFile());
      System.out.println("-- Executing dxdiag command --");
      Process process = builder.start();
      process.waitFor();
      String line;
      BufferedReader br = new BufferedReader(new FileReader(file));
      // Logs all four matching lines; only "Card name:" sets the result, and a later such line
      // replaces an earlier one.
      while ((line = br.readLine()) != null) {
        if (line.trim().startsWith("Card name:") ||
            line.trim().startsWith("Current Mode:") ||
            line.trim().startsWith("Display Memory:") ||
            line.trim().startsWith("Dedicated Memory:")) {
          System.out.println(line.trim());
          if (line.trim().startsWith("Card name:")) {
            // Get card name 
            cardName = line.substring(line.indexOf(':')+1).trim();
            // Replace parentheses with square brackets
            cardName = cardName.replace('(', '[');
            cardName = cardName.replace(')', ']');
          }
        }
      }
      br.close();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return cardName;
  }

  /**
   * Call once all the "Sheets" are added
   */
  public static void finalizeUniverse() {
    // Once this runs the root is live, and groups without child capabilities, such as rootSwitch,
    // can no longer be changed.
    universe.addBranchGraph(root);
  }

  /**
   * Switch the sheets
   * 
   * @param index of the sheet (typically 0 for 2D roots and 1 for 3D scene
   *          root)
   */
  public static void switchSheet(int index) {
    // View modes are offered only for index 1 and higher, that is, the 3D sheet.
    MainPanel.getInstance().getGraphPanel().setViewModeEnabled(index > 0);
    // Switch back to perspective projection
    View view = universe.getViewer().getView();
    if (view.getProjectionPolicy() != View.PERSPECTIVE_PROJECTION) {
      view.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
    }
    // Shows only the chosen scene; mouse behaviors and the renderer of hidden scenes are not
    // active, since the Switch keeps them out of the rendered tree.
    rootSwitch.setWhichChild(index);
    render();
  }

  /**
   * Constructor
   * 
   * @param is3D true if 3D Axis, false otherwise
   */
  public Sheet(String name, final Axis axis, boolean is3D) {
    // The fields must be set before createScene, which reads is3D to choose the initial transforms
    // and the behaviors.
    super();
    this.name = name;
    this.axis = axis;
    this.is3D = is3D;
    // rootTG is an instance field and is still null here, so each new Sheet builds its own scene
    // and adds it to rootSwitch.
    if (rootTG == null) {
      createScene();
    }
    // The axis becomes the first child of graphsBG; graphs are added next to it.
    graphsBG.addChild(axis.getRoot());
  }

  /**
   * Sets up the global scene
   */
  private void createScene() {
    // Builds scene -> rootTG -> animTG -> graphsBG, attaches the mouse behaviors, the spin
    // interpolator and a GraphRenderer, and adds the scene to rootSwitch.
    initTrans = new Transform3D();
    initAnimTrans = new Transform3D();

    // 3D starts tilted by -π/3 about X and turned by -3π/4 about Z; 2D has no rotation but is
    // scaled by 1.2.
    if (is3D) {
      initTrans.setEuler(new Vector3d(-Math.PI / 3, 0, 0));
      initAnimTrans.rotZ(-3 * Math.PI / 4);
    } else {
      initTrans.setScale(1.2);
    }
    // setTranslation keeps the rotation or scale set above and pushes the scene 25 units into the
    // screen.
    initTrans.setTranslation(new Vector3d(0f, 0f, -25.0));

    BranchGroup scene = new BranchGroup(); // This is where the 3D root will go
    rootTG = new TransformGroup(initTrans);
    rootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    rootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    scene.addChild(rootTG);

    animTG = new TransformGroup(initAnimTrans);
    animTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    animTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

    rootTG.addChild(animTG);

    // Create the base where all the nodes of the graphs will be added
    graphsBG = new BranchGroup();
    // Lets draw and saveModel remove and re-add the axis node, and lets graphs be added, after the
    // scene is live.
    graphsBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    graphsBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

    animTG.addChild(graphsBG);

    // Every mouse transform change requests a redraw, since the renderer runs slowly while idle.
    MouseBehaviorCallback callback = new MouseBehaviorCallback() {
      public void transformChanged(int type, Transform3D transform) {
        render();
      }
    };
    
    // In a parallel view mode, wheel zoom moves rootTG along Z, which has no visible effect in
    // parallel projection, so the screen scale is derived from that Z instead; for example z = -40
    // gives (50 - 40) / 500 = 0.02.
    MouseBehaviorCallback wheelZoomCallback = new MouseBehaviorCallback() {
      private final Vector3d t = new Vector3d();
      public void transformChanged(int type, Transform3D transform) {
        if (getViewMode() != ViewMode.DEFAULT) {
          // Copies only the translation of the new transform into t.
          transform.get(t);
          universe.getViewer().getView().setScreenScale((50.0 + t.z) / 500.0);
        }
        render();
      }
    };

    // Define how the mouse manipulate the world
    MouseRotate rot;
    // Only 3D sheets can be rotated with the mouse; 2D sheets only zoom and pan.
    if (is3D) {
      rot = new MouseRotate(rootTG);
      // Horizontal factor 0 and vertical factor 0.01, so only vertical drags rotate rootTG.
      rot.setFactor(0, .01);
      rot.setSchedulingBounds(bounds);
      scene.addChild(rot);
      rot.setupCallback(callback);
      
      // Z rotation is applied to animTG, the same node the spin animation drives.
      MouseRotateZ rotZ = new MouseRotateZ(animTG);
      rotZ.setFactor(.01);
      rotZ.setSchedulingBounds(bounds);
      scene.addChild(rotZ);
      rotZ.setupCallback(callback);
    }

    // Zoom, wheel zoom and translate all move rootTG, in both 2D and 3D.
    MouseZoom zoom = new MouseZoom(rootTG);
    zoom.setFactor(0.3);
    zoom.setSchedulingBounds(bounds);
    scene.addChild(zoom);
    zoom.setupCallback(callback);

    // Enable zooming with the mouse wheel
    MouseWheelZoom mZoom = new MouseWheelZoom(rootTG);
    // The negative factor reverses the wheel's zoom direction relative to the behavior's default.
    mZoom.setFactor(-0.3);
    mZoom.setSchedulingBounds(bounds);
    scene.addChild(mZoom);
    mZoom.setupCallback(callback);
    mZoom.setupCallback(wheelZoomCallback);

    // Each pixel of drag moves the scene by 0.03 units.
    MouseTranslate translate = new MouseTranslate(rootTG);
    translate.setFactor(0.03);
    translate.setSchedulingBounds(bounds);
    scene.addChild(translate);
    translate.setupCallback(callback);

    int duration = 5000;
    // A loop count of -1 repeats forever, each turn lasting 5000 ms.
    rotAnimAlpha = new Alpha(-1, duration);
    // A start time of Long.MAX_VALUE keeps the alpha at its start value until setRotating sets a
    // real start time.
    rotAnimAlpha.setStartTime(Long.MAX_VALUE);

    // Disabled until setRotating(true); when running it writes animTG, replacing any Z-drag
    // rotation there.
    rotationInterpolator = new RotationInterpolator(rotAnimAlpha, animTG);
    rotationInterpolator.setEnable(false);
    Transform3D yAxis = new Transform3D();
    if (is3D) {
      // The interpolator spins about the Y axis of this transform; rotating it by π/2 about X
      // makes 3D sheets spin about their Z axis, while 2D sheets spin about Y.
      yAxis.rotX(Math.PI / 2);
    }
    rotationInterpolator.setTransformAxis(yAxis);
    rotationInterpolator.setSchedulingBounds(bounds);
    scene.addChild(rotationInterpolator);

    // Each scene carries its own GraphRenderer, which render() and setRotating refresh.
    GraphRenderer graphRenderer = new GraphRenderer();
    graphRenderer.setSchedulingBounds(bounds);
    scene.addChild(graphRenderer);

    // Its position in rootSwitch is the index switchSheet uses for this sheet.
    rootSwitch.addChild(scene);
  }

  /**
   * @return the on-screen canvas
   */
  public static Canvas3D getCanvas() {
    return canvas;
  }

  /**
   * @return the root
   */
  public BranchGroup getRoot() {
    return graphsBG;
  }

  /**
   * @return the axis
   */
  public Axis getAxis() {
    return axis;
  }

  /**
   * @return name of the sheet
   */
  public String getName() {
    return name;
  }
  
  /**
   * Reset view to default
   */
  public void resetView() {
    // Returns to perspective, parks the spin at its start by resuming the alpha and pushing its
    // start time to Long.MAX_VALUE, and restores both starting transforms.
    setViewMode(ViewMode.DEFAULT);
    rotAnimAlpha.resume();
    rotAnimAlpha.setStartTime(Long.MAX_VALUE);
    rootTG.setTransform(initTrans);
    animTG.setTransform(initAnimTrans);
    // Lets the next setRotating call start the spin clock afresh.
    firstTimeRotX = true;
    render();
  }

  /**
   * If true then it'll be rotating, false otherwise
   * 
   * @param rotating
   *        if true then it'll be rotating, false otherwise
   */
  public void setRotating(boolean rotating) {
    // The first call after creation or reset starts the alpha at the current time, whether
    // rotating is true or false.
    if (firstTimeRotX) {
      rotAnimAlpha.setStartTime(System.currentTimeMillis());
      firstTimeRotX = false;
    }

    if (rotating) {
      // back to full frame rate for the animation to be seen
      GraphRenderer.refresh();
      rotAnimAlpha.resume();
    } else {
      rotAnimAlpha.pause();
    }
    // Enabling the interpolator and resuming the alpha together start the spin; pausing keeps the
    // alpha where it stopped, so a later resume continues from there.
    rotationInterpolator.setEnable(rotating);
  }

  /**
   * Copy to the clipboard the current view but with highr resolution
   */
  public static void copyToClipboard() {
    // Limited editions get no capture; caputureScreenshot repeats the same check.
    if (License.isLimitedEdition()) {
      return;
    }

    caputureScreenshot(ScreenshotAction.COPY_TO_CLIPBOARD);
  }
  
  public static void caputureScreenshot(final ScreenshotAction action){
    if (License.isLimitedEdition()) {
      return;
    }
    caputureScreenshot(action, null);
  }
  
  /**
   * Captures screen shot.
   */
  public static void caputureScreenshot(final ScreenshotAction action, final File fileToSave){
    // -1 means the canvas's current size; the other entries give square images, with a highest
    // preset of 3000 for the clipboard and 4000 otherwise.
    int resolutions[] = {-1, 1500, action == ScreenshotAction.COPY_TO_CLIPBOARD ? 3000 : 4000};
    String options[] = getResolutionOptionsForDialog(resolutions);
    
    // The dialog offers the three sizes plus "Custom..." at index 3; closing it returns -1, which
    // falls through to the cancel branch.
    int selectedOption = JOptionPane.showOptionDialog(
        Util.getDialogOwner(), 
        "Which resolution?", 
        License.productName(),
        JOptionPane.YES_NO_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        null,
        options,
        null);
    int res;
    
    // Indexes 0 to 3 map to the options built by getResolutionOptionsForDialog.
    if (selectedOption == 0) {
      // Use current resolution
      res = resolutions[0];
    } else if (selectedOption == 1) {
      // 1500p
      res = resolutions[1];
    } else if (selectedOption == 2) {
      // Highest preset resolution
      if (License.isLimitedEditionTrial(true)) {
        // The option is disabled for trial version
        return;
      }
      res = resolutions[2];
    }  else if (selectedOption == 3) {
      // Custom option
      if (License.isLimitedEditionTrial(true)) {
        // The option is disabled for trial version
        return;
      }
      boolean validInput = false;
      int customHeight = 1;
      // Asks again until an integer of at least 10 is given or the input dialog is cancelled; a
      // parse failure keeps customHeight from the last good parse but validInput stays false.
      while (!validInput) {
        String resStr = JOptionPane.showInputDialog(
            Util.getDialogOwner(), 
            "What resolution?", 
            Config.getInstance().getCustomResolution());
        
        if (resStr == null) {
          // User cancelled
          return;
        }
        
        try {
          customHeight = Integer.parseInt(resStr);
          
          if (customHeight < 10) {
            JOptionPane.showMessageDialog(Util.getDialogOwner(), 
                      "Resolution must be 10 or greater!", 
                      "Invalid", 
                      JOptionPane.WARNING_MESSAGE);
          } else {
            // Valid
            validInput = true;
          }
        } catch (NumberFormatException e) {
          System.out.println("Invalid resolution: " + resStr);
          JOptionPane.showMessageDialog(Util.getDialogOwner(), 
              "Invalid integer: " + resStr + "\n" +
              "Try again with a valid integer." +
              "\n(If you type 2000, the resolution will 2000x2000 pixels)", 
              "Invalid", 
              JOptionPane.WARNING_MESSAGE);
        }
      }

      // The accepted value becomes the default shown in the input box next time.
      Config.getInstance().setCustomResolution(customHeight);
      
      res = customHeight;
    } else {
      // Cancelled
      return;
    }
    
    
    // -1 keeps the canvas size; any positive value makes the capture width × width pixels.
    final int width = res;

    // Ask filename if saving as a file
    final File file; 
    // A file passed in is used as is; otherwise a PNG chooser is shown, and cancelling it aborts
    // before any state changes.
    if (action == ScreenshotAction.SAVE_AS_FILE) {
      if (fileToSave != null) {
        file = fileToSave;
      } else {
        file  = MainPanel.getInstance().showFileChooser(
              true, "png", "PNG");
        
        if (file == null) {
          // Cancel saving
          return;
        }
      }
    } else {
      file = null;
    }
    
    // Attributes of the current axis, adjusted while capturing
    final AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
    
    if (action == ScreenshotAction.PRINT) {
      // Use a white background for printing
      backgroundColorBeforePrint = axisAttributes.getBackgroundColor();
      axisAttributes.setBackgroundColor(new Color3f(1, 1, 1));
    }
    
    new Thread() {
      /**
       * Process in a different thread so the GUI can display the Cancel Dialog.
       */
      public void run() {
        try {
          System.out.print("Taking screenshot at " + width + "p...");
          Util.showCancelDialog("Capturing screenshot");
          
          // The off-screen canvas is sized as a 4000 × 4000 screen once, with physical size
          // proportional to its pixels, and then joins the view so it renders the same scene.
          if (offScreenCanvas3D == null) {
            offScreenCanvas3D = new Canvas3D(graphicsConfiguration, true);
            Screen3D sOn = offScreenCanvas3D.getScreen3D();
            Dimension dim = new Dimension(4000, 4000);
            sOn.setSize(dim);
            sOn.setPhysicalScreenWidth(0.00028222222222222223 * dim.width);
            sOn.setPhysicalScreenHeight(0.00028222222222222223 * dim.height);
            universe.getViewer().getView().addCanvas3D(offScreenCanvas3D);
          }
          
          // The canvas must be showing on screen here; the off-screen canvas takes its position so
          // it renders the same viewpoint.
          Point locOnScreenCanvas = canvas.getLocationOnScreen();
          offScreenCanvas3D.setOffScreenLocation(locOnScreenCanvas);
          
          // getSize returns a new Dimension, so scaleToWidth below changes only this copy.
          Dimension dim = canvas.getSize();
          
          if (width > 0) {
            // Scale line thickness with the resolution
            axisAttributes.getSurroundAxisAppearance().setLineThicknessScale(
                Math.max(1, width / (float)dim.width));
          }
          
          // For example, a 750-pixel-wide canvas at width 3000 gets a line thickness scale of 3000
          // / 750 = 4, then dim becomes 3000 × 3000; at -1 the scale and size are left as they
          // are.
          scaleToWidth(width, dim);
          // The whole render completes before the image is used.
          BufferedImage screenshot = renderOffscreen(dim.width, dim.height);
          // Asks the JVM to reclaim memory after allocating a buffer that can be thousands of
          // pixels on each side.
          Runtime.getRuntime().gc();
          System.out.println("done");
          if (action == ScreenshotAction.COPY_TO_CLIPBOARD) {
            // Copy image to clipboard
            System.out.print("Copying to clipboard...");
            ImageSelection imgSel = new ImageSelection(screenshot);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
          } else if (action == ScreenshotAction.SAVE_AS_FILE){
            // Save to disk as a file.
            System.out.println("Saving to " + file.getAbsolutePath());
            // The stream is closed even if writing fails; the IOException then goes to the handler
            // below.
            try (FileOutputStream fos = new FileOutputStream (file)) {
              ImageIO.write(screenshot, "png", fos);
            }
          } 
          
          System.out.println("done");
          // The cancel dialog closes before printing starts, so printing happens without it.
          Util.closeCancelDialog();
          
          if (action == ScreenshotAction.PRINT) {
            // Print this defaut image
            System.out.println("Printing graph...");
            new ImagePrinter(screenshot).print();
          }
        } catch (IOException e1) {
          e1.printStackTrace();
          Util.closeCancelDialog();
          Util.reportError(e1.getMessage());
        } catch (Throwable e1) {
          // Ends the "Taking screenshot..." line left open by print before reporting the error.
          System.out.println();
          Util.closeCancelDialog();
          Util.reportError(e1);
        } finally {
          // Runs whether the capture succeeded, failed or printed, so the on-screen view goes back
          // to its normal look.
          if (action == ScreenshotAction.PRINT) {
            axisAttributes.setBackgroundColor(backgroundColorBeforePrint);
          }
          Runtime.getRuntime().gc();
          // Always restores the background, the line scale and redraws, even after a failure, so
          // the on-screen view returns to normal.
          axisAttributes.getSurroundAxisAppearance().setLineThicknessScale(1);
          render();
        }
      }
    }.start();
  }

  
  /**
   * Renders into a fresh w × h buffer, blocks until done, reads the image back and detaches the
   * buffer so the canvas keeps no reference to it.
   */
  private static BufferedImage renderOffscreen(int w, int h) {
    BufferedImage bImage = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
    ImageComponent2D buffer = new ImageComponent2D( ImageComponent2D.FORMAT_RGB, bImage);
    buffer.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);
    offScreenCanvas3D.setOffScreenBuffer(buffer);
    offScreenCanvas3D.renderOffScreenBuffer();
    // renderOffScreenBuffer only starts the render; this waits for it so the image is complete
    // when read.
    offScreenCanvas3D.waitForOffScreenRendering();
    bImage = offScreenCanvas3D.getOffScreenBuffer().getImage();
    // Detaching the buffer leaves the canvas ready for the next call to set a new one.
    offScreenCanvas3D.setOffScreenBuffer(null);
    
    return bImage;
  }
  
  /**
   * Builds one "WxH" label per entry plus "Custom..."; for {-1, 1500, 4000} with an 800 × 600
   * canvas the labels are "800x600", "1500x1500", "4000x4000", "Custom...".
   */
  private static String[] getResolutionOptionsForDialog(int resolutions[]) {
    int numOptions = resolutions.length;
    String options[] = new String[numOptions+1];
    for (int i = 0; i < numOptions; i++) {
      // A fresh size is fetched for each entry because scaleToWidth changes the Dimension it
      // receives.
      Dimension dim = scaleToWidth(resolutions[i], canvas.getSize());
      options[i] = dim.width + "x" + dim.height;
    }
    options[numOptions] = "Custom...";
    return options;
  }
  
  /**
   * Changes the given Dimension in place and returns that same object; for example, 1500 turns any
   * size into 1500 × 1500.
   */
  protected static Dimension scaleToWidth(int newWidth, Dimension dim) {
    // A positive size makes the image square; otherwise the size is kept
    if (newWidth > 0) {
      dim.height = dim.width = newWidth;
    }
    return dim;
  }
  
  /**
   * Save image to file
   */
  public static void saveImage() {
    // Goes through the same resolution dialog and background capture as the other screenshot
    // actions.
    if (License.isLimitedEdition()) {
      return;
    }

    caputureScreenshot(ScreenshotAction.SAVE_AS_FILE);
  }
  
  /**
   * Turn anit-aliasing on or off
   * @param enable
   */
  public static void setAntialiasingEnable(boolean enable) {
    // Takes effect on the next frame, which render() requests.
    View view = universe.getViewer().getView();
    view.setSceneAntialiasingEnable(enable);
    render();
  }

  /**
   * @return true if 3D, false otherwsie
   */
  public boolean is3D() {
    return is3D;
  }

  /**
   * @return the universe
   */
  public static SimpleUniverse getUniverse() {
    return universe;
  }
  
  /**
   * Save model to disk in OBJ format
   */
  public static void saveModel() {
    // The check is made before the file chooser is shown.
    if (License.isLimitedEdition(true)) {
      return;
    }
    
    File file  = MainPanel.getInstance().showFileChooser(
        true, "obj", "Wavefront");
    
    // A cancelled chooser returns null and nothing happens.
    if (file != null) {
      Sheet sheet = GraphManager.getInstance().getCurrentSheet();
      
      // Detached grid to make model cleaner
      sheet.getRoot().removeChild(sheet.getAxis().getRoot());
      try {
        System.out.println("Saving file..." + file);
        OBJWriter objWriter = new OBJWriter(file);
        try {
          // The writer is closed even if writing throws, before the outer handlers run.
          objWriter.writeNode(sheet.getRoot());
        } finally {
          objWriter.close();
        }
      } catch (FileNotFoundException e1) {
        // FileNotFoundException is a kind of IOException and is caught first, so a file that could
        // not be opened is not deleted.
        e1.printStackTrace();
        Util.reportError(e1.getMessage());
      } catch (IOException e) {
        e.printStackTrace();
        // no partial model is left behind
        file.delete();
        Util.reportError(e.getMessage());
      } finally {
        // Re-attach axis 
        sheet.getRoot().addChild(sheet.getAxis().getRoot());
      }
    }
  }
  
  /**
   * Re-draw the scene.  Call this everytime something changes.
   */
  public static synchronized void render() {
    // Only refreshes the renderer, which then draws the next frame at full rate; the caller does
    // not wait for a frame.
    GraphRenderer.refresh();
  }
  
  /**
   * @return view mode that we are currently viewing
   */
  public ViewMode getViewMode() {
    return viewMode;
  }
  
  /**
   * Set the view mode
   * @param viewMode
   */
  public void setViewMode(ViewMode viewMode) {
    // Switches between perspective and parallel projection and, for non-default modes, writes a
    // fixed orientation at z = -25 into both transform groups.
    View view = universe.getViewer().getView();
    
    // Keeps the user's current transforms when DEFAULT is asked for while already in DEFAULT.
    if (this.viewMode == ViewMode.DEFAULT && viewMode == ViewMode.DEFAULT) {
      // the view is default, we're done.
      return;
    }

    // Going back to DEFAULT only restores perspective; the transforms and screen scale stay as
    // they are until resetView sets them.
    if (viewMode == ViewMode.DEFAULT) {
      // restor default 3D perspective
      if (view.getProjectionPolicy() != View.PERSPECTIVE_PROJECTION) {
        view.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
      }
    } else {
      if (view.getProjectionPolicy() != View.PARALLEL_PROJECTION) {
        // Switch to parallel projection
        view.removeAllCanvas3Ds();
        view.setProjectionPolicy(View.PARALLEL_PROJECTION);
        view.addCanvas3D(canvas);
        // the off-screen canvas stays attached for the next screenshot
        if (offScreenCanvas3D != null) {
          view.addCanvas3D(offScreenCanvas3D);
        }
      }
      
      // Both transforms start as identity, so each mode sets its orientation from scratch and a
      // mode with one rotation leaves the other group at identity.
      Transform3D rootTransform = new Transform3D();
      Transform3D animTransform = new Transform3D();
      switch (viewMode) {
        case FRONT:
          rootTransform.rotX(-Math.PI/2);
          animTransform.rotZ(-Math.PI);
          break;
        case BACK:
          rootTransform.rotX(-Math.PI/2);
          break;
        case LEFT:
          rootTransform.rotX(-Math.PI/2);
          animTransform.rotZ(-Math.PI/2);
          break;
        case RIGHT:
          rootTransform.rotX(-Math.PI/2);
          animTransform.rotZ(Math.PI/2);
          break;
        case TOP:
          // TOP keeps the graph's Z axis toward the viewer, turning it by π about Z; BOTTOM flips
          // it by -π about X instead.
          rootTransform.rotZ(Math.PI);
          break;
        case BOTTOM:
          rootTransform.rotX(-Math.PI);
          animTransform.rotZ(Math.PI);
          break;
      }
      
      // A screen scale of 0.05 matches wheelZoomCallback's formula at the default z = -25.
      view.setScreenScale(0.05);

      
      Vector3d translate = new Vector3d();
      translate.set(0f, 0f, -25.0);
      // Same depth as the starting transform, so parallel views start at the distance matching
      // screen scale 0.05.
      rootTransform.setTranslation(translate);
      rootTG.setTransform(rootTransform);
      animTG.setTransform(animTransform);
    }
    // Stored only after the transforms change, so getViewMode still shows the old mode while they
    // are applied.
    this.viewMode = viewMode;
    render();
  }
  
  /**
   * Rotate view 90 degrees about the axis of rotation
   */
  public void rotateView() {
    // Turns the current orientation by 90 degrees: front, back, left and right views turn rootTG
    // about its local Y, while top and bottom turn animTG about Z in opposite directions.
    Transform3D rootTransform = new Transform3D();
    Transform3D animTransform = new Transform3D();
    Transform3D rotXForm = new Transform3D();
    rootTG.getTransform(rootTransform);
    animTG.getTransform(animTransform);
    
    // DEFAULT matches no case, so both transforms are written back unchanged and only a redraw
    // happens.
    switch (viewMode) {
      case FRONT:
      case BACK:
        // Multiplying on the right applies the turn in rootTG's own frame, after its existing
        // rotation.
        rotXForm.rotY(Math.PI/2);
        rootTransform.mul(rotXForm);
        break;
      case LEFT:
      case RIGHT:
        rotXForm.rotY(Math.PI/2);
        rootTransform.mul(rotXForm);
        break;
      case TOP:
        rotXForm.rotZ(-Math.PI/2);
        animTransform.mul(rotXForm);
        break;
      case BOTTOM:
        rotXForm.rotZ(Math.PI/2);
        animTransform.mul(rotXForm);
        break;
    }
    // Both groups are rewritten even when only one changed.
    rootTG.setTransform(rootTransform);
    animTG.setTransform(animTransform);
    render();
  }
  
  /**
   * Re-attach the on-screen canvas to the view.
   * May be called to prevent or fix problems with onscreen versus offscreen canvas conflict
   */
  public static void reset() {
    // Leaves only the on-screen canvas attached; the off-screen canvas is detached even though
    // offScreenCanvas3D still refers to it.
    View view = universe.getViewer().getView();
    view.removeAllCanvas3Ds();
    view.addCanvas3D(canvas);
  }
  
  /**
   * Report error if Java3D cannot initialize due to old video card drivers.
   */
  private static void reportVideoCardError() {
    // Looks up the adapter name, records it, marks the error in the config, and shows a
    // three-choice dialog; the program then exits whatever is chosen.
    Util.analyticsInit();
    String videoCardName = printVideoCardInfo();
    
    Util.analyticsTrack("Error", videoCardName, false);
    
    // Report video card usage.
    Util.analyticsTrack("Error", videoCardName);
    
    // The flag is saved in the config before the dialog shows.
    Config.getInstance().setVideoCardError(true);
    
    Util.closeCancelDialog();
    
    String msg = 
            "Your video card failed to initialize properly. " +
            "This is most likely caused by older drivers.\n" +
            "Please update your video card drivers.\n" +
            "If the problem persists please send us the error report along with your email address.\n\n" +
            "Your video card: \"" + videoCardName + "\"\n\n" +
            "Would you like to update your driver? Or send us the error report?";
    
    System.out.println("ReportError:\n" + msg + "\n----------------");
    
    Object[] options = { "Update Drivers",
                          "Send Error Report",
                          "Exit"};
    // Closing the dialog gives -1, which is handled like "Exit".
    int answer = JOptionPane.showOptionDialog( Util.getDialogOwner(), 
        msg, 
        "Error",
        JOptionPane.DEFAULT_OPTION,
        JOptionPane.ERROR_MESSAGE,
        null,
        options,
        options[0]);

    if (0 == answer) {
      // Update driver, open browser to appropiate link
      Util.analyticsTrack("Error", "ButtonUpdateDrivers");
      License.openURL("http://www.vendor.example/graphing-calculator/video-driver.htm?app=" + Config.getInstance().getUserID(false));
    } else if (1 == answer) {
      // Send error report
      Util.analyticsTrack("Error", "ButtonSendError");
      Util.sendErrorLog();
    } else {
      Util.analyticsTrack("Error", "ButtonExit");
    }
    
    // Ends the JVM after every choice, including after opening the driver page or sending the log.
    System.exit(0);
  }

  /**
   * Transferable that places an image in the clipboard.
   */
   public static class ImageSelection implements Transferable {
       /**
        * Offers the image under the image flavor only; any other flavor is refused with
        * UnsupportedFlavorException.
        */
       private Image image;

       public ImageSelection(Image image) {
           this.image = image;
       }

       // Returns supported flavors
       public DataFlavor[] getTransferDataFlavors() {
           return new DataFlavor[]{DataFlavor.imageFlavor};
       }

       // Returns true if flavor is supported
       public boolean isDataFlavorSupported(DataFlavor flavor) {
           return DataFlavor.imageFlavor.equals(flavor);
       }

       // Returns image
       public Object getTransferData(DataFlavor flavor)
                                throws UnsupportedFlavorException, IOException {
           // Other flavors are refused even though isDataFlavorSupported already reports them as
           // unsupported.
           if (!DataFlavor.imageFlavor.equals(flavor)) {
               throw new UnsupportedFlavorException(flavor);
           }
           return image;
       }
   }
  
  /**
   * Outer transform group, moved by the mouse and by view modes; getAnimTG returns the inner group
   * driven by the spin.
   */
  public TransformGroup getRootTG() {
    return rootTG;
  }
  
  public TransformGroup getAnimTG() {
    return animTG;
  }

  /**
   * False before the first setRotating call, and again after resetView, even though the alpha is
   * running then.
   */
  public boolean isRotating() {
    return !firstTimeRotX && !rotAnimAlpha.isPaused();
  }
  
  /**
   * The axis node is removed from the live graph while the axis rebuilds its nodes, then added
   * back, so it ends up as the last child of graphsBG.
   */
  public void draw() {
    // Re-paint the axis because users change attributes
    getRoot().removeChild(axis.getRoot());
    getAxis().draw();
    getRoot().addChild(axis.getRoot());
  }
}
