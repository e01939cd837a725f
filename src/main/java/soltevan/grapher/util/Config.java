package soltevan.grapher.util;

import soltevan.grapher.MainApplication;

/**
 * The grapher's settings. They are kept in the grapher's own Preferences node, and the
 * calculator's Config.getInstance() returns this same object.
 */
public class Config extends soltevan.calculator.util.Config {

	public static void init() {
		checkAlreadyInitialized();
		// The MainApplication class picks the Preferences node; init has to run once before
		// getInstance is used.
		instance = new Config(MainApplication.class);
	}

	public static Config getInstance() {
		// The cast only holds if this class's init has run, and not the calculator's.
		return (Config) instance;
	}

	protected Config(Class<?> c) {
		super(c);
	}

	public boolean isAntiAliasEnabled() {
		return pref.getBoolean("anti-alias", false);
	}

	public void setAntiAliasEnabled(boolean b) {
		pref.putBoolean("anti-alias", b);
	}

	public boolean isVideoCardError() {
		return pref.getBoolean("video-card-error", false);
	}

	public void setVideoCardError(boolean b) {
		pref.putBoolean("video-card-error", b);
	}

	/**
	 * The edge in pixels of the last custom screenshot size.
	 */
	public int getCustomResolution() {
		// 2000 until a size has been stored.
		return pref.getInt("custom-resolution", 2000);
	}

	public void setCustomResolution(int res) {
		pref.putInt("custom-resolution", res);
	}

}
