/*
 * End-to-end tests of the modeling canvas against a real store. The application starts once per
 * class. Before each test a fresh local H2 repository named Claims is created and opened, and a
 * model "Claim handling" is saved and opened in a DefaultModelingModel. Tests change symbols,
 * attribute types, colours, breakdowns and revisions through the canvas, dialogs and store, then
 * call restart. restart disposes the canvas and any shown pages, closes and reopens the repository
 * and opens a fresh canvas, so the checks read only what was stored. Swing work runs through onEdt
 * or invokeAndWait, and helpers find components by walking the component tree and drive dialogs
 * and menus with events.
 */
package se.pelrabex.mt.shell.modeling.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static se.pelrabex.mt.TestApplication.onEdt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.TableRowSorter;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoableEdit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galvovan.language.Babel;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTHsbColorTransformer;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTRgbColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.datasources.H2LocalDataSource;
import se.pelrabex.mt.editors.PropertiesDialog;
import se.pelrabex.mt.TestApplication;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingTransferHandler;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The details of what is on the canvas in a repository with attribute types (the extended configuration):
 * properties, attribute visibility and sums, appearance, search, breakdowns and revisions, each checked as
 * the model is loaded after its local repository is opened again; then the rules they rest on.
 */
public class CanvasDetailsTest {

    /**
     * Data folder of the one application the whole class shares; each test's own files live in
     * folder.
     */
    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    /**
     * New for every test, so each test's Claims repository holds only the models and symbols that
     * test makes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ShellImpl shell;
    private static MTStore store;
    private static ExtensionsHelperImpl types;

    /**
     * Folder of the open repository; restart reopens this same folder.
     */
    private File repository;
    private String modelUUID;
    /**
     * Canvas on the model under test, replaced on each restart, so vertices taken from it before a
     * restart belong to a disposed canvas.
     */
    private DefaultModelingModel model;
    /**
     * Pages shown by showPage, kept so that closing the repository can dispose them with their
     * frames.
     */
    private final List<ModelingPage> pages = new ArrayList<>();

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

    @Before
    public void openNewModel() throws Exception {
        repository = folder.newFolder("Claims");
        new H2LocalDataSource(repository).create("Claims", RepositoryConfigurationFactory.getExtendedConfiguration(),
                null, "user", "Demo", "User");
        openRepository();
        modelUUID = createModel("Claim handling");
        model = openCanvas();
    }

    @After
    public void closeRepository() throws Exception {
        SwingUtilities.invokeAndWait(model::dispose);
        for (ModelingPage page : pages) {
            SwingUtilities.invokeAndWait(() -> {
                // The window is the frame that showPage made for the page.
                SwingUtilities.getWindowAncestor(page.getComponent()).dispose();
                page.dispose();
            });
        }
        // Cleared so a later close, such as the one after the test, does not dispose the same
        // pages again.
        pages.clear();
        store.getConnection().close();
    }

    @Test
    public void propertiesOfSymbolAreStoredWhenOkIsPressedAndACostThatIsNoNumberIsRefused() throws Exception {
        MTCompleteSymbol symbol = place("ACTIVITY", "Assess claim").getSymbol();
        // The symbol's properties offer an attributes page but no documents page.
        EditorFactory editors = ExtensionFramework.getService(EditorFactory.class);
        assertTrue(editors.getSupport(symbol, "attributes").isSupporting());
        assertFalse(editors.getSupport(symbol, "documents").isSupporting());

        // Collects what the dialog's callback receives; at the end it must hold the symbol once,
        // from the one save that succeeds.
        List<Object> saved = new CopyOnWriteArrayList<>();
        PropertiesDialog dialog = onEdt(() -> new PropertiesDialog(null, store, symbol, "attributes", saved::add));
        // The name field is found through its label text from the language bundle; Cost gets a
        // value that is no number.
        type(dialog, Babel.getInstance().getLanguageBundle().getString("PropertiesEditor.name"), "Assess damage",
                "Responsible", "Claims desk", "Cost", "twelve");
        // A warning means nothing was stored: the store still has the old name and an empty
        // Responsible, though both fields were filled.
        assertNotNull(pressOk(dialog));
        assertEquals("Assess claim", store.getSymbolStore().loadSymbol(symbol.getID()).getTitle());
        assertEquals("", value(store.getSymbolStore().loadSymbol(symbol.getID()), "Responsible"));

        // The dialog stays open with the fields as typed; only Cost changes, padded with spaces.
        type(dialog, "Cost", " 12.5 ");
        assertNull(pressOk(dialog));
        assertEquals(Collections.singletonList(symbol), saved);
        restart();
        MTCompleteSymbol stored = vertex("Assess damage").getSymbol();
        // The cost is stored trimmed, and the other fields from the same save are kept.
        assertEquals("12.5", value(stored, "Cost"));
        assertEquals("Claims desk", value(stored, "Responsible"));
    }

