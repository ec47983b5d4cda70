package galvovan.url;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Supplies the application's own URL protocols. It is installed once, with
 * {@link URL#setURLStreamHandlerFactory}, when the application starts; for
 * all other protocols it returns null so that the standard handlers are used.
 * <p>
 * {@code icon:} URLs name an icon of the application, e.g.
 * {@code icon:t24/home.png}. The icon is read from the resource
 * {@code /icons/<theme>/<path>} of the icon theme in the system property
 * {@code mt.icon.theme}, or from {@code /icons/<path>} when the theme has no
 * such icon. A path segment of the form {@code color1=<rgb>} (the RGB value
 * in hexadecimal, as {@link Integer#toString(int, int)} writes it) is not part
 * of the file name: it asks for the icon painted in that color, keeping its
 * transparency, e.g. {@code icon:t16/color1=-ff0000/delete.png}.
 */
public class CustomURLStreamHandlerFactory implements URLStreamHandlerFactory {

    /** The protocol of the application icons. */
    private static final String ICON_PROTOCOL = "icon";

    /** The system property naming the icon theme. */
    private static final String THEME_PROPERTY = "mt.icon.theme";

    private static final String ICON_ROOT = "/icons/";

    private static final String COLOR_PARAMETER = "color1";

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (ICON_PROTOCOL.equalsIgnoreCase(protocol)) {
            return new IconHandler();
        }
        return null;
    }

    /**
     * Opens {@code icon:} URLs.
     */
    private static final class IconHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return new IconConnection(u);
        }
    }

    /**
     * A connection to one icon resource.
     */
    private static final class IconConnection extends URLConnection {

        private URL resource;

        private Integer color;

        IconConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (connected) {
                return;
            }
            String path = url.getPath();
            if (path == null || path.isEmpty()) {
                path = url.toExternalForm().substring(ICON_PROTOCOL.length() + 1);
            }
            List<String> names = new ArrayList<>();
            for (String segment : path.split("/")) {
                if (segment.isEmpty()) {
                    continue;
                }
                int eq = segment.indexOf('=');
                if (eq < 0) {
                    names.add(segment);
                } else if (COLOR_PARAMETER.equals(segment.substring(0, eq))) {
                    try {
                        color = Integer.parseInt(segment.substring(eq + 1), 16);
                    } catch (NumberFormatException ex) {
                        throw new IOException("Invalid color in " + url, ex);
                    }
                }
            }
            String name = String.join("/", names);
            String theme = System.getProperty(THEME_PROPERTY);
            if (theme != null && !theme.isEmpty()) {
                resource = CustomURLStreamHandlerFactory.class.getResource(ICON_ROOT + theme + "/" + name);
            }
            if (resource == null) {
                resource = CustomURLStreamHandlerFactory.class.getResource(ICON_ROOT + name);
            }
            if (resource == null) {
                throw new FileNotFoundException("No icon " + url);
            }
            connected = true;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (color == null) {
                return resource.openStream();
            }
            BufferedImage image = ImageIO.read(resource);
            if (image == null) {
                throw new IOException("Not an image: " + resource);
            }
            BufferedImage colored = new BufferedImage(image.getWidth(), image.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            int rgb = color & 0xFFFFFF;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int alpha = image.getRGB(x, y) & 0xFF000000;
                    colored.setRGB(x, y, alpha | rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(colored, "png", out);
            return new ByteArrayInputStream(out.toByteArray());
        }

        @Override
        public String getContentType() {
            return guessContentTypeFromName(url.getPath());
        }
    }
}
