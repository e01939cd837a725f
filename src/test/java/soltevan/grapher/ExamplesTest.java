/*
 * Opens each bundled example, in turn, in the one grapher window that GrapherJobsTest.start
 * launches, then polls until the example's lines report success. Each open replaces the document,
 * so each wait sees only the current example's lines. If another program already runs in this JVM,
 * the assumption in start skips the class.
 */
package soltevan.grapher;

import static soltevan.calculator.CalculatorWindow.edt;
import static soltevan.calculator.CalculatorWindow.waitFor;
import static org.junit.Assert.assertNotNull;

import java.net.URL;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import soltevan.calculator.gui.EquationPanel;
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
		GrapherJobsTest.start();
		panel = MainPanel.getInstance();
	}

	@Test
	public void everyExampleOpensAndDraws() throws Exception {
		for (String name : EXAMPLES) {
			// as the Examples menu opens it
			URL url = MainApplication.class.getResource("examples/" + name + ".gc3");
			assertNotNull(name, url);
			edt(() -> panel.openFile(url));
			GrapherJobsTest.waitIdle();
			waitFor(() -> {
				int lines = 0;
				for (EquationPanel line : GraphManager.getInstance().getEqPanels()) {
					// Blank first fields are skipped, so empty lines in a file do not hold up the
					// wait.
					if (line.getEqTextField(1).getText().trim().isEmpty())
						continue;
					lines++;
					String result = GraphManager.getInstance().get(line).getResultStr();
					if (!"Plotted.".equals(result) && !"Function Defined.".equals(result))
						return false;
				}
				// With no counted lines the wait goes on, so a file that loaded nothing cannot
				// pass.
				return lines > 0;
			});
		}
	}

}
