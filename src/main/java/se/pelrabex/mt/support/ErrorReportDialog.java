/*
 * Modal Swing form that collects a problem description, how often and how badly the problem
 * occurs, and contact details, then either uploads the result or writes it to a file the user
 * picks. Both paths copy the form into an ErrorReportDetails through createReport and hand it to a
 * SwingWorker that builds a SupportPackage off the event thread. Each worker's done method runs
 * back on the event thread, where get() either returns or rethrows the background failure, which
 * is then logged and shown in a message box. Saving closes the form before the file is written,
 * while sending keeps it open and locked until the upload ends.
 */
package se.pelrabex.mt.support;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.ui.buttons.UILoadButton;

public class ErrorReportDialog extends JDialog {
	
	/**
	 * Resolved once when the class loads; every visible string below, including the combo box
	 * choices, is looked up by key in this bundle, so a missing key makes construction fail with a
	 * MissingResourceException.
	 */
	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	
	/**
	 * Static, so the last directory saved into is shared by every dialog opened in this run; it
	 * starts null, which opens the first file chooser in the user's default directory.
	 */
	private static File previousLocation;
	
	private final Activation activation;
	/**
	 * Null when the two-argument constructor is used, and passed into the report as it is.
	 */
	private final Throwable throwable;

	/**
	 * The widgets must exist before they can be prefilled, so initComponents runs first; with an
	 * activation the name field gets first and last name joined by one space, and without one the
	 * contact fields stay empty.
	 */
	public ErrorReportDialog(final Frame parent, final Activation activation, final Throwable throwable) {
		super(parent, true);
		this.activation = activation;
		this.throwable = throwable; 

		initComponents();
		
		if(activation != null) {
			nameTextField.setText(activation.getFirstName() + " " + activation.getLastName());
			phoneTextField.setText(activation.getPhone());
			emailTextField.setText(activation.getEmail());
		}
		
		// Both choice lists start with an empty string, which DefaultComboBoxModel selects as the
		// first element added, so an unanswered question reaches the report as an empty string
		// rather than null.
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		model.addElement("");
		model.addElement(langBundle.getString("se.pelrabex.mt.support.gui.occurance.first"));
		model.addElement(langBundle.getString("se.pelrabex.mt.support.gui.occurance.occasionally"));
		model.addElement(langBundle.getString("se.pelrabex.mt.support.gui.occurance.often"));
		occuringComboBox.setModel(model);

		model = new DefaultComboBoxModel();
		model.addElement("");
		model.addElement(langBundle.getString("se.pelrabex.mt.support.gui.critical.minor"));
		model.addElement(langBundle.getString("se.pelrabex.mt.support.gui.critical.workaround"));
		model.addElement(langBundle.getString("se.pelrabex.mt.support.gui.critical.blocker"));
		criticalComboBox.setModel(model);
	}

	public ErrorReportDialog(final Frame parent, final Activation activation) {
		this(parent, activation, null);
	}
	
	/**
	 * Reads every field at the moment of the call, so it runs on the event thread before a worker
	 * starts; the casts hold because both combo models contain only strings.
	 */
	private ErrorReportDetails createReport() {
		return new ErrorReportDetails(activation, throwable, descriptionTextArea.getText(), (String)occuringComboBox.getSelectedItem(), (String)criticalComboBox.getSelectedItem()
				, contactMeCheckBox.isSelected(), nameTextField.getText(), phoneTextField.getText(), emailTextField.getText());
	}
	
	/**
	 * The send button is left out of this list; sendButtonActionPerformed toggles its loading flag
	 * instead.
	 */
	private void setGUIEnabled(final boolean enable) {
		descriptionTextArea.setEnabled(enable);
		occuringComboBox.setEnabled(enable);
		criticalComboBox.setEnabled(enable);
		contactMeCheckBox.setEnabled(enable);
		nameTextField.setEnabled(enable);
		phoneTextField.setEnabled(enable);
		emailTextField.setEnabled(enable);
		cancelButton.setEnabled(enable);
		saveButton.setEnabled(enable);
	}
	
