/*
 * Builds the built-in menu actions of the main window and the dialogs they open. Each action is a
 * Swing AbstractAction named by the language key "DefaultShellActions." plus its ActionID
 * constant, wrapped in a SwingActionWrapper whose id is that constant's name. When they run,
 * handlers read the workspace, user, language and repository from the store, find the shown page
 * through the binder, and open or edit content through the shell. Slower work, such as listing
 * models, printing, exporting, checking a licence key, saving colours and granting privileges, is
 * split into a WorkChain make step that produces a value and a send step that gets it together
 * with any error.
 */
package se.pelrabex.mt.shell;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.ShortcutsDialog;
import galvovan.gui.MainFrame;
import galvovan.language.Babel;
import galvovan.publish.wizard.PublishWizard;
import galvovan.repository.users.PrivilegesPanel;
import galvovan.repository.users.ServerUsersModel;
import galvovan.repository.users.UserPrivileges;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultTreeCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.colors.ColorTransformerEditor;
import se.pelrabex.mt.colors.ColorTransformerPreview;
import se.pelrabex.mt.colors.StrokeEditor;
import se.pelrabex.mt.gui.NewModelDialog;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.settings.ApplicationSettingsDialog;
import se.pelrabex.mt.shell.binder.WorkspaceStartPage;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Creates the built-in actions of the main window's menus: one
 * {@link SwingActionWrapper} per {@link ActionID}, whose id is the name of the
 * constant. {@link ShellActions} places them in the menus.
 */
public class DefaultShellActions {

    /**
     * The built-in actions.
     */
    public enum ActionID {
        /**
         * Each constant name is used verbatim as the shell action id and as the suffix of the
         * language key "DefaultShellActions.<NAME>". Renaming one therefore changes the id callers
         * look it up by, and it needs a matching language entry.
         */
        NEW_MODEL, OPEN_MODEL, PRINT_MODEL, CLOSE, CLOSE_ALL, CLOSE_OTHERS, CLOSE_REPOSITORY, TOGGLE_TREE,
        START_PAGE, SEARCH, EXPORT_TO_IMAGE, PUBLISH, COLORS, PERMISSION_SETTINGS, OPTIONS, SHORTCUTS,
        SUPPORT_INFO, LICENSE_KEY, ABOUT_DIALOG
    }

    /**
     * The menus of the main window that items can be added to.
     */
    public enum MenuID {
        FILE, HELP, TOOLS, VIEW
    }

    /**
     * A shell action that runs a Swing action. The action carries the name
     * and icon the menus show.
     */
    public static class SwingActionWrapper implements ShellAction {

        /**
         * Returned by getID and also used as the command string of the events that run builds.
         */
        private final String id;
        private final Action action;
        /**
         * May be null, and then getKeyStroke returns null.
         */
        private final KeyboardShortcut shortcut;

        /**
         * @param id the id of the shell action
         * @param action the action to run
         * @param shortcut the keyboard shortcut, or null
         * @param icon the icon of the action, or null to keep the action's
         */
        public SwingActionWrapper(String id, Action action, KeyboardShortcut shortcut, Icon icon) {
            this.id = id;
            this.action = action;
            this.shortcut = shortcut;
            // The icon is written into the wrapped action itself, so every button or menu item
            // built on that action shows it. With a null icon the action keeps whatever SMALL_ICON
            // it already had.
            if (icon != null) {
                action.putValue(Action.SMALL_ICON, icon);
            }
        }

        /**
         * @param id the id of the shell action
         * @param action the action to run
         * @param icon the icon of the action, or null to keep the action's
         */
        public SwingActionWrapper(String id, Action action, Icon icon) {
            // No shortcut, so getKeyStroke gives null for wrappers made this way.
            this(id, action, null, icon);
        }

        /**
         * @return the wrapped Swing action
         */
        public Action getAction() {
            // Exposed so callers can set properties such as SELECTED_KEY on the same action the
            // menus are bound to.
            return action;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public KeyStroke getKeyStroke() {
            return shortcut == null ? null : shortcut.getKeyStroke();
        }

        @Override
        public boolean isRunnable() {
            // Runnable exactly when the wrapped action is enabled; setEnabled below writes
            // through, so the state is shared with every component using the action.
            return action.isEnabled();
        }

        @Override
        public void run() {
            // The synthetic event has this wrapper as its source and the id as its command.
            // toggleTree relies on the source being a SwingActionWrapper to update the selected
            // state when the action runs this way.
            action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, id));
        }

