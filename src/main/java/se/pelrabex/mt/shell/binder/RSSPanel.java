package se.pelrabex.mt.shell.binder;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdesktop.swingx.VerticalLayout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.UIHyperlinkLabel;

/**
 * Lists the items of an RSS 2.0 feed by title. An item with a link is shown
 * as a hyperlink that opens the link in the desktop browser. The feed is read
 * in the background; the panel takes the width of the scroll pane it is shown
 * in.
 */
public class RSSPanel extends JPanel implements Scrollable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = Logger.getLogger(RSSPanel.class.getName());

    private static final int TIMEOUT_MILLIS = 15000;

    private final transient Runnable onLoaded;

    /**
     * @param onLoaded run on the event dispatch thread once the items of a
     * feed are shown
     */
    public RSSPanel(Runnable onLoaded) {
        super(new VerticalLayout());
        this.onLoaded = onLoaded;
        setOpaque(false);
    }

    /**
     * Reads a feed in the background and shows its items in place of what the
     * panel showed before. If the feed cannot be read, a short message is
     * shown instead.
     *
     * @param feed the address of the feed
     * @return completed on the event dispatch thread when the items are shown,
     * or failed with the reason the feed could not be read
     */
    public CompletableFuture<Void> load(URL feed) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        WorkChain.start().make(() -> readItems(feed)).send((items, err) -> {
            removeAll();
            if (err.isPresent()) {
                LOG.log(Level.WARNING, "Could not read the feed {0}: {1}", new Object[]{feed, err.get()});
                JLabel message = new JLabel(Babel.getInstance().getLanguageBundle().getString("RSSPanel.unavailable"));
                message.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
                add(message);
            } else {
                for (Item item : items) {
                    add(createItemLabel(item.title(), item.link()));
                }
            }
            revalidate();
            repaint();
            if (err.isPresent()) {
                result.completeExceptionally(err.get());
            } else {
                if (onLoaded != null) {
                    onLoaded.run();
                }
                result.complete(null);
            }
        }).done();
        return result;
    }

    /**
     * Fetches and parses a feed.
     *
     * @return the items that have a title, in feed order
     */
    private static List<Item> readItems(URL feed)
            throws IOException, ParserConfigurationException, SAXException {
        URLConnection connection = feed.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);

        Document document;
        try (InputStream in = connection.getInputStream()) {
            document = factory.newDocumentBuilder().parse(in, feed.toExternalForm());
        }
        Element root = document.getDocumentElement();
        if (!"rss".equals(root.getTagName())) {
            throw new IOException("Not an RSS feed: " + feed);
        }

        List<Item> items = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName("item");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element item = (Element) nodes.item(i);
            String title = childText(item, "title");
            if (title != null) {
                items.add(new Item(title, childText(item, "link")));
            }
        }
        return items;
    }

    /**
     * @return the trimmed text of the first child element with the name, or
     * null if there is none or it is empty
     */
    private static String childText(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                String text = n.getTextContent().trim();
                return text.isEmpty() ? null : text;
            }
        }
        return null;
    }

    private static JComponent createItemLabel(String title, String link) {
        JLabel label;
        if (link == null) {
            label = new JLabel(title);
        } else {
            UIHyperlinkLabel hyperlink = new UIHyperlinkLabel(title);
            hyperlink.setAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    URLS.browse(link);
                }
            });
            hyperlink.setToolTipText(link);
            label = hyperlink;
        }
        label.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        return label;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        int visible = orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        return Math.max(16, visible - 16);
    }

    /**
     * The panel is as wide as the viewport; long titles are shortened rather
     * than scrolled to.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    /** An item of a feed: its title, and its link or null. */
    private record Item(String title, String link) {
    }
}
