/*
 * Static helpers that run JDBC statements with positional values and encode appearance as
 * java.util.Properties text. Statement values bind in order to the parameters. Each appearance
 * value goes in through put and comes back through its typed reader: rectangles as
 * x,y,width,height, colours as one signed ARGB integer, fonts as family-STYLE-size for
 * Font.decode, and point lists as x,y pairs joined by semicolons.
 */
package se.pelrabex.mt.store;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Reads and writes the rows of models, symbols, vertices and edges: the
 * statements, and the appearance of vertices and edges, which is kept as
 * properties text.
 */
final class Rows {

    private Rows() {
    }

    /**
     * Runs an insert.
     *
     * @return the generated id
     */
    static long insert(Connection c, String sql, Object... values) throws SQLException {
        // Generated keys are requested so the new row's id can be returned; only the first column
        // of the first key row is read.
        try (PreparedStatement statement = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            set(statement, values);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    static int update(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = c.prepareStatement(sql)) {
            set(statement, values);
            // Returns the count of changed rows, which is zero when the where clause matched none.
            return statement.executeUpdate();
        }
    }

    /**
     * @return the values of the first column of each row
     */
    static List<Long> ids(Connection c, String sql, Object... values) throws SQLException {
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement statement = c.prepareStatement(sql)) {
            set(statement, values);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    ids.add(result.getLong(1));
                }
            }
        }
        // A query with no rows yields an empty list.
        return ids;
    }

    static String toText(Properties properties) {
        StringWriter out = new StringWriter();
        try {
            // Properties.store writes a date comment line first, so the same properties stored
            // twice can differ in text.
            properties.store(out, null);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out.toString();
    }

    static Properties fromText(String text) {
        Properties properties = new Properties();
        // Null text gives empty properties.
        if (text != null) {
            try {
                properties.load(new StringReader(text));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return properties;
    }

    static void put(Properties p, String key, Object value) {
        if (value instanceof Rectangle) {
            Rectangle r = (Rectangle) value;
            // For example, a Rectangle(10, 20, 30, 40) is stored as 10,20,30,40.
            p.setProperty(key, r.x + "," + r.y + "," + r.width + "," + r.height);
        } else if (value instanceof Color) {
            // getRGB keeps the alpha, and color reads it back with alpha on, so opaque red is
            // stored as -65536 and comes back unchanged.
            p.setProperty(key, Integer.toString(((Color) value).getRGB()));
        } else if (value instanceof Font) {
            Font f = (Font) value;
            // A bold 12 point Dialog font becomes Dialog-BOLD-12, the name-style-size form that
            // Font.decode parses.
            p.setProperty(key, f.getFamily() + "-" + styleName(f.getStyle()) + "-" + f.getSize());
        } else if (value != null) {
            // Null stores nothing and leaves any earlier value of the key; other values, such as
            // booleans read back by flag, are stored with toString.
            p.setProperty(key, value.toString());
        }
    }

    static Rectangle rectangle(Properties p, String key) {
        String value = p.getProperty(key);
        if (value == null) {
            return null;
        }
        // Text with fewer than four parts, or with a part that is not a number, throws rather than
        // returning null.
        String[] v = value.split(",");
        return new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]),
                Integer.parseInt(v[3]));
    }

    /**
     * Reads the label bounds of each language into the map, by language id.
     */
    static void readLabels(Properties p, List<MTLanguage> languages, Map<Long, Rectangle> labels) {
        for (MTLanguage language : languages) {
            // Keys are label. followed by the language id; languages without stored bounds leave
            // their map entries untouched.
            Rectangle label = rectangle(p, "label." + language.getID());
            if (label != null) {
                labels.put(language.getID(), label);
            }
        }
    }

    static void putLabels(Properties p, Map<Long, Rectangle> labels) {
        for (Map.Entry<Long, Rectangle> label : labels.entrySet()) {
            // A null rectangle is skipped by put, so it is not written.
            put(p, "label." + label.getKey(), label.getValue());
        }
    }

    static Color color(Properties p, String key) {
        String value = p.getProperty(key);
        return value == null ? null : new Color(Integer.parseInt(value), true);
    }

    static Font font(Properties p, String key) {
        String value = p.getProperty(key);
        return value == null ? null : Font.decode(value);
    }

    static boolean flag(Properties p, String key, boolean def) {
        String value = p.getProperty(key);
        // Any text other than true, in any case, reads as false; only a missing key gives the
        // default.
        return value == null ? def : Boolean.parseBoolean(value);
    }

    static String points(List<Point> points) {
        StringBuilder text = new StringBuilder();
        for (Point point : points) {
            // Semicolons go only between points, so an empty list gives empty text, which
            // points(String) reads back as an empty list.
            if (text.length() > 0) {
                text.append(';');
            }
            text.append(point.x).append(',').append(point.y);
        }
        return text.toString();
    }

    static List<Point> points(String text) {
        List<Point> points = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            for (String point : text.split(";")) {
                String[] xy = point.split(",");
                points.add(new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])));
            }
        }
        return points;
    }

    private static String styleName(int style) {
        // These names match what Font.decode reads back; any other style value falls through to
        // PLAIN.
        switch (style) {
            case Font.BOLD:
                return "BOLD";
            case Font.ITALIC:
                return "ITALIC";
            case Font.BOLD | Font.ITALIC:
                return "BOLDITALIC";
            default:
                return "PLAIN";
        }
    }

    private static void set(PreparedStatement statement, Object[] values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            // JDBC parameter indexes start at one, so the first value binds to parameter one.
            statement.setObject(i + 1, values[i]);
        }
    }
}
