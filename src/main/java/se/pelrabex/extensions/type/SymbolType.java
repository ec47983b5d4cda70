package se.pelrabex.extensions.type;

import java.util.List;

/**
 * A type of symbol. A symbol type comes in one or more graphical variants.
 */
public interface SymbolType extends Type {

    /**
     * @return the extension defining this type
     */
    ModelExtension definedBy();

    /**
     * @return the variants of this type
     */
    List<SymbolVariant> getVariants();

    /**
     * @return the type heading the group of types this type belongs to;
     * types whose symbols may be switched into each other share the same
     * group parent
     */
    SymbolType getGroupParent();
}
