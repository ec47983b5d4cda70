/*
 * Asks the user for a new model title and applies it in the background once the dialog closes. The
 * constructor passes the shell frame, a localized dialog title and the model's current title to
 * the superclass. dispose() reads the entered value and, if it is non-null, starts a SwingWorker
 * that expands the header, skips locked models, and otherwise sets the title and saves. done()
 * runs on the event thread and turns the outcome into message boxes: a false result gives the
 * revision message, and the two store exceptions get localized errors from the overloaded
 * handleException methods.
 */
package se.pelrabex.mt.shell.widgets;

import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.mt.ui.dialog.UIInputDialog;

/**
 * Window to retrieve a new name for a model. Shows a message instead of
 * renaming if the model is revision locked.
 */
class RenameWidget extends UIInputDialog {
	private ResourceBundle langBundle;
	private MTModelHeader model;
		
	public RenameWidget(MTModelHeader model, ResourceBundle langBundle, JFrame shellFrame) {
		// The title key is looked up in the language bundle, and the model's current title becomes
		// the initial input value.
		super(shellFrame, langBundle.getString("Rename_Model"), model.getTitle(), false, 255);
		this.langBundle = langBundle;
		this.model = model;
		setLocationRelativeTo(shellFrame);
	}

	@Override
	public void dispose() {
		// The dialog is closed before its value is read; a null value means there is nothing to
		// apply, so no worker is started.
		super.dispose();
		final String value = getValue();
		if (value != null) {
			SwingWorker<Boolean, Void> renamer = new SwingWorker<Boolean, Void>() {

				@Override
				protected Boolean doInBackground() throws Exception {
					// Expanding and saving run off the event thread; a revision-locked model
					// returns false without its title being touched.
					MTModel expanded = model.expand();
					if (expanded.isRevisionLocked()) {
						return false;
					}
					expanded.setTitle(value);
					expanded.save();
					return true;
				}
				
				@Override
				protected void done() {
					try {
						// get() wraps any exception thrown in doInBackground in an
						// ExecutionException, and its cause picks the handler below.
						boolean status = get();
						if (!status) {
							// A false result means the model was revision locked, which is
							// reported as information rather than as an error.
							JOptionPane.showMessageDialog(RenameWidget.this, langBundle.getString("RevisionException.messageBody"), langBundle.getString("RevisionException.messageTitle"), JOptionPane.INFORMATION_MESSAGE);
						}
					} catch (ExecutionException ex) {
						if (ex.getCause() instanceof MTRemoteChangeException) {
							handleException((MTRemoteChangeException) ex.getCause());
						} else if (ex.getCause() instanceof MTRevisionException) {
							handleException((MTRevisionException) ex.getCause());
						} else {
							// Any other cause is rethrown unchecked on the event dispatch thread.
							throw new RuntimeException(ex);
						}
					} catch (InterruptedException ex) {
						throw new RuntimeException(ex);
					}
				}
			};
			renamer.execute();
		}
	}
	
	/**
	 * Chooses the title and message keys by the change-cause code and by whether the changed
	 * object is a model or a symbol. For the out-of-date and locked cases the object name fills
	 * the title, and the message also gets the user name followed by the full name in parentheses.
	 * Any other code falls back to the default texts, which take no arguments.
	 */
	private void handleException(final MTRemoteChangeException ex) {
		String errorTitle;
		String errorMessage;
		final String dataName = ex.getDataObjectName();
		// 0: out of date
		if (ex.getChangeCause() == 0) {
			if (ex.isModel()) {
				errorTitle = String.format(langBundle.getString("remote.change.exception.title.ood.model"), dataName); 
				errorMessage = String.format(langBundle.getString("remote.change.exception.message.ood.model"), dataName, ex.getUserName() + " (" + ex.getUserFullName() + ")"); 
			} else {
				errorTitle = String.format(langBundle.getString("remote.change.exception.title.ood.symbol"), dataName); 
				errorMessage = String.format(langBundle.getString("remote.change.exception.message.ood.symbol"), dataName, ex.getUserName() + " (" + ex.getUserFullName() + ")");				
			}
		// 1: locked
		} else if (ex.getChangeCause() == 1) {
			if (ex.isModel()) {
				errorTitle = String.format(langBundle.getString("remote.change.exception.title.locked.model"), dataName); 
				errorMessage = String.format(langBundle.getString("remote.change.exception.message.locked.model"), dataName, ex.getUserName() + " (" + ex.getUserFullName() + ")"); 
			} else {
				errorTitle = String.format(langBundle.getString("remote.change.exception.title.locked.symbol"), dataName); 
				errorMessage = String.format(langBundle.getString("remote.change.exception.message.locked.symbol"), dataName, ex.getUserName() + " (" + ex.getUserFullName() + ")"); 
			}
		} else {
			errorTitle = langBundle.getString("remote.change.exception.title.default");
			errorMessage = langBundle.getString("remote.change.exception.message.default");
		}
		
		JOptionPane.showMessageDialog(RenameWidget.this, errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Shows fixed localized texts; nothing from the exception itself appears in the message.
	 */
	private void handleException(MTRevisionException ex) {
		String errorMessage = langBundle.getString("RenameWidget.revisionLockedMessage");
		String errorTitle = langBundle.getString("RenameWidget.revisionLockedTitle");
		
		JOptionPane.showMessageDialog(RenameWidget.this, errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);
	}
}
