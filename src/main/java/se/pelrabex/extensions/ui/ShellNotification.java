package se.pelrabex.extensions.ui;

import java.time.LocalDateTime;

/**
 * A message shown to the user in the notification area of the main window.
 * Notifications are handed to {@link Shell#addNotification(ShellNotification)}.
 */
public class ShellNotification {

    /**
     * The severity of a notification.
     */
    public enum Category {
        INFO,
        WARN,
        ERROR
    }

    private final Category category;
    private final String title;
    private final ShellNotificationHTML message;
    private final boolean showAsUnread;
    private final long timeoutMillis;
    private final LocalDateTime date;

    private ShellNotification(Category category, String title, ShellNotificationHTML message,
            boolean showAsUnread, long timeoutMillis) {
        this.category = category;
        this.title = title;
        this.message = message;
        this.showAsUnread = showAsUnread;
        this.timeoutMillis = timeoutMillis;
        this.date = LocalDateTime.now();
    }

    /**
     * Creates a notification with a plain message. It is kept as unread
     * until the user has seen it and has no timeout.
     *
     * @param category the severity
     * @param title the title
     * @param message the message, shown as one paragraph
     * @return the notification
     */
    public static ShellNotification newShellNotification(Category category, String title, String message) {
        return new ShellNotification(category, title, ShellNotificationHTML.create().paragraph(message), true, 0L);
    }

    /**
     * Creates a notification with a formatted message.
     *
     * @param category the severity
     * @param title the title
     * @param message the message
     * @param showAsUnread whether the notification is kept as unread (and
     * shown with its date) until the user has seen it
     * @param timeoutMillis how long the notification is shown before it goes
     * away by itself, 0 for no timeout
     * @return the notification
     */
    public static ShellNotification newShellNotification(Category category, String title,
            ShellNotificationHTML message, boolean showAsUnread, long timeoutMillis) {
        return new ShellNotification(category, title, message, showAsUnread, timeoutMillis);
    }

    public Category getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public ShellNotificationHTML getMessage() {
        return message;
    }

    /**
     * @return when the notification was created
     */
    public LocalDateTime getDate() {
        return date;
    }

    /**
     * @return whether the notification is kept as unread until the user has
     * seen it
     */
    public boolean isShowAsUnread() {
        return showAsUnread;
    }

    /**
     * @return how long the notification is shown before it goes away by
     * itself, in milliseconds; 0 for no timeout
     */
    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
