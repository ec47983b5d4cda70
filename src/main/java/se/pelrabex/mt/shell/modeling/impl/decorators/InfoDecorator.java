/*
 * Paints a small translucent information icon near the bottom-right corner of each visible vertex
 * that carries extra content: extension documents, plain documents, or non-empty rich-text
 * attributes. No icon is painted on selected vertices or on vertices whose type ID is TEXT or
 * TOPIC. paint walks the controller's visible vertices, skips those outside the graphics clip, and
 * asks isDecorated about the rest. The mouse, key and hover methods either do nothing or return
 * false, so this decorator never consumes input. The controller supplies both the model and the
 * current selection, so the icons follow the selection on the next repaint.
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
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class InfoDecorator implements ViewDecorator {

	private final DefaultModelingController controller;
	private final Icon icon;

	public InfoDecorator(DefaultModelingController aController) {
		controller = aController;
		// The 16-pixel icon is loaded once here and reused on every paint, while getIcon builds a
		// separate 24-pixel icon on each call.
		icon = new HiDpiIcon(URLS.createURL("icon:16/information_white.png"));
	}

	@Override
	public UUID getUUID() {
		// ModelingViewSettings lists this same UUID among the decorators it gives no on/off
		// switch.
		return UUID.fromString("4ebe1a80-f3c5-4e76-b086-3bac76f76a4f");
	}

	@Override
	public String getName() {
		return Babel.getInstance().getLanguageBundle().getString("InfoDecorator.name");
	}

	@Override
	public Icon getIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t24/information.png"));
	}

	@Override
	public void setModelingRules(List<ModelingRules> aModelingRules) {
		// ignore
	}

	@Override
	public Cursor getCursor(Point aPoint) {
		return null;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isHovering(MTCompleteVertex aMTCompleteVertex) {
		return false;
	}

	@Override
	public void mouseMoved(Point aPoint) {
		// ignore mouse events since we are not drawing buttons etc
	}

	@Override
	public boolean mousePressed(Point aPoint) {
		return false;
	}

	@Override
	public void mouseReleased(Point aPoint) {
		// ignore mouse events since we are not drawing buttons etc
	}

	@Override
	public boolean keyPressed(KeyEvent aKeyEvent) {
		return false;
	}

	@Override
	public void paint(Graphics2D aGraphics2D) {

		for (MTCompleteVertex vertex : controller.getModel().getVisibleVertices()) {
			// Vertices outside the region being repainted are skipped before the more costly
			// isDecorated lookups run.
			if (!aGraphics2D.getClip().intersects(vertex.getBounds())) {
				continue;
			}
			if (isDecorated(vertex)) {
				Rectangle bounds = vertex.getBounds();
				// The icon's top-left corner sits 11 px left of and 12 px above the vertex's
				// bottom-right corner. For example, bounds of x=100, width=80, y=50 and height=40
				// give x=169 and y=78.
				int x = (int) (bounds.getX() + (bounds.getWidth() - 11));
				int y = (int) (bounds.getY() + (bounds.getHeight() - 12));
				// The current composite is saved and restored after painting so the 0.8 alpha does
				// not carry over to later drawing on the same Graphics2D.
				Composite c = aGraphics2D.getComposite();
				aGraphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
				icon.paintIcon(null, aGraphics2D, x, y);
				aGraphics2D.setComposite(c);
			}
		}
	}

	@Override
	public void setIconFactory(DrawableIconFactory aIconFactory) {
		// we are not using an icon factory
	}

	@Override
	public void setLookAndFeels(List<ModelingLookAndFeel> aModelingLookAndFeel) {
		// we are not using look and feels
	}

	@Override
	public void stopHover() {
		// ignore since we are not drawing buttons etc
	}

	private boolean isDecorated(MTCompleteVertex aVertex) {
		// never decorated in any case when selected
		if (controller.getSelectionModel().getCurrentSelection().getVertices().contains(aVertex)) {
			return false;
		}
		// never decorated for text and topic objects
		if ((aVertex.getType().getID().equals("TEXT")) || (aVertex.getType().getID().equals("TOPIC"))) {
			return false;
		} else {
			// Extension documents are checked first, and the method returns true at the first
			// provider with a non-empty list. Only when none match does it fall through to plain
			// documents and rich-text attributes.
			for (String provider : aVertex.getSymbol().getExtensionDocumentProviders()) {
				if (!aVertex.getSymbol().getExtensionDocuments(provider).isEmpty()) {
					return true;
				}
			}
			// The attribute filter counts only attributes that are non-empty and whose data type
			// is "se.pelrabex.rich.text". Either a document or one such attribute is enough to
			// decorate the vertex.
			if (!aVertex.getSymbol().getDocuments().isEmpty() || !aVertex.getSymbol()
					.getAttributes(attr -> !attr.isEmpty() && attr.getType().getDataType().equals("se.pelrabex.rich.text")).isEmpty()) {
				return true;
			}
		}
		return false;
	}

}
