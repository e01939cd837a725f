package soltevan.calculator.util;

/**
 * A program version, shown as "major.minor".
 */
public class Version {
	private final int major;
	private final int minor;

	/**
	 * No range is checked. new Version(4, 6) prints "4.6".
	 */
	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	@Override
	public String toString() {
		return major + "." + minor;
	}
}
