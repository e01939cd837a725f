/*
 * Keeps the calculator's settings in a Preferences node and wraps each one in a typed getter with
 * a default and a matching setter. init must run once before getInstance returns anything but
 * null, and a second call throws. The angle unit and the math precision are cached in fields;
 * setters and resetToDefault keep those caches in step with the stored values. updateMathLibrary
 * reads the fraction and library settings and installs the matching evaluator. The recent-file
 * list lives in keys "file0" to "file3", newest first, and every change to it refreshes the menu
 * bar.
 */
package soltevan.calculator.util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.filechooser.FileSystemView;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.MenuBar;
import soltevan.calculator.math.ApfloatMathLib;
import soltevan.calculator.math.DoubleMathLib;
import soltevan.calculator.math.EquationSolver;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FractionMathLib;

/**
 * Uses Preferences to store various configuration values (for example last used input mode, etc.) permanently.
 */
public class Config {

    /**
     * Codes stored under "math-library". getMathLibrary lowers any value above 2 to 2.
     */
    public static final int MATH_LIBRARY_DOUBLE = 1;
    public static final int MATH_LIBRARY_APFLOAT = 2;

    /**
     * Null until init runs. getInstance returns this field as it is.
     */
    protected static Config instance;

    protected final Preferences pref;
    /**
     * Zero means the unit has not been read yet. A stored unit of 0 is therefore read again from
     * preferences on every call.
     */
    protected int angleUnit = 0;

    /**
     * Cached context for the stored precision. Null means the next getMathContext call rebuilds it
     * from getPrecision.
     */
    private MathContext mathContext = null;
    /**
     * A fixed 15 digits is used whenever the double library is selected, whatever precision is
     * stored.
     */
    private final MathContext mathContextDouble = new MathContext(15);

    /**
     * Holds the taskbar value from just before the last setTaskbar call in this run, and 0 before
     * any call.
     */
    private int taskbarPrevious;

    /**
     * Maps an English language name such as "German" to a language-only locale. If two such
     * locales share an English name, the later one overwrites the earlier.
     */
    public static final Map<String, Locale> languageMap = new HashMap<String, Locale>();

    static {
        for (Locale l : Locale.getAvailableLocales()) {
            // Skips locales without a language and any locale tied to a country, so that each key
            // names a plain language.
            if (!l.getDisplayLanguage().isEmpty() && l.getDisplayCountry().isEmpty()) {
                languageMap.put(l.getDisplayLanguage(Locale.ENGLISH), l);
            }
        }
    }

    public static void init() {
        checkAlreadyInitialized();
        // The node is found through AppletPreferences, so configuration still works in memory when
        // preference access is denied.
        instance = new Config(MainApplication.class);
    }

    protected static void checkAlreadyInitialized() {
        if (instance != null) {
            throw new RuntimeException("Config has already been initialized!");
        }
    }

    public static Config getInstance() {
        return instance;
    }

    protected Config(Class<?> c) {
        pref = AppletPreferences.userNodeForPackage(c);
    }

