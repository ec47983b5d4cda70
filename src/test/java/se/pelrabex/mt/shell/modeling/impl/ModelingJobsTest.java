/*
 * Tests that edits made through the canvas model survive closing and reopening a local H2
 * repository, and separately checks the tool bar's number keys, the model extension's relation
 * recommendations and the default edge router. The application is started once per class, and
 * every test gets a fresh repository, a new process model and a canvas model joined to it. Each
 * model change runs on the event dispatch thread through onEdt and is made the way the user's
 * clicks would make it. restart closes the connection, reopens the repository and reloads the
 * canvas, so checks after it read what was stored. Because restart replaces the model field, tests
 * look vertices up again by title instead of keeping the old references.
 */
package se.pelrabex.mt.shell.modeling.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.pelrabex.mt.TestApplication.onEdt;

import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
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
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.query.MTQuery.SortColumn;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.datasources.H2LocalDataSource;
import se.pelrabex.mt.TestApplication;
import se.pelrabex.mt.gui.SwimlaneSettingsModel;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.ModelingModel.DepthPosition;
import se.pelrabex.mt.shell.modeling.ModelingModel.SymbolTypeChangeResult;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;

/**
 * The jobs of the modeling canvas, done through the canvas model as the modeling page joins it, and
 * checked as the model is loaded after its local repository is opened again; then the rules they rest on.
 */
public class ModelingJobsTest {

    /**
     * Application data shared by every test, because the application is started only once for the
     * class.
     */
    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    /**
     * A new folder for each test, so each test starts with an empty repository of its own.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set once in startApplication and shared by all tests; the store's connection is closed and
     * reopened many times during the run.
     */
    private static ShellImpl shell;
    private static MTStore store;
    private static ExtensionsHelperImpl types;
    private static EdgeRouter router;

    /**
     * Set per test in openNewModel; restart reads it to open the same repository again.
     */
    private File repository;
    /**
     * Reassigned by the swimlane test so that its later restarts reload the swimlane model instead
     * of the one made in openNewModel.
     */
    private String modelUUID;
    /**
     * Replaced on every restart, so any vertex or edge taken from it before a restart belongs to
     * the old canvas model.
     */
    private DefaultModelingModel model;

    @BeforeClass
    public static void startApplication() throws Exception {
        // Starts the application with its data kept under the class folder; the store, types and
        // router below are only available once this has run.
        shell = TestApplication.start(appData.getRoot());
        store = ExtensionFramework.getStore();
        types = new ExtensionsHelperImpl(ExtensionFramework.getContext());
        router = ExtensionFramework.getService(EdgeRouter.class);
        // Makes sure the router used by connect and by the router test is the default one, so the
        // outline checks test that router.
        assertEquals("se.pelrabex.mt.router.def.router", router.getID());
    }

    @AfterClass
    public static void stopApplication() {
        // Shuts down the extension framework after the last test.
        ExtensionFramework.close();
    }

    @Before
    public void openNewModel() throws Exception {
        repository = folder.newFolder("Sales");
        // The repository must exist on disk before openRepository can connect to it.
        new H2LocalDataSource(repository).create("Sales", RepositoryConfigurationFactory.getStandardConfiguration(),
                null, "user", "Demo", "User");
        openRepository();
        // The model is created only after the repository is open, because createModel works in the
        // store's current workspace.
        modelUUID = createModel("PROCESS_MODEL", "Order handling");
        model = openCanvas();
    }

    @After
    public void closeRepository() throws Exception {
        // The canvas model is disposed on the event dispatch thread, like all other model work,
        // and before the connection it reads from is closed.
        onEdt(() -> {
            model.dispose();
            return null;
        });
        // Closing the connection is what forces restart to read everything back from storage.
        store.getConnection().close();
    }

    @Test
    public void newModelIsListedToOpenAndAsRecentAlsoAfterReopening() throws Exception {
        // A second model, titled so that a sort by title puts it ahead of Order handling.
        String invoicing = createModel("PROCESS_MODEL", "Invoicing");
        assertListed(invoicing);
        restart();
        assertListed(invoicing);
    }

