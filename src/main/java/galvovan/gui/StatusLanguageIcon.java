package galvovan.gui;

import galvovan.language.Babel;

import java.awt.Point;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Status icon telling whether titles and descriptions are shown in the
 * default language of the repository or in a translation. It is visible only
 * in repositories with more than one language. A click offers the languages
 * to choose from, and the choice is explained in a shell notification.
 */
public class StatusLanguageIcon implements Shell.StatusIcon {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final Icon defaultLanguageIcon = new HiDpiIcon(URLS.createURL("icon:t16/environment.png"));
    private final Icon translationIcon = new HiDpiIcon(URLS.createURL("icon:t16/environment_filled.png"));
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    private final MTStore store;
    private final Shell shell;

    private Shell.PopupUtil popupUtil;
    private boolean visible;
    private Icon icon = defaultLanguageIcon;

    private final MTLanguageListener languageListener = new MTLanguageListener() {
        @Override
        public void languageAdded(MTLanguage language) {
            update();
        }

        @Override
        public void languageEdited(MTLanguage language) {
            update();
        }

        @Override
        public void languageRemoved(MTLanguage language) {
            update();
        }

        @Override
        public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
            update();
        }
    };

    /**
     * @param store the store whose languages are followed until
     *              {@link #dispose()}
     * @param shell the shell showing the explanation
     */
    public StatusLanguageIcon(MTStore store, Shell shell) {
        this.store = store;
        this.shell = shell;
        store.addLanguageListener(languageListener);
        refresh();
    }

    /**
     * Stops following the languages of the store.
     */
    public void dispose() {
        store.removeLanguageListener(languageListener);
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    /**
     * Offers the languages of the repository in a popup menu; choosing one
     * shows titles and descriptions in it, and explains the icon.
     */
    @Override
    public void clicked() {
        JPopupMenu menu = new JPopupMenu();
        for (MTLanguage language : store.getCurrentLanguages()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(language.toString(),
                    language.equals(store.getCurrentLanguage()));
            item.addActionListener(e -> {
                store.setCurrentLanguage(language);
                explain();
            });
            menu.add(item);
        }
        Point location = popupUtil.getLocation();
        menu.show(popupUtil.getComponent(), location.x, location.y - menu.getPreferredSize().height);
    }

    private void explain() {
        MTLanguage current = store.getCurrentLanguage();
        String key = current == null || current.isDefaultLanguage()
                ? "StatusLanguageIcon.defaultLanguage" : "StatusLanguageIcon.translation";
        shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO,
                langBundle.getString("StatusLanguageIcon.title"),
                String.format(langBundle.getString(key), languageCount())));
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * The menu of languages opens at the location.
     */
    @Override
    public void setPopupUtil(Shell.PopupUtil popupUtil) {
        this.popupUtil = popupUtil;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    private void update() {
        if (SwingUtilities.isEventDispatchThread()) {
            refresh();
        } else {
            SwingUtilities.invokeLater(this::refresh);
        }
    }

    /**
     * Reads the languages of the store and tells the listeners what changed.
     */
    private void refresh() {
        boolean oldVisible = visible;
        Icon oldIcon = icon;
        MTLanguage current = store.getCurrentLanguage();
        visible = languageCount() > 1;
        icon = current == null || current.isDefaultLanguage() ? defaultLanguageIcon : translationIcon;
        pcs.firePropertyChange("visible", oldVisible, visible);
        pcs.firePropertyChange("icon", oldIcon, icon);
    }

    private int languageCount() {
        List<MTLanguage> languages = store.getCurrentLanguages();
        return languages == null ? 0 : languages.size();
    }
}
