/*
 * Modal notice shown after a report file is written, telling the user where to upload it; a click
 * on its text opens the first link in that text in the system browser. The constructor replaces
 * the HTML set in initComponents with the bundle text, so the link that opens is the one the
 * bundle message contains.
 */
package se.pelrabex.mt.support;

import galvovan.language.Babel;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ReportSavedDialog extends JDialog {

	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	/**
	 * Captures the quoted value of the first href attribute; if the text has no href, a click does
	 * nothing.
	 */
	private static final Pattern hrefPattern = Pattern.compile("href=\"([^\"]*)\"");

	public ReportSavedDialog(final Window frame, final boolean modal) {
        super(frame);

        setModal(true);

		initComponents();
		
		jLabel1.setText(langBundle.getString("se.pelrabex.mt.support.reportSaved"));
		jLabel1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		jLabel1.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(final MouseEvent e) {
				final Matcher m = hrefPattern.matcher(jLabel1.getText());
				if (m.find())
				{
					try {
						// Any failure, such as a malformed link or a platform without desktop
						// browsing, is only logged and the dialog stays open.
						Desktop.getDesktop().browse(new URL(m.group(1)).toURI());
					} catch (final Exception ex) {
						Logger.getLogger(ReportSavedDialog.class.getName()).log(Level.SEVERE, "Failed to open link", ex);
					}
				}
			}
		});
	}

	private void initComponents() {

		jButton1 = new javax.swing.JButton();
		jLabel1 = new JLabel();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Report created");

		jButton1.setText("OK");
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		jLabel1.setText("<html>The report is now saved as a file. Please go to <a href=\"http://www.support.example/error-report\">http://www.support.example/error-report</a> and upload the file.</html>");
		jLabel1.setVerticalAlignment(SwingConstants.TOP);

		final javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The label's preferred width of 500 makes the HTML text wrap onto several lines, and
		// equal flexible gaps on both sides centre the OK button.
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addGap(0, 0, Short.MAX_VALUE)
										.addComponent(jButton1)
										.addGap(0, 0, Short.MAX_VALUE))
										.addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE))
										.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 24, Short.MAX_VALUE)
						.addComponent(jButton1)
						.addContainerGap())
				);

		pack();
	}

	/**
	 * Only hides the dialog, which ends the modal wait in the caller's setVisible(true).
	 */
	private void jButton1ActionPerformed(final java.awt.event.ActionEvent evt) {
		setVisible(false);
	}

	private javax.swing.JButton jButton1;
	private JLabel jLabel1;

}
