/*
 * Creates and opens a local repository kept as one H2 database file in a given folder. The
 * constructor fixes the database name from the single file ending in .h2.db there, or uses a
 * default name when there is none. create builds the schema and first rows and removes the files
 * again if that fails; getConnection opens only an existing database. Every connection from either
 * path is tracked in a shared synchronized set, so close can shut them all.
 */
package se.pelrabex.mt.datasources;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.h2.Driver;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.connection.MTDataSource;

/**
 * A local repository database: one H2 database (page store, file
 * {@code <name>.h2.db}) in the repository folder.
 * <p>
 * The schema: {@code properties} (the repository's named values, among them
 * {@value #VERSION_PROPERTY} and {@value #CONFIGURATION_PROPERTY}),
 * {@code repository}, {@code workspace}, {@code users} and {@code language}.
 */
public class H2LocalDataSource implements LocalDataSource, MTDataSource {

    /** The database version this data source creates and reads. */
    public static final int DATABASE_VERSION = 75;

    /** The property holding the database version. */
    public static final String VERSION_PROPERTY = "databaseVersion";

    /** The property holding the repository configuration XML. */
    public static final String CONFIGURATION_PROPERTY = "repositoryConfiguration";

    /** The property holding the colour profile the repository was created with. */
    public static final String COLOR_PROFILE_PROPERTY = "colorProfile";

    /**
     * Suffix of the page store's database file. It finds an existing database in the constructor
     * and names the file that create must not find.
     */
    private static final String DATABASE_SUFFIX = ".h2.db";
    /**
     * Name used when the folder has no database yet, giving the file repository.h2.db.
     */
    private static final String DEFAULT_DATABASE_NAME = "repository";
    /**
     * Title of the one workspace that create makes.
     */
    private static final String DEFAULT_WORKSPACE = "Default";

