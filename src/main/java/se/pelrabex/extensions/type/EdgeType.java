package se.pelrabex.extensions.type;

import java.util.Locale;
import java.util.Optional;

/**
 * A type of relation between symbols, named in both directions.
 */
public interface EdgeType extends Type {

    /**
     * @return the name read from source to target
     */
    String getForwardName();

    /**
     * @param locale the locale of the name
     * @return the name read from source to target in the given locale
     */
    String getForwardName(Locale locale);

    /**
     * @return the name read from target to source
     */
    String getReverseName();

    /**
     * @param locale the locale of the name
     * @return the name read from target to source in the given locale
     */
    String getReverseName(Locale locale);

    /**
     * @param locale the locale of the name
     * @return the display name in the given locale
     */
    String getName(Locale locale);

    /**
     * @return the type of the same relation read in the other direction, or
     * null
     */
    EdgeType getReverseType();

    /**
     * @return the extension defining this type
     */
    ModelExtension definedBy();

    /**
     * @return a description of the type; none by default
     */
    default Optional<String> getDescription() {
        return Optional.empty();
    }
}
