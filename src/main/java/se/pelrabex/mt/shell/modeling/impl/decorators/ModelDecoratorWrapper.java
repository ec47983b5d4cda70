/*
 * Adapts an extension ModelDecorator to the ViewDecorator interface so that it can be listed
 * beside the view's own decorators. Only the UUID, name and icon are forwarded to the delegate.
 * Every other method is inert: it paints nothing, handles no input, reports itself active and
 * never hovering. ModelingViewSettings wraps hideable, enabled extension decorators this way to
 * give each one a switch, and getDelegate returns the wrapped instance.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;

public class ModelDecoratorWrapper implements ViewDecorator {

	private final ModelDecorator delegate;

	public ModelDecoratorWrapper(ModelDecorator aModelDecorator) {
		delegate = aModelDecorator;
	}

	public ModelDecorator getDelegate() {
		return delegate;
	}

	@Override
	public void setLookAndFeels(List<ModelingLookAndFeel> aModelingLookAndFeel) {
		// nothing to do
	}

	@Override
	public void setIconFactory(DrawableIconFactory aIconFactory) {
		// nothing to do
	}

	@Override
	public void setModelingRules(List<ModelingRules> aModelingRules) {
		// nothing to do
	}

	@Override
	public UUID getUUID() {
		return delegate.getUUID();
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public Icon getIcon() {
		return delegate.getIcon();
	}

	@Override
	public boolean isActive() {
		// This always returns true, because the on/off state shown in ModelingViewSettings comes
		// from ViewDecoratorFilter rather than from this method.
		return true;
	}

	@Override
	public boolean isHovering(MTCompleteVertex aMTCompleteVertex) {
		return false;
	}

	@Override
	public void paint(Graphics2D aGraphics2D) {
		// do nothing
	}

	@Override
	public void mouseMoved(Point aPoint) {
		// do nothing
	}

	@Override
	public boolean mousePressed(Point aPoint) {
		return false;
	}

	@Override
	public void mouseReleased(Point aPoint) {
		// do nothing
	}

	@Override
	public boolean keyPressed(KeyEvent aKeyEvent) {
		return false;
	}

	@Override
	public Cursor getCursor(Point aPoint) {
		return null;
	}

	@Override
	public void stopHover() {
		// do nothing
	}
}
