package se.pelrabex.mt.activation;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.cm.ManagedService;

import galvovan.Application;
import se.pelrabex.extensions.activation.Activation;

/**
 * The activation of an installation that runs with a demo licence. It holds
 * no licence key and is registered to no one: the licensee is the demo
 * licence itself, and its news feed is served on this machine.
 * <p>
 * It also reads its configuration (PID {@value #PID}), where the licence key
 * dialog hands over a key the user entered. Keys are not accepted: the
 * activation stays a demo whatever key is given.
 */
public class DemoActivation implements Activation, ManagedService {

    /**
     * The configuration PID of the activation.
     */
    public static final String PID = "se.pelrabex.mt.activation";

    /**
     * The configuration property holding a licence key entered by the user.
     */
    static final String LICENSE_KEY_PROPERTY = "license.key";

    private static final String FIRST_NAME = "Demo";
    private static final String LAST_NAME = "User";
    private static final String COMPANY = "Demo licence";
    private static final String RSS_FEED = "http://localhost:8780/news/demo/rss.xml";

    private static final Logger LOG = Logger.getLogger(DemoActivation.class.getName());

    @Override
    public String getFirstName() {
        return FIRST_NAME;
    }

    @Override
    public String getLastName() {
        return LAST_NAME;
    }

    @Override
    public String getCompany() {
        return COMPANY;
    }

    @Override
    public String getCountry() {
        return "";
    }

    @Override
    public String getDepartment() {
        return "";
    }

    @Override
    public String getEmail() {
        return "";
    }

    @Override
    public String getPhone() {
        return "";
    }

    /**
     * @return null: a demo licence has no key
     */
    @Override
    public String getLicenseKey() {
        return null;
    }

    @Override
    public String getReference() {
        return "";
    }

    /**
     * @return null: a demo licence is not activated on any computer
     */
    @Override
    public String getUniqueComputerIdentifier() {
        return null;
    }

    @Override
    public String getUsername() {
        return "";
    }

    /**
     * @return the version of the running program, which the demo licence is
     * valid for
     */
    @Override
    public String getVersion() {
        return Application.getVersionName();
    }

    /**
     * @return null: a demo licence is never activated
     */
    @Override
    public Date getActivated() {
        return null;
    }

    /**
     * @return null: a demo licence does not expire
     */
    @Override
    public Date getExpires() {
        return null;
    }

    /**
     * @return 0: a demo licence has no activation to track
     */
    @Override
    public long getId() {
        return 0;
    }

    @Override
    public boolean isDemoLicense() {
        return true;
    }

    @Override
    public List<URL> getRssFeeds() throws IOException {
        return Collections.singletonList(new URL(RSS_FEED));
    }

    /**
     * Takes a new configuration. A licence key in it is refused; the
     * activation keeps answering as a demo licence.
     */
    @Override
    public void updated(Dictionary<String, ?> properties) {
        if (properties != null && properties.get(LICENSE_KEY_PROPERTY) != null) {
            LOG.log(Level.INFO, "Licence key not accepted: this installation runs with a demo licence");
        }
    }
}
