package se.pelrabex.extensions.uploadservice;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.function.BiFunction;

import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * A target that publications are uploaded to.
 */
public interface UploadProfile {

    long getID();

    boolean isEditable();

    /**
     * @return true if the publication can be viewed on the web
     */
    boolean isWebbable();

    /**
     * @return true if the publication can be opened in a browser
     */
    boolean isBrowsable();

    void save() throws IOException;

    void remove() throws IOException;

    String getTitle();

    String getDescription();

    /**
     * @return where publications are uploaded to
     */
    URL getURL();

    /**
     * @return where a browser opens the publication
     * @throws MalformedURLException if the profile gives no valid address
     */
    URL getBrowsableURL() throws MalformedURLException;

    /**
     * @return the service that validates uploads to this target
     */
    Class<? extends UploadService> getUploadService();

    /**
     * Uploads a publication.
     *
     * @param source the folder or file of the publication
     * @param removeExistingFilter tells, for a path at the target and its
     * file name, whether it belongs to a previous publication and is removed
     * @param progress receives the progress
     * @throws UploadException if the target refuses the upload
     * @throws IOException if the publication can't be copied
     */
    void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress)
            throws UploadException, IOException;
}