    /**
     * Saves the values that must survive a reset, clears the node, then writes those values back.
     * The write-back sits in finally, so it runs even if clear fails.
     */
    public void resetToDefault() {
        boolean as = instance.isAutoStart();
        int tb = instance.getTaskbar();
        int l = instance.getCode();
        String sn = instance.getSerialNumber();
        float tv = instance.getTrialVersion();
        long tsd = instance.getTrialStartDate();
        long tlud = instance.getTrialLastUsedDate();
        // If no id exists yet, -1 is read and written back. getUserID treats -1 as "no id" and
        // generates one later.
        int id = pref.getInt("id", -1);
        boolean f = instance.isFeedbackGiven();
        boolean pr = instance.promptReview();
        int ud = instance.getUsedDays();
        int ut = instance.getUsedTotal();

        final List<String> files = new ArrayList<String>(4);

        // Keeps recent files only up to the first empty slot, and at most four of them.
        for (int i = 0; i < 4; i++) {
            String file = getFile(i);
            if (!file.isEmpty()) {
                files.add(file);
            } else {
                break;
            }
        }

        try {
            pref.clear();
        } catch (BackingStoreException ex) {
            ex.printStackTrace();
        } finally {
            instance.setAutoStart(as);
            instance.setTaskbar(tb);
            instance.setCode(l);
            instance.setPromptReview(pr);
            if (sn != null) {
                instance.setSerialNumber(sn);
            }
            // A trial version of 0 means no trial was recorded, so the trial dates are restored
            // only when one was.
            if (tv != 0) {
                instance.setTrialVersion(tv);
                instance.setTrialStartDate(tsd);
                instance.setTrialLastUsedDate(tlud);
            }
            pref.putInt("id", id);

            pref.putInt("days", ud);
            pref.putInt("uses", ut);

            if (f) {
                instance.setFeedbackGiven();
            }

            // added last first, as each addFile puts its file in front
            for (int i = files.size() - 1; i >= 0; i--) {
                addFile(files.get(i));
            }

            // the cached angle unit and precision are read again from the defaults
            angleUnit = 0;
            mathContext = null;
            // The fraction and library settings are now back at their defaults, so the evaluator
            // is replaced to match.
            Config.getInstance().updateMathLibrary();
        }
    }

    public void setLookAndFeel(int lookAndFeel) {
        pref.putInt("lookandfeel", lookAndFeel);
    }

    public boolean isAlwaysOnTop() {
        return pref.getBoolean("always-on-top", false);
    }

    public void setAlwaysOnTop(boolean b) {
        pref.putBoolean("always-on-top", b);
    }

    public int getWindowState() {
        // Iconified is never handed back to the window. A stored iconified state is reported as
        // normal.
        int state = pref.getInt("window-state", Frame.NORMAL);
        if (state == Frame.ICONIFIED) {
            state = Frame.NORMAL;
        }
        return state;
    }

    public void setWindowState(int state) {
        // Iconified is not stored, so the last non-iconified state is what the next start
        // restores.
        if (state != Frame.ICONIFIED) {
            pref.putInt("window-state", state);
        }
    }

    public Point getWindowLocation() {
        Point p = new Point(pref.getInt("window-location-x", -1), pref.getInt("window-location-y", -1));

        // The window is centered only when both coordinates are negative, as with the -1 defaults.
        // For example, a 1920x1080 screen with a 400x600 window gives (760, 240).
        if (p.x < 0 && p.y < 0) {
            final Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension windowDimension = getWindowSize();
            p.setLocation((screenDimension.width - windowDimension.width) / 2, (screenDimension.height - windowDimension.height) / 2);
        }

        return p;
    }

    public void setWindowLocation(Point point) {
        pref.putInt("window-location-x", point.x);
        pref.putInt("window-location-y", point.y);
    }

    public Dimension getWindowSize() {
        Dimension d = new Dimension(pref.getInt("window-size-width", 0), pref.getInt("window-size-height", 0));

        final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

        // A zero width or height means no size has been saved, and the default depends on the
        // License checks. Either way the result is clipped to the screen, so a saved 2000x900 on a
        // 1600x900 screen becomes 1600x900.
        if (d.width == 0 || d.height == 0) {
            int sizeWidth;
            int sizeHeight;

            if (License.isGC3()) {
                sizeWidth = 1000;
                if (License.isMacOS()) {
                    sizeWidth = 1225;
                }
                sizeHeight = 600;
            } else {
                sizeWidth = 400;
                sizeHeight = 600;
            }

            d = new Dimension(Math.min(sizeWidth, screen.width), Math.min(sizeHeight, screen.height));
        } else {
            d = new Dimension(Math.min(d.width, screen.width), Math.min(d.height, screen.height));
        }

        return d;
    }

    public void setWindowSize(Dimension dimension) {
        pref.putInt("window-size-width", dimension.width);
        pref.putInt("window-size-height", dimension.height);
    }

    public boolean isAutoUpdateCheck() {
        return pref.getBoolean("auto-update-check", true);
    }

    public void setAutoUpdateCheck(boolean b) {
        pref.putBoolean("auto-update-check", b);
    }

