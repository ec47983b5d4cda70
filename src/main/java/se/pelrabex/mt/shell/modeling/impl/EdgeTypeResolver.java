/*
 * Computes which edge types may connect two vertices by combining the model definition's
 * recommendations with modeling rules. An available type is accepted when a rule that applies to
 * the model's type accepts both the relation for that type and the concrete edge between the two
 * vertices. recommended keeps the recommendations that are also accepted. allowed returns either
 * that list or every accepted type, depending on whether the definition forces recommendations for
 * the two vertex types.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.rule.ModelingRules;

public class EdgeTypeResolver {

    public static List<EdgeType> recommended(
            List<EdgeType> available,
            List<ModelingRules> rules,
            MTCompleteVertex from,
            MTCompleteVertex to) {
        // retainAll keeps the recommendations' own order and drops any entry absent from the
        // accepted list.
        List<EdgeType> recommendedTypes = recommendationsOf(from, to);
        recommendedTypes.retainAll(acceptedBy(available, rules, from, to));
        return recommendedTypes;
    }

    public static List<EdgeType> allowed(
            List<EdgeType> available,
            List<ModelingRules> rules,
            MTCompleteVertex from,
            MTCompleteVertex to) {
        // Forced recommendations narrow the allowed set to the recommended one.
        if (from.getType().definedBy().isEdgeRecommendationsForced(
                from.getType(),
                to.getType())) {
            return recommended(available, rules, from, to);
        }
        return acceptedBy(available, rules, from, to);
    }

    private static List<EdgeType> recommendationsOf(
            MTCompleteVertex from, MTCompleteVertex to) {
        return new ArrayList<>(
                from.getType().definedBy().getEdgeRecommendations(
                        from.getType(), to.getType()));
    }

    /**
     * A type is appended once for each applying rule that accepts it, so with two accepting rules
     * it appears twice.
     */
    private static List<EdgeType> acceptedBy(
            List<EdgeType> available, List<ModelingRules> rules,
            MTCompleteVertex from, MTCompleteVertex to) {
        List<EdgeType> allowed = new ArrayList<>();
        MTCompleteModel model = from.getModel();
        for (EdgeType type : available) {
            for (ModelingRules rule : rules) {
                if (rule.applyTo(from.getModel().getType())) {
                    if (rule.acceptRelation(model.getType(), type).isOk()
                            && rule.accept(model, type, from, to)
                                    .isOk()) {
                        allowed.add(type);
                    }
                }
            }
        }
        return allowed;
    }
}
