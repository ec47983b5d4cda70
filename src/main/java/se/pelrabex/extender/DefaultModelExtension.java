/*
 * Provides a single ModelExtension instance with no families, model types, symbol types, edge
 * types or edge recommendations, reachable only through getDefaultModelExtension because the
 * constructor is private. Each collection getter builds a new empty ArrayList, so a caller that
 * modifies a result does not change what later calls return.
 */
package se.pelrabex.extender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Empty functionality model extension instance that is used
 * when no extensions or the given extension is not available
 */
final class DefaultModelExtension implements ModelExtension
{
    /**
     * getUUID parses this fixed string on every call, so the extension's identity is the same each
     * time.
     */
    private final String UNIQUE_ID = "9a0b56a0-c435-11e0-962b-0800200c9a66";
    /**
     * Created when the class initialises and returned by every getDefaultModelExtension call.
     */
    private static final ModelExtension DEFAULT = new DefaultModelExtension();

    public static ModelExtension getDefaultModelExtension() {
        return DEFAULT;
    }

    private DefaultModelExtension() {
    }

    @Override
    public UUID getUUID() {
        return UUID.fromString(UNIQUE_ID);
    }

    public String getName() {
        return "Unspecified fallback extension";
    }

    /**
     * The locale is ignored, so every locale gets the same fixed name.
     */
    public String getName(final Locale locale) {
        return this.getName();
    }

    public Collection<? extends ModelFamily> getFamilies() {
        return new ArrayList<>();
    }

    @Override
    public Collection<? extends ModelType> getModelTypes() {
        return new ArrayList<>();
    }

    @Override
    public Collection<? extends SymbolType> getSymbolTypes() {
        return new ArrayList<>();
    }

    @Override
    public Collection<? extends EdgeType> getEdgeTypes() {
        return new ArrayList<>();
    }

    @Override
    public List<? extends EdgeType> getEdgeRecommendations(final SymbolType from, final SymbolType to) {
        return new ArrayList<>();
    }

    @Override
    public boolean isEdgeRecommendationsForced(final SymbolType from, final SymbolType to) {
        // Neither argument is read, so this returns true for any pair, including nulls.
        return true;
    }

}
