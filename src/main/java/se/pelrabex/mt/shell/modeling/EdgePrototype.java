/*
 * Describes an edge still being drawn. setCurrentPoint sets the latest point and its vertex, and
 * pushCurrentPoint keeps that point. The other methods report the end vertices, points, shape and
 * state. ModelingView.setEdgePrototype receives it for display.
 */
package se.pelrabex.mt.shell.modeling;

import java.awt.Point;
import java.awt.Shape;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteVertex;

public interface EdgePrototype {

    
    void setCurrentPoint(Point point, MTCompleteVertex vertex);

    
    void pushCurrentPoint();

    
    MTCompleteVertex getFromVertex();

    
    MTCompleteVertex getToVertex();

    
    boolean isEmpty();

    
    Shape getShape();

    
    List<Point> getPoints();

    
    List<Point> getPoints(MTCompleteVertex vertex);

    
    boolean isClosed();

    
    boolean isKeepPlacing();

}
