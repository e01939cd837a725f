package soltevan.calculator.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Util;

/**
 * Calculator lines through FunctionManager, MathExpression and Evaluator, with each number library
 * that Config.updateMathLibrary() can select: fractions, double and apfloat.
 */
@RunWith(Parameterized.class)
public class MathCoreTest {

	/** A Config on a preferences node only this test uses, so the user's settings are left alone. */
	static class TestConfig extends Config {
		/**
		 * Read when the object is built, before the constructor replaces instance, so restore()
		 * can put back the Config in use before the test.
		 */
		private final Config saved = Config.getInstance();

		TestConfig() throws Exception {
			super(MathCoreTest.class);
			// Cleared so values left on this node by an earlier run do not change the results.
			pref.clear();
			instance = this;
		}

		void restore() throws Exception {
			// The node is removed before the saved Config comes back, so nothing from this test
			// stays in the preferences.
			pref.removeNode();
			instance = saved;
		}
	}

	@Parameters(name = "{0}")
	public static List<Object[]> libraries() {
		// Each row is name, fraction flag and library; the fraction run uses the apfloat library
		// with fractions switched on.
		return Arrays.asList(new Object[][] { { "fraction", true, Config.MATH_LIBRARY_APFLOAT },
				{ "double", false, Config.MATH_LIBRARY_DOUBLE }, { "apfloat", false, Config.MATH_LIBRARY_APFLOAT } });
	}

	private final boolean fraction;
	private final int library;
	private TestConfig config;
	private Evaluator<? extends Number> savedEvaluator;

	public MathCoreTest(String name, boolean fraction, int library) {
		this.fraction = fraction;
		this.library = library;
	}

	@Before
	public void setUp() throws Exception {
		// Kept before the library is updated below, since tearDown puts this evaluator back as the
		// instance.
		savedEvaluator = Evaluator.getInstance();
		config = new TestConfig();
		// Fraction and library are set before updateMathLibrary(), which selects the number
		// library from them.
		config.setFraction(fraction);
		config.setMathLibrary(library);
		config.updateMathLibrary();
		// the product settings the calculator starts with (its library of functions is looked up)
		LicenseSMC.init();
		Util.updateDecimalFormatter();
		FunctionManager.init();
	}

	@After
	public void tearDown() throws Exception {
		config.restore();
		Evaluator.setInstance(savedEvaluator);
	}

	/** Runs one calculator line as FunctionManager does and returns the field it wrote. */
	private JTextField line(String text, JTextField input) {
		JTextField result = new JTextField();
		input.setText(text);
		FunctionManager.getInstance().calculate(input, result, null, false, null, null, false);
		return result;
	}

	private double value(String text) {
		line(text, new JTextField());
		// The line's value is read back from the variable "~" of the evaluator's table.
		return Evaluator.getInstance().getVarTable().get("~").doubleValue();
	}

	@Test
	public void arithmeticAndPrecedence() {
		// 2 + 3*16 - 10/4 = 2 + 48 - 2.5 = 47.5.
		assertEquals(47.5, value("2+3*4^2-10/4"), 1e-12);
		assertEquals(-20, value("-(2+3)*4"), 1e-12);
		// the value is rounded to the library's precision, so 0.1+0.2 is exactly 0.3
		MathLib<Number> math = Evaluator.getInstance().getMath();
		line("0.1+0.2", new JTextField());
		assertEquals(0, math.compare(Evaluator.getInstance().getVarTable().get("~"), math.createNumber("0.3")));
	}

	@Test
	public void functionsInDegrees() {
		assertEquals(1.5, value("sin(90)+cos(60)"), 1e-12);
		assertEquals(45, value("atan(1)"), 1e-12);
		// an odd root of a negative number is real
		assertEquals(-2, value("(-8)^(1/3)"), 1e-12);
		assertEquals(120, value("5!"), 1e-12);
		// hyperbolic functions take no angle (the fraction library has none of them)
		if (!fraction)
			assertEquals(Math.sinh(1), value("sinh(1)"), 1e-12);
	}

	@Test
	public void exponentsAndCallsWithoutBrackets() {
		// "e" starts an exponent only when digits follow it, and the exponent ends at its digits
		assertEquals(2 * Math.E, value("2exp(1)"), 1e-12);
		// 0.00001 - 3 = -2.99999, so "-3" is not taken into the exponent.
		assertEquals(-2.99999, value("1e-5-3"), 1e-12);
		line("f(x)=x+1", new JTextField());
		// f(2) + f(3) = 3 + 4 = 7.
		assertEquals(7, value("f(2)+f 3"), 1e-12);
	}

	@Test
	public void undeclaredFunctionIsNotAvailable() {
		// the line waits for the declaration that the window inserts, as for an undeclared variable
		JTextField input = new JTextField();
		JTextField result = line("foo(2)+1", input);
		assertEquals(Color.BLACK, input.getForeground());
		assertEquals("n/a", result.getText());
	}
}