    @Test
    public void placedSymbolsAndRelationAreThereAfterRestart() throws Exception {
        MTCompleteVertex event = place("EVENT", 0, "Order received", 100, 100);
        MTCompleteVertex task = place("ACTIVITY", 0, "Register order", 300, 200);
        place("DECISION", 0, "In stock?", 300, 400);
        // The control points are kept so they can be compared with the path that is stored and
        // loaded again.
        List<Point> path = connect(event, task, "FLOW").getPath().getControlPoints();
        restart();

        // Vertices are expected back in the order they were placed; variant 0 of EVENT is stored
        // with the ID START_EVENT, so its entry reads Order received=START_EVENT.
        assertEquals(Arrays.asList("Order received=START_EVENT", "Register order=ACTIVITY", "In stock?=DECISION"),
                model.getVertices().stream().map(v -> v.getSymbol().getTitle() + "=" + v.getVariant().getID())
                        .collect(Collectors.toList()));
        MTCompleteEdge edge = onlyEdge();
        assertEquals("FLOW", edge.getType().getID());
        // assertSame checks that the reloaded edge is joined to the very vertex objects the model
        // lists, not to copies.
        assertSame(vertex("Order received"), edge.getFrom());
        assertSame(vertex("Register order"), edge.getTo());
        assertEquals(path, edge.getPath().getControlPoints());
        assertEndsOnOutlines(edge);
    }

    @Test
    public void movedSymbolDragsTheRelationEndAndUndoneMoveIsStored() throws Exception {
        MTCompleteVertex event = place("EVENT", 0, "Order received", 100, 100);
        MTCompleteVertex task = place("ACTIVITY", 0, "Pack goods", 300, 200);
        // The target end of the path before the move, compared after the move to show that the end
        // followed the symbol.
        Point end = last(connect(event, task, "FLOW"));
        Rectangle moved = task.getBounds();
        // The expected bounds are the old ones shifted by the move's delta, e.g. a symbol at
        // 300,200 is expected at 500,350.
        moved.translate(200, 150);
        move(task, new Point(200, 150));
        restart();

        assertEquals(moved, vertex("Pack goods").getBounds());
        assertNotEquals(end, last(onlyEdge()));
        assertEndsOnOutlines(onlyEdge());

        // a second move, undone: the first one's place is stored again
        undo(move(vertex("Pack goods"), new Point(42, 42)));
        // After the undo the stored bounds must still be those of the first move, not 42 pixels
        // further on.
        restart();
        assertEquals(moved, vertex("Pack goods").getBounds());
        assertEndsOnOutlines(onlyEdge());
    }

    @Test
    public void renamedSwitchedAndReversedAreStoredAndUndoneRenameIsStored() throws Exception {
        MTCompleteVertex task = place("ACTIVITY", 0, "Check stock", 100, 100);
        MTCompleteVertex event = place("EVENT", 0, "Stock checked", 400, 110);
        MTCompleteEdge edge = connect(task, event, "FLOW");
        // Variant 1 of ACTIVITY, which the check after the restart expects to be stored as
        // MANUAL_ACTIVITY.
        SymbolVariant manual = types.getSymbolType("ACTIVITY").getVariants().get(1);
        // Three edits in one event dispatch call: rename, reverse and a variant switch; only the
        // switch returns a result that is checked.
        SymbolTypeChangeResult switched = onEdt(() -> {
            model.setVertexTitle(task, "Check inventory");
            // Reversal works on a selection, so one is built that holds only the edge.
            model.reverseDirection(select(Collections.emptyList(), edge));
            return model.setSymbolType(Collections.singletonList(task), manual);
        });
        assertTrue(switched.result().isOk());
        restart();

        MTCompleteVertex renamed = vertex("Check inventory");
        assertEquals("MANUAL_ACTIVITY", renamed.getVariant().getID());
        // After the reversal the event is the source and the renamed activity the target.
        assertSame(vertex("Stock checked"), onlyEdge().getFrom());
        assertSame(renamed, onlyEdge().getTo());
        assertEndsOnOutlines(onlyEdge());

        // The rename's own UndoableEdit is undone at once, and the title is expected to go back to
        // its previous value both in memory and after a restart.
        undo(onEdt(() -> model.setVertexTitle(renamed, "Check stock levels")));
        assertEquals("Check inventory", renamed.getSymbol().getTitle());
        restart();
        assertEquals("Check inventory", vertex("Check inventory").getSymbol().getTitle());
    }

