/*
 * Holds the application profile: a table of preference values and locks, filled from built-in
 * defaults and then from the profile file, plus the list of servers the file declares. initProfile
 * creates the single instance and reads the profile; calling it again re-reads the profile and
 * announces each effective value that changed. Getters for ApplicationPreference values return the
 * user's value from ApplicationProperties while the preference is editable and the profile's value
 * otherwise; the profile-only switches are read straight from the table. Setters write to
 * ApplicationProperties and fire a change named after the preference. The table, locks and servers
 * are guarded by the instance's monitor, and the instance field by the class monitor.
 */
package galvovan;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import se.pelrabex.config.Preference;
import se.pelrabex.config.PreferenceListEntry;
import se.pelrabex.config.application.ServerComplexPreference;
import se.pelrabex.config.application.ServersComplexPreference;
import se.pelrabex.profiles.DefaultProfiles;

/**
 * The application profile in force: what the application offers and which
 * settings the user may change.
 * <p>
 * The profile starts from built-in defaults, which the application profile
 * file ({@code .mtp}, found through {@link DefaultProfiles}) can override:
 * <pre>
 * &lt;application-profile&gt;
 *   &lt;preference name="PluginUpdateServer" value="http://localhost:8086/update.xml" editable="false"/&gt;
 *   &lt;preference name="UseMessenger" value="true"/&gt;
 *   &lt;server name="Team" description="Team repositories" hostname="localhost" port="8080" ssl="false"
 *           uuid="..."/&gt;
 * &lt;/application-profile&gt;
 * </pre>
 * The names are those of {@link ApplicationPreference} and the profile-only
 * switches LocalRepositoryFolderView, InternationalFont, UseMessenger,
 * SaveSession, ServerRepository and UseObjectIdentity. What the user changes
 * is kept in the {@link ApplicationProperties} and wins over the profile
 * while the preference is editable. Changes are announced to the listeners
 * with the name of the preference as property name.
 */
public class ApplicationProfileDudemeister {

    private static final Logger LOG = Logger.getLogger(ApplicationProfileDudemeister.class.getName());

    private static final String FOLDER_VIEW = "LocalRepositoryFolderView";
    private static final String INTERNATIONAL_FONT = "InternationalFont";
    private static final String USE_MESSENGER = "UseMessenger";
    private static final String SAVE_SESSION = "SaveSession";
    private static final String SERVER_REPOSITORY = "ServerRepository";
    private static final String OBJECT_IDENTITY = "UseObjectIdentity";

    /**
     * Preferences whose string values typed turns into Booleans, so the old and new values in
     * change events and in currentValues compare as Booleans; other preferences stay Strings.
     */
    private static final Set<ApplicationPreference> BOOLEANS = EnumSet.of(
            ApplicationPreference.PluginAutoCheckUpdates, ApplicationPreference.PluginAutoInstallUpdates,
            ApplicationPreference.PluginAutoInstallExtensions, ApplicationPreference.Grid,
            ApplicationPreference.Snap, ApplicationPreference.DrawShadows,
            ApplicationPreference.DrawNonownedTransparent);
    /**
     * The extension preferences; a lock on Plugin makes all four of them non-editable in
     * getEditability, even when the profile leaves them editable.
     */
    private static final Set<ApplicationPreference> PLUGIN = EnumSet.of(
            ApplicationPreference.PluginUpdateServer, ApplicationPreference.PluginAutoCheckUpdates,
            ApplicationPreference.PluginAutoInstallUpdates, ApplicationPreference.PluginAutoInstallExtensions);

    /**
     * Created once by initProfile under the class monitor.
     */
    private static ApplicationProfileDudemeister instance;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * Profile values as strings, keyed by the preference's toString() or a profile-only switch
     * name; load puts the defaults in first, so every built-in key is present and file entries
     * only override or add.
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * Names the profile marks editable="false"; a name here makes get ignore the user's setting.
     */
    private final Set<String> locked = new HashSet<>();
    /**
     * The servers declared by server elements, in file order; getDefault wraps them for
     * ServerRepositories.
     */
    private final List<ServerComplexPreference> servers = new ArrayList<>();

    private ApplicationProfileDudemeister() {
    }

