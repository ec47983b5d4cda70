/*
 * Couples an AWT point with two ShapeTools directions that are set once by a constructor and read
 * through getters, while x and y stay as mutable as in any Point.
 */
package se.pelrabex.mt.shell.modeling.impl.snap;

import java.awt.Point;

import se.pelrabex.mt.tools.geom.ShapeTools;

/**
 * Point that also carries a vertical and a horizontal direction.
 */

class SnapPoint extends Point {
	
	private final ShapeTools.Direction verticalDirection;
	private final ShapeTools.Direction horizontalDirection;	
	
	/**
	 * Leaves the coordinates at the origin, as Point's no-argument constructor does.
	 */
	public SnapPoint(ShapeTools.Direction verticalDirection, ShapeTools.Direction horizontalDirection) {		
		this.verticalDirection = verticalDirection;
		this.horizontalDirection = horizontalDirection;				
	}
	
	/**
	 * Takes p's coordinates as a copy, so later changes to p do not reach this point.
	 */
	public SnapPoint(ShapeTools.Direction verticalDirection, ShapeTools.Direction horizontalDirection, Point p) {
		super(p);
		this.verticalDirection = verticalDirection;
		this.horizontalDirection = horizontalDirection;		
	}
	
	public SnapPoint(ShapeTools.Direction verticalDirection, ShapeTools.Direction horizontalDirection, int x, int y) {
		super(x, y);
		this.verticalDirection = verticalDirection;
		this.horizontalDirection = horizontalDirection;		
	}
			
	public ShapeTools.Direction getVerticalDirection() {
		return verticalDirection;
	}

	public ShapeTools.Direction getHorizontalDirection() {
		return horizontalDirection;
	}
}
