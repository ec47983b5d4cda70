/*
 * Keeps one open model in memory and builds the undoable edits that change it, along with the
 * canvas state around them: layer order and visibility, hit-testing, and an ongoing drag. Callers
 * first ask the can… and is… methods whether a change is allowed, then call the change method.
 * That method checks again, builds an edit from the edit package, applies it and saves it, then
 * fires an event through fire, which always delivers on the event dispatch thread. A drag must run
 * startMove, then any number of move calls, then finishMove or cancelMove; resizing follows the
 * same order. Edits that place or move symbols go through joinLanes, which compares swimlane
 * membership from before and after the edit and adds or removes the configured relations. Store
 * listeners bring in changes saved elsewhere, and those changes are applied on the event dispatch
 * thread.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.store.MTSymbolStoreAdapter;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.type.rule.ModelingRules.Result;
import se.pelrabex.extensions.type.rule.PreferredOutput;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.SwimlaneSettingsModel;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.DefaultRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.impl.edit.AddEdgeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.AddSymbolEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.AlignEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.CopySubmodelEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.DeepCopySubmodelEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.EdgeAttributeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.EdgeControlPointEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.FreezeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.MoveEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.MoveToLayerEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.RefreshEdgeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.RemoveSubmodelEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.ResizeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.ReverseDirectionEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.SwitchSymbolTypeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.SymbolAttributeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.SymbolTitleEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.VertexAttributeEdit;
import se.pelrabex.mt.shell.modeling.impl.edit.ZMoveEdit;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapManager;

/**
 * The modeling model of one open model: the loaded model content, the state
 * of the canvas (visible layers, an ongoing move or resize) and the factory of
 * the undoable edits that change the model.
 * <p>
 * Every change runs through an edit of the {@code edit} package: the edit is
 * built, applied, saved to the store and returned so that the controller can
 * put it on its undo stack. Listeners are told about every change through
 * {@link ModelingModelEvent}s, delivered on the event dispatch thread.
 * Whether a change is allowed is decided by the {@link ModelingRules}
 * services applying to the model type.
 */
public class DefaultModelingModel implements ModelingModel, MTLanguageListener {

    /**
     * Whether the labels of new relations are drawn along the relation path
     * rather than horizontally.
     */
    public static boolean rotateEdgeLabels;

    /**
     * Gets a warning when the background check of other models fails, and a fine-level entry when
     * a swimlane relation is rejected.
     */
    private static final Logger LOG = Logger.getLogger(DefaultModelingModel.class.getName());

    /** The smallest canvas a model gets, in model units. */
    private static final Dimension MIN_CANVAS_SIZE = new Dimension(20000, 20000);

    /** Half the width of the band around a relation path that hits it. */
    private static final int HIT_TOLERANCE = 4;

    /** The smallest width and height a resize may leave. */
    private static final int MIN_VERTEX_SIZE = 10;

    /** How long a type change waits for the check of other models. */
    private static final long TYPE_CHECK_TIMEOUT_SECONDS = 15;

    /**
     * Gives the model store and the symbol store (for listening), the current language, workspace
     * and user, and the repository connection that the swimlane settings come from.
     */
    private final MTStore store;
    /**
     * Supplies the grid and the snap manager that move and resize edits are built with.
     */
    private final ShellImpl shell;
    /**
     * A copy-on-write list, so fire iterates over a snapshot and a listener may add or remove
     * listeners while an event is being delivered without disturbing the loop.
     */
    private final List<ModelingModelListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Searched in order by getModelType before falling back to the type stored with the model.
     * setModelExtensions replaces the whole list.
     */
    private final List<ModelExtension> extensions = new ArrayList<>();
    /**
     * Holds the ids of symbols made by createSymbol that are not yet placed. addSymbolEdit removes
     * the id and tells AddSymbolEdit whether it was there. A second placement of the same symbol
     * therefore counts as an existing symbol.
     */
    private final Set<Long> createdSymbols = new HashSet<>();
    /**
     * Built from the loaded model and pointed at the new model object on each successful reload.
     * It shares errorHandler, and dispose releases the lock if it is still held.
     */
    private final LockState lockState;

    /**
     * For each swimlane symbol type id, the relation type id to each symbol
     * type id placed in the swimlane, as kept with the model.
     */
    private final Map<String, Map<String, String>> swimlaneSettings;

    /**
     * Replaced only by reload, and only when loading returns a model. Store events compare their
     * UUID against this object's UUID, and they compare identity against it to tell this model's
     * own saves from copies saved elsewhere.
     */
    private MTCompleteModel modelData;
    /**
     * Never null, because setDefaultErrorHandler puts a new default handler in place of null.
     * Every edit built here receives the current handler, so changing it affects only edits built
     * later.
     */
    private MTRemoteChangeHandler errorHandler = new DefaultRemoteChangeHandler();

    /**
     * The order of this list is the drawing order changed by setLayerZOrder. initLayerTypes
     * rebuilds it from the model's layers on reload, so types added without a layer, and any
     * reordering, are replaced by the order of the layers.
     */
    private final List<MTLayerType> layerTypes = new ArrayList<>();
    /**
     * Stores the hidden types rather than the visible ones, so a newly added layer type starts
     * visible. initLayerTypes and removeLayerType keep it a subset of layerTypes.
     */
    private final Set<MTLayerType> hiddenLayerTypes = new HashSet<>();
    /**
     * Values are clamped to 0..1 when set. Entries are dropped together with their layer type.
     */
    private final Map<MTLayerType, Float> layerOpacities = new HashMap<>();

    /**
     * Non-null only between startMove and finishMove or cancelMove; move and finishMove throw
     * IllegalStateException while it is null.
     */
    private MoveEdit moveEdit;
    /**
     * Kept for finishMove, which copies these vertices and edges when the drag ends as a copy.
     */
    private Selection moveSelection;
    /**
     * Updated on every move call, so the modifier state at the last move decides between copying
     * and moving.
     */
    private boolean moveCopy;
    /**
     * The offset from the drag start at the last move call. A copy made at the end of the drag is
     * placed at this offset.
     */
    private Point moveDelta = new Point();
    /**
     * The swimlane memberships at startMove. finishMove compares them with those after the drop to
     * add or remove swimlane relations.
     */
    private Set<List<MTCompleteVertex>> moveLanes;

    /**
     * Same lifecycle as moveEdit: set by startResize and cleared by finishResize or cancelResize.
     */
    private ResizeEdit resizeEdit;
    /**
     * The edge or corner being dragged, passed to every resize step.
     */
    private Direction resizeDirection;

    /**
     * Store events for other models are ignored by UUID. Events that change this model's data are
     * posted to the event dispatch thread so that they never run alongside edits made from the
     * user interface.
     */
    private final MTModelStoreListener modelStoreListener = new MTModelStoreAdapter() {
        @Override
        public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
            if (isThisModel(model.getUUID())) {
                // The model header and event are captured, so modelSaved sees them as they were
                // when the store reported the change.
                SwingUtilities.invokeLater(() -> modelSaved(model, event));
            }
        }

