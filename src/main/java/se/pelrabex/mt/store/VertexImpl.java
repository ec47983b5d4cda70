/*
 * Keeps one vertex either made new, with a random UUID and id zero, or read from a query row laid
 * out as COLUMNS. The flags, label font, colours, border width, transformer, image and
 * per-language label bounds travel as one properties text, decoded in the row constructor and
 * encoded in save under the same keys through Rows. save first stores the symbol and model when
 * needed so their ids exist for the vertex row, then updates or inserts that row. Label bounds are
 * held per language id and shifted by setBounds, with a computed default for languages that have
 * none.
 */
package se.pelrabex.mt.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol placed in a model of a local repository, as stored in its
 * {@code vertex} row: its bounds and z-order in columns, its label layout and
 * appearance as properties text. It is stored when first saved.
 */
class VertexImpl implements MTCompleteVertex {

    /**
     * The row constructor reads these nine columns by offset from its first column in exactly this
     * order, so a change here needs the same change there; the v alias lets joined queries select
     * them.
     */
    static final String COLUMNS = "v.id, v.uuid, v.layer, v.x, v.y, v.width, v.height, v.z_order, v.appearance";

    /** Vertices narrower than this have their label below them. */
    private static final int LABEL_INSIDE_WIDTH = 60;
    /**
     * A label placed below measures 100 by 30 and is centred under the vertex; an inside label is
     * shrunk by LABEL_INSET on each side.
     */
    private static final int LABEL_BELOW_WIDTH = 100;
    private static final int LABEL_BELOW_HEIGHT = 30;
    private static final int LABEL_INSET = 4;
    /**
     * Used only for new vertices; stored ones take the font from their properties text.
     */
    private static final Font DEFAULT_LABEL_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);

    private final ModelImpl model;
    private final SymbolImpl symbol;
    private final String uuid;
    /**
     * Zero until the row is inserted; queueRemove sets it back to zero.
     */
    private long id;
    private LayerImpl layer = LayerImpl.DEFAULT;
    private Rectangle bounds;
    private int zOrder;
    private boolean frozen;
    private boolean holder;
    private boolean centerLabel;
    private boolean labelVisible = true;
    private boolean lockedProportions;
    private float sizeRatio = 1f;
    /**
     * Label rectangles by language id, in the same coordinates as bounds, which is why setBounds
     * and copyAttributes move them along with the vertex.
     */
    private final Map<Long, Rectangle> labelBounds = new HashMap<>();
    private Font labelFont;
    private Color labelColor;
    private Color borderColor;
    private BasicStroke borderStroke;
    private MTColorTransformer colorTransformer;
    private URL image;
    /**
     * Filled by getCachedImage and cleared by setImage.
     */
    private BufferedImage cachedImage;
    /**
     * Cached until the symbol's variant id no longer matches the drawable's id.
     */
    private Drawable drawable;

    VertexImpl(ModelImpl model, SymbolImpl symbol, Rectangle bounds, int zOrder) {
        this.model = model;
        this.symbol = symbol;
        // Every new vertex, copies included, gets its own UUID, on which equals and hashCode rest.
        this.uuid = UUID.randomUUID().toString();
        // The bounds are copied, so later changes to the caller's rectangle don't move the vertex.
        this.bounds = new Rectangle(bounds);
        this.zOrder = zOrder;
        this.labelFont = DEFAULT_LABEL_FONT;
    }

    /**
     * A stored vertex, read from a row holding {@link #COLUMNS} from column
     * {@code first} on.
     */
    VertexImpl(ModelImpl model, SymbolImpl symbol, ResultSet row, int first) throws SQLException {
        this.model = model;
        this.symbol = symbol;
        this.id = row.getLong(first);
        this.uuid = row.getString(first + 1);
        // The layer is rebuilt from the UUID stored in the row.
        this.layer = new LayerImpl(row.getString(first + 2));
        this.bounds = new Rectangle(row.getInt(first + 3), row.getInt(first + 4), row.getInt(first + 5),
                row.getInt(first + 6));
        this.zOrder = row.getInt(first + 7);
        Properties p = Rows.fromText(row.getString(first + 8));
        frozen = Rows.flag(p, "frozen", false);
        holder = Rows.flag(p, "holder", false);
        centerLabel = Rows.flag(p, "centerLabel", false);
        labelVisible = Rows.flag(p, "labelVisible", true);
        lockedProportions = Rows.flag(p, "lockedProportions", false);
        // A missing ratio reads as 1; text that is no number makes parseFloat throw
        // NumberFormatException.
        sizeRatio = Float.parseFloat(p.getProperty("sizeRatio", "1"));
        labelFont = Rows.font(p, "labelFont");
        labelColor = Rows.color(p, "labelColor");
        borderColor = Rows.color(p, "borderColor");
        // Without a stored width the stroke stays null.
        if (p.getProperty("borderWidth") != null) {
            borderStroke = new BasicStroke(Float.parseFloat(p.getProperty("borderWidth")));
        }
        colorTransformer = ColorTransformers.fromText(p.getProperty("transformer"));
        try {
            // A malformed URL is logged and the image left null, so the rest of the vertex still
            // loads.
            image = p.getProperty("image") == null ? null : new URL(p.getProperty("image"));
        } catch (MalformedURLException ex) {
            Logger.getLogger(VertexImpl.class.getName()).log(Level.WARNING, "Unreadable image of a vertex", ex);
        }
        // Only labels of the connection's languages are read into labelBounds.
        Rows.readLabels(p, model.getRepositoryConnection().getLanguages(), labelBounds);
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public long getSymbolID() {
        return symbol.getID();
    }

    @Override
    public SymbolImpl getSymbol() {
        return symbol;
    }

    @Override
    public MTCompleteModel getModel() {
        return model;
    }

    @Override
    public SymbolType getType() {
        return symbol.getType();
    }

    @Override
    public SymbolVariant getVariant() {
        return symbol.getVariant();
    }

    /**
     * @return the drawable of the symbol's current variant
     */
    @Override
    public Drawable getDrawable() {
        // Rebuilt when the symbol's variant changed since the last call; Types.drawable supplies a
        // drawable for unknown symbols when no factory supports the variant.
        if (drawable == null || !drawable.getId().equals(getVariant().getID())) {
            drawable = Types.drawable(getVariant());
        }
        return drawable;
    }

    @Override
    public MTCompleteLayer getLayer() {
        return layer;
    }

    void setLayer(LayerImpl layer) {
        this.layer = layer;
    }

    @Override
    public Collection<MTCompleteEdge> getInEdges() {
        // A fresh list each call, so callers cannot change what the model holds.
        return new java.util.ArrayList<>(model.edgesOf(this, true));
    }

    @Override
    public Collection<MTCompleteEdge> getOutEdges() {
        return new java.util.ArrayList<>(model.edgesOf(this, false));
    }

    @Override
    public Rectangle getBounds() {
        // A copy, so the caller cannot move the vertex without setBounds.
        return new Rectangle(bounds);
    }

    @Override
    public void setBounds(Rectangle bounds) {
        setBounds(bounds, true);
    }

    /**
     * Labels inside the vertex keep their place in it; labels beside it move
     * along with the nearest side.
     */
    @Override
    public void setBounds(Rectangle newBounds, boolean adjust) {
        // Example: old (0,0,100,50), new (10,20,100,80), so dx is 60 minus 50, 10. A label at y 50
        // or lower follows the bottom edge with dy 100 minus 50, 50; one inside the old bounds,
        // when the size changed, follows the centre with dy 60 minus 25, 35; any other follows the
        // top with dy 20.
        Rectangle old = bounds;
        bounds = new Rectangle(newBounds);
        // Without adjusting, the labels keep their place while the vertex moves.
        if (!adjust) {
            return;
        }
        for (Rectangle label : labelBounds.values()) {
            int dx = (int) Math.round(bounds.getCenterX() - old.getCenterX());
            int dy;
            if (label.y >= old.y + old.height) {
                dy = bounds.y + bounds.height - old.y - old.height;
            } else if (old.contains(label) && (old.width != bounds.width || old.height != bounds.height)) {
                dy = (int) Math.round(bounds.getCenterY() - old.getCenterY());
            } else {
                dy = bounds.y - old.y;
            }
            label.translate(dx, dy);
        }
    }

    @Override
    public void setSize(Dimension size) {
        // The location stays and the labels are adjusted as in setBounds.
        setBounds(new Rectangle(bounds.getLocation(), size));
    }

    @Override
    public float getSizeRatio() {
        return sizeRatio;
    }

    @Override
    public void setSizeRatio(float ratio) {
        this.sizeRatio = ratio;
    }

    @Override
    public boolean isLockedProportions() {
        return lockedProportions;
    }

    @Override
    public void setLockedProportions(boolean locked) {
        this.lockedProportions = locked;
        if (locked) {
            // Example: 80 wide and 40 high gives 0.5; a zero width counts as 1 so the division
            // never fails.
            sizeRatio = bounds.height / (float) Math.max(1, bounds.width);
        }
    }

    @Override
    public int getZOrder() {
        return zOrder;
    }

    @Override
    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    @Override
    public boolean isFrozen() {
        return frozen;
    }

    @Override
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    @Override
    public boolean isHolder() {
        return holder;
    }

    @Override
    public void setHolder(boolean holder) {
        this.holder = holder;
    }

    /**
     * @return true if the model of the vertex is a breakdown of its symbol
     */
    @Override
    public boolean isBreakdownSymbol() {
        // Asks the repository on every call.
        return Breakdowns.modelUUIDs(model.getRepositoryConnection(), symbol.getUUID()).contains(model.getUUID());
    }

    @Override
    public boolean isCenterLabel() {
        return centerLabel;
    }

    @Override
    public void setCenterLabel(boolean center) {
        this.centerLabel = center;
    }

    @Override
    public Rectangle getLabelBounds() {
        return getLabelBounds(model.getRepositoryConnection().getCurrentLanguage());
    }

    @Override
    public Rectangle getLabelBounds(MTLanguage language) {
        Rectangle label = language == null ? null : labelBounds.get(language.getID());
        // A null language or one without stored bounds gets the default from the current bounds;
        // stored bounds are returned as a copy.
        return label == null ? defaultLabelBounds() : new Rectangle(label);
    }

    @Override
    public void setLabelBounds(Rectangle bounds) {
        setLabelBounds(model.getRepositoryConnection().getCurrentLanguage(), bounds);
    }

    @Override
    public void setLabelBounds(MTLanguage language, Rectangle bounds) {
        // Bounds for a null language are dropped.
        if (language != null) {
            labelBounds.put(language.getID(), new Rectangle(bounds));
        }
    }

    @Override
    public void setDefaultLabelBounds(MTLanguage language) {
        setLabelBounds(language, defaultLabelBounds());
    }

    /**
     * @return the label inside the vertex when it is centred or wide enough
     * to hold it, else below it
     */
    private Rectangle defaultLabelBounds() {
        // Example: at (0,0) a 100 by 50 vertex gets the inside label (4,4,92,42), while a 40 by 40
        // one gets (-30,40,100,30) below it.
        if (centerLabel || bounds.width >= LABEL_INSIDE_WIDTH) {
            Rectangle inside = new Rectangle(bounds);
            inside.grow(-LABEL_INSET, -LABEL_INSET);
            return inside;
        }
        return new Rectangle((int) bounds.getCenterX() - LABEL_BELOW_WIDTH / 2, bounds.y + bounds.height,
                LABEL_BELOW_WIDTH, LABEL_BELOW_HEIGHT);
    }

    @Override
    public Font getLabelFont() {
        return labelFont;
    }

    @Override
    public void setLabelFont(Font font) {
        this.labelFont = font;
    }

    @Override
    public Color getLabelColor() {
        return labelColor;
    }

    @Override
    public void setLabelColor(Color color) {
        this.labelColor = color;
    }

    @Override
    public boolean isLabelVisible() {
        return labelVisible;
    }

    @Override
    public void setLabelVisible(boolean visible) {
        this.labelVisible = visible;
    }

    @Override
    public boolean isManualLabelColor() {
        // Any set label colour counts as manual; null means none was chosen.
        return labelColor != null;
    }

    @Override
    public Color getBorderColor() {
        return borderColor;
    }

    @Override
    public BasicStroke getBorderStroke() {
        return borderStroke;
    }

    @Override
    public void setBorder(BasicStroke stroke, Color color) {
        this.borderStroke = stroke;
        this.borderColor = color;
    }

    @Override
    public MTColorTransformer getColorTransformer() {
        return colorTransformer;
    }

    @Override
    public void setColorTransformer(MTColorTransformer transformer) {
        this.colorTransformer = transformer;
    }

    @Override
    public URL getImage() {
        return image;
    }

    @Override
    public void setImage(URL image) {
        this.image = image;
        // Clearing the cache makes the next getCachedImage read the new URL.
        this.cachedImage = null;
    }

    /**
     * @return the image drawn in the symbol, or null when it has none
     */
    @Override
    public BufferedImage getCachedImage(boolean refresh) {
        // Reads on first use or on refresh; a failed read is logged and the previous image, if
        // any, is kept.
        if (image != null && (cachedImage == null || refresh)) {
            try {
                cachedImage = ImageIO.read(image);
            } catch (IOException ex) {
                Logger.getLogger(VertexImpl.class.getName()).log(Level.WARNING, "Could not read " + image, ex);
            }
        }
        return image == null ? null : cachedImage;
    }

    @Override
    public void setOwningSymbol() {
        setOwningSymbol(true);
    }

    @Override
    public boolean isOwningSymbol() {
        // The vertex owns its symbol when the symbol's home model is this vertex's model.
        return symbol.isHomeModel(model.getUUID());
    }

    @Override
    public void setOwningSymbol(boolean owning) {
        if (owning) {
            symbol.setHomeModel(model.getUUID());
        } else if (isOwningSymbol()) {
            symbol.setHomeModel(null);
        }
    }

    @Override
    public void copyAttributes(MTCompleteVertex source) {
        // Only this class is accepted; another implementation makes the cast throw
        // ClassCastException.
        VertexImpl from = (VertexImpl) source;
        // Size and appearance are copied but not the location, z-order, layer, frozen or holder
        // flags.
        bounds.setSize(from.bounds.getSize());
        centerLabel = from.centerLabel;
        labelVisible = from.labelVisible;
        lockedProportions = from.lockedProportions;
        sizeRatio = from.sizeRatio;
        labelFont = from.labelFont;
        labelColor = from.labelColor;
        borderColor = from.borderColor;
        borderStroke = from.borderStroke;
        colorTransformer = from.colorTransformer;
        image = from.image;
        for (Map.Entry<Long, Rectangle> label : from.labelBounds.entrySet()) {
            Rectangle moved = new Rectangle(label.getValue());
            // Labels keep their offset from the vertex: with the source at (10,10) and a label at
            // (10,70), a vertex at (200,50) gets the label at (200,110); labels of other languages
            // already here stay.
            moved.translate(bounds.x - from.bounds.x, bounds.y - from.bounds.y);
            labelBounds.put(label.getKey(), moved);
        }
    }

    @Override
    public MTCompleteVertex copy(MTCompleteModel target) {
        return copy(target, symbol);
    }

    /**
     * @return a new vertex in the target model, in front of its vertices,
     * with this vertex's bounds and appearance
     */
    @Override
    public MTCompleteVertex copy(MTCompleteModel target, MTCompleteSymbol placed) {
        ModelImpl targetModel = (ModelImpl) target;
        // The copy goes in front through nextZOrder and gets a new UUID and id zero; it is put
        // into the target model but not saved.
        VertexImpl copy = new VertexImpl(targetModel, (SymbolImpl) placed, bounds, targetModel.nextZOrder());
        copy.copyAttributes(this);
        copy.frozen = frozen;
        copy.holder = holder;
        copy.layer = layer;
        targetModel.insertVertex(copy);
        return copy;
    }

    @Override
    public void save() {
        // The symbol is saved when it has no row yet or this model is its home, and the model when
        // it has none, so both ids exist for the insert below.
        if (symbol.getID() == 0 || symbol.isHomeModel(model.getUUID())) {
            symbol.save();
        }
        if (model.getID() == 0) {
            model.save();
        }
        model.insertVertex(this);
        Properties p = new Properties();
        Rows.put(p, "frozen", frozen);
        Rows.put(p, "holder", holder);
        Rows.put(p, "centerLabel", centerLabel);
        Rows.put(p, "labelVisible", labelVisible);
        Rows.put(p, "lockedProportions", lockedProportions);
        Rows.put(p, "sizeRatio", sizeRatio);
        Rows.put(p, "labelFont", labelFont);
        Rows.put(p, "labelColor", labelColor);
        Rows.put(p, "borderColor", borderColor);
        Rows.put(p, "borderWidth", borderStroke == null ? null : borderStroke.getLineWidth());
        Rows.put(p, "image", image);
        Rows.put(p, "transformer", ColorTransformers.toText(colorTransformer));
        Rows.putLabels(p, labelBounds);
        String appearance = Rows.toText(p);
        model.getRepositoryConnection().withConnection(c -> {
            // A stored vertex is updated first; when that touches no row, a new row is inserted
            // under the same UUID. The update leaves model_id and symbol_id as they were.
            if (id == 0 || Rows.update(c, "UPDATE vertex SET layer = ?, x = ?, y = ?, width = ?, height = ?,"
                    + " z_order = ?, appearance = ? WHERE id = ?", layer.getUUID(), bounds.x, bounds.y, bounds.width,
                    bounds.height, zOrder, appearance, id) == 0) {
                id = Rows.insert(c, "INSERT INTO vertex (uuid, model_id, symbol_id, layer, x, y, width, height,"
                        + " z_order, appearance) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", uuid, model.getID(),
                        symbol.getID(), layer.getUUID(), bounds.x, bounds.y, bounds.width, bounds.height, zOrder,
                        appearance);
            }
            return null;
        });
    }

    @Override
    public void queueSave(MTRemoteChangeHandler handler) {
        // Saves at once; the handler is not used.
        save();
    }

    /**
     * Removes the vertex and its edges from the model and from the
     * repository; saving it again puts it back as a new row.
     */
    @Override
    public void queueRemove(MTRemoteChangeHandler handler) {
        model.removeVertex(this);
        if (id != 0) {
            // The id is reset before the delete so a later save inserts a new row.
            long removed = id;
            id = 0;
            model.getRepositoryConnection().withConnection(c -> Rows.update(c, "DELETE FROM vertex WHERE id = ?",
                    removed));
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on the UUID alone, matching hashCode.
        return obj instanceof VertexImpl && ((VertexImpl) obj).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        // Shows the title of the placed symbol.
        return symbol.getTitle();
    }
}