    public int getPrecision() {
        return pref.getInt("precision", 40);
    }

    public void setPrecision(int precision) {
        // Updating the cache here means getMathContext sees the new precision at once.
        mathContext = new MathContext(precision);
        pref.putInt("precision", precision);
    }

    public MathContext getMathContext() {
        if (getMathLibrary() == MATH_LIBRARY_DOUBLE) {
            return mathContextDouble;
        } else {
            // Built lazily, because setPrecision and resetToDefault can leave the field null.
            if (mathContext == null) {
                mathContext = new MathContext(getPrecision());
            }
            return mathContext;
        }
    }

    public boolean isComma() {
        return pref.getBoolean("comma", true);
    }

    public void setComma(boolean b) {
        pref.putBoolean("comma", b);
    }

    public boolean isLimitDecimalPlaces() {
        return pref.getBoolean("limit-decimal-places", false);
    }

    public void setLimitDecimalPlaces(boolean b) {
        pref.putBoolean("limit-decimal-places", b);
    }

    public int getDecimalPlaces() {
        return pref.getInt("decimal-places", 10);
    }

    public void setDecimalPlaces(int d) {
        pref.putInt("decimal-places", d);
    }

    public boolean isFixDecimalPlaces() {
        return pref.getBoolean("fix-decimal-places", false);
    }

    public void setFixDecimalPlaces(boolean b) {
        pref.putBoolean("fix-decimal-places", b);
    }

    public int getShowScientific() {
        return pref.getInt("show-scientific", 1);
    }

    public void setShowScientific(int scientific) {
        pref.putInt("show-scientific", scientific);
    }

    public int getScientificMaxE() {
        return pref.getInt("scientific-max-e", 5);
    }

    public void setScientificMaxE(int scientificMaxE) {
        pref.putInt("scientific-max-e", scientificMaxE);
    }

    public int getAngleUnit() {
        if (angleUnit == 0) {
            // The default unit is 2 when nothing is stored.
            angleUnit = pref.getInt("angle-unit", 2);
        }
        return angleUnit;
    }

    public void setAngleUnit(int angleUnit) {
        this.angleUnit = angleUnit;
        pref.putInt("angle-unit", angleUnit);
    }

    public boolean isFraction() {
        return pref.getBoolean("fraction", false);
    }

    public void setFraction(boolean b) {
        pref.putBoolean("fraction", b);
    }

    public int getLookAndFeel() {
        return pref.getInt("lookandfeel", 0);
    }

    public boolean isAutoStart() {
        return pref.getBoolean("auto-start", false);
    }

    public void setAutoStart(boolean b) {
        pref.putBoolean("auto-start", b);
    }

    public int getTaskbar() {
        return pref.getInt("taskbar", 0);
    }

    public void setTaskbar(int tb) {
        // Records the old value first, so that callers can compare it with the new one through
        // getTaskbarPrevious.
        taskbarPrevious = getTaskbar();
        pref.putInt("taskbar", tb);
    }

    public int getTaskbarPrevious() {
        return taskbarPrevious;
    }

    public BigDecimal getSolveEquationRangeFrom() {
        // The range and step are stored as decimal strings and parsed on every call. A stored
        // string that is not a valid decimal makes the BigDecimal constructor throw
        // NumberFormatException.
        return new BigDecimal(pref.get("solve-equation-from", "-1000"));
    }

    public void setSolveEquationRangeFrom(BigDecimal from) {
        pref.put("solve-equation-from", from.toString());
    }

    public BigDecimal getSolveEquationRangeTo() {
        return new BigDecimal(pref.get("solve-equation-to", "1000"));
    }

    public void setSolveEquationRangeTo(BigDecimal to) {
        pref.put("solve-equation-to", to.toString());
    }

    public BigDecimal getSolveEquationStepSize() {
        return new BigDecimal(pref.get("solve-equation-step", "0.1"));
    }

    public void setSolveEquationStepSize(BigDecimal step) {
        pref.put("solve-equation-step", step.toString());
    }

    public float getTrialVersion() {
        return pref.getFloat("tv", 0);
    }