    @Test
    public void attributeHiddenForOneSymbolTypeStaysHiddenOnlyForIt() throws Exception {
        ModelType process = types.getModelType("PROCESS_MODEL");
        MTAttributeType responsible = attributeType("Responsible");
        // Visibility is keyed by model type and symbol type; only the entry for activities in
        // process models is turned off.
        responsible.setVisibility(process, types.getSymbolType("ACTIVITY"), false);
        responsible.save();
        restart();

        assertFalse(attributeType("Responsible").isVisible(process, types.getSymbolType("ACTIVITY")));
        assertTrue(attributeType("Responsible").isVisible(process, types.getSymbolType("DECISION")));
    }

    @Test
    public void footerSumsTheStoredCostsOfTheModelsActivities() throws Exception {
        // The empty cost adds nothing, so the stored sum is 12.5 + 7 = 19.5.
        String[] costs = {"12.5", "7", ""};
        for (int i = 0; i < costs.length; i++) {
            MTCompleteSymbol symbol = place("ACTIVITY", "Step " + i).getSymbol();
            symbol.getAttribute(attributeType("Cost")).setData(costs[i]);
            symbol.save();
        }
        restart();

        CountDownLatch aggregated = new CountDownLatch(1);
        List<MTAttributeType> columns = store.getCurrentRepository().findAttributeTypes();
        // Footer column of Cost: its position in the attribute type list plus one, so position 2
        // gives column 3.
        int cost = 1 + columns.indexOf(attributeType("Cost"));
        // the attribute view's table and footer, as the view joins them
        AttributeFooterTableModel footer = onEdt(() -> {
            AttributeTableModel table = new AttributeTableModel(model, Babel.getInstance().getLanguageBundle());
            table.setAttributeTypes(columns);
            AttributeFooterTableModel f = new AttributeFooterTableModel(table, new TableRowSorter<>(table));
            ExtensionFramework.getServices(AttributeDataType.class).forEach(f::addDataType);
            f.setAttributeAggregator(cost, sum());
            f.addTableModelListener(e -> aggregated.countDown());
            // The sum is computed later, so aggregate answers "..." at first, and the test waits
            // up to 20 seconds for the footer's next table model event.
            assertEquals("...", f.aggregate(cost));
            return f;
        });
        assertTrue(aggregated.await(20, TimeUnit.SECONDS));
        assertEquals("19.5", onEdt(() -> footer.aggregate(cost)));

        // a removed step is taken out of the sum
        CountDownLatch again = new CountDownLatch(1);
        assertEquals("...", onEdt(() -> {
            // Removing Step 1, cost 7, starts a new computation, and the new listener is added in
            // the same event-thread task as the removal; the sum then falls to 12.5.
            model.remove(Collections.singletonList(vertex("Step 1")), Collections.emptyList());
            footer.addTableModelListener(e -> again.countDown());
            return footer.aggregate(cost);
        }));
        assertTrue(again.await(20, TimeUnit.SECONDS));
        assertEquals("12.5", onEdt(() -> footer.aggregate(cost)));
    }

