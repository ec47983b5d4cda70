/*
 * Implements the HTML publish service: creating, editing, importing, exporting and validating HTML
 * profiles, and publishing them. Editing turns any profile of the HTML type into an
 * HtmlPublishProfile, shows a dialog and saves accepted changes through HtmlProfileStore.
 * Publishing resolves the language and the list of models, and has HtmlSiteWriter write the index
 * and each model into a temporary folder. It then uploads only the files whose names match the
 * published pattern and deletes the folder in every case.
 */
package se.pelrabex.mt.publish.html;

import galvovan.language.Babel;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Publishes models of the open workspace as a static HTML site: an index
 * page, and per model its image and a table of its symbols. The publication
 * properties may name the models to publish ({@code content}: model ids or
 * UUIDs, as a collection or comma separated) and the language
 * ({@code language}: an {@link MTLanguage} or its name); without them all
 * models are published, in the language of the profile.
 */
public class HtmlPublishService implements PublishService {

    /** The type of the profiles of this service. */
    public static final String PROFILE_TYPE = "se.pelrabex.mt.publish.html";

    /** The component name the service is registered with. */
    public static final String COMPONENT_NAME = "se.pelrabex.mt.publish.html.publish-service";

    private static final Logger LOG = Logger.getLogger(HtmlPublishService.class.getName());
    /**
     * A file is uploaded only if its whole name matches, such as index.html, model-3.html or
     * model-3.png. A name like model-x.html is left out.
     */
    private static final Pattern PUBLISHED = Pattern.compile("index\\.html|model-\\d+\\.(html|png)");
    private static final ProfileEditorKey TITLE_KEY = new ProfileEditorKey() {
    };

    @Override
    public String getName() {
        return text("HtmlPublish.serviceName");
    }

    @Override
    public String getProfileType() {
        return PROFILE_TYPE;
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/environment.png"));
    }

