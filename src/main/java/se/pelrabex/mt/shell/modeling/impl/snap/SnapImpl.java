/*
 * Computes alignment and spacing guides for a rectangle being placed among the other vertices of a
 * model. reset stores the moving bounds in a SnapSupport and precomputes their eight corner and
 * edge-midpoint snap points. Each later inspectVertex call pairs those points with another
 * vertex's points and picks the closest pair. From which sides face each other, it then runs one
 * alignment check and one gap check, and both add SnapAnchor entries to the shared SnapSupport.
 * snapLabel works on its own and moves a label rectangle in place next to a vertex. clear and
 * setEnabled drop all state, so reset must run again before inspectVertex.
 */
package se.pelrabex.mt.shell.modeling.impl.snap;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.tools.geom.ShapeTools.Direction;

class SnapImpl implements Snap {

	/**
	 * Largest distance in pixels between a point of the moving bounds and a point of another
	 * vertex for that pair to be a candidate in inspectVertex, unless a relation widens the
	 * choice.
	 */
	public static final int SNAP_DISTANCE = 150;
	/**
	 * Offsets strictly below this in snapLabel, or at most this in the inspect methods, produce an
	 * anchor that carries a target rectangle.
	 */
	public static final int SNAP_LIMIT = 8;
	/**
	 * Offsets above SNAP_LIMIT but at most this produce a show-only anchor with no target
	 * rectangle.
	 */
	public static final int SHOW_LIMIT = 20;

	private final MTCompleteModel model;
	/**
	 * Gap used by the gap checks for every vertex except swimlanes; set by updateInsets.
	 */
	private Insets defaultInsets;
	private Insets swimlaneInsets;

	/**
	 * Holds the moving bounds and the collected anchors; it is null until reset runs while
	 * enabled, and null again after clear.
	 */
	private SnapSupport snapSupport = null;

	/**
	 * Snap points of the bounds given to the last reset; inspectVertex iterates them and needs the
	 * list to be non-null.
	 */
	private List<SnapPoint> snapPoints;

	private boolean enabled = true;

	public SnapImpl(MTCompleteModel model,
			List<ModelingLookAndFeel> lafs) {
		this.model = model;
		updateInsets(lafs);
	}

	/**
	 * Enabling and disabling both drop the current state, so reset is needed before the next
	 * inspectVertex.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		clear();
	}

	/**
	 * Final, so the call from the constructor cannot run an override. The look-and-feel distance
	 * replaces defaultInsets only when findPrio finds one. Otherwise a value from an earlier call
	 * stays, and on the first call the fallback is 30 top and bottom and 40 left and right.
	 */
	public final void updateInsets(List<ModelingLookAndFeel> lafs) {
		ModelingLookAndFeel.findPrio(lafs,
				model.getType(),
				l -> l.getMethodSupport(model))
				.ifPresent(support -> defaultInsets = support.getDistanceToNewSymbol());
		if (defaultInsets == null) {
			defaultInsets = new Insets(30, 40, 30, 40);
		}
		// Zero insets, so a gap snap against a swimlane puts the edges flush.
		swimlaneInsets = new Insets(0, 0, 0, 0);
	}

	@Override
	public Optional<SnapSupport> getSnapSupport() {
		return Optional.ofNullable(snapSupport);
	}

	/**
	 * Does nothing while disabled and keeps any earlier state. An existing SnapSupport is reused:
	 * it gets the new bounds and its reset is called, rather than a new object being built. The
	 * snap points are recomputed every time.
	 */
	@Override
	public void reset(Rectangle bounds) {
		if (!enabled) {
			return;
		}
		if (snapSupport == null) {
			snapSupport = new SnapSupport(bounds);
		} else {
			snapSupport.setBounds(bounds);
			snapSupport.reset();
		}
		snapPoints = getSnapPoints(bounds);
	}