    @Test
    public void colourOfSchemeAndOfSymbolAreKeptAndAnUndoneColourOfSymbolIsNot() throws Exception {
        MTCompleteVertex task = place("ACTIVITY", "Assess claim");
        SymbolVariant variant = task.getVariant();
        // The scheme's colour for the variant is stored with the repository, apart from any
        // symbol.
        store.getCurrentRepository().getCurrentColorScheme().setTransformer(variant,
                store.getServer().createRgbColorTransformer(Color.ORANGE));
        store.getCurrentRepository().save();
        // The HSB shift is set before red, and the test expects undoing red to leave the shift in
        // place and stored.
        onEdt(() -> model.setColorTransformer(Collections.singletonList(task),
                store.getServer().createHsbColorTransformer(0.5f, -0.25f, 0.125f)));
        UndoableEdit red = onEdt(() -> model.setColorTransformer(Collections.singletonList(task),
                store.getServer().createRgbColorTransformer(Color.RED)));
        onEdt(() -> {
            red.undo();
            return null;
        });
        restart();

        assertEquals(Color.ORANGE, ((MTRgbColorTransformer) store.getCurrentRepository().getCurrentColorScheme()
                .getTransformer(variant)).getColor());
        MTHsbColorTransformer shift = (MTHsbColorTransformer) vertex("Assess claim").getColorTransformer();
        assertEquals(Arrays.asList(0.5f, -0.25f, 0.125f),
                Arrays.asList(shift.getHue(), shift.getSaturation(), shift.getBrightness()));
    }

    @Test
    public void symbolsAreFoundByWholeAndPartialName() throws Exception {
        long assess = place("ACTIVITY", "Assess claim").getSymbol().getID();
        long pay = place("ACTIVITY", "Pay claim").getSymbol().getID();
        MTWorkspace workspace = store.getCurrentWorkspace();
        List<MTLanguage> languages = store.getCurrentLanguages();

        // With the third argument true only a whole name matches; with false a part matches too,
        // so "claim" finds both symbols while the whole-name search for it finds none.
        assertEquals(Arrays.asList(assess), workspace.findSymbolsByName("Assess claim", languages, true, false));
        assertEquals(new HashSet<>(Arrays.asList(assess, pay)),
                new HashSet<>(workspace.findSymbolsByName("claim", languages, false, false)));
        assertTrue(workspace.findSymbolsByName("claim", languages, true, false).isEmpty());
        // The query's pattern in upper case still finds "Pay claim" with these flags.
        assertEquals(Arrays.asList(pay), workspace.createQuery().symbols().selectAll()
                .withPattern("PAY", store.getCurrentLanguage(), false, true).execute().getIDs(MTSymbol.class));
    }

    @Test
    public void breakdownsOfSymbolAreKeptUntilRemovedAndTheCanvasMakesNewOnesTitledLikeTheSymbol() throws Exception {
        MTCompleteVertex task = place("ACTIVITY", "Assess claim");
        String child = createModel("Claim assessment");
        // The breakdown is made straight through the model store, from the model header found by
        // UUID.
        store.getModelStore().createBreakdown(store.getCurrentWorkspace().findModel(child), task.getSymbol());
        assertEquals(Arrays.asList(child), new ArrayList<>(task.getSymbol().getBreakdownUUIDs()));
        restart();

        MTCompleteSymbol stored = vertex("Assess claim").getSymbol();
        assertEquals(Arrays.asList(child), new ArrayList<>(stored.getBreakdownUUIDs()));
        assertEquals(Arrays.asList("Claim assessment"), titles(stored.findBreakdownHeaders()));
        // The removal shows on the same symbol object at once, without a restart.
        store.getModelStore().removeBreakdown(store.getCurrentWorkspace().findModel(child), stored);
        assertTrue(stored.getBreakdownUUIDs().isEmpty());

        // The canvas's breakdowns model makes a new process model for the vertex, which the later
        // checks find titled like its symbol.
        MTModelHeader created = onEdt(() -> new DefaultBreakdownsModel(store)
                .createBreakdown(types.getModelType("PROCESS_MODEL"), vertex("Assess claim")));
        restart();
        assertEquals(Arrays.asList(created.getUUID()),
                new ArrayList<>(vertex("Assess claim").getSymbol().getBreakdownUUIDs()));
        assertEquals(Arrays.asList("Assess claim"), titles(vertex("Assess claim").getSymbol().findBreakdownHeaders()));
    }

