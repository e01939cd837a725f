package soltevan.grapher;

import static soltevan.calculator.CalculatorWindow.edt;
import static soltevan.calculator.CalculatorWindow.waitFor;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.ComputeThread;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;

/**
 * Each example of the Examples menu opens in the Free edition with all its lines, and every line
 * draws or defines its function.
 */
public class ExamplesTest {

	@ClassRule
	public static Timeout timeout = Timeout.seconds(300);

	private static final String[] EXAMPLES = { "implicit", "inequality", "condition", "recursive", "series",
			"parametric", "polar", "revolution", "inequality2d" };

	private static MainPanel panel;

	@BeforeClass
	public static void start() throws Exception {
		Assume.assumeTrue("another program was started in this JVM", soltevan.calculator.util.Config.getInstance() == null);
		File home = Files.createTempDirectory("grapher-test").toFile();
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.util.prefs.userRoot", new File(home, "prefs").getPath());

		MainApplication.main(new String[0]);

		panel = MainPanel.getInstance();
		waitFor(() -> ComputeThread.isEnabled() && GraphManager.getInstance().getEqPanels().size() == 4);
		waitFor(() -> panel.getGo().equals(panel.getDrawButton().getText()));
	}

	@Test
	public void everyExampleOpensAndDraws() throws Exception {
		for (String name : EXAMPLES) {
			// as the Examples menu opens it
			URL url = MainApplication.class.getResource("examples/" + name + ".gc3");
			assertNotNull(name, url);
			edt(() -> panel.openFile(url));
			waitFor(() -> panel.getGo().equals(panel.getDrawButton().getText()));
			waitFor(() -> {
				int lines = 0;
				for (EquationPanel line : GraphManager.getInstance().getEqPanels()) {
					if (line.getEqTextField(1).getText().trim().isEmpty())
						continue;
					lines++;
					String result = ((Graph) GraphManager.getInstance().get(line)).getResultStr();
					if (!"Plotted.".equals(result) && !"Function Defined.".equals(result))
						return false;
				}
				return lines > 0;
			});
		}
	}

}
