/*
 * Starts the calculator application and builds its main window. main runs a fixed start-up order:
 * configuration, the single-instance check, licensing, logging, look and feel, the function
 * library, and finally the constructor. The constructor sets the locale and user-interface
 * defaults, creates the frame lazily and shows it. It then starts a background thread that opens a
 * new file, the last temporary file, or the file named on the command line. Later launches of the
 * program are passed through the single-instance listener to newActivation, which opens any file
 * they name and brings the window to the front.
 */
package soltevan.calculator;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.UIManager;

import soltevan.calculator.gui.MenuBar;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Mac;
import soltevan.calculator.util.Updater;
import soltevan.calculator.util.Util;
import soltevan.etc.oneinstance.OneInstance;
import soltevan.etc.oneinstance.OneInstanceListener;

/**
 * .EVY Main Entry
 * 
 */
public class MainApplication {

    /**
     * When true, the background open thread returns without opening anything, so no file is loaded
     * on top of the one this flag marks.
     */
    public static boolean isMacOpeningFile = false;

    // --- Instance related
    protected static MainApplication instance = null;
    /**
     * Left null until getJFrame first runs; later code reaches the frame and panels through the
     * lazy getters rather than these fields.
     */
    protected JFrame jFrame = null;
    protected MenuBar menuBar = null;
    protected MainPanel mainPanel = null;

    public static MainApplication getInstance() {
        return instance;
    }

    // ================================================================================= //

    public static void main(String[] args) {

        try {
            System.out.println("Initiating...");

            Config.init();

            // Must run after Config.init because it reads the multiple-instance setting, and
            // before any window exists, since a second copy may exit here.
            checkSingleInstance(MainApplication.class, args);

            LicenseSMC.init();

            Log.init();

            System.out.println(License.productName() + " " + License.version());
            Log.printJavaProperties();

            // Look and Feel
            try {
                // A look-and-feel failure is only printed; start-up goes on with the default look.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            License.initLicense();

            FunctionManager.init();

            instance = new MainApplication(args);
        } catch (Throwable t) {
            Util.reportError(t);
            System.exit(0);
        }
    }

    // ================================================================================= //

    public MainApplication(String[] args) {
        System.out.println("Arguments:");
        for (String arg : args) {
            System.out.println(arg);
        }

        final String file = getFileFromArgs(args);

        try {
            // Mac Property
            if (License.isMacOS()) {
                // Set before the first frame or menu bar is built, because the screen menu bar
                // setting is read when the Swing menu is created.
                System.setProperty("apple.laf.useScreenMenuBar", "true");
            }

            // Initiate GUI
            UIManager.put("TextArea.font", new Font("SansSerif", Font.PLAIN, 12));

            System.out.println("Locale = " + Util.getDefaultLocale());
            if (!Config.getInstance().isLocalLanguage()) {
                System.out.println("Switching to " + Config.getInstance().getLanguage() + " Locale");
                // A language name that is not in the map gives null, and the current default
                // locale is kept.
                Locale locale = Config.languageMap.get(Config.getInstance().getLanguage());
                if (locale != null) {
                    Locale.setDefault(locale);
                    JComponent.setDefaultLocale(locale);
                }
            }

            // Runs after the locale switch, so the formatter is rebuilt with whatever default
            // locale is now in place.
            Util.updateDecimalFormatter();

            // Open Last File
            Util.setPromptBeforeLoadingTempFile(file == null && !Config.getInstance().isLastRunSuccessful());

            Config.getInstance().updateMathLibrary();

            Util.progress("Initiating User Interface...");
            getJFrame();
            Util.initGUI();

            // Initiate Mac
            if (License.isMacOS()) {
                Mac.init();
            }

            // With "-autostart" as the first argument, only a non-Mac system with taskbar setting
            // 0 shows the window, and it shows it minimised; every other autostart case leaves it
            // hidden here.
            if (args.length != 0 && "-autostart".equals(args[0])) {
                if (!License.isMacOS() && Config.getInstance().getTaskbar() == 0) {
                    getJFrame().setState(JFrame.ICONIFIED);
                    getJFrame().setVisible(true);
                }
            } else {
                getJFrame().setVisible(true);
            }

            Updater.download();

            System.out.println("Initiatialization done.");

        } catch (Throwable t) {
            Util.reportError(t);
            System.exit(0);
        }

        // ---

        try {
            // Start another thread to load last-opened file and execute
            (new Thread() {
                public void run() {
                    try {
                        // Mac Special
                        if (isMacOpeningFile) {
                            return;
                        }
                        // Open a file
                        if (License.isWebstart() && License.isSandbox()) {
                            getMainPanel().newFile(true);
                        } else if (file == null) {
                            if (Config.getInstance().isLastRunSuccessful()) {
                                // Clears the flag before opening the temporary file; unless it is
                                // set back to true later, the next start sees a failed run and
                                // prompts first.
                                Config.getInstance().setLastRunSuccessful(false);
                                getMainPanel().openTempFile();
                                getMainPanel().startSaveTempFileThread();
                            }
                        } else {
                            MainPanel.getInstance().openFile(new File(file));
                        }
                    } catch (Exception e) {
                        Util.reportError(e);
                        // If opening fails, the error is reported and an empty file is created
                        // instead.
                        MainPanel.getInstance().newFile(true);
                    }
                }
            }).start();

            // Any value above 0 sets up the taskbar icon; a failure there is only printed and
            // start-up goes on.
            if (Config.getInstance().getTaskbar() > 0) {
                try {
                    Util.processTaskbarIcon();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Util.addShutdownThread();

            Util.analyticsInit();

            System.out.println("Initiatialization phase 2 done.");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // ================================================================================= //
    //   Construct
    // ================================================================================= //

    protected JFrame getJFrame() {
        if (jFrame == null) {
            jFrame = new JFrame();
            Util.setDialogOwner(jFrame);
            // The close button neither hides nor exits by itself; any reaction to it has to come
            // from a window listener.
            jFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

            if (License.isSMC()) {

                jFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/soltevan/calculator/icons/main.gif")));
            }

            // jFrame is already assigned here, so when getMenuBar calls getJFrame it gets this
            // frame back instead of building another.
            jFrame.setContentPane(getMainPanel());
            jFrame.setJMenuBar(getMenuBar());
            jFrame.setTitle(License.productName());
        }
        return jFrame;
    }

    protected MainPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = MainPanel.getInstance();
            // The listener is added once, when the panel is first fetched, so the frame's
            // always-on-top state and the stored setting follow the panel's toggle button.
            mainPanel.getOnTopToggleButton().addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    boolean b = (e.getStateChange() == ItemEvent.SELECTED);
                    jFrame.setAlwaysOnTop(b);
                    Config.getInstance().setAlwaysOnTop(b);
                }
            });
        }
        return mainPanel;
    }