    /**
     * Run in this order by create. Each table comes after the tables its foreign keys reference:
     * repository before workspace and language, model and symbol before vertex, vertex before
     * edge.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE properties (prop_key VARCHAR(255) PRIMARY KEY, prop_value CLOB)",
        "CREATE TABLE repository (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36) NOT NULL UNIQUE,"
            + " title VARCHAR(255) NOT NULL)",
        "CREATE TABLE workspace (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
            + " repository_id BIGINT NOT NULL REFERENCES repository(id), title VARCHAR(255) NOT NULL,"
            + " locked BOOLEAN DEFAULT FALSE NOT NULL)",
        "CREATE TABLE users (id BIGINT AUTO_INCREMENT PRIMARY KEY, user_name VARCHAR(255) NOT NULL UNIQUE,"
            + " first_name VARCHAR(255), last_name VARCHAR(255), enabled BOOLEAN DEFAULT TRUE NOT NULL,"
            + " admin BOOLEAN DEFAULT FALSE NOT NULL)",
        "CREATE TABLE language (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
            + " repository_id BIGINT NOT NULL REFERENCES repository(id), uuid VARCHAR(36) NOT NULL,"
            + " title VARCHAR(255) NOT NULL, locale VARCHAR(35), default_language BOOLEAN DEFAULT FALSE NOT NULL)",
        "CREATE TABLE title (owner_uuid VARCHAR(36) NOT NULL, language_id BIGINT NOT NULL REFERENCES language(id),"
            + " title CLOB, PRIMARY KEY (owner_uuid, language_id))",
        "CREATE TABLE model (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36) NOT NULL UNIQUE,"
            + " workspace_id BIGINT NOT NULL REFERENCES workspace(id), type_id VARCHAR(255) NOT NULL,"
            + " prefix VARCHAR(255), reference_id VARCHAR(255), workflow_state VARCHAR(32) NOT NULL,"
            + " revision_locked BOOLEAN DEFAULT FALSE NOT NULL)",
        "CREATE TABLE revision_log (id BIGINT AUTO_INCREMENT PRIMARY KEY, model_uuid VARCHAR(36) NOT NULL,"
            + " made TIMESTAMP NOT NULL, message CLOB)",
        "CREATE TABLE breakdown (owner_uuid VARCHAR(36) NOT NULL, model_uuid VARCHAR(36) NOT NULL,"
            + " PRIMARY KEY (owner_uuid, model_uuid))",
        "CREATE TABLE symbol (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36) NOT NULL UNIQUE,"
            + " workspace_id BIGINT NOT NULL REFERENCES workspace(id), type_id VARCHAR(255) NOT NULL,"
            + " variant_id VARCHAR(255) NOT NULL, prefix VARCHAR(255), reference_id VARCHAR(36),"
            + " home_model VARCHAR(36))",
        "CREATE TABLE vertex (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36) NOT NULL UNIQUE,"
            + " model_id BIGINT NOT NULL REFERENCES model(id) ON DELETE CASCADE,"
            + " symbol_id BIGINT NOT NULL REFERENCES symbol(id), layer VARCHAR(36), x INT NOT NULL, y INT NOT NULL,"
            + " width INT NOT NULL, height INT NOT NULL, z_order INT NOT NULL, appearance CLOB)",
        "CREATE TABLE edge (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36) NOT NULL UNIQUE,"
            + " model_id BIGINT NOT NULL REFERENCES model(id) ON DELETE CASCADE, type_id VARCHAR(255) NOT NULL,"
            + " from_vertex_id BIGINT NOT NULL REFERENCES vertex(id) ON DELETE CASCADE,"
            + " to_vertex_id BIGINT NOT NULL REFERENCES vertex(id) ON DELETE CASCADE,"
            + " router_id VARCHAR(255), control_points CLOB, appearance CLOB)",
        "CREATE TABLE attribute_type (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36) NOT NULL UNIQUE,"
            + " title VARCHAR(255) NOT NULL, data_type VARCHAR(255) NOT NULL, refinement VARCHAR(255),"
            + " models BOOLEAN DEFAULT FALSE NOT NULL, symbol_types VARCHAR(4000), hidden CLOB)",
        "CREATE TABLE attribute_value (owner_uuid VARCHAR(36) NOT NULL, type_uuid VARCHAR(36) NOT NULL,"
            + " data CLOB, PRIMARY KEY (owner_uuid, type_uuid))",
        "CREATE TABLE plugin_data (id BIGINT AUTO_INCREMENT PRIMARY KEY, provider_uuid VARCHAR(36) NOT NULL,"
            + " type_id VARCHAR(255), content BLOB)",
        "CREATE TABLE user_privilege (user_id BIGINT NOT NULL REFERENCES users(id) ON DELETE CASCADE,"
            + " repository_id BIGINT NOT NULL REFERENCES repository(id), privilege VARCHAR(32) NOT NULL,"
            + " PRIMARY KEY (user_id, repository_id, privilege))"
    };

    private final File directory;
    /**
     * Fixed by the constructor; it gives both the file name checked by create and the path in the
     * JDBC URL.
     */
    private final String databaseName;
    /**
     * Connections handed out and not yet seen closed; connect prunes the closed ones and close
     * empties the set.
     */
    private final Set<Connection> connections = Collections.synchronizedSet(new HashSet<>());

    /**
     * @param directory the repository folder
     * @throws IOException if the folder is not a folder or holds more than one
     * database
     */
    public H2LocalDataSource(File directory) throws IOException {
        if (!directory.isDirectory()) {
            throw new IOException("Not a folder: " + directory.getAbsolutePath());
        }
        File[] databases = directory.listFiles((dir, name) -> name.endsWith(DATABASE_SUFFIX));
        // listFiles gives null when the folder can't be listed, which is reported apart from a
        // folder holding too many databases.
        if (databases == null) {
            throw new IOException("Could not read the folder " + directory.getAbsolutePath());
        } else if (databases.length > 1) {
            throw new IOException("More than one repository database in " + directory.getAbsolutePath());
        }
        this.directory = directory;
        // The name is the file name without the suffix, e.g. projects.h2.db gives projects. With
        // no database file the default name is used, and create may make that file later.
        this.databaseName = databases.length == 1
                ? databases[0].getName().substring(0, databases[0].getName().length() - DATABASE_SUFFIX.length())
                : DEFAULT_DATABASE_NAME;
    }

