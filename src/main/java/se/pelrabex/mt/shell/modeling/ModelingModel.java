/*
 * Declares the editing model behind a diagram: queries for vertices, edges and layers, hit tests
 * by point or rectangle, and the edits that change them. Almost every edit returns a javax.swing
 * UndoableEdit for the caller to place on its undo stack. Check methods such as canMove, canRemove
 * and canCreateEdge give a boolean or a ModelingRules Result and sit beside the edits they guard.
 * Listeners added through addModelingModelListener receive ModelingModelEvent notifications.
 * Moving and resizing are spread over start, step, finish and cancel methods.
 */
package se.pelrabex.mt.shell.modeling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules.Result;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.LockState;

public interface ModelingModel {

    /**
     * Eight compass directions in clockwise order from NORTH_WEST; startResize and canResize take
     * one, and reordering the constants changes their ordinal values.
     */
    public enum Direction {
        NORTH_WEST, NORTH, NORTH_EAST, EAST, SOUTH_EAST, SOUTH, SOUTH_WEST, WEST;
    }
    /**
     * Passed to moveOnDepth: two values step one place outward or inward, and two jump to the
     * outermost or innermost position.
     */
    public enum DepthPosition {
        NEXT_OUTWARD, NEXT_INWARD, OUTERMOST, INNERMOST;
    }
    /**
     * The same value goes to canAlignVertices and then alignVertices, so a caller can test an
     * alignment before applying it to a Selection.
     */
    public enum AlignType {
        ALIGN_CIRCLE, ALIGN_BOTTOM, ALIGN_HEIGHT, ALIGN_HORIZONTAL, ALIGN_HORIZONTAL_SPACING,
        ALIGN_LEFT_EDGE, ALIGN_RIGHT_EDGE, ALIGN_SIZE, ALIGN_TOP, ALIGN_VERTICAL,
        ALIGN_VERTICAL_HORIZONTAL, ALIGN_VERTICAL_SPACING, ALIGN_WIDTH;
    }

    /**
     * Three categories of rule a change can break: a model rule, an edge rule or a size rule.
     */
    public enum RuleBreakingReason {
        MODEL_RULE, EGDE_RULE, SIZE_RULE;
    }

    /**
     * Returned by setSymbolType instead of a bare UndoableEdit, so a failed change can report its
     * Result, a timeout and the symbol and model that broke a rule.
     */
    public interface SymbolTypeChangeResult {

        Result result();

        UndoableEdit getUndoableEdit();

        /**
         * Lets a caller tell a change that ran out of time apart from one refused by a rule, since
         * both come back through this same result type.
         */
        boolean isTimeout();

        // if type change was not successful
        
        MTCompleteSymbol getRuleBreakingSymbol();
        
        MTModelHeader getRuleBreakingModel();
    }

    /**
     * Returns a list of edits rather than one UndoableEdit; hasPattern asks the same question
     * about the same vertex and target pair without changing anything.
     */
    List<UndoableEdit> addPattern(MTCompleteVertex vertex, MTCompleteVertex target,
            EdgeRouter edgeRouter);

    boolean hasPattern(MTCompleteVertex vertex, MTCompleteVertex target);

    /**
     * The MTRemoteChangeHandler held here is the model's default, replaceable through
     * setDefaultErrorHandler.
     */
    MTRemoteChangeHandler getDefaultErrorHandler();

    void setDefaultErrorHandler(MTRemoteChangeHandler handler);

    void dispose();

    MTLanguage getLanguage();

    
    Collection<MTLanguage> getLanguages();

    ModelType getModelType();

    MTCompleteModel getModelData();

    LockState getLockState();

    List<SymbolType> getSymbolTypes();

    List<EdgeType> getEdgeTypes();

    void addModelingModelListener(ModelingModelListener listener);

    void removeModelingModelListener(ModelingModelListener listener);

    Dimension getDefaultSize(SymbolVariant type);

    
    Collection<MTCompleteLayer> getVisibleLayers();

    Collection<MTLayerType> getVisibleLayerTypes();

    Collection<MTLayerType> getHiddenLayerTypes();

    Collection<MTCompleteVertex> getVisibleVertices();

    List<MTCompleteVertex> getVertices();

    List<MTLayerType> getLayerTypes();

    void setVisibleLayerTypes(Collection<MTLayerType> types);

    void setLayerTypeOpacity(MTLayerType type, float opacity);

    void setLayerZOrder(final List<MTLayerType> layerTypes, final List<Integer> zOrder);

    void addLayerType(MTLayerType type);

    void removeLayerType(MTLayerType type);

    /**
     * Hit test at a point; visibleOnly limits it to visible vertices, and the wildcard lets
     * callers pass a collection of any MTVertexHeader subtype to skip.
     */
    MTCompleteVertex getVertex(Point point, boolean visibleOnly,
            Collection<? extends MTVertexHeader> excluded);

    Collection<MTCompleteVertex> getVertices(Rectangle area, boolean visibleOnly);