    @Test
    public void addedAndClearedControlPointsAreStored() throws Exception {
        MTCompleteVertex task = place("ACTIVITY", 0, "Pick goods", 100, 100);
        MTCompleteVertex event = place("EVENT", 0, "Goods picked", 400, 110);
        MTCompleteEdge edge = connect(task, event, "FLOW");
        Point bend = new Point(300, 250);
        // The current control points are passed as an array along with the new point; the path is
        // then expected to have 3 points, with the bend between the two ends.
        onEdt(() -> model.addControlPoint(edge, edge.getPath().getControlPoints().toArray(new Point[0]), bend));
        restart();

        List<Point> path = onlyEdge().getPath().getControlPoints();
        assertEquals(3, path.size());
        assertEquals(bend, path.get(1));
        assertEndsOnOutlines(onlyEdge());

        // Clearing leaves only the two end points, as the check after the restart expects.
        onEdt(() -> model.clearControlPoints(onlyEdge()));
        restart();
        assertEquals(2, onlyEdge().getPath().getControlPoints().size());
        assertEndsOnOutlines(onlyEdge());
    }

    @Test
    public void removedSymbolAndItsRelationAreBackAfterUndo() throws Exception {
        MTCompleteVertex task = place("ACTIVITY", 0, "Invoice", 100, 100);
        MTCompleteVertex event = place("EVENT", 0, "Invoiced", 400, 110);
        List<Point> path = connect(task, event, "FLOW").getPath().getControlPoints();
        // Only the task is passed for removal, with no edges, yet its relation is expected to go
        // with it.
        UndoableEdit removal = onEdt(() -> model.remove(Collections.singletonList(task), Collections.emptyList()));
        assertEquals(Collections.singletonList(event), model.getVertices());
        assertTrue(model.getModelData().getEdges().isEmpty());
        // The removal is undone before the restart, so the restored symbol, relation and path must
        // all be stored.
        undo(removal);
        restart();

        assertEquals(2, model.getVertices().size());
        assertSame(vertex("Invoice"), onlyEdge().getFrom());
        assertSame(vertex("Invoiced"), onlyEdge().getTo());
        assertEquals(path, onlyEdge().getPath().getControlPoints());
    }

