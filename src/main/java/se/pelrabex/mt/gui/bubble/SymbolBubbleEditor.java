/*
 * A popup for choosing a symbol or entering free text. A search field with a completion list of
 * SearchMatch rows is wired through a BubbleController, and an optional panel edits font and
 * colour. Confirming or hiding the popup runs onConfirm. It reads the controller's selection and
 * the text settings, then calls onReplace for a selected object id, onChange for selected text, or
 * onCancel when neither is selected. Subclasses supply those three hooks. The list renderer and
 * tooltip build HTML from a match's prefix, title, status and categories; null rows show a loading
 * animation and String rows plain text.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

public abstract class SymbolBubbleEditor<T> extends UIPopup {
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Colour of the completion list border.
     */
    private static final Color borderColor = new Color(95, 106, 53);

    private final BubbleSearchField searchField;
    private final CompletionList completionList;
    private final BubbleController ctrl;

    private boolean showTextSettings;
    private final TextSettingsPanel textSettings;

    public SymbolBubbleEditor(
            MTCompleteModel model,
            SymbolVariant variant,
            String title,
            SearchMatchListFactory factory,
            Font font,
            Color fontColor,
            boolean allowClearColor) {
        super(false, true);

        // Construction order matters here. The search field needs the controller's refresh and
        // show-more actions, and the completion list needs the search field's component.
        ctrl = new BubbleController(this, title);

        ctrl.setSearchMatchListFactory(factory);
        searchField = new BubbleSearchField(this, factory, model, variant, title, ctrl.getRefreshAction(), ctrl.getShowMoreAction());
        ctrl.setSearchField(searchField);
        completionList = createList(searchField.getSearchComponent());
        ctrl.setCompletionList(completionList);

        // Keeps the preferred height and fixes the width at 290.
        Dimension prefSize = searchField.getSearchComponent().getPreferredSize();
        prefSize.width = 290;
        searchField.getSearchComponent().setPreferredSize(prefSize);

        add(searchField.getSearchComponent(), BorderLayout.CENTER);

        // Built here but only added to the popup by setShowTextSettings(true). While the colour
        // settings are open the popup cannot hide, so using them does not trigger onHide and
        // confirm the edit.
        textSettings = new TextSettingsPanel(this, font, fontColor, false, allowClearColor) {
            @Override
            protected void colorSettingsWillBeShown() {
                SymbolBubbleEditor.this.setHideable(false);
            }

            @Override
            protected void colorSettingsHidden() {
                requestFocus();
                SymbolBubbleEditor.this.setHideable(true);
            }
        };

        // Deferred to the event thread so the focus request runs after construction has finished.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                searchField.getSearchComponent().requestFocusInWindow();
            }
        });
    }

    @Override
    public void setHideable(boolean hid) {
        super.setHideable(hid);
    }

    public boolean isShowTextSettings() {
        return showTextSettings;
    }

    /**
     * Acts only on a real change. The bounds from before the panel is added or removed go to
     * reposition after pack() resizes the popup.
     */
    public void setShowTextSettings(boolean showTextSettings) {
        if (showTextSettings != isShowTextSettings()) {
            this.showTextSettings = showTextSettings;
            Rectangle bounds = getBounds();
            if (showTextSettings) {
                add(textSettings, BorderLayout.NORTH);
            } else {
                remove(textSettings);
            }
            revalidate();
            pack();
            reposition(bounds);
        }
    }

    public void accept() {
        super.close(true);
    }

    protected abstract void onChange(String selectedText, Font selectedFont, Color selectedColor, boolean colorEdited);
    protected abstract void onReplace(long id, Font selectedFont, Color selectedColor, boolean colorEdited);
    protected abstract void onCancel();

    @Override
    protected void onConfirm() {
        // The font is passed only if it was edited, otherwise null. The colour is always passed
        // together with its edited flag, and the hook decides what to do with it.
        Font font = textSettings.isFontEdited() ? textSettings.getSelectedFont() : null;
        Color fontColor = textSettings.getSelectedColor();
        // A selected object takes precedence over selected text.
        if (ctrl.isObjectSelected()) {
            onReplace(ctrl.getSelectedObject(), font, fontColor, textSettings.isColorEdited());
        } else if (ctrl.isTextSelected()) {
            onChange(ctrl.getSelectedText(), font, fontColor, textSettings.isColorEdited());
        } else {
            onCancel();
        }
    }

    protected void onHide() {
        // Hiding the popup applies the current selection rather than discarding it.
        onConfirm();
    }

    /**
     * The tooltip shows the full, untruncated title without the prefix. Values that are not
     * SearchMatch rows get a null tooltip.
     */
    private static CompletionList createList(JComponent searchComponent) {
        CompletionList list = new CompletionList(searchComponent);
        list.setBorder(BorderFactory.createLineBorder(borderColor));
        list.setRenderer(new MyListCellRenderer());
        list.setRowHeight(25);
        list.setTooltip(value -> {
            if (value instanceof SearchMatch) {
                SearchMatch result = (SearchMatch) value;
                Font font = UIManager.getFont("TextField.font");
                StringBuilder fontStyle = new StringBuilder();
                // Text is three points smaller than the text field font. For example, a size of 13
                // gives "font-size: 10px;".
                fontStyle.append(String.format("font-size: %dpx;", font.getSize() - 3));
                fontStyle.append(String.format("font-family: \"%s\"; ", font.getFamily()));
                StringBuilder builder = new StringBuilder();
                builder.append("<html><nobr>");
                builder.append(String.format("<span style='%s'>%s</span>",
                        fontStyle,
                        result.getTitle()));
                String status = result.getStatus();
                String categories = result.getCategories();
                // The gray secondary text puts a bullet only between two non-empty parts. For
                // example, status "Draft" with categories "Food" gives "Draft • Food", while empty
                // status with "Food" gives "Food".
                if (!status.isEmpty() || !categories.isEmpty()) {
                    builder.append("&nbsp;");
                    builder.append(
                            String.format("<span style='%s'>",
                                    fontStyle.toString() +
                                            "color: gray;"));
                    if (!status.isEmpty()) {
                        builder.append(status);
                        if (!categories.isEmpty()) {
                            builder.append(" \u2022 ");
                        }
                    }
                    builder.append(categories);
                    builder.append("</span>");
                }
                builder.append("</nobr></html>");
                return builder.toString();
            }
            return null;
        });
        return list;
    }

    private static class MyListCellRenderer extends UITableCellRenderer {
        // for loading display
        private UIBarsLoadIcon waitIcon = new UIBarsLoadIcon(new Dimension(16, 16), 3);
        /**
         * A transparent 16x16 icon, so String rows line up with rows that have an icon.
         */
        private Icon empty = new HiDpiIcon(new Image[]{new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)});
        public MyListCellRenderer() {
            // One animation is started for the renderer's lifetime and shared by every loading
            // row.
            waitIcon.start();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Lets the base renderer set selection and focus styling first. The text and icon are
            // then replaced below.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof SearchMatch) {
                Font font = UIManager.getFont("TextField.font");
                StringBuilder fontStyle = new StringBuilder();
                fontStyle.append(String.format("font-size: %dpx;", font.getSize() - 3));
                fontStyle.append(String.format("font-family: \"%s\"; ", font.getFamily()));
                SearchMatch result = (SearchMatch) value;
                StringBuilder builder = new StringBuilder();
                builder.append("<html><nobr>");
                result.getPrefix().ifPresent(prefix ->
                        builder.append("<b>").append(prefix).append(" </b>"));
                builder.append(String.format("<span style='%s'>%s</span>",
                        fontStyle,
                        truncateTitle(result.getTitle())));
                String status = result.getStatus();
                String categories = result.getCategories();
                if (!status.isEmpty() || !categories.isEmpty()) {
                    builder.append("&nbsp;");
                    builder.append(
                            String.format("<span style='%s'>",
                            fontStyle.toString() +
                            "color: gray;"));
                    if (!status.isEmpty()) {
                        builder.append(status);
                        if (!categories.isEmpty()) {
                            builder.append(" \u2022 ");
                        }
                    }
                    builder.append(categories);
                    builder.append("</span>");
                }
                builder.append("</nobr></html>");
                setText(builder.toString());
                setIcon(result.getIcon());
            } else if (value == null) {
                // A null value is a row the list model has not loaded yet.
                setIcon(new UIAnimatedIcon(waitIcon));
                setText(langBundle.getString("Loading..."));
            } else if (value instanceof String) {
                setIcon(empty);
                setText((String)value);
            }
            return this;
        }

        private String truncateTitle(String title) {
            // Titles over 40 characters keep their first 40 plus "...". A 50-character title
            // becomes 43 characters, and a 40-character title is left unchanged.
            if (title.length() > 40)
                return title.substring(0, 40) + "...";
            return title;
        }
    }
}