    /**
     * Reads the application profile, creating the instance on the first
     * call. Reading it again announces the preferences that changed.
     */
    public static void initProfile() {
        ApplicationProfileDudemeister profile;
        synchronized (ApplicationProfileDudemeister.class) {
            // On the first call the profile is loaded before it is published, so no other thread
            // sees a half-filled instance; there is no earlier state, so nothing is announced.
            if (instance == null) {
                profile = new ApplicationProfileDudemeister();
                profile.load();
                instance = profile;
                return;
            }
            profile = instance;
        }
        // A re-read snapshots the effective values, loads outside the class monitor (load takes
        // the instance's own), and fires an event for each preference whose effective value
        // differs afterwards, e.g. a new profile that turns Snap from true to false.
        Map<ApplicationPreference, Object> before = profile.currentValues();
        profile.load();
        profile.fireChanges(before);
    }

    /**
     * @return the application profile; it is read on the first call if
     * {@link #initProfile()} has not been called yet
     */
    public static ApplicationProfileDudemeister instance() {
        synchronized (ApplicationProfileDudemeister.class) {
            if (instance != null) {
                return instance;
            }
        }
        // If no profile exists yet, initProfile creates it; if another thread created it in the
        // meantime, initProfile re-reads instead, so the instance is set either way.
        initProfile();
        return instance;
    }

