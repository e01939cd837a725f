package soltevan.calculator.util;

/**
 * Java Web Start is gone from the JDK since version 11; its launcher set this property.
 */
public final class Webstart {

	private Webstart() {
	}

	/**
	 * The property is present only when a Web Start launcher started the program.
	 */
	public static boolean isRunning() {
		return System.getProperty("javawebstart.version") != null;
	}
}
