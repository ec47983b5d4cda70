/*
 * Wraps a Graphics2D and passes each Graphics and Graphics2D call straight to it, returning its
 * result unchanged. The proxy keeps no drawing state of its own: color, paint, stroke, font,
 * transform, clip and hints all live in the wrapped graphics, so a getter answers with what the
 * wrapped graphics holds, including changes made to it directly. Each method forwards to its own
 * counterpart on the wrapped graphics, never through another method of the proxy, so a subclass
 * that changes one method affects only calls that reach that method. Copies made by create are
 * themselves proxies around copies of the wrapped graphics.
 */
package se.pelrabex.mt.ui;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that forwards every call to a wrapped Graphics2D.
 * Subclasses override single methods to change how drawing reaches the
 * wrapped instance (for example to replace paints a target format can not
 * handle).
 */
public class UIGraphics2DProxy extends Graphics2D {

    /** The graphics all calls are forwarded to. */
    protected Graphics2D instance;

    /**
     * Every method dereferences the wrapped graphics, so null is refused here; the field is
     * protected and is not checked again after construction.
     */
    public UIGraphics2DProxy(Graphics2D instance) {
        if (instance == null) {
            throw new IllegalArgumentException("instance must not be null");
        }
        this.instance = instance;
    }

    /**
     * Graphics.create is declared to return Graphics, so the copy is cast back, and a copy that is
     * not a Graphics2D makes this throw ClassCastException. The copy is a plain UIGraphics2DProxy,
     * not an instance of the calling subclass, so a subclass's changed methods do not apply to
     * graphics made here unless it overrides both create methods as well.
     */
    @Override
    public Graphics create() {
        return new UIGraphics2DProxy((Graphics2D) instance.create());
    }

    /**
     * The wrapped graphics translates the copy to (x, y) and intersects its clip with the width by
     * height rectangle there; for example, after create(10, 20, 100, 50), drawing at (0, 0) in the
     * copy lands at (10, 20) in the original.
     */
    @Override
    public Graphics create(int x, int y, int width, int height) {
        return new UIGraphics2DProxy((Graphics2D) instance.create(x, y, width, height));
    }

    /**
     * Forwarded whole, so the edge shading is worked out inside the wrapped graphics, and a
     * subclass override of setColor or fillRect is not involved in drawing 3D rectangles.
     */
    @Override
    public void draw3DRect(int x, int y, int width, int height, boolean raised) {
        instance.draw3DRect(x, y, width, height, raised);
    }

    @Override
    public void fill3DRect(int x, int y, int width, int height, boolean raised) {
        instance.fill3DRect(x, y, width, height, raised);
    }

    /**
     * Uses the wrapped graphics' current stroke and paint; drawRect, drawOval and the other shape
     * calls forward on their own and do not pass through draw or fill.
     */
    @Override
    public void draw(Shape s) {
        instance.draw(s);
    }

