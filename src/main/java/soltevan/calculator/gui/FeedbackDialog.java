/*
 * Modal dialog that collects a free-text answer and an optional email address, then posts them to
 * a feedback server as a URL-encoded form. submit checks the answer and starts one thread that
 * advances the progress bar. It then starts a second thread that calls submitForm and reports the
 * result back through SwingUtilities.invokeLater. A reply counts as success only if it contains a
 * fixed marker; any other reply is shown as an error. On success, Config records that feedback was
 * given, and the dialog closes after one second.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class FeedbackDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * Passed through License.serverURL before use, so the address actually posted to is whatever
	 * that call returns.
	 */
	public static final String FORMMAIL_URL = "http://www.calc-feedback.example/scripts/formmail/formmail.asp";
	private final JPanel contentPanel = new JPanel();
	private JTextField emailTextField;
	private JTextArea errorLogTextArea;
	private JTextArea commentsTextArea;
	private JProgressBar progressBar;
	private JButton okButton;
	/**
	 * HTML tags are stripped from this text when it is copied into the mail body.
	 */
	private final String question = "<html>Could you do everything you needed with " + License.productName() + "?<br>If not, please tell us what you couldn't do:</html>";
	private final String appreciate = "<html>Your help in improving this software is much appreciated :)<br>Leave your email address if you would like a reply.</html>";

	/**
	 * Create the dialog.
	 */
	public FeedbackDialog()
	{
		// The dialog is modal and owned by the frame Util returns; closing it disposes it.
		super(Util.getDialogOwnerAsJFrame(), true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Feedback");
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		{
			contentPanel.add(new JLabel(question));

			commentsTextArea = new JTextArea(6, 2);
			commentsTextArea.setLineWrap(true);
			commentsTextArea.setWrapStyleWord(true);
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
			scrollPane.setViewportView(commentsTextArea);

			contentPanel.add(scrollPane);

			contentPanel.add(new JLabel(appreciate));

			emailTextField = new JTextField(Config.getInstance().getEmail());
			emailTextField.setAlignmentX(Component.LEFT_ALIGNMENT);
			contentPanel.add(emailTextField);

			progressBar = new JProgressBar();
			progressBar.setVisible(false);
			progressBar.setStringPainted(true);

			GridBagConstraints gbc_progressBar = new GridBagConstraints();
			gbc_progressBar.fill = GridBagConstraints.HORIZONTAL;
			gbc_progressBar.gridwidth = 2;
			gbc_progressBar.insets = new Insets(0, 0, 0, 5);
			gbc_progressBar.gridx = 0;
			gbc_progressBar.gridy = 3;
			contentPanel.add(progressBar, gbc_progressBar);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				okButton = new JButton("Send");
				okButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent arg0)
					{
						submit();
					}
				});
				buttonPane.add(okButton);
				// As the default button, Send is pressed by Enter.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Later");
				cancelButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						dispose();
					}
				});
				buttonPane.add(cancelButton);
			}
		}

		pack();
		setLocationRelativeTo(Util.getDialogOwner());
	}

	protected JTextArea getErrorLogTextArea()
	{
		return errorLogTextArea;
	}

	protected JTextField getEmailTextField()
	{
		return emailTextField;
	}

	protected JTextArea getCommentsTextArea()
	{
		return commentsTextArea;
	}

	protected JProgressBar getProgressBar()
	{
		return progressBar;
	}

	public void submit()
	{
		// The label is set before validation, but the bar stays hidden until the answer passes.
		getProgressBar().setString("Sending Error Log...");

		String comment = getCommentsTextArea().getText().trim();

		// An answer that is blank after trimming shows a message and leaves the dialog open for
		// editing.
		if(comment.isEmpty())
		{
			JOptionPane.showMessageDialog(FeedbackDialog.this, "Your answer cannot be empty!");
			okButton.setEnabled(true);
			return;
		}

		okButton.setEnabled(false);
		progressBar.setVisible(true);

		// Adds 1 to the bar every 100 ms until stopped or the value reaches 95. From 0 this takes
		// about 9.5 seconds; the last step to 100 is left for success.
		class ProgressThread extends Thread
		{
			/**
			 * Volatile so that a write from the sending thread is seen by this loop.
			 */
			volatile boolean stop;

			public void run()
			{
				while(!stop && getProgressBar().getValue() < 95)
				{
					SwingUtilities.invokeLater(() -> getProgressBar().setValue(getProgressBar().getValue() + 1));

					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}

				}
			}
		}

		final ProgressThread progressThread = new ProgressThread();
		progressThread.start();

		Map<String, String> data = new HashMap<String, String>();
		String email = getEmailTextField().getText().trim();
		// The email field is sent only when the address is non-empty.
		if(!email.isEmpty())
			data.put("email", email);
		data.put("subject", License.productName() + " Feedback");
		// The body adds the user ID, usage counts and the plain question text after the answer.
		String body = comment + "\n\nUSER_ID:\t" + Config.getInstance().getUserID();
		body += "\nUsed Days:\t" + Config.getInstance().getUsedDays();
		body += "\nUsed Total:\t" + Config.getInstance().getUsedTotal();
		// The pattern removes everything from each "<" to the next ">", which leaves only the
		// question text.
		body += "\nQuestion:\n" + question.replaceAll("\\<[^>]*>", "");
		data.put("body", body);

		// The network call runs off the event thread so the dialog stays responsive; the UI is
		// changed only inside invokeLater.
		new Thread()
		{
			public void run()
			{
				try
				{
					String reply = submitForm(License.serverURL(FORMMAIL_URL), data);

					// The marker may appear anywhere in the trimmed reply.
					if(reply.indexOf("soltevan success.") == -1)
					{
						progressThread.stop = true;

						// An HTML reply means the server could not be reached
						if(reply.startsWith("<html"))
							reply = "Could not establish internet connection to server!";
						final String error = reply;

						// the dialog and the bar are changed on the event thread
						SwingUtilities.invokeLater(() -> {
							getProgressBar().setString("Failed!");
							JOptionPane.showMessageDialog(FeedbackDialog.this, "The following error occured when sending log:\n\n" + error + "\n\nPlease email this problem to support@calc-feedback.example", "Error", JOptionPane.ERROR_MESSAGE);

							getProgressBar().setString("");
							getProgressBar().setValue(0);
							okButton.setEnabled(true);
						});
					}
					else
					{
						Config.getInstance().setFeedbackGiven();

						SwingUtilities.invokeLater(() -> {
							getProgressBar().setValue(100);
							getProgressBar().setString("Successfull");
						});

						try
						{
							// The one-second pause lets the user see the full bar before the
							// dialog closes.
							Thread.sleep(1000);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						SwingUtilities.invokeLater(() -> FeedbackDialog.this.dispose());
					}

				}
				catch(Exception e)
				{
					// Any exception, such as an I/O failure in submitForm, stops the bar, shows
					// the error and enables Send again.
					e.printStackTrace();
					progressThread.stop = true;

					SwingUtilities.invokeLater(() -> {
						JOptionPane.showMessageDialog(FeedbackDialog.this, "The following error occured when sending log:\n\n" + e.toString() + "\n\nPlease email this problem to support@calc-feedback.example", "Error", JOptionPane.ERROR_MESSAGE);

						getProgressBar().setString("");
						getProgressBar().setValue(0);
						okButton.setEnabled(true);
					});
				}
			}
		}.start();
	}

	/**
	 * Posts the pairs as key=value joined by "&", with values UTF-8 URL-encoded and keys sent as
	 * they are. The order follows HashMap iteration, not insertion. Example: subject "A B" becomes
	 * "subject=A+B".
	 */
	public String submitForm(String urlString, Map<String, String> vars) throws Exception
	{

		HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setDoInput(true);

		DataOutputStream out = new DataOutputStream(connection.getOutputStream());

		String str = "";
		int i = 0;
		for(Object key : vars.keySet())
		{
			if(i != 0)
			{
				str += "&";
			}
			str += key + "=" + URLEncoder.encode(vars.get(key), "UTF-8");
			i++;
		}

		// writeBytes keeps only the low byte of each char; the encoded form is plain ASCII, so
		// nothing is lost.
		out.writeBytes(str);

		out.flush();
		out.close();

		// For an HTTP error status, getInputStream throws an IOException, which the catch in
		// submit handles.
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

		String line = "";
		String result = "";
		while((line = in.readLine()) != null)
		{
			// Reply lines are joined with no separator, then the whole reply is trimmed.
			result += line;
		}
		in.close();

		System.out.println("Error Log Server Reply: " + result.trim());

		return result.trim();
	}

}
