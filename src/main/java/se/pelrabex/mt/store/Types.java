package se.pelrabex.mt.store;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extender.UnknownVertexDrawable;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Finds the types, drawables and routers that stored objects name by id,
 * among the services of the running framework. Types no extension defines
 * come back as unknown types.
 */
final class Types {

    private Types() {
    }

    static ModelType modelType(String id) {
        return helper().getModelType(id);
    }

    static SymbolType symbolType(String id) {
        return helper().getSymbolType(id);
    }

    static SymbolVariant variant(String typeID, String variantID) {
        return helper().getSymbolVariant(symbolType(typeID), variantID);
    }

    static EdgeType edgeType(String id) {
        return helper().getEdgeType(id);
    }

    /**
     * @param id the id of a router, or null
     * @return the router with the id, else the first router there is, or
     * null when there is none
     */
    static EdgeRouter router(String id) {
        EdgeRouter first = null;
        for (EdgeRouter router : ExtensionFramework.getServices(EdgeRouter.class)) {
            if (router.getID().equals(id)) {
                return router;
            }
            if (first == null) {
                first = router;
            }
        }
        return first;
    }

    /**
     * @return the drawable of the variant from the first factory supporting
     * it, else a drawable for unknown symbols
     */
    static Drawable drawable(SymbolVariant variant) {
        for (DrawableFactory factory : ExtensionFramework.getServices(DrawableFactory.class)) {
            if (factory.supportsSymbolVariant(variant)) {
                return factory.createDrawable(variant);
            }
        }
        return new UnknownVertexDrawable(variant.getID());
    }

    private static ExtensionsHelperImpl helper() {
        return new ExtensionsHelperImpl(ExtensionFramework.getContext());
    }
}