    @Override
    public void create(String name, String configXml, File colorProfile, String user, String firstName,
            String lastName) throws SQLException, IOException {
        // Because the constructor takes the name from an existing file, any folder that already
        // holds a database fails here.
        if (new File(directory, databaseName + DATABASE_SUFFIX).exists()) {
            throw new IOException("There already is a repository in " + directory.getAbsolutePath());
        }
        List<String[]> attributeTypes = new ArrayList<>();
        // The configuration and colour profile are read before anything is written, so an
        // IOException from them leaves no database files to clean up.
        List<String[]> languages = readConfiguration(configXml, attributeTypes);
        String colorProfileContent = colorProfile == null ? null
                : new String(Files.readAllBytes(colorProfile.toPath()), StandardCharsets.UTF_8);

        // connect(false) leaves out IFEXISTS, so H2 creates the database file on this connection.
        try (Connection connection = connect(false)) {
            // With auto-commit off, the properties and rows written below are committed together
            // at the end.
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                for (String sql : SCHEMA) {
                    statement.execute(sql);
                }
            }
            // DATABASE_VERSION goes into the properties table as decimal text, next to the
            // configuration XML and colour profile when those are given.
            setProperty(connection, VERSION_PROPERTY, Integer.toString(DATABASE_VERSION));
            if (configXml != null) {
                setProperty(connection, CONFIGURATION_PROPERTY, configXml);
            }
            if (colorProfileContent != null) {
                setProperty(connection, COLOR_PROFILE_PROPERTY, colorProfileContent);
            }
            // The generated key of the repository row ties the workspace and every language row to
            // it.
            long repositoryID = insert(connection, "INSERT INTO repository (uuid, title) VALUES (?, ?)",
                    UUID.randomUUID().toString(), name);
            insert(connection, "INSERT INTO workspace (repository_id, title) VALUES (?, ?)",
                    repositoryID, DEFAULT_WORKSPACE);
            // The creating user becomes an enabled administrator.
            insert(connection, "INSERT INTO users (user_name, first_name, last_name, enabled, admin)"
                    + " VALUES (?, ?, ?, TRUE, TRUE)", user, firstName, lastName);
            for (String[] language : languages) {
                // Each language gets a fresh UUID; its third field is "true" only for a default
                // language.
                insert(connection, "INSERT INTO language (repository_id, uuid, title, locale, default_language)"
                        + " VALUES (?, ?, ?, ?, ?)", repositoryID, UUID.randomUUID().toString(), language[0],
                        language[1], Boolean.parseBoolean(language[2]));
            }
            // Missing attributes of an attribute-type element stay null. A null uuid, name or data
            // type breaks a NOT NULL column, and the SQLException removes the half-made database.
            for (String[] type : attributeTypes) {
                insert(connection, "INSERT INTO attribute_type (uuid, title, data_type, refinement, models,"
                        + " symbol_types) VALUES (?, ?, ?, ?, ?, ?)", type[0], type[1], type[2], type[3],
                        Boolean.parseBoolean(type[4]), type[5]);
            }
            connection.commit();
        } catch (SQLException | RuntimeException ex) {
            // The try-with-resources connection is already closed by now. deleteDatabaseFiles
            // closes any other tracked connection and deletes the files, then the original
            // exception is rethrown.
            deleteDatabaseFiles();
            throw ex;
        }
    }

    @Override
    public File getDirectory() {
        return directory;
    }

    /**
     * Opens a connection to the repository database. The connection is
     * closed by the caller, or by {@link #close()}.
     *
     * @return a new connection
     * @throws SQLException if there is no repository database or it can't be
     * opened, e.g. because another program has it open
     */
    public Connection getConnection() throws SQLException {
        // IFEXISTS keeps a missing database from being created empty here.
        return connect(true);
    }

    /**
     * Closes every connection handed out and so the database.
     */
    @Override
    public void close() {
        // The set is copied and cleared under the lock and the connections are closed outside it,
        // so a slow close doesn't hold up connect. Connections opened after the copy stay in the
        // set for the next close.
        List<Connection> open;
        synchronized (connections) {
            open = new ArrayList<>(connections);
            connections.clear();
        }
        for (Connection connection : open) {
            try {
                connection.close();
            } catch (SQLException ex) {
                // the connection is gone either way
            }
        }
    }

    private Connection connect(boolean mustExist) throws SQLException {
        // MV_STORE=FALSE selects H2's page store, whose file ends in .h2.db as the suffix expects.
        // IFEXISTS=TRUE makes opening fail when that file is missing. Example: folder /data/repo
        // gives jdbc:h2:/data/repo/repository;MV_STORE=FALSE;IFEXISTS=TRUE.
        String url = "jdbc:h2:" + new File(directory, databaseName).getAbsolutePath() + ";MV_STORE=FALSE"
                + (mustExist ? ";IFEXISTS=TRUE" : "");
        Properties info = new Properties();
        info.setProperty("user", "sa");
        info.setProperty("password", "");
        Connection connection = Driver.load().connect(url, info);
        synchronized (connections) {
            // Closed connections are pruned on every connect, so connections their callers closed
            // don't build up in the set.
            connections.removeIf(H2LocalDataSource::isClosed);
            connections.add(connection);
        }
        return connection;
    }

    /**
     * The properties table has no generated key, so a plain insert is used here instead of insert.
     */
    private static void setProperty(Connection connection, String key, String value) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO properties (prop_key, prop_value) VALUES (?, ?)")) {
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();
        }
    }

    /**
     * Binds the values to the placeholders in order with setObject and returns the first generated
     * key, or -1 when the statement gives none.
     */
    private static long insert(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : -1;
            }
        }
    }

    /**
     * Reads the languages of a repository configuration: its
     * {@code language} elements, with the attributes {@code name},
     * {@code locale} and {@code default}. A configuration without languages,
     * or no configuration, gives one default language in the language of the
     * default locale. Its {@code attribute-type} elements, with the
     * attributes {@code uuid}, {@code name}, {@code data-type},
     * {@code refinement}, {@code models} ("true" when connected to models)
     * and {@code symbol-types} (symbol type ids separated by spaces), are
     * added to the attribute types.
     *
     * @return title, locale and "true" for the default language, of each
     * language
     */
    private static List<String[]> readConfiguration(String configXml, List<String[]> attributeTypes)
            throws IOException {
        List<String[]> languages = new ArrayList<>();
        if (configXml != null) {
            try {
                RepositoryConfigurationFactory.readConfigurationName(
                        new ByteArrayInputStream(configXml.getBytes(StandardCharsets.UTF_8)));
                XMLInputFactory factory = XMLInputFactory.newInstance();
                // External entities and DTD support are switched off on the stream reader, so
                // parsing doesn't pull in content from outside the string.
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
                XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(configXml));
                try {
                    while (reader.hasNext()) {
                        // Only start elements count; language and attribute-type elements are
                        // picked up at any depth of the document.
                        if (reader.next() == XMLStreamReader.START_ELEMENT
                                && "language".equals(reader.getLocalName())) {
                            String title = reader.getAttributeValue(null, "name");
                            if (title == null || title.trim().isEmpty()) {
                                // This IOException passes the XMLStreamException catch and leaves
                                // readConfiguration directly, after the finally closes the reader.
                                throw new IOException("A language of the repository configuration has no name");
                            }
                            // The default flag is normalised: "TRUE" becomes "true", and a missing
                            // or other value becomes "false".
                            languages.add(new String[]{title.trim(), reader.getAttributeValue(null, "locale"),
                                Boolean.toString(Boolean.parseBoolean(reader.getAttributeValue(null, "default")))});
                        } else if (reader.getEventType() == XMLStreamReader.START_ELEMENT
                                && "attribute-type".equals(reader.getLocalName())) {
                            attributeTypes.add(new String[]{reader.getAttributeValue(null, "uuid"),
                                reader.getAttributeValue(null, "name"), reader.getAttributeValue(null, "data-type"),
                                reader.getAttributeValue(null, "refinement"), reader.getAttributeValue(null, "models"),
                                reader.getAttributeValue(null, "symbol-types")});
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (XMLStreamException ex) {
                throw new IOException("Could not read the repository configuration", ex);
            }
        }
        // With no languages, the default locale supplies one, e.g. a German locale gives title
        // German, locale de and default true.
        if (languages.isEmpty()) {
            Locale locale = Locale.getDefault();
            languages.add(new String[]{locale.getDisplayLanguage(Locale.ENGLISH), locale.getLanguage(), "true"});
        } else if (languages.stream().noneMatch(l -> Boolean.parseBoolean(l[2]))) {
            languages.get(0)[2] = "true";
        }
        return languages;
    }

    private static boolean isClosed(Connection connection) {
        try {
            return connection.isClosed();
        } catch (SQLException ex) {
            // A connection that can't report its state is treated as closed and dropped from the
            // set.
            return true;
        }
    }

    private void deleteDatabaseFiles() {
        // Closes every tracked connection, so no open connection is left using the files about to
        // be deleted.
        close();
        // Matches every file named after the database plus a dot, e.g. repository.h2.db and any
        // other repository.* file.
        File[] files = directory.listFiles((dir, name) -> name.startsWith(databaseName + "."));
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
