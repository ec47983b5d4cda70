package se.pelrabex.extensions.store;

import java.awt.Color;

/**
 * A colour transformer that replaces colours with one picked colour.
 */
public interface MTRgbColorTransformer extends MTColorTransformer {

    /**
     * @return the picked colour
     */
    Color getColor();
}
