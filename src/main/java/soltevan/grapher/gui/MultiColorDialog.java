/*
 * Edits a multi-colour gradient as a vertical list of rows, each pairing a colour with a numeric
 * value, and writes the result to a DrawAttributes. The container always ends with one blank row:
 * updateBlankRow appends a new one whenever text is typed into the last row, and every check and
 * collection skips that row. Values are shown from the largest at the top. On OK they must be
 * strictly decreasing, and they are stored in reverse, smallest first. OK applies the list to the
 * given attributes only, All applies it to every equation panel, and the dialog closes only after
 * a successful apply.
 */
package soltevan.grapher.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.vecmath.Color3f;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.ColorGradient;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.GraphManager;

public class MultiColorDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private final JPanel contentPanel = new JPanel();
    /**
     * Reassigned by each addColorRow call, so it always refers to the text field of the most
     * recently created row.
     */
    private JTextField valueTextField;
    /**
     * Holds one panel per row. Within each row, child 0 is the ColorBox, child 1 the value field,
     * and children 2 and 3 the + and - buttons; later methods read these positions by index.
     */
    private final JPanel colorRowContainerPanel;
    private final DrawAttributes drawAttributes;

    public MultiColorDialog(DrawAttributes drawAttributes) {
        super(Util.getDialogOwnerAsJFrame());
        setResizable(false);
        this.drawAttributes = drawAttributes;

        // The dialog is modal, so the caller waits on the constructor's setVisible until the
        // dialog is disposed.
        setModal(true);
        setTitle("Multi Color");
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        contentPanel.setLayout(new BorderLayout(0, 0));
        getContentPane().add(contentPanel, BorderLayout.CENTER);

        {
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            contentPanel.add(scrollPane);

            colorRowContainerPanel = new JPanel();
            scrollPane.setViewportView(colorRowContainerPanel);
            colorRowContainerPanel.setLayout(new BoxLayout(colorRowContainerPanel, BoxLayout.Y_AXIS));
        }
        {
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            {
                JButton okButton = new JButton("OK");
                buttonPane.add(okButton);
                getRootPane().setDefaultButton(okButton);
                okButton.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // OK writes the gradient to this dialog's attributes only.
                        ok(false);
                    }
                });
            }
            {
                JButton allButton = new JButton("All");
                buttonPane.add(allButton);
                allButton.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // All validates the same way as OK, but copies the gradient onto every
                        // equation panel.
                        ok(true);
                    }
                });
            }
            {
                JButton cancelButton = new JButton("Cancel");
                buttonPane.add(cancelButton);
                cancelButton.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Cancel closes without touching any DrawAttributes.
                        dispose();
                    }
                });
            }
        }
        updateGUI();
        // Width gets 10 pixels of slack beyond the preferred size. Height is fixed, so the
        // always-on vertical scrollbar handles long lists. The size is set before centering.
        setSize(getPreferredSize().width + 10, 300);
        setLocationRelativeTo(MainPanel.getInstance().getDialogSplitPane());
        final int maxHeight = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().height;
        // Clamps the top edge so the dialog ends at least 10 pixels above the usable screen area.
        // For example, with a maximum height of 1040 and a dialog height of 300, y is capped at
        // 730.
        setLocation(getLocation().x, Math.min(getLocation().y, maxHeight - getSize().height - 10));
    }

    /**
     * With no stored gradient, three default rows are added (5, 0 and -5 in red, green and blue).
     * Because the last of these is not blank, updateBlankRow then appends the trailing blank row.
     */
    private void updateGUI() {
        if (drawAttributes.getColorGradiens() == null) {
            addColorRow(0, Color.RED, "5");
            addColorRow(1, Color.GREEN, "0");
            addColorRow(2, Color.BLUE, "-5");
            updateBlankRow();
        } else {
            // The stored list runs smallest value first. Reversing a copy shows the largest value
            // at the top, which matches the decreasing order that ok requires.
            final List<ColorGradient> list = new ArrayList<ColorGradient>(drawAttributes.getColorGradiens());
            Collections.reverse(list);
            int i = 0;
            for (final ColorGradient c : list) {
                addColorRow(i++, c.color.get(), c.value.toString());
            }
            // Adds the trailing blank row directly after the loaded entries.
            addColorRow(i);
        }
    }

    private void addColorRow(int index) {
        addColorRow(index, Color.WHITE, "");
    }

    /**
     * Inserts the row at position index, so an index inside the list pushes the existing rows
     * down.
     */
    private void addColorRow(int index, Color color, String value) {
        final JPanel colorRowPanel = new JPanel();
        colorRowPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        colorRowContainerPanel.add(colorRowPanel, index);

        final ColorBox colorBox = new ColorBox(this);
        colorBox.setColor(color);
        colorRowPanel.add(colorBox);

        valueTextField = new JTextField(value);
        colorRowPanel.add(valueTextField);
        valueTextField.setColumns(10);
        // The colour box is made square, with its side equal to the text field's height. The
        // buttons are two pixels larger.
        final int size = valueTextField.getPreferredSize().height;
        colorBox.setPreferredSize(new Dimension(size, size));

        valueTextField.setInputVerifier(new InputVerifier() {

            @Override
            public boolean verify(JComponent input) {
                // The verifier checks the row that contains the field. Returning false makes Swing
                // keep the focus in an invalid field, and no message box is shown on this path.
                return checkCorrectValue(input.getParent(), false);
            }
        });

        // Each edit revalidates the row and, if the last row now has text, adds a new blank row,
        // so the blank row at the end is always there.
        valueTextField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateBlankRow();
                checkCorrectValue(colorRowPanel, false);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                checkCorrectValue(colorRowPanel, false);
                updateBlankRow();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        valueTextField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Pressing Enter in the field repeats the check and shows a warning dialog if the
                // number is invalid.
                checkCorrectValue(colorRowPanel, true);
            }
        });

        final JButton addButton = new JButton("+");
        // With focus requests disabled, clicking + or - does not take the focus from the field
        // being edited, so that field's verifier is not triggered.
        addButton.setRequestFocusEnabled(false);
        addButton.setMargin(new Insets(0, 0, 0, 0));
        colorRowPanel.add(addButton);
        addButton.setPreferredSize(new Dimension(size + 2, size + 2));
        addButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The row's current position is looked up at click time, because earlier inserts
                // and removals shift it. The new blank row goes directly above this row.
                addColorRow(getComponentIndex(colorRowPanel));
            }
        });

        final JButton removeButton = new JButton("-");
        removeButton.setRequestFocusEnabled(false);
        removeButton.setMargin(new Insets(0, 0, 0, 0));
        colorRowPanel.add(removeButton);
        removeButton.setPreferredSize(new Dimension(size + 2, size + 2));
        removeButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                removeColorRow(colorRowPanel);
            }
        });

        valueTextField.requestFocusInWindow();
        // Capping the maximum size at the preferred size keeps BoxLayout from stretching the row
        // across the scroll pane.
        colorRowPanel.setMaximumSize(colorRowPanel.getPreferredSize());
        colorRowContainerPanel.getParent().validate();
    }

    private void removeColorRow(JPanel colorRowPanel) {
        // The only remaining row is never removed, so the container never becomes empty.
        if (colorRowContainerPanel.getComponentCount() > 1) {
            colorRowContainerPanel.remove(colorRowPanel);
            // A removed blank row is added again; else OK would skip the last data row.
            updateBlankRow();
            colorRowContainerPanel.getParent().validate();
            colorRowContainerPanel.repaint();
        }
    }

    /**
     * Returns the component's position among its parent's children, or -1 if it has no parent or
     * is not found.
     */
    private int getComponentIndex(Component component) {
        if (component != null && component.getParent() != null) {
            final Container c = component.getParent();
            for (int i = 0; i < c.getComponentCount(); i++) {
                if (c.getComponent(i) == component) return i;
            }
        }
        return -1;
    }

    /**
     * Reads the value field of the last row and appends a blank row after it when that field holds
     * non-whitespace text. This depends on the container holding at least one row.
     */
    private void updateBlankRow() {
        final int index = colorRowContainerPanel.getComponentCount();
        final Container lastComponent = (Container) colorRowContainerPanel.getComponent(index - 1);
        final JTextField textField = (JTextField) lastComponent.getComponent(1);
        if (!textField.getText().trim().isEmpty()) addColorRow(index);
    }

    /**
     * Resets the background first, which clears the red mark that ok sets on an out-of-order row.
     * The trailing blank row always passes. Empty text counts as valid, and any other text must
     * parse as a BigDecimal, such as "-2.5" or "1e3". On failure the text turns red and gets a
     * tooltip, and a message box appears only when showMessage is true.
     */
    protected boolean checkCorrectValue(Container colorRowPanel, boolean showMessage) {
        final JTextField textField = (JTextField) colorRowPanel.getComponent(1);
        textField.setBackground(UIManager.getColor("TextField.background"));
        if (colorRowPanel == colorRowContainerPanel.getComponent(colorRowContainerPanel.getComponentCount() - 1)) return true;
        boolean ok = true;
        String errorMessage = null;
        try {
            final String t = textField.getText().trim();
            if (!t.isEmpty()) new BigDecimal(t);
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
            errorMessage = "Invalid number: " + textField.getText();
        }
        textField.setForeground(ok ? Color.BLACK : Color.RED);
        // A null message removes any earlier error tooltip once the value is valid again.
        textField.setToolTipText(errorMessage);
        if (!ok && showMessage) JOptionPane.showMessageDialog(this, errorMessage, "Invalid Input", JOptionPane.WARNING_MESSAGE);
        return ok;
    }

    /**
     * Returns null for blank text. Non-blank text must already have passed checkCorrectValue, or
     * the BigDecimal constructor throws.
     */
    private BigDecimal getRowValue(Container colorRowPanel) {
        final JTextField textField = (JTextField) colorRowPanel.getComponent(1);
        if (textField.getText().trim().isEmpty()) {
            return null;
        } else {
            return new BigDecimal(textField.getText().trim());
        }
    }

    private Color3f getRowColor(Container colorRowPanel) {
        final ColorBox colorBox = (ColorBox) colorRowPanel.getComponent(0);
        return new Color3f(colorBox.getColor());
    }

    /**
     * Walks every row except the trailing blank one. Rows with empty values are skipped, and each
     * remaining value must be strictly below the one before it. For example, rows 5, 0 and -5 are
     * accepted and become [-5, 0, 5]; rows 5 and 5 fail because the comparison gives 0, not a
     * positive number.
     */
    private void ok(boolean all) {
        final List<ColorGradient> list = new ArrayList<ColorGradient>();
        BigDecimal prev = null;
        try {
            for (int i = 0; i < colorRowContainerPanel.getComponentCount() - 1; i++) {
                final ColorGradient colorGradient = new ColorGradient();
                final Container colorRowPanel = (Container) colorRowContainerPanel.getComponent(i);
                // An invalid number shows a warning through checkCorrectValue and stops without
                // applying anything.
                if (!checkCorrectValue(colorRowPanel, true)) return;
                colorGradient.value = getRowValue(colorRowPanel);
                if (colorGradient.value == null) continue;
                colorGradient.color = getRowColor(colorRowPanel);
                if (prev == null || prev.compareTo(colorGradient.value) > 0) {
                    list.add(colorGradient);
                    prev = colorGradient.value;
                } else {
                    colorRowPanel.getComponent(1).setBackground(Color.RED);
                    JOptionPane.showMessageDialog(this, "Values must be unique and sorted in the decreasing order.", "Invalid Input", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e.getMessage() != null ? e.getMessage() : e.toString(), "Invalid Input", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // At least two valued rows are required. Zero and one valued rows get different messages.
        if (list.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Missing value!\nEach color must be associated with a numerical value.", "Invalid Input", JOptionPane.WARNING_MESSAGE);
            return;
        } else if (list.size() < 2) {
            JOptionPane.showMessageDialog(this, "Not enough colors!\nAt least 2 colors and values are required.", "Invalid Input", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Restores ascending order, smallest value first, before the list is stored.
        Collections.reverse(list);
        if (!all) {
            drawAttributes.setColorGradientMulti(true);
            drawAttributes.setColorGradients(list);
            MainPanel.getInstance().draw(MainPanel.EVENT_KEYPRESS);
        } else {
            // Each equation panel's attributes are given the same list object, and each panel is
            // refreshed before a single sheet redraw.
            for (final EquationPanel eqPanel : GraphManager.getInstance().getEqPanels()) {
                final DrawAttributes da = GraphManager.getInstance().get(eqPanel).getDrawAttributes();
                da.setColorGradientMulti(true);
                da.setColorGradients(list);
                MainPanel.getInstance().updateEqPanel(eqPanel);
            }
            MainPanel.getInstance().draw(MainPanel.EVENT_SHEET);
        }
        // Reached only after a successful apply; every validation failure above returns early and
        // leaves the dialog open.
        dispose();
    }
}
