/*
 * Tests that a model can be written to an export file and read back into the current local
 * repository, and that a file which is no export is refused. Each test opens a new H2 repository
 * in its own temporary folder and builds "Order handling" in it: an event and an activity joined
 * by a relation with bends. The models and symbols of the workspace are counted before and after a
 * read, to show what an import adds. The application, store and type helper are started once and
 * shared by all tests, so each repository has to be closed before the next one is opened.
 */
package se.pelrabex.mt.exp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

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
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.mt.datasources.H2LocalDataSource;
import se.pelrabex.mt.imp.ModelFileReader;
import se.pelrabex.mt.TestApplication;
import se.pelrabex.mt.osgi.ShellImpl;

/**
 * Model export files: written from one model and read back into a local
 * repository, and refused when they are no such export.
 */
public class ModelFileTest {

    /**
     * UUID of the attribute type that holds the value "12" on the activity; attributeType finds it
     * among the current repository's attribute types, so the extended configuration must define
     * it.
     */
    private static final String COST = "3b0c1b8e-5d0e-4d5c-9a55-1f2e8c4a7b03";

    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    /**
     * A new folder for each test, so every repository is created empty.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set once in startApplication and shared by every test; store always points at whichever
     * repository was opened last.
     */
    private static ShellImpl shell;
    private static MTStore store;
    private static ExtensionsHelperImpl types;

    @BeforeClass
    public static void startApplication() throws Exception {
        shell = TestApplication.start(appData.getRoot());
        store = ExtensionFramework.getStore();
        // Finds model, symbol and edge types by their IDs, such as "PROCESS_MODEL" and "FLOW".
        types = new ExtensionsHelperImpl(ExtensionFramework.getContext());
    }

    @AfterClass
    public static void stopApplication() {
        ExtensionFramework.close();
    }

    /**
     * Closes the repository a test left open; without this the next test's openNewRepository would
     * find one still connected.
     */
    @After
    public void closeRepository() {
        store.getConnection().close();
    }

    @Test
    public void importedExportIsANewModelOnTheSameSymbols() throws Exception {
        openNewRepository("Sales");
        MTCompleteModel model = createOrderHandling();
        // [models, symbols] before the import; after it the model count must be one higher and the
        // symbol count unchanged, because the copy reuses the symbols already in this repository.
        List<Integer> counts = counts();

        List<MTCompleteModel> imported = read(write(model));
        assertEquals(1, imported.size());
        // Loads the copy again by UUID, so the checks read what was stored and not the object the
        // reader returned.
        MTCompleteModel copy = store.getCurrentWorkspace().findModel(imported.get(0).getUUID()).load();
        assertNotEquals(model.getUUID(), copy.getUUID());
        assertEquals("Order handling", copy.getTitle());
        assertEquals(Arrays.asList(counts.get(0) + 1, counts.get(1)), counts());
        for (MTCompleteVertex vertex : model.getVertices()) {
            // Vertices are matched by symbol ID, which works only because the copy points at the
            // very same symbols as the original.
            MTCompleteVertex copied = copy.getVertices().stream()
                    .filter(v -> v.getSymbolID() == vertex.getSymbolID()).findFirst().get();
            assertEquals(vertex.getBounds(), copied.getBounds());
            assertEquals(vertex.getLabelBounds(), copied.getLabelBounds());
        }
        MTCompleteEdge edge = model.getEdges().iterator().next();
        MTCompleteEdge copied = copy.getEdges().iterator().next();
        // The source model has exactly one edge, so the first edge of each model is the same
        // relation.
        assertEquals(1, copy.getEdges().size());
        assertEquals("FLOW", copied.getType().getID());
        assertEquals("on to", copied.getTitle());
        assertEquals(edge.getFromSymbolID(), copied.getFromSymbolID());
        assertEquals(edge.getToSymbolID(), copied.getToSymbolID());
        assertEquals(edge.getPath().getControlPoints(), copied.getPath().getControlPoints());
    }

    @Test
    public void importIntoAnotherRepositoryCreatesTheSymbols() throws Exception {
        openNewRepository("Sales");
        byte[] file = write(createOrderHandling());
        // The first repository is closed before the second is opened; the file bytes live only in
        // memory, so nothing depends on the first repository still being open.
        store.getConnection().close();
        openNewRepository("Purchase");

        MTCompleteModel copy = store.getCurrentWorkspace().findModel(read(file).get(0).getUUID()).load();
        MTCompleteVertex task = copy.getVertices().stream()
                .filter(v -> v.getSymbol().getTitle().equals("Register order")).findFirst().get();
        // Variant 1 of "ACTIVITY", chosen in createOrderHandling, is expected to come back as
        // "MANUAL_ACTIVITY".
        assertEquals("MANUAL_ACTIVITY", task.getVariant().getID());
        assertEquals("12", task.getSymbol().getAttribute(attributeType(COST)).getData());
        assertTrue(task.isOwningSymbol());
        assertEquals(new Rectangle(300, 200, 120, 60), task.getBounds());
        // The new repository started empty, so the import created 1 model and both of its 2
        // symbols.
        assertEquals(Arrays.asList(1, 2), counts());
    }

