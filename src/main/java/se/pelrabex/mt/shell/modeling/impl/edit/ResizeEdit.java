/*
 * Resizes the selected vertices, or their labels and the selected edges' labels, as one undoable
 * edit. The constructor snapshots bounds, label bounds and edge control points into the old maps.
 * Each resize call rebuilds every rectangle from that snapshot using the total drag offset, then
 * reroutes edges attached to the resized vertices. save records the current state into the new
 * maps and queues saves, and it must run before redo, which replays those maps; undo replays the
 * old maps. resetOldValues writes the snapshot back without saving.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import galvovan.util.ExceptionHandler;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public class ResizeEdit extends ModelingEdit {

    /**
     * Lower limits for resized rectangles. resize applies the vertex limit to every result, labels
     * included, and the label code then applies the label limit.
     */
    private static final Dimension MIN_VERTEX_SIZE = new Dimension(10, 10);
    private static final Dimension MIN_LABEL_SIZE = new Dimension(10, 10);

    private DefaultModelingModel model;
    private Grid grid;
    private boolean snapLabels;
    private boolean constrainProportions;
    /**
     * selectedEdges holds only the selected edges and is used for label resizing. edges also adds
     * every visible edge with a selected endpoint, and it is the set that is snapshotted, restored
     * and saved.
     */
    private Collection<MTCompleteEdge> selectedEdges;
    private Collection<MTCompleteEdge> edges;
    private Collection<MTCompleteVertex> vertices;

    /**
     * Snapshots keyed by UUID, with vertex and edge entries sharing one map. Edge entries carry
     * only label bounds.
     */
    private Map<String, BoundsEntry> oldBounds;
    private Map<String, BoundsEntry> newBounds;

    /**
     * Copied control-point lists for each edge in edges, keyed by the edge's UUID.
     */
    private Map<String, List<Point>> oldControlPoints;
    private Map<String, List<Point>> newControlPoints;

    /**
     * Filled with each vertex's current bounds before a size change, keyed by the vertex object.
     */
    private Map<MTCompleteVertex, Rectangle> previousBounds = new HashMap<>();

    /**
     * @param model a model
     * @param selection a selection
     * @param grid a grid instance
     * @param snapLabels snap labels to edges
     * @param constrainProportions true if vertex size ratio should kept when
     * resizing
     * @param errorHandler called when a remote error occurs
     */
    public ResizeEdit(DefaultModelingModel model, Selection selection,
            Grid grid, boolean snapLabels, boolean constrainProportions,
            MTRemoteChangeHandler errorHandler) {
        super(model, selection, errorHandler);
        this.model = model;
        this.grid = grid;
        this.snapLabels = snapLabels;
        this.constrainProportions = constrainProportions;
        oldBounds = new HashMap<>();
        newBounds = new HashMap<>();
        oldControlPoints = new HashMap<>();
        newControlPoints = new HashMap<>();
        vertices = new HashSet<>(getSelection().getVertices());
        selectedEdges = new HashSet<>(getSelection().getEdges());
        edges = new HashSet<>(getSelection().getEdges());
        // Edges touching a selected vertex are included even when not selected, because
        // updateEdges reroutes their paths and they must be restored and saved along with the
        // vertex.
        for (MTCompleteEdge edge : model.getVisibleEdges()) {
            if (vertices.contains(edge.getFrom()) || vertices.contains(edge.getTo())) {
                edges.add(edge);
            }
        }
        // The snapshot is taken here, before any resize call, so it reflects the state before the
        // drag.
        storeValues(oldBounds, oldControlPoints);
    }

    /**
     * offset must be the total displacement since the edit was created, because each rectangle is
     * rebuilt from the snapshot rather than from its current size. Calling this twice with the
     * same offset gives the same result.
     */
    public void resize(Point offset, ModelingModel.Direction direction, Grid grid) {
        // In label mode, the label rectangles for the current language are resized without grid
        // snapping or proportion locking.
        if (getSelection().isLabelSelection()) {
            for (MTCompleteVertex vertex : vertices) {
                Rectangle newRect = new Rectangle(getOldLabelBounds(vertex));
                newRect = resize(newRect, direction, offset, false, false, 0.0f);
                if (newRect.width < MIN_LABEL_SIZE.width) {
                    newRect.width = MIN_LABEL_SIZE.width;
                }
                if (newRect.height < MIN_LABEL_SIZE.height) {
                    newRect.height = MIN_LABEL_SIZE.height;
                }
                vertex.setLabelBounds(newRect);
            }

            // Only explicitly selected edges get their labels resized; edges pulled in through a
            // selected vertex keep their labels.
            for (MTCompleteEdge edge : selectedEdges) {
                Rectangle newRect = new Rectangle(getOldLabelBounds(edge));
                newRect = resize(newRect, direction, offset, false, false, 0.0f);
                if (newRect.width < MIN_LABEL_SIZE.width) {
                    newRect.width = MIN_LABEL_SIZE.width;
                }
                if (newRect.height < MIN_LABEL_SIZE.height) {
                    newRect.height = MIN_LABEL_SIZE.height;
                }
                edge.setLabelBounds(newRect);
                if (snapLabels) {
                    edge.getPath().snapLabelBoundsToPath(newRect);
                }
            }
        } else {
            // Current bounds are recorded before any vertex changes.
            updatePreviousBounds();
            for (MTCompleteVertex vertex : vertices) {
                // Vertices the model reports as not resizable are set to their variant's default
                // size instead of following the drag.
                if (!model.isResizable(vertex)) {
                    vertex.setSize(vertex.getVariant().getDefaultSize());
                } else {
                    Rectangle newRect = new Rectangle(getOldBounds(vertex));
                    // Proportions are kept when the vertex has locked proportions or the edit was
                    // created with constrainProportions. Grid snapping applies here but not to
                    // labels.
                    newRect = resize(newRect, direction, offset, true, isKeepProportions(vertex), getProportions(vertex));
                    vertex.setBounds(newRect);
                    // When the label is hidden, every language's label bounds are set to the new
                    // vertex rectangle so they stay in step with it.
                    if (!model.isLabelVisible(vertex)) {
                        for (MTLanguage lang : model.getLanguages()) {
                            vertex.setLabelBounds(lang, newRect);
                        }
                    }
                }
            }
            // Edges are rerouted only after every vertex has its new bounds, so an edge between
            // two resized vertices sees both.
            updateEdges(getSelection());
        }
    }

    /**
     * Resets the label bounds of each vertex for every model language. Vertex bounds and edges are
     * left as they are.
     */
    public void setDefaulLabelSize() {
        vertices.forEach(vertex -> {
            model.getLanguages().forEach(lang -> {
                vertex.setDefaultLabelBounds(lang);
            });
        });
    }

    public void setDefaultSize() {
        updatePreviousBounds();
        for (MTCompleteVertex vertex : vertices) {
            // Locked proportions are cleared before the default size is applied.
            if (vertex.isLockedProportions()) {
                vertex.setLockedProportions(false);
            }
            Dimension newSize = null;
            BufferedImage image = null;
            // A failure to load the cached image is logged and then handled like a missing image,
            // falling back to the model's default size for the variant.
            try {
                image = vertex.getCachedImage(true);
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
            // The image's pixel size is used only when the variant allows editing its default
            // size. For example, a 64 by 48 image gives a 64 by 48 vertex; otherwise the model's
            // default size is used.
            if (image != null && vertex.getSymbol().getVariant().isDefaultSizeEditable()) {
                newSize = new Dimension(image.getWidth(), image.getHeight());
            } else {
                newSize = model.getDefaultSize(vertex.getSymbol().getVariant());
            }
            vertex.setSize(newSize);
            for (MTLanguage lang : model.getLanguages()) {
                vertex.setDefaultLabelBounds(lang);
            }
        }
        // Edges attached to the selected vertices are rerouted to fit the new sizes, as in resize.
        updateEdges(getSelection());
    }

    /**
     * Writes the construction-time snapshot back onto the vertices and edges without queueing any
     * saves.
     */
    public void resetOldValues() {
        updateValues(oldBounds, oldControlPoints);
    }

    /**
     * Captures the final state into newBounds and newControlPoints before saving. redo replays
     * these maps, so save must run before redo.
     */
    @Override
    public void save() {
        storeValues(newBounds, newControlPoints);
        saveImpl();
    }

    @Override
    public void undo() throws CannotUndoException {
        // Restores the construction-time snapshot and queues saves for every vertex and for every
        // edge in edges, including unselected attached edges.
        super.undo();
        updateValues(oldBounds, oldControlPoints);
        saveImpl();
        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        // Applies the saved new state before calling the superclass redo, which is the reverse of
        // the order undo uses.
        updateValues(newBounds, newControlPoints);
        super.redo();
        saveImpl();
        fireChange();
    }

    /**
     * Locked proportions on a vertex override the edit-wide constrainProportions setting.
     */
    private boolean isKeepProportions(MTCompleteVertex vertex) {
        if (vertex.isLockedProportions()) {
            return true;
        } else {
            return constrainProportions;
        }
    }

    /**
     * Returns height divided by width for a proportional resize. A locked vertex uses its stored
     * ratio; otherwise the ratio comes from the snapshot, so an old 40 by 20 rectangle gives 0.5.
     * The 1.0 fallback is reached only when proportions are not kept, and resize then ignores it.
     */
    private float getProportions(MTCompleteVertex vertex) {
        if (vertex.isLockedProportions()) {
            return (vertex).getSizeRatio();
        } else if (constrainProportions) {
            Rectangle bounds = oldBounds.get((vertex).getUUID()).bounds;
            return bounds.height / (float) bounds.width;
        } else {
            return 1.0f;
        }
    }

    /**
     * Picks the edges in edges whose source or target is in the given selection's current vertex
     * list. Each picked edge's endpoints are then recomputed from its snapshot control points and
     * the outlines its end vertices had in the snapshot.
     */
    private void updateEdges(Selection selection) {
        Collection<MTCompleteEdge> affectedEdges = new HashSet<>();
        for (MTCompleteEdge edge : edges) {
            if (selection.getVertices().contains(edge.getFrom())) {
                affectedEdges.add(edge);
            } else if (selection.getVertices().contains(edge.getTo())) {
                affectedEdges.add(edge);
            }
        }

        Shape oldFrom, oldTo;
        BoundsEntry entry;
        for (MTCompleteEdge edge : affectedEdges) {
            List<Point> pnts = oldControlPoints.get(edge.getUUID());
            oldFrom = oldTo = null;
            // An end vertex that is not in the snapshot has no entry, so its old outline stays
            // null when passed to updateEndpoints.
            entry = oldBounds.get(edge.getFrom().getUUID());
            if (entry != null) {
                Drawable drawable = edge.getFrom().getDrawable();
                oldFrom = drawable.getOutline(entry.bounds);
            }
            entry = oldBounds.get(edge.getTo().getUUID());
            if (entry != null) {
                Drawable drawable = edge.getTo().getDrawable();
                oldTo = drawable.getOutline(entry.bounds);
            }
            // Starting from the snapshot points on every call keeps repeated drags from piling up.
            // The resulting control points are recorded in newControlPoints.
            edge.getPath().updateEndpoints(pnts, oldFrom, oldTo, null);
            newControlPoints.put(edge.getUUID(), edge.getPath().getControlPoints());
        }
    }

    private void updatePreviousBounds() {
        for (MTCompleteVertex vertex : vertices) {
            previousBounds.put(vertex, vertex.getBounds());
        }
    }

    private void storeValues(Map<String, BoundsEntry> boundsMap,
            Map<String, List<Point>> pointMap) {
        // Each vertex entry stores bounds, per-language label bounds, the centre-label flag,
        // locked proportions and the size ratio, all of which updateValues restores.
        for (MTCompleteVertex v : vertices) {
            Map<MTLanguage, Rectangle> labelBounds = new HashMap<>();
            for (MTLanguage lang : getLanguages()) {
                labelBounds.put(lang, v.getLabelBounds(lang));
            }
            boundsMap.put(v.getUUID(), new BoundsEntry(v.getBounds(),
                    labelBounds, v.isCenterLabel(), v.isLockedProportions(),
                    v.getSizeRatio()));
        }
        for (MTCompleteEdge e : edges) {
            Map<MTLanguage, Rectangle> labelBounds = new HashMap<>();
            for (MTLanguage lang : getLanguages()) {
                labelBounds.put(lang, e.getLabelBounds(lang));
            }
            boundsMap.put(e.getUUID(), new BoundsEntry(labelBounds));
            // Control points are copied into new Point objects, so later path edits do not change
            // the stored snapshot.
            List<Point> points = new ArrayList<>();
            for (Point p : e.getPath().getControlPoints()) {
                points.add(new Point(p));
            }
            pointMap.put(e.getUUID(), points);
        }
    }

    private void updateValues(Map<String, BoundsEntry> boundsMap,
            Map<String, List<Point>> pointMap) {
        // Every vertex and edge in the sets needs an entry. A missing one makes boundsMap.get
        // return null, and the field access then throws NullPointerException.
        for (MTCompleteVertex v : vertices) {
            BoundsEntry bounds = boundsMap.get(v.getUUID());
            v.setBounds(bounds.bounds, false);
            v.setCenterLabel(bounds.centerLabel);
            v.setLockedProportions(bounds.constrainProportions);
            v.setSizeRatio(bounds.sizeRatio);
            // Every stored vertex label rectangle is written back, null ones included.
            for (Map.Entry<MTLanguage, Rectangle> entry : bounds.labelBounds.entrySet()) {
                v.setLabelBounds(entry.getKey(), entry.getValue());
            }
        }
        for (MTCompleteEdge e : edges) {
            BoundsEntry bounds = boundsMap.get(e.getUUID());
            for (Map.Entry<MTLanguage, Rectangle> entry : bounds.labelBounds.entrySet()) {
                Rectangle labelBounds = entry.getValue();
                // Edge label rectangles that were null when stored are skipped, which leaves the
                // current rectangle in place.
                if (labelBounds != null) {
                    e.setLabelBounds(entry.getKey(), labelBounds);
                }
            }
            e.getPath().setControlPoints(pointMap.get(e.getUUID()));
        }
    }

    /**
     * Changes rect in place and returns it. Without kept proportions, each direction moves only
     * the dragged sides, shifting x or y for west and north drags so the opposite side stays put.
     * For example, NORTH with offset.y -10 on (0, 50, 40, 30) gives y 40 and height 40, with the
     * bottom still at 80.
     */
    private Rectangle resize(Rectangle rect, ModelingModel.Direction direction,
            Point offset, boolean lockToGrid, boolean keepProportions,
            float proportions) {
        Rectangle old = new Rectangle(rect);
        if (!keepProportions) {
            switch (direction) {
                case EAST:
                    rect.width += offset.x;
                    break;
                case NORTH:
                    rect.height -= offset.y;
                    rect.y += offset.y;
                    break;
                case NORTH_EAST:
                    rect.width += offset.x;
                    rect.y += offset.y;
                    rect.height -= offset.y;
                    break;
                case NORTH_WEST:
                    rect.x += offset.x;
                    rect.width -= offset.x;
                    rect.y += offset.y;
                    rect.height -= offset.y;
                    break;
                case SOUTH:
                    rect.height += offset.y;
                    break;
                case SOUTH_EAST:
                    rect.width += offset.x;
                    rect.height += offset.y;
                    break;
                case SOUTH_WEST:
                    rect.x += offset.x;
                    rect.width -= offset.x;
                    rect.height += offset.y;
                    break;
                case WEST:
                    rect.x += offset.x;
                    rect.width -= offset.x;
                    break;
            }
        } else {
            // With proportions kept, one axis drives the change: x for the east and west groups, y
            // for north and south. The other side is scaled by the ratio. For example, EAST with
            // offset.x 20 and ratio 0.5 on a 40 by 20 rectangle gives 60 by 30, with the top
            // fixed. The int casts truncate fractional pixels.
            switch (direction) {
                case EAST:
                case NORTH_EAST:
                case SOUTH_EAST:
                    rect.width += offset.x;
                    rect.height = (int) (rect.height + offset.x * proportions);
                    break;
                case NORTH:
                    rect.y += offset.y;
                    rect.height -= offset.y;
                    rect.width = (int) (rect.width - offset.y / proportions);
                    break;
                case NORTH_WEST:
                case SOUTH_WEST:
                case WEST:
                    rect.x += offset.x;
                    rect.width -= offset.x;
                    rect.height = (int) (rect.height - offset.x * proportions);
                    break;
                case SOUTH:
                    rect.height += offset.y;
                    rect.width = (int) (rect.width + offset.y / proportions);
                    break;
            }
        }
        // Grid snapping moves only the dragged sides onto the grid and recomputes width or height
        // so the fixed sides keep their positions.
        if (lockToGrid) {
            switch (direction) {
                case EAST: {
                    // Snaps the right edge, x plus width, and then derives the width from it.
                    int w = Grid.instance().getX(rect.width + rect.x);
                    rect.width = w - rect.x;
                    break;
                }
                case NORTH: {
                    // Snaps the top edge and grows the height by the distance the top moved up,
                    // which keeps the bottom in place.
                    int y = Grid.instance().getY(rect.y);
                    rect.height += rect.y - y;
                    rect.y = y;
                    break;
                }
                case NORTH_EAST: {
                    // x is kept, y is snapped through getPoint and the size is snapped. Height is
                    // then recomputed from the old bottom so the bottom stays fixed, and width
                    // gains the x shift that the point snap would have made.
                    int tmpX = rect.x;
                    rect.setLocation(Grid.instance().getPoint(rect.getLocation()));
                    int widthDiff = rect.x - tmpX;
                    rect.x = tmpX;
                    rect.setSize(Grid.instance().getDimension(rect.getSize()));
                    rect.height = old.y + old.height - rect.y;
                    rect.width += widthDiff;
                    break;
                }
                case NORTH_WEST: {
                    // Snaps the top-left corner, then sizes the rectangle from the old one so the
                    // bottom-right corner stays where it was before the drag.
                    rect.setLocation(Grid.instance().getPoint(rect.getLocation()));
                    int dw = old.x - rect.x;
                    int dh = old.y - rect.y;
                    rect.setSize(old.width + dw, old.height + dh);
                    break;
                }
                case SOUTH: {
                    int h = Grid.instance().getY(rect.height + rect.y);
                    rect.height = h - rect.y;
                    break;
                }
                case SOUTH_EAST: {
                    // The shifts that snapping the unchanged top-left corner would apply are added
                    // to the snapped size, and the corner is put back at its old position.
                    int tmpY = rect.y;
                    int tmpX = rect.x;
                    rect.setLocation(Grid.instance().getPoint(rect.getLocation()));
                    int heightDiff = rect.y - tmpY;
                    int widthDiff = rect.x - tmpX;
                    rect.setLocation(new Point(old.x, old.y));
                    Dimension size = Grid.instance().getDimension(rect.getSize());
                    size.width += widthDiff;
                    size.height += heightDiff;
                    rect.setSize(size);
                    break;
                }
                case SOUTH_WEST: {
                    // y is kept and the snapped size is taken. Width is recomputed so the right
                    // edge stays at the old right edge, and height gains the y shift of the point
                    // snap.
                    int tmpY = rect.y;
                    rect.setLocation(Grid.instance().getPoint(rect.getLocation()));
                    int heightDiff = rect.y - tmpY;
                    rect.y = tmpY;
                    rect.setSize(Grid.instance().getDimension(rect.getSize()));
                    rect.width = old.x + old.width - rect.x;
                    rect.height += heightDiff;
                    break;
                }
                case WEST: {
                    // If getX returned 10 for an x of 13, the width would grow by 3 and x would
                    // become 10, keeping the right edge where it was.
                    int x = Grid.instance().getX(rect.x);
                    rect.width += rect.x - x;
                    rect.x = x;
                    break;
                }
            }
        }
        // Clamping raises only width and height. For north or west drags past the minimum, the
        // origin stays put and the opposite side moves instead.
        if (rect.width < MIN_VERTEX_SIZE.width) {
            rect.width = MIN_VERTEX_SIZE.width;
        }
        if (rect.height < MIN_VERTEX_SIZE.height) {
            rect.height = MIN_VERTEX_SIZE.height;
        }
        return rect;
    }

    /**
     * Returns the snapshot bounds from construction; resize copies them before changing anything.
     */
    private Rectangle getOldBounds(MTCompleteVertex vertex) {
        return oldBounds.get(vertex.getUUID()).bounds;
    }

    /**
     * Looks up the snapshot's label rectangle for getCurrentLanguage().
     */
    private Rectangle getOldLabelBounds(MTCompleteVertex vertex) {
        return oldBounds.get(vertex.getUUID()).labelBounds.get(getCurrentLanguage());
    }

    private Rectangle getOldLabelBounds(MTCompleteEdge edge) {
        return oldBounds.get(edge.getUUID()).labelBounds.get(getCurrentLanguage());
    }

    /**
     * Queues saves for the vertices and for every edge in edges. An exception thrown while
     * queueing is passed to ExceptionHandler.show, and the remaining items are not queued.
     */
    private void saveImpl() {
        try {
            for (MTCompleteVertex vertex : vertices) {
                vertex.queueSave(getExceptionHandler());
            }
            for (MTCompleteEdge edge : edges) {
                edge.queueSave(getExceptionHandler());
            }
        } catch (Exception ex) {
            ExceptionHandler.show(ex);
        }
    }

    /**
     * One snapshot record. Vertex entries use the full constructor; edge entries use the
     * label-only one, which sets null bounds, both flags false and a ratio of 1.
     */
    private class BoundsEntry {

        public Rectangle bounds;
        public Map<MTLanguage, Rectangle> labelBounds;
        public boolean centerLabel;
        public boolean constrainProportions;
        public float sizeRatio;

        public BoundsEntry(Rectangle bounds,
                Map<MTLanguage, Rectangle> labelBounds, boolean centerLabel,
                boolean constrainProportions, float sizeRatio) {
            this.bounds = bounds;
            this.labelBounds = labelBounds;
            this.centerLabel = centerLabel;
            this.constrainProportions = constrainProportions;
            this.sizeRatio = sizeRatio;
        }

        public BoundsEntry(Map<MTLanguage, Rectangle> labelBounds) {
            this(null, labelBounds, false, false, 1f);
        }

    }

}
