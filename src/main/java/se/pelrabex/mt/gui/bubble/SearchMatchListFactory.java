/*
 * Creates Swing list models of symbol search results for a symbol type and an optional title
 * filter. In a draft model the ids are filtered in memory from the model's symbols. Otherwise a
 * workspace query sorted by title supplies them. Each list model holds only ids and fills in
 * SearchMatch rows lazily. An unloaded row reads as null and its index is queued, and a background
 * thread loads up to four rows at a time through the shared ResultCache and then fires a change
 * event on the Swing event thread. The ResultCache holds soft references keyed by id and updates
 * itself from symbol store events.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTSymbolStoreAdapter;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;

public class SearchMatchListFactory {
    /**
     * Shared with SymbolListModel, which takes its "Nothing" text from this bundle.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Both caches are shared by every list model this factory creates.
     */
    private final ResultCache resultCache;
    private final QueryCache queryCache;

    public SearchMatchListFactory(MTStore store, DrawableIconFactory factory) {
        if (store == null) {
            throw new IllegalArgumentException("store can not be null");
        }

        if (factory == null) {
            throw new IllegalArgumentException("drawable icon factory can not be null");
        }

        resultCache = new ResultCache(store, factory);
        queryCache = new QueryCache(store);
    }

    /**
     * A draft model is searched in memory, because its symbols come from the model itself. Any
     * other workflow state is searched with a store query.
     */
    public ListModel create(MTCompleteModel model, SymbolType type, String title) {
        if (model.getWorkflowState() == WorkflowState.DRAFT) {
            return new SymbolListModel(
                    resultCache,
                    queryCache.getFromModel(model, type, title));
        } else {
            return new SymbolListModel(
                    resultCache,
                    queryCache.getFromCacheOrLoad(type, title));
        }
    }

    /**
     * Empties only the result cache. List models already created keep the rows they have loaded.
     */
    public void clear() {
        resultCache.clear();
    }

    private static class QueryCache {
        private final MTStore store;

        public QueryCache(MTStore store) {
            this.store = store;
        }

        /**
         * Matching is a case-insensitive substring test, and a null title matches every symbol of
         * the type. For example, title "Cup" matches a symbol titled "Teacup".
         */
        public List<Long> getFromModel(MTCompleteModel model, SymbolType type, String title) {
            return model.getSymbols().stream()
                    .filter(symbol -> symbol.getType().equals(type) &&
                            (title == null ? true : symbol.getTitle().toLowerCase().contains(title.toLowerCase())))
                    .map(symbol -> symbol.getID())
                    .collect(Collectors.toList());
        }

        /**
         * Runs a new query on the current workspace on each call. A null or empty title skips the
         * pattern, and the results are sorted ascending by title in the current language using the
         * default locale.
         */
        public List<Long> getFromCacheOrLoad(SymbolType type, String title) {
            MTLanguage language = store.getCurrentLanguage();
            MTSymbolQuery query = store.getCurrentWorkspace().createQuery().symbols();
            query = query.selectAll();
            query = query.withTypes(type);
            if (title != null && !title.isEmpty()) {
                query = query.withPattern(title, language, false, true);
            }
            query = query.sort(MTQuery.SortColumn.TITLE, true, language, Locale.getDefault());
            return query.execute().getIDs(MTSymbolHeader.class);
        }
    }

    private static class ResultCache {
        private final MTStore store;
        /**
         * Soft references let the garbage collector drop matches under memory pressure. A cleared
         * reference is then treated as a miss and reloaded.
         */
        private final Map<Long, SoftReference<SearchMatch>> cache = new HashMap<>();
        private final DrawableIconFactory iconFactory;
        private static final Dimension iconSize = new Dimension(16, 16);

        public ResultCache(MTStore store, DrawableIconFactory iconFactory) {
            this.store = store;
            this.iconFactory = iconFactory;

            // Keeps cached matches in step with the symbol store.
            store.getSymbolStore().addMTSymbolStoreListener(new MTSymbolStoreAdapter() {
                @Override
                public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
                    // Rebuilds only entries that are already cached, so changes to symbols that
                    // were never displayed cost nothing.
                    if (cache.containsKey(symbol.getID())) {
                        cache.remove(symbol.getID());
                        add(symbol);
                    }
                }

                @Override
                public void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
                    // Store events for other workspaces are ignored, because the results come from
                    // the current workspace.
                    if (workspace.equals(store.getCurrentWorkspace())) {
                        cache.remove(symbol.getID());
                    }
                }

                @Override
                public void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
                    if (workspace.equals(store.getCurrentWorkspace())) {
                        add(symbol);
                    }
                }
            });
        }

        public synchronized void clear() {
            cache.clear();
        }
        /**
         * Synchronized so the cache check and the load happen as one step for a given id. Returns
         * null if the store cannot find the symbol.
         */
        public synchronized SearchMatch getFromCacheOrLoad(long id) {
            SearchMatch result = getFromCache(id);
            if (result == null) {
                result = load(id);
            }
            return result;
        }

        private synchronized SearchMatch getFromCache(long id) {
            SoftReference<SearchMatch> ref = cache.get(id);
            SearchMatch result = null;
            if (ref != null) {
                result = ref.get();
            }

            // A reference that exists but returns null was cleared by the garbage collector.
            // Removing its key keeps dead entries out of the map.
            if (ref != null && result == null) {
                // invalidated
                cache.remove(id);
            }
            return result;
        }

        private synchronized SearchMatch load(long id) {
            MTSymbol symbol = store.getSymbolStore().findSymbol(id);
            if (symbol != null) {
                return add(symbol);
            }
            return null;
        }

        /**
         * Any previous entry for the id is replaced, which is how symbolChanged refreshes a cached
         * match.
         */
        private SearchMatch add(MTSymbol symbol) {
            Icon icon = iconFactory.createDrawableIcon(symbol.getVariant(), iconSize);
            SearchMatch result = new SearchMatch(symbol, icon);
            cache.put(symbol.getID(), new SoftReference<>(result));
            return result;
        }
    }

    /**
     * Row count is fixed by the id list. Rows start as null and are replaced as the LoadThread
     * loads them.
     */
    private static class SymbolListModel implements ListModel {

        // immutable
        private final List<Long> symbolIDs;

        // loading
        private final List<SearchMatch> loadedSymbols = new ArrayList<>();
        /**
         * Indices the loader has taken. Entries are never removed, so each row is loaded at most
         * once per model, and a symbol the store cannot find stays null without a retry. It is
         * guarded by the indicesToLoad monitor.
         */
        private final Set<Integer> indexOfLoadedSymbols = new HashSet<>();
        /**
         * Pending row indices. This list is also the lock and wait/notify monitor shared with the
         * LoadThread.
         */
        private final List<Integer> indicesToLoad = Collections.synchronizedList(new ArrayList<>());
        /**
         * A thread ends after one idle second, so a new one is started on demand.
         */
        private LoadThread loadingThread = null;
        private final ResultCache cache;
        private final EventListenerList listeners = new EventListenerList();

        /**
         * Pre-filled with nulls so the loader can set any index directly.
         */
        public SymbolListModel(ResultCache cache, List<Long> ids) {
            this.cache = cache;
            this.symbolIDs = ids;
            for (int i = 0; i < ids.size(); i++) {
                loadedSymbols.add(null);
            }
        }

        public int getSize() {
            return symbolIDs.size();
        }

        /**
         * An empty id list returns the localized "Nothing" text. A null row makes the renderer
         * show a loading placeholder, and queues the index the first time it is seen.
         */
        public Object getElementAt(int index) {
            if (loadedSymbols.isEmpty()) {
                return langBundle.getString("Nothing");
            }
            SearchMatch row = loadedSymbols.get(index);
            if (row == null) {
                if (!isLoadedOrLoading(index)) {
                    load(index);
                }
                return null;
            }
            return row;
        }

        /**
         * Checks pending and taken indices under the same lock the loader uses, so a row is not
         * queued again while a batch is being picked.
         */
        private boolean isLoadedOrLoading(int index) {
            synchronized(indicesToLoad) {
                if (indicesToLoad.contains(index)) {
                    return true;
                }
                if (indexOfLoadedSymbols.contains(index)) {
                    return true;
                }
                return false;
            }
        }

        private void load(final int index) {

            // Wakes a LoadThread that is waiting in its one-second wait.
            synchronized(indicesToLoad) {
                indicesToLoad.add(index);
                indicesToLoad.notify();
            }

            // Starts a fresh thread when none exists or the previous one has exited.
            if (loadingThread == null || !loadingThread.isAlive()) {
                loadingThread = new LoadThread();
                loadingThread.start();
            }
        }

        public void addListDataListener(ListDataListener l) {
            listeners.add(ListDataListener.class, l);
        }

        public void removeListDataListener(ListDataListener l) {
            listeners.remove(ListDataListener.class, l);
        }

        private void fireAdded(int index) {
            // CONTENTS_CHANGED is used rather than an insertion event because the row count does
            // not change, only the row's value.
            ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index, index + 1);
            for (ListDataListener l : listeners.getListeners(ListDataListener.class)) {
                l.contentsChanged(evt);
            }
        }

        private class LoadThread extends Thread {

            @Override
            public void run() {
                try {
                    // Waits up to one second for work. If the queue is still empty after that, the
                    // thread exits.
                    while (true) {
                        List<Integer> indices = new ArrayList<>();
                        synchronized(indicesToLoad) {
                            if (indicesToLoad.isEmpty()) {
                                indicesToLoad.wait(1000); // 1sec timeout
                                if (indicesToLoad.isEmpty()) {
                                    return;
                                }
                            }
                            // Takes indices from the end, so the most recent requests come first.
                            // Indices already in indexOfLoadedSymbols are skipped. For example,
                            // with [3,5,7,9,11] queued, it takes 11, 9, 7 and 5, inserts each at
                            // the front to give [5,7,9,11], and leaves 3 for the next batch.
                            while (!indicesToLoad.isEmpty() && indices.size() < 4) { // load 4 at a time
                                int index = indicesToLoad.remove(indicesToLoad.size() - 1);
                                if (indexOfLoadedSymbols.add(index)) {
                                    indices.add(0, index);
                                }
                            }
                        }
                        // Loading runs outside the lock, so getElementAt can keep queuing indices
                        // meanwhile.
                        for (final int index : indices) {
                            loadSymbol(index);
                        }
                    }
                } catch (InterruptedException ex) {
                } catch (Exception ex) {
                    // Any other exception is logged and ends the thread. The next load() call
                    // starts a new one because the old thread is no longer alive.
                    Logger.getLogger(LoadThread.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            private void loadSymbol(final int index) {
                long id = symbolIDs.get(index);
                SearchMatch result = cache.getFromCacheOrLoad(id);
                // The row is stored from this thread, and listeners are told on the event thread
                // so Swing repaints it there.
                loadedSymbols.set(index, result);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        fireAdded(index);
                    }
                });
            }
        }
    }
}
