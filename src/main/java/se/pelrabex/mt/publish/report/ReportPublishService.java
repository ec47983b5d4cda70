package se.pelrabex.mt.publish.report;

import galvovan.language.Babel;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.mt.publish.html.ProfileFile;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Publishes the report of one model: its title, image and a table of its
 * symbols, as PDF ({@code content-type} {@value #PDF}) or Word
 * ({@value #DOCX}). The publication properties name the model
 * ({@code content}: a model id or UUID, or a collection whose first item is
 * one) and may name the language ({@code language}: an {@link MTLanguage}).
 * The report is handed to the target as the one file of a folder.
 */
public class ReportPublishService implements PublishService {

    /** The type of the profiles of this service. */
    public static final String PROFILE_TYPE = "2conciliate_report_profile";

    /** The component name the service is registered with. */
    public static final String COMPONENT_NAME = "se.pelrabex.mt.publish.html.report-publish-service";

    /** The content type of a PDF report. */
    public static final String PDF = "application/pdf";

    /** The content type of a Word report. */
    public static final String DOCX = "application/docx";

    @Override
    public String getName() {
        return text("ReportPublish.serviceName");
    }

    @Override
    public String getProfileType() {
        return PROFILE_TYPE;
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/document_view.png"));
    }

    @Override
    public boolean isCreatable() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public MutablePublishProfile createProfile(String name) {
        // Each call gets a fresh random id, so profiles with the same name stay distinct.
        return new ReportPublishProfile(UUID.randomUUID().toString(), name);
    }

    /**
     * Report profiles have nothing to edit.
     */
    @Override
    public void editProfile(Window parent, MutablePublishProfile profile, Runnable editCallback) {
    }

    @Override
    public PublishProfile importProfile(File zip) throws IOException, PublishProfileException {
        return ProfileFile.read(zip, ReportPublishProfile::read);
    }

    @Override
    public boolean isImportCompatible(File zip) throws PublishProfileException {
        return ProfileFile.isReadable(zip, ReportPublishProfile::read);
    }

    @Override
    public void exportProfile(PublishProfile profile, File file) throws IOException, PublishProfileException {
        // The argument is evaluated first, so a foreign profile throws before anything is written
        // to the file.
        ProfileFile.write(file, ReportPublishProfile.of(profile).getProfileData());
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        return profile != null && PROFILE_TYPE.equals(profile.getType());
    }

    /**
     * Refuses profiles of other types and profiles that can't be read.
     */
    @Override
    public boolean validateBeforePublish(PublishProfile profile, InvalidMessage message) {
        // Set before the checks so that both refusal messages carry the same title.
        message.setTitle(text("ReportPublish.invalidTitle"));
        if (!isCompatible(profile)) {
            message.setDescription(text("ReportPublish.notReport"));
            return false;
        }
        try {
            ReportPublishProfile.of(profile);
        } catch (PublishProfileException ex) {
            message.setDescription(text("ReportPublish.unreadable"));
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
        // The result is not needed; the call stops the publish early for a profile that cannot be
        // read as a report profile.
        ReportPublishProfile.of(profile);
        MTStore store = ExtensionFramework.getStore();
        if (store == null || store.getCurrentWorkspace() == null) {
            throw new PublishException(text("ReportPublish.noRepository"));
        }
        Object contentType = props.get("content-type");
        boolean pdf = PDF.equals(contentType);
        // A missing content type is refused too, with "null" in the message.
        if (!pdf && !DOCX.equals(contentType)) {
            throw new PublishException(String.format(text("ReportPublish.unknownContentType"), contentType));
        }
        // Falls back to the store's current language when the property is missing or of another
        // type.
        MTLanguage language = props.get("language") instanceof MTLanguage
                ? (MTLanguage) props.get("language") : store.getCurrentLanguage();
        MTModelHeader model = findModel(store, props.get("content"));
        if (model == null) {
            throw new PublishException(String.format(text("ReportPublish.noModel"), props.get("content")));
        }

        // The folder is deleted in the finally below on success, abort and failure alike. It holds
        // only the report, since the target uploads a whole folder.
        File folder = Files.createTempDirectory("report-publish").toFile();
        try {
            progress.startProgress(2);
            progress.startStep(0, String.format(text("ReportPublish.writing"), model.getTitle()), true);
            ReportContent content = ReportContent.of(store, language, model.load());
            File file = new File(folder, fileName(content.getTitle()) + (pdf ? ".pdf" : ".docx"));
            try {
                if (pdf) {
                    PdfReportWriter.write(content, file);
                } else {
                    DocxReportWriter.write(content, file);
                }
            } finally {
                // Disposed even when a writer throws, so the loaded model content is released on
                // every path.
                content.dispose();
            }
            // Abort is only checked between writing and uploading, so a report already written is
            // dropped without reaching the target.
            if (progress.isUserAborting()) {
                progress.aborted();
                return;
            }
            progress.startStep(1, text("ReportPublish.uploading"), true);
            target.upload(folder, (path, name) -> name.equals(file.getName()), progress);
            progress.finished();
        } catch (UploadException ex) {
            throw new PublishException(ex.getMessage(), ex);
        } finally {
            FileUtil.deltree(folder);
        }
    }

    @Override
    public boolean isAlwaysOverwrite(PublishProfile profile) {
        // Every publish replaces what the target holds from earlier publications.
        return true;
    }

    /**
     * @return the text of the key in the language of the program
     */
    static String text(String key) {
        return Babel.getInstance().getLanguageBundle().getString(key);
    }

    private static String fileName(String title) {
        // A null or blank title, or one made only of invalid characters, gives "report", so the
        // file is never named just ".pdf".
        String name = StringUtil.stripFileNameOfInvalidCharacters(title == null ? "" : title).trim();
        return name.isEmpty() ? "report" : name;
    }

    /**
     * @param content the model asked for: an id or UUID, or a collection
     * whose first item is one
     * @return the model of the workspace, or null if there is none
     */
    private static MTModelHeader findModel(MTStore store, Object content) {
        Set<String> asked = new HashSet<>();
        if (content instanceof Collection) {
            for (Object item : (Collection<?>) content) {
                asked.add(String.valueOf(item).trim());
                break;
            }
        } else if (content != null) {
            // A plain value may list several models separated by commas, with spaces around the
            // commas ignored: "12 , 3f2a-uuid" asks for {"12", "3f2a-uuid"}. A collection only
            // ever contributes its first item.
            asked.addAll(Arrays.asList(content.toString().trim().split("\\s*,\\s*")));
        }
        // Models are scanned in query order and the first whose UUID or decimal id was asked for
        // is returned, so with several ids only one model is ever reported on.
        for (MTModelHeader model : store.getCurrentWorkspace().createQuery().models().selectAll()
                .execute().getHeaderIterator(MTModelHeader.class).stream().toList()) {
            if (asked.contains(model.getUUID()) || asked.contains(Long.toString(model.getID()))) {
                return model;
            }
        }
        return null;
    }
}
