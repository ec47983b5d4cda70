/*
 * Makes the store's two kinds of colour transformer and converts them to and from text. Rgb paints
 * every colour as one fixed colour. Hsb shifts hue, saturation and brightness. toText and fromText
 * round-trip both kinds, and null stands for no transformer in either direction.
 */
package se.pelrabex.mt.store;

import java.awt.Color;
import java.util.Locale;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTHsbColorTransformer;
import se.pelrabex.extensions.store.MTRgbColorTransformer;

/**
 * The colour transformers of a local repository, and their text form as
 * stored: "rgb:" and the colour, or "hsb:" and the three shifts.
 */
final class ColorTransformers {

    private ColorTransformers() {
    }

    static MTColorTransformer rgb(Color color) {
        return new Rgb(color);
    }

    static MTColorTransformer hsb(float hue, float saturation, float brightness) {
        return new Hsb(hue, saturation, brightness);
    }

    /**
     * @return the text form of a transformer of this store, or null for none
     */
    static String toText(MTColorTransformer transformer) {
        if (transformer instanceof MTRgbColorTransformer) {
            // getRGB packs alpha into the top byte, so an opaque colour gives a negative number.
            // fromText passes hasalpha true to get that alpha back.
            return "rgb:" + ((MTRgbColorTransformer) transformer).getColor().getRGB();
        } else if (transformer instanceof MTHsbColorTransformer) {
            MTHsbColorTransformer hsb = (MTHsbColorTransformer) transformer;
            // Locale.ROOT keeps a dot as the decimal mark, so commas only ever separate the
            // values, as in "hsb:0.1,-0.2,0.0".
            return String.format(Locale.ROOT, "hsb:%s,%s,%s", hsb.getHue(), hsb.getSaturation(), hsb.getBrightness());
        }
        return null;
    }

    /**
     * @return the transformer of a text form, or null for none
     */
    static MTColorTransformer fromText(String text) {
        if (text == null) {
            return null;
        } else if (text.startsWith("rgb:")) {
            return rgb(new Color(Integer.parseInt(text.substring(4)), true));
        }
        // Any text not starting with "rgb:" is read as hsb, skipping a four-character prefix.
        // Fewer than three comma-separated values throws ArrayIndexOutOfBoundsException.
        String[] shifts = text.substring(4).split(",");
        return hsb(Float.parseFloat(shifts[0]), Float.parseFloat(shifts[1]), Float.parseFloat(shifts[2]));
    }

    /**
     * Replaces every colour with one colour.
     */
    private static class Rgb implements MTRgbColorTransformer {

        private final Color color;

        Rgb(Color color) {
            this.color = color;
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public Color getBaseColor() {
            return color;
        }

        @Override
        public Color transformColor(Color paint) {
            // The input colour is ignored, including its alpha.
            return color;
        }

        @Override
        public Type getType() {
            return Type.SOLID_COLOR;
        }
    }

    /**
     * Shifts the hue, saturation and brightness of colours.
     */
    private static class Hsb implements MTHsbColorTransformer {

        private final float hue;
        private final float saturation;
        private final float brightness;

        Hsb(float hue, float saturation, float brightness) {
            this.hue = hue;
            this.saturation = saturation;
            this.brightness = brightness;
        }

        @Override
        public float getHue() {
            return hue;
        }

        @Override
        public float getSaturation() {
            return saturation;
        }

        @Override
        public float getBrightness() {
            return brightness;
        }

        /**
         * @return the shift applied to a middle grey
         */
        @Override
        public Color getBaseColor() {
            // Gray has zero saturation, so a hue shift shows in this base colour only when the
            // saturation shift is positive.
            return transformColor(Color.GRAY);
        }

        @Override
        public Color transformColor(Color paint) {
            float[] hsb = Color.RGBtoHSB(paint.getRed(), paint.getGreen(), paint.getBlue(), null);
            // Hue wraps around through the floor below: 0.9 + 0.3 = 1.2 becomes 0.2, and 0.1 - 0.2
            // = -0.1 becomes 0.9. Saturation and brightness are clamped to [0, 1] instead.
            float h = hsb[0] + hue;
            float s = Math.max(0f, Math.min(1f, hsb[1] + saturation));
            float b = Math.max(0f, Math.min(1f, hsb[2] + brightness));
            Color shifted = Color.getHSBColor(h - (float) Math.floor(h), s, b);
            // getHSBColor always returns an opaque colour, so the input's alpha is copied back on.
            return new Color(shifted.getRed(), shifted.getGreen(), shifted.getBlue(), paint.getAlpha());
        }

        @Override
        public Type getType() {
            return Type.HSB_SHIFT;
        }
    }
}
