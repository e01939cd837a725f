/*
 * Lets the user define a named function through separate name, parameter, definition and condition
 * fields, and shows a live result while they edit. init splits the current graph's first equation
 * into those fields and opens the modal dialog. Edits to the definition or condition field reach
 * calculate, either through EqDocumentListener or through the field's Enter action. calculate
 * queues a ComputeThread that rebuilds the equation with getEquationString and passes it to
 * FunctionManager together with the result area. OK writes the same built string into the current
 * equation panel's field and hides the dialog, which lets init return; Cancel only hides it. Each
 * widget is created lazily by its getter and assembled once by getJContentPane, which the
 * constructor triggers.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Util;

/**
 * Modal dialog for defining a function; every edit to the definition or condition field triggers a
 * background recalculation, and OK copies getEquationString() into the current equation field.
 */
public class NewFunctionDialog extends JDialog {

	private static final long				serialVersionUID		= 1L;
	private JPanel							jContentPane			= null;
	private JLabel							jLabel					= null;
	private JTextField						definitionTextField		= null;
	private JLabel							jLabel1					= null;
	private JTextField						conditionTextField		= null;
	private JLabel							jLabel2					= null;
	private JLabel							jLabel3					= null;
	private JTextArea						resultTextArea			= null;
	private JScrollPane						resultScrollPane		= null;
	private EquationSolveRange				equationSolveRange		= null;
	private JPanel							jPanel1					= null;
	private JButton							recalculateButton		= null;
	private JPanel							jPanel2					= null;
	private JButton							okButton				= null;
	private JButton							cancelButton			= null;
	private JTextField						nameTextField			= null;
	private JTextField						paramTextField			= null;


