/*
 * Stores HTML publish profiles in the store's current repository, as plugin data owned by one
 * shared data provider. Saving first searches the saved entries of the profile type id for one
 * whose content reads back as a profile with the same UUID, and overwrites that entry. If none
 * matches, it creates a new entry. The provider only owns those entries and answers each model,
 * symbol and document callback with nothing.
 */
package se.pelrabex.mt.publish.html;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;

/**
 * Saves HTML publish profiles in the current repository, as plugin data of
 * the type id {@code publish-profile}, which the repository lists as its
 * publish profiles ({@link MTRepository#findPublishProfiles()}).
 */
final class HtmlProfileStore {

    /** The plugin data type id that repositories list publish profiles of. */
    static final String TYPE_ID = "publish-profile";

    /**
     * This one shared instance is passed both to the lookup and to the creation of entries.
     */
    private static final MTDataProvider PROVIDER = new Provider();

    private HtmlProfileStore() {
    }

    /**
     * Saves the profile in the current repository, replacing the saved
     * profile with the same UUID.
     *
     * @throws IllegalStateException if no repository is open
     */
    static void save(HtmlPublishProfile profile) {
        // A missing store and a store with no current repository are both treated as no open
        // repository.
        MTStore store = ExtensionFramework.getStore();
        MTRepository repo = store == null ? null : store.getCurrentRepository();
        if (repo == null) {
            throw new IllegalStateException("No repository is open");
        }
        // Matching goes by the profile's UUID, not its title, so a renamed profile still replaces
        // its earlier entry.
        MTPluginData data = find(repo.findPluginData(PROVIDER, TYPE_ID), profile.getUUID());
        if (data == null) {
            data = repo.createPluginData(PROVIDER, TYPE_ID);
        }
        // The whole profile is written as one properties blob into the entry before save stores
        // it.
        data.setBinaryContent(profile.getProfileData());
        data.save();
    }

    private static MTPluginData find(Collection<MTPluginData> saved, String uuid) {
        for (MTPluginData data : saved) {
            try {
                // Each saved entry is parsed in full to get its UUID. An entry saved without a
                // uuid property reads back with a fresh random UUID, so it never matches.
                if (HtmlPublishProfile.read(new ByteArrayInputStream(data.getBinaryContent()))
                        .getUUID().equals(uuid)) {
                    return data;
                }
            } catch (IOException | PublishProfileException ex) {
                // An entry that can't be read as an HTML profile is logged at FINE and skipped, so
                // it does not stop the save.
                Logger.getLogger(HtmlProfileStore.class.getName()).log(Level.FINE, "Not an HTML profile", ex);
            }
        }
        return null;
    }

    /** The data provider owning the saved profiles; it keeps nothing on models. */
    private static final class Provider implements MTDataProvider {

        @Override
        public UUID getProviderUUID() {
            // The UUID is a fixed literal, so every call returns an equal UUID.
            return UUID.fromString("6f1d3c2a-8e4b-4f6a-9c1d-2b7e5a9f0c31");
        }

        @Override
        public void imported() {
        }

        @Override
        public byte[] replaceBinaryData(Data data, String fromLangUUID, String toLangUUID) {
            // This method and replaceTextData both return null, so the provider never supplies
            // replacement content.
            return null;
        }

        @Override
        public String replaceTextData(Data data, String fromLangUUID, String toLangUUID) {
            return null;
        }

        @Override
        public boolean hasData(MTCompleteModel model) {
            // All three hasData methods report false, and the createOrLoadData methods likewise
            // return null.
            return false;
        }

        @Override
        public boolean hasData(MTCompleteSymbol symbol) {
            return false;
        }

        @Override
        public boolean hasData(MTDocument document) {
            return false;
        }

        @Override
        public Object createOrLoadData(MTStore store, MTCompleteModel model, Collection<MTPluginData> existing) {
            return null;
        }

        @Override
        public Object createOrLoadData(MTStore store, MTCompleteSymbol symbol, Collection<MTPluginData> existing) {
            return null;
        }

        @Override
        public Object createOrLoadData(MTStore store, MTDocument document, Collection<MTPluginData> existing) {
            return null;
        }

        /**
         * The vertex and edge callbacks are empty, so graph changes never touch the saved
         * profiles.
         */
        @Override
        public void vertexAdded(MTCompleteVertex vertex) {
        }

        @Override
        public void vertexRemoved(MTCompleteVertex vertex) {
        }

        @Override
        public void edgeAdded(MTCompleteEdge edge) {
        }

        @Override
        public void edgeRemoved(MTCompleteEdge edge) {
        }
    }
}
