/*
 * Keeps the list of known servers and their stored logins. It reads them from an XML settings file
 * under the roaming application-data folder, which is checked against the bundled servers.xsd, and
 * adds read-only servers from the application profile. It writes them back on save and notifies
 * listeners through property change events. Two pieces of state are shared: the servers list,
 * which stays null until loadServers runs, and a credentials map keyed by server uuid. loadServers
 * must run before createServer, removeServer, the move methods or save, because each of them works
 * on the servers list.
 */
package se.pelrabex.mt.settings;

import galvovan.Application;
import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.PreferenceListEntry;
import se.pelrabex.config.application.ServerComplexPreference;
import se.pelrabex.config.application.ServersComplexPreference;
import se.pelrabex.extensions.store.connection.Server;

/**
 * The shared instance comes from getInstance, but the package-private constructor lets code in
 * this package create separate instances, each with its own list and credentials.
 */
public class ServerSettingsManager {

    /**
     * Null means nothing has been loaded yet; isLoaded tests exactly this, and loadServers
     * replaces it with a list before reading anything.
     */
    private List<Server> servers = null;
    /**
     * Logins for profile servers, keyed by uuid: parseCredential fills it from the file,
     * loadApplicationProfileServers applies it, and save updates it before writing it back out.
     */
    private Map<UUID, Credential> credentials = new HashMap<UUID, Credential>();
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    /**
     * If the system property is unset, the File constructor with a null parent uses the child
     * string alone, giving the absolute path /settings/servers.xml.
     */
    private static final File SETTINGS_FILE = new File(System.getProperty("2c8.appdata.roaming"), "/settings/servers.xml");
    private static final String XMLNS = "http://www.2c8.com/ns/servers";
    private static final String XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String SERVER_SETTINGS = "server-settings";
    private static final String SERVER = "server";
    private static final String CREDENTIAL = "credential";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    /**
     * This String constant shadows the java.util.UUID class name inside this class, so code that
     * calls the class's static methods spells out java.util.UUID in full.
     */
    private static final String UUID = "uuid";
    private static final String HOSTNAME = "hostname";
    private static final String HTTP_PORT = "http-port";
    private static final String SSL = "ssl";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static ServerSettingsManager instance = null;

    /**
     * The instance is created on the first call and reused after that.
     */
    public static ServerSettingsManager getInstance() {
        if (instance == null) {
            instance = new ServerSettingsManager();
        }
        return instance;
    }

