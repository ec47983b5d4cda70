package se.pelrabex.extensions.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;

/**
 * A model with all its content: symbols placed as vertices, edges between
 * them and the layers they are drawn on.
 */
public interface MTCompleteModel extends MTModel {

    void setPrefix(String prefix);

    void setReferenceID(String referenceID);

    void setWorkflowState(WorkflowState state);

    Collection<MTUserHeader> getApprovers();

    Collection<MTUserHeader> getReviewers();

    Collection<MTUserHeader> getMaintainers();

    /**
     * @return the revision log entries of the model
     */
    List<MTRevisionLogEntry> getRevisionLog();

    /**
     * @return an operation creating a new revision of the model
     */
    MTRevisionOperation createRevision();

    /**
     * @return an operation recording a change of the current revision
     */
    MTRevisionOperation changeRevision();

    /**
     * @return an operation locking (approving) the current revision
     */
    MTRevisionOperation lockRevision();

    MTEditState getEditState();

    /**
     * Locks the model for the current user.
     *
     * @param duration the lock duration in milliseconds
     * @throws MTRemoteChangeException if another user holds the lock
     */
    void lock(long duration) throws MTRemoteChangeException;

    /**
     * Releases a lock held by the current user.
     */
    void releaseLock();

    boolean canUserRead(MTUser user);

    /**
     * @return the bounds of the model content
     */
    Rectangle getBounds();

    List<MTCompleteVertex> getVertices();

    Collection<MTCompleteEdge> getEdges();

    Collection<MTCompleteSymbol> getSymbols();

    Collection<MTCompleteLayer> getLayers();

    MTAttribute getAttribute(MTAttributeType type);

    /**
     * Places a symbol in the model.
     *
     * @param symbol the symbol to place
     * @param location where to place it
     * @return the new vertex
     */
    MTCompleteVertex addSymbol(MTSymbol symbol, Point location);

    /**
     * Creates an edge that is not yet part of the model; see
     * {@link #insertEdge(MTCompleteEdge)}.
     *
     * @param type the edge type
     * @param router the router laying out the edge path
     * @param from the start vertex
     * @param to the end vertex
     * @param controlPoints the control points of the path
     * @return the new edge
     */
    MTCompleteEdge createEdge(EdgeType type, EdgeRouter router, MTCompleteVertex from,
            MTCompleteVertex to, List<Point> controlPoints);

    /**
     * Puts a vertex (back) into the model.
     *
     * @param vertex the vertex to insert
     */
    void insertVertex(MTCompleteVertex vertex);

    /**
     * Puts an edge (back) into the model.
     *
     * @param edge the edge to insert
     */
    void insertEdge(MTCompleteEdge edge);

    /**
     * Lets the router of each edge lay out its path again.
     *
     * @param edges the edges to align
     * @param avoidObstacles true to route the paths around other vertices
     */
    void alignEdges(Set<MTCompleteEdge> edges, boolean avoidObstacles);

    void moveVertexToLayerType(MTCompleteVertex vertex, MTLayerType layerType);
}
