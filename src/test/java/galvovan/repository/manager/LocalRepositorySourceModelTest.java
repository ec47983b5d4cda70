/*
 * Drives LocalRepositorySourceModel through creating, renaming, moving, backing up, restoring,
 * unpacking and opening local repositories. The application is started once per class without a
 * window, with its data areas in a class-wide temporary folder. Each test gets an empty repository
 * folder and a model loaded on the event dispatch thread. Each change runs on that thread, and the
 * test then blocks on a latch until the model fires its content property, so the assertions read
 * the reloaded state. Afterwards any open store connection is closed, and every model the test
 * loaded is disposed.
 */
package galvovan.repository.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galvovan.AppData;
import galvovan.Application;
import galvovan.ApplicationPreference;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;
import galvovan.repository.manager.RepositorySourceModel.FolderNode;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.datasources.H2LocalDataSource;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * The jobs of the repository manager on local repositories, in the
 * application started without a window, with the real store and H2 databases
 * in the local repository folder of the application profile.
 */
public class LocalRepositorySourceModelTest {

    /**
     * Configuration identifiers passed to loadConfigurationContent. Tests compare the text it
     * returns with the configuration property stored in a repository.
     */
    private static final String STANDARD = "f486baf0-c231-11de-8a39-0800200c9a66";
    private static final String EXTENDED = "f7f478de-0d3e-4b49-bc4d-eee3e5af6a7d";

    /**
     * Class-wide because the application, and with it AppData, is started only once.
     */
    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    /**
     * Per test, so each test starts with its own repository folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static MTStore store;
    private static ShellImpl shell;
    /**
     * Every model loadModel created, disposed after the test. model is the one set up in
     * useEmptyRepositoryFolder, and the helpers work on it.
     */
    private final List<LocalRepositorySourceModel> models = new ArrayList<>();
    private LocalRepositorySourceModel model;

    @BeforeClass
    public static void startApplication() throws Exception {
        // These data area paths must be set before the AppData passed to run is constructed.
        for (String area : new String[]{"local", "roaming", "settings"}) {
            System.setProperty("2c8.appdata." + area, new File(appData.getRoot(), area).getPath());
        }
        // The shell is built by the factory passed to run and captured in the static field for all
        // tests.
        Application.run(false, new AppData(), null,
                () -> shell = new ShellImpl(false, Babel.getInstance().getLanguageBundle()));
        store = ExtensionFramework.getStore();
        // the repository manager's window, as Application.runGUI attaches it
        SwingUtilities.invokeAndWait(() -> shell.setShellFrame(new JFrame()));
    }

    @AfterClass
    public static void stopApplication() {
        ExtensionFramework.close();
    }

    @Before
    public void useEmptyRepositoryFolder() throws Exception {
        // The path is set before loadModel, so each test's model lists only what that test
        // creates.
        ApplicationProperties.setProperty(ApplicationPreference.LocalRepositoryPath.toString(),
                folder.newFolder("repositories").getPath());
        model = loadModel();
    }

    @After
    public void closeRepositories() {
        // The store may hold no connection if the test opened no repository.
        if (store.getConnection() != null) {
            store.getConnection().close();
        }
        models.forEach(LocalRepositorySourceModel::dispose);
    }

    @Test
    public void createdRepositoriesKeepTheirConfigurationAfterRestartAndNamesAreChecked() throws Exception {
        assertEquals(CreateRepositoryResult.Message.OK, create(model, "Sales", STANDARD).getMessage());
        assertEquals(CreateRepositoryResult.Message.OK, create(model, "Support", EXTENDED).getMessage());

        // A second model on the same folder stands in for a restart. It must list both
        // repositories, in order, each with the configuration text it was created with.
        LocalRepositorySourceModel restarted = loadModel();
        List<MTLocalRepositoryConnection> repositories = restarted.getRootRepositories();
        assertEquals(Arrays.asList("Sales", "Support"), names(repositories));
        assertEquals(restarted.loadConfigurationContent(STANDARD),
                repositories.get(0).getStringProperty(H2LocalDataSource.CONFIGURATION_PROPERTY));
        assertEquals(restarted.loadConfigurationContent(EXTENDED),
                repositories.get(1).getStringProperty(H2LocalDataSource.CONFIGURATION_PROPERTY));
        // A second "Sales" gives DUPLICATE. An empty name is expected to give FOLDER_EXISTS.
        assertEquals(CreateRepositoryResult.Message.DUPLICATE, create(restarted, "Sales", STANDARD).getMessage());
        assertEquals(CreateRepositoryResult.Message.FOLDER_EXISTS, create(restarted, "", STANDARD).getMessage());
    }

