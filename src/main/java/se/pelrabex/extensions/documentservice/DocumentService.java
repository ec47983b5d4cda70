package se.pelrabex.extensions.documentservice;

import java.io.IOException;

/**
 * Service giving access to the documents of an external document provider.
 * The application shows each service's documents in a sidebar.
 */
public interface DocumentService {

    /**
     * Retrieves the documents of the provider. This may take long and is
     * not called on the event dispatch thread.
     *
     * @return the documents of the provider
     * @throws IOException if the provider can't be contacted
     */
    DocumentHierarchy createHierarchy() throws IOException;

    /**
     * @return the name of the provider
     */
    String getServiceName();
}
