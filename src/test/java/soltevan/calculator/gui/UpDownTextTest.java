package soltevan.calculator.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

import org.junit.Test;

public class UpDownTextTest {

	private static void collect(Container c, List<Component> all) {
		for (Component child : c.getComponents()) {
			all.add(child);
			if (child instanceof Container)
				collect((Container) child, all);
		}
	}

	// AxisSetup's axis lengths: a minimum set after the first value holds for typed text and
	// steps, and every change (Enter, arrow, setValue) reaches the listeners once.
	@Test
	public void keepsItsMinimumAndTellsItsListeners() {
		UpDownText field = new UpDownText();
		field.setValue(new BigDecimal("3"));
		field.getModel().setMinimum(BigDecimal.ONE);
		final List<String> told = new ArrayList<String>();
		field.addValueChangeListener(e -> told.add(e.getValue().toPlainString()));

		List<Component> all = new ArrayList<Component>();
		collect(field, all);
		JTextField text = null;
		BasicArrowButton up = null, down = null;
		for (Component c : all) {
			if (c instanceof JTextField)
				text = (JTextField) c;
			else if (c instanceof BasicArrowButton && ((BasicArrowButton) c).getDirection() == SwingConstants.NORTH)
				up = (BasicArrowButton) c;
			else if (c instanceof BasicArrowButton)
				down = (BasicArrowButton) c;
		}

		text.setText("-4");
		text.postActionEvent();
		assertEquals("1", text.getText());
		down.doClick();
		up.doClick();
		field.setValue(new BigDecimal("2"));
		field.setValue(new BigDecimal("7"));
		text.setText("abc");
		text.postActionEvent();

		assertEquals("7", text.getText());
		assertEquals(List.of("1", "2", "7"), told);
	}
}
