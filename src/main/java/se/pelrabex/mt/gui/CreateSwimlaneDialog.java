/*
 * Modal dialog that collects swimlane settings for a new model: a map from symbol type to symbol
 * type to edge type, edited in a SwimlanesPanel. The constructor builds the layout, sets the
 * title, centers the dialog on the main frame, stores the given title as the model name and then
 * adds the panel. After the dialog closes, isOk tells whether OK was pressed. getSettings returns
 * the map read from the panel on OK and null after Cancel. getModelName always returns the
 * constructor argument, since nothing in the dialog edits it.
 */
package se.pelrabex.mt.gui;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.ResourceBundle;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.ui.dialog.UIDialog;

public class CreateSwimlaneDialog extends UIDialog {

	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	
	/**
	 * Set only from the constructor's title argument; the dialog has no field for changing it.
	 */
	private String modelName;
	private boolean ok = false;
	private SwimlanesPanel swimlanePanel;
	/**
	 * Holds the panel's map from setup until the dialog closes, then the map reread on OK or null
	 * on Cancel.
	 */
	private Map<SymbolType, Map<SymbolType, EdgeType>> swimlaneSettings;

	public CreateSwimlaneDialog(java.awt.Frame parent, boolean modal, String title) {
		super(parent, modal);
		initComponents();
		setTitle(langBundle.getString("Create_Swimlane_model"));
		setLocationRelativeTo(Application.getMainFrame());
		modelName = title;
		// Runs before the panel exists; it does not depend on the settings and always enables OK.
		checkOkStatus();
		setupSwimlanePanel();
	}

	public boolean isOk() {
		return ok;
	}

	public String getModelName() {
		return modelName;
	}

	public Map<SymbolType, Map<SymbolType, EdgeType>> getSettings() {
		return swimlaneSettings;
	}

	// set up the swimlane panel
	private void setupSwimlanePanel() {
		swimlanePanel = new SwimlanesPanel();
		// Reads the panel's settings right away, so getSettings is non-null while the dialog is
		// open.
		swimlaneSettings = swimlanePanel.getSwimlaneSettings();
		mainPanel.add(swimlanePanel, BorderLayout.CENTER);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Checks
	// //////////////////////////////////////////////////////////////////////////
	private void checkOkStatus() {
		// No condition is checked here, so OK is always enabled.
		boolean isOk = true;
		okButton.setEnabled(isOk);
	}

	private void initComponents() {
		mainPanel = new javax.swing.JPanel();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		// Closing the window disposes without touching ok or swimlaneSettings, so ok stays false
		// and getSettings still returns the panel's initial map rather than null.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		mainPanel.setLayout(new java.awt.BorderLayout());

		okButton.setText(langBundle.getString("Ok"));
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		cancelButton.setText(langBundle.getString("Cancel"));
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The leading gap grows with the width, pushing OK and Cancel to the right edge beneath
		// the main panel.
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
								layout.createSequentialGroup().addGap(0, 402, Short.MAX_VALUE).addComponent(okButton,
										javax.swing.GroupLayout.PREFERRED_SIZE, 75, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(
										javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 80,
										javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 568, Short.MAX_VALUE)) .addContainerGap()));

		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] { cancelButton, okButton });

		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				javax.swing.GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addContainerGap().addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE).addPreferredGap(
						javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
						layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(cancelButton) .addComponent(okButton)) .addContainerGap()));

		pack();
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Clearing the map lets callers tell Cancel apart from OK through getSettings alone.
		swimlaneSettings = null;
		dispose();
	}

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
		ok = true;
		// Rereads the panel so the returned map reflects the user's final edits.
		swimlaneSettings = swimlanePanel.getSwimlaneSettings();
		dispose();
	}

	// Variables declaration - do not modify
	private javax.swing.JButton cancelButton;
	private javax.swing.JPanel mainPanel;
	private javax.swing.JButton okButton;
	// End of variables declaration

}
