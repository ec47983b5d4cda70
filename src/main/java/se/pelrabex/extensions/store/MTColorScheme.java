package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The colours and strokes a repository uses to draw symbol variants and edge
 * types.
 */
public interface MTColorScheme {

    /**
     * @param variant the symbol variant
     * @return the fill transformer of the variant, or null for the default
     */
    MTColorTransformer getTransformer(SymbolVariant variant);

    void setTransformer(SymbolVariant variant, MTColorTransformer transformer);

    /**
     * @param variant the symbol variant
     * @return the transformer for label colours of the variant
     */
    MTColorTransformer getLabelTransformer(SymbolVariant variant);

    /**
     * @param edgeType the edge type
     * @return the transformer for label colours of the edge type
     */
    MTColorTransformer getLabelTransformer(EdgeType edgeType);

    Color getBorderColor(SymbolVariant variant);

    void setBorderColor(SymbolVariant variant, Color color);

    BasicStroke getBorderStroke(SymbolVariant variant);

    void setBorderStroke(SymbolVariant variant, BasicStroke stroke);

    Color getStrokeColor(EdgeType edgeType);

    void setStrokeColor(EdgeType edgeType, Color color);

    BasicStroke getStroke(EdgeType edgeType);

    void setStroke(EdgeType edgeType, BasicStroke stroke);
}
