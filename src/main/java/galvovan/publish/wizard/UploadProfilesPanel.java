package galvovan.publish.wizard;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.UploadValidationMessage;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Publish wizard page choosing where the publication goes: a folder, which
 * is remembered for the next publication.
 */
public class UploadProfilesPanel extends JPanel {

    private static final String FOLDER_KEY = "publish.uploadFolder";

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final PublishWizard wizard;
    private final JTextField folderField = new JTextField(30);
    private final UploadService folderService = new FolderService();

    public UploadProfilesPanel(PublishWizard wizard) {
        super(new MigLayout("fillx, insets 12", "[grow, fill][]", "[]8[]"));
        this.wizard = wizard;

        folderField.setText(ApplicationProperties.getProperty(FOLDER_KEY, ""));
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
        File folder = ((FolderProfile) profile).folder;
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
        return path.isEmpty() ? null : new FolderProfile(new File(path).getAbsoluteFile());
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
        List<UploadService> services = new ArrayList<>(ExtensionFramework.getServices(UploadService.class));
        services.add(folderService);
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

    /** A folder on this computer or on a mounted share. */
    private static final class FolderProfile implements UploadProfile {

        private final File folder;

        FolderProfile(File folder) {
            this.folder = folder;
        }

        @Override
        public long getID() {
            return folder.getPath().hashCode() & 0xffffffffL;
        }

        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public boolean isWebbable() {
            return false;
        }

        /**
         * @return true if the folder holds a web publication
         */
        @Override
        public boolean isBrowsable() {
            return new File(folder, "index.html").isFile();
        }

        @Override
        public void save() throws IOException {
            ApplicationProperties.setProperty(FOLDER_KEY, folder.getPath());
        }

        @Override
        public void remove() throws IOException {
            if (folder.getPath().equals(ApplicationProperties.getProperty(FOLDER_KEY))) {
                ApplicationProperties.setProperty(FOLDER_KEY, null);
            }
        }

        @Override
        public String getTitle() {
            return folder.getName();
        }

        @Override
        public String getDescription() {
            return folder.getPath();
        }

        @Override
        public URL getURL() {
            try {
                return folder.toURI().toURL();
            } catch (MalformedURLException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public URL getBrowsableURL() throws MalformedURLException {
            return new File(folder, "index.html").toURI().toURL();
        }

        @Override
        public Class<? extends UploadService> getUploadService() {
            return FolderService.class;
        }

        /**
         * Removes what the filter marks as an earlier publication, then
         * copies the content of the source folder (or the source file) into
         * the folder.
         */
        @Override
        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter,
                ProgressCallback progress) throws UploadException, IOException {
            Files.createDirectories(folder.toPath());
            if (removeExistingFilter != null) {
                List<Path> earlier;
                try (Stream<Path> list = Files.list(folder.toPath())) {
                    earlier = list.filter(p -> removeExistingFilter.apply(p, p.getFileName().toString()))
                            .collect(Collectors.toList());
                }
                for (Path path : earlier) {
                    if (Files.isDirectory(path)) {
                        FileUtil.deltree(path.toFile());
                    } else {
                        Files.deleteIfExists(path);
                    }
                }
            }
            if (source.isDirectory()) {
                FileUtil.copyOverwriteDirectory(source, folder);
            } else {
                FileUtil.copy(source, new File(folder, source.getName()));
            }
        }
    }

    /** Warns before publishing into a folder that already has content. */
    private static final class FolderService implements UploadService {

        @Override
        public UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile profile) {
            File folder = ((FolderProfile) profile).folder;
            String[] content = folder.list();
            if (alwaysOverwrite || content == null || content.length == 0) {
                return null;
            }
            return parent -> confirm(parent, String.format(Babel.getInstance().getLanguageBundle()
                    .getString("UploadProfilesPanel.folderNotEmpty"), folder.getPath()));
        }

        private static boolean confirm(Component parent, String message) {
            AtomicBoolean answer = new AtomicBoolean();
            Runnable ask = () -> answer.set(JOptionPane.showConfirmDialog(parent, message,
                    null, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
            if (SwingUtilities.isEventDispatchThread()) {
                ask.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(ask);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (InvocationTargetException ex) {
                    throw new IllegalStateException(ex.getCause());
                }
            }
            return answer.get();
        }
    }
}
