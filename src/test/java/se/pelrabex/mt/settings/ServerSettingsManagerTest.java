/*
 * Tests redirect the three application-data areas to a temporary folder through system properties.
 * Before any manager is created, they write a default profile that declares one server named Team
 * without a login. The first test logs in to that profile server, adds a second server and saves.
 * A new manager then reads both back, with the added server listed before the profile's. The
 * second test writes a servers file whose http-port of 70000 is above the TCP maximum of 65535,
 * and expects only the profile server to be read.
 */
package se.pelrabex.mt.settings;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.pelrabex.extensions.store.connection.Server;

/**
 * The servers file: the servers the user added, and the login of a server
 * the application profile gives, kept and read back; a file the schema
 * refuses is not read.
 */
public class ServerSettingsManagerTest {

    /**
     * Both tests share this folder, so the profile written once for the class is seen by each of
     * them.
     */
    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    @BeforeClass
    public static void useProfileWithServer() throws Exception {
        // Each of local, roaming and settings is pointed at a subfolder of the same name, and this
        // must happen before the first ServerSettingsManager is constructed.
        for (String area : new String[]{"local", "roaming", "settings"}) {
            System.setProperty("2c8.appdata." + area, new File(appData.getRoot(), area).getPath());
        }
        File profiles = new File(appData.getRoot(), "settings/default-profiles");
        profiles.mkdirs();
        // The profile's server carries a name, host, port and uuid but no user name or password;
        // those can only come from the servers file.
        Files.write(new File(profiles, "team.mtp").toPath(), ("<application-profile><server name=\"Team\""
                + " hostname=\"localhost\" port=\"8080\" uuid=\"6f1c3a2e-0b7d-4c55-9e1a-3d2f4b5c6a7e\"/>"
                + "</application-profile>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void keepsAddedServersAndProfileLogins() throws Exception {
        ServerSettingsManager manager = new ServerSettingsManager();
        // With no servers added yet, index 0 is the profile's Team server.
        Server team = manager.loadServers().get(0);
        team.setUsername("anna");
        team.setPassword("secret");
        Server added = manager.createServer();
        added.setHostname("models.example.org");
        added.setHttpPort(8443);
        added.setSsl(true);
        // One save writes both the added server and the login given to the profile server.
        manager.save();

        // A second manager rereads everything from disk: added servers come first (index 0), then
        // the profile server (index 1).
        List<Server> read = new ServerSettingsManager().loadServers();
        assertEquals(2, read.size());
        assertEquals("models.example.org", read.get(0).getHostname());
        assertEquals(8443, read.get(0).getHttpPort());
        assertEquals("Team", read.get(1).getName());
        assertEquals("anna", read.get(1).getUsername());
        assertEquals("secret", read.get(1).getPassword());
    }

    @Test
    public void ignoresFileTheSchemaRefuses() throws Exception {
        // The servers file sits in the roaming area, and this test writes it directly so that it
        // replaces whatever the manager saved there before.
        File file = new File(appData.getRoot(), "roaming/settings/servers.xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<server-settings xmlns=\"http://www.2c8.com/ns/servers\"><server"
                + " xmlns:s=\"http://www.2c8.com/ns/servers\" s:uuid=\"0b7d6f1c-3a2e-4c55-9e1a-3d2f4b5c6a7e\">"
                + "<name>Old</name><description/><hostname>old</hostname><http-port>70000</http-port>"
                + "<ssl>false</ssl></server></server-settings>").getBytes(StandardCharsets.UTF_8));

        // Because the file is refused as a whole, its server named Old is dropped and only the
        // profile server remains.
        List<Server> read = new ServerSettingsManager().loadServers();
        assertEquals(1, read.size());
        assertEquals("Team", read.get(0).getName());
    }
}