    @Override
    public boolean isCreatable() {
        return true;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public MutablePublishProfile createProfile(String name) {
        // Each new profile gets a random UUID, which HtmlProfileStore uses to find its saved
        // entry.
        return new HtmlPublishProfile(UUID.randomUUID().toString(), name);
    }

    /**
     * Shows a dialog with the title and settings of the profile; accepted
     * changes are saved in the open repository.
     */
    @Override
    public void editProfile(Window parent, MutablePublishProfile profile, Runnable editCallback) {
        HtmlPublishProfile html;
        try {
            // A profile that is not an HtmlPublishProfile is rebuilt from its profile data. If
            // that fails, no dialog is shown and the callback is not run.
            html = HtmlPublishProfile.of(profile);
        } catch (PublishProfileException ex) {
            LOG.log(Level.WARNING, "The profile can't be edited", ex);
            return;
        }
        JTextField title = new JTextField(html.getTitle(), 25);
        List<String> languages = new ArrayList<>();
        // The empty entry comes first and makes findLanguage fall back to the store's current
        // language at publish time.
        languages.add("");
        MTStore store = ExtensionFramework.getStore();
        if (store != null) {
            // Languages are listed by their toString text, which is the same name findLanguage
            // matches against.
            store.getCurrentLanguages().forEach(language -> languages.add(language.toString()));
        }
        // A saved language missing from the open repository is still added, so accepting the
        // dialog unchanged keeps it.
        if (!languages.contains(html.getLanguage())) {
            languages.add(html.getLanguage());
        }
        JComboBox<String> language = new JComboBox<>(languages.toArray(new String[0]));
        language.setSelectedItem(html.getLanguage());
        JCheckBox attributes = new JCheckBox(text("HtmlPublish.includeAttributes"), html.isIncludeAttributes());

        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 2", "[][grow, fill]"));
        panel.add(new JLabel(text("HtmlPublish.title")));
        panel.add(title);
        panel.add(new JLabel(text("HtmlPublish.language")));
        panel.add(language);
        panel.add(attributes, "span 2");
        // Any result but OK, including closing the dialog, returns with the profile unchanged and
        // the callback not run.
        if (JOptionPane.showConfirmDialog(parent, panel, text("HtmlPublish.editTitle"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // The title is trimmed here. An empty title is accepted now and refused later by
        // validateBeforePublish.
        html.setTitle(title.getText().trim());
        html.setLanguage((String) language.getSelectedItem());
        html.setIncludeAttributes(attributes.isSelected());
        // The in-memory profile keeps the new values even if saving fails. The failure is logged
        // and shown, and the callback still runs.
        try {
            HtmlProfileStore.save(html);
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "The profile could not be saved in the repository", ex);
            JOptionPane.showMessageDialog(parent, text("HtmlPublish.saveFailed"), null, JOptionPane.ERROR_MESSAGE);
        }
        if (editCallback != null) {
            editCallback.run();
        }
    }

    @Override
    public PublishProfile importProfile(File zip) throws IOException, PublishProfileException {
        return ProfileFile.read(zip, HtmlPublishProfile::read);
    }

    @Override
    public boolean isImportCompatible(File zip) throws PublishProfileException {
        return ProfileFile.isReadable(zip, HtmlPublishProfile::read);
    }

    @Override
    public void exportProfile(PublishProfile profile, File file) throws IOException, PublishProfileException {
        // The profile is turned into an HtmlPublishProfile first, so the file is written in the
        // properties format that importProfile reads.
        ProfileFile.write(file, HtmlPublishProfile.of(profile).getProfileData());
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        // Only the type string is compared, so a profile of any class with the HTML type is
        // accepted.
        return profile != null && PROFILE_TYPE.equals(profile.getType());
    }

    /**
     * Refuses profiles of other types, profiles that can't be read and
     * profiles without a title.
     */
    @Override
    public boolean validateBeforePublish(PublishProfile profile, InvalidMessage message) {
        // The title is set up front so every refusal below carries it.
        message.setTitle(text("HtmlPublish.invalidTitle"));
        if (!isCompatible(profile)) {
            message.setDescription(text("HtmlPublish.notHtml"));
            return false;
        }
        try {
            // Reading the profile also catches data that can't be parsed. A title of only spaces,
            // such as "  ", counts as empty.
            if (HtmlPublishProfile.of(profile).getTitle().trim().isEmpty()) {
                message.setDescription(text("HtmlPublish.emptyTitle"));
                message.setErrorInProfile(text("HtmlPublish.invalidTitle"), text("HtmlPublish.editQuestion"),
                        TITLE_KEY);
                return false;
            }
        } catch (PublishProfileException ex) {
            message.setDescription(text("HtmlPublish.unreadable"));
            return false;
        }
        return true;
    }

    @Override
    public JComponent getPublishSettingsEditor(PublishProfile profile, UploadProfile target,
            Map<String, Object> props) {
        return null;
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile target, ProgressCallback progress,
            Map<String, Object> props) throws PublishException, IOException {
        HtmlPublishProfile html = HtmlPublishProfile.of(profile);
        MTStore store = ExtensionFramework.getStore();
        if (store == null || store.getCurrentWorkspace() == null) {
            throw new PublishException(text("HtmlPublish.noRepository"));
        }
        // A language given in the publication properties takes precedence over the profile's
        // language.
        MTLanguage language = findLanguage(store, props.get("language"), html.getLanguage());
        List<MTModelHeader> models = findModels(store, language, props.get("content"));
        HtmlSiteWriter writer = new HtmlSiteWriter(store, language, html.isIncludeAttributes());

        // Files go into a fresh temporary folder, which the finally block deletes whether the run
        // finishes, is aborted or fails.
        File folder = Files.createTempDirectory("html-publish").toFile();
        try {
            // The steps are the index, one per model and the upload. For example, 3 models give 5
            // steps: 0 for the index, 1 to 3 for the models and 4 for the upload.
            progress.startProgress(models.size() + 2);
            progress.startStep(0, text("HtmlPublish.writingIndex"), true);
            writer.writeIndex(folder, html.getTitle(), models);
            for (int i = 0; i < models.size(); i++) {
                // Abort is checked before each model. Returning here skips the upload, and the
                // folder is still deleted.
                if (progress.isUserAborting()) {
                    progress.aborted();
                    return;
                }
                progress.startStep(i + 1, String.format(text("HtmlPublish.writingModel"),
                        models.get(i).getTitle()), true);
                // The model's position in the sorted list is passed to the writer together with
                // the loaded model.
                writer.writeModel(folder, i, models.get(i).load());
            }
            // This last check means an abort during the final model still prevents the upload.
            if (progress.isUserAborting()) {
                progress.aborted();
                return;
            }
            progress.startStep(models.size() + 1, text("HtmlPublish.uploading"), true);
            target.upload(folder, (path, name) -> PUBLISHED.matcher(name).matches(), progress);
            progress.finished();
        } catch (UploadException ex) {
            // Upload failures are rethrown as PublishException with the same message and cause.
            throw new PublishException(ex.getMessage(), ex);
        } finally {
            FileUtil.deltree(folder);
        }
    }

    @Override
    public boolean isAlwaysOverwrite(PublishProfile profile) {
        return false;
    }

    /**
     * @return the text of the key in the language of the program
     */
    static String text(String key) {
        return Babel.getInstance().getLanguageBundle().getString(key);
    }

    /**
     * @param asked the language of the properties: a language or its name
     * @param profileLanguage the name of the profile's language
     * @return the named language, or the current one
     */
    private static MTLanguage findLanguage(MTStore store, Object asked, String profileLanguage) {
        if (asked instanceof MTLanguage) {
            return (MTLanguage) asked;
        }
        // Any non-null property wins over the profile, even an empty one. If asked is "", the name
        // is "" and the current language is used although the profile names another.
        String name = asked != null ? asked.toString() : profileLanguage;
        if (name != null && !name.isEmpty()) {
            for (MTLanguage language : store.getCurrentLanguages()) {
                String text = language.toString();
                // The match ignores case and accepts either the whole text or a text that starts
                // with the name followed by " (". For example, "english" matches both "English"
                // and "English (UK)", and the first match in the store's order is used.
                if (text.equalsIgnoreCase(name) || text.toLowerCase(Locale.ROOT)
                        .startsWith(name.toLowerCase(Locale.ROOT) + " (")) {
                    return language;
                }
            }
            LOG.log(Level.WARNING, "No language {0}, publishing in the current one", name);
        }
        // An empty name falls back here without a warning; a name that matches nothing is warned
        // about first.
        return store.getCurrentLanguage();
    }

    /**
     * @param content the models asked for: ids or UUIDs, as a collection or
     * comma separated; null for all models
     * @return the models of the workspace asked for, by title
     */
    private static List<MTModelHeader> findModels(MTStore store, MTLanguage language, Object content) {
        // Null stays null and means every model is published.
        Set<String> asked = null;
        if (content instanceof Collection) {
            asked = new HashSet<>();
            for (Object item : (Collection<?>) content) {
                // String.valueOf lets ids be given as numbers. For example, a Long 42 becomes "42"
                // and matches the model with ID 42.
                asked.add(String.valueOf(item).trim());
            }
        } else if (content != null) {
            asked = new HashSet<>();
            // Comma-separated text is split and trimmed, so "12, ab-cd" gives {"12", "ab-cd"}. An
            // empty string gives the set {""}, not all models.
            for (String item : Arrays.asList(content.toString().split(","))) {
                asked.add(item.trim());
            }
        }
        List<MTModelHeader> models = new ArrayList<>();
        // All models of the current workspace are sorted by title in the publishing language, so
        // the positions passed to the writer follow that order.
        for (MTModelHeader model : store.getCurrentWorkspace().createQuery().models().selectAll()
                .sort(MTQuery.SortColumn.TITLE, true, language, Locale.getDefault())
                .execute().getHeaderIterator(MTModelHeader.class).stream().toList()) {
            // A model is kept if its UUID, or its ID written in decimal, is in the set. Asked
            // values that match no model are ignored without notice.
            if (asked == null || asked.contains(model.getUUID()) || asked.contains(Long.toString(model.getID()))) {
                models.add(model);
            }
        }
        return models;
    }
}
