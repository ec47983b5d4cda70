package se.pelrabex.extensions.type.rule;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.ModelType;

/**
 * Service adapting the modeling behaviour to a modeling method: drawing
 * guidance, placement of pasted and new symbols. Several look and feels may
 * apply to a model type; the one with the highest priority that has an
 * answer wins (see {@link #findPrio}).
 */
public interface ModelingLookAndFeel {

    /**
     * Asks the look and feels applying to a model type for a value, in order
     * of falling priority, and returns the first answer that is not null.
     * Look and feels of equal priority are asked in list order.
     *
     * @param lafs the look and feels
     * @param type the model type
     * @param getter asks one look and feel for the value
     * @return the value of the highest priority look and feel that has one,
     * or empty
     */
    static <R> Optional<R> findPrio(List<ModelingLookAndFeel> lafs, ModelType type,
            Function<ModelingLookAndFeel, R> getter) {
        if (lafs == null || lafs.isEmpty()) {
            return Optional.empty();
        }
        List<ModelingLookAndFeel> applying = new ArrayList<>();
        for (ModelingLookAndFeel laf : lafs) {
            if (laf != null && laf.getPriority(type) >= 0) {
                applying.add(laf);
            }
        }
        applying.sort(Comparator.comparingInt((ModelingLookAndFeel laf) -> laf.getPriority(type)).reversed());
        return applying.stream().map(getter).filter(Objects::nonNull).findFirst();
    }

    /**
     * @param type a model type
     * @return the priority of this look and feel for models of the type,
     * higher wins; a negative value if it does not apply to the type
     */
    int getPriority(ModelType type);

    /**
     * @param model a model
     * @return the drawing guidance for the model, or null
     */
    MethodSupport getMethodSupport(MTCompleteModel model);

    /**
     * @param sourceModel the model the symbol was copied from
     * @param vertex the pasted symbol
     * @return the bounds of the pasted symbol, or null to keep them
     */
    Rectangle getPasteBounds(MTCompleteModel sourceModel, MTCompleteVertex vertex);

    /**
     * @param vertex a symbol that has just been placed in its model
     * @return an action run after placing the symbol, or null
     */
    Runnable getPlaceAction(MTCompleteVertex vertex);
}
