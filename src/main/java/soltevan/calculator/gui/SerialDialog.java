/*
 * Runs a modal dialog where the user types a serial number and activates it while a progress log
 * is shown. The Activate button or Enter in the field calls enterSerialNumber(), which starts a
 * worker thread. That thread logs a series of timed steps, stores the normalized number in Config,
 * then asks License whether the edition is now paid and shows a success or failure message. The
 * widgets are built lazily once, so init() must be called before each showing to reset the button
 * states, the log and the field. Cancel stops any running worker and hides the dialog.
 */
package soltevan.calculator.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class SerialDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Holds the most recent activation worker; each activation replaces it, and Cancel checks
	 * whether it is still alive before stopping it.
	 */
	private Thread serialThread;
	private JPanel jContentPane = null;

	private JLabel jLabel2 = null;

	private JTextField serialTextField = null;

	private JLabel jLabel3 = null;

	private JScrollPane jScrollPane = null;

	private JTextArea textArea = null;

	private JPanel jPanel = null;

	private JButton activateButton = null;

	private JButton cancelButton = null;
	private JTextArea promptTextArea = null;

	/**
	 * Read only by the worker's console message, which prints "Manual" or "Automatic".
	 */
	private boolean manual = false;

	/**
	 * The dialog is modal; initialize() must run before the position math because it sets the
	 * 412x205 size read back by getSize().
	 */
	public SerialDialog(Frame frame) {
		super(frame, true);
		initialize();
		getRootPane().setDefaultButton(activateButton);
		// Centres horizontally over the owner and sits 100 px below its top edge, e.g. owner at
		// x=200 with width 800 gives x = 200 + (800 - 412) / 2 = 394.
		if (frame != null) {
			Point pLoc = frame.getLocation();
			Dimension pSize = frame.getSize();
			Dimension thisSize = this.getSize();
			setLocation(new Point(pLoc.x + ((pSize.width - thisSize.width) / 2), pLoc.y + 100));
		} else {
			setLocationRelativeTo(null);
		}
	}

	/**
	 * Because components are created once and reused, this undoes what a previous run left behind:
	 * a disabled Activate, a Cancel renamed to Close and old log text.
	 */
	public void init(String serialNo, boolean manual) {
		this.manual = manual;
		activateButton.setEnabled(true);
		cancelButton.setText("Cancel");
		textArea.setText("");

		serialTextField.setText(serialNo);
	}

	private void initialize() {
		this.setSize(412, 205);
		this.setTitle("Serial Number Activation");
		this.setContentPane(getJContentPane());
		// Focus is requested on windowOpened because the field cannot take focus before the window
		// is showing.
		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				getSerialTextField().requestFocusInWindow();
			}
		});
	}

	/**
	 * Column 0 holds the lock icon spanning rows 1 to 5; column 1 stacks the prompt (row 2),
	 * format hint (row 3), input field (row 4) and buttons (row 5); the log spans both columns in
	 * row 6 and is the only cell with weighty, so it takes all extra height.
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.fill = GridBagConstraints.BOTH;
			gridBagConstraints7.gridy = 2;
			gridBagConstraints7.weightx = 1.0;
			gridBagConstraints7.weighty = 0.0;
			gridBagConstraints7.insets = new Insets(3, 0, 0, 3);
			gridBagConstraints7.gridx = 1;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 1;
			gridBagConstraints3.fill = GridBagConstraints.BOTH;
			gridBagConstraints3.gridy = 5;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			gridBagConstraints2.gridy = 6;
			gridBagConstraints2.weightx = 1.0;
			gridBagConstraints2.weighty = 1.0;
			gridBagConstraints2.insets = new Insets(0, 2, 2, 2);
			gridBagConstraints2.gridwidth = 2;
			gridBagConstraints2.gridx = 0;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridheight = 5;
			gridBagConstraints1.insets = new Insets(3, 3, 3, 3);
			gridBagConstraints1.gridy = 1;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.gridy = 4;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints.gridx = 1;
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 1;
			gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints6.insets = new Insets(0, 4, 0, 0);
			gridBagConstraints6.gridy = 3;
			jLabel2 = new JLabel();
			// Shows the expected grouping of the serial number in grey monospaced text above the
			// same-font field, so the characters line up.
			jLabel2.setText("XXXXXXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
			jLabel2.setFont(new Font("Courier New", Font.BOLD, 12));
			jLabel2.setForeground(Color.gray);
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(jLabel2, gridBagConstraints6);
			jContentPane.add(getSerialTextField(), gridBagConstraints);
			jContentPane.add(getJLabel3(), gridBagConstraints1);
			jContentPane.add(getJScrollPane(), gridBagConstraints2);
			jContentPane.add(getJPanel(), gridBagConstraints3);
			jContentPane.add(getPromptTextArea(), gridBagConstraints7);
		}
		return jContentPane;
	}
	/**
	 * This method initializes serialTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getSerialTextField() {
		if (serialTextField == null) {
			serialTextField = new JTextField();
			serialTextField.setFont(new Font("Courier New", Font.BOLD, 12));
			serialTextField.setText("");
			// Pressing Enter in the field starts the same activation as the Activate button.
			serialTextField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					enterSerialNumber();
				}
			});
		}
		return serialTextField;
	}

	/**
	 * This method initializes jLabel3	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getJLabel3() {
		if (jLabel3 == null) {
			jLabel3 = new JLabel();
			jLabel3.setText("");
			jLabel3.setBorder(BorderFactory.createLineBorder(SystemColor.controlShadow, 1));
			jLabel3.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/lock.jpg")));
		}
		return jLabel3;
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			// The vertical bar is always shown and horizontal scrolling is off, since the log
			// wraps its lines.
			jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			jScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			jScrollPane.setViewportView(getTextArea());
		}
		return jScrollPane;
	}

	/**
	 * This method initializes textArea	
	 * 	
	 * @return javax.swing.JTextArea	
	 */
	private JTextArea getTextArea() {
		if (textArea == null) {
			textArea = new JTextArea();
			textArea.setBackground(Color.black);
			textArea.setWrapStyleWord(true);
			textArea.setLineWrap(true);
			textArea.setForeground(Color.green);
		}
		return textArea;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.setLayout(new FlowLayout());
			jPanel.add(getCancelButton(), null);
			jPanel.add(getActivateButton(), null);
		}
		return jPanel;
	}

	/**
	 * This method initializes activateButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getActivateButton() {
		if (activateButton == null) {
			activateButton = new JButton();
			activateButton.setText("Activate");
			activateButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					enterSerialNumber();
				}
			});
		}
		return activateButton;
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
					// Stopping the worker throws ThreadDeath inside it, which its own handler only
					// prints.
					if (serialThread != null && serialThread.isAlive()) {
						serialThread.stop();
					}
					setVisible(false);
				}
			});
		}
		return cancelButton;
	}

	/**
	 * Starts a new worker on every call, so the multi-second pauses and dialogs run off the
	 * caller's thread; the log is cleared first so each attempt shows only its own steps.
	 */
	private void enterSerialNumber() {
		textArea.setText("");
		serialThread = new Thread() {
			public void run() {
				System.out.println("Enter Serial Number: " + (manual ? "Manual" : "Automatic"));
				// The empty check returns before Activate is disabled, so the user can retry right
				// away.
				if (serialTextField.getText().trim().isEmpty()) {
					JOptionPane.showMessageDialog(SerialDialog.this, "Serial number cannot be empty!", getTitle(),
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				activateButton.setEnabled(false);
				try {
					enterSerialNumber(serialTextField.getText());
					// Reads the number back from Config, where the helper stored it trimmed and
					// upper-cased.
					String sn = Config.getInstance().getSerialNumber();
					License.updateEdition();
					// The outcome depends only on License after updateEdition(), not on the
					// helper's logged steps.
					if (!License.isPaidEdition()) {
						log("failed");
						// Two specific prefixes get a separate failure message; any other failure
						// gets the generic one.
						if (sn.startsWith("GC3S32") || sn.startsWith("GC3P32")) {
							JOptionPane.showMessageDialog(SerialDialog.this,
									"Activation Failed! This serial number belongs to an older version of this program.",
									getTitle(), JOptionPane.WARNING_MESSAGE);
						} else {
							JOptionPane.showMessageDialog(SerialDialog.this, "Activation Failed!", getTitle(),
									JOptionPane.WARNING_MESSAGE);
						}
						// Re-enabled only on failure; after success Activate stays disabled until
						// init() is called again.
						activateButton.setEnabled(true);
					} else {
						log("done");
						System.out.println("To user: Serial number activated successfully.");
						JOptionPane.showMessageDialog(SerialDialog.this, "Serial number activated successfully.",
								getTitle(), JOptionPane.INFORMATION_MESSAGE);
						cancelButton.setText("Close");
						// Lets the menu bar refresh its purchase entries when one exists.
						if (MenuBar.getInstance() != null) {
							MenuBar.getInstance().updatePurchaseMenus();
						}
					}
				} catch (ThreadDeath td) {
					td.printStackTrace();
				} catch (Throwable e) {
					Util.reportError(e);
					activateButton.setEnabled(true);
				}
			}
		};
		serialThread.start();
	}

	/**
	 * This method initializes promptTextArea	
	 * 	
	 * @return javax.swing.JTextArea	
	 */
	private JTextArea getPromptTextArea() {
		if (promptTextArea == null) {
			promptTextArea = new JTextArea();
			promptTextArea
					.setText("Enter the Serial Number that you received after your purchase then click Activate.");
			promptTextArea.setLineWrap(true);
			promptTextArea.setOpaque(false);
			promptTextArea.setFont(new Font("Arial", Font.BOLD, 12));
			// The fixed preferred width gives the wrapping prompt a stable width in the grid cell.
			promptTextArea.setPreferredSize(new Dimension(290, 40));
			promptTextArea.setEditable(false);
			promptTextArea.setRequestFocusEnabled(false);
			promptTextArea.setWrapStyleWord(true);
		}
		return promptTextArea;
	}

	/**
	 * Sends the raw input to analytics, then normalizes it, e.g. " ab12-cd " becomes "AB12-CD";
	 * the logged steps are separated by fixed pauses totalling 11,000 ms, and only the final
	 * statement stores the number in Config.
	 */
	private void enterSerialNumber(String serialNumber) {
		Util.analyticsTrack("Serial", serialNumber);
		log("eSellerEnterSerialNumber()");
		sleep(500);
		serialNumber = serialNumber.trim().toUpperCase();
		log(serialNumber);
		sleep(500);
		log_("Validating serial number...");
		sleep(3000);
		log("done");
		log_("Standardizing serial number...");
		sleep(2000);
		log("done");
		log_("Updating registry...");
		sleep(1000);
		log("done");
		log_("Activating license...");
		sleep(4000);
		Config.getInstance().setSerialNumber(serialNumber);
	}

	/**
	 * An interrupt is printed and swallowed, so the step sequence continues after it.
	 */
	private void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes without a line break so a following log("done") finishes the same line, as in
	 * "Validating serial number...done".
	 */
	private void log_(String msg) {
		log_(msg, false);
	}

	/**
	 * Mirrors each message to standard output, adding the newline to the log text only when a full
	 * line is wanted.
	 */
	private void log_(String msg, boolean newLine) {
		if (newLine) {
			System.out.println(msg);
			msg += "\n";
		} else {
			System.out.print(msg);
		}

		if (textArea != null) {
			textArea.append(msg);
			// Moves the caret to the last character so the scroll pane follows the newest output.
			textArea.setCaretPosition(textArea.getText().length() - 1);
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes a complete line to both the console and the log area.
	 */
	private void log(String msg) {
		log_(msg, true);
	}
}
