/*
 * Turns a model into a PNG image, a Word or PDF report, or an exported file, each written into a
 * fresh temporary directory, then either copies it to a caller-given target or hands it to
 * sharing. Images and reports come from plug-in services looked up through ExtensionFramework: the
 * first PNG-capable ModelImageExporter, and each PublishService with the report profile type,
 * whose output reaches this class through a ReportUploadProfile. On Windows, sharing first asks
 * the registry for a mail client and launches it with the files attached. Without such a client, a
 * Swing save dialog on the event thread lets the user save the first file instead.
 */
package se.pelrabex.mt.shell;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UISwingUtils;

/**
 * A utility class that will share models with external sources.
 */
public class FileSharer
{
    /**
     * Localized texts for the dialogs and for the mail subject and body.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final Frame parent;
    /**
     * Language passed to report publishing; images use the store's current language instead.
     */
    private final MTLanguage currentLanguage;

    public FileSharer(Frame parent, MTLanguage currentLanguage)
    {
        this.parent = parent;
        this.currentLanguage = currentLanguage;
    }

    /**
     * A null target makes saveImage share the image rather than copy it.
     */
    public void shareImage(MTCompleteModel model) throws IOException {
        saveImage(model, null);
    }

    /**
     * If no PNG exporter is registered, createImage returns null and nothing happens, without an
     * error.
     */
    public void saveImage(MTCompleteModel model, Path target) throws IOException
    {
        Path path = createImage(model);
        if (path != null) {
            if (target == null) {
                share(path);
            }
            else {
                save(path, target);
            }
        }
    }

    /**
     * The caller writes the export into the temp file through fileExporter. The .bmt file is the
     * first attachment, so the save-dialog fallback offers it and not the image. The image is
     * added as a second attachment only when a PNG exporter exists.
     */
    public void shareExportFile(MTCompleteModel model, Consumer<File> fileExporter) 
        throws IOException
    {
        Path path = createTempFile(model.getTitle(), ".bmt");
        fileExporter.accept(path.toFile());
        Path imagePath = createImage(model);
        if (imagePath != null) {
            share(path, imagePath);
        }
        else {
            share(path);
        }
    }

    public void shareWordReport(MTCompleteModel model) throws IOException {
        shareReport(model, "application/docx", null);
    }

    public void saveWordReport(MTCompleteModel model, Path target) throws IOException {
        shareReport(model, "application/docx", target);
    }

    public void sharePDFReport(MTCompleteModel model) throws IOException {
        shareReport(model, "application/pdf", null);
    }

    public void savePDFReport(MTCompleteModel model, Path target) throws IOException {
        shareReport(model, "application/pdf", target);
    }

    /**
     * The stored default template is fetched once and reused for every matching service. With
     * several matching services the report is produced and shared once per service; with none,
     * nothing happens.
     */
    private void shareReport(MTCompleteModel model, String contentType, Path target) throws IOException
    {
        MTPublishTemplate reportTemplate = ExtensionFramework.getStore().getServer().
            getDefaultPublishTemplate("2conciliate_report_profile");
        for (PublishService service : ExtensionFramework.getServices(PublishService.class)) {
            if ("2conciliate_report_profile".equals(service.getProfileType())) {
                shareReport(model, currentLanguage, service, reportTemplate, contentType, target);
            }
        }
    }

    /**
     * The profile bytes come from the server template when one is stored. Otherwise they come from
     * a bundled resource named after the current UI language's ISO name; for example, the name sv
     * gives /default-profile_sv.publishx.
     */
    private void shareReport(MTCompleteModel model, MTLanguage language, PublishService service, 
        MTPublishTemplate reportTemplate, String contentType, Path target) throws IOException
    {
        try {
            InputStream profileStream;
            if (reportTemplate != null) {
                profileStream = new ByteArrayInputStream(reportTemplate.getPublishTemplateData());
            }
            else {
                profileStream = getClass().getResourceAsStream(String.format(
                    "/default-profile_%s.publishx", 
                    Babel.getInstance().getCurrentLanguage().getISOName()));
            }
            // The profile is copied to a temp file because importProfile takes a File.
            Path profileZip = Files.createTempFile("report", ".publishx");
            Files.copy(profileStream, profileZip, StandardCopyOption.REPLACE_EXISTING);
            PublishProfile profile = service.importProfile(profileZip.toFile());
            // Any content type other than PDF gets the .docx suffix.
            String suffix = "application/pdf".equals(contentType) ? ".pdf" : ".docx";
            Path path = createTempFile(model.getTitle(), suffix);
            Map<String, Object> props = new HashMap<>();
            // The model ID is passed as a one-item list, next to the content type and language
            // keys read by the publish service.
            props.put("content", Arrays.asList(model.getID()));
            props.put("content-type", contentType);
            props.put("language", language);
            // The service delivers its output through ReportUploadProfile.upload, which copies it
            // to path; sharing or saving runs only after publish returns.
            service.publish(profile, new ReportUploadProfile(path), 
                new ReportProgressCallback(), props);
            if (target == null) {
                share(path);
            }
            else {
                save(path, target);
            }
            
        } catch (PublishException ex) {
            // PublishException is wrapped so callers only deal with IOException.
            throw new IOException(ex);
        }
    }

