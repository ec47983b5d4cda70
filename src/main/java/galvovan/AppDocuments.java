package galvovan;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * The documents that come with the application, such as the user's guide.
 * Each document is an HTML page among the application's resources and is
 * shown in a window of its own; opening a document that is already shown
 * brings its window to the front.
 */
public final class AppDocuments {

    /**
     * The documents.
     */
    public enum AppDocType {
        USER_GUIDE("/docs/user-guide.html"),
        SYSTEM_REQUIREMENTS("/docs/system-requirements.html");

        private final String resource;

        AppDocType(String resource) {
            this.resource = resource;
        }

        /**
         * @return an action, named after the document, that opens it
         */
        public Action getAction() {
            return getOpenDocAction(this);
        }

        private String getTitle() {
            return Babel.getInstance().getLanguageBundle().getString("AppDocuments." + name());
        }
    }

    /** The open document windows; only used on the EDT. */
    private static final Map<AppDocType, JDialog> WINDOWS = new EnumMap<>(AppDocType.class);

    private AppDocuments() {
    }

    /**
     * @param type the document
     * @return an action, named after the document, that opens it
     */
    public static Action getOpenDocAction(AppDocType type) {
        return new AbstractAction(type.getTitle()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                open(type, KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
            }
        };
    }

    private static void open(AppDocType type, Window owner) {
        JDialog window = WINDOWS.get(type);
        if (window != null && window.isDisplayable()) {
            window.toFront();
            return;
        }
        URL url = AppDocuments.class.getResource(type.resource);
        JEditorPane page = new JEditorPane();
        page.setEditable(false);
        try {
            if (url == null) {
                throw new IOException("No resource " + type.resource);
            }
            page.setPage(url);
        } catch (IOException ex) {
            Logger.getLogger(AppDocuments.class.getName()).log(Level.SEVERE,
                    "Could not open the document " + type, ex);
            return;
        }
        window = new JDialog(owner, type.getTitle());
        window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JScrollPane scroll = new JScrollPane(page);
        scroll.setPreferredSize(new Dimension(640, 560));
        window.setContentPane(scroll);
        window.pack();
        window.setLocationRelativeTo(owner);
        WINDOWS.put(type, window);
        window.setVisible(true);
    }
}
