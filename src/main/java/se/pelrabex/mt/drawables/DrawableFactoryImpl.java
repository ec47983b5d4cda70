package se.pelrabex.mt.drawables;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Creates the drawables of the symbol variants, relation types and model
 * types listed, by id, in the data file {@value #DATA_FILE}.
 */
class DrawableFactoryImpl implements DrawableFactory {

    static final String DATA_FILE = "drawables.properties";

    /** The data file's entries: shape, fill colour, border colour, border width. */
    private final Map<String, String[]> entries = new HashMap<>();

    /**
     * Reads the data file.
     *
     * @throws IOException if the data file cannot be read or is not valid
     */
    DrawableFactoryImpl() throws IOException {
        Properties props = new Properties();
        try (InputStream in = DrawableFactoryImpl.class.getResourceAsStream(DATA_FILE)) {
            if (in == null) {
                throw new IOException("Missing data file " + DATA_FILE);
            }
            props.load(in);
        }
        for (String id : props.stringPropertyNames()) {
            String[] entry = props.getProperty(id).trim().split("\\s*,\\s*");
            entries.put(id, entry);
            try {
                // fails on an invalid entry now rather than when it is drawn
                create(id);
            } catch (IllegalArgumentException ex) {
                throw new IOException("Invalid entry " + id + " in " + DATA_FILE, ex);
            }
        }
    }

    @Override
    public boolean supportsSymbolVariant(SymbolVariant variant) {
        return variant != null && entries.containsKey(variant.getID());
    }

    @Override
    public boolean supportsEdgeType(EdgeType type) {
        return type != null && entries.containsKey(type.getID());
    }

    @Override
    public boolean supportsModelType(ModelType type) {
        return type != null && entries.containsKey(type.getID());
    }

    @Override
    public Drawable createDrawable(SymbolVariant variant) {
        return create(variant.getID());
    }

    @Override
    public Drawable createDrawable(EdgeType type) {
        return create(type.getID());
    }

    @Override
    public Drawable createDrawable(ModelType type) {
        return create(type.getID());
    }

    private Drawable create(String id) {
        String[] entry = entries.get(id);
        if (entry == null) {
            throw new IllegalArgumentException("No drawable for " + id);
        }
        if (entry.length != 4) {
            throw new IllegalArgumentException("Expected shape, fill, border, width: " + String.join(", ", entry));
        }
        if (entry[0].equals("swimlane")) {
            return new SwimlaneDrawable(id, color(entry[1]), color(entry[2]), Float.parseFloat(entry[3]));
        }
        ShapeDrawable.Kind kind = ShapeDrawable.Kind.valueOf(entry[0].toUpperCase(Locale.ROOT));
        return new ShapeDrawable(id, kind, color(entry[1]), color(entry[2]), Float.parseFloat(entry[3]));
    }

    /**
     * @return the colour of "#RRGGBB", or null for "none"
     */
    private static Color color(String value) {
        return value.equalsIgnoreCase("none") ? null : Color.decode(value);
    }
}
