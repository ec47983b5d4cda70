package se.pelrabex.extensions.store;

/**
 * A colour transformer that shifts hue, saturation and brightness. Each shift
 * is in the range -1 to 1.
 */
public interface MTHsbColorTransformer extends MTColorTransformer {

    float getHue();

    float getSaturation();

    float getBrightness();
}