    ServerSettingsManager() {
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public boolean isLoaded() {
        return servers != null;
    }

    /**
     * The server must be in the list and not last: indexOf returns -1 for an unknown server, and
     * swapping index -1, or last plus one, makes Collections.swap throw IndexOutOfBoundsException.
     */
    public void moveDownServer(Server server) {
        int indexOf = servers.indexOf(server);
        Collections.swap(servers, indexOf, indexOf + 1);
    }

    /**
     * The server must be in the list and not first; for the first server at index 0, swapping with
     * -1 throws IndexOutOfBoundsException.
     */
    public void moveUpServer(Server server) {
        int indexOf = servers.indexOf(server);
        Collections.swap(servers, indexOf, indexOf - 1);
    }

    /**
     * The first call builds the list and returns a read-only view of it; later calls return the
     * stored list itself. Exceptions thrown while reading the file leave a non-null, partly filled
     * list, so a retry does not reload.
     */
    public List<Server> loadServers() throws SAXException, IOException, ParserConfigurationException {
        if (isLoaded()) {
            return servers;
        }
        servers = new ArrayList<Server>();
        // In command-line server mode the list stays empty and counts as loaded, so neither the
        // file nor the profile is read.
        if (Application.isCommandLineServer()) {
            return Collections.unmodifiableList(servers);
        }
        if (ApplicationProfileDudemeister.instance().isServerRepositoryEnabled()) {
            loadSettings();
        }
        // This must run after loadSettings, because profile servers get their username and
        // password from credentials that loadSettings has already put into the map.
        loadApplicationProfileServers();
        return Collections.unmodifiableList(servers);
    }

    public Server createServer() {
        Server server = new Server();
        server.setName(Babel.getInstance().getLanguageBundle().getString("Server.default_name"));
        server.setDescription(Babel.getInstance().getLanguageBundle().getString("Server.default_description"));
        server.setHostname("");
        servers.add(server);
        // PropertyChangeSupport fires only when old and new values differ; here the old value is
        // null, so a new server always produces an event.
        changeSupport.firePropertyChange(SERVER_ADDED, null, server);
        return server;
    }

    public void removeServer(Server server) {
        servers.remove(server);
        // The event fires even when the server was not in the list.
        changeSupport.firePropertyChange(SERVER_REMOVED, server, null);
    }

    /**
     * Rebuilds the whole file from memory on each call: editable servers come first as server
     * elements, then one credential element for each map entry. Nothing is written in command-line
     * server mode.
     */
    public void save() throws ParserConfigurationException, TransformerConfigurationException, TransformerException, IOException {
        if (Application.isCommandLineServer()) {
            return;
        }
        // Creates the settings folder if it is missing, so that opening the output stream does not
        // fail.
        SETTINGS_FILE.getParentFile().mkdirs();
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement(SERVER_SETTINGS);
        rootElement.setAttribute("xmlns", XMLNS);
        rootElement.setAttribute("xmlns:xsi", XMLNS_XSI);
        doc.appendChild(rootElement);

        // Editable servers are written in full; profile servers only keep their credentials
        for (Server server : servers) {
            if (server.isEditable()) {
                Element serverElement = doc.createElementNS(XMLNS, SERVER);
                rootElement.appendChild(serverElement);
                writeServer(serverElement, server, doc);
            } else {
                String username = server.getUsername();
                String password = server.getPassword();
                // A profile server with a blank login drops its stored credential. For example,
                // username "bob" with an empty password removes that uuid from the map instead of
                // saving half a login.
                if (username == null || password == null || username.isEmpty() || password.isEmpty()) {
                    credentials.remove(server.getUuid());
                    continue;
                }
                credentials.put(server.getUuid(), new Credential(username, password));
            }
        }

        // Map entries for uuids that match no current profile server are kept and written again,
        // because only blank logins of listed servers remove entries.
        for (Map.Entry<UUID, Credential> entry : credentials.entrySet()) {
            String uuid = entry.getKey().toString();
            Credential cred = entry.getValue();
            Element credElement = doc.createElementNS(XMLNS, CREDENTIAL);
            rootElement.appendChild(credElement);
            writeCredential(credElement, cred, uuid, doc);
        }

        // write the content into xml file
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);

        // The file is overwritten in place; if transform throws, close is skipped and the
        // exception reaches the caller.
        FileOutputStream out = new FileOutputStream(SETTINGS_FILE);
        StreamResult result = new StreamResult(out);

        transformer.transform(source, result);
        out.close();
        // The event carries the live servers list as its new value.
        changeSupport.firePropertyChange(SERVERS_SAVED, null, servers);
    }
    public static final String SERVER_ADDED = "serverAdded";
    public static final String SERVER_REMOVED = "serverRemoved";
    public static final String SERVERS_SAVED = "serversSaved";