    @Test
    public void pastedSymbolsAreTheSameObjectsAndPastedCopiesAreNewOnes() throws Exception {
        MTCompleteVertex task = place("ACTIVITY", 0, "Ship order", 100, 100);
        MTCompleteVertex event = place("EVENT", 0, "Order shipped", 400, 110);
        List<Point> path = connect(task, event, "FLOW").getPath().getControlPoints();
        List<MTCompleteVertex> both = Arrays.asList(task, event);
        List<MTCompleteEdge> edges = new ArrayList<>(model.getModelData().getEdges());
        // Two pastes of both symbols and the edge, shifted by 200 and by 400 pixels down.
        onEdt(() -> model.copySubmodel(both, edges, new Point(0, 200)));
        onEdt(() -> model.copySubmodelUsingSymbols(both, edges, new Point(0, 400)));
        restart();

        for (String title : new String[]{"Ship order", "Order shipped"}) {
            // The three vertices with this title sorted by y: the original, then the copy 200
            // below it, then the one 400 below.
            List<MTCompleteVertex> placed = model.getVertices().stream()
                    .filter(v -> v.getSymbol().getTitle().equals(title))
                    .sorted((a, b) -> Integer.compare(a.getBounds().y, b.getBounds().y))
                    .collect(Collectors.toList());
            assertEquals(title, 3, placed.size());
            // The copy 200 below is expected to share the original's symbol, and the one 400 below
            // to have a new symbol.
            assertEquals(title, placed.get(0).getSymbolID(), placed.get(1).getSymbolID());
            assertNotEquals(title, placed.get(0).getSymbolID(), placed.get(2).getSymbolID());
        }
        assertEquals(3, model.getModelData().getEdges().size());
        for (MTCompleteEdge edge : model.getModelData().getEdges()) {
            // Each edge's shift is read from its source, whose original y was 100; its target,
            // originally at y 110, must be shifted by the same amount, e.g. 0, 200 or 400.
            int dy = edge.getFrom().getBounds().y - 100;
            assertEquals(dy, edge.getTo().getBounds().y - 110);
            // The path is expected to be the original one moved down by that shift, point by
            // point.
            assertEquals(path.stream().map(p -> new Point(p.x, p.y + dy)).collect(Collectors.toList()),
                    edge.getPath().getControlPoints());
        }
    }

    @Test
    public void symbolBroughtToFrontStaysInFront() throws Exception {
        MTCompleteVertex back = place("ACTIVITY", 0, "Receive", 100, 100);
        place("ACTIVITY", 0, "Check", 140, 120);
        place("ACTIVITY", 0, "Store", 180, 140);
        // The first symbol placed is moved to the outermost depth, over the two placed after it.
        onEdt(() -> model.moveOnDepth(back, DepthPosition.OUTERMOST));
        restart();

        // Sorted by z order the moved symbol comes last, so it is expected to have the highest z
        // order.
        assertEquals(Arrays.asList("Check", "Store", "Receive"), model.getVertices().stream()
                .sorted((a, b) -> Integer.compare(a.getZOrder(), b.getZOrder()))
                .map(v -> v.getSymbol().getTitle()).collect(Collectors.toList()));
        // A hit test at this point is expected to find Receive, the symbol now in front.
        assertSame(vertex("Receive"), model.getVertex(new Point(200, 150), true, Collections.emptyList()));
    }

    @Test
    public void activityInTheLaneOfARoleIsPerformedByTheRoleUntilMovedOut() throws Exception {
        // The swimlane model replaces the test's model, so the restart below opens it.
        modelUUID = createModel("SWIMLANE_MODEL", "Order roles");
        // the settings of the swimlane dialog, kept as the new model dialog keeps them
        SwimlaneSettingsModel settings = onEdt(SwimlaneSettingsModel::new);
        settings.addSwimlane(types.getSymbolType("ROLE"));
        settings.addSwimlaneRelation(types.getSymbolType("ROLE"), types.getEdgeType("PERFORMS"),
                types.getSymbolType("ACTIVITY"));
        // The lane settings are saved in the repository under the model's UUID before the restart,
        // so the canvas model reads them when it opens the model.
        SwimlaneSettingsModel.save(store.getRepositoryConnection(), modelUUID, settings.getSettings());
        restart();

        MTCompleteVertex role = place("ROLE", 0, "Sales", 100, 100);
        // The activity is placed at a point the test expects to be in the role's lane, and a
        // PERFORMS relation from the role is expected to appear without drawing it.
        MTCompleteVertex task = place("ACTIVITY", 0, "Take order", 200, 130);
        assertEquals("PERFORMS", onlyEdge().getType().getID());
        assertSame(role, onlyEdge().getFrom());
        assertSame(task, onlyEdge().getTo());
        // Moving it 300 pixels down is expected to take it out of the lane and remove the
        // relation; undoing the move brings the relation back.
        UndoableEdit moved = move(task, new Point(0, 300));
        assertTrue(model.getModelData().getEdges().isEmpty());
        undo(moved);
        assertSame(task, onlyEdge().getTo());

        // replaced, as the rename bubble does, by a like-named symbol: the new one takes over the relation
        MTSymbol existing = place("ACTIVITY", 0, "Take orders", 200, 600).getSymbol();
        // The relation is expected to move over to the vertex of the other symbol while the role
        // stays its source.
        onEdt(() -> model.replaceSymbol(task, existing));
        assertSame(role, onlyEdge().getFrom());
        assertEquals(existing.getID(), onlyEdge().getTo().getSymbolID());
    }