        @Override
        public void setEnabled(boolean enabled) {
            action.setEnabled(enabled);
        }
    }

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private static final Logger LOG = Logger.getLogger(DefaultShellActions.class.getName());

    /** The configuration the licence key is handed to the activation in. */
    private static final String ACTIVATION_PID = "se.pelrabex.mt.activation";
    /**
     * The property under ACTIVATION_PID that submitLicenseKey writes the entered key to, keeping
     * the other properties of that configuration.
     */
    private static final String LICENSE_KEY_PROPERTY = "license.key";
    /** How long the licence dialog waits for the activation to accept a key. */
    private static final long ACTIVATION_WAIT_MILLIS = 5000;

    /**
     * Application property holding the folder of the last export. It opens the file chooser and is
     * rewritten after each confirmed export.
     */
    private static final String EXPORT_DIRECTORY_PROPERTY = "export.image.directory";

    /**
     * Only these references are kept. Current workspace, user, language and repository are fetched
     * from the store each time a handler runs, so the handlers follow later changes.
     */
    private final MTStore store;
    private final ShellImpl shell;
    private final Binder binder;
    private final JFrame frame;

    /**
     * @param store the store of the open workspace
     * @param shell the shell the actions work in
     * @param binder the binder holding the open pages
     * @param frame the main window
     */
    public DefaultShellActions(MTStore store, ShellImpl shell, Binder binder, JFrame frame) {
        this.store = store;
        this.shell = shell;
        this.binder = binder;
        this.frame = frame;
    }

    /**
     * @return a new action for every {@link ActionID}
     */
    public List<ShellAction> createDefaultActions() {
        List<ShellAction> actions = new ArrayList<>();
        MTWorkspace workspace = store.getCurrentWorkspace();
        // A missing workspace counts as not locked, so New model stays enabled when no workspace
        // is open.
        boolean locked = workspace != null && workspace.isLocked();

        SwingActionWrapper newModel = create(ActionID.NEW_MODEL, "document_empty_landscape_add.png", e -> newModel());
        // The enabled states set in this method are decided once, when the actions are built.
        newModel.setEnabled(!locked);
        actions.add(newModel);
        actions.add(create(ActionID.OPEN_MODEL, "document_empty_landscape_view.png", e -> openModel()));
        actions.add(create(ActionID.PRINT_MODEL, "document_view.png", e -> printModel()));
        actions.add(create(ActionID.CLOSE, null, e -> closeCurrent()));
        // The page list is copied so that pages closing while closeInTurn walks its iterator do
        // not disturb the iteration.
        actions.add(create(ActionID.CLOSE_ALL, null, e -> closeInTurn(new ArrayList<>(binder.findAllPages()).iterator())));
        actions.add(create(ActionID.CLOSE_OTHERS, null, e -> closeOthers()));
        actions.add(create(ActionID.CLOSE_REPOSITORY, null, e -> Application.tryToCloseWorkspace()));
        // TOGGLE_TREE is built from the method reference and not through the lambda form, because
        // toggleTree needs the event to find the action or button that fired it.
        SwingActionWrapper toggleTree = create(ActionID.TOGGLE_TREE, null, this::toggleTree);
        // SELECTED_KEY makes check-box menu items bound to this action show whether sidebars are
        // present; it starts from their actual state.
        toggleTree.getAction().putValue(Action.SELECTED_KEY, isTreeShown());
        actions.add(toggleTree);
        actions.add(create(ActionID.START_PAGE, "home.png", e -> showStartPage()));
        actions.add(create(ActionID.SEARCH, "magnifying_glass.png", e -> search()));
        SwingActionWrapper export = create(ActionID.EXPORT_TO_IMAGE, "box_out.png", e -> exportToImage());
        // Export starts enabled only when a page showing a complete model is current and the
        // licence is not a demo. A missing Activation service also counts as demo.
        export.setEnabled(getCurrentModel() != null && !isDemoLicense());
        actions.add(export);
        actions.add(create(ActionID.PUBLISH, "newspaper.png", e -> publish()));
        actions.add(create(ActionID.COLORS, null, e -> editColors()));
        MTUser user = store.getCurrentUser();
        SwingActionWrapper privileges = create(ActionID.PERMISSION_SETTINGS, "fingerprint.png", e -> editPrivileges());
        // Same test as PrivilegesDialog uses for mayGrant: an administrator, or a user holding the
        // MANAGE_USERS privilege.
        privileges.setEnabled(user != null && (user.isAdmin() || user.hasPrivileges(RepositoryPrivilege.MANAGE_USERS)));
        actions.add(privileges);
        actions.add(create(ActionID.OPTIONS, null, e -> showOptions()));
        // The shortcut and support dialogs are created inside the lambda, so each run shows a
        // fresh dialog.
        actions.add(create(ActionID.SHORTCUTS, "keyboard_key_a.png", e -> showDialog(new ShortcutsDialog(frame, true))));
        actions.add(create(ActionID.SUPPORT_INFO, "user_message.png", e -> showDialog(new SupportDialog(frame, true, langBundle))));
        actions.add(create(ActionID.LICENSE_KEY, "document_certificate.png", e -> enterLicenseKey()));
        actions.add(create(ActionID.ABOUT_DIALOG, "information.png", e -> showAbout()));
        // The list holds one action for each of the 19 ActionID constants, in the order the
        // constants are declared.
        return actions;
    }

    private SwingActionWrapper create(ActionID id, String icon, Consumer<ActionEvent> work) {
        // Example: ActionID.SEARCH gets its name from the key "DefaultShellActions.SEARCH", and
        // the wrapper id is "SEARCH".
        Action action = new AbstractAction(langBundle.getString("DefaultShellActions." + id.name())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                work.accept(e);
            }
        };
        // An icon file name such as "magnifying_glass.png" is resolved as
        // "icon:t24/magnifying_glass.png". A null file name leaves the action without a small
        // icon.
        return new SwingActionWrapper(id.name(), action, icon == null ? null : new HiDpiIcon(URLS.createURL("icon:t24/" + icon)));
    }

    // ------------------------------------------------------------------
    // File menu
    // ------------------------------------------------------------------

    /**
     * Lets the user pick a model type, then shows the widget factory's dialog
     * that creates the model; the new model is opened.
     */
    private void newModel() {
        // Model types come from every ModelExtension service and are sorted by nameOf ignoring
        // case, so the chooser lists them alphabetically by their localized names.
        List<ModelType> types = ExtensionFramework.getServices(ModelExtension.class).stream()
                .flatMap(ext -> ext.getModelTypes().stream())
                .sorted(Comparator.comparing(DefaultShellActions::nameOf, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
        // With no types at all, a message replaces the chooser, which would otherwise be empty.
        if (types.isEmpty()) {
            JOptionPane.showMessageDialog(frame, langBundle.getString("DefaultShellActions.noModelTypes"),
                    langBundle.getString("DefaultShellActions.NEW_MODEL"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // A single type is taken without asking. Otherwise the chooser allows one selection, and a
        // cancel yields an empty list, hence the null.
        ModelType type = types.size() == 1 ? types.get(0)
                : choose(langBundle.getString("DefaultShellActions.NEW_MODEL"),
                        langBundle.getString("DefaultShellActions.chooseModelType"),
                        types, DefaultShellActions::nameOf, false).stream().findFirst().orElse(null);
        if (type == null) {
            return;
        }
        // Whatever creates the model hands it back through this consumer, which opens it in the
        // shell.
        Consumer<MTCompleteModel> open = model -> shell.open(model);
        WidgetFactory widgets = ExtensionFramework.getService(WidgetFactory.class);
        // A registered WidgetFactory supplies the dialog; without that service the built-in
        // NewModelDialog is used.
        JDialog dialog = widgets != null ? widgets.createNewModelWidget(type, open)
                : new NewModelDialog(frame, store, type, open);
        // The factory may return null, in which case nothing is shown.
        if (dialog != null) {
            dialog.setLocationRelativeTo(frame);
            dialog.setVisible(true);
        }
    }

    /**
     * Lists the models of the workspace in the background and opens the ones
     * the user chooses.
     */
    private void openModel() {
        // Busy is switched on before the query starts and off at the top of the send step, so it
        // is cleared on both success and failure.
        shell.setBusy(true);
        // All models of the workspace, sorted ascending by title in the current language and the
        // default locale, collected into a list of headers.
        WorkChain.start().make(() -> store.getCurrentWorkspace().createQuery().models()
                .selectAll()
                .sort(MTQuery.SortColumn.TITLE, true, store.getCurrentLanguage(), Locale.getDefault())
                .execute()
                .getHeaderIterator(MTModelHeader.class).stream()
                .collect(Collectors.toList()))
                .send((List<MTModelHeader> models, Optional<Throwable> err) -> {
                    shell.setBusy(false);
                    // A failed listing is only logged; the chooser is not shown.
                    if (err.isPresent()) {
                        LOG.log(Level.SEVERE, "Could not list the models", err.get());
                        return;
                    }
                    // Multiple selection is allowed here, and each model is labelled by describe.
                    List<MTModelHeader> chosen = choose(langBundle.getString("DefaultShellActions.OPEN_MODEL"),
                            langBundle.getString("DefaultShellActions.chooseModels"), models,
                            DefaultShellActions::describe, true);
                    // A cancel or an empty choice returns an empty list, and nothing is opened.
                    if (!chosen.isEmpty()) {
                        shell.openModels(chosen);
                    }
                })
                .done();
    }

    /**
     * Prints the model of the current page, scaled down to fit one sheet.
     */
    private void printModel() {
        MTCompleteModel model = getCurrentModel();
        RendererService renderer = ExtensionFramework.getService(RendererService.class);
        // Beeps when no model page is current or no RendererService is registered.
        if (model == null || renderer == null) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        // The image is rendered once, before the print dialog, and holds all vertices and a copy
        // of the edge collection.
        BufferedImage image = new ImageRendererUtil(renderer, store.getCurrentRepository(), store.getCurrentLanguage())
                .renderVerticesAndEdges(model.getVertices(), new ArrayList<>(model.getEdges()), false);
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(model.getTitle());
        job.setPrintable(new ImagePrintable(image));
        // printDialog returns false when the user cancels, and then no job is started.
        if (!job.printDialog()) {
            return;
        }
        // The job is returned only because make must produce a value; the send step uses nothing
        // but the error.
        WorkChain.start().make(() -> {
            job.print();
            return job;
        }).send((PrinterJob done, Optional<Throwable> err) -> {
            // A failure is logged and shown with the exception's localized message.
            if (err.isPresent()) {
                LOG.log(Level.WARNING, "Could not print " + model.getTitle(), err.get());
                JOptionPane.showMessageDialog(frame, err.get().getLocalizedMessage(),
                        langBundle.getString("DefaultShellActions.printFailed"), JOptionPane.ERROR_MESSAGE);
            }
        }).done();
    }

    private void closeCurrent() {
        Page page = getCurrentPage();
        if (page != null) {
            // The null third argument means no follow-up runs after this page closes.
            binder.closePage(page, true, null);
        }
    }

    /**
     * With pages A, B and C where B is showing, A and then C are closed. With no current page,
     * remove(null) takes nothing out and every page is closed.
     */
    private void closeOthers() {
        Page current = getCurrentPage();
        List<Page> others = new ArrayList<>(binder.findAllPages());
        others.remove(current);
        closeInTurn(others.iterator());
    }

    /**
     * Closes the pages one after the other, each after the one before has
     * closed; the user is asked about unsaved changes, and cancelling stops
     * the closing.
     */
    private void closeInTurn(Iterator<Page> pages) {
        // Pages already closed, or whose canClose is false, are skipped. The first closable page
        // is handed to closePage with a callback that calls this method again on the same
        // iterator, so the loop does not continue by itself. Example: pages A, B and C with B
        // already gone: A closes, the callback skips B, C closes, and the next callback finds the
        // iterator exhausted.
        while (pages.hasNext()) {
            Page page = pages.next();
            if (binder.findAllPages().contains(page) && page.canClose()) {
                binder.closePage(page, true, () -> closeInTurn(pages));
                return;
            }
        }
    }

    /**
     * Writes the model of the current page to an image file in a format the
     * user picks among the image exporters offered to users.
     */
    private void exportToImage() {
        MTCompleteModel model = getCurrentModel();
        // Only exporters whose isVisibleInUI is true are offered.
        List<ModelImageExporter> exporters = ExtensionFramework.getServices(ModelImageExporter.class).stream()
                .filter(ModelImageExporter::isVisibleInUI)
                .collect(Collectors.toList());
        // Beeps when no model page is current or no exporter is offered.
        if (model == null || exporters.isEmpty()) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        // When the property is unset the path is null, and JFileChooser then opens in the user's
        // default directory.
        JFileChooser chooser = new JFileChooser(ApplicationProperties.getProperty(EXPORT_DIRECTORY_PROPERTY));
        chooser.setDialogTitle(langBundle.getString("DefaultShellActions.exportTitle"));
        // Without the accept-all filter, every selectable filter belongs to one of the exporters.
        chooser.setAcceptAllFileFilterUsed(false);
        for (ModelImageExporter exporter : exporters) {
            chooser.addChoosableFileFilter(exporter.getFilter());
        }
        chooser.setFileFilter(exporters.get(0).getFilter());
        // The proposed name is the model title with characters invalid in file names stripped; the
        // extension is added by withExtension after the dialog.
        chooser.setSelectedFile(new File(StringUtil.stripFileNameOfInvalidCharacters(model.getTitle())));
        if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        FileFilter filter = chooser.getFileFilter();
        // Filters are matched by identity against the exporters' own filter objects. If none
        // matches, the first exporter is used.
        ModelImageExporter exporter = exporters.stream()
                .filter(exp -> exp.getFilter() == filter)
                .findFirst().orElse(exporters.get(0));
        File file = withExtension(chooser.getSelectedFile(), exporter.getFilter());
        // The overwrite question is asked about the name after the extension has been added, so it
        // concerns the file that will actually be written.
        if (file.exists() && JOptionPane.showConfirmDialog(frame,
                String.format(langBundle.getString("DefaultShellActions.overwrite"), file.getName()),
                langBundle.getString("DefaultShellActions.exportTitle"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        // The folder is remembered as soon as the export is confirmed, before writing, so it is
        // kept even if writing fails.
        ApplicationProperties.setProperty(EXPORT_DIRECTORY_PROPERTY, file.getParent());
        // The language is read before the worker starts, so the export uses the language current
        // when the user confirmed.
        MTLanguage language = store.getCurrentLanguage();
        shell.setBusy(true);
        WorkChain.start().make(() -> {
            writeImage(exporter, model, language, file);
            return file;
        }).send((File written, Optional<Throwable> err) -> {
            // Busy is cleared on both outcomes; only a failure is reported to the user.
            shell.setBusy(false);
            if (err.isPresent()) {
                LOG.log(Level.WARNING, "Could not export " + model.getTitle(), err.get());
                JOptionPane.showMessageDialog(frame,
                        String.format(langBundle.getString("DefaultShellActions.exportFailed"), file.getName()),
                        langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }).done();
    }

    private static void writeImage(ModelImageExporter exporter, MTCompleteModel model, MTLanguage language, File file)
            throws IOException {
        Rectangle bounds = model.getBounds();
        Properties props = new Properties();
        // Width and height are the right and bottom edges of the model bounds, not their size, so
        // the image also covers the space from the origin. Bounds at x 40 with width 600 give a
        // width of 640 px.
        props.setProperty("width", new Length(bounds.getX() + bounds.getWidth(), Unit.PX).toCanonicalString());
        props.setProperty("height", new Length(bounds.getY() + bounds.getHeight(), Unit.PX).toCanonicalString());
        props.setProperty("use.shadows", "true");
        // A temporary folder is handed to the exporter as "fillImgDirectory".
        Path fillImgDir = Files.createTempDirectory("ModelImageExporter");
        props.setProperty("fillImgDirectory", fillImgDir.toString());
        // Try-with-resources closes the stream before the finally block runs, so the stream is
        // done before the temporary folder is removed. The folder is also removed when opening the
        // file or writing fails.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            exporter.write(model, language, out, props);
        } finally {
            FileUtil.deltree(fillImgDir.toFile());
        }
    }

    private static File withExtension(File file, FileNameExtensionFilter filter) {
        // FileNameExtensionFilter accepts every directory, hence the extra isDirectory test. It
        // compares extensions ignoring case, so "plan.PNG" is kept as it is under a png filter.
        if (filter.accept(file) && !file.isDirectory()) {
            return file;
        }
        // Otherwise the first extension of the filter is appended: "plan" under a png filter
        // becomes "plan.png" in the same folder.
        return new File(file.getParentFile(), file.getName() + "." + filter.getExtensions()[0]);
    }

    // ------------------------------------------------------------------
    // View menu
    // ------------------------------------------------------------------

    /**
     * Shows or hides the sidebars (the trees the extensions install beside
     * the binder).
     */
    private void toggleTree(ActionEvent e) {
        // Only a MainFrame can install or remove sidebars; with any other frame the action does
        // nothing.
        if (!(frame instanceof MainFrame)) {
            return;
        }
        MainFrame mainFrame = (MainFrame) frame;
        // The new state is the opposite of what is on screen, not of the action's selected flag,
        // so the two cannot drift apart.
        boolean show = !isTreeShown();
        if (show) {
            mainFrame.initializeSidebars();
        } else {
            // Hiding removes every Sidebar service by its id; showing lets the main frame install
            // them again.
            for (Sidebar sidebar : ExtensionFramework.getServices(Sidebar.class)) {
                mainFrame.uninstallSidebar(sidebar.getID());
            }
        }
        // The selected flag is re-read from the screen after the change. It is written to the
        // wrapper's action when the event came from run, or to the action of the menu item or
        // button that was clicked.
        Object source = e.getSource();
        if (source instanceof SwingActionWrapper) {
            ((SwingActionWrapper) source).getAction().putValue(Action.SELECTED_KEY, isTreeShown());
        } else if (source instanceof AbstractButton && ((AbstractButton) source).getAction() != null) {
            ((AbstractButton) source).getAction().putValue(Action.SELECTED_KEY, isTreeShown());
        }
    }

    private boolean isTreeShown() {
        // Sidebars count as shown when any Sidebar service that is a Component has a parent;
        // services that are not Components never count.
        return ExtensionFramework.getServices(Sidebar.class).stream()
                .anyMatch(sidebar -> sidebar instanceof Component && ((Component) sidebar).getParent() != null);
    }

    /**
     * Selects the workspace start page, opening it first if it was closed.
     */
    private void showStartPage() {
        for (Page page : binder.findAllPages()) {
            // getTag returns an Optional, so an Optional of the tag is compared with it. An
            // existing start page is only selected, not created again.
            if (Optional.of("start-page").equals(page.getTag())) {
                binder.openPage(page);
                return;
            }
        }
        // A new start page is attached at the first position of the binder.
        binder.openAttachedPage(new WorkspaceStartPage(shell.getShellActions(), binder), 0);
    }

    private void search() {
        // The search dialog is created non-modal, so setVisible returns at once and the main
        // window stays usable.
        SearchDialog dialog = new SearchDialog();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    // ------------------------------------------------------------------
    // Tools menu
    // ------------------------------------------------------------------

    private void publish() {
        PublishWizard wizard = new PublishWizard(frame, shell, false);
        wizard.setLocationRelativeTo(frame);
        wizard.setVisible(true);
    }

    private void editColors() {
        showDialog(new ColorSchemeDialog());
    }

    private void editPrivileges() {
        showDialog(new PrivilegesDialog());
    }

    private void showOptions() {
        // The options dialog packs and positions itself in its constructor, so it is not passed
        // through showDialog.
        new ApplicationSettingsDialog(frame).setVisible(true);
    }

    // ------------------------------------------------------------------
    // Help menu
    // ------------------------------------------------------------------

    /**
     * Shows the licence and lets the user enter a licence key. The key is
     * handed to the activation, which decides whether it is valid; the dialog
     * reports what the activation says afterwards.
     */
    private void enterLicenseKey() {
        UIDialog dialog = new UIDialog(frame, true);
        dialog.setTitle(langBundle.getString("DefaultShellActions.LICENSE_KEY"));
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JLabel current = new JLabel(describeLicense());
        JTextField keyField = new JTextField(30);
        JLabel status = new JLabel(" ");
        JButton activate = new JButton(langBundle.getString("DefaultShellActions.activate"));
        JButton close = new JButton(langBundle.getString("Close"));
        close.addActionListener(e -> dialog.dispose());
        activate.addActionListener(e -> {
            // Surrounding blanks are trimmed, and an empty key is ignored without any message.
            String key = keyField.getText().trim();
            if (key.isEmpty()) {
                return;
            }
            // Field and button are disabled while the key is checked, so a second key cannot be
            // submitted before the first is decided.
            activate.setEnabled(false);
            keyField.setEnabled(false);
            status.setText(langBundle.getString("DefaultShellActions.checkingKey"));
            WorkChain.start().make(() -> submitLicenseKey(key))
                    .send((Boolean accepted, Optional<Throwable> err) -> {
                        if (err.isPresent()) {
                            LOG.log(Level.WARNING, "Could not hand the licence key to the activation", err.get());
                        }
                        // When the check failed, accepted may be null, and that counts as not
                        // accepted.
                        boolean ok = Boolean.TRUE.equals(accepted);
                        status.setText(langBundle.getString(ok ? "DefaultShellActions.keyAccepted"
                                : "DefaultShellActions.keyNotAccepted"));
                        // The licence text is refreshed from the activation on both outcomes.
                        current.setText(describeLicense());
                        // After an accepted key the input stays disabled; after a rejected one it
                        // is enabled again so another key can be tried.
                        activate.setEnabled(!ok);
                        keyField.setEnabled(!ok);
                    }).done();
        });

        JPanel panel = new JPanel(new MigLayout("insets dialog, fill", "[][grow, fill]", "[]unrel[][]unrel[]"));
        panel.add(current, "span, wrap");
        panel.add(new JLabel(langBundle.getString("DefaultShellActions.licenseKey")));
        panel.add(keyField, "wrap");
        panel.add(status, "span, wrap");
        panel.add(activate, "span, split 2, align right, tag ok, sizegroup bttn, growx 0");
        panel.add(close, "tag cancel, sizegroup bttn, growx 0");
        dialog.setContentPane(panel);
        // Enter in the key field submits the key.
        dialog.getRootPane().setDefaultButton(activate);
        showDialog(dialog);
    }

    /**
     * Hands a licence key to the activation through its configuration and
     * waits a while for the activation to take it. When it does not, the
     * configuration is set back as it was.
     *
     * @return true if the activation now runs with the key and no longer as a
     * demo
     */
    private static boolean submitLicenseKey(String key) throws IOException, InterruptedException {
        ConfigurationAdmin admin = ExtensionFramework.getService(ConfigurationAdmin.class);
        // Without a ConfigurationAdmin service the key is rejected and no configuration is
        // touched.
        if (admin == null) {
            return false;
        }
        Configuration config = admin.getConfiguration(ACTIVATION_PID, null);
        // getProperties returns null for a configuration that has never been updated; that null is
        // kept to decide how to roll back.
        Dictionary<String, Object> before = config.getProperties();
        // The new dictionary copies every existing property and then replaces only license.key,
        // leaving the old dictionary unchanged for a rollback.
        Dictionary<String, Object> props = new Hashtable<>();
        if (before != null) {
            for (String name : Collections.list(before.keys())) {
                props.put(name, before.get(name));
            }
        }
        props.put(LICENSE_KEY_PROPERTY, key);
        // Configuration Admin delivers updates asynchronously, so the activation has to be polled
        // afterwards.
        config.update(props);

        // The activation is checked every 250 ms for up to 5000 ms, that is about 20 times. The
        // key counts as accepted only when an Activation service exists, is not a demo, and
        // reports exactly this key.
        long until = System.currentTimeMillis() + ACTIVATION_WAIT_MILLIS;
        while (System.currentTimeMillis() < until) {
            Activation activation = ExtensionFramework.getService(Activation.class);
            if (activation != null && !activation.isDemoLicense() && key.equals(activation.getLicenseKey())) {
                return true;
            }
            Thread.sleep(250);
        }
        // A rejected key is not left behind: a configuration that did not exist before is deleted,
        // and an existing one gets its old properties back.
        if (before == null) {
            config.delete();
        } else {
            config.update(before);
        }
        return false;
    }

    private static String describeLicense() {
        Activation activation = ExtensionFramework.getService(Activation.class);
        // Both a missing Activation service and a demo licence show the demo text.
        if (activation == null || activation.isDemoLicense()) {
            return langBundle.getString("DefaultShellActions.demoLicense");
        }
        // HTML is used so that the <br> puts the expiry date on a second line of the JLabel.
        StringBuilder text = new StringBuilder("<html>");
        text.append(String.format(langBundle.getString("DefaultShellActions.licensedTo"), licensee(activation)));
        // The expiry line appears only when the licence has an expiry date, formatted as a long
        // date in the default locale.
        if (activation.getExpires() != null) {
            text.append("<br>").append(String.format(langBundle.getString("DefaultShellActions.expires"),
                    DateFormat.getDateInstance(DateFormat.LONG).format(activation.getExpires())));
        }
        return text.append("</html>").toString();
    }

    private static String licensee(Activation activation) {
        // First and last name are joined by a space, then the company follows after a comma.
        // Example: first name F, blank last name and company C give "F, C".
        String name = join(" ", activation.getFirstName(), activation.getLastName());
        return join(", ", name, activation.getCompany());
    }

    private static String join(String separator, String... parts) {
        List<String> present = new ArrayList<>();
        for (String part : parts) {
            // Null and blank parts are dropped and the others trimmed, so no separator is doubled;
            // with all parts missing the result is the empty string.
            if (part != null && !part.trim().isEmpty()) {
                present.add(part.trim());
            }
        }
        return String.join(separator, present);
    }

    /**
     * Shows the product name, version and build, and whom the licence is
     * registered to.
     */
    private void showAbout() {
        UIDialog dialog = new UIDialog(frame, true);
        dialog.setTitle(langBundle.getString("DefaultShellActions.ABOUT_DIALOG"));
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel panel = new JPanel(new MigLayout("insets dialog", "[]unrel[grow]", "[]"));
        // The logo spans the four text rows to its right and sits at their top.
        panel.add(new JLabel(new HiDpiIcon(DefaultShellActions.class.getResource("/images/logo_5.png"))), "spany 4, top");
        JLabel product = new JLabel("2c8 Modeling Tool");
        // The product name is bold and 4 points larger than the label's default font.
        product.setFont(product.getFont().deriveFont(Font.BOLD, product.getFont().getSize2D() + 4f));
        panel.add(product, "wrap");
        // The version text is formatted from the language pattern with the version name and the
        // client build.
        panel.add(new JLabel(String.format(langBundle.getString("DefaultShellActions.version"),
                Application.getVersionName(), Application.getClientBuild())), "wrap");
        panel.add(new JLabel(describeLicense()), "wrap");
        panel.add(new JLabel("Java " + System.getProperty("java.version")), "wrap unrel");
        JButton close = new JButton(langBundle.getString("Close"));
        close.addActionListener(e -> dialog.dispose());
        panel.add(close, "skip, align right, tag ok");
        dialog.setContentPane(panel);
        // Close is the default button, so Enter dismisses the dialog.
        dialog.getRootPane().setDefaultButton(close);
        showDialog(dialog);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /**
     * @return the page shown in the binder, or null if there is none
     */
    private Page getCurrentPage() {
        // The current page is the first page, in the order the binder lists them, whose component
        // is showing on screen. Pages without a component are skipped, and null means none is
        // showing.
        for (Page page : binder.findAllPages()) {
            JComponent component = page.getComponent();
            if (component != null && component.isShowing()) {
                return page;
            }
        }
        return null;
    }

    /**
     * @return the model of the page shown in the binder, or null if it does
     * not show a model
     */
    private MTCompleteModel getCurrentModel() {
        Page page = getCurrentPage();
        // Null also when the current page's content is not a complete model.
        return page != null && page.getContent() instanceof MTCompleteModel ? (MTCompleteModel) page.getContent() : null;
    }

    private boolean isDemoLicense() {
        Activation activation = ExtensionFramework.getService(Activation.class);
        // A missing Activation service is treated as a demo licence.
        return activation == null || activation.isDemoLicense();
    }

    private void showDialog(JDialog dialog) {
        // Packing first gives the dialog its size, so it can be centred over the frame correctly.
        // choose reads its result only after this method returns.
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    private static String nameOf(ModelType type) {
        String name = type.getName(Locale.getDefault());
        // The name for the default locale is preferred; getName() is the fallback when there is
        // none.
        return name == null ? type.getName() : name;
    }

    private static String describe(MTModelHeader model) {
        // A null or empty title shows the localized "Untitled". A known type is added in
        // parentheses: title "Plan" with a type named "Process" gives "Plan (Process)".
        String title = model.getTitle() == null || model.getTitle().isEmpty()
                ? langBundle.getString("Untitled") : model.getTitle();
        return model.getType() == null ? title : title + " (" + nameOf(model.getType()) + ")";
    }

    /**
     * Lets the user choose among values in a list that can be narrowed with a
     * filter text.
     *
     * @return the chosen values; empty if the user cancelled
     */
    private <T> List<T> choose(String title, String message, List<T> values, Function<T, String> text,
            boolean multiple) {
        // shown is what the list displays. values stays the full list, and refilter rebuilds shown
        // from it on each edit.
        DefaultListModel<T> shown = new DefaultListModel<>();
        values.forEach(shown::addElement);
        JList<T> list = new JList<>(shown);
        list.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        // The renderer displays the label from the text function instead of the value's toString.
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                @SuppressWarnings("unchecked")
                String label = text.apply((T) value);
                return super.getListCellRendererComponent(l, label, index, isSelected, cellHasFocus);
            }
        });
        // The first entry is preselected so that OK works without a click.
        if (!values.isEmpty()) {
            list.setSelectedIndex(0);
        }
        JTextField filter = new JTextField();
        // Insert, remove and attribute changes all re-run the filter.
        filter.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                refilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                refilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refilter();
            }

            private void refilter() {
                // Matching is a case-insensitive substring test on the label, in the default
                // locale. The filter " pro " matches "Process map", and an empty filter matches
                // everything.
                String wanted = filter.getText().trim().toLowerCase(Locale.getDefault());
                shown.clear();
                for (T value : values) {
                    if (text.apply(value).toLowerCase(Locale.getDefault()).contains(wanted)) {
                        shown.addElement(value);
                    }
                }
                // Each edit resets the selection to the first match; when nothing matches there is
                // no selection, and OK does nothing.
                if (!shown.isEmpty()) {
                    list.setSelectedIndex(0);
                }
            }
        });

        UIDialog dialog = new UIDialog(frame, true);
        dialog.setTitle(title);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Filled only by OK and returned after the dialog closes. Cancel or closing the window
        // leaves it empty.
        List<T> chosen = new ArrayList<>();
        Action ok = new AbstractAction(langBundle.getString("Ok")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With nothing selected the list stays empty and the dialog stays open.
                chosen.addAll(list.getSelectedValuesList());
                if (!chosen.isEmpty()) {
                    dialog.dispose();
                }
            }
        };
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // A double click acts like OK. The null event is accepted because the OK
                    // action never reads its event.
                    ok.actionPerformed(null);
                }
            }
        });
        JPanel panel = new JPanel(new MigLayout("insets dialog, fill", "[grow, fill]", "[][][grow, fill]unrel[]"));
        panel.add(new JLabel(message), "wrap");
        panel.add(filter, "wrap");
        panel.add(new JScrollPane(list), "wmin 360, hmin 260, wrap");
        JButton okButton = new JButton(ok);
        JButton cancel = new JButton(langBundle.getString("Cancel"));
        cancel.addActionListener(e -> dialog.dispose());
        panel.add(okButton, "split 2, align right, tag ok, sizegroup bttn, growx 0");
        panel.add(cancel, "tag cancel, sizegroup bttn, growx 0");
        dialog.setContentPane(panel);
        dialog.getRootPane().setDefaultButton(okButton);
        showDialog(dialog);
        return chosen;
    }

    /**
     * Prints an image on one page, scaled down to the printable area if it
     * is larger.
     */
    private static class ImagePrintable implements Printable {

        private final BufferedImage image;

        ImagePrintable(BufferedImage image) {
            this.image = image;
        }

        @Override
        public int print(Graphics graphics, PageFormat format, int pageIndex) {
            // Everything fits on one page, so every index after 0 reports NO_SUCH_PAGE.
            if (pageIndex > 0) {
                return NO_SUCH_PAGE;
            }
            // Works on a copy of the graphics so the translation and scaling do not affect the
            // caller's context; the copy is disposed afterwards.
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.translate(format.getImageableX(), format.getImageableY());
            // The image is shrunk to fit but never enlarged. For a printable area of 500 by 700
            // and an image of 1000 by 700, the scale is min(1, 0.5, 1.0) = 0.5; an image of 300 by
            // 200 prints at scale 1.
            double scale = Math.min(1.0, Math.min(format.getImageableWidth() / image.getWidth(),
                    format.getImageableHeight() / image.getHeight()));
            g2.scale(scale, scale);
            g2.drawImage(image, 0, 0, null);
            g2.dispose();
            return PAGE_EXISTS;
        }
    }

    /**
     * Finds the models and symbols of the workspace whose titles contain a
     * text. A found model is opened, a found symbol is edited.
     */
    private class SearchDialog extends UIDialog {

        private final JTextField query = new JTextField(30);
        private final DefaultListModel<Object> found = new DefaultListModel<>();
        private final JList<Object> results = new JList<>(found);
        private final JLabel status = new JLabel(" ");

        SearchDialog() {
            // Non-modal, so results can be opened one after another while the dialog stays open.
            super(frame, false);
            setTitle(langBundle.getString("DefaultShellActions.SEARCH"));
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            results.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                        boolean isSelected, boolean cellHasFocus) {
                    // Items are rendered through describeResult, so models and symbols get their
                    // readable labels.
                    return super.getListCellRendererComponent(list, describeResult(value), index, isSelected,
                            cellHasFocus);
                }
            });
            results.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        openSelected();
                    }
                }
            });
            JButton searchButton = new JButton(langBundle.getString("DefaultShellActions.SEARCH"));
            searchButton.addActionListener(e -> runSearch());
            JButton openButton = new JButton(langBundle.getString("Open"));
            openButton.addActionListener(e -> openSelected());
            JButton close = new JButton(langBundle.getString("Close"));
            close.addActionListener(e -> dispose());

            JPanel panel = new JPanel(new MigLayout("insets dialog, fill", "[grow, fill][]", "[][grow, fill][]unrel[]"));
            panel.add(query);
            panel.add(searchButton, "wrap");
            panel.add(new JScrollPane(results), "span, wmin 420, hmin 300, wrap");
            panel.add(status, "span, wrap");
            panel.add(openButton, "span, split 2, align right, sizegroup bttn, growx 0");
            panel.add(close, "sizegroup bttn, growx 0");
            setContentPane(panel);
            // Enter in the query field starts a search.
            getRootPane().setDefaultButton(searchButton);
            pack();
        }

        private void runSearch() {
            String text = query.getText().trim();
            // An empty query is ignored and the previous results stay.
            if (text.isEmpty()) {
                return;
            }
            // Old results are cleared and the status shows loading before the worker starts. The
            // language and the lower-case query are captured first.
            found.clear();
            status.setText(langBundle.getString("Loading..."));
            MTLanguage language = store.getCurrentLanguage();
            String wanted = text.toLowerCase(Locale.getDefault());
            WorkChain.start().make(() -> {
                List<Object> hits = new ArrayList<>();
                MTWorkspace workspace = store.getCurrentWorkspace();
                // Models are matched in memory: all model headers are fetched and kept when their
                // title contains the query, ignoring case. Models without a title never match.
                workspace.createQuery().models().selectAll()
                        .sort(MTQuery.SortColumn.TITLE, true, language, Locale.getDefault())
                        .execute().getHeaderIterator(MTModelHeader.class).stream()
                        .filter(model -> model.getTitle() != null
                                && model.getTitle().toLowerCase(Locale.getDefault()).contains(wanted))
                        .forEach(hits::add);
                // Symbols are matched by the store's pattern query on the trimmed text. They are
                // added after the models, so all models precede all symbols in the results.
                workspace.createQuery().symbols().selectAll()
                        .withPattern(text, language, false, true)
                        .sort(MTQuery.SortColumn.TITLE, true, language, Locale.getDefault())
                        .execute().getIterator(MTSymbol.class).forEachRemaining(hits::add);
                return hits;
            }).send((List<Object> hits, Optional<Throwable> err) -> {
                // On failure the list stays empty and the status shows the localized error word.
                if (err.isPresent()) {
                    LOG.log(Level.WARNING, "Search failed", err.get());
                    status.setText(langBundle.getString("Error"));
                    return;
                }
                hits.forEach(found::addElement);
                // The status shows the localized "Nothing" or the count formatted into the found
                // pattern, and the first hit is selected.
                status.setText(hits.isEmpty() ? langBundle.getString("Nothing")
                        : String.format(langBundle.getString("DefaultShellActions.found"), hits.size()));
                if (!hits.isEmpty()) {
                    results.setSelectedIndex(0);
                }
            }).done();
        }

        private void openSelected() {
            Object selected = results.getSelectedValue();
            // Model headers are opened and symbols are edited. Any other selection, including
            // none, does nothing.
            if (selected instanceof MTModelHeader) {
                shell.open((MTModelHeader) selected);
            } else if (selected instanceof MTSymbol) {
                shell.edit(selected, "");
            }
        }

        private String describeResult(Object value) {
            if (value instanceof MTModelHeader) {
                return describe((MTModelHeader) value);
            }
            // Every entry that is not a model header is treated as a symbol; its type name, when
            // present, is added in parentheses.
            MTSymbol symbol = (MTSymbol) value;
            return symbol.getType() == null ? symbol.getTitle()
                    : symbol.getTitle() + " (" + symbol.getType().getName() + ")";
        }
    }

    /**
     * Edits the colour scheme of the repository: the fill and border of each
     * symbol variant and the line of each relation type. Changes are shown in
     * a preview and written to the repository on OK.
     */
    private class ColorSchemeDialog extends UIDialog {

        /**
         * scheme is the repository's current colour scheme, which apply writes into.
         */
        private final MTColorScheme scheme = store.getCurrentRepository().getCurrentColorScheme();
        /**
         * working is a separate scheme from the server that the editors and the preview change, so
         * Cancel discards every edit.
         */
        private final MTColorScheme working = store.getServer().createColorScheme();
        private final ColorTransformerPreview preview = new ColorTransformerPreview(working);
        private final JPanel editorHolder = new JPanel(new BorderLayout());
        /**
         * Symbol variants and edge types in the order they are collected; apply walks the same
         * list.
         */
        private final List<Object> entries = new ArrayList<>();

        ColorSchemeDialog() {
            super(frame, true);
            setTitle(langBundle.getString("DefaultShellActions.COLORS"));
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            // For every extension, each variant of each symbol type gets its fill, border colour
            // and border stroke copied from the stored scheme, then each edge type gets its line
            // colour and stroke. The entries are collected in the same pass, so the list shows an
            // extension's variants before its edge types.
            for (ModelExtension ext : ExtensionFramework.getServices(ModelExtension.class)) {
                for (SymbolType type : ext.getSymbolTypes()) {
                    for (SymbolVariant variant : type.getVariants()) {
                        working.setTransformer(variant, scheme.getTransformer(variant));
                        working.setBorderColor(variant, scheme.getBorderColor(variant));
                        working.setBorderStroke(variant, scheme.getBorderStroke(variant));
                        entries.add(variant);
                    }
                }
                for (EdgeType type : ext.getEdgeTypes()) {
                    working.setStrokeColor(type, scheme.getStrokeColor(type));
                    working.setStroke(type, scheme.getStroke(type));
                    entries.add(type);
                }
            }

            JList<Object> list = new JList<>(entries.toArray());
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                        boolean isSelected, boolean cellHasFocus) {
                    return super.getListCellRendererComponent(l, label(value), index, isSelected, cellHasFocus);
                }
            });
            // The editor is rebuilt only once the selection has settled, not on each step of a
            // drag.
            list.addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    edit(list.getSelectedValue());
                }
            });

            JPanel right = new JPanel(new MigLayout("insets 0, fill", "[grow, fill]", "[][grow, fill]"));
            right.add(editorHolder, "wmin 420, wrap");
            right.add(preview, "wmin 240, hmin 160");
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), right);
            split.setResizeWeight(0.3);

            JButton ok = new JButton(langBundle.getString("Ok"));
            ok.addActionListener(e -> apply());
            JButton cancel = new JButton(langBundle.getString("Cancel"));
            cancel.addActionListener(e -> dispose());
            JPanel panel = new JPanel(new MigLayout("insets dialog, fill", "[grow, fill]", "[grow, fill]unrel[]"));
            panel.add(split, "wmin 640, hmin 400, wrap");
            panel.add(ok, "split 2, align right, tag ok, sizegroup bttn, growx 0");
            panel.add(cancel, "tag cancel, sizegroup bttn, growx 0");
            setContentPane(panel);
            getRootPane().setDefaultButton(ok);
            // Selecting the first entry fires the listener, so the dialog opens with that entry's
            // editors.
            if (!entries.isEmpty()) {
                list.setSelectedIndex(0);
            }
        }

        private String label(Object entry) {
            if (entry instanceof SymbolVariant) {
                SymbolVariant variant = (SymbolVariant) entry;
                String name = variant.getName(Locale.getDefault());
                String typeName = variant.getType() == null ? null : variant.getType().getName();
                // A type name that differs from the variant name is put in front with an en dash:
                // type "Process" and variant "Manual" give "Process – Manual". A missing or equal
                // type name leaves just the variant name.
                return typeName == null || typeName.equals(name) ? name : typeName + " \u2013 " + name;
            }
            return ((EdgeType) entry).getName(Locale.getDefault());
        }

        /**
         * Shows the editors of a symbol variant (fill and border) or of a
         * relation type (line).
         */
        private void edit(Object entry) {
            // The previous editors are dropped; their listeners only ever write to the working
            // scheme.
            editorHolder.removeAll();
            if (entry instanceof SymbolVariant) {
                SymbolVariant variant = (SymbolVariant) entry;
                ColorTransformerEditor fill = new ColorTransformerEditor();
                fill.setTransformer(working.getTransformer(variant));
                // Each fill change is written to the working scheme at once and redrawn in the
                // preview.
                fill.addPropertyChangeListener("transformer", evt -> {
                    working.setTransformer(variant, fill.getTransformer());
                    preview.update(variant);
                });
                StrokeEditor border = new StrokeEditor(false);
                border.setStroke(working.getBorderColor(variant), working.getBorderStroke(variant));
                border.setTitle(langBundle.getString("BorderEditor.heading"));
                // Border changes come through the "custom-stroke" property and update colour and
                // stroke together.
                border.addPropertyChangeListener("custom-stroke", evt -> {
                    working.setBorderColor(variant, border.getColor());
                    working.setBorderStroke(variant, border.getStroke());
                    preview.update(variant);
                });
                editorHolder.add(fill, BorderLayout.CENTER);
                editorHolder.add(border, BorderLayout.SOUTH);
                // The preview is switched to the selected entry even before any edit.
                preview.update(variant);
            } else if (entry instanceof EdgeType) {
                EdgeType type = (EdgeType) entry;
                StrokeEditor line = new StrokeEditor(true);
                line.setStroke(working.getStrokeColor(type), working.getStroke(type));
                line.setTitle(langBundle.getString("EdgeAppearanceEditor.title"));
                line.addPropertyChangeListener("custom-stroke", evt -> {
                    working.setStrokeColor(type, line.getColor());
                    working.setStroke(type, line.getStroke());
                    preview.update(type);
                });
                editorHolder.add(line, BorderLayout.CENTER);
                preview.update(type);
            }
            // Children of a showing container were replaced, so layout and painting must be
            // redone.
            editorHolder.revalidate();
            editorHolder.repaint();
        }

        /**
         * Writes the edited colours to the repository's scheme and saves the
         * repository in the background.
         */
        private void apply() {
            // Every entry is copied back, edited or not. Entries that are not variants are edge
            // types by the way the list was built.
            for (Object entry : entries) {
                if (entry instanceof SymbolVariant) {
                    SymbolVariant variant = (SymbolVariant) entry;
                    scheme.setTransformer(variant, working.getTransformer(variant));
                    scheme.setBorderColor(variant, working.getBorderColor(variant));
                    scheme.setBorderStroke(variant, working.getBorderStroke(variant));
                } else {
                    EdgeType type = (EdgeType) entry;
                    scheme.setStrokeColor(type, working.getStrokeColor(type));
                    scheme.setStroke(type, working.getStroke(type));
                }
            }
            // The dialog closes before the save; a failure is reported over the main frame.
            dispose();
            MTRepository repository = store.getCurrentRepository();
            WorkChain.start().make(() -> {
                repository.save();
                return repository;
            }).send((MTRepository saved, Optional<Throwable> err) -> {
                if (err.isPresent()) {
                    LOG.log(Level.WARNING, "Could not save the colour scheme", err.get());
                    JOptionPane.showMessageDialog(frame, langBundle.getString("DefaultShellActions.colorsNotSaved"),
                            langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
                // The frame is repainted on both outcomes so open models are drawn with the scheme
                // as it now stands.
                frame.repaint();
            }).done();
        }
    }

    /**
     * Shows the users, groups and roles of the server and its repositories,
     * and the repository privileges of a selected user or role. Users can be
     * created, and given and refused privileges; roles can be granted
     * privileges not yet held.
     */
    private class PrivilegesDialog extends UIDialog {

        /**
         * Maps each privilege to its language key. The key set also decides which privileges a
         * role shows and their order, since an EnumMap iterates in the order the enum constants
         * are declared.
         */
        private final Map<RepositoryPrivilege, String> names = new EnumMap<>(RepositoryPrivilege.class);
        private final ServerUsersModel model = new ServerUsersModel(store);
        private final JPanel privileges = new JPanel(new MigLayout("wrap 1", "[]", "[]"));
        /**
         * Computed once when the dialog opens, with the same test as the action's enabled state.
         */
        private final boolean mayGrant;

        PrivilegesDialog() {
            super(frame, true);
            setTitle(langBundle.getString("DefaultShellActions.PERMISSION_SETTINGS"));
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            MTUser me = store.getCurrentUser();
            mayGrant = me != null && (me.isAdmin() || me.hasPrivileges(RepositoryPrivilege.MANAGE_USERS));

            names.put(RepositoryPrivilege.MANAGE_USERS, "privilege_manage_users");
            names.put(RepositoryPrivilege.LANGUAGE_EDIT, "privilege_edit_language");
            names.put(RepositoryPrivilege.MANAGE_LISTS, "privilege_manage_lists");
            names.put(RepositoryPrivilege.MANAGE_LAYERS, "privilege_manage_layers");
            names.put(RepositoryPrivilege.SNAPSHOT_CREATE, "privilege_create_snapshot");
            names.put(RepositoryPrivilege.SNAPSHOT_LOCK, "privilege_lock_snapshot");
            names.put(RepositoryPrivilege.THROW_OUT, "privilege_throw_out");
            names.put(RepositoryPrivilege.EXPORT_DATA, "privilege_export");
            names.put(RepositoryPrivilege.PUBLISH, "privilege_publish");
            names.put(RepositoryPrivilege.MANAGE_FIELDS, "privilege_fields");
            names.put(RepositoryPrivilege.LOCK_PREFIX, "privilege_prefix");

            JTree tree = new JTree(model);
            tree.setCellRenderer(new DefaultTreeCellRenderer() {
                @Override
                public Component getTreeCellRendererComponent(JTree t, Object value, boolean selected,
                        boolean expanded, boolean leaf, int row, boolean hasFocus) {
                    return super.getTreeCellRendererComponent(t, nodeText(value), selected, expanded, leaf, row,
                            hasFocus);
                }
            });
            // A cleared selection passes null, and that shows the prompt again.
            tree.addTreeSelectionListener(e -> showPrivileges(tree.getLastSelectedPathComponent()));
            privileges.add(new JLabel(langBundle.getString("DefaultShellActions.selectUserOrRole")));

            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree),
                    new JScrollPane(privileges));
            split.setResizeWeight(0.5);
            JButton close = new JButton(langBundle.getString("Close"));
            close.addActionListener(e -> dispose());
            JButton newUser = new JButton(langBundle.getString("DefaultShellActions.newUser"));
            // Only users allowed to grant can create users.
            newUser.setEnabled(mayGrant);
            newUser.addActionListener(e -> createUser());
            JPanel panel = new JPanel(new MigLayout("insets dialog, fill", "[grow, fill]", "[grow, fill]unrel[]"));
            panel.add(split, "wmin 640, hmin 420, wrap");
            panel.add(newUser, "split 2, growx 0");
            panel.add(close, "gapbefore push, tag ok, growx 0");
            setContentPane(panel);
            getRootPane().setDefaultButton(close);
        }

        private String nodeText(Object value) {
            if (!(value instanceof ServerUsersModel.Node)) {
                return String.valueOf(value);
            }
            Object content = ((ServerUsersModel.Node) value).getContent();
            if (content instanceof ServerUsersModel.StaticNode) {
                // Fixed nodes are labelled by the key "DefaultShellActions.node." plus the
                // constant name; users show as full name followed by the login name in
                // parentheses.
                return langBundle.getString("DefaultShellActions.node." + ((ServerUsersModel.StaticNode) content).name());
            } else if (content instanceof MTUser) {
                MTUser user = (MTUser) content;
                return user.getFullName() + " (" + user.getUserName() + ")";
            } else if (content instanceof MTRepository) {
                return ((MTRepository) content).getTitle();
            } else if (content instanceof MTRole) {
                return ((MTRole) content).getTitle();
            } else if (content instanceof MTGroup) {
                return ((MTGroup) content).getTitle();
            }
            return String.valueOf(content);
        }

        /**
         * Asks for the name of a new user and creates the user, unless a user
         * of that name exists.
         */
        private void createUser() {
            String name = JOptionPane.showInputDialog(this, langBundle.getString("DefaultShellActions.newUserName"));
            // A cancelled input gives null; a null, empty or blank name does nothing.
            if (name == null || name.trim().isEmpty()) {
                return;
            }
            // Names are compared after trimming, and an existing name only produces a warning.
            if (model.hasUser(name.trim())) {
                JOptionPane.showMessageDialog(this, String.format(langBundle.getString("DefaultShellActions.userExists"),
                        name.trim()), getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            model.createUser(name.trim(), "", "", new char[0], false, false, false, true);
        }

        /**
         * Shows the privileges of a user in a repository, a user of the
         * server in the open repository, or of a role.
         */
        private void showPrivileges(Object selected) {
            privileges.removeAll();
            ServerUsersModel.Node node = selected instanceof ServerUsersModel.Node ? (ServerUsersModel.Node) selected : null;
            Object content = node == null ? null : node.getContent();
            MTRepository repository = node == null ? null : node.getRepository();
            // A user listed directly under the server, with no repository of its own, is shown
            // against the repository open in the store.
            if (content instanceof MTUser && repository == null) {
                repository = store.getCurrentRepository();
            }
            if (content instanceof MTUser && repository != null) {
                MTUser user = (MTUser) content;
                privileges.add(new JLabel(String.format(langBundle.getString("DefaultShellActions.privilegesOf"),
                        user.getFullName(), repository.getTitle())));
                // Editing is allowed only when the current user may grant and the shown user is
                // not an administrator.
                PrivilegesPanel panel = UserPrivileges.panel(user, repository, mayGrant && !user.isAdmin());
                JButton save = new JButton(langBundle.getString("Save"));
                save.setEnabled(false);
                // The Save button follows the panel's edited flag through the "edited" property
                // change.
                panel.addPropertyChangeListener("edited", e -> save.setEnabled(panel.isEdited()));
                save.addActionListener(e -> {
                    // The panel's saveChanges runs before the model saves this one user.
                    panel.saveChanges();
                    model.saveUsers(Collections.singletonList(user));
                });
                privileges.add(panel);
                privileges.add(save);
            } else if (content instanceof MTRole) {
                MTRole role = (MTRole) content;
                privileges.add(new JLabel(String.format(langBundle.getString("DefaultShellActions.privilegesOf"),
                        role.getTitle(), repository == null ? "" : repository.getTitle())));
                for (RepositoryPrivilege privilege : names.keySet()) {
                    // Each listed privilege gets one check box; checking it adds the privilege to
                    // the role and saves the role.
                    addPrivilege(privilege, role.hasPrivileges(privilege), () -> {
                        role.addPrivilege(privilege);
                        role.save();
                    });
                }
            } else {
                privileges.add(new JLabel(langBundle.getString("DefaultShellActions.selectUserOrRole")));
            }
            privileges.revalidate();
            privileges.repaint();
        }

        /**
         * Adds the check box of a privilege. A privilege that is not held can
         * be granted by checking it; the grant is saved in the background.
         */
        private void addPrivilege(RepositoryPrivilege privilege, boolean held, Runnable grant) {
            JCheckBox box = new JCheckBox(langBundle.getString(names.get(privilege)), held);
            // A held privilege is shown checked and disabled, so privileges cannot be removed
            // here.
            box.setEnabled(mayGrant && !held);
            box.addActionListener(e -> {
                // Unchecking is ignored; only a newly checked box grants.
                if (!box.isSelected()) {
                    return;
                }
                // The box is disabled while the grant runs. On success it stays checked and
                // disabled.
                box.setEnabled(false);
                WorkChain.start().make(() -> {
                    grant.run();
                    return privilege;
                }).send((RepositoryPrivilege granted, Optional<Throwable> err) -> {
                    if (err.isPresent()) {
                        LOG.log(Level.WARNING, "Could not grant " + privilege, err.get());
                        // On failure the box is unchecked and enabled again so the grant can be
                        // retried.
                        box.setSelected(false);
                        box.setEnabled(true);
                        JOptionPane.showMessageDialog(this, langBundle.getString("DefaultShellActions.grantFailed"),
                                langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    }
                }).done();
            });
            privileges.add(box);
        }
    }
}
