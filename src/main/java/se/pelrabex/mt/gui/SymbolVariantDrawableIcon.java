/*
 * Draws a symbol's drawable as an icon whose shape keeps the width-to-height ratio of the symbol
 * variant's default size. Its border and color settings come from the current repository's color
 * scheme, and it draws no shadow. One constructor takes a variant, which enables the scheme
 * lookups. The other takes only a default size, so the scheme-dependent methods return null.
 */
package se.pelrabex.mt.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolVariant;

public class SymbolVariantDrawableIcon extends DrawableIcon {
	/**
	 * Two ratios closer than this count as matching, and the drawable is then only inset by two
	 * pixels on each side.
	 */
	private static final float RATIO_TRESHOLD = 0.1f;
	private SymbolVariant variant;
	private float sizeRatio = 1f;

	SymbolVariantDrawableIcon(MTStore store, DrawableRenderer renderer,
			Drawable drawable, Dimension size, SymbolVariant variant) {
		super(store, renderer, drawable, size);
		setVariant(variant);
	}
	SymbolVariantDrawableIcon(MTStore store, DrawableRenderer renderer,
			Drawable drawable, Dimension size, Dimension defaultSize) {
		super(store, renderer, drawable, size);
		// Only the ratio is kept; with no variant, the color-scheme methods below return null.
		sizeRatio = (float)defaultSize.width/defaultSize.height;
	}

	/// DrawableIcon
	
	@Override
	protected MTColorTransformer getColorTransformer() {
		MTColorScheme colorScheme = null;
		if( store.getCurrentRepository() != null )
			colorScheme = store.getCurrentRepository().getCurrentColorScheme();
		if(colorScheme!=null && variant!=null)
			return colorScheme.getTransformer(variant);
		return null;
	}
	protected Rectangle getDrawableBounds(Rectangle iconBounds, boolean shadow) {
		Rectangle bounds;
		// Shapes narrower than MAX_RATIO are drawn at a height of iconBounds.height divided by
		// MAX_RATIO and centered. For example, a ratio of 1 in a 16 by 16 icon gives round(16 /
		// 1.667) = 10, so a 10 by 10 box at offset 3, 3.
		if(sizeRatio<MAX_RATIO) {
			final Rectangle copy = new Rectangle();
			copy.height = Math.round((float)iconBounds.height/MAX_RATIO);
			copy.width = Math.round(sizeRatio*copy.height);
			copy.y = iconBounds.y+Math.round((iconBounds.height-copy.height)/2);
			copy.x = iconBounds.x+Math.round((iconBounds.width-copy.width)/2);;
			bounds = copy;
		} else {
			float originalRatio = (float)iconBounds.width/iconBounds.height;
			// The shape is wider than the icon, so it takes the full width, gets its height from
			// the ratio and is centered vertically. For example, ratio 2.5 in a 16 by 16 icon
			// gives 16 by 6 at y offset 5.
			if(sizeRatio-originalRatio>RATIO_TRESHOLD){
				final Rectangle copy = new Rectangle();
				copy.width = iconBounds.width;
				copy.height = (int)(copy.width/sizeRatio);
				copy.x = iconBounds.x;;
				copy.y = iconBounds.y+(iconBounds.height-copy.height)/2;
				bounds = copy;
			} else if(originalRatio-sizeRatio>RATIO_TRESHOLD){
				final Rectangle copy = new Rectangle();
				copy.height = iconBounds.height;
				copy.width = (int)(copy.height*sizeRatio);
				copy.y = iconBounds.y;
				copy.x = iconBounds.x+(iconBounds.width-copy.width)/2;
				bounds = copy;
			} else {
				// Linear scale
				int padding = 2;
				bounds = new Rectangle(iconBounds.x+padding, iconBounds.y+padding, iconBounds.width-padding*2, iconBounds.height-padding*2);
			}
		}
		return bounds;
	}
	protected void renderShadow(Graphics2D g2, int x, int y) {
		return;
	}
	@Override
	protected Stroke getBorderStroke() {
		MTColorScheme colorScheme = null;
		if( store.getCurrentRepository() != null )
			colorScheme = store.getCurrentRepository().getCurrentColorScheme();
		if(colorScheme!=null && variant!=null) {
			// Only whether the scheme defines a border stroke is used; when it does, the icon
			// draws a one-pixel stroke.
			Stroke stroke = colorScheme.getBorderStroke(variant);
			if(stroke!=null) return new BasicStroke(1);
		}
		return null;
	}
	protected Color getBorderColor() {
		MTColorScheme colorScheme = null;
		if( store.getCurrentRepository() != null )
			colorScheme = store.getCurrentRepository().getCurrentColorScheme();
		if(colorScheme!=null && variant!=null)
			return colorScheme.getBorderColor(variant);
		return null;
	}
	
	/// SymbolVariantDrawableIcon
	private static final float MAX_RATIO = 5f/3f;

	private void setVariant(SymbolVariant variant) {
		this.variant = variant;
		// Reads the variant's default size, so the variant must not be null.
		final Dimension defaultSize = variant.getDefaultSize();
		sizeRatio = (float)defaultSize.width/defaultSize.height;
	}
}
