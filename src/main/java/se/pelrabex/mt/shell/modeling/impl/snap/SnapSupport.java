/*
 * Collects snap anchors for one rectangle and decides which of them stay snapped, then reports or
 * applies the resulting shift. addSnapAnchor keeps only the nearest anchors of each orientation
 * snapped, allowing ties only at the same target coordinate. It also drops any anchor on the same
 * side that a nearer vertex covers. getSnapOffset reports the shift, snap moves the rectangle
 * itself, and reset empties the set for the next pass. The set is backed by a ConcurrentHashMap,
 * so streaming it while it changes does not throw ConcurrentModificationException.
 */
package se.pelrabex.mt.shell.modeling.impl.snap;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.pelrabex.mt.tools.geom.ShapeTools;

public class SnapSupport {

	private final Set<SnapAnchor> snaps = Collections.newSetFromMap(new ConcurrentHashMap<SnapAnchor, Boolean>());
	private Rectangle bounds;	
	
	public SnapSupport(Rectangle bounds) {
		this.bounds = bounds;		
	}
	
	public Rectangle getBounds() {
		return bounds;
	}
	
	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}
	
	public void reset() {
		snaps.clear();	
	}
	
	/**
	 * Each axis takes the first snapped anchor of its orientation, or stays 0 if there is none;
	 * for example, bounds.x 100 and an anchor's new x of 96 give offset.x -4. Anchors added
	 * through addSnapAnchor leave snapped anchors of one orientation at one coordinate, so the
	 * pick does not change the result.
	 */
	public Point getSnapOffset() {
		Point offset = new Point(0, 0);
		
		snaps.stream()
			.filter(sa -> sa.getOrientation() == ShapeTools.Orientation.HORIZONTAL && sa.isSnapped())
			.findFirst().ifPresent(sa -> offset.x = sa.getNewBounds().x - bounds.x);
		snaps.stream()
			.filter(sa -> sa.getOrientation() == ShapeTools.Orientation.VERTICAL && sa.isSnapped())
			.findFirst().ifPresent(sa -> offset.y = sa.getNewBounds().y - bounds.y);
		
		return offset;		
	}
	
	/**
	 * Uses the same choice as getSnapOffset but writes into bounds, which moves the very Rectangle
	 * passed to the constructor or setBounds.
	 */
	public void snap() {
		snaps.stream()
			.filter(sa -> sa.getOrientation() == ShapeTools.Orientation.HORIZONTAL && sa.isSnapped())
			.findFirst().ifPresent(sa -> bounds.x = sa.getNewBounds().x);
		snaps.stream()
			.filter(sa -> sa.getOrientation() == ShapeTools.Orientation.VERTICAL && sa.isSnapped())
			.findFirst().ifPresent(sa -> bounds.y = sa.getNewBounds().y);
	}
	
	public void addSnapAnchor(SnapAnchor snapAnchor) {		
		if (snapAnchor.isSnapped()) {			
			Comparator<SnapAnchor> snapComparator;                                                    
			// The tie check compares x for horizontal anchors and y for vertical ones.
			if (snapAnchor.getOrientation() == ShapeTools.Orientation.HORIZONTAL) {
				snapComparator = (s1, s2) -> Integer.compare(s1.getNewBounds().x, s2.getNewBounds().x); 
			} else {                                                                            
				snapComparator = (s1, s2) -> Integer.compare(s1.getNewBounds().y, s2.getNewBounds().y);
			}	
									
			Optional<SnapAnchor> minAnchor = snaps.stream()
					.filter(sa -> sa.getOrientation() == snapAnchor.getOrientation() && sa.isSnapped())
					.min((s1, s2) -> Integer.compare(s1.getSnapDistance(), s2.getSnapDistance()));					
			
			if (minAnchor.isPresent()) {											
				// A strictly closer anchor unsnaps every earlier one of its orientation; for
				// example, a new distance of 3 beats an existing 5.
				if (snapAnchor.getSnapDistance() < minAnchor.get().getSnapDistance()) {
					snaps.stream()
							.filter(sa -> sa.getOrientation() == snapAnchor.getOrientation() && sa.isSnapped())
							.forEach(sa -> sa.setSnapped(false));					
				} else if (snapAnchor.getSnapDistance() != minAnchor.get().getSnapDistance()
						|| snapComparator.compare(snapAnchor, minAnchor.get()) != 0) {
					snapAnchor.setSnapped(false);
				}								
			}
		}
		
		// Drops existing anchors on the same side that lie farther from their vertex, when the
		// start of their snap segment, moved onto the new anchor's vertex row or column, falls
		// inside that vertex's bounds.
		snaps.removeIf(sa -> {
			if (sa.getSide() == snapAnchor.getSide() && sa.getVertexDistance() > snapAnchor.getVertexDistance()) {				
				Rectangle b = snapAnchor.getVertex().getBounds();						
				Point p = sa.getSnapSegement()[0];
				
				if (snapAnchor.getOrientation() == ShapeTools.Orientation.HORIZONTAL) {
					p.y = b.y;					
				} else {
					p.x = b.x;
				}							
				
				if (b.contains(p)) {										
					return true;
				}
			}
			return false;
		});
		
		// The mirror test: the new anchor is left out if a nearer anchor's vertex covers the start
		// of its segment.
		boolean ignore = snaps.stream().anyMatch(sa ->  {
			if (sa.getSide() == snapAnchor.getSide() && sa.getVertexDistance() < snapAnchor.getVertexDistance()) {							
				Rectangle b = sa.getVertex().getBounds();				
				Point p = snapAnchor.getSnapSegement()[0];	
				
				if (snapAnchor.getOrientation() == ShapeTools.Orientation.HORIZONTAL) {
					p.y = b.y;					
				} else {
					p.x = b.x;
				}							
				
				if (b.contains(p)) {										
					return true;
				}
			}
			
			return false;
		});
		
		// Unsnapped anchors are still stored here as long as no nearer vertex covers them.
		if (!ignore) {			
			snaps.add(snapAnchor);
		}
	}

	public Set<SnapAnchor> getSnapAnchors() {
		return snaps;
	}

	public boolean hasSnaps() {
		return !snaps.isEmpty();
	}
	
}
