package galvovan.publish;

import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * The places the open repository was recently published to, newest first.
 * They are kept in the repository connection's "recentPublications"
 * property, so every change reaches the listeners of that property. An
 * instance follows the property until it is disposed.
 */
public class RecentPublications {

    private static final String PROPERTY = "recentPublications";
    private static final int MAX_LOCATIONS = 10;

    private final MTRepositoryConnection connection;
    private final List<PublicationLocation> locations = new ArrayList<>();
    private final PropertyChangeListener listener = evt -> load();

    /**
     * Reads the recent publications of the repository open in the store.
     *
     * @throws IllegalStateException if no repository is open
     */
    public RecentPublications() {
        connection = ExtensionFramework.getStore().getRepositoryConnection();
        if (connection == null) {
            throw new IllegalStateException("No repository is open");
        }
        load();
        connection.addPropertyChangeListener(PROPERTY, listener);
    }

    /**
     * @return the locations, newest first
     */
    public synchronized Collection<PublicationLocation> getLocations() {
        return new ArrayList<>(locations);
    }

    /**
     * Puts a location first in the list; an earlier entry for the same place
     * is replaced.
     *
     * @param location the place just published to
     */
    public void addLocation(PublicationLocation location) {
        List<PublicationLocation> list;
        synchronized (this) {
            list = new ArrayList<>(locations);
        }
        list.remove(location);
        list.add(0, location);
        store(list.subList(0, Math.min(list.size(), MAX_LOCATIONS)));
    }

    public void clearLocations() {
        store(new ArrayList<>());
    }

    /**
     * Stops following the repository property.
     */
    public void dispose() {
        connection.removePropertyChangeListener(PROPERTY, listener);
    }

    private synchronized void load() {
        locations.clear();
        String value = connection.getStringProperty(PROPERTY);
        if (value == null || value.isEmpty()) {
            return;
        }
        for (String entry : value.split(";")) {
            String[] fields = entry.split(",", -1);
            if (fields.length != 3) {
                continue;
            }
            try {
                URL fileURL = fields[1].isEmpty() ? null : new URL(decode(fields[1]));
                URL browserURL = fields[2].isEmpty() ? null : new URL(decode(fields[2]));
                locations.add(new PublicationLocation(decode(fields[0]), fileURL, browserURL));
            } catch (MalformedURLException ex) {
                Logger.getLogger(RecentPublications.class.getName()).log(Level.WARNING,
                        "Skipping a recent publication with a bad address", ex);
            }
        }
    }

    private void store(List<PublicationLocation> list) {
        StringBuilder value = new StringBuilder();
        for (PublicationLocation location : list) {
            if (value.length() > 0) {
                value.append(';');
            }
            value.append(encode(location.getTitle())).append(',')
                    .append(encode(location.getFileURL())).append(',')
                    .append(encode(location.getBrowserURL()));
        }
        connection.setStringProperty(PROPERTY, value.toString());
        load();
    }

    private static String encode(Object value) {
        return value == null ? "" : URLEncoder.encode(value.toString(), StandardCharsets.UTF_8);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * One place a publication was written to.
     */
    public static final class PublicationLocation {

        private final String title;
        private final URL fileURL;
        private final URL browserURL;

        /**
         * @param title what was published
         * @param fileURL where the publication was written
         * @param browserURL where a browser shows the publication, or null
         */
        public PublicationLocation(String title, URL fileURL, URL browserURL) {
            this.title = title == null ? "" : title;
            this.fileURL = fileURL;
            this.browserURL = browserURL;
        }

        public String getTitle() {
            return title;
        }

        /**
         * @return where a browser shows the publication, or null if it is
         * only opened as a file
         */
        public URL getBrowserURL() {
            return browserURL;
        }

        public URL getFileURL() {
            return fileURL;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PublicationLocation)) {
                return false;
            }
            PublicationLocation other = (PublicationLocation) obj;
            return Objects.equals(String.valueOf(fileURL), String.valueOf(other.fileURL))
                    && Objects.equals(String.valueOf(browserURL), String.valueOf(other.browserURL));
        }

        @Override
        public int hashCode() {
            return Objects.hash(String.valueOf(fileURL), String.valueOf(browserURL));
        }
    }
}
