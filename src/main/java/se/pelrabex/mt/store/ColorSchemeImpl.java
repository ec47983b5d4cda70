/*
 * Keeps colour overrides in five maps: transformers, border colours and border strokes keyed by
 * symbol variant id, and stroke colours and strokes keyed by edge type id. Getters return null for
 * anything the scheme does not set. fromText and toText convert to and from properties text whose
 * keys are a prefix, a dot and the id. Label transformers do not depend on the scheme and are
 * always black.
 */
package se.pelrabex.mt.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The colour scheme of a local repository, kept as properties text. A
 * variant or edge type that the scheme sets nothing for is drawn in its
 * drawable's own colours and strokes.
 */
class ColorSchemeImpl implements MTColorScheme {

    /**
     * A single shared instance serves every variant and edge type.
     */
    private static final MTColorTransformer LABELS = ColorTransformers.rgb(Color.BLACK);

    private final Map<String, MTColorTransformer> transformers = new HashMap<>();
    private final Map<String, Color> borderColors = new HashMap<>();
    private final Map<String, BasicStroke> borderStrokes = new HashMap<>();
    private final Map<String, Color> strokeColors = new HashMap<>();
    private final Map<String, BasicStroke> strokes = new HashMap<>();

    @Override
    public MTColorTransformer getTransformer(SymbolVariant variant) {
        // Returns null when the scheme has no transformer for the variant.
        return transformers.get(variant.getID());
    }

    @Override
    public void setTransformer(SymbolVariant variant, MTColorTransformer transformer) {
        transformers.put(variant.getID(), transformer);
    }

    /**
     * @return black: labels are drawn in black unless the user colours them
     */
    @Override
    public MTColorTransformer getLabelTransformer(SymbolVariant variant) {
        return LABELS;
    }

    @Override
    public MTColorTransformer getLabelTransformer(EdgeType edgeType) {
        return LABELS;
    }

    @Override
    public Color getBorderColor(SymbolVariant variant) {
        return borderColors.get(variant.getID());
    }

    @Override
    public void setBorderColor(SymbolVariant variant, Color color) {
        borderColors.put(variant.getID(), color);
    }

    @Override
    public BasicStroke getBorderStroke(SymbolVariant variant) {
        return borderStrokes.get(variant.getID());
    }

    @Override
    public void setBorderStroke(SymbolVariant variant, BasicStroke stroke) {
        borderStrokes.put(variant.getID(), stroke);
    }

    @Override
    public Color getStrokeColor(EdgeType edgeType) {
        return strokeColors.get(edgeType.getID());
    }

    @Override
    public void setStrokeColor(EdgeType edgeType, Color color) {
        strokeColors.put(edgeType.getID(), color);
    }

    @Override
    public BasicStroke getStroke(EdgeType edgeType) {
        return strokes.get(edgeType.getID());
    }

    @Override
    public void setStroke(EdgeType edgeType, BasicStroke stroke) {
        strokes.put(edgeType.getID(), stroke);
    }

    /**
     * @return the scheme of a text made by {@link #toText()}, or an empty
     * scheme for null
     */
    static ColorSchemeImpl fromText(String text) {
        ColorSchemeImpl scheme = new ColorSchemeImpl();
        // A null text gives empty properties, so the scheme comes back with every map empty.
        Properties p = Rows.fromText(text);
        for (String key : p.stringPropertyNames()) {
            // The id is everything after the first dot, so "borderWidth.task" gives "task", and
            // any later dots stay in the id. A key with no dot matches none of the prefixes below
            // and is skipped.
            String id = key.substring(key.indexOf('.') + 1);
            // The prefixes cannot overlap. "border." needs a dot straight after "border", so
            // "borderWidth.x" falls through to its own branch.
            if (key.startsWith("transformer.")) {
                scheme.transformers.put(id, ColorTransformers.fromText(p.getProperty(key)));
            } else if (key.startsWith("border.")) {
                scheme.borderColors.put(id, Rows.color(p, key));
            } else if (key.startsWith("borderWidth.")) {
                // Only the width is stored, so the stroke is rebuilt with BasicStroke's defaults
                // for cap, join and dash.
                scheme.borderStrokes.put(id, new BasicStroke(Float.parseFloat(p.getProperty(key))));
            } else if (key.startsWith("stroke.")) {
                scheme.strokeColors.put(id, Rows.color(p, key));
            } else if (key.startsWith("strokeWidth.")) {
                scheme.strokes.put(id, new BasicStroke(Float.parseFloat(p.getProperty(key))));
            }
        }
        return scheme;
    }

    String toText() {
        Properties p = new Properties();
        // ColorTransformers.toText gives null for any transformer not made by this store.
        transformers.forEach((id, transformer) -> Rows.put(p, "transformer." + id,
                ColorTransformers.toText(transformer)));
        borderColors.forEach((id, color) -> Rows.put(p, "border." + id, color));
        // Only the line width is written, matching what fromText can rebuild.
        borderStrokes.forEach((id, stroke) -> Rows.put(p, "borderWidth." + id,
                stroke == null ? null : stroke.getLineWidth()));
        strokeColors.forEach((id, color) -> Rows.put(p, "stroke." + id, color));
        strokes.forEach((id, stroke) -> Rows.put(p, "strokeWidth." + id, stroke == null ? null : stroke.getLineWidth()));
        return Rows.toText(p);
    }
}
