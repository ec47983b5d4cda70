/*
 * Holds one model type read from the data file, with the extension and family it belongs to. Its
 * fields never change after construction, and equality and hashing go by id only.
 */
package se.pelrabex.mt.models;

import java.util.Locale;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;

/**
 * A model type of the data file.
 */
class ModelTypeImpl implements ModelType {

    private final ModelExtension extension;
    private final ModelFamily family;
    private final String id;
    private final String name;

    ModelTypeImpl(ModelExtension extension, ModelFamily family, String id, String name) {
        this.extension = extension;
        this.family = family;
        this.id = id;
        this.name = name;
    }

    @Override
    public ModelExtension definedBy() {
        return extension;
    }

    @Override
    public ModelFamily getFamily() {
        return family;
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
        // The locale is not used, so each locale gets the same name.
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Only ids are compared, so a model type of another class with the same id is equal.
        // hashCode uses the same id to stay consistent with this.
        return obj instanceof ModelType other && id.equals(other.getID());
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