    Collection<MTCompleteEdge> getVisibleEdges();

    /**
     * Edge counterpart of getVertex, with its own visibility flag and a collection of any
     * MTEdgeHeader subtype to skip.
     */
    MTCompleteEdge getEdge(Point point, boolean visibleEdgesOnly,
                       Collection<? extends MTEdgeHeader> excluded);

    Point[] getSegment(Point point);

    
    /**
     * Unlike the vertex area query, this takes exactTest rather than a visibility flag.
     */
    Collection<MTCompleteEdge> getEdges(Rectangle area, boolean exactTest);

    MTEditState getEditState();

    boolean isLabelVisible(MTCompleteVertex vertex);

    boolean isLabelHideable(MTCompleteVertex vertex);

    void cancelMove();

    void cancelResize();

    Dimension getMaximumModelSize();

    void releaseLock();

    void reload();

    /**
     * Moving is split into startMove, then move with a delta, then finishMove, which alone returns
     * an UndoableEdit, or cancelMove, which returns nothing; resizing follows the same pattern.
     */
    void startMove(Selection selection, boolean copy, boolean overSelection);

    void startResize(Selection selection, Direction direction, boolean copy, boolean overSelection);

    /**
     * Both checks take the proposed delta as a Point and answer with a plain boolean rather than a
     * Result.
     */
    boolean canResize(Selection selection, Direction corner, Point delta);

    boolean canMove(Selection selection, Point delta);

    boolean isResizable(MTCompleteVertex vertex);

    boolean isMovable(MTCompleteVertex vertex);

    boolean isMovable(MTCompleteEdge edge);

    /**
     * Returns a Result rather than a boolean; it takes the same type, end vertices and control
     * points as createEdge.
     */
    Result canCreateEdge(EdgeType type, MTCompleteVertex source, MTCompleteVertex target,
        List<Point> controlPoints);

    boolean canAlignVertices(Selection selection, AlignType alignType);

    
    /**
     * The Result-returning checks here pair with addSymbol, copySubmodel and
     * copySubmodelUsingSymbols.
     */
    Result canAddSymbol(MTSymbol symbol);

    
    Result canCopySubmodel(Collection<MTCompleteVertex> nodes, Collection<MTCompleteEdge> edges, Point delta);

    
    Result canCopySubmodelUsingSymbol(Collection<MTCompleteVertex> nodes, Collection<MTCompleteEdge> edges, Point delta);

    boolean canSetDefaultSize(Selection selection);

    Result canRemove(Collection<MTCompleteVertex> nodes, Collection<MTCompleteEdge> edges);

    
    /**
     * ValidationException extends RuntimeException, so this and the other throws clauses naming it
     * document the failure without forcing callers to catch it.
     */
    void move(Point delta, boolean copy, boolean visibleGrids)
        throws ValidationException;

    
    void resize(Point delta) throws ValidationException;

    UndoableEdit createEdge(EdgeType edgeType, EdgeRouter edgeRouter, MTCompleteVertex fromVertex,
                        MTCompleteVertex toVertex, List<Point> controlPoints, String name, Font font, Color color)
            throws ValidationException;

    /**
     * The only method here that declares MTRemoteChangeException, alongside a load by numeric id
     * just below.
     */
    MTCompleteSymbol createSymbol(SymbolVariant type, String language) throws MTRemoteChangeException;

    MTCompleteSymbol loadSymbol(long id);

    
    UndoableEdit addSymbol(MTSymbol symbol, boolean hideLabel, Rectangle bounds, Font font, Color color)
            throws ValidationException;

    
    /**
     * Returns an array of edits rather than one UndoableEdit, and unlike addSymbol it declares no
     * ValidationException.
     */
    UndoableEdit[] addOutput(MTCompleteVertex vertex, MTSymbol symbol, boolean hideLabel, Font font,
            Color color, Rectangle bounds, boolean fromRight, EdgeRouter edgeRouter, EdgeType edgeType, boolean reversed,
            double fromOffset, double toOffset);

    
    UndoableEdit addEdge(boolean reverse, MTCompleteVertex vertex, MTCompleteVertex copyEdgeFromVertex,
            double widthRatio, double heightRatio, EdgeRouter edgeRouter, EdgeType edgeType)
            throws ValidationException;

    /**
     * Guarded by canRemove, which takes the same two collections.
     */
    UndoableEdit remove(Collection<MTCompleteVertex> nodes, Collection<MTCompleteEdge> edges)
            throws IllegalArgumentException, ValidationException;

    /**
     * Two copy variants, each checked by a matching canCopySubmodel or canCopySubmodelUsingSymbol
     * call with the same nodes, edges and delta.
     */
    UndoableEdit copySubmodel(Collection<MTCompleteVertex> currentNodes, Collection<MTCompleteEdge> currentEdges,
                         Point delta) throws ValidationException;

