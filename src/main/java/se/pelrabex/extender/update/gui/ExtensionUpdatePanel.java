/*
 * Builds and drives a three-tab Swing panel for managing extensions: one table lists installed
 * extensions, one lists extensions offered by an update server, and a settings tab edits the
 * server address and the automatic check and install switches. Both tables get their models from
 * ExtensionManager instances created for the current updateSource, so changing the server means
 * rebuilding the models through updateModels. Selection listeners enable the action buttons.
 * Settings lookups for installed extensions run on SwingWorkers, so the lookup happens off the
 * event thread and the buttons and dialogs are touched only in done(). Each preference is shown,
 * hidden or written back according to its editability in the application profile.
 */
package se.pelrabex.extender.update.gui;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extender.update.AutoExtensionUpdater;
import se.pelrabex.extender.update.Extension;
import se.pelrabex.extender.update.ExtensionManager;
import se.pelrabex.extensions.configuration.ConfigurationPanel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.tabs.nicetabs.DefaultTabComponent;

public class ExtensionUpdatePanel extends javax.swing.JPanel implements TableModelListener {

    /**
     * Loaded once for the class; every visible label and message in the constructor and
     * initComponents is looked up in this bundle by key.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * The profile's default server, read once when the class loads; it seeds updateSource before
     * any stored address is applied.
     */
    private static final String PRESET = (String) ApplicationProfileDudemeister.instance()
            .getDefault(ApplicationPreference.PluginUpdateServer);
    /**
     * Full address of the update file, with scheme and the update.xml name, shared by
     * updateModels, install checks, save() and the reset and save buttons. It changes only through
     * a successful reconnect or a reset, not while the user types in serverField.
     */
    private String updateSource = PRESET;

