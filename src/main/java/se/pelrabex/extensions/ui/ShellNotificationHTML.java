package se.pelrabex.extensions.ui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import javax.swing.SwingUtilities;

/**
 * The message of a {@link ShellNotification}: an HTML fragment built from
 * paragraphs and links. The notification pane hands each message to its
 * page's JavaScript in the map {@code links}, keyed by {@link #getUnique()};
 * a click on a link calls {@link #linkClicked(int)} on the message.
 */
public class ShellNotificationHTML {

    private final String unique = UUID.randomUUID().toString();
    private final StringBuilder html = new StringBuilder();
    private final Map<Integer, IntConsumer> linkHandlers = new ConcurrentHashMap<>();

    private ShellNotificationHTML() {
    }

    /**
     * @return a new, empty message
     */
    public static ShellNotificationHTML create() {
        return new ShellNotificationHTML();
    }

    /**
     * Appends a paragraph.
     *
     * @param text the content of the paragraph, may contain HTML markup
     * @return this message
     */
    public ShellNotificationHTML paragraph(String text) {
        html.append("<p>").append(text).append("</p>");
        return this;
    }

    /**
     * Appends a link.
     *
     * @param text the text of the link
     * @param id identifies the link within this message
     * @param onClick called with the id on the event dispatching thread when
     * the link is clicked
     * @return this message
     */
    public ShellNotificationHTML link(String text, int id, IntConsumer onClick) {
        linkHandlers.put(id, onClick);
        html.append("<a href='#' class='note-link' onclick=\"window.links.get('").append(unique)
                .append("').linkClicked(").append(id).append("); return false;\">")
                .append(text).append("</a>");
        return this;
    }

    /**
     * Runs the handler of a link; called from the notification page when the
     * link is clicked.
     *
     * @param id the id the link was added with
     */
    public void linkClicked(int id) {
        IntConsumer handler = linkHandlers.get(id);
        if (handler != null) {
            SwingUtilities.invokeLater(() -> handler.accept(id));
        }
    }

    /**
     * @return a key that identifies this message among all messages
     */
    public String getUnique() {
        return unique;
    }

    /**
     * @return the HTML fragment of the message
     */
    @Override
    public String toString() {
        return html.toString();
    }
}