	/**
	 * Unchecked because the combo boxes use the raw JComboBox type.
	 */
	@SuppressWarnings("unchecked")
    private void initComponents() {
		sendButton = new UILoadButton();
		saveButton = new JButton();
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jScrollPane1 = new JScrollPane();
		descriptionTextArea = new JTextArea();
		occuringComboBox = new JComboBox();
		criticalComboBox = new JComboBox();
		jPanel1 = new JPanel();
		jLabel4 = new JLabel();
		nameTextField = new JTextField();
		jLabel5 = new JLabel();
		phoneTextField = new JTextField();
		jLabel6 = new JLabel();
		emailTextField = new JTextField();
		contactMeCheckBox = new JCheckBox();
		cancelButton = new JButton();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Error report");

		sendButton.setText(langBundle.getString("se.pelrabex.mt.support.gui.sendReport"));
		sendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				sendButtonActionPerformed(evt);
			}
		});

		saveButton.setText(langBundle.getString("se.pelrabex.mt.support.gui.saveReport"));
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveButtonActionPerformed(evt);
			}
		});

		jLabel1.setText(langBundle.getString("se.pelrabex.mt.support.gui.describeProblem"));

		jLabel2.setText(langBundle.getString("se.pelrabex.mt.support.gui.howOften"));

		jLabel3.setText(langBundle.getString("se.pelrabex.mt.support.gui.howCritical"));

		descriptionTextArea.setLineWrap(true);
		descriptionTextArea.setRows(5);
		descriptionTextArea.setWrapStyleWord(true);
		jScrollPane1.setViewportView(descriptionTextArea);

		jPanel1.setBorder(BorderFactory.createTitledBorder(langBundle.getString("se.pelrabex.mt.support.gui.contentInfoHeading")));

		jLabel4.setText(langBundle.getString("se.pelrabex.mt.support.gui.name"));

		jLabel5.setText(langBundle.getString("se.pelrabex.mt.support.gui.phone"));

		jLabel6.setText(langBundle.getString("se.pelrabex.mt.support.gui.email"));

		contactMeCheckBox.setText(langBundle.getString("se.pelrabex.mt.support.gui.assistance"));
		contactMeCheckBox.setBorder(null);

		// Horizontally a label column sits beside a field column, with the check box spanning
		// both; vertically the check box comes first, then one baseline-aligned row per label and
		// field.
		final GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
												.addComponent(jLabel4)
												.addComponent(jLabel5)
												.addComponent(jLabel6))
												.addPreferredGap(ComponentPlacement.RELATED)
												.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
														.addComponent(nameTextField)
														.addComponent(phoneTextField)
														.addComponent(emailTextField)))
														.addComponent(contactMeCheckBox))
														.addContainerGap())
				);
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(contactMeCheckBox)
						.addGap(18, 18, 18)
						.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
								.addComponent(jLabel4)
								.addComponent(nameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
										.addComponent(jLabel5)
										.addComponent(phoneTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
										.addGap(9, 9, 9)
										.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
												.addComponent(emailTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addComponent(jLabel6))
												.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);

		cancelButton.setText(langBundle.getString("se.pelrabex.mt.support.gui.cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		final GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The contact panel and description area stretch to the full width; the question labels
		// and combo boxes form a non-resizable column sized from the occurrence box's preferred
		// 150 pixels and pushed left by a flexible gap; cancel sits left and save and send right
		// of a stretchable gap.
		layout.setHorizontalGroup(
				layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(Alignment.LEADING)
								.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(Alignment.TRAILING, layout.createSequentialGroup()
										.addComponent(cancelButton)
										.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(saveButton)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(sendButton, GroupLayout.PREFERRED_SIZE, 118, GroupLayout.PREFERRED_SIZE))
										.addGroup(layout.createSequentialGroup()
												.addGroup(layout.createParallelGroup(Alignment.LEADING, false)
														.addComponent(jLabel1)
														.addComponent(jLabel2)
														.addComponent(jLabel3)
														.addComponent(occuringComboBox, 0, 150, Short.MAX_VALUE)
														.addComponent(criticalComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
														.addGap(0, 0, Short.MAX_VALUE))
														.addComponent(jScrollPane1))
														.addContainerGap())
														);

		// Gives the three buttons one common width, the largest preferred width among them, which
		// is at least the 118 pixels set for the send button.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, saveButton, sendButton});

		// Fields stack at their preferred heights and the flexible gap above the button row
		// absorbs extra height, keeping the buttons at the bottom.
		layout.setVerticalGroup(
				layout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jLabel1)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(jLabel2)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(occuringComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(jLabel3)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(criticalComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(layout.createParallelGroup(Alignment.BASELINE)
								.addComponent(sendButton)
								.addComponent(saveButton)
								.addComponent(cancelButton))
								.addContainerGap())
				);

		pack();
	}
	
	/**
	 * Writes the package to the chosen file off the event thread and returns that file; the caller
	 * only checks for failure and ignores the value.
	 */
	private class SaveWorker extends SwingWorker<File, Void>
	{
		private final ErrorReportDetails report;
		private final File target;
		
		public SaveWorker(final ErrorReportDetails report, final File target)
		{
			this.report = report;
			this.target = target;
		}

		@Override
		protected File doInBackground() throws Exception {
			final SupportPackage pkg = new SupportPackage(report);
			pkg.saveReport(target);
			return target;
		}
	}

	private void saveButtonActionPerformed(ActionEvent evt) {
		
		// The suggested file name is relative, so it lands in whatever directory the chooser
		// shows.
		final JFileChooser chooser = new JFileChooser(previousLocation);
		chooser.setSelectedFile(new File("error-report.support"));
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			// Remembered only on approval, so cancelling the chooser keeps the previous directory.
			previousLocation = chooser.getSelectedFile().getParentFile();
			// The form is hidden and disposed before the report is read; component values stay
			// readable after dispose, so createReport still sees what the user typed.
			setVisible(false);
			dispose();
			
			final ErrorReportDetails report = createReport();
			new SaveWorker(report, chooser.getSelectedFile()) {
				@Override
				protected void done() {
					super.done();
					// get() returns on success, wraps a write failure in ExecutionException, and
					// throws CancellationException if the worker was cancelled, which is ignored
					// here.
					try
					{
						get();
						final ReportSavedDialog dialog = new ReportSavedDialog(ErrorReportDialog.this, true);
						dialog.setLocationRelativeTo(ErrorReportDialog.this);
						dialog.setVisible(true);
					}
					catch (ExecutionException | InterruptedException th)
					{
						Logger.getLogger(ErrorReportDialog.class.getName()).log(Level.SEVERE, "Failed to create support package", th);
						JOptionPane.showMessageDialog(ErrorReportDialog.this, 
								langBundle.getString("se.pelrabex.mt.support.failedToSave") + th.getMessage(),
								"Error",
								JOptionPane.ERROR_MESSAGE
								);
					}
					catch (final CancellationException th)
					{}
				}
			}.execute();
		}
	}

	/**
	 * Only hides the dialog; for a modal dialog this returns control to the caller of
	 * setVisible(true).
	 */
	private void cancelButtonActionPerformed(ActionEvent evt) {
		setVisible(false);
	}

	private class SendReportWorker extends SwingWorker<Void, Void>
	{
		private final ErrorReportDetails report;
		public SendReportWorker(final ErrorReportDetails report)
		{
			this.report = report;
		}
		
		@Override
		protected Void doInBackground() throws Exception {
			final SupportPackage pkg = new SupportPackage(report);
			pkg.sendReport();
			return null;
		}
		
	}
	
	/**
	 * The form is locked and the send button set loading before the worker starts, so the fields
	 * cannot change while the upload runs.
	 */
	private void sendButtonActionPerformed(ActionEvent evt) {
		((UILoadButton)sendButton).setLoading(true);
		setGUIEnabled(false);
		
		final ErrorReportDetails report = createReport();
		new SendReportWorker(report)
		{
			@Override
			protected void done() {
				((UILoadButton)sendButton).setLoading(false);
				// Unlocked before the result is inspected, so after a failed upload the user can
				// edit and send again or save to a file instead.
				setGUIEnabled(true);
				
				try
				{
					get();
					// On success the user is told and the dialog closes; on failure it stays open
					// with its contents intact.
					JOptionPane.showMessageDialog(ErrorReportDialog.this, langBundle.getString("se.pelrabex.mt.support.reportUploaded"), 
							langBundle.getString("se.pelrabex.mt.support.reportCreated"), JOptionPane.INFORMATION_MESSAGE);
					setVisible(false);
					dispose();
				}
				catch (ExecutionException | InterruptedException th)
				{
					Logger.getLogger(ErrorReportDialog.class.getName()).log(Level.SEVERE, "Failed to send support package", th);
					JOptionPane.showMessageDialog(ErrorReportDialog.this, langBundle.getString("se.pelrabex.mt.support.failedToUpload"), "Error", JOptionPane.ERROR_MESSAGE);
				}
				catch (final CancellationException th)
				{}
			}
		}.execute();
	}

	private JButton sendButton;
	private JButton saveButton;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JScrollPane jScrollPane1;
	private JTextArea descriptionTextArea;
	private JComboBox occuringComboBox;
	private JComboBox criticalComboBox;
	private JPanel jPanel1;
	private JLabel jLabel4;
	private JTextField nameTextField;
	private JLabel jLabel5;
	private JTextField phoneTextField;
	private JLabel jLabel6;
	private JTextField emailTextField;
	private JCheckBox contactMeCheckBox;
	private JButton cancelButton;

}
