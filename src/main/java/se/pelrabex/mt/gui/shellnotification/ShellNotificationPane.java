/*
 * Renders a list of shell notifications as HTML in a JavaFX WebView embedded in a Swing panel. The
 * constructor builds a map from each message's unique key to its message, then on the JavaFX
 * thread fills a bundled HTML template through buildSite and loads it. Script on the page reaches
 * Java through window members: the Console logger, the optional Closer and the links map. When the
 * document first changes, a one-shot listener re-exports those members, reads window.fullHeight,
 * and on the Swing thread sizes the panel and calls onInitialized, at which point the pane has its
 * final size.
 */
package se.pelrabex.mt.gui.shellnotification;

import com.sun.webkit.WebPage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.lang.reflect.Field;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;

import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotificationHTML;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ShellNotificationPane extends JPanel {

    /**
     * Helper class for JavaScript integration. Maps javascript console calls to
     * Java logging.
     *
     */
    public class Console {

        public void log(Object msg) {
            Logger.getLogger(this.getClass().toString()).log(Level.INFO, msg.toString());
        }

        public void info(Object err) {
            if (err instanceof Throwable) {
                Logger.getLogger(this.getClass().toString()).log(Level.INFO, "", (Throwable) err);
            } else {
                Logger.getLogger(this.getClass().toString()).log(Level.INFO, err.toString());
            }
        }

        public void warn(Object err) {
            if (err instanceof Throwable) {
                Logger.getLogger(this.getClass().toString()).log(Level.WARNING, "", (Throwable) err);
            } else {
                Logger.getLogger(this.getClass().toString()).log(Level.WARNING, err.toString());
            }
        }

        public void error(Object err) {
            if (err instanceof Throwable) {
                Logger.getLogger(this.getClass().toString()).log(Level.SEVERE, "", (Throwable) err);
            } else {
                Logger.getLogger(this.getClass().toString()).log(Level.SEVERE, err.toString());
            }
        }
    }

    /**
     * Fixed width in pixels for the web view and the panel; the template's content width is
     * derived from it.
     */
    private final int prefWidth = 500;
    private final Map<String, ShellNotificationHTML> map;
    private final Console console = new Console();
    /**
     * Null when no closer was given, which also drops the close buttons from the markup.
     */
    private final Closer closeBtnClicked;

    /**
     * Provides the functionality for the close button
     */
    public static class Closer {

        private final Runnable r;

        public Closer(Runnable r) {
            this.r = r;
        }

        public void run() {
            r.run();
        }
    }

    public ShellNotificationPane(List<ShellNotification> ns, Consumer<ShellNotificationPane> onInitialized, Runnable closer) {
        setOpaque(false);
        setLayout(new BorderLayout());
        closeBtnClicked = (closer == null) ? null : new Closer(closer);

        boolean autoCollapse = false;
        // More than seven notifications switch the page to collapsed mode, e.g. 8 gives true and 7
        // gives false.
        if (ns.size() > 7) {
            autoCollapse = true;
        }
        JFXPanel container = new JFXPanel() {
            // Lowers a size until size times scale no longer ends in .25 or .75, e.g. width 301 at
            // scale 1.25 gives 376.25, so it steps to 300, which gives 375.0 and is returned; at
            // scale 1.5, 301 gives 451.5 and stays.
            private int capScaleToInt(int number, double scale) {
                double ws = (number) * scale;
                while (Double.toString(ws).endsWith(".25") || Double.toString(ws).endsWith(".75")) {
                    --number;
                    ws = (number) * scale;
                }
                return number;
            }
            
            @Override
            public void setBounds(int x, int y, int width, int height) {
                double scaleX = getGraphicsConfiguration().
                        getDefaultTransform().
                        getScaleX();
                double scaleY = getGraphicsConfiguration().
                        getDefaultTransform().
                        getScaleX();
                int w = capScaleToInt(width, scaleX);
                int h = capScaleToInt(height, scaleY);
                super.setBounds(x, y, w, h);
            }
        };
        container.setOpaque(false);
        add(container, BorderLayout.CENTER);
        // Copied into an effectively final local so the lambda can capture it.
        boolean finalAutoCollapse = autoCollapse;
        // Collectors.toMap throws IllegalStateException if two messages share a unique key.
        final Map<String, ShellNotificationHTML> map
                = ns.stream()
                        .map(note -> note.getMessage())
                        .collect(Collectors.toMap(msg -> msg.getUnique(), msg -> msg));
        this.map = map;
        // Keeps the JavaFX runtime alive after its last window closes, so later panes can still
        // use Platform.runLater.
        Platform.setImplicitExit(false);
        // All WebView work must run on the JavaFX application thread; the constructor returns
        // before the page exists.
        Platform.runLater(() -> {
            String content = buildSite(ns, finalAutoCollapse);
            WebView wv = new WebView();
            wv.setPrefWidth(prefWidth);
            wv.setPrefHeight(100);
            Scene scene = new Scene(wv);
            // A transparent fill lets the Swing background show through the non-opaque panel.
            scene.setFill(new javafx.scene.paint.Color(0, 0, 0, 0));
            container.setScene(scene);

            // These members are set on the initial empty page; the listener sets them again on the
            // loaded one.
            JSObject global = (JSObject) wv.getEngine().executeScript("window");
            global.setMember("fullHeight", 0);
            global.setMember("console", console);
            global.setMember("closeButtonClicked", closeBtnClicked);
            global.setMember("links", map);

            // to get the HTML height, we instantiate a listener on the documentProperty.
            // afterwards we can read the variable window.fullHeight from HTML and set the container's preferred size
            ChangeListener<Document> cl = new ChangeListener<Document>() {
                                                     // Removing itself first means the listener acts only
                                                     // on the first document change, the one caused by
                                                     // loadContent.
                                                     @Override
                                                     public void changed(ObservableValue<? extends Document> observable, Document oldValue, Document newValue
                                                             ) {
                                                         // get rid of the listener
                                                         wv.getEngine().documentProperty().removeListener(this);
                                                         // remove background 
                                                         try {
                                                             // Reaches the engine's private page field by
                                                             // reflection to make the page background fully
                                                             // transparent; any exception is ignored and the page
                                                             // keeps its default background.
                                                             Field f = wv.getEngine().getClass().getDeclaredField("page");
                                                             f.setAccessible(true);
                                                             WebPage p = (WebPage) f.get(wv.getEngine());
                                                             p.setBackgroundColor(new java.awt.Color(0, 0, 0, 0).getRGB());
                                                         } catch (Exception err) {

                                                         }
                                                         // the loaded page has a window object of its own
                                                         JSObject window = (JSObject) wv.getEngine().executeScript("window");
                                                         window.setMember("console", console);
                                                         window.setMember("closeButtonClicked", closeBtnClicked);
                                                         window.setMember("links", map);
                                                         // The height is read while still on the JavaFX
                                                         // thread, then handed to Swing.
                                                         Integer height = (Integer) window.getMember("fullHeight");
                                                         SwingUtilities.invokeLater(() -> {
                                                             // Caps the height at 400, e.g. a page height of 250
                                                             // gives 251 and 600 gives 400; onInitialized runs
                                                             // afterwards so the caller can pack with this size.
                                                             container.setPreferredSize(new Dimension(prefWidth, Math.min(height + 1, 400
                                                             )));
                                                             onInitialized.accept(ShellNotificationPane.this);
                                                         });
                                                     }
                                                 };
            wv.getEngine().documentProperty().addListener(cl);

            wv.getEngine().loadContent(content);
        });
    }

    /**
     * Reads the bundled template in one piece (the \Z delimiter reads to the end of input) and
     * fills its £-delimited placeholders with colors, width, flags and the generated notes.
     */
    private String buildSite(List<ShellNotification> ns, boolean autoCollapse) {
        java.awt.Color green = UIColorScheme.PELRABEX_GREEN_LIGHT;
        java.awt.Color orange = UIColorScheme.PELRABEX_ORANGE_LIGHT;
        java.awt.Color red = UIColorScheme.PELRABEX_RED;
        java.awt.Color gray = UIColorScheme.PELRABEX_GRAY_LIGHT;
        // Scheme colors become CSS rgb() strings, e.g. red 255, green 128, blue 0 gives rgb(255,
        // 128, 0).
        String infoColor = "rgb(" + green.getRed() + ", " + green.getGreen() + ", " + green.getBlue() + ")";
        String warnColor = "rgb(" + orange.getRed() + ", " + orange.getGreen() + ", " + orange.getBlue() + ")";
        String errorColor = "rgb(" + red.getRed() + ", " + red.getGreen() + ", " + red.getBlue() + ")";
        String iconColor = "rgb(" + gray.getRed() + ", " + gray.getGreen() + ", " + gray.getBlue() + ")";
        Scanner s = new Scanner(this.getClass().getResourceAsStream("/notification_template/index.html"), "UTF-8").useDelimiter("\\Z");
        String result = s.next();
        // Content width is 500 - 92 = 408px.
        result = result.replaceAll("£preferredWidth£", (prefWidth - 92) + "px");
        result = result.replaceAll("£iconColor£", iconColor);
        result = result.replaceAll("£infoColor£", infoColor);
        result = result.replaceAll("£warnColor£", warnColor);
        result = result.replaceAll("£errorColor£", errorColor);
        result = result.replaceAll("£autoCollapse£", autoCollapse ? "true" : "false");
        // Extra padding beside the date leaves room for the close button when one is shown.
        result = result.replaceAll("£date-padding£", closeBtnClicked != null ? "40px" : "10px");
        StringBuilder body = new StringBuilder();
        // Each notification becomes a div classed by its lowercased category, holding the title,
        // an optional date, an optional close button and the message's toString as the detail.
        for (ShellNotification note : ns) {
            //html values
            String category = note.getCategory().toString().toLowerCase();
            String title = note.getTitle();
            ShellNotificationHTML msg = note.getMessage();
            String date = note.getDate().format(DateTimeFormatter.ofPattern("dd MMM uuuu HH:mm"));

            body.append("<div class='note note-").append(category).append("'>\n")
                    .append("<div class='note-icon'></div>\n")
                    .append("<div class='note-header'>")
                    .append("<div class='note-title'>").append(title).append("</div>\n");
            // The date appears only for notes marked to show as unread.
            if (note.isShowAsUnread()) {
                body.append("<div class='note-date'>").append(date).append("</div>\n");
            }
            if (closeBtnClicked != null) {
                body.append("<span id='close-button' class='close'></span>\n");
            }
            body.append("</div>").append("<div class='note-detail'>\n").append(msg).append("</div>\n").append("</div>\n");
        }
        // Plain replace rather than replaceAll, so $ signs or backslashes in the generated markup
        // are inserted literally instead of being read as regex group references.
        result = result.replace("£content£", body.toString());
        return result;
    }
}
