/*
 * Shows one shared modal dialog that presents the Standard and Professional editions side by side
 * and starts a purchase of the chosen one. The descriptive text for each edition comes from static
 * strings stored by init. getInstance creates the dialog on first use, and construction copies
 * those strings into the text areas, so init must run before the first getInstance for them to
 * appear. Each buy button calls License.purchaseApp, with false for Standard or true for
 * Professional, and then hides the dialog. hideIfVisible hides the dialog from outside without
 * creating it.
 */
package soltevan.calculator.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class PurchaseDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Created by the first getInstance and never reset in this class. hideIfVisible checks it for
	 * null.
	 */
	private static PurchaseDialog instance;
	private static String infoStandard;
	private static String infoProfessional;

	/**
	 * Only stores the texts. A dialog that already exists keeps the texts it was built with,
	 * because getJTextArea1 and getJTextArea11 read these fields just once.
	 */
	public static void init(String infoStandard, String infoProfessional) {
		PurchaseDialog.infoStandard = infoStandard;
		PurchaseDialog.infoProfessional = infoProfessional;
	}
	
	public static PurchaseDialog getInstance() {
		// The owner frame is taken from Util on the first call only; later calls return the same
		// dialog with that owner.
		if (instance==null) {
			instance = new PurchaseDialog(Util.getDialogOwnerAsJFrame());
		}
		return instance;
	}

	private JPanel		jContentPane			= null;
	private JLabel		jLabel					= null;
	private JLabel		jLabel1					= null;
	private JLabel		jLabel3					= null;
	private JTextArea	jTextArea				= null;
	private JButton		buySEButton			= null;
	private JButton		buyProButton			= null;
	private JTextArea	jTextArea1				= null;
	private JLabel		jLabel2					= null;
	private JLabel		jLabel4					= null;
	private JTextArea	jTextArea11				= null;
	private JPanel		jPanel					= null;

	/**
	 * Private, so getInstance is the only way to get the dialog.
	 */
	private PurchaseDialog(Frame frame) {
		super(frame, true);
		setResizable(false);
		initialize();
		// Runs after initialize has set the 500x360 size, which setLocationRelativeTo uses to
		// center the dialog over the frame.
		setLocationRelativeTo(frame);
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(500, 360);
		this.setTitle(License.productName());
		this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			// Lays out the grid starting at column 1: row 0 the header panel across both columns,
			// row 2 the edition titles, row 3 the two edition texts, row 4 the buy buttons, row 7
			// the contact line. Only the row 3 text areas carry weightx and weighty, so they
			// absorb any extra space.
			GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
			gridBagConstraints25.insets = new Insets(0, 0, 5, 0);
			gridBagConstraints25.gridx = 1;
			gridBagConstraints25.gridheight = 1;
			gridBagConstraints25.gridwidth = 2;
			gridBagConstraints25.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints25.gridy = 0;
			GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
			gridBagConstraints24.fill = GridBagConstraints.BOTH;
			gridBagConstraints24.gridy = 3;
			gridBagConstraints24.weightx = 1.0;
			gridBagConstraints24.weighty = 1.0D;
			gridBagConstraints24.insets = new Insets(0, 3, 5, 5);
			gridBagConstraints24.gridx = 1;
			GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
			gridBagConstraints23.gridy = 3;
			gridBagConstraints23.fill = GridBagConstraints.BOTH;
			gridBagConstraints23.weightx = 1.0;
			gridBagConstraints23.insets = new Insets(0, 3, 5, 6);
			gridBagConstraints23.gridwidth = 1;
			gridBagConstraints23.weighty = 1.0D;
			gridBagConstraints23.ipadx = 0;
			gridBagConstraints23.gridx = 2;
			jLabel4 = new JLabel();
			jLabel4.setFont(new Font("Dialog", Font.BOLD, 16));
			jLabel4.setText("Easy and Secure Online Purchase");
			GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
			gridBagConstraints22.gridx = 1;
			gridBagConstraints22.gridwidth = 2;
			gridBagConstraints22.weighty = 0.0;
			gridBagConstraints22.anchor = GridBagConstraints.SOUTH;
			gridBagConstraints22.insets = new Insets(5, 0, 0, 0);
			gridBagConstraints22.gridy = 7;
			jLabel2 = new JLabel();
			jLabel2.setText("Email us at help@vendor.example for questions.");
			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.gridx = 2;
			gridBagConstraints21.gridwidth = 1;
			gridBagConstraints21.insets = new Insets(3, 0, 5, 0);
			gridBagConstraints21.gridy = 4;
			GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
			gridBagConstraints20.gridx = 1;
			gridBagConstraints20.insets = new Insets(3, 0, 5, 5);
			gridBagConstraints20.gridy = 4;
			jLabel3 = new JLabel();
			jLabel3.setBorder(BorderFactory.createLineBorder(SystemColor.controlShadow, 1));
			jLabel3.setText("");
			// The icon is looked up by an absolute classpath path, so the image has to be packaged
			// alongside the classes.
			jLabel3.setIcon(new ImageIcon(getClass().getResource(
					"/soltevan/calculator/icons/lock.jpg")));
			GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
			gridBagConstraints19.insets = new Insets(0, 0, 5, 0);
			gridBagConstraints19.gridx = 2;
			gridBagConstraints19.gridwidth = 1;
			gridBagConstraints19.weightx = 0.0;
			gridBagConstraints19.anchor = GridBagConstraints.SOUTH;
			gridBagConstraints19.gridy = 2;
			jLabel1 = new JLabel();
			jLabel1.setFont(new Font("Dialog", Font.BOLD, 16));
			jLabel1.setText("Professional Edition");
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.insets = new Insets(0, 0, 5, 5);
			gridBagConstraints10.gridx = 1;
			gridBagConstraints10.weightx = 0.0;
			gridBagConstraints10.weighty = 0.0;
			gridBagConstraints10.anchor = GridBagConstraints.SOUTH;
			gridBagConstraints10.gridy = 2;
			jLabel = new JLabel();
			jLabel.setText("Standard Edition");
			jLabel.setFont(new Font("Dialog", Font.BOLD, 16));
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5,
					5));
			jContentPane.add(jLabel, gridBagConstraints10);
			jContentPane.add(jLabel1, gridBagConstraints19);
			jContentPane.add(getBuySEButton(), gridBagConstraints20);
			jContentPane.add(getBuyProButton(), gridBagConstraints21);
			jContentPane.add(jLabel2, gridBagConstraints22);
			// jTextArea11 holds the Professional text and sits under the Professional title in
			// column 2; jTextArea1 holds the Standard text in column 1.
			jContentPane.add(getJTextArea11(), gridBagConstraints23);
			jContentPane.add(getJTextArea1(), gridBagConstraints24);
			jContentPane.add(getJPanel(), gridBagConstraints25);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jTextArea
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getJTextArea() {
		if (jTextArea == null) {
			jTextArea = new JTextArea();
			jTextArea
					.setText("This program is available in two editions: Standard & Professional\r\n\r\nWhich version would you like to purchase?");
			jTextArea.setOpaque(false);
			jTextArea.setEnabled(true);
			jTextArea.setEditable(false);
			jTextArea.setWrapStyleWord(true);
			jTextArea.setLineWrap(true);
			// A null cursor makes the area use its parent's cursor rather than a text cursor, and
			// setFocusable(false) keeps it out of focus traversal, so the read-only text behaves
			// like a label.
			jTextArea.setCursor(null);
			jTextArea.setFocusable(false);
		}
		return jTextArea;
	}

	/**
	 * This method initializes buySEButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getBuySEButton() {
		if (buySEButton == null) {
			buySEButton = new JButton();
			buySEButton.setText("Buy Standard Edition");
			// Copies the Professional button's 200x26 preferred size and its minimum size, so both
			// buy buttons match; getBuyProButton creates that button first if needed.
			buySEButton.setPreferredSize(getBuyProButton()
					.getPreferredSize());
			buySEButton.setMinimumSize(getBuyProButton().getMinimumSize());
			buySEButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// License.purchaseApp is called with false here and with true from the
					// Professional button. The dialog hides once the call returns.
					License.purchaseApp(false);
					setVisible(false);
				}
			});
		}
		return buySEButton;
	}

	/**
	 * This method initializes buyProButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getBuyProButton() {
		if (buyProButton == null) {
			buyProButton = new JButton();
			buyProButton.setText("Buy Professional Edition");
			buyProButton.setPreferredSize(new Dimension(200, 26));
			buyProButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					License.purchaseApp(true);
					setVisible(false);
				}
			});
		}
		return buyProButton;
	}

	/**
	 * This method initializes jTextArea1
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getJTextArea1() {
		if (jTextArea1 == null) {
			jTextArea1 = new JTextArea();
			jTextArea1.setCursor(null);
			jTextArea1.setOpaque(false);
			// infoStandard is read once, when this area is created; later init calls do not reach
			// it.
			jTextArea1.setText(infoStandard);
			jTextArea1.setEditable(false);
			jTextArea1.setLineWrap(true);
			jTextArea1.setWrapStyleWord(true);
			jTextArea1.setPreferredSize(new Dimension(500, 48));
			jTextArea1.setBorder(BorderFactory
					.createEtchedBorder(EtchedBorder.RAISED));
			jTextArea1.setMinimumSize(new Dimension(200, 80));
			jTextArea1.setEnabled(true);
		}
		return jTextArea1;
	}

	/**
	 * This method initializes jTextArea11
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getJTextArea11() {
		if (jTextArea11 == null) {
			jTextArea11 = new JTextArea();
			jTextArea11.setCursor(null);
			jTextArea11.setBorder(BorderFactory
					.createEtchedBorder(EtchedBorder.RAISED));
			jTextArea11.setOpaque(false);
			// infoProfessional is likewise read only once, at creation.
			jTextArea11.setText(infoProfessional);
			jTextArea11.setEditable(false);
			jTextArea11.setLineWrap(true);
			jTextArea11.setWrapStyleWord(true);
			jTextArea11.setPreferredSize(new Dimension(500, 48));
			jTextArea11.setMinimumSize(new Dimension(200, 52));
			jTextArea11.setEnabled(true);
		}
		return jTextArea11;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			// Header panel: the bold heading spans columns 0-1 of row 0, the intro text sits in
			// column 1 of row 1 and takes the spare width, and the lock icon sits in column 2
			// across both rows. It relies on jLabel4 and jLabel3 already existing, which holds
			// because getJContentPane creates them before calling this method.
			GridBagConstraints gridBagConstraints210 = new GridBagConstraints();
			gridBagConstraints210.gridheight = 2;
			gridBagConstraints210.gridy = 0;
			gridBagConstraints210.gridx = 2;
			GridBagConstraints gridBagConstraints110 = new GridBagConstraints();
			gridBagConstraints110.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints110.gridx = 1;
			gridBagConstraints110.gridy = 1;
			gridBagConstraints110.weightx = 1.0D;
			gridBagConstraints110.gridwidth = 1;
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints13.gridx = 0;
			gridBagConstraints13.gridy = 0;
			gridBagConstraints13.gridwidth = 2;
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			jPanel.add(jLabel4, gridBagConstraints13);
			jPanel.add(getJTextArea(), gridBagConstraints110);
			jPanel.add(jLabel3, gridBagConstraints210);
		}
		return jPanel;
	}

	/**
	 * Hides the shared dialog if it exists. It never creates one, so it does nothing before
	 * getInstance has run.
	 */
	public static void hideIfVisible() {
		if (instance!=null)
			instance.setVisible(false);
	}

}
