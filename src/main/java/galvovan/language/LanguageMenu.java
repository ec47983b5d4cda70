package galvovan.language;

import java.awt.Component;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import galvovan.ApplicationProperties;
import galvovan.language.Babel.Language;

/**
 * Menu listing the languages the program has texts for, with the chosen one
 * selected. Choosing another language stores it in the application
 * properties; it applies from the next start. The caller sets the menu text.
 */
public class LanguageMenu extends JMenu {

    public LanguageMenu() {
        Language chosen = Language.forISOName(ApplicationProperties.getProperty(Babel.LANGUAGE_PROPERTY));
        if (chosen == null) {
            chosen = Babel.getInstance().getCurrentLanguage();
        }
        ButtonGroup group = new ButtonGroup();
        for (Language language : Language.values()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(getDisplayName(language));
            item.setSelected(language == chosen);
            item.addActionListener(e -> choose(language));
            group.add(item);
            add(item);
        }
    }

    private void choose(Language language) {
        if (language.getISOName().equals(ApplicationProperties.getProperty(Babel.LANGUAGE_PROPERTY))) {
            return;
        }
        ApplicationProperties.setProperty(Babel.LANGUAGE_PROPERTY, language.getISOName());
        ApplicationProperties.storeProperties();
        if (language != Babel.getInstance().getCurrentLanguage()) {
            ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
            JOptionPane.showMessageDialog(getOwnerComponent(),
                    langBundle.getString("LanguageMenu.restartMessage"),
                    langBundle.getString("LanguageMenu.restartTitle"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * @return the language's name in the language itself, e.g. "English"
     */
    private static String getDisplayName(Language language) {
        Locale locale = language.getLocale();
        String name = locale.getDisplayLanguage(locale);
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /**
     * @return the component the menu hangs from in its window (a sub-menu's
     * popup is not part of the window's component tree)
     */
    private Component getOwnerComponent() {
        Component component = this;
        while (true) {
            Component next = component instanceof JPopupMenu
                    ? ((JPopupMenu) component).getInvoker()
                    : component.getParent();
            if (next == null) {
                return component;
            }
            component = next;
        }
    }
}
