package se.pelrabex.mt.settings;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.update.gui.ExtensionUpdatePanel;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * The options dialog of the application. Each tab is a {@link SettingsPanel}:
 * a tab is loaded when it is first shown, and shows "Loading..." until the
 * panel reports that it has completed loading. OK saves every loaded tab,
 * unless one of them vetoes the save.
 */
public class ApplicationSettingsDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private static final String LOADING_CARD = "loading";
    private static final String PANEL_CARD = "panel";

    private final JTabbedPane tabs = new JTabbedPane();
    private final List<SettingsPanel> panels = new ArrayList<>();
    private final List<JPanel> cards = new ArrayList<>();
    private final Action okAction;
    private SettingsPanel active;

    /**
     * @param owner the window the dialog belongs to
     */
    public ApplicationSettingsDialog(Frame owner) {
        super(owner, true);
        setTitle(langBundle.getString("ApplicationSettingsDialog.title"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        okAction = new AbstractAction(langBundle.getString("Ok")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveAndClose();
            }
        };
        Action cancelAction = new AbstractAction(langBundle.getString("Cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        addTab(langBundle.getString("ApplicationSettingsDialog.general"), new GeneralSettingsPanel(this));
        addTab(langBundle.getString("ApplicationSettingsDialog.extensions"), new ExtensionSettingsPanel(this));
        addTab(langBundle.getString("ApplicationSettingsDialog.proxy"), new ProxySettingsPanel(this));
        tabs.addChangeListener(e -> activateSelected());

        JPanel content = new JPanel(new MigLayout("insets dialog, fill", "[grow, fill]", "[grow, fill]unrel[]"));
        content.add(tabs, "wmin 560, hmin 360, wrap");
        JButton okButton = new JButton(okAction);
        content.add(okButton, "split 2, align right, tag ok, sizegroup bttn, growx 0");
        content.add(new JButton(cancelAction), "tag cancel, sizegroup bttn, growx 0");
        setContentPane(content);
        getRootPane().setDefaultButton(okButton);

        activateSelected();
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Called by the active panel when it has loaded and is ready to be shown.
     */
    public void loadCompleted() {
        if (active != null) {
            int index = panels.indexOf(active);
            ((CardLayout) cards.get(index).getLayout()).show(cards.get(index), PANEL_CARD);
            okAction.setEnabled(true);
        }
    }

    /**
     * Shows the tab of a panel, for example one that needs the user's
     * attention.
     *
     * @param panel a panel of this dialog
     */
    public void requestActivation(SettingsPanel panel) {
        int index = panels.indexOf(panel);
        if (index >= 0) {
            tabs.setSelectedIndex(index);
        }
    }

    private void addTab(String title, SettingsPanel panel) {
        JPanel card = new JPanel(new CardLayout());
        JLabel loading = new JLabel(langBundle.getString("Loading..."), SwingConstants.CENTER);
        card.add(loading, LOADING_CARD);
        JPanel holder = new JPanel(new BorderLayout());
        if (!panel.hasOwnLeftBorder()) {
            holder.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        }
        holder.add(panel, BorderLayout.CENTER);
        card.add(holder, PANEL_CARD);
        panel.initButtonAction(okAction);
        panels.add(panel);
        cards.add(card);
        tabs.addTab(title, card);
    }

    /**
     * Deactivates the panel shown before, loads the selected one if needed
     * and activates it. OK is disabled until it has completed loading.
     */
    private void activateSelected() {
        int index = tabs.getSelectedIndex();
        SettingsPanel selected = index < 0 ? null : panels.get(index);
        if (selected == active) {
            return;
        }
        if (active != null) {
            active.deactivate();
        }
        active = selected;
        if (active != null) {
            ((CardLayout) cards.get(index).getLayout()).show(cards.get(index), LOADING_CARD);
            okAction.setEnabled(false);
            if (!active.isLoaded()) {
                active.load();
            }
            active.activate();
        }
    }

    /**
     * Saves the loaded panels and closes the dialog, or shows the first panel
     * that vetoes the save and keeps the dialog open.
     */
    private void saveAndClose() {
        for (SettingsPanel panel : panels) {
            if (panel.isLoaded() && panel.vetoSave()) {
                requestActivation(panel);
                return;
            }
        }
        boolean restart = false;
        for (SettingsPanel panel : panels) {
            if (panel.isLoaded()) {
                panel.save();
                restart |= panel.isRestartRequired();
            }
        }
        dispose();
        if (restart) {
            JOptionPane.showMessageDialog(getOwner(), langBundle.getString("ApplicationSettingsDialog.restartMessage"),
                    getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * How models are drawn: shadows, and symbols owned by other models drawn
     * transparent. A setting the application profile locks is shown disabled.
     */
    private static class GeneralSettingsPanel extends SettingsPanel {

        private final JCheckBox shadows = new JCheckBox(langBundle.getString("Draw_shadows_on_symbols"));
        private final JCheckBox transparent = new JCheckBox(langBundle.getString("Draw_nonowned_symbols_transparent"));

        GeneralSettingsPanel(ApplicationSettingsDialog dialog) {
            super(dialog);
            setLayout(new MigLayout("insets 0, wrap 1", "[]", "[]rel[]"));
            add(shadows);
            add(transparent);
            load();
        }

        @Override
        public void initButtonAction(Action aDefault) {
        }

        @Override
        public boolean hasOwnLeftBorder() {
            return false;
        }

        @Override
        public void load() {
            ApplicationProfileDudemeister profile = ApplicationProfileDudemeister.instance();
            shadows.setSelected(profile.isDrawShadows());
            shadows.setEnabled(profile.getEditability(ApplicationPreference.DrawShadows));
            transparent.setSelected(profile.isDrawNonownedTransparent());
            transparent.setEnabled(profile.getEditability(ApplicationPreference.DrawNonownedTransparent));
        }

        @Override
        public void save() {
            ApplicationProfileDudemeister profile = ApplicationProfileDudemeister.instance();
            if (shadows.isEnabled() && shadows.isSelected() != profile.isDrawShadows()) {
                profile.setDrawShadows(shadows.isSelected());
            }
            if (transparent.isEnabled() && transparent.isSelected() != profile.isDrawNonownedTransparent()) {
                profile.setDrawNonownedTransparent(transparent.isSelected());
            }
        }
    }

    /**
     * The extension manager: installed and available extensions and the
     * update settings. It is created when the tab is first shown, since it
     * contacts the update server.
     */
    private static class ExtensionSettingsPanel extends SettingsPanel {

        private ExtensionUpdatePanel extensions;

        ExtensionSettingsPanel(ApplicationSettingsDialog dialog) {
            super(dialog);
            setLayout(new BorderLayout());
        }

        @Override
        public void initButtonAction(Action aDefault) {
        }

        @Override
        public boolean hasOwnLeftBorder() {
            return true;
        }

        @Override
        public boolean isLoaded() {
            return extensions != null;
        }

        @Override
        public void load() {
            extensions = new ExtensionUpdatePanel();
            add(extensions, BorderLayout.CENTER);
        }

        @Override
        protected boolean vetoSave() {
            return extensions.vetoSave();
        }

        @Override
        public void save() {
            extensions.save();
        }
    }

    /**
     * The proxy the application connects through, kept in the application
     * properties that {@link galvovan.ApplicationProfileProxySettings} reads.
     * Without a host the proxy of the system is used. The proxy is set up when
     * the application starts, so a change applies from the next start.
     */
    static class ProxySettingsPanel extends SettingsPanel {

        private static final String[] KEYS = {"proxyHost", "proxyPort", "proxyUser", "proxyPassword"};
        private static final String[] LABELS = {"ProxySettings.host", "ProxySettings.port", "ProxySettings.user",
            "ProxySettings.password"};

        final JTextField[] fields = {new JTextField(24), new JTextField(6), new JTextField(16), new JPasswordField(16)};
        private final JLabel portError = new JLabel(langBundle.getString("ProxySettings.portNotNumber"));
        private boolean changed;

        ProxySettingsPanel(ApplicationSettingsDialog dialog) {
            super(dialog);
            setLayout(new MigLayout("insets 0, wrap 2", "[][]", "[]rel[]"));
            add(new JLabel(langBundle.getString("ProxySettings.systemProxy")), "span 2");
            for (int i = 0; i < KEYS.length; i++) {
                add(new JLabel(langBundle.getString(LABELS[i])));
                add(fields[i]);
            }
            portError.setForeground(Color.RED);
            portError.setVisible(false);
            add(portError, "skip 1");
            load();
        }

        @Override
        public void initButtonAction(Action aDefault) {
        }

        @Override
        public boolean hasOwnLeftBorder() {
            return false;
        }

        @Override
        public void load() {
            for (int i = 0; i < KEYS.length; i++) {
                fields[i].setText(ApplicationProperties.getProperty(KEYS[i], ""));
            }
        }

        @Override
        protected boolean vetoSave() {
            String port = fields[1].getText().trim();
            portError.setVisible(!port.isEmpty() && !port.matches("[0-9]{1,5}"));
            return portError.isVisible();
        }

        @Override
        public void save() {
            for (int i = 0; i < KEYS.length; i++) {
                String value = fields[i].getText();
                if (!value.equals(ApplicationProperties.getProperty(KEYS[i], ""))) {
                    ApplicationProperties.setProperty(KEYS[i], value.isEmpty() ? null : value);
                    changed = true;
                }
            }
            ApplicationProperties.storeProperties();
        }

        @Override
        public boolean isRestartRequired() {
            return changed;
        }
    }
}
