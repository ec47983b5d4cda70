package se.pelrabex.extensions.type.rule;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Service deciding which symbols and relations a model of a type may hold.
 */
public interface ModelingRules {

    /**
     * The outcome of a rule check.
     */
    class Result {

        private final boolean ok;

        /**
         * @param ok true if the checked action is allowed
         */
        public Result(boolean ok) {
            this.ok = ok;
        }

        /**
         * @return true if the checked action is allowed
         */
        public boolean isOk() {
            return ok;
        }
    }

    /**
     * @param type a model type
     * @return true if these rules apply to models of the type
     */
    boolean applyTo(ModelType type);

    /**
     * @param modelType a model type
     * @param symbolType a symbol type
     * @return whether models of the type may hold symbols of the symbol type
     */
    Result acceptSymbol(ModelType modelType, SymbolType symbolType);

    /**
     * @param modelType a model type
     * @param edgeType a relation type
     * @return whether models of the type may hold relations of the relation
     * type
     */
    Result acceptRelation(ModelType modelType, EdgeType edgeType);

    /**
     * @param model a model
     * @param edgeType a relation type
     * @param from the source symbol
     * @param to the target symbol
     * @return whether a relation of the type may be drawn between the symbols
     * in the model
     */
    Result accept(MTCompleteModel model, EdgeType edgeType, MTCompleteVertex from, MTCompleteVertex to);
}
