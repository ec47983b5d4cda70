/*
 * Holds one relation type that ModelExtensionImpl reads from its data file, with an id, a name,
 * and names for the forward and reverse direction. The locale overloads ignore the locale and
 * return the same strings as the plain getters. getReverseType returns null, so the reverse
 * direction exists only as reverseName. Equality and hashing use only the id, so two instances
 * with the same id are equal even when their names differ.
 */
package se.pelrabex.mt.models;

import java.util.Locale;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;

/**
 * A relation type of the data file. Its reverse direction is only a name,
 * not a type of its own.
 */
class EdgeTypeImpl implements EdgeType {

    private final ModelExtension extension;
    private final String id;
    private final String name;
    private final String forwardName;
    private final String reverseName;

    /**
     * All values come straight from the data file's attributes, and the fields never change after
     * construction.
     */
    EdgeTypeImpl(ModelExtension extension, String id, String name, String forwardName, String reverseName) {
        this.extension = extension;
        this.id = id;
        this.name = name;
        this.forwardName = forwardName;
        this.reverseName = reverseName;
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
        return name;
    }

    @Override
    public String getForwardName() {
        return forwardName;
    }

    @Override
    public String getForwardName(Locale locale) {
        return forwardName;
    }

    @Override
    public String getReverseName() {
        return reverseName;
    }

    @Override
    public String getReverseName(Locale locale) {
        return reverseName;
    }

    @Override
    public EdgeType getReverseType() {
        return null;
    }

    @Override
    public ModelExtension definedBy() {
        return extension;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing through getID means this type can equal an EdgeType of another class that has
        // the same id.
        return obj instanceof EdgeType other && id.equals(other.getID());
    }

    @Override
    public int hashCode() {
        // Hashing the id alone matches equals, so instances can serve as keys in hash maps and
        // sets.
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
