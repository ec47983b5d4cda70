package se.pelrabex.mt.shell.modeling.impl;

import galvovan.RepositoryConfigurationDudemeister;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * Ranks the relation types that may be drawn between pairs of symbols.
 * <p>
 * A type is allowed between a pair when every modeling rule applying to the
 * model type accepts it. Among the allowed types, those recommended for every
 * pair by the repository configuration or by the extension defining the model
 * type are recommended, the others are not. When the configuration or the
 * extension forces its recommendations for a pair, only recommended types
 * remain.
 */
public class RelationHelper {

    private final List<EdgeType> recommended = new ArrayList<>();
    private final Set<EdgeType> nonRecommended = new LinkedHashSet<>();

    /**
     * @param edgeTypes the relation types of the model, in display order
     * @param rules the modeling rules; those not applying to the model type
     * are ignored
     * @param modelType the type of the model
     * @param pairs the source and target symbols of each relation
     */
    public RelationHelper(List<EdgeType> edgeTypes, List<ModelingRules> rules,
            ModelType modelType, List<Map.Entry<MTCompleteVertex, MTCompleteVertex>> pairs) {
        List<ModelingRules> applying = new ArrayList<>();
        if (rules != null) {
            for (ModelingRules r : rules) {
                if (r != null && r.applyTo(modelType)) {
                    applying.add(r);
                }
            }
        }
        RepositoryConfigurationDudemeister config = RepositoryConfigurationDudemeister.instance();
        ModelExtension extension = modelType == null ? null : modelType.definedBy();

        boolean forced = false;
        Set<EdgeType> recommendedForAll = null;
        for (Map.Entry<MTCompleteVertex, MTCompleteVertex> pair : pairs) {
            SymbolType from = pair.getKey().getType();
            SymbolType to = pair.getValue().getType();
            Set<EdgeType> forPair = new LinkedHashSet<>();
            if (config != null) {
                forPair.addAll(config.getRecommendedRelationsBetween(from.getID(), to.getID()));
                forced |= config.isRelationsForced();
            }
            if (extension != null) {
                forPair.addAll(extension.getEdgeRecommendations(from, to));
                forced |= extension.isEdgeRecommendationsForced(from, to);
            }
            if (recommendedForAll == null) {
                recommendedForAll = forPair;
            } else {
                recommendedForAll.retainAll(forPair);
            }
        }

        for (EdgeType type : orderedCandidates(edgeTypes, recommendedForAll)) {
            if (!isAllowed(type, modelType, applying, pairs)) {
                continue;
            }
            if (recommendedForAll != null && recommendedForAll.contains(type)) {
                recommended.add(type);
            } else if (!forced) {
                nonRecommended.add(type);
            }
        }
    }

    /**
     * @return the recommended relation types, best first
     */
    public List<EdgeType> getRecommendedRelations() {
        return recommended;
    }

    /**
     * @return the allowed relation types that are not recommended, in the
     * order of the model's relation types
     */
    public Collection<EdgeType> getNonRecommendedRelations() {
        return nonRecommended;
    }

    /**
     * @return the type to preselect: the best recommended type, else the first
     * allowed one, or null when no type is allowed
     */
    public EdgeType getDefaultRelation() {
        if (!recommended.isEmpty()) {
            return recommended.get(0);
        }
        return nonRecommended.isEmpty() ? null : nonRecommended.iterator().next();
    }

    // The recommended types in recommendation order, then the remaining
    // model types. Recommendations that are no relation type of the model
    // are left out.
    private static List<EdgeType> orderedCandidates(List<EdgeType> edgeTypes,
            Set<EdgeType> recommendations) {
        List<EdgeType> result = new ArrayList<>();
        if (recommendations != null) {
            for (EdgeType type : recommendations) {
                if (edgeTypes.contains(type)) {
                    result.add(type);
                }
            }
        }
        for (EdgeType type : edgeTypes) {
            if (!result.contains(type)) {
                result.add(type);
            }
        }
        return result;
    }

    private static boolean isAllowed(EdgeType type, ModelType modelType,
            List<ModelingRules> rules,
            List<Map.Entry<MTCompleteVertex, MTCompleteVertex>> pairs) {
        for (ModelingRules r : rules) {
            if (!r.acceptRelation(modelType, type).isOk()) {
                return false;
            }
            for (Map.Entry<MTCompleteVertex, MTCompleteVertex> pair : pairs) {
                MTCompleteVertex from = pair.getKey();
                if (!r.accept(from.getModel(), type, from, pair.getValue()).isOk()) {
                    return false;
                }
            }
        }
        return true;
    }
}