    private void loadApplicationProfileServers() {
        // Servers from the application profile are read-only; stored credentials are applied by uuid
        ServersComplexPreference<Preference> serverSettings = (ServersComplexPreference) ApplicationProfileDudemeister.instance().getDefault(ApplicationPreference.ServerRepositories);
        List<PreferenceListEntry<? extends Preference>> serverList = serverSettings.getList();
        for (PreferenceListEntry<? extends Preference> preferenceListEntry : serverList) {
            ServerComplexPreference serverPreference = (ServerComplexPreference) preferenceListEntry.getEntry();
            Server server = new Server();
            server.setName(serverPreference.getName());
            server.setDescription(serverPreference.getDescription());
            server.setHostname(serverPreference.getHostname());
            server.setHttpPort(serverPreference.getHttpPort());
            server.setSsl(serverPreference.isSSL());
            // The profile uuid must be a valid UUID string, or fromString throws
            // IllegalArgumentException and the remaining profile servers are not added.
            server.setUuid(java.util.UUID.fromString(serverPreference.getUuid()));
            if (credentials.containsKey(server.getUuid())) {
                Credential cred = credentials.get(server.getUuid());
                server.setUsername(cred.getUsername());
                server.setPassword(cred.getPassword());
            }
            // Profile servers are marked read-only, so save writes only their credentials and not
            // the full server element.
            server.setEditable(false);
            
            servers.add(server);
        }
    }

    private void loadSettings() throws SAXException, IOException, ParserConfigurationException {
        // A missing file is normal before the first save; it leaves only profile servers in the
        // list.
        if (!SETTINGS_FILE.exists()) {
            Logger.getLogger(ServerSettingsManager.class.getName()).log(Level.INFO, "No settings file for server login. File not found: {0}", SETTINGS_FILE);
            return;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);
        // Rejecting any DOCTYPE stops the parser from processing document type declarations,
        // including external entities.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // create a SchemaFactory capable of understanding WXS schemas
        SchemaFactory sf = SchemaFactory.newInstance(W3C_XML_SCHEMA);

        // load a WXS schema, represented by a Schema instance
        Schema schema = sf.newSchema(new javax.xml.transform.stream.StreamSource(getClass().getResourceAsStream("/servers.xsd")));

        // create a Validator instance, which can be used to validate an instance document
        Validator validator = schema.newValidator();

        // The schema is attached to the factory, so the parser validates while it parses, and the
        // validator below checks the finished DOM a second time.
        dbf.setSchema(schema);

        // Then continue reading it as usual...
        Document document = null;
        // The finally block closes the stream whether or not parsing throws.
        FileInputStream in = new FileInputStream(SETTINGS_FILE);
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            document = db.parse(in);
        } finally {
            in.close();
        }
        // A SAXParseException from validation is logged and loading stops, leaving the list and
        // credentials empty. Other SAXExceptions and IOExceptions reach the caller.
        try {
            validator.validate(new DOMSource(document));
        } catch (SAXParseException ex) {
            Logger.getLogger(ServerSettingsManager.class.getName()).log(Level.SEVERE, "Failed to parse " + SETTINGS_FILE, ex);
            return;
        }
        
        // Schema validation OK., we can assume safe structure. 

