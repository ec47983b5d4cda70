package se.pelrabex.extensions.publish;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * Service publishing repository content with the publish profiles of one
 * profile type, to the target given by an upload profile.
 */
public interface PublishService {

    String getName();

    /**
     * @return the type of the profiles this service publishes with
     */
    String getProfileType();

    Icon getSmallIcon();

    /**
     * @return true if the user can create profiles with this service
     */
    boolean isCreatable();

    /**
     * @return true if the user can edit profiles with this service
     */
    boolean isEditable();

    /**
     * @param name the title of the new profile
     * @return a new profile
     */
    MutablePublishProfile createProfile(String name);

    /**
     * Lets the user edit a profile.
     *
     * @param parent the owner of the editor
     * @param profile the profile to edit
     * @param editCallback run when the profile has been changed
     */
    void editProfile(Window parent, MutablePublishProfile profile, Runnable editCallback);

    /**
     * @param zip an exported profile
     * @return the profile
     * @throws IOException if the file can't be read
     * @throws PublishProfileException if the file isn't a profile of this
     * service
     */
    PublishProfile importProfile(File zip) throws IOException, PublishProfileException;

    /**
     * @param zip an exported profile
     * @return true if this service can import the profile
     * @throws PublishProfileException if the file can't be examined
     */
    boolean isImportCompatible(File zip) throws PublishProfileException;

    /**
     * Writes a profile to a file that {@link #importProfile(File)} reads.
     *
     * @param profile the profile
     * @param file the file to write
     * @throws IOException if the file can't be written
     * @throws PublishProfileException if the profile can't be exported
     */
    void exportProfile(PublishProfile profile, File file) throws IOException, PublishProfileException;

    /**
     * @return true if this service can publish with the profile
     */
    boolean isCompatible(PublishProfile profile);

    /**
     * Checks a profile before publishing. It is not called on the event
     * dispatch thread.
     *
     * @param profile the profile
     * @param message receives what is wrong when the profile is not valid
     * @return true if the profile is valid
     */
    boolean validateBeforePublish(PublishProfile profile, InvalidMessage message);

    /**
     * @param profile the profile to publish with
     * @param target where to publish
     * @param props the publication properties, which the editor sets
     * @return an editor of the publication properties, or null if there is
     * nothing to set
     */
    JComponent getPublishSettingsEditor(PublishProfile profile, UploadProfile target, Map<String, Object> props);

    /**
     * Publishes. It is not called on the event dispatch thread.
     *
     * @param profile the profile to publish with
     * @param target where to publish
     * @param progress receives the progress
     * @param props the publication properties
     * @throws PublishException if the publication fails
     * @throws IOException if the publication can't be written
     */
    void publish(PublishProfile profile, UploadProfile target, ProgressCallback progress, Map<String, Object> props)
            throws PublishException, IOException;

    /**
     * @return true if publications with the profile always replace the
     * previous ones at the target
     */
    boolean isAlwaysOverwrite(PublishProfile profile);

    /**
     * Receives what is wrong with a profile that is not valid.
     */
    interface InvalidMessage {

        void setTitle(String title);

        void setDescription(String description);

        /**
         * Tells that the profile must be edited.
         *
         * @param title the title of the question
         * @param question asks the user whether to edit the profile
         * @param key the part of the profile to edit
         */
        void setErrorInProfile(String title, String question, ProfileEditorKey key);
    }

    /**
     * Identifies the part of a profile that the profile editor opens at.
     */
    interface ProfileEditorKey {
    }
}
