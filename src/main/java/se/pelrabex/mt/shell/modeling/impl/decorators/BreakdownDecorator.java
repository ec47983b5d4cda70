/*
 * Marks vertices and edges that lead to other models with a down-arrow icon, and opens those
 * models when an edge's marker is clicked. paint, getCursor and mousePressed each scan the
 * controller's visible elements on every call and apply isDecorated. isDecorated skips selected
 * elements and treats a single breakdown pointing at the element's own model as none. A press near
 * an edge's breakdown location starts a worker that looks up the headers in the background, then
 * opens the only one or shows a popup listing several. Vertex markers are painted but not
 * clickable here, and the decorator keeps no hover state.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.BreakdownsPopup;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class BreakdownDecorator implements ViewDecorator {

	/**
	 * Hit radius in pixels around an edge's breakdown location, also the basis of the icon and
	 * popup offsets.
	 */
	private static final int DISTANCE = 16;
	private final DefaultModelingController controller;
	private final DefaultModelingView view;
	private final Icon icon;

	public BreakdownDecorator(DefaultModelingController controller, DefaultModelingView view) {
		this.controller = controller;
		this.view = view;
		icon = new HiDpiIcon(URLS.createURL("icon:16/nav_down_white.png"));
	}

	@Override
	public UUID getUUID() {
		return UUID.fromString("819c5e7f-649b-4438-88d2-322639b3e36b");
	}

	@Override
	public String getName() {
		return Babel.getInstance().getLanguageBundle().getString("BreakdownDecorator.name");
	}

	@Override
	public Icon getIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t24/nav_down.png"));
	}

	@Override
	public Cursor getCursor(Point p) {
		for (MTCompleteEdge edge : controller.getModel().getVisibleEdges()) {
			if (isDecorated(edge)) {
				Point point = edge.getPath().getBreakdownLocation();
				// The hit area is a circle of radius 16 around the breakdown location, which paint
				// also uses as the icon's top-left corner.
				if (point != null && p.distance(point) < DISTANCE) {
					return new Cursor(Cursor.HAND_CURSOR);
				}
			}
		}
		return null;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isHovering(MTCompleteVertex vertex) {
		return false;
	}

	@Override
	public void mouseMoved(Point p) {
	}

	@Override
	public boolean mousePressed(Point p) {
		for (MTCompleteEdge edge : controller.getModel().getVisibleEdges()) {
			if (isDecorated(edge)) {
				Point point = edge.getPath().getBreakdownLocation();
				if (point != null && p.distance(point) < DISTANCE) {
					// Offsets the popup by 8 in each direction, the centre of a 16-pixel icon
					// drawn at the location.
					new BreakdownWorker(edge, new Point(point.x + DISTANCE / 2, point.y + DISTANCE / 2)).execute();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void mouseReleased(Point p) {
	}

	@Override
	public boolean keyPressed(KeyEvent e) {
		return false;
	}

	@Override
	public void setModelingRules(List<ModelingRules> modelingRules) {
	}

	@Override
	public void paint(Graphics2D g) {
		for (MTCompleteVertex vertex : controller.getModel().getVisibleVertices()) {
			// The clip test skips vertices outside the repaint region; edges are painted without
			// it.
			if (g.getClip().intersects(vertex.getBounds()) && isDecorated(vertex)) {
				Rectangle bounds = vertex.getBounds();
				// Worked example: 16*10/32 = 5 and 16*24/32 = 12, so for bounds (100,100,40,30)
				// the icon is drawn at (95,118), overlapping the lower-left corner.
				int x = (int) (bounds.getX() - DISTANCE * 10.0 / 32.0);
				int y = (int) (bounds.getY() + bounds.getHeight() - DISTANCE * 24.0 / 32.0);
				Composite c = g.getComposite();
				// 80 percent opacity, with the previous composite restored after each icon.
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
				icon.paintIcon(null, g, x, y);
				g.setComposite(c);
			}
		}
		for (MTCompleteEdge edge : controller.getModel().getVisibleEdges()) {
			if (isDecorated(edge)) {
				Point p = edge.getPath().getBreakdownLocation();
				if (p != null) {
					Composite c = g.getComposite();
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
					icon.paintIcon(null, g, p.x, p.y);
					g.setComposite(c);
				}
			}
		}
	}

	@Override
	public void setIconFactory(DrawableIconFactory iconFactory) {
	}

	@Override
	public void setLookAndFeels(List<ModelingLookAndFeel> lafs) {
	}

	@Override
	public void stopHover() {
	}

	private boolean isDecorated(MTCompleteVertex vertex) {
		// not for selected vertices
		if (controller.getSelectionModel().getCurrentSelection().getVertices().contains(vertex)) {
			return false;
		}
		// TEXT vertices and breakdown symbols are never marked.
		if (vertex.getType().getID().equals("TEXT") || vertex.isBreakdownSymbol()) {
			return false;
		}
		Collection<String> breakdownUUIDs = vertex.getSymbol().getBreakdownUUIDs();
		// A single UUID equal to the own model counts as no breakdown, any other single UUID as
		// one, and two or more always mark the vertex.
		if (breakdownUUIDs.size() == 1) {
			return !breakdownUUIDs.iterator().next().equals(vertex.getModel().getUUID());
		} else {
			return !breakdownUUIDs.isEmpty();
		}
	}

	private boolean isDecorated(MTCompleteEdge edge) {
		// not for selected edges
		if (controller.getSelectionModel().getCurrentSelection().getEdges().contains(edge)) {
			return false;
		}
		Collection<String> breakdownUUIDs = edge.getBreakdownUUIDs();
		// Same rule for edges: a lone reference to the edge's own model does not mark it.
		if (breakdownUUIDs.size() == 1) {
			return !breakdownUUIDs.iterator().next().equals(edge.getModel().getUUID());
		} else {
			return !breakdownUUIDs.isEmpty();
		}
	}

	private class BreakdownWorker extends SwingWorker<List<MTModelHeader>, Void> {
		private Point p;
		private MTCompleteEdge edge;

		public BreakdownWorker(MTCompleteEdge edge, Point p) {
			this.edge = edge;
			this.p = p;
		}

		@Override
		protected List<MTModelHeader> doInBackground() throws Exception {
			return edge.findBreakdownHeaders();
		}

		@Override
		protected void done() {
			try {
				List<MTModelHeader> models = get();
				// Removes any entry equal to the edge's model before counting; with no entries
				// left, nothing opens.
				models.remove(edge.getModel());
				List<MTModelHeader> breakdowns = models;
				if (breakdowns.size() == 1) {
					controller.getShell().open(breakdowns.get(0));
				} else if (breakdowns.size() > 1) {
					view.showPopup(new BreakdownsPopup(controller.getShell(), breakdowns), p);
				}
			} catch (IllegalStateException | InterruptedException | ExecutionException e) {
				// Failures are rethrown unchecked on the event thread.
				throw new RuntimeException(e);
			}
		}
	}
}
