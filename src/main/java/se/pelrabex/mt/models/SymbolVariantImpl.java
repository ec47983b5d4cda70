/*
 * Holds one variant of a symbol type from the data file: its name and a default size that callers
 * may resize without affecting the stored value. Identity is the id alone.
 */
package se.pelrabex.mt.models;

import java.awt.Dimension;
import java.util.Locale;

import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol variant of the data file.
 */
class SymbolVariantImpl implements SymbolVariant {

    private final SymbolType type;
    private final String id;
    private final String name;
    private final Dimension defaultSize;

    SymbolVariantImpl(SymbolType type, String id, String name, Dimension defaultSize) {
        this.type = type;
        this.id = id;
        this.name = name;
        // The given size is copied, so a caller that later changes its own Dimension does not
        // alter this variant.
        this.defaultSize = new Dimension(defaultSize);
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
    public SymbolType getType() {
        return type;
    }

    /**
     * @return a copy of the default size, which callers may change
     */
    @Override
    public Dimension getDefaultSize() {
        // Each call returns a new copy. For example, setting the width of the result to 200 leaves
        // the next call's width as stored.
        return new Dimension(defaultSize);
    }

    @Override
    public boolean isDefaultSizeEditable() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SymbolVariant other && id.equals(other.getID());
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
