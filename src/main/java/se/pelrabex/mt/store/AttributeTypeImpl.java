/*
 * Reads attribute types from the attribute_type table, one object per row, through findAll in id
 * order. The connected symbol types come from a whitespace-separated column, and each type's index
 * there is its position. The hidden pairs come from a newline-separated column. Visibility changes
 * are kept in memory until save writes the hidden column back. No other column is ever written.
 * Two instances are equal when their UUIDs match.
 */
package se.pelrabex.mt.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * An attribute type of a local repository, as stored in its
 * {@code attribute_type} row: the symbol types it is connected to, in the
 * order of its columns, whether models have it, and the types it is hidden
 * for, each as "model type id, type id".
 */
class AttributeTypeImpl implements MTAttributeType {

    private final LocalRepositoryConnection repo;
    private final String uuid;
    private final String title;
    private final String dataType;
    private final String refinement;
    private final boolean models;
    private final List<String> symbolTypes;
    /**
     * Holds keys built by key(), one per hidden model-type and type pair.
     */
    private final Set<String> hidden = new HashSet<>();

    private AttributeTypeImpl(LocalRepositoryConnection repo, ResultSet row) throws java.sql.SQLException {
        this.repo = repo;
        this.uuid = row.getString(1);
        this.title = row.getString(2);
        this.dataType = row.getString(3);
        this.refinement = row.getString(4);
        this.models = row.getBoolean(5);
        String types = row.getString(6);
        // A null or blank column gives an empty list. Otherwise the text is trimmed and split on
        // runs of whitespace, so " A  B " gives [A, B], and A's index 0 becomes its position.
        this.symbolTypes = types == null || types.isBlank() ? List.of() : Arrays.asList(types.trim().split("\\s+"));
        String hiddenTypes = row.getString(7);
        if (hiddenTypes != null && !hiddenTypes.isEmpty()) {
            // Each line is one key in the form key() builds. A null or empty column leaves nothing
            // hidden.
            hidden.addAll(Arrays.asList(hiddenTypes.split("\n")));
        }
    }

    /**
     * @return the attribute types of the repository, in the order they were
     * made
     */
    static List<MTAttributeType> findAll(LocalRepositoryConnection repo) {
        // The whole list is read inside one withConnection call. Ordering by id gives the order in
        // which the types were made.
        return repo.withConnection(c -> {
            List<MTAttributeType> types = new ArrayList<>();
            try (PreparedStatement statement = c.prepareStatement("SELECT uuid, title, data_type, refinement,"
                    + " models, symbol_types, hidden FROM attribute_type ORDER BY id")) {
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        types.add(new AttributeTypeImpl(repo, result));
                    }
                }
            }
            return types;
        });
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDataType() {
        return dataType;
    }

    @Override
    public String getRefinement() {
        return refinement;
    }

    /**
     * The language is ignored, so every language gets the same refinement.
     */
    @Override
    public String getRefinement(MTLanguage language) {
        return refinement;
    }

    @Override
    public Map<SymbolType, Integer> getConnectedSymbolTypes() {
        Map<SymbolType, Integer> connected = new LinkedHashMap<>();
        // Each symbol type maps to its index in the column, in column order. For example, "A B"
        // gives {A=0, B=1}.
        for (int i = 0; i < symbolTypes.size(); i++) {
            connected.put(Types.symbolType(symbolTypes.get(i)), i);
        }
        return connected;
    }

    /**
     * @return true if symbols of the type have this attribute
     */
    boolean isConnectedTo(SymbolType type) {
        return symbolTypes.contains(type.getID());
    }

    @Override
    public Integer getConnectedToModelPosition() {
        // Models count as position 0 when connected; null means they are not connected.
        return models ? 0 : null;
    }

    @Override
    public boolean isConnectedToModels() {
        return models;
    }

    @Override
    public boolean isVisible(ModelType modelType, Type type) {
        // A type is visible unless its exact model-type and type pair was hidden. Hiding a type
        // under one model type does not hide it under another.
        return !hidden.contains(key(modelType, type));
    }

    @Override
    public void setVisibility(ModelType modelType, Type type, boolean visible) {
        // Only the in-memory set changes; the hidden column stays as it was until save is called.
        if (visible) {
            hidden.remove(key(modelType, type));
        } else {
            hidden.add(key(modelType, type));
        }
    }

    private static String key(ModelType modelType, Type type) {
        // For example, ids "M" and "T" give "M T", which is stored as one line of the hidden
        // column.
        return modelType.getID() + " " + type.getID();
    }

    @Override
    public void save() {
        // The whole set replaces the column, joined by newlines in HashSet order. An empty set
        // writes an empty string, which the constructor reads back as nothing hidden.
        repo.withConnection(c -> Rows.update(c, "UPDATE attribute_type SET hidden = ? WHERE uuid = ?",
                String.join("\n", hidden), uuid));
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode both rest on the UUID alone.
        return obj instanceof AttributeTypeImpl && ((AttributeTypeImpl) obj).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
