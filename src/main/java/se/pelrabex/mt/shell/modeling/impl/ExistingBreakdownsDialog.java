/*
 * Shows a modal list of existing breakdown models sorted by title and returns the user's choice to
 * the caller through callbacks. showBreakdowns builds the dialog, and its setVisible(true) blocks
 * until a button hides the dialog or the window is closed. The constructor copies and sorts the
 * headers, creates the Swing components, replaces their default texts with translated ones, and
 * then fills the list model. It also installs a renderer that shows each header's title and type
 * icon. Open passes the selected header to the open consumer, Create new runs the create action,
 * and Cancel only hides the dialog.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Dialog to show and open existing breakdowns.
 *
 *
 */
public class ExistingBreakdownsDialog extends JDialog {

    /**
     * Looked up once, when the class is initialised, and shared by every dialog instance.
     */
    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Chooses the info text above the list: the edge text when true, the symbol text otherwise.
     */
    private final boolean edge;
    private final List<MTModelHeader> models;
    private final Consumer<MTModelHeader> open;
    private final Runnable create;
    /**
     * Holds the sorted headers in display order, so a selected index in the list is also a
     * position in this model.
     */
    private final DefaultListModel listModel = new DefaultListModel<>();

    /**
     * Show breakdown dialog.
     *
     * @param parent  parent frame
     * @param models  models to show
     * @param edge    is it a relationship breakdown or a symbol breakdown?
     * @param open    open action
     * @param create  create action
     */
    public static void showBreakdowns(Frame parent, Set<MTModelHeader> models, boolean edge, Consumer<MTModelHeader> open, Runnable create) {
        ExistingBreakdownsDialog dialog = new ExistingBreakdownsDialog(parent, models, edge, open, create);
        dialog.setLocationRelativeTo(parent);
        // The dialog is modal, so this call does not return until a button handler hides the
        // dialog or the window is closed.
        dialog.setVisible(true);

    }

    private ExistingBreakdownsDialog(Frame parent, Set<MTModelHeader> models, boolean edge, Consumer<MTModelHeader> open, Runnable create) {
        super(parent, true);
        this.edge = edge;
        // Copying the set into a list gives the dialog its own order to sort without touching the
        // caller's set. Titles are compared in their natural order and must be non-null. For
        // example, titles "Road" and "Bridge" are shown as Bridge, then Road.
        this.models = new ArrayList<>(models);
        this.models.sort(Comparator.comparing(MTNamedObject::getTitle));
        this.open = open;
        this.create = create;
        // initComponents must run first because it creates the buttons, label and list used below.
        // initTranslations then overwrites the English texts set there.
        initComponents();
        initTranslations();
        this.models.forEach(listModel::addElement);
        // Replaces the five-string model built in initComponents, so the list elements are
        // MTModelHeader objects that CustomRenderer casts back.
        this.list.setModel(listModel);
        this.list.setCellRenderer(new CustomRenderer());
        // Preselects the header with the lowest title, so pressing Enter opens it straight away.
        this.list.setSelectedIndex(0);
        // Makes Enter anywhere in the dialog press Open.
        getRootPane().setDefaultButton(openButton);
    }

    private void initTranslations() {
        setTitle(langBundle.getString("ExistingBreakdownsDialog.title"));
        infoLabel.setText(edge ? langBundle.getString("ExistingBreakdownsDialog.edgeInfo") : langBundle.getString("ExistingBreakdownsDialog.symbolInfo"));
        createButton.setText(langBundle.getString("ExistingBreakdownsDialog.createButton"));
        openButton.setText(langBundle.getString("ExistingBreakdownsDialog.openButton"));
        cancelButton.setText(langBundle.getString("ExistingBreakdownsDialog.cancelButton"));

    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        cancelButton = new JButton();
        openButton = new JButton();
        createButton = new JButton();
        jScrollPane1 = new JScrollPane();
        list = new JList<>();
        infoLabel = new JLabel();

        // Closing the window from its title bar disposes the dialog without running either
        // callback.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        openButton.setText("Open");
        openButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openButtonActionPerformed(evt);
            }
        });

        createButton.setText("Create new...");
        createButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                createButtonActionPerformed(evt);
            }
        });

        // Initial five-item model of fixed strings; the constructor swaps it out before the dialog
        // is shown.
        list.setModel(new AbstractListModel<String>() {
            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};
            public int getSize() { return strings.length; }
            public String getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(list);

        infoLabel.setText("Existing breakdowns:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The list spans the full width. The flexible gap between Create new and Open (preferred
        // 42 pixels, no maximum) pushes Open and Cancel to the right edge when the dialog widens.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(createButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 42, Short.MAX_VALUE)
                        .addComponent(openButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(infoLabel)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Only the scroll pane, with a preferred height of 143, grows vertically. The three
        // buttons share one baseline row beneath it.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(infoLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 143, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(openButton)
                    .addComponent(createButton))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Hides the modal dialog first, so showBreakdowns can return once this handler ends. It then
     * hands the header at the selected index to the open consumer. The cast holds because the list
     * model is filled only with MTModelHeader objects.
     */
    private void openButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        open.accept((MTModelHeader) listModel.get(list.getSelectedIndex()));
    }

    /**
     * Only hides the dialog; neither callback runs.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    /**
     * Same hide-then-act order as Open, but runs the create action without passing any header.
     */
    private void createButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
        create.run();
    }

    @SuppressWarnings("unchecked")
    // Variables declaration - do not modify
    private JButton cancelButton;
    private JButton createButton;
    private JLabel infoLabel;
    private JScrollPane jScrollPane1;
    /**
     * Typed for String elements, yet after construction it shows MTModelHeader objects through the
     * untyped list model. This is why the renderer takes Object values and casts them.
     */
    private JList<String> list;
    private JButton openButton;

    // End of variables declaration

    private static class CustomRenderer extends DefaultListCellRenderer {

        /**
         * Lets the default renderer apply colours and borders for selection and focus, then
         * replaces the text with the header's title. It also sets an icon whose URL is built from
         * the header's type ID.
         */
        @Override
        public Component getListCellRendererComponent(JList<?> list,
                Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            MTModelHeader model = (MTModelHeader) value;
            setText(model.getTitle());
            try {
                // If the icon URL cannot be built, for example because no handler is registered
                // for its scheme, the error is logged. The cell then keeps the null icon the
                // default renderer sets for a non-Icon value.
                setIcon(new HiDpiIcon(new URL(String.format("icon:model/16/%s", model.getTypeID()))));
            } catch (MalformedURLException ex) {
                Logger.getLogger(ExistingBreakdownsDialog.CustomRenderer.class.getName()).log(Level.SEVERE, null, ex);
            }
            return this;
        }
    };
}
