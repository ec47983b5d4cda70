/*
 * Edits the font and text color for a labeled bubble through a toolbar of bold, italic, color and
 * optional clear-color buttons, plus font-family and size combo boxes. Every control replaces the
 * shared selectedFont or selectedColor and sets fontEdited or colorEdited, so a caller reads the
 * result through the getters once the user is done. The color dialog is parented to the given
 * popup, and two empty protected hooks let subclasses react around it. The family and size combos
 * are disabled when the repository configuration forbids editing label fonts.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.colors.UIColorChooser;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Allows to set font, font size and color for a labeled bubble.
 */
public class TextSettingsPanel extends JPanel {
    /**
     * Shared resource bundle for the localized dialog title and tooltips, fetched once for all
     * instances.
     */
    private static final ResourceBundle langBundle =
        Babel.getInstance().getLanguageBundle();
    
    /**
     * Owner passed to the color chooser dialog.
     */
    private final UIPopup editor; 
    private final Action boldAction, italicAction;
    private final Action colorAction, clearColorAction;
    private final JComboBox<String> comboFonts;
    private final JComboBox<Integer> comboSizes;
    /**
     * Current working values; controls replace selectedFont with a derived font rather than
     * changing it, since Font is immutable.
     */
    private Font selectedFont;
    private Color selectedColor;
    /**
     * Both flags start at the constructor's edited argument and are only ever set to true
     * afterwards.
     */
    private boolean fontEdited;
    private boolean colorEdited;
    
    /**
     * Generates the panel.
     * 
     * @param edited Whether font/color have been modified
     * @param allowClearColor Whether a button for clearing the color is shown
     */
    public TextSettingsPanel(UIPopup editor, Font font, Color color, boolean edited, boolean allowClearColor) {
        this.editor = editor;
        this.selectedFont = font;
        this.selectedColor = color;
        this.fontEdited = edited;
        this.colorEdited = edited;
        this.setLayout(new BorderLayout());
        // Actions and combos are built after the fields are set because each factory reads
        // selectedFont for its initial bold, italic, family or size state, so the font passed in
        // must be non-null.
        this.boldAction = createBoldAction();
        this.italicAction = createItalicAction();
        this.colorAction = createColorAction();
        this.clearColorAction = createClearColorAction();

        this.comboFonts = createFontComboBox();
        this.comboSizes = createSizeComboBox();

        UIToolBar leftButtons = new UIToolBar(SwingConstants.HORIZONTAL);
        leftButtons.addLeft(new JToggleButton(boldAction));
        leftButtons.addLeft(new JToggleButton(italicAction));
        leftButtons.addLeft(colorAction);
        // Without allowClearColor the clear action still exists but gets no button.
        if (allowClearColor) {
            leftButtons.addLeft(clearColorAction);
        }
        JPanel fontNamesPanel = new JPanel(new HorizontalLayout());
        fontNamesPanel.add(Box.createHorizontalStrut(10));
        fontNamesPanel.add(comboFonts, BorderLayout.CENTER);
        fontNamesPanel.add(Box.createHorizontalStrut((10)));
        JPanel fontPanel = new JPanel(new BorderLayout());
        fontPanel.add(fontNamesPanel, BorderLayout.CENTER);
        fontPanel.add(comboSizes, BorderLayout.EAST);
        
        // Empty panels north and south add vertical padding around the font row in the center
        // area.
        JPanel dummy = new JPanel(new BorderLayout());
        dummy.add(new JPanel(), BorderLayout.NORTH);
        dummy.add(fontPanel, BorderLayout.CENTER);
        dummy.add(new JPanel(), BorderLayout.SOUTH);
        
        add(leftButtons, BorderLayout.WEST);
        add(dummy, BorderLayout.CENTER);
        
        // Only the family and size combos are disabled; bold, italic and the color buttons stay
        // usable.
        if (!RepositoryConfigurationDudemeister.instance().canEditLabelFonts()) {
            comboFonts.setEnabled(false);
            comboSizes.setEnabled(false);
        }
    }

    /**
     * True if the constructor said so or any color change happened; after clearing, this is true
     * while getSelectedColor returns null.
     */
    public boolean isColorEdited() {
        return colorEdited;
    }

    public Color getSelectedColor() {
        return selectedColor;
    }

    public boolean isFontEdited() {
        return fontEdited;
    }

    public Font getSelectedFont() {
        return selectedFont;
    }
    
    /**
     * Callback. Called before the color chooser dialog is shown.
     */
    protected void colorSettingsWillBeShown() {}
    
    /**
     * Callback. Called after the color chooser dialog has been hidden.
     */
    protected void colorSettingsHidden() {}
    
