/*
 * Checks content languages and workspaces at store level against new local H2 repositories built
 * with the extended configuration. Each test opens one or more repositories in its own folder
 * through openNewRepository, and the After method closes whichever connection is current. The
 * application is started once for the class. The tests pick languages by index, with index 0 being
 * the language that is current after a repository is opened.
 */
package se.pelrabex.mt.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.mt.TestApplication;
import se.pelrabex.mt.datasources.H2LocalDataSource;
import se.pelrabex.mt.osgi.ShellImpl;

/**
 * The content languages and the workspaces of a local repository of the
 * extended configuration, which has English and Swedish.
 */
public class LanguagesAndWorkspacesTest {

    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ShellImpl shell;
    private static MTStore store;

    @BeforeClass
    public static void startApplication() throws Exception {
        shell = TestApplication.start(appData.getRoot());
        store = ExtensionFramework.getStore();
    }

    @AfterClass
    public static void stopApplication() {
        ExtensionFramework.close();
    }

    @After
    public void closeRepository() {
        // Closes only the current connection; the test that opens two repositories closes the
        // first one itself.
        store.getConnection().close();
    }

    @Test
    public void switchedLanguageShowsTheTitlesEnteredInIt() throws Exception {
        openNewRepository("Sales");
        List<MTLanguage> languages = store.getCurrentLanguages();
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(new ExtensionsHelperImpl(
                ExtensionFramework.getContext()).getSymbolType("ACTIVITY").getVariants().get(0),
                UUID.randomUUID().toString());
        // The first title goes in under the language that is current on opening, index 0.
        symbol.setTitle(store.getCurrentLanguage(), "Ship goods");
        symbol.save();

        store.setCurrentLanguage(languages.get(1));
        // Loaded again after the switch, so the second title is set on a fresh copy in the new
        // language.
        symbol = store.getSymbolStore().loadSymbol(symbol.getID());
        symbol.setTitle(store.getCurrentLanguage(), "Skicka varor");
        symbol.save();
        // Each language returns its own title once the symbol is loaded again, so setting one
        // title does not overwrite the other.
        assertEquals("Skicka varor", store.getSymbolStore().loadSymbol(symbol.getID()).getTitle());
        store.setCurrentLanguage(languages.get(0));
        assertEquals("Ship goods", store.getSymbolStore().loadSymbol(symbol.getID()).getTitle());
    }

    @Test
    public void languageOfAnotherRepositoryIsRefused() throws Exception {
        openNewRepository("Sales");
        // Taken from the Sales repository and kept after that connection is closed.
        MTLanguage swedish = store.getCurrentLanguages().get(1);
        store.getConnection().close();
        openNewRepository("Support");

        // Support has its own language objects, so the one from Sales is refused and the current
        // language stays at Support's first.
        assertThrows(IllegalArgumentException.class, () -> store.setCurrentLanguage(swedish));
        assertEquals(store.getCurrentLanguages().get(0), store.getCurrentLanguage());
    }

    @Test
    public void newWorkspaceIsSwitchedToAndHoldsNoModelsOfTheOther() throws Exception {
        openNewRepository("Sales");
        MTCompleteModel model = store.getCurrentWorkspace().createModel(new ExtensionsHelperImpl(
                ExtensionFramework.getContext()).getModelType("PROCESS_MODEL"), UUID.randomUUID().toString());
        // Set without a language argument, unlike the symbol titles above.
        model.setTitle("Order process");
        model.save();

        MTWorkspace archive = store.getCurrentRepository().createWorkspace("Archive");
        // The new workspace follows the Default workspace in the list.
        assertEquals(Arrays.asList("Default", "Archive"), store.getCurrentRepository().findWorkspaces().stream()
                .map(MTWorkspace::getTitle).collect(Collectors.toList()));
        switchTo(archive);
        assertEquals("Archive", store.getCurrentWorkspace().getTitle());
        assertEquals(0, modelCount());
        // Index 0 is Default, the workspace that holds the model saved above.
        switchTo(store.getCurrentRepository().findWorkspaces().get(0));
        assertEquals(1, modelCount());
    }

    private void openNewRepository(String name) throws Exception {
        File repository = folder.newFolder(name);
        new H2LocalDataSource(repository).create(name, RepositoryConfigurationFactory.getExtendedConfiguration(),
                null, "user", "Demo", "User");
        ExtensionFramework.getService(MTConnectionFactory.class).connectToLocalRepository(shell, repository).open();
    }

    /** As Application switches workspace. */
    private static void switchTo(MTWorkspace workspace) {
        // Setting the ID alone is not enough; updateWorkspace must follow so that
        // getCurrentWorkspace answers with the chosen workspace.
        store.getRepositoryConnection().setWorkspaceID(workspace.getID());
        store.getRepositoryConnection().updateWorkspace();
    }

    private static int modelCount() {
        // Counts the IDs of every model header that the current workspace's query finds.
        return store.getCurrentWorkspace().createQuery().models().selectAll().execute()
                .getIDs(MTModelHeader.class).size();
    }
}