	/**
	 * Empties and drops the point list, then resets and drops the SnapSupport. After this,
	 * getSnapSupport returns an empty Optional and inspectVertex cannot run until reset.
	 */
	@Override
	public void clear() {
		if (snapPoints != null) {
			snapPoints.clear();
			snapPoints = null;
		}
		if (snapSupport != null) {
			snapSupport.reset();
			snapSupport = null;
		}
	}

	/**
	 * Both rectangles get the five label points: four edge midpoints and the centre. Every vertex
	 * point is tested against every label point, but only the five facing pairs below count. When
	 * a pair is closer than SNAP_LIMIT, labelBounds is moved in place, so a later matching pair
	 * can override an earlier move; the label points keep their old coordinates. The result is the
	 * mutation of labelBounds, and the return value is false on every path.
	 */
	@Override
	public boolean snapLabel(Rectangle labelBounds, Rectangle vertexBounds) {
		if (!enabled) {
			return false;
		}
		final List<SnapPoint> labelSnapPoints = getLabelSnapPoints(labelBounds);
		final List<SnapPoint> vertexSnapPoints = getLabelSnapPoints(vertexBounds);

		vertexSnapPoints.forEach(vertexSnapPoint
				-> labelSnapPoints.forEach(labelSnapPoint -> {
			// Vertex top-centre against label bottom-centre centres the label over the vertex,
			// with its bottom 3 pixels above the vertex top. Example: vertex point (100, 50) and
			// label 40x12 give x = 100 - 20 = 80 and y = 50 - 12 - 3 = 35.
			if (vertexSnapPoint.getVerticalDirection() == Direction.TOP
					&& vertexSnapPoint.getHorizontalDirection() == Direction.CENTER
					&& labelSnapPoint.getVerticalDirection() == Direction.BOTTOM
					&& labelSnapPoint.getHorizontalDirection() == Direction.CENTER) {
				if (vertexSnapPoint.distance(labelSnapPoint) < SNAP_LIMIT) {
					labelBounds.x = vertexSnapPoint.x - Math.round(labelBounds.width / 2f);
					labelBounds.y = vertexSnapPoint.y - labelBounds.height - 3;
				}
			} else if (vertexSnapPoint.getVerticalDirection() == Direction.CENTER
					&& vertexSnapPoint.getHorizontalDirection() == Direction.RIGHT
					&& labelSnapPoint.getVerticalDirection() == Direction.CENTER
					&& labelSnapPoint.getHorizontalDirection() == Direction.LEFT) {
				// Vertex right-middle against label left-middle starts the label 3 pixels right of
				// the vertex, centred on the vertex's middle height.
				if (vertexSnapPoint.distance(labelSnapPoint) < SNAP_LIMIT) {
					labelBounds.x = vertexSnapPoint.x + 3;
					labelBounds.y = vertexSnapPoint.y - Math.round(labelBounds.height / 2f);
				}
			} else if (vertexSnapPoint.getVerticalDirection() == Direction.BOTTOM
					&& vertexSnapPoint.getHorizontalDirection() == Direction.CENTER
					&& labelSnapPoint.getVerticalDirection() == Direction.TOP
					&& labelSnapPoint.getHorizontalDirection() == Direction.CENTER) {
				// Bottom side: the label is centred under the vertex with its top 3 pixels below
				// the vertex bottom.
				if (vertexSnapPoint.distance(labelSnapPoint) < SNAP_LIMIT) {
					labelBounds.x = vertexSnapPoint.x - Math.round(labelBounds.width / 2f);
					labelBounds.y = vertexSnapPoint.y + 3;
				}
			} else if (vertexSnapPoint.getVerticalDirection() == Direction.CENTER
					&& vertexSnapPoint.getHorizontalDirection() == Direction.LEFT
					&& labelSnapPoint.getVerticalDirection() == Direction.CENTER
					&& labelSnapPoint.getHorizontalDirection() == Direction.RIGHT) {
				// Left side: the label's right edge ends 3 pixels before the vertex's left edge.
				if (vertexSnapPoint.distance(labelSnapPoint) < SNAP_LIMIT) {
					labelBounds.x = vertexSnapPoint.x - labelBounds.width - 3;
					labelBounds.y = vertexSnapPoint.y - Math.round(labelBounds.height / 2f);
				}
			} else if (vertexSnapPoint.getVerticalDirection() == Direction.CENTER
					&& vertexSnapPoint.getHorizontalDirection() == Direction.CENTER
					&& labelSnapPoint.getVerticalDirection() == Direction.CENTER
					&& labelSnapPoint.getHorizontalDirection() == Direction.CENTER) {
				// Centre against centre: the label is centred on the vertex.
				if (vertexSnapPoint.distance(labelSnapPoint) < SNAP_LIMIT) {
					labelBounds.x = vertexSnapPoint.x - Math.round(labelBounds.width / 2f);
					labelBounds.y = vertexSnapPoint.y - Math.round(labelBounds.height / 2f);
				}
			}
		})
		);

		return false;
	}

