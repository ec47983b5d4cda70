/*
 * Creates a local H2 repository once for the class, with an admin user, and reopens it so both
 * tests start from stored data. The first test creates users through the server, grants and
 * revokes privileges in the current repository, reopens, and reads everything back. The second
 * checks the name lookup and that a taken name cannot be saved again. Nothing removes users
 * between tests, so users made by one test are still there for the other.
 */
package galvovan.repository.users;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.mt.TestApplication;
import se.pelrabex.mt.datasources.H2LocalDataSource;
import se.pelrabex.mt.osgi.ShellImpl;

/**
 * The users of a local repository and their privileges in it, created and
 * changed as the users model does and kept when the repository is opened
 * again; a user name is taken once.
 */
public class ServerUsersModelTest {

    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    private static ShellImpl shell;
    private static MTStore store;
    private static File repository;

    /**
     * Runs once for both tests, so the repository and its admin user are shared by them.
     */
    @BeforeClass
    public static void openRepository() throws Exception {
        shell = TestApplication.start(appData.getRoot());
        store = ExtensionFramework.getStore();
        repository = appData.newFolder("Sales");
        new H2LocalDataSource(repository).create("Sales", RepositoryConfigurationFactory.getExtendedConfiguration(),
                null, "admin", "Ada", "Admin");
        // Reopening right after create means the tests work on a connection opened on the files
        // just written.
        reopen();
    }

    @AfterClass
    public static void stopApplication() {
        ExtensionFramework.close();
    }

    @Test
    public void keepsCreatedUsersAndTheirPrivileges() throws Exception {
        // Both users get the same two privileges; carla then loses EXPORT_DATA, so after reopening
        // the two users differ in exactly that privilege.
        for (String name : new String[]{"bert", "carla"}) {
            MTUser user = store.getServer().createUser(name);
            // An empty password array is set so the user can be saved with no password.
            user.setPassword(new char[0]);
            user.setEnabled(true);
            user.addPrivilege(store.getCurrentRepository(), RepositoryPrivilege.PUBLISH);
            user.addPrivilege(store.getCurrentRepository(), RepositoryPrivilege.EXPORT_DATA);
            user.save();
        }
        MTUser carla = store.getServer().findUser("carla");
        carla.removePrivilege(store.getCurrentRepository(), RepositoryPrivilege.EXPORT_DATA);
        carla.save();
        // Closing and opening again makes the checks below read what save stored, not the user
        // objects still held in memory.
        reopen();

        MTRepository sales = store.getCurrentRepository();
        // containsAll is used rather than equality because the other test may already have added
        // dora to the same repository.
        assertTrue(new ServerUserStore(store).getUsers().stream().map(MTUser::getUserName)
                .collect(Collectors.toList()).containsAll(Arrays.asList("admin", "bert", "carla")));
        MTUser bert = store.getServer().findUser("bert");
        assertTrue(bert.hasPrivileges(sales, RepositoryPrivilege.EXPORT_DATA));
        // MANAGE_USERS was never granted, so bert holds only what the loop gave him.
        assertFalse(bert.hasPrivileges(sales, RepositoryPrivilege.MANAGE_USERS));
        carla = store.getServer().findUser("carla");
        assertTrue(carla.hasPrivileges(sales, RepositoryPrivilege.PUBLISH));
        assertFalse(carla.hasPrivileges(sales, RepositoryPrivilege.EXPORT_DATA));
    }

    @Test
    public void takesUserNameOnce() {
        // Saves dora with no password or privileges, which is enough for the name to be taken.
        store.getServer().createUser("dora").save();

        assertTrue(new ServerUsersModel(store).hasUser("dora"));
        // A longer name with the same prefix must not match, so the lookup compares whole names.
        assertFalse(new ServerUsersModel(store).hasUser("dorothea"));
        // A second user with a taken name can still be created; the refusal comes from save, as an
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> store.getServer().createUser("dora").save());
    }

    private static void reopen() throws Exception {
        // On the first call from openRepository there may be no connection yet, hence the null
        // check before closing.
        if (store.getConnection() != null) {
            store.getConnection().close();
        }
        ExtensionFramework.getService(MTConnectionFactory.class).connectToLocalRepository(shell, repository).open();
    }
}
