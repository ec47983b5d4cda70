/*
 * Describes one local folder as an upload target. The constructor fixes its absolute path,
 * findSaved, save and remove read and write that path in a single application property, and upload
 * first deletes earlier output chosen by the caller's filter, then copies the source in. The ID,
 * title, description and both URLs come from the same path, with the browsable URL pointing at an
 * index.html inside it. Writability is checked through FolderUploadService.canWrite, which may
 * also create the folder.
 */
package se.pelrabex.mt.upload;

import galvovan.ApplicationProperties;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * A local folder that publications are copied into. It is remembered in the
 * application property that the publish wizard keeps its folder in.
 */
public class FolderUploadProfile implements UploadProfile {

    /** The application property holding the remembered folder. */
    public static final String FOLDER_KEY = "publish.uploadFolder";

    private final File folder;

    public FolderUploadProfile(File folder) {
        // An absolute path keeps the stored property, getID and the comparison in remove
        // consistent whatever the working directory is.
        this.folder = folder.getAbsoluteFile();
    }

    /**
     * @return the remembered folder, or null if none is remembered
     */
    public static FolderUploadProfile findSaved() {
        String path = ApplicationProperties.getProperty(FOLDER_KEY, "");
        // The empty default means an absent property and an empty value both count as nothing
        // remembered.
        return path.isEmpty() ? null : new FolderUploadProfile(new File(path));
    }

    public File getFolder() {
        return folder;
    }

    @Override
    public long getID() {
        // Masking the int hash into a long keeps the ID non-negative: a hash of -1 becomes
        // 4294967295. Two paths with equal hashes share an ID.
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
        // The property is cleared only while it still names this folder, so removing a profile for
        // another folder keeps the remembered one.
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
        return FolderUploadService.class;
    }

    /**
     * Removes what the filter marks as an earlier publication, then copies
     * the content of the source folder (or the source file) into the folder.
     */
    @Override
    public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter,
            ProgressCallback progress) throws UploadException, IOException {
        // This check runs before anything is deleted, so a folder that can't be created or written
        // loses no content.
        if (!FolderUploadService.canWrite(folder)) {
            throw new UploadException("Can't write to the folder " + folder);
        }
        if (removeExistingFilter != null) {
            List<Path> earlier;
            // Matches are collected first so the listing stream is closed before deleting. Only
            // direct children of the folder are offered to the filter.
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
        // A directory source is merged into the folder itself rather than nested under its own
        // name, while a single file keeps its name inside the folder.
        if (source.isDirectory()) {
            FileUtil.copyOverwriteDirectory(source, folder);
        } else {
            FileUtil.copy(source, new File(folder, source.getName()));
        }
    }

    @Override
    public String toString() {
        return folder.getPath();
    }
}
