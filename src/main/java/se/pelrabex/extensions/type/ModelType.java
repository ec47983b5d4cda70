package se.pelrabex.extensions.type;

import java.util.Locale;

/**
 * A type of model.
 */
public interface ModelType extends Type {

    /**
     * @return the extension defining this type
     */
    ModelExtension definedBy();

    /**
     * @return the family this type belongs to
     */
    ModelFamily getFamily();

    /**
     * @param locale the locale of the name
     * @return the display name in the given locale
     */
    String getName(Locale locale);
}