    public void showPreferences() {
        // Uses the field directly, so it depends on getMainPanel having run, which the constructor
        // does through getJFrame.
        mainPanel.showDialog(3);

    }

    // ================================================================================= //
    //   MENU
    // ================================================================================= //

    public MenuBar getMenuBar() {
        if (menuBar == null) {
            menuBar = new MenuBar(getJFrame(), getMainPanel());
        }
        return menuBar;
    }

    // ================================================================================= //
    //   Single Instance
    // ================================================================================= //
    private String getFileFromArgs(String[] args) {
        // A first argument without a leading dash is the file name; otherwise a first argument
        // that starts with "-open" takes the second one. Example: ["-open", "a.evy"] gives
        // "a.evy", ["-autostart"] gives null, and ["-openX", "b.evy"] gives "b.evy".
        if (args == null) {
            return null;
        }
        if ((args.length > 0) && !args[0].startsWith("-")) {
            return args[0];
        } else if ((args.length > 1) && (args[0].startsWith("-open"))) {
            return args[1];
        }
        return null;
    }

    /**
     * Single Instance Handling
     */
    protected static void checkSingleInstance(Class<?> mainClass, String[] args) {
        // When several instances are allowed, no listener is registered and each launch runs on
        // its own.
        if (Config.getInstance().isMultipleInstance()) {
            return;
        }

        System.out.println("Checking single instance...");
        OneInstance oi = OneInstance.getInstance();
        oi.addListener(new OneInstanceListener() {
            public boolean newInstanceCreated(File path, String[] args) {
                System.out.println("SingleInstance.open()");
                // Passes the later launch's arguments to the object stored by main.
                MainApplication.getInstance().newActivation(args);
                return false;
            }
        });

        // A false result from register ends this process with status 0, before logging or any
        // window is set up.
        if (!oi.register(mainClass, args)) {
            System.out.println("Already running...exit");
            System.exit(0);
        }
    }

    public void newActivation(String[] args) {
        System.out.println("newActivation()");
        for (String arg : args) {
            System.out.println(arg);
        }

        String file = getFileFromArgs(args);
        if (file != null) {
            // Opens through the stored panel field; arguments that name no file only bring the
            // window forward.
            mainPanel.openFile(new File(file));
        }
        showAndBringToFront();
    }

    public void showAndBringToFront() {
        System.out.println("showAndBringToFront");

        if (!getJFrame().isVisible()) {
            getJFrame().setVisible(true);
        }

        // A minimised window is restored; otherwise Mac uses its own helper, and other systems
        // queue toFront on the event thread.
        if (getJFrame().getState() == JFrame.ICONIFIED) {
            getJFrame().setState(JFrame.NORMAL);
        } else if (License.isMacOS()) {
            Mac.bringToFront();
        } else {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    getJFrame().toFront();
                }
            });
        }
    }
}