	/**
	 * Finds the closest pair between the stored snap points and otherVertex's eight points. From
	 * the sides of that pair it decides whether the moving bounds sit above, below, left or right
	 * of otherVertex. It then adds anchors for alignment along the shared side and for the
	 * standard gap. It needs a prior reset while enabled, and returns false on every path.
	 */
	@Override
	public boolean inspectVertex(MTCompleteVertex otherVertex,
			boolean hasRelation) {
		if (!enabled) {
			return false;
		}
		var ret = false;
		// Starts at MAX_VALUE so the first qualifying pair becomes the candidate.
		var minDistance = Double.MAX_VALUE;
		SnapPoint otherSnapPoint = null;
		SnapPoint thisSnapPoint = null;
		final List<SnapPoint> otherSnapPoints = getSnapPoints(otherVertex.getBounds());
		for (SnapPoint snapPoint : snapPoints) {
			for (SnapPoint p : otherSnapPoints) {
				// Overlapping vertices discard any candidate found so far
				if (otherVertex.getBounds().contains(snapPoint)) {
					// -1 is below any distance, so after this no later pair can become the
					// candidate, even in later outer iterations, and an overlap adds no anchors.
					// The break leaves only the inner loop.
					minDistance = -1;
					otherSnapPoint = null;
					thisSnapPoint = null;
					break;
				}
				var d = snapPoint.distance(p);
				// A pair qualifies when it is closer than SNAP_DISTANCE. With a relation, it also
				// qualifies at any distance when the other vertex's point is an edge midpoint,
				// meaning one axis is CENTER; && binds tighter than ||.
				if (d < SNAP_DISTANCE
						|| hasRelation
						&& (p.getHorizontalDirection() == Direction.CENTER
						|| p.getVerticalDirection() == Direction.CENTER)) {
					if (d < minDistance) {
						minDistance = d;
						otherSnapPoint = p;
						thisSnapPoint = snapPoint;
					}
				}
			}
		}

		if (otherSnapPoint != null && thisSnapPoint != null) {
			// Placement names where the moving bounds sit relative to otherVertex: the other's
			// bottom paired with this top means BOTTOM, that is, below.
			Direction verticalPlacement = null;
			Direction horizontalPlacement = null;
			if (otherSnapPoint.getVerticalDirection() == Direction.BOTTOM
					&& thisSnapPoint.getVerticalDirection() == Direction.TOP) {
				verticalPlacement = Direction.BOTTOM;
			} else if (otherSnapPoint.getVerticalDirection() == Direction.TOP
					&& thisSnapPoint.getVerticalDirection() == Direction.BOTTOM) {
				verticalPlacement = Direction.TOP;
			}

			if (otherSnapPoint.getHorizontalDirection() == Direction.LEFT
					&& thisSnapPoint.getHorizontalDirection() == Direction.RIGHT) {
				horizontalPlacement = Direction.LEFT;
			} else if (otherSnapPoint.getHorizontalDirection() == Direction.RIGHT
					&& thisSnapPoint.getHorizontalDirection() == Direction.LEFT) {
				horizontalPlacement = Direction.RIGHT;
			}
			// Only a pair on facing edges of one axis leads to anchors. A corner-to-corner pair
			// such as other bottom-right with this top-left sets both placements, a pair with no
			// facing sides sets neither, and both cases add nothing. Above or below means aligning
			// along x and checking the vertical gap.
			if (verticalPlacement != null && horizontalPlacement == null) {
				inspectHorizontally(otherVertex, verticalPlacement, minDistance, hasRelation);
				inspectGapVertically(otherVertex, verticalPlacement, minDistance);
			} else if (horizontalPlacement != null && verticalPlacement == null) {
				// Left or right means aligning along y and checking the horizontal gap.
				inspectVertically(otherVertex, horizontalPlacement, minDistance, hasRelation);
				inspectGapHorizontally(otherVertex, horizontalPlacement, minDistance);
			}
		}

		return ret;
	}

