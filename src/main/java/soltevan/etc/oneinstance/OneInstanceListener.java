package soltevan.etc.oneinstance;

import java.io.File;
import java.util.EventListener;

/**
 * Told in the running instance when another launch of the same program hands over its
 * arguments.
 */
public interface OneInstanceListener extends EventListener {

	/**
	 * @param path the working directory of the new launch
	 * @param args the arguments of the new launch
	 * @return true to let the new launch keep running, false to make it exit
	 */
	public boolean newInstanceCreated(File path, String[] args);
}
