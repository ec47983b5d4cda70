package se.pelrabex.mt.shell;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Picks the editor factory to edit an object with. When several factories can
 * edit the object, the user is asked, and may choose to always use the one
 * picked for such objects.
 */
public class EditorPicker {

    private final JFrame owner;
    private final EditorPickerModel model;
    private final WidgetFactory widgets;
    private final ResourceBundle bundle;

    /**
     * @param owner the window the question is shown over
     * @param model the available factories and remembered choices
     * @param widgets renders the list of editors, may be null
     * @param bundle the texts of the question
     */
    public EditorPicker(JFrame owner, EditorPickerModel model, WidgetFactory widgets, ResourceBundle bundle) {
        this.owner = owner;
        this.model = model;
        this.widgets = widgets;
        this.bundle = bundle;
    }

    /**
     * @param toEdit the object to edit
     * @param requestedContext what to edit, null or "" for the default
     * @return the factory to edit the object with, or null if none can edit
     * it or the user cancelled
     */
    public EditorFactory pickEditorFactory(Object toEdit, String requestedContext) {
        List<EditorFactory> candidates = model.getSupporting(toEdit, requestedContext);
        if (candidates.isEmpty()) {
            return null;
        }
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        EditorFactory remembered = model.getRemembered(toEdit, requestedContext, candidates);
        if (remembered != null) {
            return remembered;
        }
        return ask(toEdit, requestedContext, candidates);
    }

    private EditorFactory ask(Object toEdit, String requestedContext, List<EditorFactory> candidates) {
        String[] names = candidates.stream().map(EditorPicker::nameOf).toArray(String[]::new);
        JList<String> list = new JList<>(names);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setSelectedIndex(0);
        if (widgets != null) {
            list.setCellRenderer(widgets.createListRendererWidget());
        }
        JCheckBox remember = new JCheckBox(bundle.getString("EditorPicker.remember"));

        UIDialog dialog = new UIDialog(owner, true);
        dialog.setTitle(bundle.getString("EditorPicker.title"));
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        EditorFactory[] picked = new EditorFactory[1];
        AbstractAction ok = new AbstractAction(bundle.getString("Ok")) {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                int index = list.getSelectedIndex();
                if (index >= 0) {
                    picked[0] = candidates.get(index);
                    dialog.dispose();
                }
            }
        };
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    ok.actionPerformed(null);
                }
            }
        });

        JPanel panel = new JPanel(new MigLayout("insets dialog, fill", "[grow, fill]", "[][grow, fill][]unrel[]"));
        panel.add(new JLabel(bundle.getString("EditorPicker.message")), "wrap");
        panel.add(new JScrollPane(list), "hmin 80, wmin 260, wrap");
        panel.add(remember, "wrap");
        JButton okButton = new JButton(ok);
        JButton cancelButton = new JButton(bundle.getString("Cancel"));
        cancelButton.addActionListener(e -> dialog.dispose());
        panel.add(okButton, "split 2, align right, tag ok, sizegroup bttn, growx 0");
        panel.add(cancelButton, "tag cancel, sizegroup bttn, growx 0");
        dialog.setContentPane(panel);
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);

        if (picked[0] != null && remember.isSelected()) {
            model.remember(toEdit, requestedContext, picked[0]);
        }
        return picked[0];
    }

    /**
     * @return the name of the extension the factory comes from, or the name
     * of its class when it is part of the application
     */
    private static String nameOf(EditorFactory factory) {
        Bundle bundle = FrameworkUtil.getBundle(factory.getClass());
        if (bundle != null && bundle.getBundleId() != 0) {
            Object name = bundle.getHeaders().get(Constants.BUNDLE_NAME);
            if (name != null) {
                return name.toString();
            }
        }
        return factory.getClass().getSimpleName();
    }
}