    @Test
    public void renamedRepositoryIsListedUnderItsNewName() throws Exception {
        createRepository("Sales");
        model.renameRepositoryImpl(model.getRootNode().getRepositories().get(0), "Marketing");
        reload();

        assertEquals(Arrays.asList("Marketing"), names(model.getAllRepositories()));
        // The old directory must be gone, so a rename that only copied it would fail here.
        assertFalse(new File(model.getSourceDirectory(), "Sales").exists());
    }

    @Test
    public void folderIsCreatedRenamedAndRemoved() throws Exception {
        assertEquals(CreateFolderResult.Message.OK,
                model.createFolderImpl(model.getRootNode(), "Projects").getMessage());
        // Creating the same folder name twice gives EXISTING_FOLDER the second time.
        assertEquals(CreateFolderResult.Message.EXISTING_FOLDER,
                model.createFolderImpl(model.getRootNode(), "Projects").getMessage());
        // Reload so the new folder node is listed before onlyFolder looks it up.
        reload();
        model.renameFolderImpl(onlyFolder(), "Customers");
        reload();
        assertEquals("Customers", onlyFolder().getFolder().getName());

        model.removeFolderImpl(onlyFolder());
        reload();
        assertTrue(model.getRootNode().getFolders().isEmpty());
    }

    @Test
    public void repositoryMovedIntoFolderIsListedThereAndKeepsTheFolder() throws Exception {
        createRepository("Sales");
        model.createFolderImpl(model.getRootNode(), "Customers");
        reload();
        // Every root repository, here only Sales, is moved into the only folder.
        model.moveRepositoriesImpl(model.getRootNode().getRepositories(), onlyFolder());
        reload();

        assertTrue(model.getRootRepositories().isEmpty());
        assertEquals("Sales", onlyFolder().getRepositories().get(0).getRepository().getName());
        // Removing the folder must not lose the repository inside it: Sales is still listed
        // afterwards.
        model.removeFolderImpl(onlyFolder());
        reload();
        assertEquals(Arrays.asList("Sales"), names(model.getAllRepositories()));
    }

    @Test
    public void backedUpRepositoryIsRestoredAfterItWasRemoved() throws Exception {
        File directory = createRepository("Sales").getDataSource().getDirectory();
        File zipFile = new File(folder.getRoot(), "backup.zip");
        // the work of the backup and restore dialogs, without showing them
        Method zip = BackupDialog.class.getDeclaredMethod("zip", Map.class, File.class, IntConsumer.class);
        zip.setAccessible(true);
        zip.invoke(null, Collections.singletonMap("Sales", directory), zipFile, (IntConsumer) percent -> { });
        // Deleting the data directory makes the repository vanish from the next listing.
        FileUtil.deltree(directory);
        reload();
        assertTrue(model.getAllRepositories().isEmpty());

        Method findRepositories = RestoreDialog.class.getDeclaredMethod("findRepositories", File.class);
        findRepositories.setAccessible(true);
        // The static findRepositories lists the repository names found in the zip.
        List<?> inBackup = (List<?>) findRepositories.invoke(null, zipFile);
        assertEquals(Arrays.asList("Sales"), inBackup);
        Constructor<RestoreDialog> dialog = RestoreDialog.class.getDeclaredConstructor(Frame.class,
                LocalRepositorySourceModel.class, File.class, File.class, List.class, List.class);
        dialog.setAccessible(true);
        Method restore = RestoreDialog.class.getDeclaredMethod("restore");
        restore.setAccessible(true);
        // The dialog is built with no owner frame, the zip, the model's source directory as
        // target, the names to restore and an empty list. Only its restore step is run, and the
        // test waits for the model's reload.
        reloadAfter(model, () -> restore.invoke(dialog.newInstance(null, model, zipFile, model.getSourceDirectory(),
                inBackup, Collections.emptyList())));

        assertEquals(Arrays.asList("Sales"), names(model.getAllRepositories()));
        // The restored repository must carry the STANDARD configuration it was created with.
        assertEquals(model.loadConfigurationContent(STANDARD),
                model.getAllRepositories().get(0).getStringProperty(H2LocalDataSource.CONFIGURATION_PROPERTY));
    }

