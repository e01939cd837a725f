package soltevan.grapher.util;

import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;

import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.DrawAttributes;

/**
 * The named presets of graph attributes and axis attributes, kept in one file in the app data
 * folder. "Default" is never stored; the callers build it.
 * 
 * This is a singleton class.
 */
public class Presets implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Presets instance;

	private final Hashtable<String, AxisAttributes> axisAttributes = new Hashtable<String, AxisAttributes>();
	private final Hashtable<String, DrawAttributes> drawAttributes = new Hashtable<String, DrawAttributes>();

	public static Presets getInstance() {
		if (instance == null) {
			// Under a sandboxed Web Start launch the file is never read, and the presets start
			// empty.
			if (getFile().exists() && !(License.isWebstart() && License.isSandbox())) {
				try {
					instance = (Presets) Util.loadObject(getFile());
					// The axis appearances are transient, and cloning a preset needs them.
					for (AxisAttributes axisAtt : instance.axisAttributes.values())
						axisAtt.initAppearance();
				} catch (Exception e) {
					// an unreadable file starts the presets afresh
					e.printStackTrace();
					// The unreadable file stays on disk until the next save() overwrites it.
					instance = new Presets();
				}
			} else {
				instance = new Presets();
			}
		}
		return instance;
	}

	private static File getFile() {
		return new File(Util.getAppDataDir() + "Presets.cfg");
	}

	/**
	 * Saves the presets into the file defined by getFile method.
	 */
	public static void save() {
		// getInstance() first loads the file if nothing is loaded yet, so saving before any use
		// writes what was read.
		Util.saveObject(getInstance(), getFile());
	}

	/**
	 * The stored axis presets by name. Callers add to the returned table directly.
	 */
	public Hashtable<String, AxisAttributes> getAxisAttributes() {
		// The live table, not a copy. Changes show at once and are written by the next save().
		return axisAttributes;
	}

	/**
	 * The stored graph attribute presets by name. Callers add to the returned table directly.
	 */
	public Hashtable<String, DrawAttributes> getDrawAttributes() {
		return drawAttributes;
	}

}