    /**
     * Builds the bold toggle; each click flips only the BOLD bit and keeps the other style bits,
     * e.g. a style of BOLD|ITALIC (3) becomes 3 & ~1 = 2, plain italic.
     */
    private Action createBoldAction() {
        Action bold = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int style = selectedFont.getStyle();
                if (selectedFont.isBold()) {
                    // disable bold
                    selectedFont = selectedFont.deriveFont(style & ~Font.BOLD);
                } else {
                    // enable bold
                    selectedFont = selectedFont.deriveFont(style | Font.BOLD);
                }
                // Stores true or null in SELECTED_KEY so the JToggleButton bound to this action
                // shows the new state.
                putValue(SELECTED_KEY, (selectedFont.getStyle() & Font.BOLD) != 0 ? true : null);
                fontEdited = true;
            }
        };
        bold.putValue(Action.SMALL_ICON,
            new HiDpiIcon(URLS.createURL("icon:t16/font_style_bold.png")));
        // The initial pressed state mirrors the font passed to the constructor.
        bold.putValue(Action.SELECTED_KEY, selectedFont.isBold() ? true : null);
        return bold;
    }
    
    /**
     * Same toggle scheme as bold, applied to the ITALIC bit.
     */
    private Action createItalicAction() {
        Action italic = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int style = selectedFont.getStyle();
                if (selectedFont.isItalic()) {
                    // disable italics
                    selectedFont = selectedFont.deriveFont(style & ~Font.ITALIC);
                } else {
                    // enable italics
                    selectedFont = selectedFont.deriveFont(style | Font.ITALIC);
                }
                putValue(SELECTED_KEY, (selectedFont.getStyle() & Font.ITALIC) != 0 ? true : null);
                fontEdited = true;
            }
        };
        italic.putValue(Action.SMALL_ICON,
            new HiDpiIcon(URLS.createURL("icon:t16/font_style_italics.png")));
        italic.putValue(Action.SELECTED_KEY, selectedFont.isItalic() ? true : null);
        return italic;
    }
    
    /**
     * Builds the palette action: it opens the chooser with the current color and records a result
     * only if it is non-null and differs, so cancelling or re-picking the same color leaves
     * colorEdited as it was.
     */
    private Action createColorAction() {
        Action colorAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TextSettingsPanel.this.colorSettingsWillBeShown();
                Color newColor = UIColorChooser.showDialog(editor,
                    langBundle.getString("Select_text_color"),
                    selectedColor);
                if (newColor != null
                    && !newColor.equals(selectedColor)) {
                    
                    selectedColor = newColor;
                    colorEdited = true;
                }
                // The hidden hook is queued with invokeLater, so it runs after this action event
                // has finished rather than inside it.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        colorSettingsHidden();
                    }
                });
                
            }
        };
        colorAction.putValue(Action.SMALL_ICON,
            new HiDpiIcon(
                URLS.createURL("icon:t16/painters_palette.png")));
        colorAction.putValue(Action.SHORT_DESCRIPTION,
            langBundle.getString("TextSettingsPanel.setColor"));
        return colorAction;
    }
    
    /**
     * Clearing sets the color to null, marks it edited and disables its own button; nothing here
     * enables it again.
     */
    private Action createClearColorAction() {
        Action clearAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TextSettingsPanel.this.selectedColor = null;
                TextSettingsPanel.this.colorEdited = true;
                setEnabled(false);
            }
        };
        clearAction.putValue(Action.SMALL_ICON,
            new HiDpiIcon(
                URLS.createURL("icon:o16/painters_palette_delete.png")));
        clearAction.putValue(Action.SHORT_DESCRIPTION,
            langBundle.getString("TextSettingsPanel.clearColor"));
        return clearAction;
    }
    
    /**
     * Lists every font family of the local graphics environment and preselects the current family
     * before the listener is attached, so the initial selection does not mark the font as edited.
     */
    private JComboBox<String> createFontComboBox() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fonts = ge.getAvailableFontFamilyNames();
        DefaultComboBoxModel model = new DefaultComboBoxModel(fonts);
        JComboBox<String> comboBox = new JComboBox<>(model);
        comboBox.setSelectedItem(selectedFont.getFamily());
        comboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED events count; a selection change also fires a DESELECTED event for
                // the old item.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    int style = selectedFont.getStyle();
                    int size = selectedFont.getSize();
                    // Builds a Font in the chosen family with the current style and integer size,
                    // so bold, italic and size carry over.
                    selectedFont = new Font((String) e.getItem(), style, size);
                    fontEdited = true;
                }
            }
        });
        return comboBox;
    }

    /**
     * Offers fixed sizes from 9 to 28 and preselects the current size before the listener is
     * attached, again so setup does not set fontEdited.
     */
    private JComboBox<Integer> createSizeComboBox() {
        JComboBox<Integer> comboBox = new JComboBox<>(new Integer[]{9, 10, 11, 12, 14, 16, 18, 20, 24, 26, 28});
        // The prototype value sizes the combo's width for a five-digit number instead of measuring
        // each item.
        comboBox.setPrototypeDisplayValue(30000);
        comboBox.setSelectedItem(selectedFont.getSize());
        comboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // The float matters: deriveFont(float) sets the size, whereas deriveFont(int)
                    // would set the style, e.g. choosing 14 as an int would make 14 the style.
                    float size = (Integer) e.getItem();
                    selectedFont = selectedFont.deriveFont(size);
                    fontEdited = true;
                }
            }
        });
        return comboBox;
    }
}
