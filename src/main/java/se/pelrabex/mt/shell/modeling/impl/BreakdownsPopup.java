/*
 * Shows a list of model headers as a popup, with the first one pre-selected, so the user can pick
 * one and open it in the shell. The list renders each header as its optional prefix plus title,
 * with an icon chosen by the header's type ID. A left double-click or the Enter key calls
 * close(true) on UIPopup. onConfirm opens whatever is selected at that moment, and isInputValid
 * reports whether anything is selected. Cancelling and hiding do nothing beyond what UIPopup
 * itself does.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Popup dialog displaying a selection of breakdowns that a vertex or edge has.
 */
public class BreakdownsPopup extends UIPopup {

    /**
     * Holds the header objects themselves, so the selected value can be cast back to MTModelHeader
     * in getSelectedModel.
     */
    private final JList list;
    private final Shell shell;

    /**
     * Constructs a {@link BreakdownsPopup} with breakdown models.
     * @param shell an instance of {@link Shell}
     * @param models a list of breakdowns (model data)
     */
    public BreakdownsPopup(final Shell shell, final List<MTModelHeader> models) {
        super(false, true);
        this.shell = shell;

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        setPreferredArrowDirection(ShapeTools.Direction.TOP);

        setLayout(new BorderLayout());

        // The list is built from a copy of the given models as an array, so later changes to the
        // passed list are not reflected here.
        list = new JList(models.toArray());
        add(list, BorderLayout.CENTER);
        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(final JLabel label, final Object value) {
                // Values that are not headers keep whatever text and icon the base renderer set.
                if (value instanceof MTModelHeader) {
                    MTModelHeader model = (MTModelHeader)value;
                    label.setText(getModelTitle(model));
                    // The icon location depends only on the type ID, so every model of one type
                    // shows the same 16-pixel icon.
                    label.setIcon(new HiDpiIcon(URLS.createURL("icon:model/16/" + model.getTypeID())));
                }
            }
        });

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // pre-select the first model in the list
        list.setSelectedIndex(0);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // Only a double-click with the first button confirms; single clicks just change
                // the selection through the list's own handling.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    if (e.getClickCount() == 2) {
                        close(true /* true: user confirmed choice, do something */);
                    }
                }
            }
        });

        // WHEN_IN_FOCUSED_WINDOW makes Enter confirm while any component of the popup window has
        // focus, not only the list itself.
        list.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "confirm");
        list.getActionMap().put("confirm", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                close(true);
            }
        });
    }

    protected boolean isInputValid() {
        return getSelectedModel().isPresent();
    }

    private Optional<MTModelHeader> getSelectedModel() {
        // getSelectedValue returns null when there is no selection, which maps to an empty
        // Optional; the cast holds because the list holds only the given headers.
        if (list.getSelectedValue() != null) {
            return Optional.of((MTModelHeader)list.getSelectedValue());
        }
        return Optional.empty();
    }

    @Override
    protected void onConfirm() {
        openSelectedModel();
    }

    protected void onCancel() {
    }

    protected void onHide() {
    }

    /**
     * Opens the selected model, if any, in the shell.
     */
    private void openSelectedModel() {
        // With no selection this does nothing, so confirming an empty popup opens no model.
        getSelectedModel().ifPresent(model -> {
            shell.open(model);
        });
    }

    /**
     * A non-null prefix is joined to the title with one space, so prefix "A1" and title "Sales"
     * give "A1 Sales", while a null prefix gives just "Sales".
     */
    private String getModelTitle(final MTModelHeader model) {
        String title = model.getTitle();
        if (model.getPrefix() != null) {
            title = model.getPrefix() + " " + title;
        }
        return title;
    }
}
