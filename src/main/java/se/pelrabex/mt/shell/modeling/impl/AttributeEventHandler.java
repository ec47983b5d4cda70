/*
 * Relays attribute changes from the store's symbol, model and attribute-type listeners to
 * registered AttributeListeners, re-posting each callback onto the Swing event thread with
 * invokeLater. It also remembers the current sets of symbol and model types. typesChanged compares
 * new sets against them, replaces the stored sets and tells TypeListeners which types were added
 * and removed. The constructor registers with the store, and dispose detaches from it and drops
 * the AttributeListeners.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.Shell;

public class AttributeEventHandler {

    /**
     * Receives the differences computed in typesChanged: one call per added or removed type, for
     * each listener.
     */
    public interface TypeListener extends EventListener {

        public void symbolTypeAdded(SymbolType type);

        public void symbolTypeRemoved(SymbolType type);

        public void modelTypeAdded(ModelType type);

        public void modelTypeRemoved(ModelType type);
    }

    /**
     * The two attributeChanged overloads separate symbol events from model events. The type
     * methods mirror the store's attribute-type callbacks without the repository argument.
     */
    public interface AttributeListener extends EventListener {

        public void attributeChanged(MTSymbolHeader symbol, MTAttributeType type,
                String data);

        public void attributeChanged(MTModelHeader model, MTAttributeType type,
                String data);

        public void attributeTypeAdded(MTAttributeType type);

        public void attributeTypeChanged(MTAttributeType tpe);

        public void attributeTypeRemoved(MTAttributeType type);
    }

    private MTStore                    store;

    /**
     * Holds both listener kinds keyed by class, so each fire method reaches only listeners of its
     * own interface.
     */
    private final EventListenerList    listeners;
    private final MTSymbolStoreListener      symbolListener;
    private final MTModelStoreListener      modelListener;
    private final MTAttributeTypeListener       typeListener;
    /**
     * The type sets last passed in or last reported; typesChanged computes its differences against
     * them.
     */
    private final Set<SymbolType> symbolChangeCheck;
    private final Set<ModelType>  modelChangeCheck;

    private final Shell                shell;

    public AttributeEventHandler(Shell shell, MTStore store, Collection<ModelType> modelTypes,
            Collection<SymbolType> symbolTypes) {
        this.shell = shell;
        this.store = store;

        this.listeners = new EventListenerList();
        // Copied into HashSets so later changes to the caller's collections do not affect the
        // tracked state; duplicates collapse.
        this.modelChangeCheck = new HashSet<ModelType>(modelTypes);
        this.symbolChangeCheck = new HashSet<SymbolType>(symbolTypes);

        this.symbolListener = new MTSymbolStoreListener() {

            @Override
            public void symbolChanged(final MTSymbol symbol, final SymbolChangeEvent event) {
                // only attribute change events are forwarded
                if (event.getEventType() == 2) {
                    // Deferring with invokeLater means AttributeListeners always run on the Swing
                    // event thread, after the store's callback has returned. symbol and event are
                    // final so the runnable can read them later.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            fireSymbolAttributeChange(symbol, event.getAttributeType(),
                                    event.getAttributeData());
                        }
                    });
                }
            }

            // Additions, removals and revision events are ignored here.
            @Override
            public void symbolAdded(final MTSymbol symbol, MTWorkspace workspace,
                    MTRepository repo) {
            } // Do nothing

            @Override
            public void symbolRemoved(final MTSymbol symbol,  MTWorkspace workspace,
                    MTRepository repo) {
            } // Do nothing

            @Override
            public void revisionCreated(final MTSymbol symbol,
                    Collection<MTModel> newModelRevisions,
                    final MTWorkspace workspace, final MTRepository repo) {
            } // Do nothing

            @Override
            public void revisionLocked(final MTSymbol symbol,
                    final MTWorkspace workspace, final MTRepository repo) {
            } // Do nothing

            @Override
            public void revisionChanged(final MTSymbol symbol,
                    final MTWorkspace workspace, final MTRepository repo) {
            } // Do nothing

        };

        // Extends the adapter, so only modelChanged needs overriding.
        this.modelListener = new MTModelStoreAdapter() {
            @Override
            public void modelChanged(final MTModelHeader model, final ModelChangeEvent event) {
                // only attribute change events are forwarded
                if (event.getEventType() == 3) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            fireModelAttributeChange(model, event.getAttributeType(),
                                    event.getAttributeData());
                        }
                    });
                }
            }
        };

        // All three type callbacks are forwarded, each deferred to the event thread; the
        // repository argument is dropped.
        this.typeListener = new MTAttributeTypeListener() {
            @Override
            public void attributeTypeAdded(final MTAttributeType type, final MTRepository repository) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        fireTypeAdded(type);
                    }
                });
            }

            @Override
            public void attributeTypeRemoved(final MTAttributeType type, final MTRepository repository) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        fireTypeRemoved(type);
                    }
                });
            }

            @Override
            public void attributeTypeChanged(final MTAttributeType type, final MTRepository repository) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        fireTypeChanged(type);
                    }
                });
            }
        };

        // Registered last, once all three listener fields are assigned.
        this.store.getSymbolStore().addMTSymbolStoreListener(symbolListener);
        this.store.getModelStore().addMTModelStoreListener(modelListener);
        this.store.addMTAttributeTypeListener(typeListener);
    }

    public void addAttributeListener(AttributeListener listener) {
        listeners.add(AttributeListener.class, listener);
    }

    public void removeAttributeListener(AttributeListener listener) {
        listeners.remove(AttributeListener.class, listener);
    }

    public void addTypeListener(TypeListener listener) {
        listeners.add(TypeListener.class, listener);
    }

    public void removeTypeListener(TypeListener listener) {
        listeners.remove(TypeListener.class, listener);
    }

    /**
     * Returns a copy, so callers cannot change the tracked set.
     */
    public Set<ModelType> getCurrentModelTypes() {
        return new HashSet<ModelType>(modelChangeCheck);
    }

    public Set<SymbolType> getCurrentSymbolTypes() {
        return new HashSet<SymbolType>(symbolChangeCheck);
    }

    /**
     * Runnables queued by earlier store events may still run after this. They read the listener
     * list only when they run, so once it is emptied they reach no AttributeListener.
     */
    public void dispose() {
        store.getSymbolStore().removeMTSymbolStoreListener(symbolListener);
        store.getModelStore().removeMTModelStoreListener(modelListener);
        store.removeMTAttributeTypeListener(typeListener);

        List<AttributeListener> toRemove = new ArrayList<AttributeListener>(
                Arrays.asList(listeners.getListeners(AttributeListener.class)));
        for (AttributeListener l : toRemove) {
            listeners.remove(AttributeListener.class, l);
        }

    }

    /**
     * Each side is compared with Set.equals and fires only when the contents differ, whatever
     * order the elements arrive in. Symbol changes are reported before model changes.
     */
    public void typesChanged(Set<SymbolType> symbolTypes, Set<ModelType> modelTypes) {
        if (!symbolChangeCheck.equals(symbolTypes)) {
            fireSymbolTypeChange(symbolTypes);
        }
        if (!modelChangeCheck.equals(modelTypes)) {
            fireModelTypeChange(modelTypes);
        }
    }

    public void edit(Object toEdit, String context) {
        shell.edit(toEdit, context);
    }

    /**
     * EventListenerList.getListeners returns a fresh array, so a listener added or removed during
     * delivery does not change the current loop.
     */
    private void fireModelAttributeChange(MTModelHeader model, MTAttributeType type, String data) {
        for (AttributeListener l : listeners.getListeners(AttributeListener.class)) {
            l.attributeChanged(model, type, data);
        }
    }

    private void fireSymbolAttributeChange(MTSymbolHeader symbol, MTAttributeType type, String data) {
        for (AttributeListener l : listeners.getListeners(AttributeListener.class)) {
            l.attributeChanged(symbol, type, data);
        }
    }

    private void fireTypeAdded(MTAttributeType type) {
        for (AttributeListener l : listeners.getListeners(AttributeListener.class)) {
            l.attributeTypeAdded(type);
        }
    }

    private void fireTypeChanged(MTAttributeType type) {
        for (AttributeListener l : listeners.getListeners(AttributeListener.class)) {
            l.attributeTypeChanged(type);
        }
    }

    private void fireTypeRemoved(MTAttributeType type) {
        for (AttributeListener l : listeners.getListeners(AttributeListener.class)) {
            l.attributeTypeRemoved(type);
        }
    }

    /**
     * Computes both differences before replacing the tracked set, because the old contents are
     * gone afterwards. For example, tracked {A, B} and new {B, C} give added {C} and removed {A},
     * and the tracked set becomes {B, C}. Every TypeListener receives symbolTypeAdded(C), and only
     * then does each receive symbolTypeRemoved(A).
     */
    private void fireSymbolTypeChange(Set<SymbolType> symbolTypes) {
        Set<SymbolType> added = new HashSet<SymbolType>(symbolTypes);
        added.removeAll(symbolChangeCheck);
        Set<SymbolType> removed = new HashSet<SymbolType>(symbolChangeCheck);
        removed.removeAll(symbolTypes);
        // The tracked set is updated before any listener is called, so a listener calling
        // getCurrentSymbolTypes already sees the new set.
        symbolChangeCheck.clear();
        symbolChangeCheck.addAll(symbolTypes);
        for (TypeListener l : listeners.getListeners(TypeListener.class)) {
            for (SymbolType type : added) {
                l.symbolTypeAdded(type);
            }
        }
        for (TypeListener l : listeners.getListeners(TypeListener.class)) {
            for (SymbolType type : removed) {
                l.symbolTypeRemoved(type);
            }
        }
    }

    /**
     * Same diff-then-replace order as for symbol types: every listener gets all added
     * notifications before any removal is sent.
     */
    private void fireModelTypeChange(Set<ModelType> modelTypes) {
        Set<ModelType> added = new HashSet<ModelType>(modelTypes);
        added.removeAll(modelChangeCheck);
        Set<ModelType> removed = new HashSet<ModelType>(modelChangeCheck);
        removed.removeAll(modelTypes);
        modelChangeCheck.clear();
        modelChangeCheck.addAll(modelTypes);
        for (TypeListener l : listeners.getListeners(TypeListener.class)) {
            for (ModelType type : added) {
                l.modelTypeAdded(type);
            }
        }
        for (TypeListener l : listeners.getListeners(TypeListener.class)) {
            for (ModelType type : removed) {
                l.modelTypeRemoved(type);
            }
        }
    }


}
