/*
 * Holds one model family read from the data file: fixed identity fields plus three thread-safe
 * lists of the model, symbol and edge types it contains. Callers read the lists through read-only
 * views and change them only through the paired add and remove methods, which keep out nulls and
 * duplicates. Equality and hashing use only the id, so two families with the same id count as one.
 */
package se.pelrabex.mt.models;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A model family of the data file. Its lists hold each type at most once
 * and change only through the add and remove methods.
 */
class ModelFamilyImpl implements ModelFamily {

    private final ModelExtension extension;
    private final String id;
    private final String name;
    /**
     * Copy-on-write lists let readers iterate while another thread adds or removes. Each iterator
     * sees the list as it was when the iterator was made.
     */
    private final CopyOnWriteArrayList<ModelType> modelTypes = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SymbolType> symbolTypes = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<EdgeType> edgeTypes = new CopyOnWriteArrayList<>();

    ModelFamilyImpl(ModelExtension extension, String id, String name) {
        this.extension = extension;
        this.id = id;
        this.name = name;
    }

    @Override
    public ModelExtension definedBy() {
        return extension;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getName(Locale locale) {
        // The locale is ignored, so every locale gets the one name from the data file.
        return name;
    }

    @Override
    public List<ModelType> getModelTypes() {
        // The view is live, so later adds and removes show through it, but any call that would
        // change it throws.
        return Collections.unmodifiableList(modelTypes);
    }

    @Override
    public List<SymbolType> getSymbolTypes() {
        return Collections.unmodifiableList(symbolTypes);
    }

    @Override
    public List<EdgeType> getEdgeTypes() {
        return Collections.unmodifiableList(edgeTypes);
    }

    @Override
    public boolean addModelType(ModelType t) {
        // Null is refused before addIfAbsent, so the list never holds null. A type equal to one
        // already held is not added again, and false is returned.
        return t != null && modelTypes.addIfAbsent(t);
    }

    @Override
    public boolean removeModelType(ModelType t) {
        return modelTypes.remove(t);
    }

    @Override
    public boolean addSymbolType(SymbolType t) {
        return t != null && symbolTypes.addIfAbsent(t);
    }

    @Override
    public boolean removeSymbolType(SymbolType t) {
        return symbolTypes.remove(t);
    }

    @Override
    public boolean addEdgeType(EdgeType t) {
        return t != null && edgeTypes.addIfAbsent(t);
    }

    @Override
    public boolean removeEdgeType(EdgeType t) {
        return edgeTypes.remove(t);
    }

    @Override
    public boolean equals(Object obj) {
        // Any ModelFamily with the same id is equal, whichever class implements it.
        return obj instanceof ModelFamily other && id.equals(other.getID());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
