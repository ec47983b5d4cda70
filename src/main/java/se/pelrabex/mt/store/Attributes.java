/*
 * Keeps the attribute values of one owner in memory, as a map from attribute type UUID to data,
 * filled by the reading constructor. Attribute views are made on demand and cached per type UUID.
 * Their setData writes through to that map and records the view in the changed set. takeChanged
 * drains that set. save writes every value back with a MERGE keyed on owner and type, so saving
 * twice updates rows instead of adding new ones.
 */
package se.pelrabex.mt.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The attribute values of a model or symbol, as stored in the
 * {@code attribute_value} table under the owner's UUID. An attribute type
 * the owner has no value for gives an empty attribute.
 */
class Attributes {

    /**
     * Both maps are keyed by attribute type UUID. The second caches the view objects so that get
     * returns the same instance for a type every time.
     */
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Attribute> attributes = new HashMap<>();
    /**
     * Insertion order is kept, and each attribute appears once however often its data is set.
     */
    private final Set<MTAttribute> changed = new LinkedHashSet<>();

    Attributes() {
    }

    /**
     * Reads the stored values of an owner.
     */
    Attributes(Connection c, String ownerUUID) throws SQLException {
        try (PreparedStatement statement = c.prepareStatement(
                "SELECT type_uuid, data FROM attribute_value WHERE owner_uuid = ?")) {
            statement.setString(1, ownerUUID);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    values.put(result.getString(1), result.getString(2));
                }
            }
        }
    }

    MTAttribute get(MTAttributeType type) {
        // Reusing one view per type UUID keeps repeated setData calls from filling the changed set
        // with duplicates.
        return attributes.computeIfAbsent(type.getUUID(), uuid -> new Attribute(type));
    }

    /**
     * @return the attributes of the types accepted by the filter
     */
    List<MTAttribute> get(List<MTAttributeType> types, Predicate<MTAttribute> filter) {
        List<MTAttribute> found = new ArrayList<>();
        for (MTAttributeType type : types) {
            MTAttribute attribute = get(type);
            // The filter sees every requested type, including types with no stored value, which
            // read as empty.
            if (filter.test(attribute)) {
                found.add(attribute);
            }
        }
        return found;
    }

    void copyTo(Attributes other) {
        // Only the values are copied; the cached views and the changed set are not. Values the
        // other owner already has for the same types are overwritten.
        other.values.putAll(values);
    }

    /**
     * @return the attributes given data since the last call
     */
    List<MTAttribute> takeChanged() {
        List<MTAttribute> taken = new ArrayList<>(changed);
        // The set is cleared so that the next call reports only the changes made after this one.
        changed.clear();
        return taken;
    }

    void save(Connection c, String ownerUUID) throws SQLException {
        // Every value in the map is written, not only the changed ones. Rows for types absent from
        // the map are left untouched, never deleted.
        for (Map.Entry<String, String> value : values.entrySet()) {
            Rows.update(c, "MERGE INTO attribute_value (owner_uuid, type_uuid, data) KEY (owner_uuid, type_uuid)"
                    + " VALUES (?, ?, ?)", ownerUUID, value.getKey(), value.getValue());
        }
    }

    /**
     * The value of one attribute type.
     */
    private class Attribute implements MTAttribute {

        private final MTAttributeType type;

        Attribute(MTAttributeType type) {
            this.type = type;
        }

        @Override
        public String getData() {
            String data = values.get(type.getUUID());
            // A missing value reads as "", so isEmpty cannot tell an absent value from a stored
            // empty one.
            return data == null ? "" : data;
        }

        @Override
        public String getData(MTLanguage language) {
            // The language is ignored; each attribute type has one value per owner.
            return getData();
        }

        @Override
        public void setData(String data) {
            values.put(type.getUUID(), data);
            changed.add(this);
        }

        @Override
        public MTAttributeType getType() {
            return type;
        }

        @Override
        public boolean isEmpty() {
            return getData().isEmpty();
        }
    }
}
