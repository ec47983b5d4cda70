/*
 * Lists publish profiles, each paired with the service that publishes it, and lets the user
 * create, import, export and edit profiles. setup pairs each profile from the locators with the
 * first service whose isCompatible accepts it. The registered services are tried in order, then
 * the built-in Excel service. Profiles with no such service are left out, and the Excel export
 * entry is appended last on every call. Creating, importing and editing give the service's editor
 * a callback that runs setup again on the event thread. The wizard's Next button is enabled while
 * an entry is selected, and the two getters read that selection.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTAccessException;

/**
 * First page of the publish wizard: the publish profiles found by the
 * registered {@link PublishProfileLocatorService}s that a registered
 * {@link PublishService} can publish, and the Excel export.
 */
public class ProfilesPanel extends JPanel {

    private final PublishWizard wizard;
    /**
     * Created once per panel, so the Excel entry uses the same service object on every setup;
     * exportProfile recognises it by identity.
     */
    private final PublishService excelService = new PublishExcelService();
    private final PublishExcelService.ExcelProfile excelProfile = new PublishExcelService.ExcelProfile();
    private final DefaultListModel<Choice> choices = new DefaultListModel<>();
    private final JList<Choice> list = new JList<>(choices);

    public ProfilesPanel(PublishWizard wizard) {
        super(new BorderLayout(0, 8));
        this.wizard = wizard;
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        add(new JLabel(Babel.getInstance().getLanguageBundle().getString("ProfilesPanel.heading")),
                BorderLayout.NORTH);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Choice choice = (Choice) value;
                // Title in bold over the description as HTML; both are escaped so that a title
                // such as "A<B" shows as text instead of being read as markup.
                super.getListCellRendererComponent(list, "<html><b>" + escape(choice.profile.getTitle())
                        + "</b><br>" + escape(choice.profile.getDescription()) + "</html>",
                        index, isSelected, cellHasFocus);
                setIcon(choice.service.getSmallIcon());
                setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
                return this;
            }
        });
        // Next is enabled only while an entry is selected. Focus goes back to the list if it had
        // it, as in the wizard's other pages.
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                boolean focused = list.isFocusOwner();
                wizard.setNextEnabled(list.getSelectedValue() != null);
                if (focused) {
                    list.requestFocusInWindow();
                }
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);

        JButton newProfile = new JButton(Babel.getInstance().getLanguageBundle().getString("ProfilesPanel.newProfile"));
        newProfile.addActionListener(e -> createProfile());
        JButton importProfile = new JButton(Babel.getInstance().getLanguageBundle().getString("ProfilesPanel.import"));
        importProfile.addActionListener(e -> importProfile());
        JButton exportProfile = new JButton(Babel.getInstance().getLanguageBundle().getString("ProfilesPanel.export"));
        exportProfile.addActionListener(e -> exportProfile());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        buttons.add(newProfile);
        buttons.add(importProfile);
        buttons.add(exportProfile);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Reads a profile file with the service that can, and opens its editor
     * so that the profile is kept in the repository; a file that no service
     * reads is refused with a message.
     */
    private void importProfile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(
                Babel.getInstance().getLanguageBundle().getString("ProfilesPanel.profileFiles"), "publishx"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // Each registered service is tried in turn, and the first that is import-compatible and
        // editable opens its editor. If a service throws, including a ClassCastException when its
        // import is not a MutablePublishProfile, the error is logged and the next service is
        // tried.
        for (PublishService service : ExtensionFramework.getServices(PublishService.class)) {
            try {
                if (service.isImportCompatible(file) && service.isEditable()) {
                    service.editProfile(SwingUtilities.getWindowAncestor(this),
                            (MutablePublishProfile) service.importProfile(file),
                            () -> SwingUtilities.invokeLater(this::setup));
                    return;
                }
            } catch (IOException | RuntimeException ex) {
                Logger.getLogger(ProfilesPanel.class.getName()).log(Level.INFO, "Not a profile of " + service.getName(), ex);
            }
        }
        // Reached only when no service imported the file.
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        JOptionPane.showMessageDialog(this, String.format(langBundle.getString("ProfilesPanel.notAProfile"),
                file.getName()), langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Writes the chosen profile to a profile file.
     */
    private void exportProfile() {
        Choice choice = list.getSelectedValue();
        // Nothing happens when nothing is selected or the Excel entry is chosen, which is
        // recognised by identity with excelService.
        if (choice == null || choice.service == excelService) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(
                Babel.getInstance().getLanguageBundle().getString("ProfilesPanel.profileFiles"), "publishx"));
        // The suggested file name is the profile title plus the extension, used as it is.
        chooser.setSelectedFile(new File(choice.profile.getTitle() + ".publishx"));
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                choice.service.exportProfile(choice.profile, chooser.getSelectedFile());
            } catch (IOException | PublishProfileException ex) {
                Logger.getLogger(ProfilesPanel.class.getName()).log(Level.WARNING, "Could not export the profile", ex);
                JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(),
                        Babel.getInstance().getLanguageBundle().getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Asks for the name of a new profile of the first service that creates
     * profiles, and opens the service's editor of it; the profiles are listed
     * again when it has been saved.
     */
    private void createProfile() {
        // Only the first creatable service is used. The method returns after it even when the user
        // cancels or enters a blank name, so later services are never asked; with no creatable
        // service nothing happens.
        for (PublishService service : ExtensionFramework.getServices(PublishService.class)) {
            if (service.isCreatable()) {
                ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
                String name = JOptionPane.showInputDialog(this, langBundle.getString("ProfilesPanel.profileName"),
                        langBundle.getString("ProfilesPanel.newProfile"), JOptionPane.PLAIN_MESSAGE);
                if (name != null && !name.trim().isEmpty()) {
                    // The callback queues setup with invokeLater, so the list is rebuilt on the
                    // event thread whatever thread the editor calls it from.
                    service.editProfile(SwingUtilities.getWindowAncestor(this), service.createProfile(name.trim()),
                            () -> SwingUtilities.invokeLater(this::setup));
                }
                return;
            }
        }
    }

    /**
     * Lists the profiles again, keeping the selected one selected if it is
     * still there.
     */
    public void setup() {
        // Read before clear, which drops the selection.
        PublishProfile selected = getSelectedProfile();
        List<PublishService> services = new ArrayList<>(ExtensionFramework.getServices(PublishService.class));
        // A copy is made so the Excel service can be added; it comes last, so any registered
        // compatible service is preferred for a profile.
        services.add(excelService);

        choices.clear();
        for (PublishProfileLocatorService locator : ExtensionFramework.getServices(PublishProfileLocatorService.class)) {
            // A locator that fails is logged and skipped, and the other locators are still read;
            // profiles it added before failing stay in the list.
            try {
                for (PublishProfile profile : locator.findProfiles()) {
                    PublishService service = findService(services, profile);
                    if (service != null) {
                        choices.addElement(new Choice(profile, service));
                    }
                }
            } catch (IOException | MTAccessException ex) {
                Logger.getLogger(ProfilesPanel.class.getName()).log(Level.WARNING,
                        "Could not read the publish profiles of " + locator.getName(), ex);
            }
        }
        choices.addElement(new Choice(excelProfile, excelService));

        // The earlier selection is matched by type and title because the locators return new
        // profile objects. The last match wins, and with no match the first entry is selected. The
        // list is never empty here, because of the Excel entry; for example, a profile re-found at
        // position 3 gives index 3.
        int index = 0;
        for (int i = 0; i < choices.size(); i++) {
            PublishProfile profile = choices.get(i).profile;
            if (selected != null && Objects.equals(profile.getType(), selected.getType())
                    && Objects.equals(profile.getTitle(), selected.getTitle())) {
                index = i;
            }
        }
        // Selecting fires the list listener, which updates the Next button.
        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);
    }

    /**
     * @return the chosen profile, a {@link PublishExcelService.ExcelProfile}
     * for the Excel export, or null if none is chosen
     */
    public PublishProfile getSelectedProfile() {
        Choice choice = list.getSelectedValue();
        return choice == null ? null : choice.profile;
    }

    /**
     * @return the service that publishes the chosen profile, or null if none
     * is chosen
     */
    public PublishService getSelectedService() {
        Choice choice = list.getSelectedValue();
        return choice == null ? null : choice.service;
    }

    /**
     * Opens the editor of the profile's service, and lists the profiles again
     * when the profile has been changed. The service's editor has no entry
     * point per key, so it opens at its start.
     *
     * @param profile the profile to edit
     * @param key the part of the profile that needs editing
     */
    public void editProfile(MutablePublishProfile profile, PublishService.ProfileEditorKey key) {
        // The key is not used. Only registered services are searched, so an Excel profile finds no
        // editor here, and nothing happens when no editable compatible service exists.
        List<PublishService> services = new ArrayList<>(ExtensionFramework.getServices(PublishService.class));
        PublishService service = findService(services, profile);
        if (service != null && service.isEditable()) {
            service.editProfile(SwingUtilities.getWindowAncestor(this), profile,
                    () -> SwingUtilities.invokeLater(this::setup));
        }
    }

    /**
     * Returns the first service in list order whose isCompatible accepts the profile, or null if
     * none does.
     */
    private static PublishService findService(List<PublishService> services, PublishProfile profile) {
        for (PublishService service : services) {
            if (service.isCompatible(profile)) {
                return service;
            }
        }
        return null;
    }

    private static String escape(String text) {
        // "&" is replaced first so that the "&lt;" and "&gt;" added afterwards are not escaped
        // again; null becomes an empty string.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A profile and the service that publishes it. */
    private static final class Choice {

        final PublishProfile profile;
        final PublishService service;

        Choice(PublishProfile profile, PublishService service) {
            this.profile = profile;
            this.service = service;
        }
    }
}
