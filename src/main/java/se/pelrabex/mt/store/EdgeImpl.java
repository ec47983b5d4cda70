/*
 * Keeps an edge in memory: its type, endpoints, router, path, titles and appearance. A new edge
 * gets a random UUID and id 0. A stored edge is read from a row, with its vertices resolved by id
 * from a map. An id of 0 means the edge has no row. queueSave first saves any endpoint with id 0,
 * puts the edge into its model, then updates or inserts the row and saves the titles. The path
 * reads the endpoints and router through suppliers, so it follows reverse and setEdgeRouter
 * without being rebuilt.
 */
package se.pelrabex.mt.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.type.EdgeType;

/**
 * An edge between two vertices of a model in a local repository, as stored
 * in its {@code edge} row: its type, router and control points in columns,
 * its titles per language, its label layout and appearance as properties
 * text. It is stored when first saved.
 */
class EdgeImpl implements MTCompleteEdge {

    /**
     * The column order matches the indices 1 to 8 read by the row constructor, so the two must
     * change together.
     */
    static final String COLUMNS = "e.id, e.uuid, e.type_id, e.from_vertex_id, e.to_vertex_id, e.router_id,"
            + " e.control_points, e.appearance";

    /**
     * The size of a label nobody has placed, centred on the path's middle.
     */
    private static final int LABEL_WIDTH = 100;
    private static final int LABEL_HEIGHT = 20;

    private final ModelImpl model;
    private final String uuid;
    /**
     * Stays 0 until the first insert and returns to 0 on removal. queueSave and queueRemove both
     * branch on it.
     */
    private long id;
    private EdgeType type;
    private VertexImpl from;
    private VertexImpl to;
    private EdgeRouter router;
    private final EdgePathImpl path;
    private final Titles titles;
    /**
     * Keyed by language id; a language with no entry gets the default bounds.
     */
    private final Map<Long, Rectangle> labelBounds = new HashMap<>();
    private boolean labelAlongLine;
    private Font labelFont;
    private Color labelColor;
    private BasicStroke stroke;
    private Color strokeColor;
    private boolean hideArrow;

    EdgeImpl(ModelImpl model, EdgeType type, EdgeRouter router, VertexImpl from, VertexImpl to,
            List<Point> controlPoints) {
        this.model = model;
        this.uuid = UUID.randomUUID().toString();
        this.type = type;
        this.router = router;
        this.from = from;
        this.to = to;
        this.titles = new Titles();
        // A new edge has no titles and id 0 and is not in its model until queueSave or copy
        // inserts it.
        this.path = createPath(controlPoints);
    }

    /**
     * A stored edge, read from a row of {@link #COLUMNS}.
     *
     * @param vertices the vertices of the model by id
     */
    EdgeImpl(ModelImpl model, Map<Long, VertexImpl> vertices, Connection c, ResultSet row) throws SQLException {
        this.model = model;
        this.id = row.getLong(1);
        this.uuid = row.getString(2);
        this.type = Types.edgeType(row.getString(3));
        // A vertex id that is not in the map gives a null endpoint.
        this.from = vertices.get(row.getLong(4));
        this.to = vertices.get(row.getLong(5));
        this.router = Types.router(row.getString(6));
        this.path = createPath(Rows.points(row.getString(7)));
        this.titles = new Titles(c, uuid);
        Properties p = Rows.fromText(row.getString(8));
        labelAlongLine = Rows.flag(p, "labelAlongLine", false);
        hideArrow = Rows.flag(p, "hideArrow", false);
        labelFont = Rows.font(p, "labelFont");
        labelColor = Rows.color(p, "labelColor");
        strokeColor = Rows.color(p, "strokeColor");
        // Only the width is stored. With no width, stroke stays null, as for an edge that never
        // had a stroke set.
        if (p.getProperty("strokeWidth") != null) {
            stroke = new BasicStroke(Float.parseFloat(p.getProperty("strokeWidth")));
        }
        Rows.readLabels(p, model.getRepositoryConnection().getLanguages(), labelBounds);
    }

