package se.pelrabex.extensions.store;

import java.awt.Color;

/**
 * Transforms a base colour into the colour used when drawing.
 */
public interface MTColorTransformer {

    /**
     * The kind of transformation.
     */
    enum Type {
        /** Every colour is replaced with one solid colour. */
        SOLID_COLOR,
        /** Colours are shifted in hue, saturation and brightness. */
        HSB_SHIFT
    }

    /**
     * @return the colour the transformer produces from the default colour
     */
    Color getBaseColor();

    /**
     * @param color the colour to transform
     * @return the transformed colour
     */
    Color transformColor(Color color);

    Type getType();
}
