package se.pelrabex.extensions.ui.modeling;

import java.awt.Point;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * The symbols and relations selected in a modeling view, and which part of a
 * relation (a control point or a segment) is selected.
 */
public interface Selection {

    /**
     * @return the model the selection belongs to
     */
    MTCompleteModel getModel();

    /**
     * @return the selected symbols
     */
    Collection<MTCompleteVertex> getVertices();

    /**
     * @return the selected relations
     */
    Collection<MTCompleteEdge> getEdges();

    /**
     * @return the leading symbol of the selection, or null
     */
    MTCompleteVertex getLeadSelection();

    /**
     * @return true if the label of the selected element is selected
     */
    boolean isLabelSelection();

    /**
     * @return true if exactly one symbol and nothing else is selected
     */
    boolean isSingleVertexSelection();

    /**
     * @return true if exactly one relation and nothing else is selected
     */
    boolean isSingleEdgeSelection();

    /**
     * @return true if a control point of the selected relation is selected
     */
    boolean isEdgeControlPointSelection();

    /**
     * @return the selected control point, or null
     */
    Point getEdgeControlPoint();

    /**
     * @return true if a segment of the selected relation is selected
     */
    boolean isEdgeSegmentSelection();

    /**
     * @return the end points of the selected segment, or null
     */
    Point[] getEdgeSegment();

    /**
     * Replaces the selected segment, after the relation's points have moved.
     *
     * @param segment the end points of the segment
     */
    void refreshEdgeSegment(Point[] segment);

    /**
     * Replaces the selected control point, after it has moved.
     *
     * @param p the control point
     */
    void refreshEdgeControlPoint(Point p);

    /**
     * @return true if nothing is selected
     */
    boolean isEmpty();

    /**
     * @return true if more than one element is selected
     */
    boolean isMultipleSelection();

    /**
     * @return true while the selection is still being changed
     */
    boolean isValueAdjusting();
}