    private EdgePathImpl createPath(List<Point> controlPoints) {
        // The suppliers read from, to and router at each call. Swapping vertices or changing the
        // router therefore takes effect without a new path.
        return new EdgePathImpl(() -> from.getDrawable().getOutline(from.getBounds()),
                () -> to.getDrawable().getOutline(to.getBounds()), () -> router, controlPoints);
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public MTCompleteModel getModel() {
        return model;
    }

    @Override
    public MTCompleteVertex getFrom() {
        return from;
    }

    @Override
    public MTCompleteVertex getTo() {
        return to;
    }

    @Override
    public long getFromSymbolID() {
        return from.getSymbolID();
    }

    @Override
    public long getToSymbolID() {
        return to.getSymbolID();
    }

    @Override
    public EdgeType getType() {
        return type;
    }

    @Override
    public void setType(EdgeType type) {
        this.type = type;
    }

    @Override
    public String getTitle() {
        // Uses the repository's current language, with the same fallback as the method below.
        return getTitle(model.getRepositoryConnection().getCurrentLanguage());
    }

    /**
     * @return the title in the language, else in the first language that
     * has one, else an empty title
     */
    @Override
    public String getTitle(MTLanguage language) {
        return titles.get(language, model.getRepositoryConnection().getLanguages());
    }

    @Override
    public String getRawTitle() {
        return titles.raw(model.getRepositoryConnection().getCurrentLanguage());
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
        titles.set(language, title);
    }

    @Override
    public boolean isTranslated(MTLanguage language) {
        // Looks only at the raw title of that language, with no fallback, so a title shown through
        // fallback still counts as untranslated.
        return !titles.raw(language).isEmpty();
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public MTEdgePath getPath() {
        return path;
    }

    @Override
    public EdgeRouter getEdgeRouter() {
        return router;
    }

    @Override
    public void setEdgeRouter(EdgeRouter router) {
        this.router = router;
    }

    @Override
    public Rectangle getLabelBounds() {
        return getLabelBounds(model.getRepositoryConnection().getCurrentLanguage());
    }

    @Override
    public Rectangle getLabelBounds(MTLanguage language) {
        // A null language, or one with no stored bounds, gives the default. The copy keeps callers
        // from changing the stored rectangle.
        Rectangle label = language == null ? null : labelBounds.get(language.getID());
        return label == null ? defaultLabelBounds() : new Rectangle(label);
    }

    @Override
    public void setLabelBounds(Rectangle bounds) {
        setLabelBounds(model.getRepositoryConnection().getCurrentLanguage(), bounds);
    }

    @Override
    public void setLabelBounds(MTLanguage language, Rectangle bounds) {
        if (language != null) {
            // A null language is ignored. A copy is stored so that later changes to the caller's
            // rectangle do not leak in.
            labelBounds.put(language.getID(), new Rectangle(bounds));
        }
    }

    @Override
    public void setDefaultLabelBounds(MTLanguage language) {
        setLabelBounds(language, defaultLabelBounds());
    }

    /**
     * @return a label centred on the middle of the path
     */
    private Rectangle defaultLabelBounds() {
        // When the path gives no middle point, the centre of the from vertex is used instead. For
        // example, a middle of (200, 150) gives the rectangle (150, 140, 100, 20).
        Point middle = path.getBreakdownLocation();
        if (middle == null) {
            middle = new Point((int) from.getBounds().getCenterX(), (int) from.getBounds().getCenterY());
        }
        return new Rectangle(middle.x - LABEL_WIDTH / 2, middle.y - LABEL_HEIGHT / 2, LABEL_WIDTH, LABEL_HEIGHT);
    }

    @Override
    public void setLabelAlongLine(boolean alongLine) {
        this.labelAlongLine = alongLine;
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
    public Font getLabelFont() {
        return labelFont;
    }

    @Override
    public void setLabelFont(Font font) {
        this.labelFont = font;
    }

    @Override
    public BasicStroke getStroke() {
        return stroke;
    }

    @Override
    public Color getStrokeColor() {
        return strokeColor;
    }

    @Override
    public void setStroke(BasicStroke stroke, Color color) {
        this.stroke = stroke;
        this.strokeColor = color;
    }

    @Override
    public boolean isHideArrow() {
        return hideArrow;
    }

    @Override
    public void setHideArrow(boolean hide) {
        this.hideArrow = hide;
    }

    /**
     * Swaps the vertices and runs the path the other way.
     */
    @Override
    public void reverse() {
        VertexImpl oldFrom = from;
        from = to;
        to = oldFrom;
        // The points are reversed and set back so the path runs from the new from vertex to the
        // new to vertex.
        List<Point> points = path.getControlPoints();
        Collections.reverse(points);
        path.setControlPoints(points);
    }

    /**
     * @return a new edge in the target model with this edge's type, router,
     * path, titles and appearance
     */
    @Override
    public MTCompleteEdge copy(MTCompleteModel target, MTCompleteVertex copyFrom, MTCompleteVertex copyTo) {
        ModelImpl targetModel = (ModelImpl) target;
        // The copy gets a fresh UUID and id 0, so it is never equal to this edge. Label rectangles
        // are copied one by one, while the immutable AWT font, colour and stroke values are
        // shared.
        EdgeImpl copy = new EdgeImpl(targetModel, type, router, (VertexImpl) copyFrom, (VertexImpl) copyTo,
                path.getControlPoints());
        titles.copyTo(copy.titles);
        for (Map.Entry<Long, Rectangle> label : labelBounds.entrySet()) {
            copy.labelBounds.put(label.getKey(), new Rectangle(label.getValue()));
        }
        copy.labelAlongLine = labelAlongLine;
        copy.labelFont = labelFont;
        copy.labelColor = labelColor;
        copy.stroke = stroke;
        copy.strokeColor = strokeColor;
        copy.hideArrow = hideArrow;
        // The copy is put into the target model but gets no row until its queueSave runs.
        targetModel.insertEdge(copy);
        return copy;
    }

    @Override
    public Collection<String> getBreakdownUUIDs() {
        // Breakdowns are stored under the UUID, so they work before the edge has a row.
        return Breakdowns.modelUUIDs(model.getRepositoryConnection(), uuid);
    }

    @Override
    public Collection<MTModel> findBreakdowns() {
        // Each call runs a new query and returns a new list.
        return new ArrayList<>(Breakdowns.models(model.getRepositoryConnection(), uuid));
    }

    @Override
    public List<MTModelHeader> findBreakdownHeaders() {
        return new ArrayList<>(Breakdowns.models(model.getRepositoryConnection(), uuid));
    }

    @Override
    public MTEdge expand() {
        return this;
    }

    /**
     * Stores the edge, after its vertices; an edge not in its model yet is
     * put into it.
     */
    @Override
    public void queueSave(MTRemoteChangeHandler handler) {
        // Endpoints without a row are saved first, so their ids are non-zero when written as
        // from_vertex_id and to_vertex_id.
        if (from.getID() == 0) {
            from.save();
        }
        if (to.getID() == 0) {
            to.save();
        }
        model.insertEdge(this);
        Properties p = new Properties();
        Rows.put(p, "labelAlongLine", labelAlongLine);
        Rows.put(p, "hideArrow", hideArrow);
        Rows.put(p, "labelFont", labelFont);
        Rows.put(p, "labelColor", labelColor);
        Rows.put(p, "strokeColor", strokeColor);
        // As with the column read in the constructor, only the stroke width survives; a null
        // stroke writes a null width.
        Rows.put(p, "strokeWidth", stroke == null ? null : stroke.getLineWidth());
        Rows.putLabels(p, labelBounds);
        String appearance = Rows.toText(p);
        String points = Rows.points(path.getControlPoints());
        String routerID = router == null ? null : router.getID();
        model.getRepositoryConnection().withConnection(c -> {
            // A known id tries an UPDATE first. When the id is 0, or the update touches no row
            // because the row has gone, a new row is inserted and its id kept. A fresh edge skips
            // the update entirely because the check short-circuits.
            if (id == 0 || Rows.update(c, "UPDATE edge SET type_id = ?, from_vertex_id = ?, to_vertex_id = ?,"
                    + " router_id = ?, control_points = ?, appearance = ? WHERE id = ?", type.getID(), from.getID(),
                    to.getID(), routerID, points, appearance, id) == 0) {
                id = Rows.insert(c, "INSERT INTO edge (uuid, model_id, type_id, from_vertex_id, to_vertex_id,"
                        + " router_id, control_points, appearance) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", uuid,
                        model.getID(), type.getID(), from.getID(), to.getID(), routerID, points, appearance);
            }
            // Titles are written after the row in the same withConnection call, keyed by UUID.
            titles.save(c, uuid);
            return null;
        });
    }

    @Override
    public void queueRemove(MTRemoteChangeHandler handler) {
        // The edge leaves its model even when it was never stored.
        model.removeEdge(this);
        if (id != 0) {
            // The id is reset before the delete so that a later queueSave inserts a fresh row. The
            // lambda needs the old value in a separate local.
            long removed = id;
            id = 0;
            model.getRepositoryConnection().withConnection(c -> Rows.update(c, "DELETE FROM edge WHERE id = ?",
                    removed));
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on the UUID alone, matching hashCode, so an edge and its copy are never
        // equal.
        return obj instanceof EdgeImpl && ((EdgeImpl) obj).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return type.getName();
    }
}