    private Path createImage(MTCompleteModel model) throws IOException
    {
        for (ModelImageExporter exporter : ExtensionFramework.getServices(ModelImageExporter.class))
        {
            if ("image/png".equals(exporter.getMimeType()))
            {
                Path path = createTempFile(model.getTitle(), ".png"); 
                Rectangle bounds = model.getBounds();
                Properties props = new Properties();
                // Width and height are measured from the origin, not from the bounds' corner.
                // Bounds at x=40 with width 300 give 340 px, so the area left of and above the
                // model is included.
                props.setProperty("width", new Length(bounds.getX() +
                    bounds.getWidth(), Unit.PX).toCanonicalString());
                props.setProperty("height", new Length(bounds.getY() +
                    bounds.getHeight(), Unit.PX).toCanonicalString());
                props.setProperty("use.shadows", "true");
                // A fresh directory is given to the exporter as fillImgDirectory and removed after
                // a successful write.
                Path fillImgDir = Files.createTempDirectory("ModelImageExporter");
                props.setProperty("fillImgDirectory", fillImgDir.toString());
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(
                    path.toFile())))
                {
                    exporter.write(model, ExtensionFramework.getStore().getCurrentLanguage(),
                        out, props);
                }
                FileUtil.deltree(fillImgDir.toFile());
                return path;
            }
        }
        return null;
    }

    /**
     * Each call makes a new temp directory, so the file can carry the model title as its name
     * without meeting files from earlier calls. Characters invalid in file names are stripped from
     * the title first.
     */
    private  Path createTempFile(String title, String suffix) throws IOException {
        Path dir = Files.createTempDirectory("lite-share");
        return dir.resolve(StringUtil.stripFileNameOfInvalidCharacters(title) + suffix);
    }

    /**
     * The source temp file is marked for deletion at JVM exit even when the copy fails.
     */
    private void save(Path path, Path target) throws IOException
    {
        try {
            FileUtil.copy(path.toFile(), target.toFile());
        }
        finally {
            path.toFile().deleteOnExit();
        }
    }

    /**
     * Only the first attachment is used by the save-dialog fallback.
     */
    private void share(Path... attachments)
    {
        if (Application.WINDOWS)
        {
            Path outlook = findOutlookExecutable();
            if (outlook != null)
            {
                shareToOutlook(outlook, attachments);
                return;
            }
        }
        // The dialogs run later on the Swing event thread, so share returns before the user
        // answers.
        SwingUtilities.invokeLater(() -> {
            if (Application.WINDOWS)
            {
                // On Windows the user is asked whether to save instead. Only No marks the
                // attachments for deletion and stops; any other answer, including closing the
                // dialog, goes on to the save dialog.
                int option = JOptionPane.showConfirmDialog(parent, 
                    langBundle.getString("FileSharer.couldNotOpenMailClient"), "",
                    JOptionPane.YES_NO_OPTION);
                if (option == JOptionPane.NO_OPTION)
                {
                    for (Path path : attachments)
                    {
                        path.toFile().deleteOnExit();
                    }
                    return;
                }
            }
            // The chooser filter is the first attachment's extension; for example, Plan.png gives
            // .png.
            String suffix = attachments[0].toFile().getName();
            suffix = suffix.substring(suffix.lastIndexOf("."));
            File file = UISwingUtils.selectFile(parent, JFileChooser.SAVE_DIALOG, 
                null, "", langBundle.getString("Save"), "2c8 Lite Shared Files", 
                new String[]{suffix});
            if (file != null) {
                try {
                    save(attachments[0], file.toPath());
                }
                catch (IOException ex) {
                    // Errors are only logged, since this runs on the event thread with no caller
                    // to rethrow to.
                    Logger.getLogger(getClass().getName()).
                        log(Level.SEVERE, null, ex);
                }
            }
         });
    }

    /**
     * The command is the executable, then "/a" plus a quoted absolute path for each attachment,
     * then "/m" with a subject and body query string.
     */
    private void shareToOutlook(Path outlook, Path... attachments)
    {
        Logger.getLogger(getClass().getName()).
            log(Level.INFO, "Sharing to outlook: {0}", 
            attachments[0].toAbsolutePath().toString());
        String subject = langBundle.getString("FileSharer.shareSubject");
        String body = langBundle.getString("FileSharer.shareBody");
        // The body template's format placeholder is filled with a fixed web address.
        body = String.format(body, "http://www.modeltool.example/");
        // Literal backslash-n sequences from the bundle text become real line breaks.
        body = body.replace("\\n", "\n");
        List<String> cmd = new ArrayList<>();
        cmd.add(outlook.toAbsolutePath().toString());
        for (Path attachment : attachments)
        {
            cmd.add("/a");
            cmd.add("\"" + attachment.toAbsolutePath().toString() + "\"");
        }
        cmd.add("/m");
        cmd.add("&subject=" + subject + "&body=" + body);

        ProcessBuilder pb = new ProcessBuilder(cmd);
        try {
            // start does not wait for the client to exit. The attachments are marked for deletion
            // at JVM exit whether the launch succeeds or fails.
            pb.start();
        }
        catch (IOException ex) {
            Logger.getLogger(getClass().getName()).
                log(Level.WARNING, "Failed to start outlook", ex);
        }
        finally {
            for (Path path : attachments) {
                path.toFile().deleteOnExit();
            }
        }
    }

    /**
     * Runs only the registry lookup, discarding its result.
     */
    public static void main(String[] args)
    {
        findOutlookExecutable();
    }

    /**
     * Queries the default value of the App Paths key through reg. The output lines after the first
     * two are joined, the first 27 characters are dropped, and the trimmed rest is taken as the
     * path. Any failure, including output too short for the substring, is logged and yields null,
     * which sends share to the save dialog.
     */
    private static Path findOutlookExecutable()
    {
        try
        {
            ProcessBuilder builder = new ProcessBuilder("reg", "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\OUTLOOK.EXE",
                    "/ve");
            Process proc = builder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    proc.getInputStream())))
            {
                String content = reader.lines().
                        skip(2).
                        collect(Collectors.joining());
                String path = content.substring(27).trim();
                return Paths.get(path);
            }
        }
        catch (Exception ex)
        {
            Logger.getLogger(FileSharer.class.getName()).
                log(Level.SEVERE, "Failed to get outlok path from registry");
            return null;
        }
    }

    /**
     * Upload target handed to the publish service; it carries only the destination path and
     * reports itself as not editable, webbable or browsable.
     */
    private class ReportUploadProfile implements UploadProfile
    {
        private final Path path;
        public ReportUploadProfile(Path path) {
            this.path = path;
        }

        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, 
            ProgressCallback progress) throws UploadException, IOException
        {
            // Copies only when the source is a directory holding exactly one regular file. Any
            // other source, including a plain file, returns without copying.
            if (source.isDirectory()) {
                File[] files = source.listFiles();
                if (files == null || files.length != 1 || !files[0].isFile()) {
                    return;
                }
                FileUtil.copy(files[0], path.toFile());
            }
        }

        public long getID() {
            return 7L;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public boolean isWebbable() {
            return false;
        }

        @Override
        public boolean isBrowsable() {
            return false;
        }

        @Override
        public void save() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void remove() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        public URL getURL() {
            return null;
        }

        @Override
        public URL getBrowsableURL() throws MalformedURLException {
            return null;
        }

        @Override
        public Class<? extends UploadService> getUploadService() {
            throw new UnsupportedOperationException("Not supported yet.");
        }        
    }

    /**
     * Ignores every progress report and never asks to abort; only exceptions reported by the
     * service are logged.
     */
    private class ReportProgressCallback implements ProgressCallback
    {

        public void startProgress(int steps) {            
        }

        public void startStep(int step, String description, boolean indeterminate) {            
        }

        public void stepProgress(int percent) {            
        }

        public void stepDescription(String description) {            
        }

        public void finished() {            
        }

        public boolean isUserAborting() {
            return false;
        }

        public void aborted() {            
        }

        public void exception(Exception ex) {
            Logger.getLogger(getClass().getName()).
                log(Level.SEVERE, null, ex);
        }

        public void log(String msg) {            
        }

        public void logWarning(String msg) {            
        }

        public boolean isGUI() {
            return false;
        }
    }
}