    public void setTrialVersion(float v) {
        pref.putFloat("tv", v);
    }

    public long getTrialStartDate() {
        return pref.getLong("tsd", 0);
    }

    public void setTrialStartDate(long t) {
        pref.putLong("tsd", t);
    }

    public long getTrialLastUsedDate() {
        return pref.getLong("tlud", 0);
    }

    public void setTrialLastUsedDate(long t) {
        pref.putLong("tlud", t);
    }

    public void setLanguage(String lang) {
        pref.put("lang", lang);
    }

    public String getLanguage() {
        return pref.get("lang", "English");
    }

    public boolean isEnglishLanguage() {
        return getLanguage().equals("English");
    }

    public boolean isLocalLanguage() {
        // Compares the stored English language name with the English name of the default locale's
        // language.
        return getLanguage().equals(Util.getDefaultLocale().getDisplayLanguage(Locale.ENGLISH));
    }

    public int getInputBase() {
        return pref.getInt("input-base", 10);
    }

    public int getCustomInputBase() {
        return pref.getInt("input-base-custom", 10);
    }

    public void setInputBase(int i) {
        pref.putInt("input-base", i);
    }

    public int getOutputBase() {
        return pref.getInt("output-base", 10);
    }

    public int getCustomOutputBase() {
        return pref.getInt("output-base-custom", 10);
    }

    public void setOutputBase(int i) {
        pref.putInt("output-base", i);
    }

    public void setCustomOutputBase(int i) {
        pref.putInt("output-base-custom", i);
    }

    public void setCustomInputBase(int i) {
        pref.putInt("input-base-custom", i);
    }

    public void setTabSelection(int i) {
        pref.putInt("tab", i);
    }

    public int getTabSelection() {
        return pref.getInt("tab", 0);
    }

    public int getMathLibrary() {
        int library = pref.getInt("math-library", MATH_LIBRARY_APFLOAT);
        // A stored 3, for example, is read as 2. Values below 1 pass through unchanged and fall to
        // the apfloat branch in updateMathLibrary.
        if (library > MATH_LIBRARY_APFLOAT) {
            library = MATH_LIBRARY_APFLOAT;
        }
        return library;
    }

    public void setMathLibrary(int k) {
        pref.putInt("math-library", k);
    }

    public void setSerialNumber(String key) {
        pref.put("serial", key);
    }

    public String getSerialNumber() {
        return pref.get("serial", "");
    }

    public void setKeypadHeight(int h) {
        pref.putInt("keypad-height", h);
    }

    public int getKeypadHeight() {
        return pref.getInt("keypad-height", -1);
    }

    public void setLibraryHeight(int h) {
        pref.putInt("library-height", h);
    }

    public int getLibraryHeight() {
        return pref.getInt("library-height", -1);
    }

    public void updateMathLibrary() {
        // Fraction mode takes priority over the library setting, and in that branch only the
        // evaluator instance is replaced.
        if (isFraction()) {
            // use fractions
            Evaluator.setInstance(new Evaluator<>(new FractionMathLib()));
        } else {
            switch (getMathLibrary()) {
                case MATH_LIBRARY_DOUBLE:
                    Evaluator.setInstance(new Evaluator<>(new DoubleMathLib()));
                    EquationSolver.setInstance(new EquationSolver<>());
                    break;
                case MATH_LIBRARY_APFLOAT:
                default:
                    Evaluator.setInstance(new Evaluator<>(new ApfloatMathLib()));
                    EquationSolver.setInstance(new EquationSolver<>());
                    break;
            }
        }
    }

    public String getUserID(boolean includeSerialNumberIfPossible) {
        // The id is made once and then kept. Math.random()*1000000000 cast to int lies between 0
        // and 999999999.
        int id = pref.getInt("id", -1);
        if (id == -1) {
            id = (int) (Math.random() * 1000000000);
            pref.putInt("id", id);
        }

        String os = "";
        if (License.isWinOS()) {
            os += "win";
        } else if (License.isMacOS()) {
            os += "mac";
        } else if (License.isLinuxOS()) {
            os += "linux";
        } else {
            os += "na";
        }

        // For example, "win-123456789", with " | " and the serial number appended when one is
        // stored and requested.
        String userId = os + "-" + id;

        if (includeSerialNumberIfPossible && !getSerialNumber().isEmpty()) {
            userId += " | " + getSerialNumber();
        }

        return userId;
    }