    /**
     * The result is the wrapped graphics' answer: false while not all pixels of the image are
     * available yet, with the observer notified as more arrive.
     */
    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        return instance.drawImage(img, xform, obs);
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        instance.drawImage(img, op, x, y);
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        instance.drawRenderedImage(img, xform);
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        instance.drawRenderableImage(img, xform);
    }

    /**
     * The four drawString overloads, drawGlyphVector, drawChars and drawBytes each forward
     * separately, so intercepting text means overriding each of them that is used.
     */
    @Override
    public void drawString(String str, int x, int y) {
        instance.drawString(str, x, y);
    }

    @Override
    public void drawString(String str, float x, float y) {
        instance.drawString(str, x, y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        instance.drawString(iterator, x, y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        instance.drawString(iterator, x, y);
    }

    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        instance.drawGlyphVector(g, x, y);
    }

    @Override
    public void fill(Shape s) {
        instance.fill(s);
    }

    @Override
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        return instance.hit(rect, s, onStroke);
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return instance.getDeviceConfiguration();
    }

    @Override
    public void setComposite(Composite comp) {
        instance.setComposite(comp);
    }

    /**
     * Sets the paint on the wrapped graphics only; setColor forwards on its own and does not pass
     * through here, so a subclass replacing paints in this method needs setColor too to catch
     * plain colors.
     */
    @Override
    public void setPaint(Paint paint) {
        instance.setPaint(paint);
    }

    @Override
    public void setStroke(Stroke s) {
        instance.setStroke(s);
    }

    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        instance.setRenderingHint(hintKey, hintValue);
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return instance.getRenderingHint(hintKey);
    }

    @Override
    public void setRenderingHints(Map<?, ?> hints) {
        instance.setRenderingHints(hints);
    }

    @Override
    public void addRenderingHints(Map<?, ?> hints) {
        instance.addRenderingHints(hints);
    }

    @Override
    public RenderingHints getRenderingHints() {
        return instance.getRenderingHints();
    }

    /**
     * Transform changes compose with the wrapped graphics' current transform and stay on it, so
     * they apply to every later drawing call, whether made through the proxy or on the wrapped
     * graphics directly.
     */
    @Override
    public void translate(int x, int y) {
        instance.translate(x, y);
    }

    @Override
    public void translate(double tx, double ty) {
        instance.translate(tx, ty);
    }

    @Override
    public void rotate(double theta) {
        instance.rotate(theta);
    }

    @Override
    public void rotate(double theta, double x, double y) {
        instance.rotate(theta, x, y);
    }

    @Override
    public void scale(double sx, double sy) {
        instance.scale(sx, sy);
    }

    @Override
    public void shear(double shx, double shy) {
        instance.shear(shx, shy);
    }

    @Override
    public void transform(AffineTransform tx) {
        instance.transform(tx);
    }

    @Override
    public void setTransform(AffineTransform tx) {
        instance.setTransform(tx);
    }

    /**
     * Under the Graphics2D contract the returned transform is a copy, so changing it does not move
     * later drawing; setTransform does.
     */
    @Override
    public AffineTransform getTransform() {
        return instance.getTransform();
    }

    @Override
    public Paint getPaint() {
        return instance.getPaint();
    }

    @Override
    public Composite getComposite() {
        return instance.getComposite();
    }

    @Override
    public void setBackground(Color color) {
        instance.setBackground(color);
    }

    @Override
    public Color getBackground() {
        return instance.getBackground();
    }

    @Override
    public Stroke getStroke() {
        return instance.getStroke();
    }

    @Override
    public void clip(Shape s) {
        instance.clip(s);
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        return instance.getFontRenderContext();
    }

    @Override
    public Color getColor() {
        return instance.getColor();
    }

    /**
     * Per the Graphics2D contract, setting a color also makes it the current paint of the wrapped
     * graphics, so getPaint afterwards returns this color even though setPaint was not called.
     */
    @Override
    public void setColor(Color c) {
        instance.setColor(c);
    }

    @Override
    public void setPaintMode() {
        instance.setPaintMode();
    }

    /**
     * Until setPaintMode is called, every later draw through the proxy alternates pixels between
     * the current color and c1.
     */
    @Override
    public void setXORMode(Color c1) {
        instance.setXORMode(c1);
    }

    @Override
    public Font getFont() {
        return instance.getFont();
    }

    @Override
    public void setFont(Font font) {
        instance.setFont(font);
    }

    @Override
    public FontMetrics getFontMetrics() {
        return instance.getFontMetrics();
    }

    @Override
    public FontMetrics getFontMetrics(Font f) {
        return instance.getFontMetrics(f);
    }

    @Override
    public Rectangle getClipBounds() {
        return instance.getClipBounds();
    }

    @Override
    public Rectangle getClipBounds(Rectangle r) {
        return instance.getClipBounds(r);
    }

    /**
     * Answered with getClipBounds on the wrapped graphics, which gives the same bounding
     * rectangle, or null when no clip is set.
     */
    @Override
    @Deprecated
    public Rectangle getClipRect() {
        return instance.getClipBounds();
    }

    @Override
    public boolean hitClip(int x, int y, int width, int height) {
        return instance.hitClip(x, y, width, height);
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
        instance.clipRect(x, y, width, height);
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
        instance.setClip(x, y, width, height);
    }

    @Override
    public Shape getClip() {
        return instance.getClip();
    }

    /**
     * A null clip removes clipping on the wrapped graphics, whereas clip(Shape) above narrows the
     * existing clip instead of replacing it.
     */
    @Override
    public void setClip(Shape clip) {
        instance.setClip(clip);
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        instance.copyArea(x, y, width, height, dx, dy);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        instance.drawLine(x1, y1, x2, y2);
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        instance.fillRect(x, y, width, height);
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        instance.drawRect(x, y, width, height);
    }

    @Override
    public void clearRect(int x, int y, int width, int height) {
        instance.clearRect(x, y, width, height);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        instance.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        instance.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        instance.drawOval(x, y, width, height);
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        instance.fillOval(x, y, width, height);
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        instance.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        instance.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        instance.drawPolyline(xPoints, yPoints, nPoints);
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        instance.drawPolygon(xPoints, yPoints, nPoints);
    }

    @Override
    public void drawPolygon(Polygon p) {
        instance.drawPolygon(p);
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        instance.fillPolygon(xPoints, yPoints, nPoints);
    }

    @Override
    public void fillPolygon(Polygon p) {
        instance.fillPolygon(p);
    }

    @Override
    public void drawChars(char[] data, int offset, int length, int x, int y) {
        instance.drawChars(data, offset, length, x, y);
    }

    @Override
    public void drawBytes(byte[] data, int offset, int length, int x, int y) {
        instance.drawBytes(data, offset, length, x, y);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return instance.drawImage(img, x, y, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return instance.drawImage(img, x, y, width, height, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return instance.drawImage(img, x, y, bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor,
            ImageObserver observer) {
        return instance.drawImage(img, x, y, width, height, bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            ImageObserver observer) {
        return instance.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
            Color bgcolor, ImageObserver observer) {
        return instance.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    }

    /**
     * Disposes the wrapped graphics itself, so the proxy must not be used afterwards; on a proxy
     * made by create this releases only that copy, not the graphics it was copied from.
     */
    @Override
    public void dispose() {
        instance.dispose();
    }
}
