/*
 * Callback that receives one text message per reported progress step.
 */
package soltevan.calculator.gui;

public interface SplashInterface {
	public void progress(String s);
}
