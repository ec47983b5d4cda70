package se.pelrabex.mt.tools.graphics;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Image and display helpers.
 */
public final class GraphicsUtil {

    private static final Logger LOG = Logger.getLogger(GraphicsUtil.class.getName());

    private GraphicsUtil() {
    }

    /**
     * Reads an image completely, so that it can be painted at once (unlike the
     * asynchronously loaded images of {@link java.awt.Toolkit}).
     *
     * @param url where the image is, may be {@code null}
     * @return the image; a transparent 1x1 image if there is no image at
     * {@code url} or it cannot be read (the problem is logged)
     */
    public static BufferedImage getLoadedBufferedImage(URL url) {
        if (url != null) {
            try {
                BufferedImage image = ImageIO.read(url);
                if (image != null) {
                    return image;
                }
                LOG.log(Level.WARNING, "Unsupported image format: {0}", url);
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Could not read image " + url, ex);
            }
        } else {
            LOG.log(Level.WARNING, "Image not found");
        }
        return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Tells whether the main screen is a high-resolution ("Retina") display,
     * i.e. Java paints with at least two device pixels per user-space pixel.
     *
     * @return true for a high-resolution main screen, false when headless
     */
    public static boolean isRetinaDisplay() {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice();
        AffineTransform tx = device.getDefaultConfiguration().getDefaultTransform();
        return tx.getScaleX() >= 2.0 && tx.getScaleY() >= 2.0;
    }
}