        Element rootElement = document.getDocumentElement();
        // Only direct children of the root are read; the instanceof check skips whitespace text
        // and comment nodes between elements.
        NodeList nodes = rootElement.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                Element child = (Element) node;
                if (SERVER.equals(child.getTagName())) {
                    parseServer(child);
                } else if (CREDENTIAL.equals(child.getTagName())) {
                    parseCredential(child);
                }
            }
        }
    }

    private void parseCredential(Element e) {
        Credential c = new Credential();
        NodeList nodes = e.getChildNodes();
        // The uuid is read as an attribute in the servers namespace, matching how writeCredential
        // sets it.
        UUID uuid = java.util.UUID.fromString(e.getAttributeNS(XMLNS, UUID));
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                Element child = (Element) node;
                if (USERNAME.equals(child.getTagName())) {
                    c.setUsername(child.getTextContent());
                } else if (PASSWORD.equals(child.getTagName())) {
                    c.setPassword(child.getTextContent());
                }
            }
        }
        // If two credential elements share a uuid, the one read later replaces the earlier one.
        credentials.put(uuid, c);
    }

    private void parseServer(Element e) {
        Server s = new Server();
        NodeList nodes = e.getChildNodes();
        String uuid = e.getAttributeNS(XMLNS, UUID);
        // Servers from the file keep their stored uuid, so editing and saving does not change
        // their identity.
        s.setUuid(java.util.UUID.fromString(uuid));
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                Element child = (Element) node;
                if (NAME.equals(child.getTagName())) {
                    s.setName(child.getTextContent());
                } else if (DESCRIPTION.equals(child.getTagName())) {
                    s.setDescription(child.getTextContent());
                } else if (HOSTNAME.equals(child.getTagName())) {
                    s.setHostname(child.getTextContent());
                } else if (HTTP_PORT.equals(child.getTagName())) {
                    // parseInt throws NumberFormatException on non-numeric text, while
                    // parseBoolean returns false for anything other than "true" in any letter
                    // case.
                    s.setHttpPort(Integer.parseInt(child.getTextContent()));
                } else if (SSL.equals(child.getTagName())) {
                    s.setSsl(Boolean.parseBoolean(child.getTextContent()));
                } else if (USERNAME.equals(child.getTagName())) {
                    s.setUsername(child.getTextContent());
                } else if (PASSWORD.equals(child.getTagName())) {
                    s.setPassword(child.getTextContent());
                }
            }
        }
        // The editable flag is not set here, so servers read from the file keep the value a new
        // Server starts with.
        servers.add(s);
    }

    private void writeServer(Element serverElement, Server server, Document doc) throws DOMException {
        serverElement.setAttributeNS(XMLNS, UUID, server.getUuid().toString());

        Element nameElement = doc.createElementNS(XMLNS, NAME);
        nameElement.appendChild(doc.createTextNode(server.getName()));
        serverElement.appendChild(nameElement);

        Element descriptionElement = doc.createElementNS(XMLNS, DESCRIPTION);
        descriptionElement.appendChild(doc.createTextNode(server.getDescription()));
        serverElement.appendChild(descriptionElement);

        Element hostnameElement = doc.createElementNS(XMLNS, HOSTNAME);
        hostnameElement.appendChild(doc.createTextNode(server.getHostname()));
        serverElement.appendChild(hostnameElement);

        Element httpPortElement = doc.createElementNS(XMLNS, HTTP_PORT);
        httpPortElement.appendChild(doc.createTextNode(Integer.toString(server.getHttpPort())));
        serverElement.appendChild(httpPortElement);

        Element sslElement = doc.createElementNS(XMLNS, SSL);
        sslElement.appendChild(doc.createTextNode(Boolean.toString(server.isSsl())));
        serverElement.appendChild(sslElement);

        String username = server.getUsername();
        String password = server.getPassword();

        // Either both login fields are written or neither is; a server with username "bob" and no
        // password is saved without a login.
        if (username == null || password == null || username.isEmpty() || password.isEmpty()) {
            return;
        }

        Element usernameElement = doc.createElementNS(XMLNS, USERNAME);
        usernameElement.appendChild(doc.createTextNode(username));
        serverElement.appendChild(usernameElement);

        Element passwordElement = doc.createElementNS(XMLNS, PASSWORD);
        passwordElement.appendChild(doc.createTextNode(password));
        serverElement.appendChild(passwordElement);
    }

    /**
     * Uses the same namespaced uuid attribute and username and password element names that
     * parseCredential reads.
     */
    private void writeCredential(Element credElement, Credential cred, String uuid, Document doc) throws DOMException {
        credElement.setAttributeNS(XMLNS, UUID, uuid);

        Element nameElement = doc.createElementNS(XMLNS, USERNAME);
        nameElement.appendChild(doc.createTextNode(cred.getUsername()));
        credElement.appendChild(nameElement);

        Element descriptionElement = doc.createElementNS(XMLNS, PASSWORD);
        descriptionElement.appendChild(doc.createTextNode(cred.getPassword()));
        credElement.appendChild(descriptionElement);
    }

    /**
     * A non-static inner class, so each Credential holds a reference to its ServerSettingsManager.
     * Fields may stay null when parseCredential finds no matching child elements.
     */
    private class Credential {

        private String username;
        private String password;

        public Credential() {
        }

        public Credential(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