	/**
	 * Compares the moving bounds with the other vertex along y by centre, bottom edge and top
	 * edge. Example: bounds y 100 height 40 (centre 120) against other y 104 height 50 (centre
	 * 129) give centre 9, bottom 14, top 4, minimum 4. Centre and bottom then get show-only
	 * anchors, and top snaps with r.y = 104.
	 */
	private void inspectVertically(MTCompleteVertex vertex, Direction side,
			double vertexDistance, boolean hasRelation) {
		final Rectangle other = vertex.getBounds();
		final Rectangle bounds = snapSupport.getBounds();
		final Point center = getCenter(bounds);
		final Point otherCenter = getCenter(other);
		int distanceCenter = Math.abs(center.y - otherCenter.y);
		int distanceBottom = Math.abs((bounds.y + bounds.height)
				- (other.y + other.height));
		int distanceTop = Math.abs(bounds.y - other.y);
		int minDistance = Math.min(distanceCenter,
				Math.min(distanceBottom, distanceTop));

		// Reachable only with a relation, since inspectVertex accepts pairs at SNAP_DISTANCE or
		// more only then. A far related vertex yields at most a centre anchor hidden from display,
		// and no edge or show-only anchors.
		if (vertexDistance > SNAP_DISTANCE) {
			if (!hasRelation) {
				throw new RuntimeException("vertexDistance is to large for not having a relation");
			}
			if (distanceCenter <= SNAP_LIMIT && distanceCenter == minDistance) {
				final Rectangle r = new Rectangle(bounds);
				r.y = otherCenter.y - Math.round(bounds.height / 2f);
				final SnapAnchor snapAnchor = new SnapAnchor(ShapeTools.Orientation.VERTICAL,
						side, Direction.CENTER, vertex, vertexDistance,
						true, distanceCenter, r);
				snapAnchor.setShowSnap(false);
				snapSupport.addSnapAnchor(snapAnchor);
			}
			return;
		}

		// Centre and bottom snap only when they are also the smallest of the three offsets, so
		// ties let more than one snap; the top test has no such condition.
		if (distanceCenter <= SNAP_LIMIT && distanceCenter == minDistance) {
			final Rectangle r = new Rectangle(bounds);
			r.y = otherCenter.y - Math.round(bounds.height / 2f);
			snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.VERTICAL,
					side, Direction.CENTER, vertex, vertexDistance, true,
					distanceCenter, r));
		} else if (distanceCenter <= SHOW_LIMIT) {
			snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.VERTICAL,
					side, Direction.CENTER, vertex, vertexDistance));
		}

		if (distanceBottom <= SNAP_LIMIT && distanceBottom == minDistance) {
			final Rectangle r = new Rectangle(bounds);
			// Aligns bottom edges: r.y is the other's bottom minus the moving height.
			r.y = other.y + other.height - bounds.height;
			snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.VERTICAL,
					side, Direction.BOTTOM, vertex, vertexDistance, true,
					distanceBottom, r));
		} else if (distanceBottom <= SHOW_LIMIT) {
			snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.VERTICAL,
					side, Direction.BOTTOM, vertex, vertexDistance));
		}

		if (distanceTop <= SNAP_LIMIT) {
			final Rectangle r = new Rectangle(bounds);
			r.y = other.y;
			snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.VERTICAL,
					side, Direction.TOP, vertex, vertexDistance, true, distanceTop, r));
		} else if (distanceTop <= SHOW_LIMIT) {
			snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.VERTICAL,
					side, Direction.TOP, vertex, vertexDistance));
		}
	}

	/**
	 * Does the same checks as inspectVertically along x, using right and left edges. Here the left
	 * edge, like centre and right, must also be the smallest offset to snap.
	 */
	private void inspectHorizontally(MTCompleteVertex vertex, Direction side,
			double vertexDistance, boolean hasRelation) {

		final Rectangle other = vertex.getBounds();
		final Rectangle bounds = snapSupport.getBounds();
		final Point center = getCenter(bounds);
		final Point otherCenter = getCenter(other);

		int distanceCenter = Math.abs(center.x - otherCenter.x);
		int distanceRight = Math.abs((bounds.x + bounds.width)
				- (other.x + other.width));
		int distanceLeft = Math.abs(bounds.x - other.x);
		int minDistance = Math.min(distanceCenter, Math.min(distanceRight, distanceLeft));

		// Same relation-only branch as the vertical check: a far related vertex gives only a
		// hidden centre anchor.
		if (vertexDistance > SNAP_DISTANCE) {
			if (!hasRelation) {
				throw new RuntimeException("vertexDistance is to large for not having a relation");
			}
			if (distanceCenter <= SNAP_LIMIT && distanceCenter == minDistance) {
				final Rectangle r = new Rectangle(bounds);
				r.x = otherCenter.x - Math.round(bounds.width / 2f);
				final SnapAnchor snapAnchor = new SnapAnchor(ShapeTools.Orientation.HORIZONTAL,
						side, Direction.CENTER, vertex, vertexDistance, true, distanceCenter, r);
				snapAnchor.setShowSnap(false);
				snapSupport.addSnapAnchor(snapAnchor);
			}
			return;
		}

		if (distanceCenter <= SNAP_LIMIT && distanceCenter == minDistance) {
			final Rectangle r = new Rectangle(bounds);
			r.x = otherCenter.x - Math.round(bounds.width / 2f);
			snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.HORIZONTAL,
					side, Direction.CENTER, vertex, vertexDistance, true,
					distanceCenter, r));
		} else if (distanceCenter <= SHOW_LIMIT) {
			snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.HORIZONTAL,
					side, Direction.CENTER, vertex, vertexDistance));
		}

		if (distanceRight <= SNAP_LIMIT && distanceRight == minDistance) {
			final Rectangle r = new Rectangle(bounds);
			r.x = other.x + other.width - bounds.width;
			snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.HORIZONTAL,
					side, Direction.RIGHT, vertex, vertexDistance, true,
					distanceRight, r));
		} else if (distanceRight <= SHOW_LIMIT) {
			snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.HORIZONTAL,
					side, Direction.RIGHT, vertex, vertexDistance));
		}

		if (distanceLeft <= SNAP_LIMIT && distanceLeft == minDistance) {
			final Rectangle r = new Rectangle(bounds);
			r.x = other.x;
			snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.HORIZONTAL,
					side, Direction.LEFT, vertex, vertexDistance, true, distanceLeft, r));
		} else if (distanceLeft <= SHOW_LIMIT) {
			snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.HORIZONTAL,
					side, Direction.LEFT, vertex, vertexDistance));
		}
	}

	/**
	 * Adds an anchor for keeping the vertex's inset as a gap on the facing side. TOP means the
	 * moving bounds sit above, so their bottom is compared with other.y minus insets.top. Example:
	 * other.y 200, insets.top 30, bounds y 120 height 45 give bottom 165 against a target of 170,
	 * an offset of 5. That snaps with r.y = 200 - 30 - 45 = 125.
	 */
	private void inspectGapVertically(MTCompleteVertex vertex,
			ShapeTools.Direction verticalPlacement, double vertexDistance) {
		final Rectangle other = vertex.getBounds();
		final Rectangle bounds = snapSupport.getBounds();
		final Insets insets = getInsets(vertex);
		// inspectVertex passes only TOP or BOTTOM here; any other value adds nothing.
		switch (verticalPlacement) {
			case TOP:
				int distance = Math.abs(bounds.y + bounds.height
						- (other.y - insets.top));
				if (distance <= SNAP_LIMIT) {
					final Rectangle r = new Rectangle(bounds);
					r.y = other.y - insets.top - bounds.height;
					snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.VERTICAL,
							verticalPlacement,
							Direction.BOTTOM,
							vertex, vertexDistance,
							true, distance, r,
							true, insets.top));
				} else if (distance <= SHOW_LIMIT) {
					// Show-only gap anchors carry no rectangle and Integer.MAX_VALUE as their
					// distance.
					snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.VERTICAL,
							verticalPlacement, Direction.BOTTOM, vertex, vertexDistance,
							false, Integer.MAX_VALUE, null,
							true, insets.top));
				}
				break;
			case BOTTOM:
				// Below: the moving top is compared with the other's bottom plus insets.bottom.
				distance = Math.abs(bounds.y - (other.y + other.height
						+ insets.bottom));
				if (distance <= SNAP_LIMIT) {
					final Rectangle r = new Rectangle(bounds);
					r.y = other.y + other.height + insets.bottom;
					snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.VERTICAL,
							verticalPlacement,
							Direction.TOP,
							vertex, vertexDistance,
							true, distance, r,
							true, insets.bottom));
				} else if (distance <= SHOW_LIMIT) {
					snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.VERTICAL,
							verticalPlacement,
							Direction.TOP,
							vertex, vertexDistance,
							false, Integer.MAX_VALUE, null,
							true, insets.bottom));
				}
				break;
		}
	}

	/**
	 * LEFT means the moving bounds sit left of the vertex, so their right edge is compared with
	 * other.x minus insets.left; RIGHT compares their left edge with the other's right edge plus
	 * insets.right. Example with the default left inset of 40: other.x 300 and bounds x 150 width
	 * 100 give 250 against 260, an offset of 10, which is only shown.
	 */
	private void inspectGapHorizontally(MTCompleteVertex vertex,
			ShapeTools.Direction horizontalPlacement, double vertexDistance) {
		final Rectangle other = vertex.getBounds();
		final Rectangle bounds = snapSupport.getBounds();
		final Insets insets = getInsets(vertex);
		switch (horizontalPlacement) {
			case LEFT:
				int distance = Math.abs(bounds.x + bounds.width
						- (other.x - insets.left));
				if (distance <= SNAP_LIMIT) {
					final Rectangle r = new Rectangle(bounds);
					r.x = other.x - insets.left - bounds.width;
					snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.HORIZONTAL,
							horizontalPlacement,
							Direction.RIGHT,
							vertex, vertexDistance,
							true, distance, r,
							true, insets.left));
				} else if (distance <= SHOW_LIMIT) {
					snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.HORIZONTAL,
							horizontalPlacement,
							Direction.RIGHT,
							vertex, vertexDistance,
							false, Integer.MAX_VALUE, null,
							true, insets.left));
				}
				break;
			case RIGHT:
				distance = Math.abs(bounds.x - (other.x + other.width
						+ insets.right));
				if (distance <= SNAP_LIMIT) {
					final Rectangle r = new Rectangle(bounds);
					r.x = other.x + other.width + insets.right;
					snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.HORIZONTAL,
							horizontalPlacement,
							Direction.LEFT,
							vertex, vertexDistance,
							true, distance, r,
							true, insets.right));
				} else if (distance <= SHOW_LIMIT) {
					snapSupport.addSnapAnchor(new SnapAnchor(ShapeTools.Orientation.HORIZONTAL,
							horizontalPlacement,
							Direction.LEFT,
							vertex, vertexDistance,
							false, Integer.MAX_VALUE, null,
							true, insets.right));
				}
				break;
		}
	}

	/**
	 * Eight points clockwise from the top-left corner, four corners and four edge midpoints, each
	 * tagged with its vertical and horizontal side; there is no centre point.
	 */
	private List<SnapPoint> getSnapPoints(Rectangle bounds) {
		final List<SnapPoint> points = new ArrayList<>();
		final Point center = getCenter(bounds);
		points.add(new SnapPoint(Direction.TOP, Direction.LEFT, bounds.x, bounds.y));
		points.add(new SnapPoint(Direction.TOP, Direction.CENTER, center.x, bounds.y));
		points.add(new SnapPoint(Direction.TOP, Direction.RIGHT,
				bounds.x + bounds.width, bounds.y));
		points.add(new SnapPoint(Direction.CENTER, Direction.RIGHT,
				bounds.x + bounds.width, center.y));
		points.add(new SnapPoint(Direction.BOTTOM, Direction.RIGHT,
				bounds.x + bounds.width, bounds.y + bounds.height));
		points.add(new SnapPoint(Direction.BOTTOM, Direction.CENTER,
				center.x, bounds.y + bounds.height));
		points.add(new SnapPoint(Direction.BOTTOM, Direction.LEFT,
				bounds.x, bounds.y + bounds.height));
		points.add(new SnapPoint(Direction.CENTER, Direction.LEFT, bounds.x, center.y));
		return points;
	}

	/**
	 * Four edge midpoints plus the centre and no corners, so snapLabel can only place labels
	 * centred on a side or on the vertex.
	 */
	private List<SnapPoint> getLabelSnapPoints(Rectangle bounds) {
		final List<SnapPoint> points = new ArrayList<>();
		final Point center = getCenter(bounds);
		points.add(new SnapPoint(Direction.TOP, Direction.CENTER, center.x, bounds.y));
		points.add(new SnapPoint(Direction.CENTER, Direction.RIGHT,
				bounds.x + bounds.width, center.y));
		points.add(new SnapPoint(Direction.BOTTOM, Direction.CENTER,
				center.x, bounds.y + bounds.height));
		points.add(new SnapPoint(Direction.CENTER, Direction.LEFT, bounds.x, center.y));

		points.add(new SnapPoint(Direction.CENTER, Direction.CENTER, center.x, center.y));
		return points;
	}

	/**
	 * Centre of the shape's bounds as given by ShapeTools.getBounds, rounded to whole pixels;
	 * Math.round on a double returns a long, hence the cast.
	 */
	private Point getCenter(Shape shape) {
		var bounds = ShapeTools.getBounds(shape, null, null);
		return new Point((int) Math.round(bounds.getCenterX()),
				(int) Math.round(bounds.getCenterY()));
	}

	// Swimlanes use no gap; all other symbols use the look and feel's distance
	private Insets getInsets(MTCompleteVertex vertex) {
		// Matches only the drawable's simple class name, so any class with another simple name, a
		// subclass included, gets defaultInsets.
		var d = vertex.getDrawable();
		if (d.getClass().getSimpleName().equals("SwimlaneDrawable")) {
			return swimlaneInsets;
		} else {
			return defaultInsets;
		}
	}
}
