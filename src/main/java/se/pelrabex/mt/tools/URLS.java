package se.pelrabex.mt.tools;

import java.awt.Desktop;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * URL helpers. {@link #createURL(String)} is meant for URLs written as
 * constants in the code, such as the application's {@code icon:} URLs, where a
 * malformed specification is a programming error rather than a condition to
 * recover from. {@link #browse(String)} opens a link in the desktop browser.
 */
public final class URLS {

    private static final Logger LOG = Logger.getLogger(URLS.class.getName());

    private URLS() {
    }

    /**
     * Creates a URL from its string form.
     *
     * @param spec the URL, e.g. {@code icon:t16/home.png}
     * @return the URL
     * @throws IllegalArgumentException if the spec is not a valid URL or no
     * handler is installed for its protocol
     */
    public static URL createURL(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Invalid URL: " + spec, ex);
        }
    }

    /**
     * Opens a link in the desktop browser; where there is none, or it fails,
     * that is logged.
     *
     * @param link the address to open
     */
    public static void browse(String link) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(link));
            } else {
                LOG.log(Level.WARNING, "No browser to open {0}", link);
            }
        } catch (IOException | URISyntaxException | UnsupportedOperationException ex) {
            LOG.log(Level.WARNING, "Could not open " + link, ex);
        }
    }
}
