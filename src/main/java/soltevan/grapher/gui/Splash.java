package soltevan.grapher.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import soltevan.calculator.gui.SplashInterface;
import soltevan.calculator.util.License;

public class Splash extends JWindow implements SplashInterface {

    private static final long serialVersionUID = 1L;

    private javax.swing.JLabel imageLabel = null;

    private JPanel jContentPane = null;

    private JPanel jPanel = null;

    private JProgressBar progressBar = null;

    private JLabel versionLabel = null;

    private JLabel copyRightLabel = null;

    private JLabel editionLabel = null;

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static Splash instance;

    public static Splash getInstance() {
        if (instance == null) {
            instance = new Splash();

        }
        return instance;
    }

    /**
     * This is the default constructor
     */
    private Splash() {
        super();
        initialize();
        // initialize must run first because the centring uses the window size it sets. For a
        // 1920x1080 screen and a 400x243 window, integer division gives the position (760, 418).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        this.setLocation((screenSize.width - this.getWidth()) / 2,
                (screenSize.height - this.getHeight()) / 2);
        // The edition label stays hidden until initLicenseDisplay fills it in.
        editionLabel.setVisible(false);
    }

    public void initLicenseDisplay() {
        License.updateEditionLabel(editionLabel);
        versionLabel.setText(License.version().toString());
        copyRightLabel
                .setText("Copyright (c) 2007-2017 Acme Labs - Alex Sample");
        editionLabel.setVisible(true);
    }

    /**
     * This method initializes this
     */
    private void initialize() {
        // The fixed height leaves room for the image area above the progress bar.
        this.setSize(400, 243);
        this.setContentPane(getJContentPane());
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            // The image label is created before getJPanel is called below, because getJPanel adds
            // this same label to its panel.
            this.imageLabel = new javax.swing.JLabel();
            this.imageLabel.setBounds(new java.awt.Rectangle(0, 0, 400, 224));
            this.imageLabel
                    .setIcon(new javax.swing.ImageIcon(
                            getClass()
                                    .getResource("/soltevan/grapher/icons/front.png")));
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getJPanel(), BorderLayout.CENTER);
            jContentPane.add(getProgressBar(), BorderLayout.SOUTH);
        }
        return jContentPane;
    }

    /**
     * This method initializes jPanel
     * 
     * @return JPanel
     */
    private JPanel getJPanel() {
        if (jPanel == null) {
            editionLabel = new JLabel();
            editionLabel.setBounds(new Rectangle(3, 121, 395, 16));
            editionLabel.setForeground(new Color(0, 102, 0));
            editionLabel.setHorizontalAlignment(SwingConstants.CENTER);
            editionLabel.setText("Standard Edition");
            editionLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            editionLabel.setVisible(false);
            copyRightLabel = new JLabel();
            copyRightLabel.setBounds(new Rectangle(6, 204, 386, 17));
            copyRightLabel.setForeground(Color.cyan);
            copyRightLabel.setHorizontalAlignment(SwingConstants.CENTER);
            copyRightLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
            copyRightLabel
                    .setText("Copyright (c) 2009 Acme Labs - Alex Sample");
            versionLabel = new JLabel();
            versionLabel.setBounds(new Rectangle(4, 180, 391, 24));
            versionLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
            versionLabel.setForeground(Color.magenta);
            versionLabel.setText("3.1");
            jPanel = new JPanel();
            // With a null layout, every label is placed by its explicit setBounds rectangle.
            jPanel.setLayout(null);
            // The labels are added before the image. Swing paints children with lower indexes on
            // top, so the text appears over the picture.
            jPanel.add(editionLabel, null);
            jPanel.add(versionLabel, null);
            jPanel.add(copyRightLabel, null);
            jPanel.add(this.imageLabel, null);
        }
        return jPanel;
    }

    /**
     * This method initializes progressBar
     * 
     * @return JProgressBar
     */
    private JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JProgressBar();
            progressBar.setValue(0);
            progressBar.setStringPainted(true);
        }
        return progressBar;
    }

    @Override
    public void progress(String state) {
        // Each call adds 20 to the bar's default 0 to 100 range, so five calls fill it and later
        // calls leave it at the maximum.
        progressBar.setValue(progressBar.getValue() + 20);
        progressBar.setString(state);
    }

}