        @Override
        public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace,
                MTRepository repository) {
            // No hop to the event dispatch thread is needed here, because fire posts itself there
            // when called from another thread.
            if (isThisModel(modelUUID)) {
                fire(new ModelingModelEvent(DefaultModelingModel.this,
                        ModelingModelEvent.MODEL_REMOVED, false));
            }
        }

        @Override
        public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository) {
            if (isThisModel(model.getUUID())) {
                // revisionSaved decides between reloading and only announcing, depending on
                // whether the saved object is this model's own copy.
                SwingUtilities.invokeLater(() -> revisionSaved(model));
            }
        }

        @Override
        public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository) {
            // A new revision is treated like a changed one: the model is reloaded, or the change
            // is announced if it came from this model object.
            revisionChanged(model, workspace, repository);
        }

        @Override
        public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository) {
            // A lock change also goes through revisionChanged, so the edit state is read again
            // after the lock moves.
            revisionChanged(model, workspace, repository);
        }
    };

    /**
     * Receives changes to any symbol, not only to symbols of this model. symbolSaved filters by id
     * against the model's symbols.
     */
    private final MTSymbolStoreListener symbolStoreListener = new MTSymbolStoreAdapter() {
        @Override
        public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
            // The cast relies on the symbol store delivering complete symbols. The work runs on
            // the event dispatch thread because it writes into the model's symbols and fires.
            SwingUtilities.invokeLater(() -> symbolSaved((MTCompleteSymbol) symbol, event));
        }
    };

    /**
     * @param store the store the model is read from and saved to
     * @param model the loaded model
     * @param extensions the model extensions defining the types in use
     * @param shell the shell, giving the grid and the snap of the canvas
     */
    public DefaultModelingModel(MTStore store, MTCompleteModel model,
            Collection<ModelExtension> extensions, ShellImpl shell) {
        this.store = store;
        // Fails at once with a NullPointerException naming "model" when no model is given, because
        // nearly every method reads modelData.
        this.modelData = Objects.requireNonNull(model, "model");
        this.shell = shell;
        // A null collection leaves the list empty. The model type then comes from the model
        // itself, and the candidate types come from its family or its defining extension.
        if (extensions != null) {
            this.extensions.addAll(extensions);
        }
        lockState = new LockState(model);
        // The lock state must share the same handler as the edits, so remote failures on locking
        // are reported the same way.
        lockState.setErrorHandler(errorHandler);
        // Read once here by the model UUID; reload does not read the settings again, so later
        // changes to the swimlane settings are not picked up by this instance.
        swimlaneSettings = SwimlaneSettingsModel.load(store.getRepositoryConnection(), model.getUUID());
        // Must run before any query, because the visible-layer methods work from layerTypes and
        // hiddenLayerTypes.
        initLayerTypes();
        MTModelStore modelStore = store.getModelStore();
        // Either store may be missing; the model then works without hearing of changes saved
        // elsewhere.
        if (modelStore != null) {
            modelStore.addMTModelStoreListener(modelStoreListener);
        }
        MTSymbolStore symbolStore = store.getSymbolStore();
        if (symbolStore != null) {
            symbolStore.addMTSymbolStoreListener(symbolStoreListener);
        }
    }

    // ------------------------------------------------------------------
    // Configuration and services
    // ------------------------------------------------------------------

    /**
     * Replaces the model extensions, after extensions came or went, and tells
     * the listeners about the symbol and relation types now available.
     *
     * @param newExtensions the model extensions
     */
    public void setModelExtensions(Collection<ModelExtension> newExtensions) {
        // The list is cleared before the new extensions are added, so extensions that went away no
        // longer define types.
        extensions.clear();
        if (newExtensions != null) {
            extensions.addAll(newExtensions);
        }
        // Both events carry the type lists as filtered by the modeling rules, computed from the
        // new extensions.
        fire(new ModelingModelEvent(this, ModelingModelEvent.SYMBOL_TYPES_CHANGED, getSymbolTypes()));
        fire(new ModelingModelEvent(this, getEdgeTypes(), ModelingModelEvent.EDGE_TYPES_CHANGED));
    }

    /**
     * @return the modeling rules services registered in the framework; each
     * says itself which model types it applies to
     */
    public List<ModelingRules> getModelingRules() {
        // Empty when the extension framework has not started; acceptSymbol and acceptRelation then
        // accept every type.
        return services(ModelingRules.class);
    }

    /**
     * @return the grid that new and moved symbols are locked to
     */
    public Grid getGrid() {
        return shell.getGrid();
    }

    @Override
    public MTRemoteChangeHandler getDefaultErrorHandler() {
        // Passed to every edit built after this point. Edits built earlier keep the handler they
        // were given.
        return errorHandler;
    }

    @Override
    public void setDefaultErrorHandler(MTRemoteChangeHandler handler) {
        // Null restores a fresh default handler rather than leaving the field empty.
        this.errorHandler = handler == null ? new DefaultRemoteChangeHandler() : handler;
        lockState.setErrorHandler(this.errorHandler);
    }

    @Override
    public void dispose() {
        // Listeners are cleared first, so the model-changed events fired by cancelMove and
        // cancelResize reach nobody during teardown.
        listeners.clear();
        // Restores the positions of a drag still in progress, so unsaved positions are not left in
        // the model's objects.
        cancelMove();
        cancelResize();
        MTModelStore modelStore = store.getModelStore();
        if (modelStore != null) {
            modelStore.removeMTModelStoreListener(modelStoreListener);
        }
        MTSymbolStore symbolStore = store.getSymbolStore();
        if (symbolStore != null) {
            symbolStore.removeMTSymbolStoreListener(symbolStoreListener);
        }
        // The lock is released only when it is held.
        if (lockState.isLocked()) {
            lockState.releaseLock();
        }
    }

    @Override
    public void reload() {
        // Ongoing drags are undone before loading, because their edits refer to the vertices of
        // the model being replaced.
        cancelMove();
        cancelResize();
        // Loads through the current model object. On null the old data stays in place, but
        // MODEL_LOADED is still fired so that views refresh.
        MTCompleteModel reloaded = modelData.load();
        if (reloaded != null) {
            modelData = reloaded;
            // Keeps the lock state on the same model object as modelData.
            lockState.setModel(reloaded);
            // Rebuilds the layer types from the new layers, and drops hidden flags and opacities
            // of types that no longer occur.
            initLayerTypes();
        }
        fire(new ModelingModelEvent(this, ModelingModelEvent.MODEL_LOADED, false));
    }

    @Override
    public LockState getLockState() {
        return lockState;
    }

    @Override
    public void releaseLock() {
        lockState.releaseLock();
    }

    // ------------------------------------------------------------------
    // Events
    // ------------------------------------------------------------------

    @Override
    public void addModelingModelListener(ModelingModelListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeModelingModelListener(ModelingModelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners that the model content changed.
     */
    public void fireModelChanged() {
        // Used after most saved edits, and after cancelling a drag, so views redraw from the
        // model's current state.
        fire(new ModelingModelEvent(this, ModelingModelEvent.MODEL_CHANGED, false));
    }

    /**
     * Tells the listeners that vertices and edges were added to the model.
     *
     * @param vertices the added vertices
     * @param edges the added edges
     */
    public void fireAdd(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        // The event carries only its id; listeners read the added content from the model.
        fire(new ModelingModelEvent(this, ModelingModelEvent.SUB_MODEL_ADDED, false));
    }

    /**
     * Tells the listeners that vertices were moved to another layer.
     *
     * @param vertices the moved vertices
     */
    public void fireLayerChanged(Collection<MTCompleteVertex> vertices) {
        fire(new ModelingModelEvent(this, ModelingModelEvent.VERTICES_CHANGED_LAYER, false));
    }

    // The store's events: a copy of the model or of one of its symbols saved
    // elsewhere is taken into this model's copy, so that saving this one
    // keeps it.

    private void modelSaved(MTModelHeader saved, ModelChangeEvent event) {
        // A header that is this very model object carries nothing new, so only the event is fired.
        // For another copy, an event of type 3 carries one attribute, which is copied into the
        // same attribute type here.
        if (saved != modelData && event.getEventType() == 3) {
            modelData.getAttribute(event.getAttributeType()).setData(event.getAttributeData());
        } else if (saved != modelData) {
            // a title shown in another language where there is none stays unset
            String title = saved.expand().getTitle(getLanguage());
            // The title is set only when it differs from this model's title in the current
            // language, so an unchanged title is not written again.
            if (!title.equals(modelData.getTitle(getLanguage()))) {
                modelData.setTitle(getLanguage(), title);
            }
            // The workflow state is always taken from the saved copy in this branch.
            modelData.setWorkflowState(saved.getWorkflowState());
        }
        // Fired in every branch, including saves made through this very model object.
        fireModelChanged();
    }

    // A revision changed elsewhere is read again; one changed here is only
    // announced, so that what follows the edit state looks again.
    private void revisionSaved(MTModel saved) {
        // An identity test: a save made through this model's own object needs no reload, only the
        // MODEL_LOADED announcement, so that views read the edit state again.
        if (saved != modelData) {
            reload();
        } else {
            fire(new ModelingModelEvent(this, ModelingModelEvent.MODEL_LOADED, false));
        }
    }

    private void symbolSaved(MTCompleteSymbol saved, SymbolChangeEvent event) {
        // The event's symbol is matched by id, because the store may hand over a different object
        // for the same symbol.
        for (MTCompleteSymbol own : modelData.getSymbols()) {
            if (own.getID() != saved.getID()) {
                continue;
            }
            // Copies are made only from another object. An event of type 2 carries one attribute
            // of the given type; any other event copies the variant and the titles.
            if (own != saved && event.getEventType() == 2) {
                own.getAttribute(event.getAttributeType()).setData(event.getAttributeData());
            } else if (own != saved) {
                own.setVariant(saved.getVariant());
                // Raw titles are copied for each current language, so a language without a title
                // of its own stays without one.
                for (MTLanguage language : getLanguages()) {
                    own.setTitle(language, saved.getRawTitle(language));
                }
            }
            // Fired for each model symbol matching the id, even when the saved object is the
            // model's own, so views redraw the title.
            fire(new ModelingModelEvent(this, ModelingModelEvent.SYMBOL_RENAMED, false));
        }
    }

    // Language changes all show the model in another set of titles.

    @Override
    public void languageAdded(MTLanguage language) {
        // Adding, editing or removing a language fires the store's current language rather than
        // the language that changed.
        fireLanguageChanged(store.getCurrentLanguage());
    }

    @Override
    public void languageEdited(MTLanguage language) {
        fireLanguageChanged(store.getCurrentLanguage());
    }

    @Override
    public void languageRemoved(MTLanguage language) {
        fireLanguageChanged(store.getCurrentLanguage());
    }

    @Override
    public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
        // Only a switch of language passes the new language on as given.
        fireLanguageChanged(newLanguage);
    }

    private void fireLanguageChanged(MTLanguage language) {
        fire(new ModelingModelEvent(this, ModelingModelEvent.LANGUAGE_CHANGED, language));
    }

    // Delivers the event on the event dispatch thread. Events about the
    // language go to languageChanged, events about types and loading to their
    // own method and to modelChanged, everything else to modelChanged.
    private void fire(ModelingModelEvent evt) {
        // When called off the event dispatch thread, the call posts itself and returns. Events
        // fired from background threads therefore arrive later, in the order they were posted.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> fire(evt));
            return;
        }
        // Each listener receives every call for one event before the next listener is called.
        for (ModelingModelListener l : listeners) {
            switch (evt.getID()) {
                case ModelingModelEvent.LANGUAGE_CHANGED:
                    l.languageChanged(evt);
                    break;
                case ModelingModelEvent.SYMBOL_TYPES_CHANGED:
                    // Type and loading events reach both their own method and modelChanged, so a
                    // listener that only handles modelChanged still redraws.
                    l.symbolTypesChanged(evt);
                    l.modelChanged(evt);
                    break;
                case ModelingModelEvent.EDGE_TYPES_CHANGED:
                    l.edgeTypesChanged(evt);
                    l.modelChanged(evt);
                    break;
                case ModelingModelEvent.MODEL_LOADED:
                    l.modelLoaded(evt);
                    l.modelChanged(evt);
                    break;
                default:
                    // Events about layers, layout, renaming and removal all arrive through
                    // modelChanged alone.
                    l.modelChanged(evt);
            }
        }
    }

    // ------------------------------------------------------------------
    // Model, types and languages
    // ------------------------------------------------------------------

    @Override
    public MTCompleteModel getModelData() {
        return modelData;
    }

    @Override
    public MTEditState getEditState() {
        // The edit state comes from the model; a null edit state makes isEditable false.
        return modelData.getEditState();
    }

    @Override
    public MTLanguage getLanguage() {
        return store.getCurrentLanguage();
    }

    @Override
    public Collection<MTLanguage> getLanguages() {
        return store.getCurrentLanguages();
    }

    /**
     * @return the model type as the current extensions define it, else as the
     * model itself gives it
     */
    @Override
    public ModelType getModelType() {
        // The type id stored with the model is looked up in the extensions in list order, and the
        // first match wins. The model's own type is used only when no extension defines that id.
        String id = modelData.getTypeID();
        for (ModelExtension ext : extensions) {
            for (ModelType type : ext.getModelTypes()) {
                if (type.getID().equals(id)) {
                    return type;
                }
            }
        }
        return modelData.getType();
    }

    @Override
    public List<SymbolType> getSymbolTypes() {
        ModelType type = getModelType();
        List<SymbolType> result = new ArrayList<>();
        // The candidates come from the model type's family when it has one, else from the
        // extension defining it. Each candidate is kept only if every applicable rules service
        // accepts it.
        for (SymbolType symbolType : candidateSymbolTypes(type)) {
            if (acceptSymbol(type, symbolType).isOk()) {
                result.add(symbolType);
            }
        }
        return result;
    }

    @Override
    public List<EdgeType> getEdgeTypes() {
        ModelType type = getModelType();
        List<EdgeType> result = new ArrayList<>();
        for (EdgeType edgeType : candidateEdgeTypes(type)) {
            // Relation types are filtered the same way as symbol types, through acceptRelation.
            if (acceptRelation(type, edgeType).isOk()) {
                result.add(edgeType);
            }
        }
        return result;
    }

    @Override
    public Dimension getDefaultSize(SymbolVariant type) {
        // A copy, so a caller resizing the result does not change the variant's default size.
        return new Dimension(type.getDefaultSize());
    }

    @Override
    public Dimension getMaximumModelSize() {
        // Null bounds mean no content, and the minimum canvas applies.
        Rectangle content = modelData.getBounds();
        if (content == null) {
            return new Dimension(MIN_CANVAS_SIZE);
        }
        // Each axis grows to the far edge of the content when that edge passes the minimum.
        // Content at x 19000 with width 3000 gives a width of 22000; content reaching y 700 keeps
        // the height at 20000.
        return new Dimension(Math.max(MIN_CANVAS_SIZE.width, content.x + content.width),
                Math.max(MIN_CANVAS_SIZE.height, content.y + content.height));
    }

    // ------------------------------------------------------------------
    // Layers
    // ------------------------------------------------------------------

    @Override
    public List<MTLayerType> getLayerTypes() {
        // A copy, so callers cannot reorder layerTypes except through setLayerZOrder.
        return new ArrayList<>(layerTypes);
    }

    @Override
    public Collection<MTCompleteLayer> getVisibleLayers() {
        List<MTCompleteLayer> result = new ArrayList<>();
        for (MTCompleteLayer layer : modelData.getLayers()) {
            // Layers are returned in the model's layer order, not in layerTypes order.
            if (!hiddenLayerTypes.contains(layer.getLayerType())) {
                result.add(layer);
            }
        }
        return result;
    }

    @Override
    public Collection<MTLayerType> getVisibleLayerTypes() {
        List<MTLayerType> result = new ArrayList<>(layerTypes);
        // The result keeps the z-order of layerTypes.
        result.removeAll(hiddenLayerTypes);
        return result;
    }

    @Override
    public Collection<MTLayerType> getHiddenLayerTypes() {
        List<MTLayerType> result = new ArrayList<>(layerTypes);
        // retainAll keeps the z-order of layerTypes. A hidden type no longer in layerTypes would
        // not be listed.
        result.retainAll(hiddenLayerTypes);
        return result;
    }

    @Override
    public void setVisibleLayerTypes(Collection<MTLayerType> types) {
        // Every known type not named in types becomes hidden. An empty collection hides them all,
        // and types unknown to this model are ignored.
        hiddenLayerTypes.clear();
        hiddenLayerTypes.addAll(layerTypes);
        hiddenLayerTypes.removeAll(types);
        fire(new ModelingModelEvent(this, ModelingModelEvent.LAYER_VISIBILITY_CHANGED, false));
    }

    @Override
    public void setLayerTypeOpacity(MTLayerType type, float opacity) {
        // Out-of-range values are clamped: 1.5 is stored as 1, and -0.2 as 0.
        layerOpacities.put(type, Math.max(0f, Math.min(1f, opacity)));
        fire(new ModelingModelEvent(this, ModelingModelEvent.LAYER_TYPE_OPACITY_CHANGED, false));
    }

    /**
     * Orders the given layer types by the given z-orders, lowest first; the
     * other layer types keep their place behind them.
     */
    @Override
    public void setLayerZOrder(List<MTLayerType> types, List<Integer> zOrder) {
        // Mismatched lengths are rejected before anything changes.
        if (types.size() != zOrder.size()) {
            throw new IllegalArgumentException("One z-order per layer type is needed");
        }
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            indices.add(i);
        }
        // The positions are sorted by their z-order, and List.sort is stable, so types with equal
        // z-orders keep the order in which they were given.
        indices.sort(Comparator.comparing(zOrder::get));
        List<MTLayerType> ordered = new ArrayList<>(layerTypes);
        // The named types are moved to the end, after all other types. With layer types A, B, C,
        // D, types D, B and z-orders 5, 1, the result is A, C, B, D. A named type not known before
        // is added as well.
        ordered.removeAll(types);
        for (int i : indices) {
            ordered.add(types.get(i));
        }
        layerTypes.clear();
        layerTypes.addAll(ordered);
        fire(new ModelingModelEvent(this, ModelingModelEvent.LAYER_ORDER_CHANGED, false));
    }

    @Override
    public void addLayerType(MTLayerType type) {
        // Adding a type that is already known does nothing and fires no event.
        if (!layerTypes.contains(type)) {
            layerTypes.add(type);
            fire(new ModelingModelEvent(this, ModelingModelEvent.LAYER_TYPE_ADDED, false));
        }
    }

    @Override
    public void removeLayerType(MTLayerType type) {
        // Only a type that was actually known is removed, and its hidden flag and opacity go with
        // it.
        if (layerTypes.remove(type)) {
            hiddenLayerTypes.remove(type);
            layerOpacities.remove(type);
            fire(new ModelingModelEvent(this, ModelingModelEvent.LAYER_TYPE_REMOVED, false));
        }
    }

    @Override
    public UndoableEdit moveToLayer(Collection<MTCompleteVertex> vertices, MTLayerType newLayerType) {
        Objects.requireNonNull(vertices, "vertices");
        Objects.requireNonNull(newLayerType, "newLayerType");
        // No rule check and no editability check is made here; both collections are required to be
        // non-null.
        MoveToLayerEdit edit = new MoveToLayerEdit(this, vertices, newLayerType, errorHandler);
        edit.doMove();
        // Applied and saved, but no event is fired here, unlike the saveAndFire paths.
        edit.save();
        return edit;
    }

    private void initLayerTypes() {
        layerTypes.clear();
        // Collects each distinct layer type once, in the order its first layer appears in the
        // model.
        for (MTCompleteLayer layer : modelData.getLayers()) {
            if (!layerTypes.contains(layer.getLayerType())) {
                layerTypes.add(layer.getLayerType());
            }
        }
        // Drops visibility and opacity settings of types that are gone, so hiddenLayerTypes stays
        // a subset of layerTypes.
        hiddenLayerTypes.retainAll(layerTypes);
        layerOpacities.keySet().retainAll(layerTypes);
    }

    // ------------------------------------------------------------------
    // Vertices and edges
    // ------------------------------------------------------------------

    @Override
    public List<MTCompleteVertex> getVertices() {
        return modelData.getVertices();
    }

    @Override
    public Collection<MTCompleteVertex> getVisibleVertices() {
        // A vertex without a layer is always visible.
        List<MTCompleteVertex> result = new ArrayList<>();
        for (MTCompleteVertex v : modelData.getVertices()) {
            if (isVisible(v)) {
                result.add(v);
            }
        }
        return result;
    }

    @Override
    public Collection<MTCompleteEdge> getVisibleEdges() {
        List<MTCompleteEdge> result = new ArrayList<>();
        for (MTCompleteEdge e : modelData.getEdges()) {
            if (isVisible(e)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * @return the topmost vertex whose shape, or else whose label, is at the
     * point
     */
    @Override
    public MTCompleteVertex getVertex(Point point, boolean visibleOnly,
            Collection<? extends MTVertexHeader> excluded) {
        List<MTCompleteVertex> candidates = new ArrayList<>();
        // Candidates are ordered topmost first, so the first hit in each pass is the vertex drawn
        // above the others.
        for (MTCompleteVertex v : topmostFirst(modelData.getVertices())) {
            if ((!visibleOnly || isVisible(v)) && (excluded == null || !excluded.contains(v))) {
                candidates.add(v);
            }
        }
        // All shapes are tried before any label. A lower vertex whose shape covers the point
        // therefore wins over a higher vertex whose label covers it.
        for (MTCompleteVertex v : candidates) {
            if (outline(v).contains(point)) {
                return v;
            }
        }
        for (MTCompleteVertex v : candidates) {
            Rectangle label = v.getLabelBounds();
            // A hidden label does not take clicks, even where its bounds lie.
            if (v.isLabelVisible() && label != null && label.contains(point)) {
                return v;
            }
        }
        return null;
    }

    /**
     * @return the vertices lying entirely within the area
     */
    @Override
    public Collection<MTCompleteVertex> getVertices(Rectangle area, boolean visibleOnly) {
        List<MTCompleteVertex> result = new ArrayList<>();
        for (MTCompleteVertex v : modelData.getVertices()) {
            // Only vertices wholly inside count; encloses accepts bounds on the area's border.
            if ((!visibleOnly || isVisible(v)) && encloses(area, v.getBounds())) {
                result.add(v);
            }
        }
        return result;
    }

    /**
     * @return the last drawn edge whose path or label is at the point
     */
    @Override
    public MTCompleteEdge getEdge(Point point, boolean visibleEdgesOnly,
            Collection<? extends MTEdgeHeader> excluded) {
        // The list is reversed on a copy, so the edge later in the model list, which is drawn over
        // earlier ones, is tested first.
        List<MTCompleteEdge> edges = new ArrayList<>(modelData.getEdges());
        Collections.reverse(edges);
        for (MTCompleteEdge e : edges) {
            if ((visibleEdgesOnly && !isVisible(e)) || (excluded != null && excluded.contains(e))) {
                continue;
            }
            Rectangle label = e.getLabelBounds();
            // The path and the label are tested in the same pass, so a later edge's label wins
            // over an earlier edge's path.
            if (hitShape(e).contains(point) || (label != null && label.contains(point))) {
                return e;
            }
        }
        return null;
    }

    /**
     * @return the start and end point of the segment of a visible edge path
     * at the point, or null if no path is there
     */
    @Override
    public Point[] getSegment(Point point) {
        Point[] best = null;
        // Starts at the tolerance, so a segment farther than 4 units away is never returned.
        double bestDistance = HIT_TOLERANCE;
        for (MTCompleteEdge e : getVisibleEdges()) {
            List<Point> points = e.getPath().getControlPoints();
            for (int i = 1; i < points.size(); i++) {
                Point a = points.get(i - 1);
                Point b = points.get(i);
                double distance = Line2D.ptSegDist(a.x, a.y, b.x, b.y, point.x, point.y);
                // With <=, a later segment at the same distance replaces an earlier one. Two
                // segments each 3 units away return the one checked last.
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    // The points are copied, so callers cannot move the edge's control points
                    // through the result.
                    best = new Point[] {new Point(a), new Point(b)};
                }
            }
        }
        return best;
    }

    /**
     * @param exactTest true to take only edges whose whole path lies within
     * the area, false to take those whose path touches it
     */
    @Override
    public Collection<MTCompleteEdge> getEdges(Rectangle area, boolean exactTest) {
        List<MTCompleteEdge> result = new ArrayList<>();
        for (MTCompleteEdge e : modelData.getEdges()) {
            // Exact mode compares the path's bounds with the area. Loose mode tests the
            // 8-unit-wide hit band, so a path passing within 4 units of the area counts.
            boolean hit = exactTest ? encloses(area, e.getPath().getPathBounds())
                    : hitShape(e).intersects(area);
            if (hit) {
                result.add(e);
            }
        }
        return result;
    }

    @Override
    public boolean isLabelVisible(MTCompleteVertex vertex) {
        return vertex.isLabelVisible();
    }

    /**
     * A label may be hidden when the symbol still draws a shape of its own;
     * a symbol that is only text would disappear.
     */
    @Override
    public boolean isLabelHideable(MTCompleteVertex vertex) {
        // The drawable is asked how many shapes it draws at the vertex's current bounds; none, or
        // no drawable at all, means the label may not be hidden.
        return vertex.getDrawable() != null
                && vertex.getDrawable().getShapeCount(vertex.getBounds()) > 0;
    }

    @Override
    public boolean isResizable(MTCompleteVertex vertex) {
        return isEditable() && !vertex.isFrozen();
    }

    @Override
    public boolean isMovable(MTCompleteVertex vertex) {
        return isEditable() && !vertex.isFrozen();
    }

    @Override
    public boolean isMovable(MTCompleteEdge edge) {
        // A hidden edge cannot be moved even when the model is editable.
        return isEditable() && edge.isVisible();
    }

    @Override
    public boolean canPlaceEdge(MTCompleteVertex vertex) {
        // Requires at least one relation type that the rules allow in this model, so the user is
        // not offered a relation that could never be created.
        return isEditable() && vertex != null && isVisible(vertex) && !getEdgeTypes().isEmpty();
    }

    // ------------------------------------------------------------------
    // Rules
    // ------------------------------------------------------------------

    @Override
    public Result canCreateEdge(EdgeType type, MTCompleteVertex source, MTCompleteVertex target,
            List<Point> controlPoints) {
        // Both ends must belong to this model. The control points are not checked.
        if (!isEditable() || type == null || source == null || target == null
                || !modelData.getVertices().contains(source)
                || !modelData.getVertices().contains(target)) {
            return new Result(false);
        }
        List<Map.Entry<MTCompleteVertex, MTCompleteVertex>> pairs = new ArrayList<>();
        pairs.add(new AbstractMap.SimpleEntry<>(source, target));
        // RelationHelper sorts the allowed relation types into recommended and non-recommended
        // ones for this single pair. Either kind is accepted.
        RelationHelper helper = new RelationHelper(getEdgeTypes(), getModelingRules(),
                getModelType(), pairs);
        boolean allowed = helper.getRecommendedRelations().contains(type)
                || helper.getNonRecommendedRelations().contains(type);
        return new Result(allowed);
    }

    @Override
    public Result canAddSymbol(MTSymbol symbol) {
        if (!isEditable() || symbol == null) {
            return new Result(false);
        }
        // Only the symbol's type is checked; where the symbol goes is left to the caller.
        return acceptSymbol(getModelType(), symbol.getType());
    }

    @Override
    public Result canCopySubmodel(Collection<MTCompleteVertex> nodes, Collection<MTCompleteEdge> edges,
            Point delta) {
        if (!isEditable()) {
            return new Result(false);
        }
        ModelType type = getModelType();
        Dimension max = getMaximumModelSize();
        // The first vertex whose type a rule rejects returns that rule's result, so the caller
        // sees the reason.
        for (MTCompleteVertex v : nodes) {
            Result accepted = acceptSymbol(type, v.getSymbol().getType());
            if (!accepted.isOk()) {
                return accepted;
            }
            Rectangle r = v.getBounds();
            // getBounds is translated in place here; this relies on it returning a copy, as the
            // move check also does.
            r.translate(delta.x, delta.y);
            // Every copy must fit on the canvas as it is now. Bounds (100,100,80,40) with delta
            // (-150,0) give x = -50, and the copy is refused.
            if (r.x < 0 || r.y < 0 || r.x + r.width > max.width || r.y + r.height > max.height) {
                return new Result(false);
            }
        }
        // Edges are only type-checked. Their paths are not checked against the canvas.
        for (MTCompleteEdge e : edges) {
            Result accepted = acceptRelation(type, e.getType());
            if (!accepted.isOk()) {
                return accepted;
            }
        }
        return new Result(true);
    }

    /**
     * As {@link #canCopySubmodel}; the user must also be able to read every
     * symbol, as their content is copied into new symbols.
     */
    @Override
    public Result canCopySubmodelUsingSymbol(Collection<MTCompleteVertex> nodes,
            Collection<MTCompleteEdge> edges, Point delta) {
        MTUser user = store.getCurrentUser();
        for (MTCompleteVertex v : nodes) {
            // Without a current user the read check is skipped, and only the canCopySubmodel
            // checks apply.
            if (user != null && !v.getSymbol().canUserRead(user)) {
                return new Result(false);
            }
        }
        return canCopySubmodel(nodes, edges, delta);
    }

    @Override
    public Result canRemove(Collection<MTCompleteVertex> nodes, Collection<MTCompleteEdge> edges) {
        // Nothing to remove counts as not allowed, just as a read-only model does.
        if (!isEditable() || (nodes.isEmpty() && edges.isEmpty())) {
            return new Result(false);
        }
        for (MTCompleteVertex v : nodes) {
            // A single frozen vertex blocks the whole removal. Frozen state is not checked for
            // edges.
            if (v.isFrozen()) {
                return new Result(false);
            }
        }
        return new Result(true);
    }

    @Override
    public boolean canMove(Selection selection, Point delta) {
        if (!isEditable() || selection.isEmpty()) {
            return false;
        }
        // Moving labels only is allowed without any bounds check.
        if (selection.isLabelSelection()) {
            return true;
        }
        // The canvas limit is taken before the move. A vertex at x 19950 with width 100 moved by
        // +10 ends at 20060, past 20000, unless other content already extends the canvas.
        Dimension max = getMaximumModelSize();
        for (MTCompleteVertex v : selection.getVertices()) {
            if (!isMovable(v)) {
                return false;
            }
            Rectangle r = v.getBounds();
            r.translate(delta.x, delta.y);
            if (r.x < 0 || r.y < 0 || r.x + r.width > max.width || r.y + r.height > max.height) {
                return false;
            }
        }
        for (MTCompleteEdge e : selection.getEdges()) {
            if (!isMovable(e)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canResize(Selection selection, Direction corner, Point delta) {
        if (!isEditable() || selection.isEmpty()) {
            return false;
        }
        if (selection.isLabelSelection()) {
            return true;
        }
        for (MTCompleteVertex v : selection.getVertices()) {
            if (!isResizable(v)) {
                return false;
            }
            Rectangle r = v.getBounds();
            int dw = 0;
            int dh = 0;
            // Dragging an east side adds delta.x to the width, and dragging a west side subtracts
            // it. The two middle directions, NORTH and SOUTH, leave the width as it is.
            switch (corner) {
                case EAST:
                case NORTH_EAST:
                case SOUTH_EAST:
                    dw = delta.x;
                    break;
                case WEST:
                case NORTH_WEST:
                case SOUTH_WEST:
                    dw = -delta.x;
                    break;
                default:
                    break;
            }
            // Likewise for height: south sides add delta.y, and north sides subtract it.
            switch (corner) {
                case SOUTH:
                case SOUTH_EAST:
                case SOUTH_WEST:
                    dh = delta.y;
                    break;
                case NORTH:
                case NORTH_EAST:
                case NORTH_WEST:
                    dh = -delta.y;
                    break;
                default:
                    break;
            }
            // Dragging the west side 30 units right on a vertex 35 wide gives 35 - 30 = 5, which
            // is below the minimum of 10, so the whole resize is refused.
            if (r.width + dw < MIN_VERTEX_SIZE || r.height + dh < MIN_VERTEX_SIZE) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canAlignVertices(Selection selection, AlignType alignType) {
        if (!isEditable()) {
            return false;
        }
        // Equal spacing needs three vertices, and the other alignments need two.
        int needed = alignType == AlignType.ALIGN_HORIZONTAL_SPACING
                || alignType == AlignType.ALIGN_VERTICAL_SPACING ? 3 : 2;
        Collection<MTCompleteVertex> vertices = selection.getVertices();
        if (vertices.size() < needed) {
            return false;
        }
        // At least one unfrozen vertex other than the lead must be present, because only such
        // vertices are moved by the alignment.
        for (MTCompleteVertex v : vertices) {
            if (!v.isFrozen() && !v.equals(selection.getLeadSelection())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canSetDefaultSize(Selection selection) {
        if (!isEditable()) {
            return false;
        }
        for (MTCompleteVertex v : selection.getVertices()) {
            // True as soon as one unfrozen vertex differs from its variant's default size; frozen
            // vertices are not counted.
            if (!v.isFrozen() && !v.getBounds().getSize().equals(getDefaultSize(v.getVariant()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The new variant must belong to the same group of switchable types as
     * the current one of each vertex, the rules must accept it in this model,
     * and relations whose symbols only allow the recommended relation types
     * must stay recommended ones.
     */
    @Override
    public Result isTypeChangeOkLocally(Collection<MTCompleteVertex> vertices, SymbolVariant to) {
        if (!isEditable()) {
            return new Result(false);
        }
        SymbolType newType = to.getType();
        for (MTCompleteVertex v : vertices) {
            // The check compares group parents. Two types under the same parent may switch, and a
            // type without a parent forms its own group.
            if (!groupOf(v.getType()).equals(groupOf(newType))) {
                return new Result(false);
            }
        }
        ModelType modelType = getModelType();
        Result accepted = acceptSymbol(modelType, newType);
        if (!accepted.isOk()) {
            return accepted;
        }
        // Without a defining extension there are no recommendations to keep, and the edge checks
        // are skipped.
        ModelExtension extension = modelType.definedBy();
        if (extension != null) {
            for (MTCompleteVertex v : vertices) {
                for (MTCompleteEdge e : v.getOutEdges()) {
                    // An end that is also being changed is judged with the new type, so a relation
                    // between two changed vertices is checked as newType to newType.
                    SymbolType target = vertices.contains(e.getTo()) ? newType : e.getTo().getType();
                    if (!keepsRecommendation(extension, newType, target, e.getType())) {
                        return new Result(false);
                    }
                }
                for (MTCompleteEdge e : v.getInEdges()) {
                    SymbolType source = vertices.contains(e.getFrom()) ? newType : e.getFrom().getType();
                    if (!keepsRecommendation(extension, source, newType, e.getType())) {
                        return new Result(false);
                    }
                }
            }
        }
        return new Result(true);
    }

    // ------------------------------------------------------------------
    // Moving and resizing
    // ------------------------------------------------------------------

    /**
     * @param copy true if the dragged selection is to be copied rather than
     * moved when the move finishes
     * @param overSelection true if the drag started over the selection
     */
    @Override
    public void startMove(Selection selection, boolean copy, boolean overSelection) {
        // A drag still open is cancelled first, which restores its positions before the new drag
        // begins.
        cancelMove();
        moveSelection = selection;
        moveCopy = copy;
        moveDelta = new Point();
        // The swimlane memberships are taken before anything moves, for finishMove to compare
        // with.
        moveLanes = lanePairs();
        moveEdit = new MoveEdit(this, selection, getGrid(),
                shell.getSnapManager().getSnap(modelData), shell.getSnapManager().isEnabled(),
                errorHandler);
    }

    /**
     * @param delta the offset from where the move started
     * @param copy true if the selection is to be copied when the move
     * finishes
     * @param align true to keep the move horizontal or vertical
     */
    @Override
    public void move(Point delta, boolean copy, boolean align) throws ValidationException {
        // move without startMove is a programming error rather than a refused move.
        if (moveEdit == null) {
            throw new IllegalStateException("No move started");
        }
        moveCopy = copy;
        // The delta is the whole offset from the start of the drag, not a step, and it is copied
        // so the caller may reuse its Point.
        moveDelta = new Point(delta);
        // Marks that the drag really moved. A press and release without any move call is not
        // turned into a copy by finishMove.
        moveEdit.setMoveStarted(true);
        moveEdit.move(new Point(delta), align);
        // The event is flagged true, unlike the ordinary model-changed events, because the layout
        // is still changing.
        fire(new ModelingModelEvent(this, ModelingModelEvent.MODEL_LAYOUT_CHANGED, true));
    }

    /**
     * @return the move, or, when the selection was to be copied, the copy
     * made at the offset of the last move
     */
    @Override
    public UndoableEdit finishMove() {
        if (moveEdit == null) {
            throw new IllegalStateException("No move started");
        }
        MoveEdit edit = moveEdit;
        // The field is cleared before finishing, so an exception below still leaves no drag open.
        moveEdit = null;
        edit.finishMove();
        // For a copy, the originals go back to where they were, and the copy is made at the last
        // offset. copySubmodel may still refuse with a ValidationException.
        if (moveCopy && edit.isMoveStarted()) {
            edit.resetOldValues();
            return copySubmodel(moveSelection.getVertices(), moveSelection.getEdges(), moveDelta);
        }
        // A plain move is saved, and then swimlane relations are added or removed against the
        // memberships from startMove.
        return joinLanes(saveAndFire(edit), moveLanes);
    }

    @Override
    public void cancelMove() {
        if (moveEdit != null) {
            // Restores every dragged vertex to its position from before the drag; nothing is
            // saved.
            moveEdit.resetOldValues();
            moveEdit = null;
            fireModelChanged();
        }
    }

    @Override
    public void startResize(Selection selection, Direction direction, boolean copy,
            boolean overSelection) {
        cancelResize();
        resizeDirection = direction;
        // Resizing uses the grid and the snap setting, but not the snap points that startMove
        // passes to a move.
        resizeEdit = new ResizeEdit(this, selection, getGrid(), shell.getSnapManager().isEnabled(),
                false, errorHandler);
    }

    @Override
    public void resize(Point delta) throws ValidationException {
        if (resizeEdit == null) {
            throw new IllegalStateException("No resize started");
        }
        // The grid is read again on each step, so a grid change during the drag takes effect
        // immediately.
        resizeEdit.resize(new Point(delta), resizeDirection, getGrid());
        fire(new ModelingModelEvent(this, ModelingModelEvent.MODEL_LAYOUT_CHANGED, true));
    }

    @Override
    public UndoableEdit finishResize() {
        if (resizeEdit == null) {
            throw new IllegalStateException("No resize started");
        }
        ResizeEdit edit = resizeEdit;
        // Cleared before saving, as in finishMove. Unlike a move, a resize does not add or remove
        // swimlane relations.
        resizeEdit = null;
        return saveAndFire(edit);
    }

    @Override
    public void cancelResize() {
        if (resizeEdit != null) {
            resizeEdit.resetOldValues();
            resizeEdit = null;
            fireModelChanged();
        }
    }

    // ------------------------------------------------------------------
    // Adding and removing
    // ------------------------------------------------------------------

    /**
     * Creates and stores a new symbol in the current workspace.
     *
     * @param type the variant of the new symbol
     * @param title the title of the new symbol in the current language; empty
     * or null for none
     */
    @Override
    public MTCompleteSymbol createSymbol(SymbolVariant type, String title)
            throws MTRemoteChangeException {
        MTWorkspace workspace = store.getCurrentWorkspace();
        // A symbol is created in a workspace, so without an open workspace nothing can be created.
        if (workspace == null) {
            throw new IllegalStateException("No workspace is open");
        }
        // Each symbol gets a fresh random UUID.
        MTCompleteSymbol symbol = workspace.createSymbol(type, UUID.randomUUID().toString());
        // An empty or null title leaves the symbol without a title in any language.
        if (title != null && !title.isEmpty()) {
            symbol.setTitle(getLanguage(), title);
        }
        // The symbol is saved before it is placed. If it is never placed, it stays in the
        // workspace without a vertex.
        symbol.save();
        createdSymbols.add(symbol.getID());
        return symbol;
    }

    @Override
    public MTCompleteSymbol loadSymbol(long id) {
        // The model's own symbol object is preferred, so edits act on the same instance that the
        // vertices use; the symbol store is asked only when the model has no symbol with that id.
        for (MTCompleteSymbol symbol : modelData.getSymbols()) {
            if (symbol.getID() == id) {
                return symbol;
            }
        }
        return store.getSymbolStore().loadSymbol(id);
    }

    @Override
    public UndoableEdit addSymbol(MTSymbol symbol, boolean hideLabel, Rectangle bounds, Font font,
            Color color) throws ValidationException {
        // The swimlane memberships must be read before the symbol is added, so joinLanes can see
        // which ones the new vertex created.
        Set<List<MTCompleteVertex>> lanes = lanePairs();
        return joinLanes(addSymbolEdit(symbol, hideLabel, bounds, font, color), lanes);
    }

    private AddSymbolEdit addSymbolEdit(MTSymbol symbol, boolean hideLabel, Rectangle bounds, Font font,
            Color color) throws ValidationException {
        // The same rule check as canAddSymbol, so a read-only model or a rejected type throws
        // before anything is saved.
        if (!canAddSymbol(symbol).isOk()) {
            throw new ValidationException();
        }
        boolean newSymbol = createdSymbols.remove(symbol.getID());
        // The bounds are copied, so a caller reusing its Rectangle does not move the new vertex
        // afterwards.
        AddSymbolEdit edit = new AddSymbolEdit(this, symbol, newSymbol, new Rectangle(bounds), font,
                color, lookAndFeels(), errorHandler);
        edit.save();
        MTCompleteVertex vertex = edit.getVertex();
        if (hideLabel && vertex != null) {
            // The label is hidden after the edit is saved, through a queued save of the vertex.
            vertex.setLabelVisible(false);
            vertex.queueSave(errorHandler);
        }
        fireModelChanged();
        return edit;
    }

    /**
     * Places a symbol next to a vertex and connects the two.
     *
     * @param fromRight true if the new symbol is placed to the right of the
     * vertex
     * @param reversed true if the relation runs from the new symbol to the
     * vertex
     * @param fromOffset the angle, in radians counter-clockwise from east, at
     * which the relation leaves the vertex
     * @param toOffset the angle at which the relation reaches the new symbol
     * @return the edit adding the symbol and the edit adding the relation
     */
    @Override
    public UndoableEdit[] addOutput(MTCompleteVertex vertex, MTSymbol symbol, boolean hideLabel,
            Font font, Color color, Rectangle bounds, boolean fromRight, EdgeRouter edgeRouter,
            EdgeType edgeType, boolean reversed, double fromOffset, double toOffset) {
        // The relation type is checked before the symbol is created, so a rejected type leaves
        // nothing behind.
        if (!acceptRelation(getModelType(), edgeType).isOk()) {
            throw new ValidationException();
        }
        Set<List<MTCompleteVertex>> lanes = lanePairs();
        AddSymbolEdit symbolEdit = addSymbolEdit(symbol, hideLabel, bounds, font, color);
        MTCompleteVertex added = symbolEdit.getVertex();
        // When reversed, the relation starts at the new symbol. The offsets are swapped so that
        // fromOffset stays at the existing vertex; offset 0 lands on its east side.
        MTCompleteVertex from = reversed ? added : vertex;
        MTCompleteVertex to = reversed ? vertex : added;
        Point start = pointAt(from, reversed ? toOffset : fromOffset);
        Point end = pointAt(to, reversed ? fromOffset : toOffset);
        try {
            UndoableEdit edgeEdit = createEdge(edgeType, edgeRouter, from, to,
                    route(edgeRouter, from, to, start, end), null, font, color);
            // Swimlane relations are joined onto the symbol's edit only after the relation has
            // been created.
            return new UndoableEdit[] {joinLanes(symbolEdit, lanes), edgeEdit};
        } catch (ValidationException ex) {
            // A relation refused by the rules undoes the symbol just added, so the call either
            // adds both or neither before it throws.
            symbolEdit.undo();
            throw ex;
        }
    }

    /**
     * Connects a vertex to another one.
     *
     * @param reverse true if the relation runs from {@code vertex} to
     * {@code copyEdgeFromVertex} rather than the other way
     * @param vertex the vertex the relation is attached to at the given
     * ratios
     * @param copyEdgeFromVertex the other end of the relation
     * @param widthRatio where the relation meets {@code vertex}, as part of
     * its width from the left
     * @param heightRatio where the relation meets {@code vertex}, as part of
     * its height from the top
     */
    @Override
    public UndoableEdit addEdge(boolean reverse, MTCompleteVertex vertex,
            MTCompleteVertex copyEdgeFromVertex, double widthRatio, double heightRatio,
            EdgeRouter edgeRouter, EdgeType edgeType) throws ValidationException {
        Rectangle b = vertex.getBounds();
        // A ratio of 0 is the left or top side and 1 the right or bottom side. Bounds
        // (100,200,80,40) with ratios 0.5 and 0 give (140,200), the middle of the top side.
        Point attached = new Point((int) Math.round(b.x + b.width * widthRatio),
                (int) Math.round(b.y + b.height * heightRatio));
        Rectangle o = copyEdgeFromVertex.getBounds();
        // The other end is aimed at the centre of its vertex.
        Point other = new Point((int) o.getCenterX(), (int) o.getCenterY());
        MTCompleteVertex from = reverse ? vertex : copyEdgeFromVertex;
        MTCompleteVertex to = reverse ? copyEdgeFromVertex : vertex;
        // The points are passed in path order, so the attached point is the start when vertex is
        // the source and the end when it is the target.
        List<Point> points = reverse ? route(edgeRouter, from, to, attached, other)
                : route(edgeRouter, from, to, other, attached);
        return createEdge(edgeType, edgeRouter, from, to, points, null, from.getLabelFont(),
                from.getLabelColor());
    }

    @Override
    public UndoableEdit createEdge(EdgeType edgeType, EdgeRouter edgeRouter, MTCompleteVertex fromVertex,
            MTCompleteVertex toVertex, List<Point> controlPoints, String name, Font font, Color color)
            throws ValidationException {
        // A null path becomes an empty list, because the edit and the rule check both need a list.
        List<Point> points = controlPoints == null ? new ArrayList<>() : controlPoints;
        if (!canCreateEdge(edgeType, fromVertex, toVertex, points).isOk()) {
            throw new ValidationException();
        }
        AddEdgeEdit edit = new AddEdgeEdit(this, edgeType, edgeRouter, fromVertex, toVertex, points,
                name, font == null ? fromVertex.getLabelFont() : font,
                color == null ? fromVertex.getLabelColor() : color, errorHandler);
        return saveAndFire(edit);
    }

    @Override
    public UndoableEdit remove(Collection<MTCompleteVertex> nodes, Collection<MTCompleteEdge> edges)
            throws IllegalArgumentException, ValidationException {
        if (!canRemove(nodes, edges).isOk()) {
            throw new ValidationException();
        }
        // canRemove has already refused frozen vertices and empty requests.
        RemoveSubmodelEdit edit = new RemoveSubmodelEdit(this, nodes, edges, errorHandler);
        return saveAndFire(edit);
    }

    @Override
    public UndoableEdit copySubmodel(Collection<MTCompleteVertex> currentNodes,
            Collection<MTCompleteEdge> currentEdges, Point delta) throws ValidationException {
        if (!canCopySubmodel(currentNodes, currentEdges, delta).isOk()) {
            throw new ValidationException();
        }
        CopySubmodelEdit edit = new CopySubmodelEdit(this, currentNodes, currentEdges, delta,
                lookAndFeels(), errorHandler);
        // The copy is made before saving, so the edit saves the new vertices and edges.
        edit.doCopy();
        return saveAndFire(edit);
    }

    @Override
    public UndoableEdit copySubmodelUsingSymbols(Collection<MTCompleteVertex> currentNodes,
            Collection<MTCompleteEdge> currentEdges, Point delta) throws ValidationException {
        if (!canCopySubmodelUsingSymbol(currentNodes, currentEdges, delta).isOk()) {
            throw new ValidationException();
        }
        DeepCopySubmodelEdit edit = new DeepCopySubmodelEdit(this, currentNodes, currentEdges, delta,
                lookAndFeels(), errorHandler);
        // The deep variant copies through new symbols, which canCopySubmodelUsingSymbol checked
        // the user may read.
        edit.doCopy();
        return saveAndFire(edit);
    }

    /**
     * Places a new symbol for another one: the new vertex takes the place,
     * appearance, layer and relations of the old one, which is removed.
     */
    @Override
    public UndoableEdit replaceSymbol(MTCompleteVertex vertex, MTSymbol symbol) {
        CompoundEdit compound = new CompoundEdit();
        // The label stays hidden when the old vertex hid it. addSymbolEdit checks the rules, and
        // it saves and fires on its own before the compound is complete.
        AddSymbolEdit add = addSymbolEdit(symbol, !vertex.isLabelVisible(),
                vertex.getBounds(), vertex.getLabelFont(), vertex.getLabelColor());
        compound.addEdit(add);
        MTCompleteVertex replacement = add.getVertex();
        // Attributes, z-order and layer are set on the saved vertex, and a queued save then stores
        // them.
        replacement.copyAttributes(vertex);
        replacement.setZOrder(vertex.getZOrder());
        if (vertex.getLayer() != null) {
            modelData.moveVertexToLayerType(replacement, vertex.getLayer().getLayerType());
        }
        replacement.queueSave(errorHandler);
        // Incoming and outgoing relations are rebuilt with the same type, router, path, title and
        // look, with the old vertex swapped for the replacement. No rule check is made on them.
        List<MTCompleteEdge> edges = new ArrayList<>(vertex.getOutEdges());
        edges.addAll(vertex.getInEdges());
        for (MTCompleteEdge e : edges) {
            MTCompleteVertex from = e.getFrom().equals(vertex) ? replacement : e.getFrom();
            MTCompleteVertex to = e.getTo().equals(vertex) ? replacement : e.getTo();
            AddEdgeEdit addEdge = new AddEdgeEdit(this, e.getType(), e.getEdgeRouter(), from, to,
                    e.getPath().getControlPoints(), e.getRawTitle(), e.getLabelFont(),
                    e.getLabelColor(), errorHandler);
            addEdge.save();
            compound.addEdit(addEdge);
        }
        // The old vertex and its relations are removed last, after the replacement and new
        // relations are saved, so each relation is rebuilt while its old version still exists.
        RemoveSubmodelEdit removal = new RemoveSubmodelEdit(this, Collections.singletonList(vertex),
                edges, errorHandler);
        removal.save();
        compound.addEdit(removal);
        // Closing the compound lets the whole replacement be undone as one step.
        compound.end();
        fire(new ModelingModelEvent(this, ModelingModelEvent.SYMBOL_REPLACED, false));
        return compound;
    }

    /**
     * @return true if the modeling method of the model suggests symbols to
     * fill the space between the two vertices with, and at least one fits
     */
    @Override
    public boolean hasPattern(MTCompleteVertex vertex, MTCompleteVertex target) {
        PatternPlan plan = planPattern(vertex, target);
        // The slot iterator is lazy, so hasNext only checks whether at least one slot fits and
        // uses nothing up.
        return plan != null && plan.slots.hasNext();
    }

    /**
     * Fills the space between two vertices with a chain of the symbols the
     * modeling method suggests after the first of them, alternating with
     * symbols of the first one's variant, and connects the chain.
     *
     * @return the edits adding the symbols and relations, in order; empty if
     * no pattern fits
     */
    @Override
    public List<UndoableEdit> addPattern(MTCompleteVertex vertex, MTCompleteVertex target,
            EdgeRouter edgeRouter) {
        List<UndoableEdit> edits = new ArrayList<>();
        PatternPlan plan = planPattern(vertex, target);
        if (plan == null) {
            return edits;
        }
        MTCompleteVertex previous = plan.first;
        // Each slot becomes a new symbol joined to the previous one, so the chain grows from
        // plan.first toward plan.last.
        while (plan.slots.hasNext()) {
            DefaultModelingPattern.SemiVertex slot = plan.slots.next();
            MTCompleteSymbol symbol;
            try {
                symbol = createSymbol(slot.getVertexVariant(), null);
            } catch (MTRemoteChangeException ex) {
                // A failed creation is reported to the handler and ends the chain. The edits made
                // so far are kept.
                errorHandler.remoteChangeException(ex);
                break;
            }
            Set<List<MTCompleteVertex>> lanes = lanePairs();
            AddSymbolEdit add = addSymbolEdit(symbol, false, slot.getVertexBounds(),
                    previous.getLabelFont(), previous.getLabelColor());
            // Lanes are read per slot, just before that symbol is added, so each symbol's swimlane
            // relations are joined on its own edit.
            edits.add(joinLanes(add, lanes));
            connectInPattern(plan, previous, add.getVertex(), edgeRouter, edits);
            previous = add.getVertex();
        }
        // The link to plan.last is made only when at least one symbol was placed; otherwise first
        // and last are left unconnected.
        if (!edits.isEmpty()) {
            connectInPattern(plan, previous, plan.last, edgeRouter, edits);
        }
        return edits;
    }

    // ------------------------------------------------------------------
    // Vertex properties
    // ------------------------------------------------------------------

    @Override
    public UndoableEdit setFreeze(Selection selection, boolean frozen) {
        Objects.requireNonNull(selection, "selection");
        FreezeEdit edit = new FreezeEdit(this, selection, errorHandler);
        // The same edit freezes or unfreezes, depending on the flag.
        edit.setFrozen(frozen);
        return saveAndFire(edit);
    }

    @Override
    public UndoableEdit setDefaultSize(Selection selection) throws ValidationException {
        // Refused when no unfrozen vertex of the selection differs from its default size.
        if (!canSetDefaultSize(selection)) {
            throw new ValidationException();
        }
        ResizeEdit edit = new ResizeEdit(this, selection, getGrid(), false, false, errorHandler);
        edit.setDefaultSize();
        return saveAndFire(edit);
    }

    @Override
    public UndoableEdit setDefaultLabelSize(Selection selection) throws ValidationException {
        // Only editability and a non-empty vertex selection are required.
        if (!isEditable() || selection.getVertices().isEmpty()) {
            throw new ValidationException();
        }
        ResizeEdit edit = new ResizeEdit(this, selection, getGrid(), false, false, errorHandler);
        edit.setDefaulLabelSize();
        return saveAndFire(edit);
    }

    @Override
    public UndoableEdit setAlignToGrid(Selection selection) {
        Objects.requireNonNull(selection, "selection");
        // Snapping is switched off and the snap is empty, so only the grid decides the new
        // positions.
        MoveEdit edit = new MoveEdit(this, selection, getGrid(), SnapManager.emptySnap(), false,
                errorHandler);
        edit.alignToGrid();
        return saveAndFire(edit);
    }

    @Override
    public UndoableEdit alignVertices(Selection selection, AlignType alignType) {
        Objects.requireNonNull(alignType, "alignType");
        if (!canAlignVertices(selection, alignType)) {
            throw new IllegalArgumentException("The selection cannot be aligned");
        }
        // Without a lead selection, the first vertex the selection yields is the reference.
        MTCompleteVertex lead = selection.getLeadSelection() != null ? selection.getLeadSelection()
                : selection.getVertices().iterator().next();
        List<MTCompleteVertex> toAlign = new ArrayList<>();
        for (MTCompleteVertex v : selection.getVertices()) {
            // Frozen vertices stay out of the alignment, except the lead, which stays as the
            // reference even when frozen.
            if (!v.isFrozen() || v.equals(lead)) {
                toAlign.add(v);
            }
        }
        AlignEdit edit = new AlignEdit(this, lead, toAlign, alignType, getGrid(), errorHandler);
        edit.doAlign();
        return saveAndFire(edit);
    }

    @Override
    public UndoableEdit setLockProportions(Collection<MTCompleteVertex> vertices, boolean lockProportions) {
        return changeVertices(vertices, MTCompleteVertex::isLockedProportions, (v, locked) -> {
            if (locked) {
                Rectangle b = v.getBounds();
                // The ratio is height over width, with the width taken as at least 1 to avoid
                // dividing by zero. A 120 by 60 vertex gets 0.5.
                v.setSizeRatio(b.height / (float) Math.max(1, b.width));
            }
            // Unlocking leaves the stored ratio as it was. An undo that locks again recomputes the
            // ratio from the current bounds.
            v.setLockedProportions(locked);
        }, v -> lockProportions);
    }

    @Override
    public UndoableEdit setCenterLabels(Collection<MTCompleteVertex> vertices, boolean centerLabels) {
        return changeVertices(vertices, MTCompleteVertex::isCenterLabel,
                MTCompleteVertex::setCenterLabel, v -> centerLabels);
    }

    @Override
    public UndoableEdit setShowLabels(Collection<MTCompleteVertex> vertices, boolean visible) {
        return changeVertices(vertices, MTCompleteVertex::isLabelVisible,
                MTCompleteVertex::setLabelVisible, v -> visible);
    }

    @Override
    public UndoableEdit setHolder(Collection<MTCompleteVertex> vertices, boolean holder) {
        return changeVertices(vertices, MTCompleteVertex::isHolder, MTCompleteVertex::setHolder,
                v -> holder);
    }

    @Override
    public UndoableEdit setImage(Collection<MTCompleteVertex> vertices, URL imageURL) {
        return changeVertices(vertices, MTCompleteVertex::getImage, MTCompleteVertex::setImage,
                v -> imageURL);
    }

    @Override
    public UndoableEdit setVertexBorder(Collection<MTCompleteVertex> vertices, BasicStroke stroke,
            Color color) {
        // Stroke and colour are stored as one Line value, so undo restores both together for each
        // vertex.
        return changeVertices(vertices, v -> new Line(v.getBorderStroke(), v.getBorderColor()),
                (v, line) -> v.setBorder(line.stroke(), line.color()), v -> new Line(stroke, color));
    }

    @Override
    public UndoableEdit setColorTransformer(Collection<MTCompleteVertex> vertices,
            MTColorTransformer type) {
        return changeVertices(vertices, MTCompleteVertex::getColorTransformer,
                MTCompleteVertex::setColorTransformer, v -> type);
    }

    /**
     * Places the labels of the vertices where the label of the template is,
     * relative to the vertex, in every language.
     */
    @Override
    public UndoableEdit setLabelBounds(Collection<MTCompleteVertex> vertices, MTCompleteVertex template) {
        Objects.requireNonNull(template, "template");
        // The template's position is read once, so the offsets below are measured from where the
        // template is now.
        Rectangle anchor = template.getBounds();
        return changeVertices(vertices, this::labelBoundsByLanguage, (v, bounds) -> {
            for (Map.Entry<MTLanguage, Rectangle> e : bounds.entrySet()) {
                v.setLabelBounds(e.getKey(), e.getValue());
            }
        }, v -> {
            Map<MTLanguage, Rectangle> result = new LinkedHashMap<>();
            Rectangle b = v.getBounds();
            // Each vertex gets the template's label moved by the vertex's offset from the
            // template. Template at (100,100) with label (90,150,60,20) and a vertex at (300,50)
            // give (290,100,60,20).
            for (Map.Entry<MTLanguage, Rectangle> e : labelBoundsByLanguage(template).entrySet()) {
                Rectangle r = new Rectangle(e.getValue());
                // Languages where the template has no label bounds are not in the map, so those
                // labels on the vertices keep their bounds.
                r.translate(b.x - anchor.x, b.y - anchor.y);
                result.put(e.getKey(), r);
            }
            return result;
        });
    }

    @Override
    public UndoableEdit setVertexLabelColor(Collection<MTCompleteVertex> vertices, Color color) {
        return changeVertices(vertices, MTCompleteVertex::getLabelColor,
                MTCompleteVertex::setLabelColor, v -> color);
    }

    @Override
    public UndoableEdit setVertexLabelFont(Collection<MTCompleteVertex> vertices, Font font) {
        return changeVertices(vertices, MTCompleteVertex::getLabelFont,
                MTCompleteVertex::setLabelFont, v -> font);
    }

    /**
     * @param asHome true to make this model the home (owner) of the placed
     * symbols, false to give the ownership up
     */
    @Override
    public UndoableEdit setModelAsHome(Collection<MTCompleteVertex> vertices, boolean asHome) {
        // The ownership is changed per vertex, and undo restores each vertex's earlier value.
        return changeVertices(vertices, MTCompleteVertex::isOwningSymbol,
                MTCompleteVertex::setOwningSymbol, v -> asHome);
    }

    @Override
    public UndoableEdit moveOnDepth(MTCompleteVertex vertex, DepthPosition position) {
        Objects.requireNonNull(vertex, "vertex");
        Objects.requireNonNull(position, "position");
        int z = vertex.getZOrder();
        List<MTCompleteVertex> sequence = new ArrayList<>();
        sequence.add(vertex);
        List<MTCompleteVertex> others = new ArrayList<>(modelData.getVertices());
        others.remove(vertex);
        // Other vertices are sorted by z-order, lowest first. The reverse cases flip the list, so
        // findFirst picks the nearest lower vertex.
        others.sort(Comparator.comparingInt(MTCompleteVertex::getZOrder));
        switch (position) {
            case NEXT_OUTWARD:
                // The nearest higher vertex that overlaps goes after the vertex. With others at z
                // 1, 3, 5 and 7 and the vertex at z 4, this is 5 if it overlaps, else 7.
                others.stream().filter(o -> o.getZOrder() > z && overlaps(o, vertex))
                        .findFirst().ifPresent(sequence::add);
                break;
            case NEXT_INWARD:
                Collections.reverse(others);
                others.stream().filter(o -> o.getZOrder() < z && overlaps(o, vertex))
                        .findFirst().ifPresent(sequence::add);
                break;
            case OUTERMOST:
                // All higher vertices, overlapping or not, follow in rising order. In the example
                // this gives the vertex, then 5, then 7.
                others.stream().filter(o -> o.getZOrder() > z).forEach(sequence::add);
                break;
            case INNERMOST:
                Collections.reverse(others);
                // All lower vertices follow, nearest first, which gives the vertex, then 3, then
                // 1.
                others.stream().filter(o -> o.getZOrder() < z).forEach(sequence::add);
                break;
        }
        // The vertex and the vertices chosen above are handed over in that order. When no other
        // vertex qualifies, the sequence holds the vertex alone.
        ZMoveEdit edit = new ZMoveEdit(this, sequence, errorHandler);
        edit.move();
        return saveAndFire(edit);
    }

    /**
     * Switches the symbols of the vertices to another variant. The change
     * must be allowed in this model, and the rules of every other model the
     * symbols are placed in must accept the new type; if that check does not
     * answer in time the change is not made.
     */
    @Override
    public SymbolTypeChangeResult setSymbolType(Collection<MTCompleteVertex> vertices, SymbolVariant to) {
        Objects.requireNonNull(vertices, "vertices");
        Objects.requireNonNull(to, "to");
        if (vertices.isEmpty()) {
            throw new IllegalArgumentException("No vertices");
        }
        Result local = isTypeChangeOkLocally(vertices, to);
        if (!local.isOk()) {
            // A local refusal names the first vertex's symbol and this model in the answer.
            return new TypeChange(local, null, false, vertices.iterator().next().getSymbol(), modelData);
        }
        // Distinct symbols in their first order, so a symbol placed several times is switched
        // once.
        Set<MTCompleteSymbol> symbols = new LinkedHashSet<>();
        for (MTCompleteVertex v : vertices) {
            symbols.add(v.getSymbol());
        }
        Map.Entry<MTCompleteSymbol, MTModelHeader> breaking;
        try {
            // The check of other models runs in the common pool and is waited on for at most 15
            // seconds. A timeout gives an answer with only the timeout flag set.
            breaking = CompletableFuture.supplyAsync(() -> findRuleBreakingModel(symbols, to.getType()))
                    .get(TYPE_CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            return new TypeChange(new Result(false), null, true, null, null);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, which catching InterruptedException clears, so callers
            // can still see it.
            Thread.currentThread().interrupt();
            return new TypeChange(new Result(false), null, false, null, null);
        } catch (ExecutionException ex) {
            LOG.log(Level.WARNING, "Could not check the models of the symbols", ex.getCause());
            return new TypeChange(new Result(false), null, false, null, null);
        }
        if (breaking != null) {
            // The answer names the first symbol and model found, so the user can be told where the
            // new type is not allowed.
            return new TypeChange(new Result(false), null, false, breaking.getKey(), breaking.getValue());
        }
        SwitchSymbolTypeEdit edit = new SwitchSymbolTypeEdit(this, symbols, to, store.getSymbolStore(),
                errorHandler);
        // A switch that fails is neither saved nor announced.
        if (!edit.doSwitch()) {
            return new TypeChange(new Result(false), null, false, null, null);
        }
        edit.save();
        fire(new ModelingModelEvent(this, ModelingModelEvent.SYMBOL_REPLACED, false));
        return new TypeChange(new Result(true), edit, false, null, null);
    }

    @Override
    public UndoableEdit setVertexTitle(MTCompleteVertex vertex, String title) {
        return setVertexTitle(vertex, getLanguage(), title);
    }

    @Override
    public UndoableEdit setVertexTitle(MTCompleteVertex vertex, MTLanguage language, String title) {
        Objects.requireNonNull(vertex, "vertex");
        Objects.requireNonNull(title, "title");
        Map<MTCompleteVertex, Rectangle> labelBounds = new HashMap<>();
        // Every vertex of the same symbol shows the new title, so the label bounds of all of them
        // in this language are handed to the edit.
        for (MTCompleteVertex v : modelData.getVertices()) {
            if (v.getSymbolID() == vertex.getSymbolID()) {
                labelBounds.put(v, v.getLabelBounds(language));
            }
        }
        SymbolTitleEdit edit = new SymbolTitleEdit(this, errorHandler, vertex, title, labelBounds,
                language);
        edit.save();
        fire(new ModelingModelEvent(this, ModelingModelEvent.SYMBOL_RENAMED, false));
        return edit;
    }

    /**
     * @param translated true to give the symbols a title of their own in the
     * language, starting from the title now shown; false to drop it, so that
     * the title of the default language is shown
     */
    @Override
    public UndoableEdit setVerticesTranslated(Collection<MTCompleteVertex> vertices,
            MTLanguage language, boolean translated) {
        Set<MTCompleteSymbol> symbols = new LinkedHashSet<>();
        for (MTCompleteVertex v : vertices) {
            symbols.add(v.getSymbol());
        }
        SymbolAttributeEdit<String> edit = new SymbolAttributeEdit<String>(this, symbols, errorHandler) {
            @Override
            protected void doSetAttribute(MTCompleteSymbol symbol) {
                // The old value is the raw title only where the symbol has a translation, else
                // null, so undo clears a title that did not exist before.
                setOldAttribute(symbol, symbol.isTranslated(language) ? symbol.getRawTitle(language) : null);
                // Translating copies the title now shown, which may come from another language,
                // into the symbol's own title. Untranslating sets null. No event is fired here.
                symbol.setTitle(language, translated ? symbol.getTitle(language) : null);
            }

            @Override
            protected void undoSetAttribute(MTCompleteSymbol symbol) {
                symbol.setTitle(language, getOldAttribute(symbol));
            }
        };
        edit.setAttribute();
        edit.save();
        return edit;
    }

    // ------------------------------------------------------------------
    // Edge properties
    // ------------------------------------------------------------------

    @Override
    public UndoableEdit setEdgesTranslated(Collection<MTCompleteEdge> edges, MTLanguage language,
            boolean translated) {
        // For edges, the old title is likewise recorded only when the edge is translated in that
        // language.
        return changeEdges(edges, e -> e.isTranslated(language) ? e.getTitle(language) : null,
                (e, title) -> e.setTitle(language, title),
                e -> translated ? e.getTitle(language) : null);
    }

    @Override
    public UndoableEdit setEdgeStroke(Collection<MTCompleteEdge> edges, BasicStroke stroke, Color color) {
        return changeEdges(edges, e -> new Line(e.getStroke(), e.getStrokeColor()),
                (e, line) -> e.setStroke(line.stroke(), line.color()), e -> new Line(stroke, color));
    }

    @Override
    public UndoableEdit setEdgeLabelColor(Collection<MTCompleteEdge> edges, Color color) {
        return changeEdges(edges, MTCompleteEdge::getLabelColor, MTCompleteEdge::setLabelColor,
                e -> color);
    }

    @Override
    public UndoableEdit setEdgeLabelFont(Collection<MTCompleteEdge> edges, Font font) {
        return changeEdges(edges, MTCompleteEdge::getLabelFont, MTCompleteEdge::setLabelFont,
                e -> font);
    }

    @Override
    public UndoableEdit setEdgeTitle(MTCompleteEdge edge, String title) {
        return setEdgeTitle(edge, getLanguage(), title);
    }

    @Override
    public UndoableEdit setEdgeTitle(MTCompleteEdge edge, MTLanguage language, String title) {
        Objects.requireNonNull(edge, "edge");
        // Undo of a title on an untranslated edge sets null, so the edge goes back to showing the
        // fallback title.
        return changeEdges(Collections.singletonList(edge),
                e -> e.isTranslated(language) ? e.getTitle(language) : null,
                (e, t) -> e.setTitle(language, t), e -> title);
    }

    /**
     * @throws ValidationException if the type may not be drawn between the
     * symbols of one of the edges
     */
    @Override
    public UndoableEdit setEdgeType(Collection<MTCompleteEdge> edges, EdgeType type) {
        // Every edge is checked before any is changed, so one edge that does not allow the type
        // leaves all of them unchanged.
        for (MTCompleteEdge e : edges) {
            if (!canCreateEdge(type, e.getFrom(), e.getTo(), e.getPath().getControlPoints()).isOk()) {
                throw new ValidationException();
            }
        }
        return changeEdges(edges, MTCompleteEdge::getType, MTCompleteEdge::setType, e -> type);
    }

    @Override
    public UndoableEdit setHideArrow(Collection<MTCompleteEdge> edges, boolean hideArrow) {
        return changeEdges(edges, MTCompleteEdge::isHideArrow, MTCompleteEdge::setHideArrow,
                e -> hideArrow);
    }

    /**
     * Lets the routers lay out the paths of the edges again.
     *
     * @param shrink true for the shortest paths, false to route them around
     * other symbols
     */
    @Override
    public UndoableEdit adjustEdges(Collection<MTCompleteEdge> edges, boolean shrink) {
        Objects.requireNonNull(edges, "edges");
        EdgeControlPointEdit edit = new EdgeControlPointEdit(this, edges, errorHandler);
        // The edit's flag is the opposite of shrink, so false routes around other symbols.
        edit.alignEdges(!shrink);
        return saveAndFire(edit);
    }

    @Override
    public UndoableEdit clearControlPoints(MTCompleteEdge edge) {
        // The edit is built for this one edge, and saveAndFire saves it and redraws.
        EdgeControlPointEdit edit = new EdgeControlPointEdit(this, edge, errorHandler);
        edit.clearControlPoints();
        return saveAndFire(edit);
    }

    @Override
    public UndoableEdit setEdgeRouter(MTCompleteEdge edge, EdgeRouter edgeRouter) {
        EdgeControlPointEdit edit = new EdgeControlPointEdit(this, edge, errorHandler);
        edit.setEdgeRouter(edgeRouter);
        return saveAndFire(edit);
    }

    @Override
    public UndoableEdit addControlPoint(MTCompleteEdge edge, Point[] controlPoints, Point controlPoint) {
        EdgeControlPointEdit edit = new EdgeControlPointEdit(this, edge, errorHandler);
        // The control points are handed to the edit along with the point to add.
        edit.addControlPoint(controlPoints, controlPoint);
        return saveAndFire(edit);
    }

    @Override
    public UndoableEdit reverseDirection(Selection selection) {
        ReverseDirectionEdit edit = new ReverseDirectionEdit(this, selection, errorHandler);
        // The direction of the selected relations is reversed in place; saving and the event
        // follow.
        edit.reverse();
        return saveAndFire(edit);
    }

    @Override
    public UndoableEdit refreshEdges(Collection<MTCompleteEdge> edges) {
        RefreshEdgeEdit edit = new RefreshEdgeEdit(this, edges, errorHandler);
        // Refreshing is one edit, so it can be undone.
        edit.refreshEdges();
        return saveAndFire(edit);
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    /** A stroke with its colour, as one attribute value. */
    private record Line(BasicStroke stroke, Color color) {
    }

    /** The answer to a symbol type change. */
    private static final class TypeChange implements SymbolTypeChangeResult {

        /**
         * The answer of the rules. On success it is accompanied by an edit; on refusal the edit is
         * null.
         */
        private final Result result;
        private final UndoableEdit edit;
        /**
         * True only when the check of other models did not finish in time.
         */
        private final boolean timeout;
        /**
         * Set together with breakingModel when another model rejects the type. A local refusal
         * sets them to the first symbol and this model instead.
         */
        private final MTCompleteSymbol breakingSymbol;
        private final MTModelHeader breakingModel;

        TypeChange(Result result, UndoableEdit edit, boolean timeout,
                MTCompleteSymbol breakingSymbol, MTModelHeader breakingModel) {
            this.result = result;
            this.edit = edit;
            this.timeout = timeout;
            this.breakingSymbol = breakingSymbol;
            this.breakingModel = breakingModel;
        }

        @Override
        public Result result() {
            return result;
        }

        @Override
        public UndoableEdit getUndoableEdit() {
            return edit;
        }

        @Override
        public boolean isTimeout() {
            return timeout;
        }

        @Override
        public MTCompleteSymbol getRuleBreakingSymbol() {
            return breakingSymbol;
        }

        @Override
        public MTModelHeader getRuleBreakingModel() {
            return breakingModel;
        }
    }

    /** Where a pattern goes: between which vertices, and the slots to fill. */
    private static final class PatternPlan {
        /**
         * The left one of the two vertices when the plan is horizontal, the upper one otherwise;
         * the chain starts here.
         */
        MTCompleteVertex first;
        MTCompleteVertex last;
        PreferredOutput output;
        boolean horizontal;
        /**
         * Filled lazily by DefaultModelingPattern, so slots are computed only as addPattern asks
         * for them.
         */
        Iterator<DefaultModelingPattern.SemiVertex> slots;
    }

    private PatternPlan planPattern(MTCompleteVertex vertex, MTCompleteVertex target) {
        // A vertex cannot pattern with itself, and a read-only model gets no plan.
        if (vertex == null || target == null || vertex.equals(target) || !isEditable()) {
            return null;
        }
        // Uses the method support of the look and feel that findPrio picks for this model type;
        // without one there is no pattern.
        MethodSupport support = ModelingLookAndFeel.findPrio(lookAndFeels(), getModelType(),
                laf -> laf.getMethodSupport(modelData)).orElse(null);
        if (support == null) {
            return null;
        }
        Rectangle a = vertex.getBounds();
        Rectangle b = target.getBounds();
        double dx = b.getCenterX() - a.getCenterX();
        double dy = b.getCenterY() - a.getCenterY();
        PatternPlan plan = new PatternPlan();
        // The larger offset decides the axis, and a tie counts as horizontal. Centres (100,100)
        // and (400,150) give dx 300 and dy 50, so horizontal, with the vertex first because dx is
        // not negative.
        plan.horizontal = Math.abs(dx) >= Math.abs(dy);
        boolean vertexFirst = plan.horizontal ? dx >= 0 : dy >= 0;
        plan.first = vertexFirst ? vertex : target;
        plan.last = vertexFirst ? target : vertex;
        MethodSupport.Direction direction = plan.horizontal ? MethodSupport.Direction.RIGHT
                : MethodSupport.Direction.BOTTOM;
        // The first suggested output after plan.first, in the chain's direction, that has at least
        // one variant is used.
        for (PreferredOutput output : support.getPreferredOutputs(plan.first, direction)) {
            if (!output.getTargetSymbolType().getVariants().isEmpty()) {
                plan.output = output;
                break;
            }
        }
        if (plan.output == null) {
            return null;
        }
        SymbolVariant suggested = plan.output.getTargetSymbolType().getVariants().get(0);
        List<DefaultModelingPattern.VariantDimension> pattern = new ArrayList<>();
        pattern.add(new DefaultModelingPattern.VariantDimension(suggested, getDefaultSize(suggested)));
        // The chain alternates between the suggested variant at its default size and plan.first's
        // own variant at plan.first's size.
        pattern.add(new DefaultModelingPattern.VariantDimension(plan.first.getVariant(),
                plan.first.getBounds().getSize()));
        Rectangle f = plan.first.getBounds();
        Rectangle l = plan.last.getBounds();
        // The chain starts at the middle of plan.first's right side, or its bottom side. Bounds
        // (0,0,100,50) give (100,25).
        Point start = plan.horizontal ? new Point(f.x + f.width, (int) f.getCenterY())
                : new Point((int) f.getCenterX(), f.y + f.height);
        // The space reaches to the near side of plan.last. With plan.last at x 400 it is 300;
        // touching or overlapping vertices leave no space and no plan.
        double space = plan.horizontal ? l.x - start.x : l.y - start.y;
        if (space <= 0) {
            return null;
        }
        plan.slots = DefaultModelingPattern.lazyPattern(pattern, plan.last.getVariant(), start, space,
                support.getDistanceToNewSymbol(), plan.horizontal);
        return plan;
    }

    // Connects two neighbours of a pattern chain with the suggested relation
    // type, when the rules allow it there.
    private void connectInPattern(PatternPlan plan, MTCompleteVertex a, MTCompleteVertex b,
            EdgeRouter router, List<UndoableEdit> edits) {
        EdgeType type = plan.output.getEdgeType();
        boolean reverse = plan.output.isReverse();
        MTCompleteVertex from = reverse ? b : a;
        MTCompleteVertex to = reverse ? a : b;
        // The angles are counter-clockwise from east. A horizontal chain leaves from the east side
        // of a and arrives on the west side of b. A vertical chain leaves from the bottom (3π/2)
        // and arrives at the top of b. When reversed, the relation runs from b's near side to a's.
        double leave = plan.horizontal ? (reverse ? Math.PI : 0) : (reverse ? Math.PI / 2 : Math.PI * 3 / 2);
        double arrive = leave + Math.PI;
        List<Point> points = route(router, from, to, pointAt(from, leave), pointAt(to, arrive));
        // A link the rules refuse is skipped silently, so the chain may contain unconnected
        // neighbours.
        if (canCreateEdge(type, from, to, points).isOk()) {
            edits.add(createEdge(type, router, from, to, points, null, null, null));
        }
    }

    /**
     * Saves a finished edit, tells the listeners that the model changed and
     * returns the edit for the undo stack.
     */
    private UndoableEdit saveAndFire(ModelingEdit edit) {
        // Saving comes before the event, so listeners already see the stored state.
        edit.save();
        fireModelChanged();
        return edit;
    }

    // Edits an attribute of each vertex through a VertexAttributeEdit.
    private <T> UndoableEdit changeVertices(Collection<MTCompleteVertex> vertices,
            Function<MTCompleteVertex, T> getter, BiConsumer<MTCompleteVertex, T> setter,
            Function<MTCompleteVertex, T> newValue) {
        Objects.requireNonNull(vertices, "vertices");
        // The vertices are copied, so a caller changing its collection later does not change what
        // the edit undoes.
        VertexAttributeEdit<T> edit = new VertexAttributeEdit<T>(this, new ArrayList<>(vertices),
                errorHandler) {
            @Override
            protected void doSetAttribute(MTCompleteVertex vertex) {
                // The old value is kept for each vertex before the setter runs. The new value is
                // computed per vertex, as setLabelBounds needs.
                setOldAttribute(vertex, getter.apply(vertex));
                setter.accept(vertex, newValue.apply(vertex));
            }

            @Override
            protected void undoSetAttribute(MTCompleteVertex vertex) {
                setter.accept(vertex, getOldAttribute(vertex));
            }
        };
        edit.setAttribute();
        // Saved without firing an event, unlike saveAndFire.
        edit.save();
        return edit;
    }

    // Edits an attribute of each edge through an EdgeAttributeEdit.
    private <T> UndoableEdit changeEdges(Collection<MTCompleteEdge> edges,
            Function<MTCompleteEdge, T> getter, BiConsumer<MTCompleteEdge, T> setter,
            Function<MTCompleteEdge, T> newValue) {
        Objects.requireNonNull(edges, "edges");
        // The same scheme for edges: a copied list, per-edge old values, and a save without an
        // event.
        EdgeAttributeEdit<T> edit = new EdgeAttributeEdit<T>(this, new ArrayList<>(edges), errorHandler) {
            @Override
            protected void doSetAttribute(MTCompleteEdge edge) {
                setOldAttribute(edge, getter.apply(edge));
                setter.accept(edge, newValue.apply(edge));
            }

            @Override
            protected void undoSetAttribute(MTCompleteEdge edge) {
                setter.accept(edge, getOldAttribute(edge));
            }
        };
        edit.setAttribute();
        edit.save();
        return edit;
    }

    private Map<MTLanguage, Rectangle> labelBoundsByLanguage(MTCompleteVertex vertex) {
        Map<MTLanguage, Rectangle> result = new LinkedHashMap<>();
        for (MTLanguage language : getLanguages()) {
            // Languages where the vertex has no label bounds are left out, and each Rectangle is
            // copied so later edits do not change the recorded values.
            Rectangle r = vertex.getLabelBounds(language);
            if (r != null) {
                result.put(language, new Rectangle(r));
            }
        }
        return result;
    }

    private boolean isThisModel(String uuid) {
        // A null UUID never matches.
        return uuid != null && uuid.equals(modelData.getUUID());
    }

    private boolean isEditable() {
        MTEditState state = modelData.getEditState();
        // A model without an edit state counts as read-only, and every can… check and change
        // method depending on isEditable refuses.
        return state != null && state.isEditable();
    }

    private boolean isVisible(MTCompleteVertex vertex) {
        MTCompleteLayer layer = vertex.getLayer();
        // A vertex without a layer is always visible.
        return layer == null || !hiddenLayerTypes.contains(layer.getLayerType());
    }

    private boolean isVisible(MTCompleteEdge edge) {
        // An edge is shown only when its own flag is set and both ends are visible, so hiding a
        // layer also hides the relations to it.
        return edge.isVisible() && isVisible(edge.getFrom()) && isVisible(edge.getTo());
    }

    private static List<MTCompleteVertex> topmostFirst(Collection<MTCompleteVertex> vertices) {
        List<MTCompleteVertex> result = new ArrayList<>(vertices);
        // Highest z-order first. List.sort is stable, so vertices with equal z-order keep their
        // model order.
        result.sort(Comparator.comparingInt(MTCompleteVertex::getZOrder).reversed());
        return result;
    }

    // Unlike Rectangle.contains, also true for bounds of no height or width,
    // such as those of a straight horizontal path.
    private static boolean encloses(Rectangle area, Rectangle r) {
        // A horizontal path with bounds (10,50,100,0) lies within the area (0,0,200,100) here.
        // Null bounds never lie within.
        return r != null && r.x >= area.x && r.y >= area.y
                && r.x + r.width <= area.x + area.width && r.y + r.height <= area.y + area.height;
    }

    private static boolean overlaps(MTCompleteVertex a, MTCompleteVertex b) {
        // Overlap of the bounding rectangles, not of the drawn shapes.
        return a.getBounds().intersects(b.getBounds());
    }

    private static Shape outline(MTCompleteVertex vertex) {
        Rectangle bounds = vertex.getBounds();
        // Falls back to the bounds when there is no drawable or it gives no outline.
        Shape shape = vertex.getDrawable() == null ? null : vertex.getDrawable().getOutline(bounds);
        return shape == null ? bounds : shape;
    }

    // The path of the edge widened by the hit tolerance.
    private static Shape hitShape(MTCompleteEdge edge) {
        // A path without a shape gets an empty rectangle, which contains no point and is hit by no
        // area.
        Shape path = edge.getPath().createShape();
        if (path == null) {
            return new Rectangle();
        }
        // A stroke 8 units wide reaches 4 units on each side of the path, the band that getEdge
        // and getEdges test.
        return new BasicStroke(2 * HIT_TOLERANCE).createStrokedShape(path);
    }

    /**
     * Joins each symbol that the edit brought into a swimlane to the
     * swimlane's symbol with the relation type of the swimlane settings, and
     * removes that relation from each symbol that it took out.
     *
     * @param lanes the swimlanes and their symbols before the edit
     * @return the edit, in one compound edit with the relations added and
     * removed if there are any
     */
    private UndoableEdit joinLanes(UndoableEdit edit, Set<List<MTCompleteVertex>> lanes) {
        Set<List<MTCompleteVertex>> now = lanePairs();
        CompoundEdit compound = new CompoundEdit();
        compound.addEdit(edit);
        boolean joined = false;
        for (List<MTCompleteVertex> pair : now) {
            // The relation type is looked up only among the types the rules allow now; a setting
            // naming a disallowed type is skipped.
            EdgeType type = getEdgeTypes().stream().filter(t -> t.getID().equals(laneEdgeType(pair)))
                    .findFirst().orElse(null);
            // A relation is added only for a membership that is new since the snapshot and that
            // has no such relation yet.
            if (type != null && !lanes.contains(pair) && laneEdge(pair) == null) {
                // from the swimlane's top edge, above the symbol
                Rectangle lane = pair.get(0).getBounds();
                // The relation starts on the swimlane's top side above the symbol's centre. A lane
                // at x 0 with width 1000 and a symbol centred at x 250 give a ratio of 0.25, so
                // the start point is (250,0).
                double above = (pair.get(1).getBounds().getCenterX() - lane.x) / lane.width;
                try {
                    // With reverse set, the relation runs from the swimlane to the symbol and ends
                    // at the symbol's centre. addEdge saves and fires on its own.
                    compound.addEdit(addEdge(true, pair.get(0), pair.get(1), above, 0,
                            ExtensionFramework.getService(EdgeRouter.class), type));
                    joined = true;
                } catch (ValidationException ex) {
                    // A relation the rules refuse is left out, and the edit goes ahead without it.
                    LOG.log(Level.FINE, "The relation to the swimlane is not allowed", ex);
                }
            }
        }
        for (List<MTCompleteVertex> pair : lanes) {
            MTCompleteEdge laneEdge = laneEdge(pair);
            // A symbol taken out of a swimlane loses the relation only if the relation still
            // exists. The removal goes through remove, which checks editability and frozen
            // vertices.
            if (!now.contains(pair) && laneEdge != null) {
                compound.addEdit(remove(Collections.emptyList(), Collections.singletonList(laneEdge)));
                joined = true;
            }
        }
        compound.end();
        // The compound is returned only when a relation was added or removed; otherwise the caller
        // gets the plain edit.
        return joined ? compound : edit;
    }

    // Each swimlane and each symbol whose centre lies in it that the
    // swimlane settings relate the swimlane to.
    private Set<List<MTCompleteVertex>> lanePairs() {
        Set<List<MTCompleteVertex>> pairs = new HashSet<>();
        for (MTCompleteVertex lane : getVertices()) {
            // Only vertices whose symbol type has swimlane settings act as swimlanes; every other
            // vertex is tested against them.
            if (swimlaneSettings.containsKey(lane.getSymbol().getTypeID())) {
                for (MTCompleteVertex v : getVertices()) {
                    Rectangle b = v.getBounds();
                    // Arrays.asList compares by elements, so pairs from two calls are equal when
                    // they hold equal vertices in the same order, which the set comparison in
                    // joinLanes relies on.
                    List<MTCompleteVertex> pair = Arrays.asList(lane, v);
                    // The centre must be inside, so a symbol lying only partly in a swimlane may
                    // still count. A symbol in two nested swimlanes gives one pair for each.
                    if (v != lane && laneEdgeType(pair) != null
                            && lane.getBounds().contains(b.getCenterX(), b.getCenterY())) {
                        pairs.add(pair);
                    }
                }
            }
        }
        return pairs;
    }

    private String laneEdgeType(List<MTCompleteVertex> pair) {
        // Called only for pairs whose first vertex's type is a key of the settings. It gives null
        // when no relation type is set for the second vertex's type.
        return swimlaneSettings.get(pair.get(0).getSymbol().getTypeID()).get(pair.get(1).getSymbol().getTypeID());
    }

    // The relation of the swimlane settings from the swimlane to the symbol.
    private MTCompleteEdge laneEdge(List<MTCompleteVertex> pair) {
        for (MTCompleteEdge e : modelData.getEdges()) {
            // The ends are matched by identity, and the type by the id from the settings, so a
            // relation of another type between the same two vertices does not count.
            if (e.getFrom() == pair.get(0) && e.getTo() == pair.get(1)
                    && e.getType().getID().equals(laneEdgeType(pair))) {
                return e;
            }
        }
        return null;
    }

    // A point just inside the vertex, in the direction of the angle (radians,
    // counter-clockwise from east) seen from its centre.
    private static Point pointAt(MTCompleteVertex vertex, double angle) {
        Rectangle b = vertex.getBounds();
        // The radii are one unit less than half the size, so the point falls just inside the
        // bounds. They are never negative, even for tiny vertices.
        double rx = Math.max(0, b.width / 2.0 - 1);
        double ry = Math.max(0, b.height / 2.0 - 1);
        // The sine is subtracted because screen y grows downward. Bounds (100,100,80,40) give
        // (179,120) at angle 0 and (140,101) at π/2.
        return new Point((int) Math.round(b.getCenterX() + Math.cos(angle) * rx),
                (int) Math.round(b.getCenterY() - Math.sin(angle) * ry));
    }

    // The control points of a new path from start to end, laid out by the
    // router around the other paths.
    private List<Point> route(EdgeRouter router, MTCompleteVertex from, MTCompleteVertex to,
            Point start, Point end) {
        List<Point> points = new ArrayList<>();
        points.add(start);
        // Without a router the path is a straight line from start to end.
        if (router == null) {
            points.add(end);
            return points;
        }
        List<Point[]> otherSegments = new ArrayList<>();
        // Only the segments of visible edges are given to the router as paths to avoid.
        for (MTCompleteEdge e : getVisibleEdges()) {
            List<Point> cps = e.getPath().getControlPoints();
            for (int i = 1; i < cps.size(); i++) {
                otherSegments.add(new Point[] {cps.get(i - 1), cps.get(i)});
            }
        }
        // The router gets the start point, the end and the outlines of both ends, and returns the
        // control points of the new path.
        return router.appendControlPoint(points, end, outline(from), outline(to), otherSegments);
    }

    private List<SymbolType> candidateSymbolTypes(ModelType type) {
        ModelFamily family = type == null ? null : type.getFamily();
        // A family's types take precedence over those of the defining extension; a null model type
        // gives no candidates.
        if (family != null) {
            return family.getSymbolTypes();
        }
        List<SymbolType> result = new ArrayList<>();
        if (type != null && type.definedBy() != null) {
            result.addAll(type.definedBy().getSymbolTypes());
        }
        return result;
    }

    private List<EdgeType> candidateEdgeTypes(ModelType type) {
        ModelFamily family = type == null ? null : type.getFamily();
        if (family != null) {
            return family.getEdgeTypes();
        }
        List<EdgeType> result = new ArrayList<>();
        if (type != null && type.definedBy() != null) {
            result.addAll(type.definedBy().getEdgeTypes());
        }
        return result;
    }

    private Result acceptSymbol(ModelType modelType, SymbolType symbolType) {
        // Only services that apply to the model type are asked. The first refusal is returned with
        // its reason, and with no applicable services the type is accepted.
        for (ModelingRules rules : getModelingRules()) {
            if (rules.applyTo(modelType)) {
                Result r = rules.acceptSymbol(modelType, symbolType);
                if (!r.isOk()) {
                    return r;
                }
            }
        }
        return new Result(true);
    }

    private Result acceptRelation(ModelType modelType, EdgeType edgeType) {
        if (edgeType == null) {
            // A missing relation type is refused before any rules are asked.
            return new Result(false);
        }
        for (ModelingRules rules : getModelingRules()) {
            if (rules.applyTo(modelType)) {
                Result r = rules.acceptRelation(modelType, edgeType);
                if (!r.isOk()) {
                    return r;
                }
            }
        }
        return new Result(true);
    }

    private static SymbolType groupOf(SymbolType type) {
        // A type without a group parent is its own group.
        return type.getGroupParent() == null ? type : type.getGroupParent();
    }

    private static boolean keepsRecommendation(ModelExtension extension, SymbolType from, SymbolType to,
            EdgeType edgeType) {
        // When the extension does not force recommendations for the pair, any relation type
        // passes; otherwise the type must be among the recommended ones.
        return !extension.isEdgeRecommendationsForced(from, to)
                || extension.getEdgeRecommendations(from, to).contains(edgeType);
    }

    // The first symbol placed in another model whose rules reject the new
    // type, with that model; null if every model accepts it.
    private Map.Entry<MTCompleteSymbol, MTModelHeader> findRuleBreakingModel(
            Collection<MTCompleteSymbol> symbols, SymbolType newType) {
        for (MTCompleteSymbol symbol : symbols) {
            // Only the models the symbol takes part in are looked at. This model is skipped,
            // because isTypeChangeOkLocally has already checked it.
            for (MTModelHeader model : symbol.findParticipatesInModels().keySet()) {
                if (isThisModel(model.getUUID())) {
                    continue;
                }
                // Each other model is judged by the rules for its own type.
                if (!acceptSymbol(model.getType(), newType).isOk()) {
                    return new AbstractMap.SimpleEntry<>(symbol, model);
                }
            }
        }
        return null;
    }

    private List<ModelingLookAndFeel> lookAndFeels() {
        // Like getModelingRules, empty while the framework has not started; edits and pattern
        // planning then find no look and feel.
        return services(ModelingLookAndFeel.class);
    }

    private static <T> List<T> services(Class<T> type) {
        // Checking isStarted keeps service lookups from failing before startup and returns an
        // empty list instead.
        return ExtensionFramework.isStarted() ? ExtensionFramework.getServices(type) : new ArrayList<>();
    }
}
