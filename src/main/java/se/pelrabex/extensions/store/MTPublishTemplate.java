package se.pelrabex.extensions.store;

/**
 * A publish template stored on the server.
 */
public interface MTPublishTemplate {

    /**
     * @return the template file content
     */
    byte[] getPublishTemplateData();
}