    @Test
    public void demoRepositoryIsUnpackedAndOpensWithItsOrderProcess() throws Exception {
        // Unpacking the demo repository must list exactly one root repository, "Demo Company".
        reloadAfter(model, model::restoreDemoRepository);
        assertEquals(Arrays.asList("Demo Company"), names(model.getRootRepositories()));

        model.getRootRepositories().get(0).open();
        assertEquals("Demo Company", store.getCurrentRepository().getTitle());
        // Every model header in the workspace is queried. There must be just "Order process", with
        // 5 vertices and 4 edges once loaded.
        List<MTModelHeader> models = store.getCurrentWorkspace().createQuery().models().selectAll().execute()
                .getHeaderIterator(MTModelHeader.class).stream().collect(Collectors.toList());
        assertEquals(Arrays.asList("Order process"),
                models.stream().map(MTModelHeader::getTitle).collect(Collectors.toList()));
        MTCompleteModel process = models.get(0).load();
        assertEquals(5, process.getVertices().size());
        assertEquals(4, process.getEdges().size());
    }

    @Test
    public void demoRepositoryIsNotRestoredOverAnExistingOne() throws Exception {
        reloadAfter(model, model::restoreDemoRepository);
        // The length of the database file is recorded, so a second restore that replaced the file
        // would likely change it.
        File database = new File(model.getSourceDirectory(), "Demo Company/repository.h2.db");
        long size = database.length();
        // Run directly rather than through reloadAfter, since this test awaits no reload.
        SwingUtilities.invokeAndWait(model::restoreDemoRepository);

        assertEquals(Arrays.asList("Demo Company"), names(model.getRootRepositories()));
        assertEquals(size, database.length());
    }

    @Test
    public void openedRepositoryIsTheStoresUntilItIsClosed() throws Exception {
        MTLocalRepositoryConnection sales = createRepository("Sales");
        CountDownLatch opened = new CountDownLatch(1);
        // Opening is asynchronous. The callback counts down the latch, and the test waits up to 30
        // seconds.
        model.openRepositoryConnection(sales, null, opened::countDown);
        assertTrue(opened.await(30, TimeUnit.SECONDS));

        // The store must hold the very connection object that was opened.
        assertSame(sales, store.getRepositoryConnection());
        assertEquals("Sales", store.getCurrentRepository().getTitle());
        assertEquals("Default", store.getCurrentWorkspace().getTitle());
        // The user name defaults to "user" when localDefaultUsername is not set.
        assertEquals(ApplicationProperties.getProperty("localDefaultUsername", "user"),
                store.getCurrentUser().getUserName());

        // as Application.returnToRepositoryManager closes it
        store.getConnection().close();
        // Closing the store's connection must clear the current repository and leave the Sales
        // connection closed.
        assertNull(store.getCurrentRepository());
        assertFalse(sales.isOpen());
    }