    @Test
    public void breakdownOfARelationIsMadeAndFoundThroughTheHeaderTheStoreFindsForIt() throws Exception {
        MTCompleteVertex assess = place("ACTIVITY", "Assess claim");
        MTCompleteVertex pay = place("ACTIVITY", "Pay claim");
        onEdt(() -> model.createEdge(types.getEdgeType("FLOW"), ExtensionFramework.getService(EdgeRouter.class),
                assess, pay, null, null, null, null));
        String child = createModel("Claim flow");
        // The store reads the header of the symbol's first edge id; here the flow just drawn is
        // its only edge.
        MTEdgeHeader header = store.getModelStore().findEdgeHeaders(assess.getSymbol().findEdgeIDs()).get(0);
        DefaultBreakdownsModel breakdowns = new DefaultBreakdownsModel(store);
        // The breakdown is made from the header, not from an edge object.
        breakdowns.createBreakdown(store.getCurrentWorkspace().findModel(child), header);
        restart();

        // The model's only edge, read after the restart.
        MTCompleteEdge stored = model.getModelData().getEdges().iterator().next();
        assertEquals(Arrays.asList("Claim flow"), titles(stored.findBreakdownHeaders()));
        // The header made before the restart still yields the same breakdown.
        assertEquals(Arrays.asList("Claim flow"), titles(new ArrayList<>(breakdowns.findBreakdowns(header))));
    }

    @Test
    public void approvedModelIsNotEditableUntilANewRevisionIsMade() throws Exception {
        MTCompleteSymbol symbol = place("ACTIVITY", "Assess claim").getSymbol();
        // Locking sets the model to APPROVED and writes the first revision log entry.
        model.getModelData().lockRevision().performOperation("ok");
        restart();

        MTCompleteModel approved = model.getModelData();
        assertFalse(model.getEditState().isEditable());
        assertFalse(model.canAddSymbol(symbol).isOk());
        assertTrue(approved.isRevisionLocked());
        assertEquals(WorkflowState.APPROVED, approved.getWorkflowState());
        assertEquals(1, approved.getRevisionLog().size());

        // A new revision unlocks the model, and the log then holds two entries.
        approved.createRevision().performOperation(null);
        restart();
        assertTrue(model.getEditState().isEditable());
        assertFalse(model.getModelData().isRevisionLocked());
        assertEquals(WorkflowState.EDITABLE, model.getModelData().getWorkflowState());
        assertEquals(2, model.getModelData().getRevisionLog().size());
    }

    /** A symbol shown in two open models: the name saved from one is kept when the other saves a cost. */
    @Test
    public void symbolSavedFromOneOpenModelIsKeptByAnother() throws Exception {
        MTCompleteSymbol shipGoods = place("ACTIVITY", "Ship goods").getSymbol();
        MTCompleteModel returns = store.getCurrentWorkspace().findModel(createModel("Returns handling")).load();
        // The same stored symbol, loaded anew, is added at (100, 100) to a second model, which a
        // second canvas opens.
        returns.addSymbol(store.getSymbolStore().loadSymbol(shipGoods.getID()), new Point(100, 100)).save();
        DefaultModelingModel other = onEdt(() -> new DefaultModelingModel(store, returns.load(),
                ExtensionFramework.getServices(ModelExtension.class), shell));
        MTCompleteSymbol otherCopy = other.getVertices().get(0).getSymbol();

        // Renamed through the first model's symbol object, on the general page, with no callback.
        PropertiesDialog rename = onEdt(() -> new PropertiesDialog(null, store, shipGoods, "", null));
        type(rename, "Name", "Ship goods out");
        assertNull(pressOk(rename));
        // The other canvas's copy shows the new name at once.
        assertEquals("Ship goods out", otherCopy.getTitle());
        PropertiesDialog cost = onEdt(() -> new PropertiesDialog(null, store, otherCopy, "attributes", null));
        // Saving a cost from the copy must not put back the old name; after the restart the vertex
        // is found under its new name.
        type(cost, "Cost", "31");
        assertNull(pressOk(cost));
        // restart disposes only the main canvas and shown pages, so the second canvas is disposed
        // here.
        SwingUtilities.invokeAndWait(other::dispose);
        restart();

        assertEquals("31", value(vertex("Ship goods out").getSymbol(), "Cost"));
    }

