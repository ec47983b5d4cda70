/*
 * Contract for tracking which graph vertices and edges are selected, together with a label flag,
 * an optional edge control point or edge segment, and a selection rectangle. Registered listeners
 * are told about changes. Callers read the state back as Selection objects, in a current form and
 * a future form. The set methods choose an edge together with a point or segment, and the refresh
 * methods then take a new point or segment.
 */
package se.pelrabex.mt.shell.modeling.selection;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;

public interface SelectionModel {

    public void addSelectionListener(SelectionListener l);

    public void removeSelectionListener(SelectionListener l);

    public void clearSelection();

    public void addToSelection(MTCompleteVertex v);

    public void addToSelection(MTCompleteEdge e);

    public void addToSelection(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges);

    public void removeFromSelection(MTCompleteVertex v);

    public void removeFromSelection(MTCompleteEdge e);

    public void removeFromSelection(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges);

    public void setLabelSelection(boolean labelSelection);

    public void setControlPointSelection(MTCompleteEdge edge,
            Point controlPoint);

    public void refreshControlPointSelection(Point controlPoint);

    public void setSegmentSelection(MTCompleteEdge edge, Point[] segment);

    public void refreshSegmentSelection(Point[] segment);

    public Selection getCurrentSelection();

    public Selection getFutureSelection();

    public Rectangle getSelectionBounds();

    public Rectangle getSelectionRect();

    public void setSelectionRect(Rectangle rect);

}
