/*
 * Asks the drawable icon factory service for a square icon of a model type, symbol variant or edge
 * type, creating it only on first use. Sizing and painting pass through to that icon. When the
 * factory yields null, the size is 16 by 16 and nothing is painted.
 */
package se.pelrabex.mt.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

public class _DrawableIcon implements Icon {
	/**
	 * Looked up once and shared by all instances.
	 */
	private static DrawableIconFactory factory;
	private ModelType modelType;
	private SymbolVariant symbolVariant;
	private EdgeType edgeType;
	private Icon icon;
	private int size;
	
	public _DrawableIcon(ModelType modelType, int size) {
		this(size);
		this.modelType = modelType;
	}
	public _DrawableIcon(SymbolType symbolType, int size) {
		// Uses the symbol type's first variant, so the type needs at least one.
		this(symbolType.getVariants().get(0), size);
	}
	public _DrawableIcon(SymbolVariant variant, int size) {
		this(size);
		this.symbolVariant = variant;
	}
	public _DrawableIcon(EdgeType type, int size) {
		this(size);
		this.edgeType = type;
	}
	private _DrawableIcon(int size) {
		this.size = size;
	}
	
	/// Icon
	
	private Icon getDrawableIcon() {
		if(icon==null){
			if(factory==null)
				factory = ExtensionFramework.getService(DrawableIconFactory.class);
			// The first set field wins: the model type, then the variant, and otherwise the edge
			// type.
			if(modelType!=null)
				icon = factory.createDrawableIcon(modelType, new Dimension(size, size));
			else if(symbolVariant!=null)
				icon = factory.createDrawableIcon(symbolVariant, new Dimension(size, size));
			else
				icon = factory.createDrawableIcon(edgeType, new Dimension(size, size));
		}
		return icon;
	}
	@Override
	public int getIconHeight() {
		return getDrawableIcon()==null ? 16 : getDrawableIcon().getIconHeight();
	}
	@Override
	public int getIconWidth() {
		return getDrawableIcon()==null ? 16 : getDrawableIcon().getIconWidth();
	}
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if(getDrawableIcon()!=null)
			getDrawableIcon().paintIcon(c, g, x, y);
	}
}