    /**
     * Order matters here: initComponents must run first because it creates every component and
     * adds the tabs that the calls below index and relabel.
     */
    public ExtensionUpdatePanel() {
        initComponents();
        // Replaces the plain tab titles with custom tab components, at indexes 0, 1 and 2 in the
        // order initComponents added Installed, Available and Settings.
        DefaultTabComponent installedTab = new DefaultTabComponent(langBundle.getString("[Installed]"), null, null, false, false);
        DefaultTabComponent availableTab = new DefaultTabComponent(langBundle.getString("[Available]"), null, null, false, false);
        DefaultTabComponent settingsTab = new DefaultTabComponent(langBundle.getString("Settings"), null, null, false, false);

        settingsTab.setBorder(BorderFactory.createEmptyBorder());
        availableTab.setBorder(BorderFactory.createEmptyBorder());
        installedTab.setBorder(BorderFactory.createEmptyBorder());

        jTabbedPane1.setTabComponentAt(0, installedTab);
        jTabbedPane1.setTabComponentAt(1, availableTab);
        jTabbedPane1.setTabComponentAt(2, settingsTab);

        // These localized texts override the fixed English texts that initComponents assigned
        // moments earlier.
        autoInstallCheckBox.setText(langBundle.getString("Automatically_install_all_new_extensions_found"));
        autoCheckBox.setText(langBundle.getString("Automatically_check_for_updates"));
        autoInstallUpdatesCheckBox.setText(langBundle.getString("Automatically_install_found_updates"));
        btnInfo.setText(langBundle.getString("ExtensionUpdatePanel.moreInfo"));

        // Paints the empty area below the last table row white instead of the scroll pane's
        // default color.
        jScrollPane1.getViewport().setBackground(Color.WHITE);
        jScrollPane2.getViewport().setBackground(Color.WHITE);

        String updateAdress = ApplicationProfileDudemeister.instance().getPluginUpdateServer();
        boolean autoUpdate = ApplicationProfileDudemeister.instance().isPluginAutoCheckUpdates();
        boolean autoInstallUpdates = ApplicationProfileDudemeister.instance().isPluginAutoInstallUpdates();
        boolean autoInstallNew = ApplicationProfileDudemeister.instance().isPluginAutoInstallExtensions();
        // A single editability flag for the plugin group decides whether the whole settings tab
        // exists; the per-preference flags below only hide single controls within it.
        boolean updateSettingsChangeable = ApplicationProfileDudemeister.instance()
                .getEditability(ApplicationPreference.Plugin);

        if (!updateSettingsChangeable) {
            // Removing the settings tab after its tab component was set at index 2 also removes
            // that tab component together with the tab.
            jTabbedPane1.remove(settingsPanel);
        }

        autoCheckBox.setSelected(autoUpdate);
        autoInstallUpdatesCheckBox.setSelected(autoInstallUpdates);
        // Needed because the item listener that couples the two boxes is added later, so the
        // setSelected call above does not fire it; the dependent box starts enabled only when
        // automatic checking is on.
        autoInstallUpdatesCheckBox.setEnabled(autoUpdate);
        autoInstallCheckBox.setSelected(autoInstallNew);

        // A stored address, when present, replaces the preset; with none stored the preset default
        // stays in force.
        if (updateAdress != null) {
            updateSource = updateAdress;
        }

        serverField.setText(updateSource.replace("http://", "").replace("https://", "").replace("/update.xml", ""));

        // Builds both table models from updateSource; it must run after updateSource has its final
        // value, and before the renderers are set below.
        updateModels();

        availableTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        installedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The renderer applies to columns whose model reports Extension as their class, so name,
        // version and description are all drawn from the Extension object in the cell.
        availableTable.setDefaultRenderer(Extension.class, new ExtensionTableRenderer());
        installedTable.setDefaultRenderer(Extension.class, new ExtensionTableRenderer());

        // Unlike the installed-table listener, this one also reacts while a selection is still
        // adjusting. Install is enabled for any selected row, while More info needs an Extension
        // with an info address.
        availableTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Row -1 also occurs when updateModels or clearModels swaps in a new model and the
                // selection is lost, which turns both buttons off.
                if (availableTable.getSelectedRow() == -1) {
                    installButton.setEnabled(false);
                    btnInfo.setEnabled(false);
                } else {
                    installButton.setEnabled(true);
                    Extension ext = getSelectedAvailableExtension();
                    btnInfo.setEnabled(ext != null && ext.getInfoURL() != null);
                }
            }
        });

        installedTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Acts only on the final event of a selection change, so one background settings
                // lookup is started per completed selection rather than one per intermediate
                // event.
                if (!e.getValueIsAdjusting()) {
                    // Settings is switched off first and switched on again only by the worker, so
                    // it never stays enabled for an extension that was selected earlier.
                    settingsButton.setEnabled(false);

                    if (installedTable.getSelectedRow() == -1) {
                        uninstallButton.setEnabled(false);
                    } else {
                        uninstallButton.setEnabled(true);
                        // The worker is given the extension selected now and later compares it
                        // with the selection when it finishes.
                        new EnableSettingsWorker(getSelectedInstalledExtension()).execute();
                    }
                }
            }
        });

        availableTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click opens the info page of the selected row. The first click of the
                // pair has already selected that row, so openExtensionInfo reads it through the
                // selection. rowAtPoint gives -1 for clicks below the last row, and those are
                // ignored.
                if (e.getClickCount() == 2) {
                    int row = availableTable.rowAtPoint(e.getPoint());
                    if (row != -1) {
                        openExtensionInfo();
                    }
                }
            }
        });

        // Every action that needs a selection starts disabled; the selection listeners enable them
        // later.
        installButton.setEnabled(false);
        btnInfo.setEnabled(false);
        checkForUpdatesButton.setEnabled(true);
        uninstallButton.setEnabled(false);

        autoCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Keeps the rule that automatic installing of updates is only possible while
                // automatic checking is on. Turning checking off also clears the dependent box, so
                // save() cannot store install-updates as true with checking false.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    autoInstallUpdatesCheckBox.setEnabled(true);
                } else {
                    autoInstallUpdatesCheckBox.setSelected(false);
                    autoInstallUpdatesCheckBox.setEnabled(false);
                }
            }
        });

        // Hiding the check box also hides the dependent install-updates box, since that box would
        // be meaningless on its own.
        if (!ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.PluginAutoCheckUpdates)) {
            autoCheckBox.setVisible(false);
            autoInstallUpdatesCheckBox.setVisible(false);
        }
        if (!ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.PluginAutoInstallUpdates)) {
            autoInstallUpdatesCheckBox.setVisible(false);
        }
        // The warning labels belong to the auto-install option, so they are hidden along with it.
        if (!ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.PluginAutoInstallExtensions)) {
            autoInstallCheckBox.setVisible(false);
            warningLabel.setVisible(false);
            warningMessageLabel.setVisible(false);
        }
        // The field stays visible but read-only, and the button that would change the server is
        // hidden. The reset button stays, but reset itself checks the same editability.
        if (!ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.PluginUpdateServer)) {
            saveSettingsButton.setVisible(false);
            serverField.setEditable(false);
        }
    }

    /**
     * Writes only the preferences the profile marks editable. The server written is updateSource,
     * so an address typed into serverField but never confirmed with Save and (re)connect is not
     * stored.
     */
    public void save() {
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.PluginAutoCheckUpdates)) {
            ApplicationProfileDudemeister.instance().setPluginAutoCheckUpdates(autoCheckBox.isSelected());
        }
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.PluginAutoInstallUpdates)) {
            ApplicationProfileDudemeister.instance().setPluginAutoInstallUpdates(autoInstallUpdatesCheckBox.isSelected());
        }
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.PluginAutoInstallExtensions)) {
            ApplicationProfileDudemeister.instance().setPluginAutoInstallExtensions(autoInstallCheckBox.isSelected());
        }
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.PluginUpdateServer)) {
            ApplicationProfileDudemeister.instance().setPluginUpdateServer(updateSource);
        }
    }

    /**
     * Never blocks saving; the panel has no state that could be invalid at save time.
     */
    public boolean vetoSave() {
        return false;
    }

    /**
     * Returns the Extension in column 0 of the selected available row, or null when nothing is
     * selected or the cell holds something else. The cast assumes the table still carries the
     * model installed by updateModels. Callers reach this only with a selected row, which the
     * empty model left by clearModels cannot provide.
     */
    private Extension getSelectedAvailableExtension() {
        final AvailableExtensionTableModel model = (AvailableExtensionTableModel) availableTable.getModel();
        final int selected = availableTable.getSelectedRow();

        if (selected != -1) {
            Object obj = model.getValueAt(selected, 0);
            if (obj instanceof Extension) {
                return (Extension) obj;
            }
        }

        return null;
    }

    /**
     * Same lookup as for available extensions, but on the installed table and its model.
     */
    private Extension getSelectedInstalledExtension() {
        final InstalledExtensionTableModel model = (InstalledExtensionTableModel) installedTable.getModel();
        final int selected = installedTable.getSelectedRow();

        if (selected != -1) {
            Object obj = model.getValueAt(selected, 0);
            if (obj instanceof Extension) {
                return (Extension) obj;
            }
        }

        return null;
    }

    /**
     * Leaves both tables empty after a failed reconnect, so no extension from the previous or
     * unreachable server stays listed.
     */
    private void clearModels() {
        availableTable.setModel(new DefaultTableModel());
        installedTable.setModel(new DefaultTableModel());
    }

    /**
     * Each model gets its own ExtensionManager built for the same updateSource. Replacing a model
     * also clears the table's selection, which the listeners answer by disabling the buttons.
     */
    private void updateModels() {
        final AvailableExtensionTableModel available = new AvailableExtensionTableModel(new ExtensionManager(updateSource));
        final InstalledExtensionTableModel installed = new InstalledExtensionTableModel(new ExtensionManager(updateSource));

        availableTable.setModel(available);
        installedTable.setModel(installed);

        // The column settings have to come after setModel, because setting a model rebuilds the
        // table's columns and would drop them. Width, minimum and maximum are all 70, which pins
        // the version column at 70 pixels. Both models must have at least two columns.
        installedTable.getColumnModel().getColumn(1).setWidth(70);
        installedTable.getColumnModel().getColumn(1).setMinWidth(70);
        installedTable.getColumnModel().getColumn(1).setMaxWidth(70);
        installedTable.getColumnModel().getColumn(1).setResizable(false);
        availableTable.getColumnModel().getColumn(1).setWidth(70);
        availableTable.getColumnModel().getColumn(1).setMinWidth(70);
        availableTable.getColumnModel().getColumn(1).setMaxWidth(70);
        availableTable.getColumnModel().getColumn(1).setResizable(false);
    }

    /**
     * Opens the selected available extension's info address in the system browser. Any failure,
     * including a desktop without browse support or a malformed address, is logged at SEVERE and
     * otherwise ignored.
     */
    private void openExtensionInfo() {
        Extension ext = getSelectedAvailableExtension();
        if (ext != null && ext.getInfoURL() != null) {
            try {
                Desktop.getDesktop().browse(new URL(ext.getInfoURL()).toURI());
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * One shared text area inside one panel draws every description cell, so all state must be
     * reset on each call, as desc does.
     */
    private class ExtensionTableRenderer extends UITableCellRenderer {

        private JTextArea description = new JTextArea();
        private JPanel panel = new JPanel();

        public ExtensionTableRenderer() {
            panel.setLayout(new BorderLayout());
            panel.add(description, BorderLayout.CENTER);
            panel.setBorder(null);
            description.setFont(UIManager.getFont("Label.font"));
            description.setOpaque(false);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, final Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // Relies on the parent renderer returning a JLabel that already carries the selection
            // and focus colors for this cell.
            JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (value instanceof Extension) {
                Extension ext = (Extension) value;
                // Column 0 shows the name left-aligned and column 1 the version number centered.
                // Every other column shows the wrapped description instead of the label.
                switch (column) {
                    case 0:
                        l.setText(ext.getName());
                        l.setHorizontalAlignment(SwingConstants.LEFT);
                        break;
                    case 1:
                        l.setText(ext.getVersion().getVersionNumber());
                        l.setHorizontalAlignment(SwingConstants.CENTER);
                        break;
                    default:
                        // The label's background is passed on so the description panel matches the
                        // row's selected or unselected color.
                        return desc(ext.getDescription(), row, table, l.getBackground());
                }
            }

            // Values that are not Extension objects are drawn as the plain label from the parent
            // renderer.
            return l;
        }

        /**
         * Sets the text, measures the wrapped height and resizes the row to fit it, with 25 pixels
         * as the minimum. For example, a preferred height of 18 gives a 25-pixel row, and one of
         * 60 gives a 60-pixel row. The row height is set again every time the cell is painted.
         */
        private Component desc(final String descr, int row, JTable table, Color color) {
            description.setText(descr);
            // Top padding of 2 and side padding of 3 pixels, with none at the bottom.
            description.setBorder(BorderFactory.createEmptyBorder(2, 3, 0, 3));
            description.setLineWrap(true);
            description.setWrapStyleWord(true);
            description.setEditable(false);
            int h = description.getPreferredSize().height;
            table.setRowHeight(row, Math.max(25, h));
            // The text area is transparent, set in the constructor, so this panel color is what
            // shows behind the description.
            panel.setBackground(color);
            return panel;
        }
    }

    /**
     * Looks up the configuration panel for one installed extension in the background and enables
     * the Settings button only if one exists.
     */
    private class EnableSettingsWorker extends SwingWorker<ConfigurationPanel, Void> {

        private Extension ext;

        public EnableSettingsWorker(Extension ext) {
            this.ext = ext;
        }

        @Override
        protected ConfigurationPanel doInBackground() throws Exception {
            // Runs off the event thread, so a slow lookup does not freeze the dialog.
            return ((InstalledExtensionTableModel) installedTable.getModel()).findConfigurationPanel(ext);
        }

        @Override
        protected void done() {
            try {
                ConfigurationPanel configPanel = get();
                // Compares by identity with the current selection, so a lookup that finishes after
                // the user has moved to another row enables nothing. Lookup failures surface from
                // get() and are only logged.
                if (configPanel != null && getSelectedInstalledExtension() == ext) {
                    settingsButton.setEnabled(true);
                }
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            }
        }
    }

    /**
     * Repeats the configuration-panel lookup in the background, then shows the result in a dialog
     * on the event thread.
     */
    private class ShowSettingsWorker extends SwingWorker<ConfigurationPanel, Void> {

        private Extension ext;

        public ShowSettingsWorker(Extension ext) {
            this.ext = ext;
        }

        @Override
        protected ConfigurationPanel doInBackground() throws Exception {
            return ((InstalledExtensionTableModel) installedTable.getModel()).findConfigurationPanel(ext);
        }

        @Override
        protected void done() {
            try {
                ConfigurationPanel configPanel = get();

                if (configPanel != null) {
                    Window parent = SwingUtilities.getWindowAncestor(ExtensionUpdatePanel.this);
                    // DOCUMENT_MODAL blocks input to the window that contains this panel, and to
                    // its owned windows, until the configuration dialog is closed.
                    JDialog configDialog = new JDialog(parent, Dialog.ModalityType.DOCUMENT_MODAL);

                    String title = configPanel.getTitle();
                    configDialog.setTitle(title);
                    // The configuration panel builds its content with the dialog as its parent, so
                    // it can use that dialog.
                    configDialog.add(configPanel.getPanel(configDialog));

                    // Only icons that getImage can turn into an image are useful here; any other
                    // kind of icon yields null.
                    if (configPanel.getIcon() != null) {
                        configDialog.setIconImage(getImage(configPanel.getIcon()));
                    }

                    configDialog.pack();
                    configDialog.setLocationRelativeTo(parent);
                    // Because the dialog is modal, this call blocks inside done() until the dialog
                    // is closed.
                    configDialog.setVisible(true);
                }
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            }
        }

        /**
         * Returns the image behind an ImageIcon or HiDpiIcon, and null for any other Icon type.
         */
        private Image getImage(Icon icon) {
            if (icon instanceof ImageIcon) {
                return ((ImageIcon) icon).getImage();
            } else if (icon instanceof HiDpiIcon) {
                return ((HiDpiIcon) icon).getImage();
            }
            return null;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTabbedPane1 = new JTabbedPane();
        installedPanel = new JPanel();
        jScrollPane2 = new JScrollPane();
        installedTable = new JTable();
        checkForUpdatesButton = new JButton();
        uninstallButton = new JButton();
        settingsButton = new JButton();
        availablePanel = new JPanel();
        installButton = new JButton();
        jScrollPane1 = new JScrollPane();
        availableTable = new JTable();
        btnInfo = new JButton();
        settingsPanel = new JPanel();
        serverField = new JTextField();
        updateServerLabel = new JLabel();
        httpLabel = new JLabel();
        filenameLabel = new JLabel();
        saveSettingsButton = new JButton();
        resetSettingsButton = new JButton();
        warningLabel = new JLabel();
        warningMessageLabel = new JLabel();
        autoCheckBox = new JCheckBox();
        autoInstallCheckBox = new JCheckBox();
        autoInstallUpdatesCheckBox = new JCheckBox();

        // Placeholder with no rows and no columns; the constructor replaces it through
        // updateModels.
        installedTable.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        jScrollPane2.setViewportView(installedTable);

        checkForUpdatesButton.setText(langBundle.getString("[Check_for_updates]"));
        checkForUpdatesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                checkForUpdatesButtonActionPerformed(evt);
            }
        });

        uninstallButton.setText(langBundle.getString("[Uninstall]"));
        uninstallButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                uninstallButtonActionPerformed(evt);
            }
        });

        settingsButton.setText(langBundle.getString("Settings..."));
        settingsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                settingsButtonActionPerformed(evt);
            }
        });

        GroupLayout installedPanelLayout = new GroupLayout(installedPanel);
        installedPanel.setLayout(installedPanelLayout);
        installedPanelLayout.setHorizontalGroup(
            installedPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(installedPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(installedPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, installedPanelLayout.createSequentialGroup()
                        .addComponent(settingsButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(checkForUpdatesButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(uninstallButton)))
                .addContainerGap())
        );

        // Gives Check for updates and Uninstall the same width.
        installedPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {checkForUpdatesButton, uninstallButton});

        installedPanelLayout.setVerticalGroup(
            installedPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, installedPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(installedPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(checkForUpdatesButton)
                    .addComponent(uninstallButton)
                    .addComponent(settingsButton))
                .addContainerGap())
        );

        // The tab order added here, Installed, Available, Settings, is what the constructor's
        // setTabComponentAt indexes 0 to 2 rely on.
        jTabbedPane1.addTab(langBundle.getString("[Installed]"), installedPanel);

        installButton.setText(langBundle.getString("[Install]"));
        installButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                installButtonActionPerformed(evt);
            }
        });

        availableTable.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        jScrollPane1.setViewportView(availableTable);

        // Fixed text; the constructor replaces it with the localized More info text.
        btnInfo.setText("More info");
        btnInfo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnInfoActionPerformed(evt);
            }
        });

        GroupLayout availablePanelLayout = new GroupLayout(availablePanel);
        availablePanel.setLayout(availablePanelLayout);
        availablePanelLayout.setHorizontalGroup(
            availablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(availablePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(availablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(availablePanelLayout.createSequentialGroup()
                        .addComponent(installButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnInfo))
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE))
                .addContainerGap())
        );

        availablePanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnInfo, installButton});

        availablePanelLayout.setVerticalGroup(
            availablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, availablePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(availablePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(installButton)
                    .addComponent(btnInfo))
                .addContainerGap())
        );

        jTabbedPane1.addTab(langBundle.getString("[Available]"), availablePanel);

        updateServerLabel.setText(langBundle.getString("Update_server:"));
        // Matches the prefix that saveSettingsButtonActionPerformed adds when it builds the server
        // address.
        httpLabel.setText("https://");

        // Matches the file name that is appended to the typed address when the address is saved.
        filenameLabel.setText("/update.xml");

        saveSettingsButton.setText(langBundle.getString("Save_and_(re)connect"));
        saveSettingsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveSettingsButtonActionPerformed(evt);
            }
        });

        resetSettingsButton.setText(langBundle.getString("Reset_to_default"));
        resetSettingsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                resetSettingsButtonActionPerformed(evt);
            }
        });

        // The warning caption is drawn in orange.
        warningLabel.setForeground(new Color(255, 102, 0));
        warningLabel.setText(langBundle.getString("Warning:"));

        warningMessageLabel.setText(langBundle.getString("Do_not_change_these_settings_if_you_are_not_sure_of_what_you_are_doing."));

        // These three fixed texts are overwritten by the constructor with localized ones.
        autoCheckBox.setText("Automatically check for updates");

        autoInstallCheckBox.setText("Automatically install all new extensions found ");
        autoInstallCheckBox.setToolTipText("");

        autoInstallUpdatesCheckBox.setText("Automatically install found updates");

        GroupLayout settingsPanelLayout = new GroupLayout(settingsPanel);
        settingsPanel.setLayout(settingsPanelLayout);
        settingsPanelLayout.setHorizontalGroup(
            settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(settingsPanelLayout.createSequentialGroup()
                .addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(settingsPanelLayout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, settingsPanelLayout.createSequentialGroup()
                                .addComponent(updateServerLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(httpLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(serverField, GroupLayout.DEFAULT_SIZE, 306, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(filenameLabel))
                            .addGroup(settingsPanelLayout.createSequentialGroup()
                                .addComponent(saveSettingsButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(resetSettingsButton))
                            .addComponent(autoCheckBox)
                            .addGroup(settingsPanelLayout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addComponent(autoInstallUpdatesCheckBox))))
                    .addGroup(settingsPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(autoInstallCheckBox)
                            .addGroup(settingsPanelLayout.createSequentialGroup()
                                .addComponent(warningLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(warningMessageLabel)))))
                .addContainerGap())
        );

        settingsPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {resetSettingsButton, saveSettingsButton});

        settingsPanelLayout.setVerticalGroup(
            settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(settingsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(updateServerLabel)
                    .addComponent(httpLabel)
                    .addComponent(serverField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(filenameLabel))
                .addGap(18, 18, 18)
                .addComponent(autoCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(autoInstallUpdatesCheckBox)
                .addGap(43, 43, 43)
                .addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(warningLabel)
                    .addComponent(warningMessageLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(autoInstallCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 69, Short.MAX_VALUE)
                .addGroup(settingsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(saveSettingsButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .addComponent(resetSettingsButton))
                .addContainerGap())
        );

        // Gives the two settings buttons the same height, on top of the equal width set earlier.
        settingsPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {resetSettingsButton, saveSettingsButton});

        jTabbedPane1.addTab(langBundle.getString("Settings"), settingsPanel);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 313, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Uninstalls the Extension in column 0 of the selected installed row. Nothing happens when no
     * row is selected or the cell is not an Extension.
     */
    private void uninstallButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_uninstallButtonActionPerformed
        InstalledExtensionTableModel model = (InstalledExtensionTableModel) installedTable.getModel();
        int selected = installedTable.getSelectedRow();

        if (selected != -1) {
            Object obj = model.getValueAt(selected, 0);
            if (obj instanceof Extension) {
                Extension workingWith = (Extension) obj;

                model.uninstall(workingWith);
            }
        }
    }//GEN-LAST:event_uninstallButtonActionPerformed

    private void installButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_installButtonActionPerformed
        AvailableExtensionTableModel model = (AvailableExtensionTableModel) availableTable.getModel();
        int selected = availableTable.getSelectedRow();

        if (selected != -1) {
            Object obj = model.getValueAt(selected, 0);
            if (obj instanceof Extension) {
                Extension workingWith = (Extension) obj;
                // A fresh manager for the current updateSource decides whether the extension may
                // be installed. If it may not, the license-required message below is shown and
                // nothing is installed.
                boolean canInstall = new ExtensionManager(updateSource).canInstall(workingWith);
                if (canInstall) {
                    // With more than one version, the user picks one in a modal dialog. With
                    // exactly one, the extension is installed with whatever version it already
                    // carries.
                    if (workingWith.getVersions().size() > 1) {
                        VersionSelectionDialog versions = new VersionSelectionDialog(workingWith.getVersions(),
                                JOptionPane.getFrameForComponent(this));
                        versions.setLocationRelativeTo(this);
                        versions.setVisible(true);
                        // Closing the dialog without a choice cancels the whole install.
                        if (!versions.isSelected()) {
                            return;
                        }
                        // The chosen version is written onto the Extension object taken from the
                        // table model before it is installed.
                        workingWith.setVersion(versions.getSelected());
                    }
                    model.install(workingWith);
                } else {
                    JOptionPane.showMessageDialog(this,
                            "<html>" + langBundle.getString("ExtensionUpdatePanel.licenseRequiredMessage") + "</html>",
                            langBundle.getString("ExtensionUpdatePanel.licenseRequiredTitle"),
                            JOptionPane.INFORMATION_MESSAGE, null);
                }
            }
        }
    }//GEN-LAST:event_installButtonActionPerformed

    private void checkForUpdatesButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_checkForUpdatesButtonActionPerformed
        // The check runs on the event thread. A null result shows nothing at all, an empty list
        // shows the no-updates message, and any found updates go to FoundUpdatesDialog.
        AutoExtensionUpdater aeu = new AutoExtensionUpdater();
        List<ExtensionManager.UpdateInfo> updated = aeu.check();

        if (updated != null) {
            if (updated.isEmpty()) {
                JOptionPane.showMessageDialog(this, langBundle.getString("No_updates_were_found."),
                        langBundle.getString("No_updates"), JOptionPane.INFORMATION_MESSAGE);
            } else {
                FoundUpdatesDialog fud = new FoundUpdatesDialog(null, updated);
                // A null reference centers the dialog on the screen rather than over this panel.
                fud.setLocationRelativeTo(null);
                fud.setVisible(true);
            }
        }
    }//GEN-LAST:event_checkForUpdatesButtonActionPerformed

    private void saveSettingsButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveSettingsButtonActionPerformed
        String server = serverField.getText();

        // Rejects a missing or empty entry, and also the literal text "null", before any network
        // access.
        if (server == null || server.equals("null") || server.isEmpty()) {
            JOptionPane.showMessageDialog(this, langBundle.getString("The_server_adress_cannot_be_empty."),
                    langBundle.getString("Bad_server_adress"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            URL url = new URL("https://" + server + "/update.xml");
            URLConnection conn = url.openConnection();
            // Opening a connection checks that the server answers before anything is committed.
            // updateSource, the tables and the stored preference change only after this succeeds.
            conn.connect();

            updateSource = url.toExternalForm();

            updateModels();

            // Stores the address right away, without waiting for save(); the button is hidden when
            // this preference is not editable.
            ApplicationProfileDudemeister.instance().setPluginUpdateServer(updateSource);
        } catch (MalformedURLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error when reconnecting to update server", ex);
            JOptionPane.showMessageDialog(this, langBundle.getString("The_server_adress_is_not_a_valid_URL."),
                    langBundle.getString("Bad_server_adress"), JOptionPane.ERROR_MESSAGE);
            clearModels();
        } catch (UnknownHostException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error when reconnecting to update server", ex);
            JOptionPane.showMessageDialog(this, langBundle.getString("The_host_is_not_reachable."),
                    langBundle.getString("Bad_server_adress"), JOptionPane.ERROR_MESSAGE);
            clearModels();
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error when reconnecting to update server", ex);
            JOptionPane.showMessageDialog(this, langBundle.getString("Could_not_retrieve_update_information_from_the_server."),
                    langBundle.getString("Bad_server_adress"), JOptionPane.ERROR_MESSAGE);
            clearModels();
        }
    }//GEN-LAST:event_saveSettingsButtonActionPerformed

    /**
     * Restores the profile defaults only for editable preferences, and only in the controls and
     * updateSource. Nothing is persisted until save() runs, and the tables are not rebuilt here.
     */
    private void resetSettingsButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_resetSettingsButtonActionPerformed
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.PluginUpdateServer)) {
            updateSource = (String) ApplicationProfileDudemeister.instance().getDefault(ApplicationPreference.PluginUpdateServer);
            // Strips the scheme and file name the same way the constructor does, so the field
            // shows only host and path.
            serverField.setText(updateSource.replace("http://", "").replace("https://", "").replace("/update.xml", ""));
        }
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.PluginAutoCheckUpdates)) {
            // Setting this box through setSelected fires the item listener, so restoring a default
            // of false also clears and disables the install-updates box. The box is set again from
            // its own default below.
            autoCheckBox.setSelected((boolean) ApplicationProfileDudemeister.instance()
                    .getDefault(ApplicationPreference.PluginAutoCheckUpdates));
        }
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.PluginAutoInstallExtensions)) {
            autoInstallCheckBox.setSelected((boolean) ApplicationProfileDudemeister.instance()
                    .getDefault(ApplicationPreference.PluginAutoInstallExtensions));
        }
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.PluginAutoInstallUpdates)) {
            autoInstallUpdatesCheckBox.setSelected((boolean) ApplicationProfileDudemeister.instance()
                    .getDefault(ApplicationPreference.PluginAutoInstallUpdates));
        }
    }//GEN-LAST:event_resetSettingsButtonActionPerformed

    private void btnInfoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnInfoActionPerformed
        openExtensionInfo();
    }//GEN-LAST:event_btnInfoActionPerformed

    /**
     * The Settings button is enabled only after EnableSettingsWorker found a configuration panel
     * for this extension; the lookup is repeated here before the dialog opens.
     */
    private void settingsButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_settingsButtonActionPerformed
        new ShowSettingsWorker(getSelectedInstalledExtension()).execute();
    }//GEN-LAST:event_settingsButtonActionPerformed

    public void tableChanged(TableModelEvent e) {
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox autoCheckBox;
    private JCheckBox autoInstallCheckBox;
    private JCheckBox autoInstallUpdatesCheckBox;
    private JPanel availablePanel;
    private JTable availableTable;
    private JButton btnInfo;
    private JButton checkForUpdatesButton;
    private JLabel filenameLabel;
    private JLabel httpLabel;
    private JButton installButton;
    private JPanel installedPanel;
    private JTable installedTable;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTabbedPane jTabbedPane1;
    private JButton resetSettingsButton;
    private JButton saveSettingsButton;
    private JTextField serverField;
    private JButton settingsButton;
    private JPanel settingsPanel;
    private JButton uninstallButton;
    private JLabel updateServerLabel;
    private JLabel warningLabel;
    private JLabel warningMessageLabel;
    // End of variables declaration//GEN-END:variables
}
