package se.pelrabex.extensions.type;

import java.awt.Dimension;
import java.util.Locale;

/**
 * A graphical variant of a symbol type.
 */
public interface SymbolVariant {

    /**
     * @return the unique id of the variant
     */
    String getID();

    /**
     * @return the display name of the variant
     */
    String getName();

    /**
     * @param locale the locale of the name
     * @return the display name in the given locale
     */
    String getName(Locale locale);

    /**
     * @return the symbol type of this variant
     */
    SymbolType getType();

    /**
     * @return the size of new symbols of this variant
     */
    Dimension getDefaultSize();

    /**
     * @return true if the user may change the default size
     */
    boolean isDefaultSizeEditable();
}
