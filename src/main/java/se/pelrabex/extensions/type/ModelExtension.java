package se.pelrabex.extensions.type;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Service defining model, symbol and relation types.
 */
public interface ModelExtension {

    /**
     * @return the unique id of the extension
     */
    UUID getUUID();

    /**
     * @return the display name of the extension
     */
    String getName();

    /**
     * @param locale the locale of the name
     * @return the display name in the given locale
     */
    String getName(Locale locale);

    /**
     * @return the model families of the extension
     */
    Collection<? extends ModelFamily> getFamilies();

    /**
     * @return the model types of the extension
     */
    Collection<? extends ModelType> getModelTypes();

    /**
     * @return the symbol types of the extension
     */
    Collection<? extends SymbolType> getSymbolTypes();

    /**
     * @return the relation types of the extension
     */
    Collection<? extends EdgeType> getEdgeTypes();

    /**
     * @param from the source symbol type
     * @param to the target symbol type
     * @return the relation types recommended between symbols of the given
     * types, best first
     */
    List<? extends EdgeType> getEdgeRecommendations(SymbolType from, SymbolType to);

    /**
     * @param from the source symbol type
     * @param to the target symbol type
     * @return true if only the recommended relation types may be used between
     * symbols of the given types
     */
    boolean isEdgeRecommendationsForced(SymbolType from, SymbolType to);
}