    /** A group picked with the number keys keeps its keys when other groups follow it on the tool bar. */
    @Test
    public void numberKeyPicksTheToolOfItsGroup() throws Exception {
        List<String> picked = new ArrayList<>();
        // A tool group that asks to be picked with the number keys.
        ModelingActionGroup tools = new ModelingActionGroup(true) {
            @Override
            public boolean isSelectWithNumKeys() {
                return true;
            }
        };
        // The outer group shown on the tool bar; the tools group is added to it first, so Zoom
        // ends up after it.
        ModelingActionGroup bar = new ModelingActionGroup(true);
        bar.addModelingAction(tools);
        for (String name : new String[]{"Activity", "Event", "Zoom"}) {
            Action action = new AbstractAction(name) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Records the name of each action performed, so the test can see which tool
                    // the key picked.
                    picked.add(name);
                }
            };
            action.putValue(Action.SHORT_DESCRIPTION, name);
            (name.equals("Zoom") ? bar : tools).addModelingAction(new ModelingAction(action));
        }
        onEdt(() -> {
            ModelingToolbar toolbar = new ModelingToolbar(Babel.getInstance().getLanguageBundle());
            toolbar.setupToolBar(Collections.singletonList(bar));
            // Key 2 is expected to perform the second action of the tools group, Event, and
            // nothing else.
            toolbar.selectWithKey(KeyStroke.getKeyStroke(KeyEvent.VK_2, 0));
            return null;
        });
        assertEquals(Arrays.asList("Event"), picked);
    }

    @Test
    public void extensionRecommendsFlowsBetweenStepsAndPerformsFromRoles() {
        ModelExtension extension = ExtensionFramework.getService(ModelExtension.class);
        SymbolType activity = types.getSymbolType("ACTIVITY");
        SymbolType role = types.getSymbolType("ROLE");
        // Between an activity and an event only FLOW is expected; from a role to an activity only
        // PERFORMS; from an activity to a role nothing.
        assertEquals(Arrays.asList("FLOW"), ids(extension.getEdgeRecommendations(activity,
                types.getSymbolType("EVENT"))));
        assertEquals(Arrays.asList("PERFORMS"), ids(extension.getEdgeRecommendations(role, activity)));
        assertTrue(extension.getEdgeRecommendations(activity, role).isEmpty());
    }

    @Test
    public void defaultRouterEndsPathsOnEllipseAndDiamondOutlines() {
        DrawableFactory drawables = ExtensionFramework.getService(DrawableFactory.class);
        // An ellipse outline from EVENT variant 0 in a 40 by 40 box, and a diamond from DECISION
        // variant 0 in an 80 by 60 box centred at 340,200.
        Shape ellipse = drawables.createDrawable(types.getSymbolType("EVENT").getVariants().get(0))
                .getOutline(new Rectangle(100, 100, 40, 40));
        Shape diamond = drawables.createDrawable(types.getSymbolType("DECISION").getVariants().get(0))
                .getOutline(new Rectangle(300, 170, 80, 60));
        // The point passed in is the diamond's centre; starting from an empty list the router is
        // expected to give exactly two points, one on each outline.
        List<Point> path = router.appendControlPoint(new ArrayList<>(), new Point(340, 200), ellipse, diamond,
                Collections.emptyList());

        assertEquals(2, path.size());
        assertOnOutline(path.get(0), ellipse);
        assertOnOutline(path.get(1), diamond);
    }

    private void openRepository() {
        // Opens the local repository in the per-test folder; the store's current workspace and
        // connection come from this.
        ExtensionFramework.getService(MTConnectionFactory.class).connectToLocalRepository(shell, repository).open();
    }

    /** Creates and saves a model as the new model dialog does. */
    private String createModel(String type, String title) throws Exception {
        // A random UUID keeps each created model apart, including a second model in the same
        // repository.
        MTCompleteModel created = store.getCurrentWorkspace().createModel(types.getModelType(type),
                UUID.randomUUID().toString());
        // The title is set for every current language, so lookups in any of them find it.
        for (MTLanguage language : store.getCurrentLanguages()) {
            created.setTitle(language, title);
        }
        created.save();
        return created.getUUID();
    }

    /** Loads the model and joins it to a canvas model as the modeling page does. */
    private DefaultModelingModel openCanvas() throws Exception {
        // The model is loaded before the canvas model is built on the event dispatch thread.
        MTCompleteModel loaded = store.getCurrentWorkspace().findModel(modelUUID).load();
        return onEdt(() -> new DefaultModelingModel(store, loaded, ExtensionFramework.getServices(ModelExtension.class),
                shell));
    }

    /** Closes the repository, opens it again and opens the model again. */
    private void restart() throws Exception {
        // closeRepository also disposes the current canvas model, so each restart leaves only one
        // open.
        closeRepository();
        openRepository();
        model = openCanvas();
    }

    private void assertListed(String invoicing) {
        MTLanguage language = store.getCurrentLanguage();
        // A title query sorted ascending in the current language lists Invoicing before Order
        // handling.
        assertEquals(Arrays.asList("Invoicing", "Order handling"), titles(store.getCurrentWorkspace().createQuery()
                .models().selectAll().sort(SortColumn.TITLE, true, language, Locale.getDefault()).execute()
                .getHeaderIterator(MTModelHeader.class).stream()));
        // A lookup by UUID is expected to return the headers in the order the UUIDs were given.
        assertEquals(Arrays.asList("Order handling", "Invoicing"), titles(store.getCurrentWorkspace()
                .findModelHeadersByUUID(Arrays.asList(modelUUID, invoicing)).stream()));
    }

    private static List<String> titles(Stream<MTModelHeader> models) {
        return models.map(MTModelHeader::getTitle).collect(Collectors.toList());
    }

    /** Places a new symbol as the controller does when the user clicks with a symbol tool. */
    private MTCompleteVertex place(String type, int variant, String title, int x, int y) throws Exception {
        SymbolVariant chosen = types.getSymbolType(type).getVariants().get(variant);
        return onEdt(() -> {
            // The vertices are noted before the symbol is added, so added can pick out the single
            // new one.
            Set<MTCompleteVertex> before = new HashSet<>(model.getVertices());
            // The new symbol's box has its top left corner at x,y and the variant's default size.
            model.addSymbol(model.createSymbol(chosen, title), false,
                    new Rectangle(new Point(x, y), model.getDefaultSize(chosen)), EdgeEditor.getDefaultFont(), null);
            return added(before, model.getVertices());
        });
    }

    /** Draws a relation as the controller does: a click in the source, then one in the target. */
    private MTCompleteEdge connect(MTCompleteVertex from, MTCompleteVertex to, String type) throws Exception {
        EdgeType edgeType = types.getEdgeType(type);
        return onEdt(() -> {
            // The edge prototype is given each vertex's centre in turn, first the source and then
            // the target, and each point is pushed as a click would push it.
            DefaultEdgePrototype drawn = new DefaultEdgePrototype(model, router, new ArrayList<>());
            for (MTCompleteVertex clicked : Arrays.asList(from, to)) {
                Rectangle b = clicked.getBounds();
                drawn.setCurrentPoint(new Point((int) b.getCenterX(), (int) b.getCenterY()), clicked);
                drawn.pushCurrentPoint();
            }
            Set<MTCompleteEdge> before = new HashSet<>(model.getModelData().getEdges());
            // The edge is made with the prototype's end vertices and a copy of its points, and an
            // empty text.
            model.createEdge(edgeType, router, drawn.getFromVertex(), drawn.getToVertex(),
                    new ArrayList<>(drawn.getPoints()), "", EdgeEditor.getDefaultFont(),
                    EdgeEditor.getDefaultFontColor());
            return added(before, model.getModelData().getEdges());
        });
    }

    /** Drags a symbol as the controller does, and drops it. */
    private UndoableEdit move(MTCompleteVertex vertex, Point delta) throws Exception {
        return onEdt(() -> {
            // A move is started on a selection holding only this vertex, shifted by delta and
            // finished, and the finished move is returned so it can be undone.
            model.startMove(select(Collections.singletonList(vertex), null), false, false);
            model.move(delta, false, false);
            return model.finishMove();
        });
    }

    private Selection select(List<MTCompleteVertex> vertices, MTCompleteEdge edge) {
        // A new selection model each call, so earlier selections never carry over.
        DefaultSelectionModel selection = new DefaultSelectionModel(model);
        selection.addToSelection(vertices, edge == null ? Collections.emptyList() : Collections.singletonList(edge));
        return selection.getCurrentSelection();
    }

    private static <T> T added(Set<T> before, Collection<T> after) {
        // The new elements are what remain after every element seen before is taken away; exactly
        // one is required, so a call that added none or several fails here.
        List<T> added = new ArrayList<>(after);
        added.removeAll(before);
        assertEquals(1, added.size());
        return added.get(0);
    }

    private static void undo(UndoableEdit edit) throws Exception {
        // Undo runs on the event dispatch thread, like the edits it reverses.
        onEdt(() -> {
            edit.undo();
            return null;
        });
    }

    private MTCompleteVertex vertex(String title) {
        List<MTCompleteVertex> found = model.getVertices().stream()
                .filter(v -> v.getSymbol().getTitle().equals(title)).collect(Collectors.toList());
        // Titles must be unique in the model for the lookup to succeed; none or two matches fail
        // with the title as the message.
        assertEquals(title, 1, found.size());
        return found.get(0);
    }

    private MTCompleteEdge onlyEdge() {
        // The model must hold exactly one edge, otherwise the test fails here rather than on a
        // wrong edge.
        assertEquals(1, model.getModelData().getEdges().size());
        return model.getModelData().getEdges().iterator().next();
    }

    private static Point last(MTCompleteEdge edge) {
        List<Point> path = edge.getPath().getControlPoints();
        // The last control point, i.e. the end at the target; a path with no points would throw
        // here.
        return path.get(path.size() - 1);
    }

    private static void assertEndsOnOutlines(MTCompleteEdge edge) {
        MTCompleteVertex from = edge.getFrom();
        MTCompleteVertex to = edge.getTo();
        // The first point must lie on the source's outline and the last on the target's, each
        // outline taken from the vertex's drawable at its current bounds.
        assertOnOutline(edge.getPath().getControlPoints().get(0), from.getDrawable().getOutline(from.getBounds()));
        assertOnOutline(last(edge), to.getDrawable().getOutline(to.getBounds()));
    }

    /** Within 1.5 pixels of the outline: in a band 3 pixels wide along it. */
    private static void assertOnOutline(Point point, Shape outline) {
        assertTrue(point + " is not on the outline " + outline.getBounds(),
                new BasicStroke(3f).createStrokedShape(outline).contains(point));
    }

    private static List<String> ids(List<? extends EdgeType> edgeTypes) {
        // Edge type IDs in the order the list gives them, so the tests also check the order of
        // recommendations.
        return edgeTypes.stream().map(EdgeType::getID).collect(Collectors.toList());
    }

    /** Runs model work on the event dispatch thread, as the program does. */
}
