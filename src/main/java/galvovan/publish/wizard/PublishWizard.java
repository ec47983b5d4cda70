/*
 * Runs a multi-step publish dialog: the user picks a publish profile, then follows either an
 * upload branch (upload profile, an optional settings editor, then progress) or an Excel branch
 * (choose models, filter models, Excel panel). next() and previous() decide the route by comparing
 * currentPanel against each panel instance. setPanel() records the new current panel and sets the
 * button labels and enabled states for it. Slow steps (profile validation, connection test, model
 * calculation, publishing) run through SwingWorkers or callbacks, and setLoadingState locks
 * navigation meanwhile. publishProfile, the cached settings panel and the publishProperties map
 * carry state from one step to the next.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.UploadValidationMessage;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

public class PublishWizard extends UIDialog {

    /**
     * Localized strings, looked up by key for the title, button captions and error messages.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Panel shown in the scroll pane, compared by identity in next(), previous() and setPanel();
     * it is null only until the constructor's first next() call.
     */
    private JPanel currentPanel;
    private final ProfilesPanel profiles;
    private final UploadProfilesPanel uploadProfiles;
    /**
     * Null when the selected publish service supplies no settings editor; the wizard then skips
     * the settings step and Next reads "Publish".
     */
    private PublishSettingsPanel settingsPanel;
    /**
     * Service that built settingsPanel, used to decide whether the cached editor can be reused.
     */
    private se.pelrabex.extensions.publish.PublishService settingsService;
    private final ProgressPanel progress;
    /**
     * The same map is handed to the settings editor and later to publish(), so whatever the editor
     * stores reaches the publish run.
     */
    private final Map<String, Object> publishProperties = new HashMap<>();
    private final Shell shell;
    /**
     * Captured when leaving the profiles panel; its type selects the Excel branch, and editProfile
     * casts it to MutablePublishProfile.
     */
    private se.pelrabex.extensions.publish.PublishProfile publishProfile;
    private final ChooseModelsPanel chooseModelsPanel;
    private final FilterModelsPanel filterModelsPanel;
    private final ExcelPanel excelPanel;

    private final UIBarsLoadIcon ticker;

    public PublishWizard(Frame parent, Shell shell, boolean modal) {
        super(parent, modal);
        this.shell = shell;
        initComponents();

        ticker = new UIBarsLoadIcon(new Dimension(16, 16), 3);

        scrollPane.setBorder(null);

        setTitle(langBundle.getString("Publish_models"));
        btnCancel.setText(langBundle.getString("Close"));
        btnPrevious.setText(langBundle.getString("Previous"));
        btnNext.setText(langBundle.getString("Next"));

        profiles = new ProfilesPanel(this);
        uploadProfiles = new UploadProfilesPanel(this);
        progress = new ProgressPanel(this);
        chooseModelsPanel = new ChooseModelsPanel(this);
        filterModelsPanel = new FilterModelsPanel(this);
        excelPanel = new ExcelPanel(this);

        // With currentPanel still null, this shows the profiles panel; it must come after all
        // panels are constructed because setPanel compares against them.
        next();

        // The default close operation is DO_NOTHING_ON_CLOSE, so closing is routed through Cancel
        // and is ignored while Cancel is disabled, as it is during a publish run.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (btnCancel.isEnabled()) {
                    btnCancel.doClick();
                }
            }
        });

        // Enter activates Next on every step.
        getRootPane().setDefaultButton(btnNext);
    }

    public Shell getShell() {
        return shell;
    }

    /**
     * Focus moves to Next when it becomes enabled, so the user can continue with Enter or Space.
     */
    void setNextEnabled(boolean enabled) {
        btnNext.setEnabled(enabled);
        if (enabled) {
            btnNext.requestFocusInWindow();
        }
    }

    void setPreviousEnabled(boolean enabled) {
        btnPrevious.setEnabled(enabled);
    }

    /**
     * Locks the current panel and both navigation buttons while work runs, and shows the animated
     * ticker on Next. The icon is set as both the normal and the disabled icon because Next is
     * disabled while loading. Passing false clears the icon but does not re-enable the buttons, so
     * callers do that themselves.
     */
    void setLoadingState(boolean loading) {
        if (currentPanel != null) {
            currentPanel.setEnabled(!loading);
        }
        if (loading) {
            setNextEnabled(false);
            setPreviousEnabled(false);
            // The ticker is started only if it is not already running, which avoids restarting it
            // when loading is entered twice.
            if (!ticker.isRunning()) {
                ticker.start(new Component[]{btnNext});
            }
            btnNext.setDisabledIcon(ticker);
            btnNext.setIcon(ticker);
        } else {
            btnNext.setDisabledIcon(null);
            btnNext.setIcon(null);
            ticker.stop();
        }
    }

    /**
     * Backward route: from progress it returns to settings if a settings step exists, otherwise to
     * upload profiles. The Excel branch steps back excel, then filter, then choose models, then
     * profiles. Previous is disabled on the profiles panel, so that panel needs no branch.
     */
    private void previous() {
        if (currentPanel == progress) {
            if (settingsPanel != null) {
                setPanel(settingsPanel);
            } else {
                setPanel(uploadProfiles);
            }
        } else if (currentPanel == settingsPanel) {
            setPanel(uploadProfiles);
        } else if (currentPanel == uploadProfiles) {
            setPanel(profiles);
        } else if (currentPanel == chooseModelsPanel) {
            setPanel(profiles);
        } else if (currentPanel == filterModelsPanel) {
            setPanel(chooseModelsPanel);
        } else if (currentPanel == excelPanel) {
            setPanel(filterModelsPanel);
        }
    }

    /**
     * Forward route, keyed on the panel being left. Some steps switch panels right away, while
     * others start asynchronous work and switch panels in its completion callback.
     */
    private void next() {
        if (currentPanel == null) {
            setPanel(profiles);
        } else if (currentPanel == profiles) {
            nextUploadProfileIfValid();
        } else if (currentPanel == uploadProfiles) {
            setLoadingState(true);
            // The callback restores the buttons whatever the outcome. On success it goes to
            // settings if a settings editor exists, otherwise it goes straight to progress and
            // starts publishing. On failure it stays on this panel and shows a message.
            uploadProfiles.testConnection(success -> {
                setLoadingState(false);

                setNextEnabled(true);
                setPreviousEnabled(true);

                if (success) {
                    if (settingsPanel == null) {
                        setPanel(progress);
                        startPublish();
                    } else {
                        setPanel(settingsPanel);
                    }
                } else {
                    JOptionPane.showMessageDialog(this, langBundle.getString("PublishWizard.connectionFailed"));
                }
            });
        } else if (currentPanel == settingsPanel) {
            setPanel(progress);
            startPublish();
        } else if (currentPanel == progress) {
            // nothing to do
        } else if (currentPanel == chooseModelsPanel) {
            setLoadingState(true);
            // Once the models have been calculated, the callback unlocks navigation and moves to
            // the filter panel.
            chooseModelsPanel.calculateModels(new Runnable() {
                @Override
                public void run() {
                    setLoadingState(false);

                    setNextEnabled(true);
                    setPreviousEnabled(true);

                    setPanel(filterModelsPanel);

                }
            });
        } else if (currentPanel == filterModelsPanel) {
            // Filters are calculated from the chosen models and the preliminary start model. The
            // view switches to the Excel panel only for an Excel profile; for any other profile
            // the filter panel stays shown.
            filterModelsPanel.calculateFilters(chooseModelsPanel.getSelectedModels(), chooseModelsPanel.getPreliminaryStartModelID());
            if (publishProfile instanceof PublishExcelService.ExcelProfile) {
                setPanel(excelPanel);
            }
        } else if (currentPanel == excelPanel) {
            excelPanel.doNext(filterModelsPanel.getSelectedModels(), filterModelsPanel.getExcludedDescriptionTypes());
        }
    }

    /**
     * Excel profiles go straight to model selection with no validation. Any other profile is
     * checked by its service on a background thread, and only a valid profile moves on to upload
     * profiles.
     */
    private void nextUploadProfileIfValid() {
        publishProfile = profiles.getSelectedProfile();
        if (publishProfile instanceof PublishExcelService.ExcelProfile) {
            setPanel(chooseModelsPanel);
        } else {
            setLoadingState(true);
            new SwingWorker<Boolean, Void>() {
                // Collects the title, description and optional editor key that the service reports
                // during validation; done() reads them afterwards.
                private final InvalidProfileDialog invalidDialog = new InvalidProfileDialog();

                @Override
                protected Boolean doInBackground() throws Exception {
                    return profiles.getSelectedService().validateBeforePublish(publishProfile, invalidDialog);
                }

                @Override
                protected void done() {
                    try {
                        // get() returns the validation result, or throws ExecutionException if
                        // validateBeforePublish threw.
                        boolean valid = get();

                        setLoadingState(false);

                        if (valid) {
                            setPanel(uploadProfiles);
                        } else {
                            // Next is re-enabled so the user can retry, while Previous stays off
                            // because the profiles panel is the first step.
                            setNextEnabled(true);
                            setPreviousEnabled(false);

                            // A validation error tied to a profile editor key offers to open that
                            // editor; any other error is only shown as a message.
                            if (invalidDialog.isErrorInProfile()) {
                                if (invalidDialog.showEditProfileQuestionDialog()) {
                                    editProfile(invalidDialog.getKey());
                                }
                            } else {
                                invalidDialog.showMessage();
                            }
                        }
                    } catch (ExecutionException ex) {
                        // Navigation is restored first, then the underlying cause is rethrown
                        // unchecked.
                        setLoadingState(false);
                        setNextEnabled(true);
                        throw new RuntimeException(ex.getCause());
                    } catch (InterruptedException ex) {
                        Logger.getLogger(PublishWizard.class.getName()).log(Level.SEVERE, "interrupted");
                    }
                }

            }.execute();
        }
    }

    /**
     * Each branch does the setup that panel needs before the panel becomes the scroll pane's view.
     */
    private void setPanel(JPanel panel) {
        currentPanel = panel;
        if (panel == profiles) {
            profiles.setup();
            btnPrevious.setEnabled(false);
            btnNext.setEnabled(true);
            btnNext.setText(langBundle.getString("Next"));
        } else if (panel == uploadProfiles) {
            se.pelrabex.extensions.publish.PublishService service = profiles.getSelectedService();
            // The editor is rebuilt when none is cached or the selected service has changed. If
            // the service is unchanged and a panel exists, that panel is kept, which preserves its
            // contents when the user goes back and forth.
            if (settingsPanel == null || service != settingsService) {
                JComponent editor = service.getPublishSettingsEditor(profiles.getSelectedProfile(),
                        uploadProfiles.getSelectedProfile(), publishProperties);
                if (editor != null) {
                    settingsPanel = new PublishSettingsPanel(this, editor);
                    settingsService = service;
                } else {
                    settingsPanel = null;
                    settingsService = null;
                }
            }
            uploadProfiles.setup();
            btnPrevious.setEnabled(true);
            // When there is no settings step, the next click publishes at once, so the button
            // caption says so.
            btnNext.setText(langBundle.getString(settingsPanel == null ? "Publish" : "Next"));
        } else if (panel == settingsPanel) {
            btnPrevious.setEnabled(true);
            btnNext.setEnabled(true);
            btnNext.setText(langBundle.getString("Publish"));
            settingsPanel.setup();
        } else if (panel == progress) {
            // Previous is enabled here, but StartPublishWorker's constructor, which runs right
            // after in next(), disables all buttons again until publishing finishes.
            btnPrevious.setEnabled(true);
            progress.init();
        } else if (panel == chooseModelsPanel) {
            chooseModelsPanel.init();
        } else if (panel == filterModelsPanel) {
            filterModelsPanel.init();
        } else if (panel == excelPanel) {
            excelPanel.init();
        }
        scrollPane.setViewportView(panel);
    }

    private void startPublish() {
        new StartPublishWorker().execute();
    }

    /**
     * The cast requires the selected profile to be a MutablePublishProfile.
     */
    private void editProfile(PublishService.ProfileEditorKey key) {
        profiles.editProfile((MutablePublishProfile) publishProfile, key);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        btnCancel = new JButton();
        btnPrevious = new JButton();
        btnNext = new JButton();
        scrollPane = new JScrollPane();

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnPrevious.setText("Previous");
        btnPrevious.setEnabled(false);
        btnPrevious.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnPreviousActionPerformed(evt);
            }
        });

        btnNext.setText("Next");
        btnNext.setEnabled(false);
        btnNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(546, Short.MAX_VALUE)
                .addComponent(btnPrevious)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnNext)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCancel)
                .addContainerGap())
            .addComponent(scrollPane)
        );

        // Gives the three buttons the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnNext, btnPrevious});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 473, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnNext)
                    .addComponent(btnPrevious))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>                        

    /**
     * If a publish is running or finished, the progress panel is disposed before the dialog
     * itself.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {                                          
        if (currentPanel == progress) {
            progress.dispose();
        }
        dispose();
    }                                         

    private void btnNextActionPerformed(ActionEvent evt) {                                        
        next();
    }                                       

    private void btnPreviousActionPerformed(ActionEvent evt) {                                            
        previous();
    }                                           

    /**
     * Publishes in the background. The constructor runs where the worker is created and snapshots
     * the selected profiles and services, primes the progress panel and disables every button.
     * doInBackground checks the upload target, then publishes, and done() reports failures and
     * re-enables Cancel and Previous.
     */
    private class StartPublishWorker extends SwingWorker<Void, Object> {

        private UploadProfile uploadProfile;
        private UploadService uploadService;
        private se.pelrabex.extensions.publish.PublishProfile mtProfile;
        private se.pelrabex.extensions.publish.PublishService publishService;

        public StartPublishWorker() {
            this.mtProfile = profiles.getSelectedProfile();
            this.publishService = profiles.getSelectedService();
            this.uploadProfile = uploadProfiles.getSelectedProfile();
            this.uploadService = uploadProfiles.getSelectedService();

            progress.setUploadProfile(uploadProfile);
            progress.setPublishProfile(mtProfile);
            progress.start();
            btnCancel.setEnabled(false);
            // Cancel is relabeled Close, since once publishing starts it can only close the
            // dialog.
            btnCancel.setText(langBundle.getString("Close"));
            btnNext.setEnabled(false);
            btnPrevious.setEnabled(false);
        }

        @Override
        protected Void doInBackground() throws Exception {
            // The upload service may return a warning that depends on whether this profile always
            // overwrites. If it does, the user sees the warning and can stop before anything is
            // published.
            UploadValidationMessage validationMessage = uploadService.getValidationMessage(
            		publishService.isAlwaysOverwrite(mtProfile), uploadProfile);
            if (validationMessage != null) {
            	boolean canContinue = validationMessage.showMessage(PublishWizard.this);
            	if (!canContinue) {
            		// The progress panel is told the run was aborted, and publish() is skipped.
            		progress.aborted();
            		return null;
            	}
            }
            // Progress is passed as the reporting target, together with the properties the
            // settings editor filled in.
            publishService.publish(mtProfile, uploadProfile, progress, publishProperties);
            return null;
        }

        @Override
        protected void done() {
            // get() rethrows any failure from doInBackground wrapped in an ExecutionException.
            try {
                get();
            } catch (ExecutionException ex) {
                Throwable cause = ex.getCause();
                // Only an IOException two levels down, carrying exactly this message, takes this
                // path. It hides the wizard and shows a localized out-of-space error instead of
                // reporting to the progress panel.
                if (cause.getCause() instanceof IOException) {
                    IOException ioCause = (IOException) cause.getCause();
                    if ("There is not enough space on the disk".equals(ioCause.getMessage())) {
                        setVisible(false);
                        JOptionPane.showMessageDialog(rootPane, langBundle.getString("PublishWizard.noSpaceLeft"), "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                // Every other failure is reported in the progress panel.
                progress.exception(ex);
            } catch (Exception ex) {
                progress.exception(ex);
            } finally {
                // This runs on every path, including the early return above, so the user can
                // always close the dialog or go back afterwards.
                btnCancel.setEnabled(true);
                btnPrevious.setEnabled(true);
            }
        }

    }

    /**
     * Receives the validation feedback from PublishService.validateBeforePublish. The default
     * title and description apply when the service sets none, and a non-null key marks an error
     * that can be fixed in the profile editor.
     */
    private class InvalidProfileDialog implements se.pelrabex.extensions.publish.PublishService.InvalidMessage {

        private String title = "Invalid profile";
        private String description = "This profile is not valid";
        private se.pelrabex.extensions.publish.PublishService.ProfileEditorKey key;
        private String keyTitle;
        private String keyQuestion;

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public void setErrorInProfile(String titile, String question, se.pelrabex.extensions.publish.PublishService.ProfileEditorKey key) {
            this.key = key;
            keyTitle = titile;
            keyQuestion = question;
        }

        public boolean isErrorInProfile() {
            return key != null;
        }

        public void showMessage() {
            JOptionPane.showMessageDialog(PublishWizard.this, description, title, JOptionPane.INFORMATION_MESSAGE);
        }

        public boolean showEditProfileQuestionDialog() {
            // OK_OPTION has the same value as YES_NO_OPTION when passed as the option type, so
            // this shows Yes and No buttons. It returns true only for Yes, which shares the value
            // of OK_OPTION.
            int result = JOptionPane.showConfirmDialog(PublishWizard.this, keyQuestion, keyTitle, JOptionPane.OK_OPTION);
            return result == JOptionPane.OK_OPTION;
        }

        public se.pelrabex.extensions.publish.PublishService.ProfileEditorKey getKey() {
            return key;
        }

    }

    // Variables declaration - do not modify                     
    private JButton btnCancel;
    private JButton btnPrevious;
    private JButton btnNext;
    private JScrollPane scrollPane;
    // End of variables declaration                   
}
