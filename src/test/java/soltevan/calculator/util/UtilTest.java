package soltevan.calculator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.ParsePosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;

public class UtilTest {

	private Config savedConfig;
	private Evaluator<? extends Number> savedEvaluator;
	private Config config;

	// A Config of its own, on a preferences node only this test uses, so the user's settings are
	// left alone.
	@Before
	public void setUp() throws Exception {
		savedConfig = Config.getInstance();
		savedEvaluator = Evaluator.getInstance();
		config = new Config(UtilTest.class);
		config.pref.clear();
		// Installed before updateMathLibrary() and Util.updateDecimalFormatter(), so the static
		// state they build comes from this Config.
		Config.instance = config;
		config.setNumberFormat(0);
		config.updateMathLibrary();
		Util.updateDecimalFormatter();
	}

	@After
	public void tearDown() throws Exception {
		// The formatter is static and outlives the test, so it is rebuilt with format 0 before the
		// node goes.
		config.setNumberFormat(0);
		Util.updateDecimalFormatter();
		config.pref.removeNode();
		Config.instance = savedConfig;
		Evaluator.setInstance(savedEvaluator);
	}

	// Results and table cells: a double keeps 15 digits and a float axis tick 7, without the
	// binary noise; the arbitrary precision library is cut to the set precision.
	@Test
	public void roundsResultsToTheirPrecision() {
		assertEquals("0.3", Util.roundCalResult(0.1 + 0.2));
		// 0.1f * 3 is about 0.3000000119 as a float; at 7 digits it reads 0.3.
		assertEquals("0.3", Util.roundCalResult(0.1f * 3));
		assertEquals("NaN", Util.roundCalResult(Double.NaN));
		assertEquals("-Infinity", Util.roundCalResult(Double.NEGATIVE_INFINITY));

		config.setPrecision(5);
		MathLib<Number> math = Evaluator.getInstance().getMath();
		// 1/3 cut to precision 5 gives 0.33333.
		assertEquals("0.33333", Util.roundCalResult(math.divide(math.one(), math.createNumber("3"))));
	}

	@Test
	public void appliesDecimalPlacesAndScientificNotation() {
		assertEquals("99999", Util.roundCalResult(99999.0));
		// 99999 keeps its five digits plain; 123456, six digits, is shown as 1.23456E5.
		assertEquals("1.23456E5", Util.roundCalResult(123456.0));
		assertEquals("-1.5E-7", Util.roundCalResult(-1.5e-7));

		config.setLimitDecimalPlaces(true);
		config.setDecimalPlaces(2);
		// 2/3 to two places is 0.67; without fixed places, 0.5 gets no trailing zero.
		assertEquals("0.67", Util.roundCalResult(2.0 / 3));
		assertEquals("0.5", Util.roundCalResult(0.5));
		config.setFixDecimalPlaces(true);
		assertEquals("0.50", Util.roundCalResult(0.5));
		// rounding the mantissa up to 10 moves the exponent
		config.setShowScientific(2);
		// 9.999 to two places is 10.00, which becomes 1.00E1.
		assertEquals("1.00E1", Util.roundCalResult(9.999));
	}

	// A result goes back into expression text (a slider's value, a copied result), so it must
	// read back as the same number, with a decimal point or a decimal comma; only whole numbers
	// are numbers.
	@Test
	public void resultsReadBackAsTheSameNumber() throws Exception {
		for (int format : new int[] { 0, 3 }) {
			// Each format rebuilds the formatter before a result is formatted with it.
			config.setNumberFormat(format);
			Util.updateDecimalFormatter();
			String s = Util.roundCalResult(2500.25);
			BigDecimal value = Evaluator.getInstance().evaluateToBigDecimal(new MathExpression("a=" + s), false);
			// The formatted text is the assertion message, so a failure shows which text did not
			// read back.
			assertEquals(s, 0, new BigDecimal("2500.25").compareTo(value));
			assertEquals(s, 0, new BigDecimal("2500.25").compareTo(Evaluator.getInstance().getMath().toBigDecimal(Util.createNumber(s))));
		}

		// Surrounding spaces are allowed; letters after the digits make the text non-numeric.
		assertTrue(Util.isNumeric(" -1,5E3 "));
		assertFalse(Util.isNumeric("2x"));
		try {
			Util.createNumber("abc");
			fail();
		} catch (NumberFormatException e) {
			// expected
		}
		// MathExpression casts what the format reads to BigDecimal
		assertFalse(Util.getFormatter().parse("NAN", new ParsePosition(0)) instanceof Double);
	}

	// library entries without text are told apart by category and subcategory
	@Test
	public void libraryEntriesWithoutTextCompareByCategory() {
		assertTrue(new LibraryInfo(null, "", "Physics", "Constants").equals(new LibraryInfo(null, "", "Physics", "Constants")));
		assertFalse(new LibraryInfo(null, "", "Physics", "Constants").equals(new LibraryInfo(null, "", "Physics", "All")));
	}
}
