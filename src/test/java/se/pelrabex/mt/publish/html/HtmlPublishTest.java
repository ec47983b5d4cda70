/*
 * Tests the HTML publication service. One test creates a repository with two models, saves a
 * profile, and publishes only one of the models to a folder, then reads the pages that were
 * written. Other tests export and import a profile file, and check that a profile whose title is
 * blank is refused before publishing. The application is started once for the class; the service
 * is a new instance for each test.
 */
package se.pelrabex.mt.publish.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.datasources.H2LocalDataSource;
import se.pelrabex.mt.TestApplication;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.upload.FolderUploadProfile;

/**
 * The HTML publication: a model published to a folder, profiles exported and
 * imported, and profiles refused before publishing.
 */
public class HtmlPublishTest {

    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    /**
     * A new folder for each test, holding the repository, the publish target and the profile
     * files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ShellImpl shell;
    private static MTStore store;
    private static ExtensionsHelperImpl types;

    private final HtmlPublishService service = new HtmlPublishService();

    @BeforeClass
    public static void startApplication() throws Exception {
        shell = TestApplication.start(appData.getRoot());
        store = ExtensionFramework.getStore();
        types = new ExtensionsHelperImpl(ExtensionFramework.getContext());
    }

    @AfterClass
    public static void stopApplication() {
        ExtensionFramework.close();
    }

    @Test
    public void chosenModelIsPublishedWithAPageAnImageAndItsSymbols() throws Exception {
        File repository = folder.newFolder("Sales");
        new H2LocalDataSource(repository).create("Sales", RepositoryConfigurationFactory.getExtendedConfiguration(),
                null, "user", "Demo", "User");
        ExtensionFramework.getService(MTConnectionFactory.class).connectToLocalRepository(shell, repository).open();
        // This class has no @After method, so the finally block is what closes the repository
        // before the next test.
        try {
            MTCompleteModel model = store.getCurrentWorkspace().createModel(types.getModelType("PROCESS_MODEL"),
                    UUID.randomUUID().toString());
            model.setTitle("Order handling");
            model.save();
            place(model, "EVENT", "Order received", new Rectangle(100, 100, 40, 40));
            place(model, "ACTIVITY", "Register order", new Rectangle(300, 200, 120, 60));
            // A second model that is not chosen, so the index can show that unchosen models are
            // left out.
            MTCompleteModel other = store.getCurrentWorkspace().createModel(types.getModelType("PROCESS_MODEL"),
                    UUID.randomUUID().toString());
            other.setTitle("Invoicing");
            other.save();

            MutablePublishProfile profile = service.createProfile("Intranet");
            // The profile is saved to the repository and read back, so publish receives the stored
            // profile and not the object that was just created.
            HtmlProfileStore.save((HtmlPublishProfile) profile);
            PublishProfile saved = store.getCurrentRepository().findPublishProfiles().iterator().next();
            assertEquals("Intranet", saved.getTitle());
            assertTrue(service.isCompatible(saved));

            File target = new File(folder.getRoot(), "site");
            Map<String, Object> chosen = new HashMap<>();
            // The "content" entry lists the IDs of the models to publish; here only "Order
            // handling".
            chosen.put("content", Collections.singletonList(model.getID()));
            service.publish(saved, new FolderUploadProfile(target), progress(), chosen);

            // The index must name the chosen model and must not name "Invoicing".
            String index = read(new File(target, "index.html"));
            assertTrue(index, index.contains("Order handling") && !index.contains("Invoicing"));
            // The first published model's image and page are named with index 0.
            assertTrue(new File(target, "model-0.png").length() > 0);
            String page = read(new File(target, "model-0.html"));
            assertTrue(page, page.contains("Order received") && page.contains("Register order"));
        } finally {
            store.getConnection().close();
        }
    }

    @Test
    public void exportedProfileIsImportedWithItsTitle() throws Exception {
        File zip = new File(folder.getRoot(), "intranet.publishx");
        service.exportProfile(service.createProfile("Intranet"), zip);
        // A file just exported must be accepted for import, while an empty file with the same
        // extension must not be.
        assertTrue(service.isImportCompatible(zip));
        assertEquals("Intranet", service.importProfile(zip).getTitle());
        assertFalse(service.isImportCompatible(folder.newFile("empty.publishx")));
    }

    @Test
    public void profileWithoutTitleIsRefused() {
        // Every method does nothing, since the test checks only the boolean that
        // validateBeforePublish returns.
        PublishService.InvalidMessage message = new PublishService.InvalidMessage() {
            @Override
            public void setTitle(String title) {
            }

            @Override
            public void setDescription(String description) {
            }

            @Override
            public void setErrorInProfile(String title, String question, PublishService.ProfileEditorKey key) {
            }
        };
        // A title of a single space counts as missing and is refused, while "Intranet" passes.
        assertFalse(service.validateBeforePublish(service.createProfile(" "), message));
        assertTrue(service.validateBeforePublish(service.createProfile("Intranet"), message));
    }

    /**
     * Always uses variant 0 of the symbol type and sets no label bounds.
     */
    private void place(MTCompleteModel model, String type, String title, Rectangle bounds) throws Exception {
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(
                types.getSymbolType(type).getVariants().get(0), UUID.randomUUID().toString());
        symbol.setTitle(store.getCurrentLanguage(), title);
        symbol.save();
        MTCompleteVertex vertex = model.addSymbol(symbol, bounds.getLocation());
        vertex.setBounds(bounds);
        vertex.setOwningSymbol();
        vertex.save();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** @return progress that is never aborted and shows nothing */
    private static ProgressCallback progress() {
        // Each boolean method answers false and every other method returns null; a method
        // returning any other primitive type would throw NullPointerException, because the proxy
        // returns null for it.
        return (ProgressCallback) Proxy.newProxyInstance(HtmlPublishTest.class.getClassLoader(),
                new Class<?>[]{ProgressCallback.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }
}