    UndoableEdit copySubmodelUsingSymbols(Collection<MTCompleteVertex> currentNodes, Collection<MTCompleteEdge> currentEdges, Point delta)
            throws ValidationException;

    UndoableEdit setDefaultSize(Selection selection) throws ValidationException;

    UndoableEdit setDefaultLabelSize(Selection selection) throws ValidationException;

    UndoableEdit setVerticesTranslated(Collection<MTCompleteVertex> vertices, MTLanguage language, boolean translated);

    UndoableEdit setEdgesTranslated(Collection<MTCompleteEdge> edges, MTLanguage language, boolean translated);

    /**
     * IllegalArgumentException and NullPointerException are unchecked, so listing them here and on
     * the setters below documents bad arguments without forcing a catch.
     */
    UndoableEdit setFreeze(Selection selection, boolean frozen) throws IllegalArgumentException, NullPointerException;

    UndoableEdit finishMove();

    UndoableEdit finishResize();

    UndoableEdit setLockProportions(Collection<MTCompleteVertex> vertices, boolean lockProportions)
            throws IllegalArgumentException, NullPointerException;

    UndoableEdit setCenterLabels(Collection<MTCompleteVertex> vertices, boolean centerLabels)
            throws IllegalArgumentException, NullPointerException;

    UndoableEdit setShowLabels(Collection<MTCompleteVertex> vertices, boolean visible);

    UndoableEdit setHolder(Collection<MTCompleteVertex> vertices, boolean holder)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit setAlignToGrid(Selection selection) throws IllegalArgumentException,
        NullPointerException;

    UndoableEdit setImage(Collection<MTCompleteVertex> vertices, final URL imageURL)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit setVertexBorder(Collection<MTCompleteVertex> vertices, BasicStroke stroke, Color color)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit setEdgeStroke(Collection<MTCompleteEdge> edges, BasicStroke stroke, Color color)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit alignVertices(Selection selection, AlignType alignType)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit adjustEdges(Collection<MTCompleteEdge> edges, boolean shrink)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit setLabelBounds(Collection<MTCompleteVertex> vertices, MTCompleteVertex template)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit setVertexLabelColor(Collection<MTCompleteVertex> vertices, Color color)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit moveToLayer(Collection<MTCompleteVertex> vertices,  MTLayerType newLayerType)
        throws NullPointerException;

    UndoableEdit setModelAsHome(Collection<MTCompleteVertex> vertices, boolean asHome)
        throws NullPointerException;

    /**
     * Returns a SymbolTypeChangeResult so that a refused change still reports why;
     * isTypeChangeOkLocally takes the same arguments and returns only a Result.
     */
    SymbolTypeChangeResult setSymbolType(Collection<MTCompleteVertex> vertices, SymbolVariant to)
        throws IllegalArgumentException, NullPointerException;

    
    Result isTypeChangeOkLocally(Collection<MTCompleteVertex> vertices, SymbolVariant to);

    UndoableEdit setVertexLabelFont(Collection<MTCompleteVertex> vertices, Font font)
        throws IllegalArgumentException, NullPointerException;

    /**
     * The second overload adds an MTLanguage and sets the title for that language.
     */
    UndoableEdit setVertexTitle(MTCompleteVertex vertex, final String title)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit setVertexTitle(MTCompleteVertex vertex, MTLanguage language, final String title)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit setEdgeLabelColor(Collection<MTCompleteEdge> edges, Color color)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit setEdgeLabelFont(Collection<MTCompleteEdge> edges, Font font)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit setEdgeTitle(MTCompleteEdge edge, final String title)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit setEdgeTitle(MTCompleteEdge edge, MTLanguage language, final String title)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit setEdgeType(Collection<MTCompleteEdge> edges, EdgeType type);

    UndoableEdit clearControlPoints(MTCompleteEdge edge);

    UndoableEdit setEdgeRouter(MTCompleteEdge edge, EdgeRouter edgeRouter);

    UndoableEdit addControlPoint(MTCompleteEdge edge, Point[] controlPoints, Point controlPoint);

    /**
     * Tells whether an edge can be placed on the vertex, answered as a boolean.
     */
    boolean canPlaceEdge(MTCompleteVertex vertex);

    UndoableEdit setColorTransformer(Collection<MTCompleteVertex> vertices, MTColorTransformer type)
        throws IllegalArgumentException, NullPointerException;

    UndoableEdit moveOnDepth(MTCompleteVertex vertex, DepthPosition position) 
            throws IllegalArgumentException, NullPointerException;

    UndoableEdit setHideArrow(Collection<MTCompleteEdge> edges, boolean hideArrow)
        throws IllegalArgumentException, NullPointerException;

    /**
     * Works on a whole Selection, unlike the edge setters that take a collection of edges.
     */
    UndoableEdit reverseDirection(Selection selection);

    UndoableEdit refreshEdges(Collection<MTCompleteEdge> edges);

    UndoableEdit replaceSymbol(MTCompleteVertex vertex, MTSymbol symbol);
}
