package se.pelrabex.extensions.store;

import java.util.List;
import java.util.function.Predicate;

import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol with its titles and attributes. The same symbol may be placed in
 * many models.
 */
public interface MTSymbol extends MTSymbolHeader, MTDataObject {

    long getID();

    /**
     * @param language the language to read
     * @return the title in the given language
     */
    String getTitle(MTLanguage language);

    /**
     * @return the symbol prefix, or null when the symbol has none
     */
    String getPrefix();

    @Override
    SymbolType getType();

    SymbolVariant getVariant();

    /**
     * @param filter selects the attributes to return
     * @return the attributes accepted by the filter
     */
    List<MTAttribute> getAttributes(Predicate<MTAttribute> filter);

    /**
     * @return the models the symbol is broken down into
     */
    List<MTModelHeader> findBreakdownHeaders();
}