    @Test
    public void repositoryLockedByAnotherProgramIsListedAndOpensOnceThatProgramIsKilled() throws Exception {
        MTLocalRepositoryConnection sales = createRepository("Sales");
        // The H2 jar is found through the code source of its JDBC driver, to put it on the
        // classpath of a second JVM.
        String h2 = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // A separate process runs the H2 Shell tool on the repository database, with
        // MV_STORE=FALSE as in the URL, and holds it while this test runs.
        Process other = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", h2,
                "org.h2.tools.Shell", "-url", "jdbc:h2:" + new File(sales.getDataSource().getDirectory(), "repository")
                + ";MV_STORE=FALSE", "-user", "sa", "-password", "").redirectErrorStream(true).start();
        try {
            // the shell greets once it holds the database
            BufferedReader output = new BufferedReader(new InputStreamReader(other.getInputStream()));
            for (String line = ""; !line.contains("Welcome"); line = output.readLine()) {
            }
            // Reload and take the fresh connection, so the lock is seen by a newly listed
            // repository.
            reload();
            sales = model.getRootRepositories().get(0);
            try {
                // While the other process holds the database, isCurrentVersion must throw an
                // IllegalStateException whose message names the lock.
                sales.isCurrentVersion();
                fail("opened a repository locked by another program");
            } catch (IllegalStateException ex) {
                // what makes opening it offer to remove the lock
                assertTrue(ex.getMessage().contains("Locked by another process"));
            }
        } finally {
            // Waiting for the killed process ensures the lock is released before the final check.
            other.destroyForcibly().waitFor();
        }
        // The same connection object must work again once the other process is gone.
        assertTrue(sales.isCurrentVersion());
    }

    private static CreateRepositoryResult create(RepositorySourceModel model, String name, String configuration) {
        // Always creates the repository at the root node, with the configuration text for the
        // given identifier.
        return model.createRepositoryImpl(model.getRootNode(), name, false,
                model.loadConfigurationContent(configuration));
    }

    /** Creates a repository and loads the folder again; returns it as listed. */
    private MTLocalRepositoryConnection createRepository(String name) throws Exception {
        // Callers create a single repository, so the first root repository is the one just made.
        assertEquals(CreateRepositoryResult.Message.OK, create(model, name, STANDARD).getMessage());
        reload();
        return model.getRootRepositories().get(0);
    }

    private FolderNode onlyFolder() {
        // Fails the test unless exactly one folder is listed under the root.
        assertEquals(1, model.getRootNode().getFolders().size());
        return model.getRootNode().getFolders().get(0);
    }

    private static List<String> names(List<? extends MTRepositoryConnection> repositories) {
        return repositories.stream().map(MTRepositoryConnection::getName).collect(Collectors.toList());
    }

    /** Starts a model on the event dispatch thread, as the repository manager does, and waits for its content. */
    private LocalRepositorySourceModel loadModel() throws Exception {
        // A one-element array carries the model out of the lambda, which cannot assign a local
        // variable.
        LocalRepositorySourceModel[] created = new LocalRepositorySourceModel[1];
        CountDownLatch loaded = new CountDownLatch(1);
        SwingUtilities.invokeAndWait(() -> {
            created[0] = new LocalRepositorySourceModel(store, new UIProgressBar(), shell);
            // The listener is added in the same event-dispatch task that constructs the model, so
            // no event queued after that task can fire before it is attached.
            created[0].addPropertyChangeListener(RepositorySourceModel.CONTENT_PROPERTY, e -> loaded.countDown());
        });
        // Fails the test if no content event arrives within 30 seconds.
        assertTrue(loaded.await(30, TimeUnit.SECONDS));
        // Remembered, so closeRepositories disposes it.
        models.add(created[0]);
        return created[0];
    }

    private void reload() throws Exception {
        reloadAfter(model, model::reload);
    }

    /** Runs work on the event dispatch thread and waits until the model has loaded its content again. */
    private static void reloadAfter(RepositorySourceModel model, Work work) throws Exception {
        CountDownLatch loaded = new CountDownLatch(1);
        // The latch counts only the first content event. Later ones only count an already-released
        // latch down again.
        PropertyChangeListener listener = e -> loaded.countDown();
        SwingUtilities.invokeAndWait(() -> {
            // The listener is attached before the work runs, in the same task, so the event that
            // the work causes is not missed.
            model.addPropertyChangeListener(RepositorySourceModel.CONTENT_PROPERTY, listener);
            try {
                work.run();
            } catch (Exception ex) {
                // Checked exceptions are wrapped, and invokeAndWait passes them to the caller
                // inside an InvocationTargetException.
                throw new IllegalStateException(ex);
            }
        });
        assertTrue(loaded.await(30, TimeUnit.SECONDS));
        // Removed afterwards so listeners do not pile up on a model that is reused across several
        // reloads.
        model.removePropertyChangeListener(RepositorySourceModel.CONTENT_PROPERTY, listener);
    }

    /**
     * Like Runnable but may throw checked exceptions, so method references such as
     * restoreDemoRepository and reflective calls can be passed as work.
     */
    private interface Work {

        void run() throws Exception;
    }
}
