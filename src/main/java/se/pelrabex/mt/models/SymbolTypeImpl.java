package se.pelrabex.mt.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol type of the data file. Each type heads its own group, so symbols
 * switch only between the variants of their type.
 */
class SymbolTypeImpl implements SymbolType {

    private final ModelExtension extension;
    private final String id;
    private final String name;
    private final List<SymbolVariant> variants = new ArrayList<>();

    SymbolTypeImpl(ModelExtension extension, String id, String name) {
        this.extension = extension;
        this.id = id;
        this.name = name;
    }

    /**
     * Adds a variant while the data file is read.
     */
    void addVariant(SymbolVariant variant) {
        variants.add(variant);
    }

    @Override
    public ModelExtension definedBy() {
        return extension;
    }

    @Override
    public List<SymbolVariant> getVariants() {
        return Collections.unmodifiableList(variants);
    }

    @Override
    public SymbolType getGroupParent() {
        return this;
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
    public boolean equals(Object obj) {
        return obj instanceof SymbolType other && id.equals(other.getID());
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
