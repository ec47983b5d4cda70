package se.pelrabex.mt.ui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BaseMultiResolutionImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * An icon that paints its image scaled to the icon size, so that images with a
 * higher resolution than the icon stay sharp on scaled (high dpi) screens.
 * <p>
 * For {@code icon:} URLs that name a size the icon has that height
 * ({@code icon:t24/...} is 24 pixels high, {@code icon:model/16/...} 16);
 * otherwise it has the size of the image. An image that cannot be loaded gives
 * an empty icon of that size.
 */
public class HiDpiIcon implements Icon {

    private static final Logger LOGGER = Logger.getLogger(HiDpiIcon.class.getName());

    private static final int DEFAULT_SIZE = 16;

    private static final Pattern SIZE_SEGMENT = Pattern.compile("[a-z]*(\\d+)");

    /** Decoded images by URL. */
    private static final Map<String, Image> CACHE = new ConcurrentHashMap<>();

    private final Image image;

    private final int width;

    private final int height;

    /**
     * Creates an icon showing the image behind the given URL.
     *
     * @param url the image URL, may be null
     */
    public HiDpiIcon(URL url) {
        this.image = url == null ? null : cachedImage(url);
        int size = url == null ? -1 : sizeOf(url);
        if (size > 0) {
            this.height = size;
            this.width = image == null ? size
                    : Math.max(1, Math.round((float) image.getWidth(null) * size / image.getHeight(null)));
        } else if (image != null) {
            this.width = image.getWidth(null);
            this.height = image.getHeight(null);
        } else {
            this.width = DEFAULT_SIZE;
            this.height = DEFAULT_SIZE;
        }
    }

    /**
     * Creates an icon with the size of the given (loaded) image.
     *
     * @param image the image, may be null
     */
    public HiDpiIcon(Image image) {
        this(image == null ? null : new Image[]{image});
    }

    /**
     * Creates an icon from resolution variants of one image. The first image
     * gives the icon size; when painting, the variant that best fits the
     * device resolution is used.
     *
     * @param images the variants, smallest first
     */
    public HiDpiIcon(Image[] images) {
        if (images == null || images.length == 0 || images[0] == null) {
            this.image = null;
        } else if (images.length == 1) {
            this.image = images[0];
        } else {
            this.image = new BaseMultiResolutionImage(images);
        }
        int w = image == null ? -1 : image.getWidth(null);
        int h = image == null ? -1 : image.getHeight(null);
        this.width = w < 0 ? DEFAULT_SIZE : w;
        this.height = h < 0 ? DEFAULT_SIZE : h;
    }

    /**
     * Returns the image of this icon.
     *
     * @return the image, or null if it could not be loaded
     */
    public Image getImage() {
        return image;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (image == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.drawImage(image, x, y, width, height, c);
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    /**
     * Empties the image cache and loads the images cached so far again, in
     * the background, so that icons created from now on show what the URLs
     * serve at this point (for instance after the icon theme has been set).
     *
     * @return a future that completes when all images have been loaded again
     */
    public static CompletableFuture<?> initializeCache() {
        List<String> urls = new ArrayList<>(CACHE.keySet());
        CACHE.clear();
        List<CompletableFuture<Void>> loads = new ArrayList<>();
        for (String url : urls) {
            loads.add(CompletableFuture.runAsync(() -> {
                try {
                    cachedImage(new URL(url));
                } catch (MalformedURLException ex) {
                    LOGGER.log(Level.FINE, "Cannot reload " + url, ex);
                }
            }));
        }
        return CompletableFuture.allOf(loads.toArray(new CompletableFuture<?>[0]));
    }

    /**
     * Returns the image behind the URL, loading it on first use.
     */
    private static Image cachedImage(URL url) {
        String key = url.toExternalForm();
        Image result = CACHE.get(key);
        if (result == null) {
            result = load(url);
            if (result != null) {
                CACHE.put(key, result);
            }
        }
        return result;
    }

    private static Image load(URL url) {
        try {
            Image result = ImageIO.read(url);
            if (result == null) {
                LOGGER.log(Level.FINE, "No image behind {0}", url);
            }
            return result;
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "Cannot load icon " + url, ex);
            return null;
        }
    }

    /**
     * Returns the icon size named by an {@code icon:} URL ({@code icon:t24/...},
     * {@code icon:16/...}, {@code icon:model/16/...}), or -1.
     */
    private static int sizeOf(URL url) {
        if (!"icon".equalsIgnoreCase(url.getProtocol())) {
            return -1;
        }
        String[] segments = url.toExternalForm().substring("icon:".length())
                .replaceFirst("^/+", "").split("/", 3);
        Matcher m = SIZE_SEGMENT.matcher(segments[0]);
        if (m.matches()) {
            return Integer.parseInt(m.group(1));
        }
        if ("model".equals(segments[0]) && segments.length > 1 && segments[1].matches("\\d+")) {
            return Integer.parseInt(segments[1]);
        }
        return -1;
    }
}
