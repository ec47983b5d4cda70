/*
 * Supplies a small tag for each vertex whose symbol has a non-blank prefix: a rounded box holding
 * the trimmed prefix text. Edges get no drawable. The tag has two shapes. Index 0 is the rounded
 * outline, filled light and stroked gray, and index 1 is the text rectangle, painted with black
 * text. Placement is computed once in the constructor from the vertex bounds. It goes at the
 * top-right corner for INFORMATION_MODEL and CONCEPT_MODEL models and centered on the top edge
 * otherwise. Whether the decorator can be hidden follows the profile's use-object-identity
 * setting.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PrefixDecorator implements ModelDecorator {

	@Override
	public UUID getUUID() {
		return UUID.fromString("5fedf160-1eda-11e3-8224-0800200c9a66");
	}

	@Override
	public String getName() {
		return Babel.getInstance().getLanguageBundle().getString("PrefixDecorator.name");
	}

	@Override
	public Icon getIcon() {
		try {
			return new HiDpiIcon(new URL("icon:t24/fingerprint.png"));
		} catch (MalformedURLException ex) {
			return null;
		}
	}

	public Drawable getDrawable(MTCompleteEdge aMTCompleteEdge) {
		// not supported
		return null;
	}

	public Drawable getDrawable(MTCompleteVertex aMTCompleteVertex) {
		String id = aMTCompleteVertex.getSymbol().getPrefix();
		// A null, empty or whitespace-only prefix yields no drawable, so the vertex gets no tag.
		if (id == null || id.trim().isEmpty()) {
			return null;
		}
		return new PrefixDrawable(aMTCompleteVertex.getUUID(), aMTCompleteVertex.getBounds(), id.trim(),
				aMTCompleteVertex.getModel().getTypeID(), aMTCompleteVertex.getSymbol().getTypeID());
	}

	@Override
	public boolean isHideable() {
		return ApplicationProfileDudemeister.instance().isUseObjectIdentity();
	}

	private class PrefixDrawable implements Drawable {

		private final int SHAPE_OUTLINE = 0;
		private final int SHAPE_TEXT = 1;
		private final String uuid;
		private final Rectangle bounds;
		private final String prefix;
		private final Font font;
		private final Rectangle textBounds;
		private final RoundRectangle2D outline;

		public PrefixDrawable(String uuid, Rectangle bounds, String prefix, String modelType, String symbolType) {

			this.uuid = uuid;
			this.bounds = bounds;
			this.prefix = prefix;

			font = new Font("Arial", Font.PLAIN, 10);

			// A throwaway Canvas is used only to obtain FontMetrics for the 10-point Arial font
			// when no on-screen component is available.
			FontMetrics fm = new Canvas().getFontMetrics(font);

			// If the prefix measures 20 px, textWidth is 24. For an INFORMATION_MODEL vertex at
			// x=100, width=80, y=50, the text box starts at x=158 and y=47, so it extends 2 px
			// past the right edge and 3 px above the top.
			int textWidth = fm.stringWidth(prefix) + 4;
			int textHeight = fm.getHeight();
			if ("INFORMATION_MODEL".equals(modelType)
					|| "CONCEPT_MODEL".equals(modelType)) {
				textBounds = new Rectangle(bounds.x + bounds.width - textWidth + 2, bounds.y - 3, textWidth, textHeight);
			} else {
				// With a text height of 13, integer division gives 13/2=6, so y = 50-6-2 = 42 and
				// the box straddles the vertex's top edge. Its x of 128 centers it for width 80.
				textBounds = new Rectangle(bounds.x + (bounds.width - textWidth) / 2, bounds.y - textHeight / 2 - 2, textWidth,
						textHeight);
			}

			int padding = 6;
			// The outline begins 3 px left of the text box and is 6 px wider, which gives 3 px
			// padding on each side. It is 1 px taller, with 4-pixel corner arcs.
			outline = new RoundRectangle2D.Double(textBounds.x - padding / 2, textBounds.y, textBounds.width + padding,
					textBounds.height + 1, 4, 4);

		}

		public String getId() {
			// The ID is derived from the vertex UUID, giving one distinct ID per decorated vertex.
			return "alias-drawable-" + uuid;
		}

		@Override
		public boolean isPaintTransformable(PaintMode aPaintMode, int aShapeIndex) {
			return false;
		}

		public Paint getPaint(PaintMode aPaintMode, int aShapeIndex, Rectangle aParentModelBounds) {
			switch (aPaintMode) {
			case FILL:
				// Only the outline gets fill and stroke colors, and the text shape returns null
				// for both. Text paint is black for any shape index.
				return aShapeIndex == SHAPE_OUTLINE ? new Color(250, 250, 250) : null;
			case STROKE:
				return aShapeIndex == SHAPE_OUTLINE ? new Color(170, 170, 170) : null;
			case TEXT:
				return Color.BLACK;
			}
			return null;
		}

		public boolean hasShadow() {
			return false;
		}

		@Override
		public int getShapeCount(Rectangle aParentModelBounds) {
			return 2;
		}

		@Override
		public Shape getOutline(Rectangle aParentModelBounds) {
			return outline;
		}

		@Override
		public Shape getShape(int aShapeIndex, Rectangle aParentModelBounds) {
			// Any index other than 0 returns the text rectangle, matching the shape count of 2.
			return aShapeIndex == SHAPE_OUTLINE ? outline : textBounds;
		}

		@Override
		public boolean isBorder(int aShapeIndex) {
			return false;
		}

		public boolean isFillImage(int aIndex) {
			return false;
		}

		public Stroke getStroke(int aShapeIndex) {
			return aShapeIndex == SHAPE_OUTLINE ? new BasicStroke(1) : null;
		}

		@Override
		public BufferedImage getFillImage(int aShapeIndex, MTLanguage aMTLanguage) {
			return null;
		}

		public boolean hasText(int aShapeIndex) {
			return aShapeIndex == SHAPE_TEXT;
		}

		public String getText(int aShapeIndex, MTLanguage aMTLanguage) {
			return prefix;
		}

		public Font getTextFont(int aShapeIndex) {
			return font;
		}

		public TextDirection getTextDirection(int aShapeIndex) {
			return TextDirection.HORIZONTAL;
		}

		public TextHorizontalAlign getTextHorizontalAlign(int aShapeIndex) {
			return TextHorizontalAlign.CENTER;
		}

		public TextVerticalAlign getTextVerticalAlign(int aShapeIndex) {
			return TextVerticalAlign.MIDDLE;
		}

	}

}
