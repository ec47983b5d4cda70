package se.pelrabex.mt.tools;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers. {@link #createURL(String)} is meant for URLs written as
 * constants in the code, such as the application's {@code icon:} URLs, where a
 * malformed specification is a programming error rather than a condition to
 * recover from.
 */
public final class URLS {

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
}
