/*
 * Paints a light grey copy of another icon. The source is painted into an ARGB buffer sized to the
 * target graphics' scale, and each pixel is mapped through toGray. The buffer is cached and reused
 * until a paint arrives with a different scale.
 */
package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * A light grey version of another icon, used as the disabled icon of
 * buttons. The source icon is rendered at the resolution of the target
 * graphics (so HiDPI screens stay sharp) and converted to grey, keeping its
 * transparency.
 */
public class UIGrayscaleIcon implements Icon {

    private final Icon source;
    private BufferedImage cache;
    private double cacheScaleX;
    private double cacheScaleY;

    public UIGrayscaleIcon(Icon source) {
        this.source = source;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int w = getIconWidth();
        int h = getIconHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            AffineTransform tx = g2.getTransform();
            // The scale is clamped to at least 1, so the buffer is never coarser than the icon.
            // Taking the absolute value handles mirrored transforms. For example, a 1.5 scale
            // turns a 16x16 icon into a 24x24 buffer.
            double sx = Math.max(1, Math.abs(tx.getScaleX()));
            double sy = Math.max(1, Math.abs(tx.getScaleY()));
            BufferedImage image = getImage(c, w, h, sx, sy);
            // Drawing the buffer at the logical size w by h lets the transform map each buffer
            // pixel onto about one device pixel.
            g2.drawImage(image, x, y, w, h, null);
        } finally {
            g2.dispose();
        }
    }

    private BufferedImage getImage(Component c, int w, int h, double sx, double sy) {
        if (cache == null || cacheScaleX != sx || cacheScaleY != sy) {
            int iw = (int) Math.ceil(w * sx);
            int ih = (int) Math.ceil(h * sy);
            BufferedImage image = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
            Graphics2D ig = image.createGraphics();
            try {
                // Scaling first lets the source paint at its logical coordinates while filling the
                // larger buffer.
                ig.scale(sx, sy);
                source.paintIcon(c, ig, 0, 0);
            } finally {
                ig.dispose();
            }
            for (int py = 0; py < ih; py++) {
                for (int px = 0; px < iw; px++) {
                    image.setRGB(px, py, toGray(image.getRGB(px, py)));
                }
            }
            cache = image;
            cacheScaleX = sx;
            cacheScaleY = sy;
        }
        return cache;
    }

    /**
     * Converts one ARGB pixel to a brightened grey of the same alpha.
     */
    private static int toGray(int argb) {
        int a = (argb >>> 24) & 0xff;
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        int luminance = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
        // Grey levels are squeezed into the range 110 to 255. Black becomes 110 and white becomes
        // 110 + 145 = 255, so every result is light.
        int gray = 110 + luminance * 145 / 255;
        return (a << 24) | (gray << 16) | (gray << 8) | gray;
    }

    @Override
    public int getIconWidth() {
        return source.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return source.getIconHeight();
    }
}