	/**
	 * This is the default constructor
	 */
	public NewFunctionDialog() {
		// The dialog is modal, so the setVisible(true) call in init blocks its caller until OK or
		// Cancel hides the dialog.
		super(Util.getDialogOwnerAsJFrame(), true);
		initialize();
		
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(300, 350);
		this.setTitle("Define Function");
		this.setContentPane(getJContentPane());

		// Focus is requested in windowOpened rather than during construction because the field
		// must be showing for requestFocusInWindow to succeed.
		this.addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowOpened(WindowEvent e) {
				getDefinitionTextField().requestFocusInWindow();
			}
			
		});

		Util.centerizeDialog(this);
	}
	
	
	/**
	 * Prefills the fields from the current graph's first equation, then shows the dialog. The
	 * string is split at its first '=', the left side at its first '(' and last ')', and the right
	 * side at its first ';'. For example, "f(x,y)=x+y; x>0" gives name "f", parameters "x,y",
	 * definition "x+y" and condition " x>0"; getEquationString trims that leading space away
	 * again. Without '=' no field is touched. Without '(' the whole left side becomes the name and
	 * the parameters are cleared.
	 */
	public void init() {
		// filling the field with current graphic equation
		try {
			MathExpression eq = FunctionManager.getInstance().getCurrentGraph().getEquation(1);
			if (eq != null) {
				String equationStr = eq.getEquationStr();
				// name(params)=definition; condition, as getEquationString builds it
				int equalLocation = equationStr.indexOf('=');
				if (equalLocation != -1) {
					String left = equationStr.substring(0, equalLocation);
					String right = equationStr.substring(equalLocation + 1);
					int paren = left.indexOf('(');
					int semicolon = right.indexOf(';');
					getNameTextField().setText(paren == -1 ? left : left.substring(0, paren));
					// If there is a '(' with no ')' after it, substring throws. The catch below
					// prints the exception, leaving the name already set and the remaining fields
					// unchanged.
					getParamTextField().setText(paren == -1 ? "" : left.substring(paren + 1, left.lastIndexOf(')')));
					// Setting the definition and condition text notifies their EqDocumentListener,
					// so prefilling already queues recalculations before the dialog appears.
					getDefinitionTextField().setText(semicolon == -1 ? right : right.substring(0, semicolon));
					getConditionTextField().setText(semicolon == -1 ? "" : right.substring(semicolon + 1));
				}
			}
		} catch (Exception e) {
			// Any failure while prefilling is only printed, so the dialog still opens with
			// whatever fields were filled before it.
			e.printStackTrace();
		}
		
		setVisible(true);
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Builds a single-column form: row 1 name, rows 2-3 parameters, rows 4-5 definition, rows
		// 6-7 condition, row 8 Recalculate, row 9 result panel, row 10 solve range, row 11
		// Cancel/OK. Only the result panel has weighty, so it takes any extra height. The
		// constraint objects are numbered in creation order, not by row.
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
			gridBagConstraints17.fill = GridBagConstraints.BOTH;
			gridBagConstraints17.gridy = 3;
			gridBagConstraints17.weightx = 1.0;
			gridBagConstraints17.gridwidth = 4;
			gridBagConstraints17.gridx = 0;
			GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
			gridBagConstraints16.fill = GridBagConstraints.BOTH;
			gridBagConstraints16.gridy = 1;
			gridBagConstraints16.weightx = 1.0;
			gridBagConstraints16.gridx = 1;
			GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
			gridBagConstraints15.gridx = 0;
			gridBagConstraints15.gridwidth = 4;
			gridBagConstraints15.anchor = GridBagConstraints.EAST;
			gridBagConstraints15.gridy = 11;
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 0;
			gridBagConstraints11.gridwidth = 4;
			gridBagConstraints11.gridy = 8;
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.gridx = 0;
			gridBagConstraints10.fill = GridBagConstraints.BOTH;
			gridBagConstraints10.gridwidth = 4;
			gridBagConstraints10.weighty = 1.0;
			gridBagConstraints10.gridy = 9;
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.gridx = 0;
			gridBagConstraints9.gridy = 10;
			gridBagConstraints9.gridwidth = 4;
			gridBagConstraints9.fill = GridBagConstraints.BOTH;
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.gridx = 0;
			gridBagConstraints7.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints7.anchor = GridBagConstraints.WEST;
			gridBagConstraints7.gridy = 6;
			jLabel3 = new JLabel();
			jLabel3.setText("Function Condition");
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 0;
			gridBagConstraints6.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints6.anchor = GridBagConstraints.WEST;
			gridBagConstraints6.gridy = 4;
			jLabel2 = new JLabel();
			jLabel2.setText("Function Definition");
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.fill = GridBagConstraints.BOTH;
			gridBagConstraints5.gridy = 7;
			gridBagConstraints5.weightx = 1.0;
			gridBagConstraints5.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints5.gridwidth = 2;
			gridBagConstraints5.gridx = 0;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.gridwidth = 4;
			gridBagConstraints3.anchor = GridBagConstraints.WEST;
			gridBagConstraints3.gridy = 2;
			jLabel1 = new JLabel();
			jLabel1.setText("Function Parameters (seperate with comma)");
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.fill = GridBagConstraints.BOTH;
			gridBagConstraints4.gridy = 5;
			gridBagConstraints4.weightx = 1.0;
			gridBagConstraints4.insets = new Insets(0, 3, 0, 0);
			gridBagConstraints4.gridwidth = 2;
			gridBagConstraints4.gridx = 0;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.anchor = GridBagConstraints.WEST;
			gridBagConstraints2.gridy = 1;
			jLabel = new JLabel();
			jLabel.setText("Function Name");
			// jContentPane is assigned before the fields are added. calculate later hands this
			// field to each ComputeThread.
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(jLabel, gridBagConstraints2);
			jContentPane.add(getDefinitionTextField(), gridBagConstraints4);
			jContentPane.add(jLabel1, gridBagConstraints3);
			jContentPane.add(getConditionTextField(), gridBagConstraints5);
			jContentPane.add(jLabel2, gridBagConstraints6);
			jContentPane.add(jLabel3, gridBagConstraints7);
			jContentPane.add(getEquationSolveRange(), gridBagConstraints9);
			jContentPane.add(getJPanel1(), gridBagConstraints10);
			jContentPane.add(getRecalculateButton(), gridBagConstraints11);
			jContentPane.add(getJPanel2(), gridBagConstraints15);
			jContentPane.add(getNameTextField(), gridBagConstraints16);
			jContentPane.add(getParamTextField(), gridBagConstraints17);
		}
		return jContentPane;
	}

	/**
	 * This method initializes definitionTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getDefinitionTextField() {
		if (definitionTextField == null) {
			definitionTextField = new JTextField();
			// Each insert or remove in the definition queues a recalculation with popErrorMsg
			// false. Pressing Enter below recalculates with popErrorMsg true instead.
			definitionTextField.getDocument().addDocumentListener(new EqDocumentListener(definitionTextField));
			definitionTextField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					calculate((JTextField)e.getSource(), true);
				}
			});
		}
		return definitionTextField;
	}

	/**
	 * This method initializes conditionTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getConditionTextField() {
		if (conditionTextField == null) {
			conditionTextField = new JTextField();
			// Wired the same way as the definition field. Either field triggers a run on the whole
			// built equation, not just on its own text.
			conditionTextField.getDocument().addDocumentListener(new EqDocumentListener(conditionTextField));
			conditionTextField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					calculate((JTextField)e.getSource(), true);
				}
			});
		}
		return conditionTextField;
	}

	/**
	 * This method initializes resultTextArea
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getResultTextArea() {
		if (resultTextArea == null) {
			resultTextArea = new JTextArea();
			// Read-only output area that calculate passes to each run. Line wrap keeps long
			// results within the scroll pane's width.
			resultTextArea.setEditable(false);
			resultTextArea.setLineWrap(true);
		}
		return resultTextArea;
	}

	/**
	 * This method initializes resultScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getResultScrollPane() {
		if (resultScrollPane == null) {
			resultScrollPane = new JScrollPane();
			resultScrollPane.setViewportView(getResultTextArea());
		}
		return resultScrollPane;
	}

	/**
	 * This method initializes equationSolveRange
	 * 
	 * @return EquationSolveRange
	 */
	private EquationSolveRange getEquationSolveRange() {
		if (equationSolveRange == null) {
			equationSolveRange = new EquationSolveRange();
		}
		return equationSolveRange;
	}

	/**
	 * This method initializes jPanel1
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			jPanel1 = new JPanel();
			jPanel1.setBorder(new TitledBorder("Result"));
			jPanel1.setLayout(new BorderLayout());
			jPanel1.add(getResultScrollPane(), BorderLayout.CENTER);
		}
		return jPanel1;
	}

	/**
	 * Queues a recalculation through ComputeThread.addNewThread, handing over the content pane and
	 * the Recalculate button with its label. getEquationString() is called inside compute, so the
	 * equation reflects the fields at the time the thread runs, not at the time calculate was
	 * called. inputTextField is the field that triggered the run.
	 */
	protected void calculate(final JTextField inputTextField, final boolean popErrorMsg) {
		ComputeThread.addNewThread(new ComputeThread(jContentPane, getRecalculateButton(), "Recalculate") {

			@Override
			protected void compute() {
				// Reads resultTextArea directly; getJContentPane has already created it in the
				// constructor, before any listener can fire.
				FunctionManager.getInstance().calculate(inputTextField, null, resultTextArea, popErrorMsg,
						getEquationString(), null, false);
			}

		});

	}

	/**
	 * Builds name(parameters)=definition; condition from the fields, the condition left out when
	 * empty.
	 */
	protected String getEquationString() {
		// Example: name "g", parameters "t", definition "t^2" and condition "t>0" give "g(t)=t^2;
		// t>0". With an empty condition the result is "g(t)=t^2", and with all fields empty it is
		// "()=". Each part is trimmed, so spaces typed around a part never reach the string.
		String condition = getConditionTextField().getText().trim();
		return getNameTextField().getText().trim() + "(" + getParamTextField().getText().trim() + ")="
				+ getDefinitionTextField().getText().trim() + (condition.isEmpty() ? "" : "; " + condition);
	}

	/**
	 * This method initializes recalculateButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getRecalculateButton() {
		// No listener is attached to this button in this class; calculate passes it and its
		// "Recalculate" text to every ComputeThread.
		if (recalculateButton == null) {
			recalculateButton = new JButton();
			recalculateButton.setText("Recalculate");
		}
		return recalculateButton;
	}

	/**
	 * This method initializes jPanel2
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel2() {
		if (jPanel2 == null) {
			FlowLayout flowLayout = new FlowLayout();
			jPanel2 = new JPanel();
			jPanel2.setLayout(flowLayout);
			// Cancel is added before OK, so FlowLayout places it on the left.
			jPanel2.add(getCancelButton(), null);
			jPanel2.add(getOkButton(), null);
		}
		return jPanel2;
	}

	/**
	 * This method initializes okButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setText("OK");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Writes the built equation into the main window's current field before
					// hiding.
					FunctionManager.getInstance().getCurrentEqPanel().getEqTextFieldCurrent().setText(getEquationString());
					// Hiding the modal dialog returns control to the setVisible(true) call in
					// init.
					setVisible(false);
				}
			});
		}
		return okButton;
	}

	/**
	 * This method initializes cancelButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Hides without writing anything back. The fields keep their text, and a later
					// init overwrites it only when the current equation contains '='.
					setVisible(false);
				}
			});
		}
		return cancelButton;
	}

	/**
	 * This method initializes nameTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getNameTextField() {
		// This field has no document listener, so editing only the name or parameters does not
		// recalculate until the definition or condition changes or Enter is pressed in one of
		// them.
		if (nameTextField == null) {
			nameTextField = new JTextField();
		}
		return nameTextField;
	}

	/**
	 * This method initializes paramTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getParamTextField() {
		if (paramTextField == null) {
			paramTextField = new JTextField();
		}
		return paramTextField;
	}


    /**
     * Queues a recalculation, with error popups off, on every text insertion or removal in the
     * field it was built for. changedUpdate stays empty because it reports attribute changes, not
     * text edits.
     */
    final class EqDocumentListener implements DocumentListener {
        /**
         * The field that calculate receives as its input field.
         */
        private final JTextField textField;

        public EqDocumentListener(final JTextField textField) {
            this.textField = textField;
        }

        public void changedUpdate(final DocumentEvent event) {
        }

        public void insertUpdate(final DocumentEvent event) {
        	calculate(textField, false);
        }

        public void removeUpdate(final DocumentEvent event) {
        	calculate(textField, false);
        }
    }


}