    public String getUserID() {
        return getUserID(true);
    }

    public void setPath(String path) {
        pref.put("path", path);
    }

    public String getPath() {
        // default is the file system's default directory
        return pref.get("path", FileSystemView.getFileSystemView().getDefaultDirectory().toString());
    }

    public void setCode(int c) {
        pref.putInt("code", c);
    }

    public int getCode() {
        return pref.getInt("code", 0);
    }

    public String getFile(int i) {
        // An empty string marks an unused slot. The readers in this class stop at the first empty
        // one.
        return pref.get("file" + i, "");
    }

    public void addFile(String file) {
        // Collects up to four stored files and drops any copy of the new file, then puts the new
        // file first. For example, [a, b, c, d] with b added becomes [b, a, c, d].
        final List<String> files = new ArrayList<String>(5);

        for (int i = 0; i < 4; i++) {
            final String f = getFile(i);
            if (!f.isEmpty()) {
                if (!f.equals(file)) {
                    files.add(f);
                }
            } else {
                break;
            }
        }

        files.add(0, file);

        for (int i = 0; i < files.size(); i++) {
            pref.put("file" + i, files.get(i));
        }
        // This relies on MenuBar.getInstance() returning a menu bar, so it must not run before the
        // menu bar exists.
        MenuBar.getInstance().updateFileMenu();
    }

    /**
     * Shifts each later entry up one slot and stops after copying an empty one, then clears slot
     * 3. For example, removing index 1 from [a, b, c, d] leaves [a, c, d, ""].
     */
    public void removeFile(int i) {
        // shift up
        for (int j = i; j < 3; j++) {
            String f = getFile(j + 1);
            pref.put("file" + j, f);
            if (f.isEmpty()) {
                break;
            }
        }

        pref.put("file" + 3, "");
        MenuBar.getInstance().updateFileMenu();
    }

    public int getNumberFormat() {
        // -1 is the value when no number format has been chosen.
        return pref.getInt("format", -1);
    }

    public void setNumberFormat(int f) {
        pref.putInt("format", f);
    }

    public boolean isLastRunSuccessful() {
        // Defaults to true, so a first run counts as preceded by a successful one.
        return pref.getBoolean("success", true);
    }

    public void setLastRunSuccessful(boolean b) {
        pref.putBoolean("success", b);
    }

    public boolean isFeedbackGiven() {
        return pref.getBoolean("feedback", false);
    }

    public void setFeedbackGiven() {
        pref.putBoolean("feedback", true);
    }

    public void setEmail(String email) {
        pref.put("email", email);
    }

    public String getEmail() {
        return pref.get("email", "");
    }

    public void setPromptReview(boolean b) {
        pref.putBoolean("review", b);
    }

    public boolean promptReview() {
        return pref.getBoolean("review", true);
    }

    public int getUsedDays() {
        return pref.getInt("days", 0);
    }

    public void incrementUsedDays() {
        // Read, add one and write back. resetUsedDays starts the count again at 1, not 0.
        pref.putInt("days", getUsedDays() + 1);
    }

    public void resetUsedDays() {
        pref.putInt("days", 1);
    }

    public int getUsedTotal() {
        return pref.getInt("uses", 0);
    }

    public void incrementUsedTotal() {
        pref.putInt("uses", getUsedTotal() + 1);
    }

    public void setMultipleInstance(boolean b) {
        pref.putBoolean("instance", b);
    }

    public boolean isMultipleInstance() {
        return pref.getBoolean("instance", false);
    }

    public void setGracePeriod(int days) {
        pref.putInt("grace", days);
    }

    public int getGracePeriod() {
        // The grace period defaults to 0 days when none is stored.
        return pref.getInt("grace", 0);
    }

}
