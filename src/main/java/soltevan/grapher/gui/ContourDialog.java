/*
 * Builds a modal dialog that edits one graph's contour settings: the line color, whether contour z
 * levels follow the axis ticks or a custom list, and the text of that list. Each control writes
 * straight into the given DrawAttributes and asks MainPanel to redraw, so edits show while the
 * dialog is open. updateGUI then copies the attributes back into the widgets. OK and All check
 * that every entry parses as a number and that at least one is given, and All copies the custom
 * text to every graph listed by GraphManager.
 */
package soltevan.grapher.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.vecmath.Color3f;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.Sheet;

public class ContourDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private final ColorBox colorBox;
	private final JRadioButton defaultRadio, customRadio;
	private final JTextArea contourTextArea;
	private final DrawAttributes drawAttributes;

	public ContourDialog(final DrawAttributes drawAttributes) {
		super(Util.getDialogOwnerAsJFrame());
		setResizable(false);

		this.drawAttributes = drawAttributes;

		setModal(true);
		setTitle("Contour Settings");
		getContentPane().setLayout(new BorderLayout());

		final JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(panel, BorderLayout.CENTER);

		{// color picker
			final JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEADING));
			panel2.setAlignmentX(0);
			panel2.add(new JLabel("Contour Color:"));
			colorBox = new ColorBox();
			panel2.add(colorBox);
			panel.add(panel2);

			colorBox.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(final MouseEvent e) {
					// Copies the box's current color into the line color when it is pressed, then
					// re-renders the sheet.
					drawAttributes.setColorLine(new Color3f(colorBox.getColor()));

					Sheet.render();

				}
			});
		}

		// The two radios share no ButtonGroup. After each click, updateGUI keeps exactly one of
		// them selected by setting both from isContoursCustom.
		defaultRadio = new JRadioButton("Use axis ticks as contour z levels");
		defaultRadio.setAlignmentX(0);
		panel.add(defaultRadio);
		defaultRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				drawAttributes.setContoursCustom(false);
				updateGUI();

				MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);
			}
		});

		customRadio = new JRadioButton("Use custom contour z levels:");
		customRadio.setAlignmentX(0);
		panel.add(customRadio);
		customRadio.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				drawAttributes.setContoursCustom(true);
				updateGUI();

				MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);
			}
		});

		{// text field
			final JScrollPane scrollPane = new JScrollPane();
			scrollPane.setAlignmentX(0);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			panel.add(scrollPane);

			contourTextArea = new JTextArea(drawAttributes.getContours());
			contourTextArea.setRows(5);
			scrollPane.setViewportView(contourTextArea);

			// Every insert or removal calls ok(false, false). In custom mode this stores the text
			// and redraws, without validating it or closing the dialog.
			contourTextArea.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(final DocumentEvent e) {
					ok(false, false);
				}

				@Override
				public void insertUpdate(final DocumentEvent e) {
					ok(false, false);
				}

				@Override
				public void changedUpdate(final DocumentEvent e) {
				}
			});

		}

		final JButton okButton;

		{// bottom parts

			final JPanel bottomPanel = new JPanel();
			bottomPanel.setAlignmentX(0);
			bottomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(bottomPanel, BorderLayout.SOUTH);

			okButton = new JButton("OK");
			bottomPanel.add(okButton);
			getRootPane().setDefaultButton(okButton);
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					ok(true, false);
				}
			});

			final JButton allButton = new JButton("All");
			bottomPanel.add(allButton);
			allButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Validates the input the same way OK does, then copies only the contour text
					// to the other graphs, not the color or the custom/default choice.
					ok(true, true);
				}
			});
		}

		updateGUI();

		// pack() runs before centering, so the dialog's own size is centered; the next lines pull
		// the dialog up so its bottom stays 10 px above the usable screen height.
		pack();
		setLocationRelativeTo(MainPanel.getInstance().getDialogSplitPane());

		// For example, with a usable height of 1040 and a dialog height of 400, y is capped at
		// 630.
		final int screenHeight = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().height;
		setLocation(getLocation().x, Math.min(getLocation().y, screenHeight - getSize().height - 10));

		okButton.requestFocusInWindow();
	}

	/**
	 * Reloads the color, the mode and the text area's enabled state, but not the text, so edits in
	 * progress survive a mode switch.
	 */
	private void updateGUI() {
		colorBox.setColor(drawAttributes.getColorLine());
		final boolean isCustom = drawAttributes.isContoursCustom();
		defaultRadio.setSelected(!isCustom);
		customRadio.setSelected(isCustom);
		contourTextArea.setEnabled(isCustom);
	}

	/**
	 * close marks an OK or All press: custom levels are validated, and the dialog is disposed only
	 * if they pass. all chooses between updating this graph with a key-press redraw and copying
	 * the text to every graph with a sheet redraw. Any failure returns before anything is stored.
	 */
	private void ok(final boolean close, final boolean all) {

		if (close) {
			if (drawAttributes.isContoursCustom()) {

				int levelCount = 0;

				final String[] contoursAsList = getContoursAsList(contourTextArea.getText());

				for (final String s : contoursAsList) {
					try {
						if (!s.isEmpty()) {
							// The parsed number is discarded; the call only tests the entry. The
							// first entry that fails is reported, and the dialog stays open.
							Evaluator.getInstance().getMath().createNumber(s);
							levelCount++;
						}
					} catch (final Exception ex) {
						ex.printStackTrace();
						Util.reportError(ex);
						return;
					}
				}

				// An input of only commas ends up here with a count of 0: "," splits to an empty
				// array, and "" splits to [""], which the loop skips.
				if (levelCount < 1) {
					JOptionPane.showMessageDialog(this, "Empty contours!\nAt least 1 contour z value is required.", "Invalid Input", JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
		}

		if (!all) {
			if (drawAttributes.isContoursCustom()) {
				drawAttributes.setContours(contourTextArea.getText());
			}

			MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);
		} else {
			for (final EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()) {
				final Graph g = GraphManager.getInstance().get(eqPanel);
				final DrawAttributes da = g.getDrawAttributes();

				if (drawAttributes.isContoursCustom()) {
					da.setContours(contourTextArea.getText());
				}
			}

			// Uses EVENT_SHEET rather than the EVENT_KEYPRESS used for a single graph, since every
			// graph may have changed.
			MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
		}

		if (close) {
			dispose();
		}
	}

	/**
	 * Turns newlines into commas, then splits on commas together with any whitespace around them.
	 * For example, "1, 2\n3" becomes "1, 2,3" and then ["1", "2", "3"]. String.split drops
	 * trailing empty entries but keeps a leading one, which is why callers skip empty strings.
	 */
	public static String[] getContoursAsList(final String s) {
		return s.replaceAll("\n", ",").split("\\s*,\\s*");
	}
}
