package se.pelrabex.extensions.activation;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * Service describing the licence the application runs under and the licensee
 * it is registered to.
 */
public interface Activation {

    String getFirstName();

    String getLastName();

    String getCompany();

    String getCountry();

    String getDepartment();

    String getEmail();

    String getPhone();

    String getLicenseKey();

    String getReference();

    /**
     * @return an identifier of the computer the licence is activated on
     */
    String getUniqueComputerIdentifier();

    String getUsername();

    /**
     * @return the version of the product the licence is valid for
     */
    String getVersion();

    /**
     * @return when the licence was activated
     */
    Date getActivated();

    /**
     * @return when the licence expires
     */
    Date getExpires();

    /**
     * @return the tracking id of the activation
     */
    long getId();

    /**
     * @return true if the application runs with a demo licence
     */
    boolean isDemoLicense();

    /**
     * @return the news feeds of the licensee's organisation, shown on the start
     * pages
     * @throws IOException if the feeds cannot be retrieved
     */
    List<URL> getRssFeeds() throws IOException;
}