    @Test
    public void fileThatIsNoExportIsRefusedAndImportsNothing() throws Exception {
        openNewRepository("Sales");
        byte[] export = write(createOrderHandling());
        List<Integer> counts = counts();
        // Plain text, HTML, an element carrying a version attribute, and a real export with its
        // last 30 bytes cut off; each must throw IOException.
        for (byte[] file : Arrays.asList("Order handling".getBytes(StandardCharsets.UTF_8),
                "<html><body/></html>".getBytes(StandardCharsets.UTF_8),
                "<model-export version=\"2\"/>".getBytes(StandardCharsets.UTF_8),
                Arrays.copyOf(export, export.length - 30))) {
            assertThrows(IOException.class, () -> read(file));
            // The counts must stay the same after every refused file, so a read that fails partway
            // stores nothing.
            assertEquals(counts, counts());
        }
    }

    private void openNewRepository(String name) throws Exception {
        File repository = folder.newFolder(name);
        // Creates the repository's database in the folder with the extended configuration, so the
        // model, symbol, edge and attribute types used here exist.
        new H2LocalDataSource(repository).create(name, RepositoryConfigurationFactory.getExtendedConfiguration(),
                null, "user", "Demo", "User");
        // Opening the connection makes this repository the store's current one, which every later
        // store call relies on.
        ExtensionFramework.getService(MTConnectionFactory.class).connectToLocalRepository(shell, repository).open();
    }

    /** A process model of an event and an activity joined by a bent relation. */
    private MTCompleteModel createOrderHandling() throws Exception {
        // The model is saved before symbols are placed on it.
        MTCompleteModel model = store.getCurrentWorkspace().createModel(types.getModelType("PROCESS_MODEL"),
                UUID.randomUUID().toString());
        model.setTitle("Order handling");
        model.save();
        MTCompleteVertex event = place(model, "EVENT", 0, "Order received", new Rectangle(100, 100, 40, 40));
        // Bounds (300, 200, 120, 60) are the ones importIntoAnotherRepositoryCreatesTheSymbols
        // expects after the import.
        MTCompleteVertex task = place(model, "ACTIVITY", 1, "Register order", new Rectangle(300, 200, 120, 60));
        task.getSymbol().getAttribute(attributeType(COST)).setData("12");
        task.getSymbol().save();
        // The route leaves the event at (140, 120), its right edge at mid height (100 + 40, 100 +
        // 20), bends twice, and meets the activity at (300, 230), its left edge at mid height (200
        // + 60 / 2).
        MTCompleteEdge edge = model.createEdge(types.getEdgeType("FLOW"), ExtensionFramework.getService(
                EdgeRouter.class), event, task, Arrays.asList(new Point(140, 120), new Point(250, 120),
                new Point(250, 230), new Point(300, 230)));
        edge.setTitle(store.getCurrentLanguage(), "on to");
        edge.queueSave(null);
        // Returns the model as loaded from the workspace, so its vertices and edge are the stored
        // ones.
        return store.getCurrentWorkspace().findModel(model.getUUID()).load();
    }

    private MTCompleteVertex place(MTCompleteModel model, String type, int variant, String title, Rectangle bounds)
            throws Exception {
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(
                types.getSymbolType(type).getVariants().get(variant), UUID.randomUUID().toString());
        symbol.setTitle(store.getCurrentLanguage(), title);
        symbol.save();
        MTCompleteVertex vertex = model.addSymbol(symbol, bounds.getLocation());
        vertex.setBounds(bounds);
        // The label sits right under the symbol; for the activity that gives (300, 260, 100, 30).
        vertex.setLabelBounds(new Rectangle(bounds.x, bounds.y + bounds.height, 100, 30));
        vertex.setOwningSymbol();
        vertex.save();
        return vertex;
    }

    private static MTAttributeType attributeType(String uuid) {
        // Throws NoSuchElementException if the repository has no attribute type with this UUID.
        return store.getCurrentRepository().findAttributeTypes().stream()
                .filter(type -> type.getUUID().equals(uuid)).findFirst().get();
    }

    /** @return the numbers of models and of symbols in the workspace */
    private static List<Integer> counts() {
        // Returns [number of models, number of symbols] in the current workspace, so two results
        // can be compared with equals.
        return Arrays.asList(
                store.getCurrentWorkspace().createQuery().models().selectAll().execute()
                        .getIDs(MTModelHeader.class).size(),
                store.getCurrentWorkspace().createQuery().symbols().selectAll().execute()
                        .getIDs(MTSymbol.class).size());
    }

    private static byte[] write(MTCompleteModel model) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the one model to memory, so no file is needed between write and read.
        ModelFileWriter.write(Collections.singletonList(model), out);
        return out.toByteArray();
    }

    private static List<MTCompleteModel> read(byte[] file) throws Exception {
        // Reads into the store's current repository, so which repository receives the models
        // depends on which one was opened last.
        return ModelFileReader.read(new ByteArrayInputStream(file), store);
    }
}