    @Test
    public void approvedModelRefusesToSaveItselfAndItsSymbols() throws Exception {
        MTCompleteSymbol symbol = place("ACTIVITY", "Assess claim").getSymbol();
        // The model is locked before the edit, so the symbol belongs to an approved model.
        model.getModelData().lockRevision().performOperation("ok");

        PropertiesDialog dialog = onEdt(() -> new PropertiesDialog(null, store, symbol, "attributes", null));
        type(dialog, "Cost", "31");
        // The dialog warns with the bundle's revision-locked message and stays open, so it is
        // disposed here.
        assertEquals(Babel.getInstance().getLanguageBundle().getString("PropertiesEditor.revisionLockedMessage"),
                pressOk(dialog));
        SwingUtilities.invokeAndWait(dialog::dispose);
        // Saving the locked model itself throws MTRevisionException.
        assertThrows(MTRevisionException.class, model.getModelData()::save);
        restart();
        // The refused cost was never stored.
        assertEquals("", value(vertex("Assess claim").getSymbol(), "Cost"));
    }

    /** The canvas offers no change that the store refuses: no rename of an approved model's symbol, no layout. */
    @Test
    public void canvasOffersNoRenameOfAnApprovedModelsSymbolAndNoLayoutOfTheApprovedModel() throws Exception {
        MTCompleteVertex assess = place("ACTIVITY", "Assess claim");
        MTCompleteModel appeals = store.getCurrentWorkspace().findModel(createModel("Appeals")).load();
        // The symbol also appears in Appeals, which stays editable while the first model is
        // approved.
        appeals.addSymbol(store.getSymbolStore().loadSymbol(assess.getSymbolID()), new Point(100, 100)).save();
        model.getModelData().lockRevision().performOperation("ok");

        ModelingPage reusing = showPage(appeals.load());
        Component canvas = canvas(reusing);
        // F2 goes straight to the canvas's key listeners, so no focus is needed; no UIPopup may
        // show, so no rename editor opens for the shared symbol.
        SwingUtilities.invokeAndWait(() -> {
            reusing.getSelectionModel().addToSelection(reusing.getModelingModel().getVertices().get(0));
            KeyEvent f2 = new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED);
            Arrays.stream(canvas.getKeyListeners()).forEach(l -> l.keyPressed(f2));
        });
        assertTrue(onEdt(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof UIPopup
                && w.isShowing())));
        // On the editable page Show label is on but Edit label is off; on the approved page both
        // are off.
        assertEquals(Arrays.asList(true, false), layoutItemsEnabled(reusing));

        ModelingPage approved = showPage(store.getCurrentWorkspace().findModel(modelUUID).load());
        assertEquals(Arrays.asList(false, false), layoutItemsEnabled(approved));
    }

    /** The number type's values are what the sum counts; a cost the dialog stores must be one of them. */
    @Test
    public void costTheDialogStoresIsANumberOfTheNumberType() throws Exception {
        MTCompleteSymbol symbol = place("ACTIVITY", "Assess claim").getSymbol();
        PropertiesDialog dialog = onEdt(() -> new PropertiesDialog(null, store, symbol, "attributes", null));
        // Either outcome passes: a refused 1e3 leaves the cost empty, which the sum reads as
        // empty, and a stored one must be a number the sum reads as 1000.
        type(dialog, "Cost", "1e3");
        String refused = pressOk(dialog);
        SwingUtilities.invokeAndWait(dialog::dispose);
        restart();

        String stored = value(vertex("Assess claim").getSymbol(), "Cost");
        // The failure message shows the stored value and the warning, if any.
        assertEquals("stored \"" + stored + "\", refused: " + refused, refused == null ? "1000" : "",
                sum().prepare(stored, "h", number()).getValue());
    }

    private void openRepository() {
        ExtensionFramework.getService(MTConnectionFactory.class).connectToLocalRepository(shell, repository).open();
    }

    private String createModel(String title) throws Exception {
        MTCompleteModel created = store.getCurrentWorkspace().createModel(types.getModelType("PROCESS_MODEL"),
                UUID.randomUUID().toString());
        // Titled in every current language, so a title is found whichever language is read.
        for (MTLanguage language : store.getCurrentLanguages()) {
            created.setTitle(language, title);
        }
        created.save();
        return created.getUUID();
    }

    private DefaultModelingModel openCanvas() throws Exception {
        // Loaded from the workspace each time, so a canvas made after a restart holds only stored
        // data; the canvas is built on the event thread.
        MTCompleteModel loaded = store.getCurrentWorkspace().findModel(modelUUID).load();
        return onEdt(() -> new DefaultModelingModel(store, loaded, ExtensionFramework.getServices(ModelExtension.class),
                shell));
    }

    /**
     * Vertex and symbol objects taken before a restart belong to the disposed canvas, so tests
     * look them up again through vertex.
     */
    private void restart() throws Exception {
        closeRepository();
        openRepository();
        model = openCanvas();
    }

    /** Places a new symbol of the type's first variant as the controller does, below the ones placed. */
    private MTCompleteVertex place(String type, String title) throws Exception {
        SymbolVariant chosen = types.getSymbolType(type).getVariants().get(0);
        return onEdt(() -> {
            // The new vertex is the one missing from this snapshot, and exactly one must be new.
            Set<MTCompleteVertex> before = new HashSet<>(model.getVertices());
            // Each symbol goes 150 below the previous one: with two already placed, the third
            // lands at y = 400, sized by the variant's default size.
            model.addSymbol(model.createSymbol(chosen, title), false, new Rectangle(
                    new Point(100, 100 + 150 * before.size()), model.getDefaultSize(chosen)),
                    EdgeEditor.getDefaultFont(), null);
            List<MTCompleteVertex> added = new ArrayList<>(model.getVertices());
            added.removeAll(before);
            assertEquals(1, added.size());
            return added.get(0);
        });
    }

    /** Shows the model on a canvas of its own modeling page, as the shell opens it, until the test ends. */
    private ModelingPage showPage(MTCompleteModel shown) throws Exception {
        // One attribute event handler serves both the filter and the page.
        RendererService renderers = ExtensionFramework.getService(RendererService.class);
        AttributeEventHandler handler = new AttributeEventHandler(shell, store, Collections.emptyList(),
                Collections.emptyList());
        return onEdt(() -> {
            ModelingPage page = new ModelingPage(shell, renderers.createModelRenderer(renderers.getDefaultFlavor()),
                    ExtensionFramework.getService(DrawableIconFactory.class),
                    renderers.createDrawableRenderer(renderers.getDefaultFlavor()), shown, store,
                    ExtensionFramework.getServices(ModelExtension.class), Babel.getInstance().getLanguageBundle(),
                    new AttributeFilter(shown.getType(), handler, Collections.emptyList()), handler, renderers);
            // The page lives in a visible 800 by 600 frame until closeRepository disposes it.
            JFrame frame = new JFrame();
            frame.add(page.getComponent());
            frame.setSize(800, 600);
            frame.setVisible(true);
            pages.add(page);
            return page;
        });
    }

    private static Component canvas(ModelingPage page) {
        // The canvas is the component with a ModelingTransferHandler; get throws if the page has
        // none.
        return tree(page.getComponent()).filter(c -> c instanceof JComponent
                && ((JComponent) c).getTransferHandler() instanceof ModelingTransferHandler).findFirst().get();
    }

    /** Opens the context menu of the page's first symbol with a right click: are Show label and Edit label on? */
    private static List<Boolean> layoutItemsEnabled(ModelingPage page) throws Exception {
        Component canvas = canvas(page);
        Rectangle bounds = page.getModelingModel().getVertices().get(0).getBounds();
        return onEdt(() -> {
            // A right-button press at the centre of the first vertex, marked as a popup trigger,
            // sent straight to the canvas's mouse listeners.
            MouseEvent press = new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
                    (int) bounds.getCenterX(), (int) bounds.getCenterY(), 1, true, MouseEvent.BUTTON3);
            Arrays.stream(canvas.getMouseListeners()).forEach(l -> l.mousePressed(press));
            // The popup menu that opened is the first element of the menu selection path.
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            List<Boolean> enabled = new ArrayList<>();
            for (String key : new String[]{"ContextMenu.showLabel", "ContextMenu.editLabel"}) {
                String text = Babel.getInstance().getLanguageBundle().getString(key);
                // Items are matched by their text from the language bundle.
                enabled.add(Arrays.stream(menu.getComponents()).filter(c -> c instanceof JMenuItem
                        && ((JMenuItem) c).getText().equals(text)).findFirst().get().isEnabled());
            }
            // Hidden again so the menu does not stay open for later steps.
            menu.setVisible(false);
            return enabled;
        });
    }

    private MTCompleteVertex vertex(String title) {
        List<MTCompleteVertex> found = model.getVertices().stream()
                .filter(v -> v.getSymbol().getTitle().equals(title)).collect(Collectors.toList());
        // Exactly one vertex must have the title, which is also the failure message.
        assertEquals(title, 1, found.size());
        return found.get(0);
    }

    private static MTAttributeType attributeType(String title) {
        // First attribute type of the current repository with the title; get throws
        // NoSuchElementException if there is none.
        return store.getCurrentRepository().findAttributeTypes().stream()
                .filter(t -> t.getTitle().equals(title)).findFirst().get();
    }

    private static String value(MTCompleteSymbol symbol, String attributeType) {
        return symbol.getAttribute(attributeType(attributeType)).getData();
    }

    private static AttributeDataType number() {
        // The number data type, picked by its id.
        return ExtensionFramework.getServices(AttributeDataType.class).stream()
                .filter(t -> t.getID().equals("se.pelrabex.number")).findFirst().get();
    }

    /** The aggregator of numbers that the attribute view offers for a Cost column. */
    private static AttributeAggregator sum() {
        return ExtensionFramework.getServices(AttributeAggregator.class).stream()
                .filter(a -> a.isSupported(number())).findFirst().get();
    }

    private static List<String> titles(List<MTModelHeader> models) {
        return models.stream().map(MTModelHeader::getTitle).collect(Collectors.toList());
    }

    /** Types into the dialog's fields, each labelled with its label or its attribute type's title, and text. */
    private static void type(PropertiesDialog dialog, String... labelsAndTexts) throws Exception {
        String format = Babel.getInstance().getLanguageBundle().getString("PropertiesEditor.attribute");
        // Arguments come in pairs of label and text, so their count must be even.
        for (int i = 0; i < labelsAndTexts.length; i += 2) {
            // A field matches if its label's text is the given label itself or the label put
            // through the bundle's attribute format.
            List<String> label = Arrays.asList(labelsAndTexts[i], String.format(format, labelsAndTexts[i]));
            String text = labelsAndTexts[i + 1];
            // The text goes into the component the label is set for, and the first matching label
            // in the dialog's tree wins.
            SwingUtilities.invokeAndWait(() -> ((JTextComponent) ((JLabel) tree(dialog).filter(c -> c instanceof JLabel
                    && label.contains(((JLabel) c).getText())).findFirst().get()).getLabelFor()).setText(text));
        }
    }

    /** Presses OK as Enter does; returns the warning shown, then closed, or null if the dialog saved and closed. */
    private static String pressOk(PropertiesDialog dialog) throws Exception {
        // Queued rather than waited for, so the test thread stays free to poll while the click and
        // any warning run on the event thread.
        SwingUtilities.invokeLater(() -> dialog.getRootPane().getDefaultButton().doClick());
        // Polls every 50 ms for up to 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Any showing option pane counts as the warning: setting its value answers it with OK,
            // and its message is returned.
            String warning = onEdt(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                    .flatMap(CanvasDetailsTest::tree).filter(c -> c instanceof JOptionPane).findFirst().map(c -> {
                        ((JOptionPane) c).setValue(JOptionPane.OK_OPTION);
                        return String.valueOf(((JOptionPane) c).getMessage());
                    }).orElse(null));
            if (warning != null) {
                return warning;
            } else if (!onEdt(dialog::isDisplayable)) {
                return null;
            }
        }
        throw new AssertionError("The properties dialog neither closed nor warned");
    }

    private static Stream<Component> tree(Component component) {
        // Pre-order walk: the component, then each child's subtree in order.
        return Stream.concat(Stream.of(component), component instanceof Container
                ? Arrays.stream(((Container) component).getComponents()).flatMap(CanvasDetailsTest::tree)
                : Stream.empty());
    }
}