    /**
     * Switches to the profile of a demo licence: extensions are not installed
     * automatically, since those that need a licence can't be installed.
     */
    public static void useDemoProfile() {
        ApplicationProfileDudemeister profile = instance();
        // The snapshot is taken before the override so fireChanges can report
        // PluginAutoInstallExtensions turning from true to false; the lock also hides any user
        // setting. A later initProfile clears both, since load starts afresh.
        Map<ApplicationPreference, Object> before = profile.currentValues();
        synchronized (profile) {
            profile.values.put(ApplicationPreference.PluginAutoInstallExtensions.toString(), "false");
            profile.locked.add(ApplicationPreference.PluginAutoInstallExtensions.toString());
        }
        profile.fireChanges(before);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * @return whether the user may change the preference; the extension
     * preferences also need {@link ApplicationPreference#Plugin} to be
     * editable
     */
    public synchronized boolean getEditability(ApplicationPreference preference) {
        // Example: with Plugin locked, PluginUpdateServer is non-editable even when the profile
        // leaves it unlocked, while Grid is not affected.
        if (PLUGIN.contains(preference) && locked.contains(ApplicationPreference.Plugin.toString())) {
            return false;
        }
        return !locked.contains(preference.toString());
    }

    /**
     * @return the value the profile gives the preference, regardless of the
     * user's choice: a String for LocalRepositoryPath and PluginUpdateServer,
     * a Boolean for the switches, a {@link ServersComplexPreference} for
     * ServerRepositories, null for Plugin
     */
    public synchronized Object getDefault(ApplicationPreference preference) {
        if (preference == ApplicationPreference.ServerRepositories) {
            // The list is built anew on each call from the servers read from the profile.
            List<PreferenceListEntry<? extends Preference>> list = new ArrayList<>();
            for (ServerComplexPreference server : servers) {
                list.add(new PreferenceListEntry<>(server));
            }
            return new ServersComplexPreference<Preference>(list);
        } else if (preference == ApplicationPreference.Plugin) {
            return null;
        }
        // typed turns the switches into Booleans; a key missing from the table gives Boolean.FALSE
        // for a switch and null otherwise.
        return typed(preference, values.get(preference.toString()));
    }

    public String getLocalRepositoryPath() {
        return get(ApplicationPreference.LocalRepositoryPath);
    }

    public synchronized boolean isLocalRepositoryFolderViewEnabled() {
        // The profile-only switches ignore ApplicationProperties, so the user can't override them;
        // parseBoolean treats a missing or non-"true" value as false, e.g. "yes" is false.
        return Boolean.parseBoolean(values.get(FOLDER_VIEW));
    }

    public synchronized boolean isInternationalFont() {
        return Boolean.parseBoolean(values.get(INTERNATIONAL_FONT));
    }

    public synchronized boolean isUseMessenger() {
        return Boolean.parseBoolean(values.get(USE_MESSENGER));
    }

    /**
     * @return whether the models open in a workspace are opened again the
     * next time
     */
    public synchronized boolean isSaveSession() {
        return Boolean.parseBoolean(values.get(SAVE_SESSION));
    }

    /**
     * @return whether the user may keep his own list of repository servers
     */
    public synchronized boolean isServerRepositoryEnabled() {
        return Boolean.parseBoolean(values.get(SERVER_REPOSITORY));
    }

    /**
     * @return whether objects are shown with their identity (prefix)
     */
    public synchronized boolean isUseObjectIdentity() {
        return Boolean.parseBoolean(values.get(OBJECT_IDENTITY));
    }

    public boolean isGrid() {
        return getBoolean(ApplicationPreference.Grid);
    }

    public void setGrid(boolean grid) {
        set(ApplicationPreference.Grid, grid);
    }

    public boolean isSnap() {
        return getBoolean(ApplicationPreference.Snap);
    }

    public void setSnap(boolean snap) {
        set(ApplicationPreference.Snap, snap);
    }

    public boolean isDrawShadows() {
        return getBoolean(ApplicationPreference.DrawShadows);
    }

    public void setDrawShadows(boolean drawShadows) {
        set(ApplicationPreference.DrawShadows, drawShadows);
    }

    public boolean isDrawNonownedTransparent() {
        return getBoolean(ApplicationPreference.DrawNonownedTransparent);
    }

    public void setDrawNonownedTransparent(boolean transparent) {
        set(ApplicationPreference.DrawNonownedTransparent, transparent);
    }

    /**
     * @return the address of the extension update information
     */
    public String getPluginUpdateServer() {
        return get(ApplicationPreference.PluginUpdateServer);
    }

    public void setPluginUpdateServer(String server) {
        set(ApplicationPreference.PluginUpdateServer, server);
    }

    public boolean isPluginAutoCheckUpdates() {
        return getBoolean(ApplicationPreference.PluginAutoCheckUpdates);
    }

    public void setPluginAutoCheckUpdates(boolean check) {
        set(ApplicationPreference.PluginAutoCheckUpdates, check);
    }

    public boolean isPluginAutoInstallUpdates() {
        return getBoolean(ApplicationPreference.PluginAutoInstallUpdates);
    }

    public void setPluginAutoInstallUpdates(boolean install) {
        set(ApplicationPreference.PluginAutoInstallUpdates, install);
    }

    public boolean isPluginAutoInstallExtensions() {
        return getBoolean(ApplicationPreference.PluginAutoInstallExtensions);
    }

    public void setPluginAutoInstallExtensions(boolean install) {
        set(ApplicationPreference.PluginAutoInstallExtensions, install);
    }

    // the user's value while the preference is editable, otherwise the profile's
    private String get(ApplicationPreference preference) {
        // Locked preferences skip ApplicationProperties entirely. Example: the profile sets
        // PluginUpdateServer editable="false", so a URL the user stored is ignored and the
        // profile's URL is returned.
        String user = getEditability(preference) ? ApplicationProperties.getProperty(key(preference)) : null;
        if (user != null) {
            return user;
        }
        synchronized (this) {
            return values.get(preference.toString());
        }
    }

    private boolean getBoolean(ApplicationPreference preference) {
        return Boolean.parseBoolean(get(preference));
    }

    private void set(ApplicationPreference preference, Object value) {
        // old is the effective value before the write, typed like value for the switches, so
        // PropertyChangeSupport skips the event when both are equal and non-null: setGrid(false)
        // while Grid is already false fires nothing. A null value removes the user's key, so get
        // falls back to the profile. On a locked preference the value is stored, but get keeps
        // returning the profile's.
        Object old = typed(preference, get(preference));
        ApplicationProperties.setProperty(key(preference), value == null ? null : value.toString());
        changeSupport.firePropertyChange(preference.toString(), old, value);
    }

    /*
     * The extension update switches share their keys with the settings the
     * application reads at start.
     */
    private static String key(ApplicationPreference preference) {
        switch (preference) {
            case PluginAutoCheckUpdates:
                return "extension.update.auto";
            case PluginAutoInstallUpdates:
                return "extension.update.auto.install";
            default:
                return preference.toString();
        }
    }

    private static Object typed(ApplicationPreference preference, String value) {
        // Boolean.valueOf ignores case and maps null to false, so "TRUE" becomes true and a
        // missing value false.
        if (BOOLEANS.contains(preference)) {
            return Boolean.valueOf(value);
        }
        return value;
    }

    private Map<ApplicationPreference, Object> currentValues() {
        Map<ApplicationPreference, Object> result = new EnumMap<>(ApplicationPreference.class);
        for (ApplicationPreference preference : ApplicationPreference.values()) {
            // Plugin has no value and ServerRepositories is not in the table, so neither is
            // compared, and fireChanges never announces a change of servers.
            if (preference != ApplicationPreference.Plugin && preference != ApplicationPreference.ServerRepositories) {
                result.put(preference, typed(preference, get(preference)));
            }
        }
        return result;
    }

    private void fireChanges(Map<ApplicationPreference, Object> before) {
        Map<ApplicationPreference, Object> after = currentValues();
        for (Map.Entry<ApplicationPreference, Object> entry : after.entrySet()) {
            Object old = before.get(entry.getKey());
            // Objects.equals copes with null on either side; before has every key after has, since
            // both come from currentValues.
            if (!Objects.equals(old, entry.getValue())) {
                changeSupport.firePropertyChange(entry.getKey().toString(), old, entry.getValue());
            }
        }
    }

    private void load() {
        File file = null;
        try {
            // The lookup runs outside the monitor; if it fails, file stays null and only the
            // defaults apply.
            file = new DefaultProfiles().getDefaultProfile(DefaultProfiles.ProfileType.APPLICATION_PROFILE);
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Could not look up the application profile", ex);
        }
        synchronized (this) {
            // Clearing first means a re-read drops the values, locks and servers of an earlier
            // profile, including the override of useDemoProfile, instead of merging with them.
            values.clear();
            locked.clear();
            servers.clear();
            values.put(ApplicationPreference.LocalRepositoryPath.toString(),
                    new File(System.getProperty("user.home"), "My Repositories").getPath());
            values.put(ApplicationPreference.PluginUpdateServer.toString(), "http://localhost:8086/update.xml");
            values.put(ApplicationPreference.PluginAutoCheckUpdates.toString(), "true");
            values.put(ApplicationPreference.PluginAutoInstallUpdates.toString(), "false");
            values.put(ApplicationPreference.PluginAutoInstallExtensions.toString(), "false");
            values.put(ApplicationPreference.Grid.toString(), "false");
            values.put(ApplicationPreference.Snap.toString(), "true");
            values.put(ApplicationPreference.DrawShadows.toString(), "true");
            values.put(ApplicationPreference.DrawNonownedTransparent.toString(), "false");
            values.put(FOLDER_VIEW, "true");
            values.put(INTERNATIONAL_FONT, "false");
            values.put(USE_MESSENGER, "false");
            values.put(SAVE_SESSION, "true");
            values.put(SERVER_REPOSITORY, "true");
            values.put(OBJECT_IDENTITY, "false");
            // A missing or non-regular file keeps the defaults; read runs under this monitor, so
            // no other caller sees a half-read table.
            if (file != null && file.isFile()) {
                LOG.log(Level.INFO, "Using the application profile {0}", file);
                read(file);
            }
        }
    }

    private void read(File file) {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // The reader is told not to resolve external entities or process DTDs; preference and
        // server elements are matched by local name at any depth.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            try {
                while (reader.hasNext()) {
                    if (reader.next() != XMLStreamReader.START_ELEMENT) {
                        continue;
                    }
                    if ("preference".equals(reader.getLocalName())) {
                        String name = reader.getAttributeValue(null, "name");
                        String value = reader.getAttributeValue(null, "value");
                        // A preference without a value can still be locked below; the value is
                        // trimmed, and a later element with the same name wins.
                        if (name != null && value != null) {
                            values.put(name, value.trim());
                        }
                        if (name != null && "false".equals(reader.getAttributeValue(null, "editable"))) {
                            locked.add(name);
                        }
                    } else if ("server".equals(reader.getLocalName())) {
                        servers.add(readServer(reader));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException | XMLStreamException | RuntimeException ex) {
            // Entries read before a failure stay in the table and lists, so a broken file applies
            // up to the failing point; a port that is not a number in readServer ends the read
            // here too.
            LOG.log(Level.WARNING, "Could not read the application profile " + file, ex);
        }
    }

    private static ServerComplexPreference readServer(XMLStreamReader reader) {
        String hostname = reader.getAttributeValue(null, "hostname");
        boolean ssl = Boolean.parseBoolean(reader.getAttributeValue(null, "ssl"));
        String port = reader.getAttributeValue(null, "port");
        // Without a port the default follows ssl: 443 for ssl="true", 80 otherwise; a port that
        // isn't a number throws NumberFormatException, which read catches.
        int httpPort = port == null ? (ssl ? 443 : 80) : Integer.parseInt(port.trim());
        String name = reader.getAttributeValue(null, "name");
        String uuid = reader.getAttributeValue(null, "uuid");
        // Without a uuid, one is derived by name from hostname and port, so the same server gets
        // the same uuid on every read; e.g. hostname localhost with neither port nor ssl hashes
        // "localhost:80".
        if (uuid == null) {
            uuid = UUID.nameUUIDFromBytes((hostname + ":" + httpPort).getBytes(StandardCharsets.UTF_8)).toString();
        }
        // The display name falls back to the hostname.
        return new ServerComplexPreference(name == null ? hostname : name,
                reader.getAttributeValue(null, "description"), hostname, httpPort, ssl, uuid);
    }
}
