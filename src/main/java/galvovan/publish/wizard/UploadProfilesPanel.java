package galvovan.publish.wizard;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.upload.FolderUploadProfile;
import se.pelrabex.mt.tools.concurrent.WorkChain;

/**
 * Publish wizard page choosing where the publication goes: a folder, which
 * is remembered for the next publication.
 */
public class UploadProfilesPanel extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final PublishWizard wizard;
    private final JTextField folderField = new JTextField(30);

    public UploadProfilesPanel(PublishWizard wizard) {
        super(new MigLayout("fillx, insets 12", "[grow, fill][]", "[]8[]"));
        this.wizard = wizard;

        folderField.setText(ApplicationProperties.getProperty(FolderUploadProfile.FOLDER_KEY, ""));
        folderField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                folderChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                folderChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                folderChanged();
            }
        });
        JButton browse = new JButton(langBundle.getString("UploadProfilesPanel.browse"));
        browse.addActionListener(e -> browse());

        add(new JLabel(langBundle.getString("UploadProfilesPanel.heading")), "span, wrap");
        add(folderField);
        add(browse);
    }

    /**
     * Lets the wizard go on when a folder is given.
     */
    public void setup() {
        wizard.setNextEnabled(getSelectedProfile() != null);
    }

    /**
     * Checks in the background that the folder exists, or can be created,
     * and can be written to. A usable folder is remembered.
     *
     * @param callback gets the result on the event dispatch thread
     */
    public void testConnection(Consumer<Boolean> callback) {
        UploadProfile profile = getSelectedProfile();
        if (profile == null) {
            callback.accept(false);
            return;
        }
        File folder = ((FolderUploadProfile) profile).getFolder();
        WorkChain.start().make(() -> {
            if (!folder.exists()) {
                folder.mkdirs();
            }
            boolean usable = folder.isDirectory() && Files.isWritable(folder.toPath());
            if (usable) {
                profile.save();
            }
            return usable;
        }).send((Boolean usable, Optional<Throwable> err) ->
                callback.accept(!err.isPresent() && usable)).done();
    }

    /**
     * @return the chosen target, or null if no folder is given
     */
    public UploadProfile getSelectedProfile() {
        String path = folderField.getText().trim();
        return path.isEmpty() ? null : new FolderUploadProfile(new File(path).getAbsoluteFile());
    }

    /**
     * @return the service that checks uploads to the chosen target, or null
     * if none is chosen or the service is not available
     */
    public UploadService getSelectedService() {
        UploadProfile profile = getSelectedProfile();
        if (profile == null) {
            return null;
        }
        List<UploadService> services = ExtensionFramework.getServices(UploadService.class);
        return services.stream().filter(profile.getUploadService()::isInstance).findFirst().orElse(null);
    }

    private void folderChanged() {
        boolean typing = folderField.isFocusOwner();
        setup();
        if (typing) {
            folderField.requestFocusInWindow();
        }
    }

    private void browse() {
        JFileChooser chooser = new JFileChooser(folderField.getText().trim());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showDialog(this, langBundle.getString("UploadProfilesPanel.choose")) == JFileChooser.APPROVE_OPTION) {
            folderField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }
}
