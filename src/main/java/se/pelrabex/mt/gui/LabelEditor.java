/*
 * A floating editor for one label's text, font style, text color and "translated" flag. show loads
 * the label's values, saves them as a baseline and makes the panel visible. Enter and the close
 * button hide it as a confirmation, and Escape hides it as a cancel. Hiding always runs
 * closeEditor, which reports the new values through EditingDoneCallback only when the edit was not
 * cancelled and something differs from the baseline. TranslatedHandler watches document edits and
 * turns the translated flag on once the text differs from the starting text, unless the user has
 * clicked the toggle. NiceButton is the hand-painted close button.
 */
package se.pelrabex.mt.gui;

import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.jdesktop.swingx.border.DropShadowBorder;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.colors.UIColorChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.text.UIBoundedTextArea;

/**
 * A simple compact label editor. This is used when editing a label is needed.
 * 
 */
public class LabelEditor extends JPanel {

    /**
     * Loaded once for the class and shared by every editor and by the static TranslatedHandler,
     * which reads its tooltip texts from it.
     */
    private static final ResourceBundle langBundle = Babel.getInstance()
            .getLanguageBundle();

    // Text
    private JTextArea mTextArea;
    /**
     * The constructor turns horizontal scrolling off, so long text wraps within the width that
     * show gives the editor.
     */
    private JScrollPane mTextAreaPane;

    // Body
    private JPanel mBody;

    // Toolbars etc.
    private JToolBar mToolBar;

    // Buttons
    private JToggleButton mBoldButton;
    private JToggleButton mItalicButton;
    /**
     * The font and size boxes exist only when the repository configuration allows editing label
     * fonts; otherwise they stay null, and show checks the same condition before touching them.
     */
    private JComboBox mFontComboBox;
    private JComboBox mSizeComboBox;

    // Callback for editing
    private EditingDoneCallback callback;

    // Cancelled state
    private boolean cancelled;

    // Translation
    private TranslatedHandler translatedHandler;

    // Old values
    private String oldText;

    /**
     * Together with oldText and oldTranslated, these hold the values passed to show; closeEditor
     * compares the current edit against them.
     */
    private Font oldFont;

    private Color oldColor;

    private boolean oldTranslated;

    /**
     * Builds the hidden editor: a body with a toolbar row (style controls plus a close button on
     * the east) above a scrolling text area, inside a drop shadow border.
     */
    public LabelEditor(EditingDoneCallback cback) {

        // Starting hidden means hiding is the commit point: the componentHidden handler below runs
        // closeEditor.
        setVisible(false);

        // Init
        mTextArea = new UIBoundedTextArea(255);
        mTextAreaPane = new JScrollPane(mTextArea);
        mBody = new JPanel();
        // Created before setupToolBar, because the toolbar adds the handler's toggle button.
        translatedHandler = new TranslatedHandler();

        // Set callback
        callback = cback;

        // Reset cancel flag
        cancelled = false;

        // Setup body
        mBody.setLayout(new BorderLayout());

        // Setup toolbar
        setupToolBar();
        mToolBar.setOpaque(false);

        // Nice button
        NiceButton button = new NiceButton();
        // The close button confirms rather than cancels: it clears the cancel flag before hiding,
        // so changes are reported.
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled = false;
                setVisible(false);
            }
        });

        // Listen for show and hide
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentShown(ComponentEvent e) {
                cancelled = false;
            }

            // Enter, Escape and the close button all hide the panel, so each of them reaches
            // closeEditor through this handler.
            @Override
            public void componentHidden(ComponentEvent e) {
                closeEditor();
                // Reset only after closeEditor has read it, so an Escape does not carry over into
                // the next editing session.
                cancelled = false;
            }
        });

        // Listen for enter and escape keys
        mTextArea.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Both keys only set the flag and hide; the decision to report is left to
                // closeEditor through componentHidden.
                switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                    cancelled = false;
                    setVisible(false);
                    break;
                case KeyEvent.VK_ESCAPE:
                    cancelled = true;
                    setVisible(false);
                    break;
                default:
                    break;
                }
            }
        });

        // A fixed 25x20 holder with a null layout lets the 16x17 close button sit at x=10 without
        // a layout manager resizing it.
        JPanel buttonPanel = new JPanel() {

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(25, 20);
            }
        };
        // With no layout manager the button's location and size must be set explicitly, which the
        // next two lines do.
        buttonPanel.setLayout(null);
        button.setLocation(10, 0);
        button.setSize(16, 17);
        buttonPanel.add(button);

        // Add toolbar and to body
        JPanel toolBarPanel = new JPanel();
        toolBarPanel.setLayout(new BorderLayout());
        toolBarPanel.add(mToolBar, BorderLayout.CENTER);
        toolBarPanel.add(buttonPanel, BorderLayout.EAST);
        mBody.add(toolBarPanel, BorderLayout.NORTH);

        // Add text area and scroller to body
        mBody.add(mTextAreaPane, BorderLayout.CENTER);

        // Using opaque background
        mBody.setOpaque(true);

        // Add empty border to balance slightly uneven scroll bars
        mBody.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // Layout editor
        setLayout(new BorderLayout());
        add(mBody, BorderLayout.CENTER);
        setOpaque(false);
        // The outer panel is non-opaque so the area the shadow border draws in is not filled with
        // a background.
        setBorder(new DropShadowBorder());

        // Behavior
        mTextArea.setLineWrap(true);
        // Every text edit is reported to the translated handler, which may mark the label as
        // translated.
        mTextArea.getDocument().addDocumentListener(translatedHandler);
        mTextAreaPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        mTextAreaPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        // Font and colors
        mTextArea.setFont(UIManager.getFont("Label.font"));
        // This font only applies until show replaces it with the label's own font.
        mTextArea.setMargin(new Insets(3, 3, 3, 3));
    }

    /**
     * Show labeled with default text.
     */
    public void show(String aText, Font aFont, Color aColor, Boolean translated) {

        // Save old values
        oldText = aText;
        // aFont is dereferenced below, so it must not be null.
        oldFont = aFont;
        oldColor = aColor;
        // A null translated argument means the toggle is not offered; the baseline then becomes
        // whatever flag the handler already holds.
        oldTranslated = translated != null ? translated : isTranslated();

        // Update toolbar
        if (RepositoryConfigurationDudemeister.instance()
                .canEditLabelFonts()) {
            // Changing the selection fires the boxes' item listeners, which rebuild the text area
            // font; the text area font is set directly again below, so aFont wins. A name that is
            // not in the list leaves the selection unchanged.
            mFontComboBox.setSelectedItem(aFont.getName());
            // getSize autoboxes to Integer, matching the Integer items of the size box.
            mSizeComboBox.setSelectedItem(aFont.getSize());
        }
        // Style is a bit mask, so each button reflects one flag; BOLD|ITALIC selects both.
        mBoldButton.setSelected((aFont.getStyle() & Font.BOLD) > 0);
        mItalicButton.setSelected((aFont.getStyle() & Font.ITALIC) > 0);

        // Update text area
        mTextArea.setText(aText);
        mTextArea.setFont(aFont);
        mTextArea.setForeground(aColor);
        // The background is reset to the theme default before adjusting, so a contrast color
        // chosen for an earlier label does not persist.
        mTextArea.setBackground(UIManager.getColor("TextArea.background"));
        adjustBackgroundColor(mTextArea);

        // Update text area size
        setSize(330, 120);

        // Mark translated?
        if (translated != null) {
            translatedHandler.setEnabled(true);
            // Runs after setText, so any auto-marking triggered by loading the new text into the
            // document is overwritten with the supplied flag, and the handler's baseline and
            // touched flag are reset to this label.
            translatedHandler.show(translated, aText);
            setSize(360, 120);

        } else {
            // This deselects the button and changes its tooltip, but leaves the handler's stored
            // flag as it was.
            translatedHandler.setEnabled(false);
        }

        // Show
        setVisible(true);

        // Select all text and focus the text box
        mTextArea.selectAll();
        // With everything selected, typing replaces the whole label text.
        mTextArea.requestFocusInWindow();
    }

    /**
     * Return curretnly edited text.
     */
    public String getText() {
        // Line breaks are removed, so "ab\ncd" yields "abcd"; line wrapping in the text area is
        // only visual.
        return mTextArea.getText().replace("\n", "");
    }

    /**
     * Return currently edited text font.
     */
    public Font getTextFont() {
        return mTextArea.getFont();
    }

    /**
     * Return curretly edited text color.
     */
    public Color getTextColor() {
        return mTextArea.getForeground();
    }

    /**
     * Return whether this text has been marked as a translated text.
     */
    public boolean isTranslated() {
        // The handler's flag follows the toggle button's selection through the button's action.
        return translatedHandler.isTranslated();
    }

    /**
     * Any single difference from the saved values counts as a change; the callback receives the
     * trimmed text.
     */
    private void closeEditor() {

        // Determine if there are any changes
        boolean hasChanges = !getText().trim().equals(oldText);
        // Font equality compares the font's attributes, so toggling bold on and off again gives an
        // equal font and no change.
        hasChanges = hasChanges || !getTextFont().equals(oldFont);
        hasChanges = hasChanges || !getTextColor().equals(oldColor);
        hasChanges = hasChanges || isTranslated() != oldTranslated;

        // Inform the callback object of new attributes
        if (!cancelled && hasChanges) {
            // After Escape, cancelled is true, so nothing is reported even when values changed.
            callback.done(getText().trim(), getTextFont(), getTextColor(),
                    isTranslated());
        }
    }

    /**
     * Keeps text readable: when text and background differ by less than 100 in summed channel
     * distance, the background becomes whichever of two fixed candidates is farther from the text
     * color. For black text on a (20,20,20) background the difference is 60, and white wins
     * because no color is farther from black; ties also go to white because the comparison is
     * strict.
     */
    private void adjustBackgroundColor(JComponent c) {

        // Colors
        Color foreground = c.getForeground();
        Color background = c.getBackground();

        // Determine said difference
        int diff = getColorDifference(foreground, background);

        // Make sure background is distinct from the foreground
        if (diff < 100) {

            // The candidate contrast colors
            Color dark = new Color(0x9BAB00);
            Color light = Color.WHITE;

            // Pick the one furthest from the foreground
            int darker = getColorDifference(foreground, dark);
            int lighter = getColorDifference(foreground, light);
            if (darker > lighter) {
                c.setBackground(dark);
            } else {
                c.setBackground(light);
            }
        }
    }

    /**
     * Summed absolute difference of the red, green and blue channels, from 0 to 765; red (255,0,0)
     * against black gives 255. Alpha is ignored.
     */
    private static int getColorDifference(Color c1, Color c2) {
        return Math.max(c1.getRed(), c2.getRed())
                - Math.min(c1.getRed(), c2.getRed())
                + (Math.max(c1.getGreen(), c2.getGreen())
                - Math.min(c1.getGreen(), c2.getGreen()))
                + (Math.max(c1.getBlue(), c2.getBlue())
                - Math.min(c1.getBlue(), c2.getBlue()));
    }

    private void setupToolBar() {

        // Create toolbar
        mToolBar = new JToolBar(JToolBar.HORIZONTAL);
        // Not floatable, so the toolbar cannot be dragged out of the editor.
        mToolBar.setFloatable(false);

        // Buttons

        // Bold button
        mToolBar.add(mBoldButton = new JToggleButton(createBoldAction()));

        // Italic button
        mToolBar.add(mItalicButton = new JToggleButton(createItalicAction()));

        // Other stuff if allowed
        if (RepositoryConfigurationDudemeister.instance()
                .canEditLabelFonts()) {

            // Color button
            mToolBar.add(createColorAction());

            // Font box
            mToolBar.add(mFontComboBox = createFontComboBox());

            // Size box
            mToolBar.add(mSizeComboBox = createSizeComboBox());
        }

        // Translated thingy
        mToolBar.add(Box.createHorizontalStrut(5));
        // Always added, even when the font controls are not; show decides whether it is enabled.
        mToolBar.add(translatedHandler.getButton());
    }

    private Action createBoldAction() {
        Action bold = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Toggle bold
                int currentStyle = mTextArea.getFont().getStyle();
                // XOR flips only the bold bit and keeps italic; BOLD|ITALIC (3) becomes ITALIC
                // (2).
                int newStyle = currentStyle ^ Font.BOLD;
                mTextArea.setFont(mTextArea.getFont().deriveFont(newStyle));
                // Focus goes back to the text area so typing continues after a toolbar click; the
                // other toolbar handlers do the same.
                mTextArea.requestFocusInWindow();
            }
        };

        bold.putValue(Action.SMALL_ICON, new HiDpiIcon(
                URLS.createURL("icon:t16/font_style_bold.png")));
        return bold;
    }

    private Action createItalicAction() {
        Action italic = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Toggle italic
                int currentStyle = mTextArea.getFont().getStyle();
                // Flips only the italic bit; PLAIN (0) becomes ITALIC (2), and BOLD|ITALIC becomes
                // BOLD.
                int newStyle = currentStyle ^ Font.ITALIC;
                mTextArea.setFont(mTextArea.getFont().deriveFont(newStyle));
                mTextArea.requestFocusInWindow();
            }
        };

        italic.putValue(Action.SMALL_ICON, new HiDpiIcon(
                URLS.createURL("icon:t16/font_style_italics.png")));
        return italic;
    }

    private Action createColorAction() {
        Action color = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Allow user to select color
                Color selectedColor = UIColorChooser.showDialog(
                        Application.getMainFrame(),
                        langBundle.getString("Select_text_color"),
                        mTextArea.getForeground());

                // A null result means the dialog was dismissed, and the color is kept.
                if (selectedColor != null) {
                    // Set as fore ground of the text
                    mTextArea.setForeground(selectedColor);
                    // The background is reset before the contrast check, as in show, so it is
                    // judged against the theme default.
                    mTextArea.setBackground(UIManager
                            .getColor("TextArea.background"));
                    adjustBackgroundColor(mTextArea);
                }
                mTextArea.requestFocusInWindow();
            }
        };

        color.putValue(Action.SMALL_ICON, new HiDpiIcon(
                URLS.createURL("icon:t16/painters_palette.png")));
        return color;
    }

    private JComboBox createFontComboBox() {
        String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames();
        DefaultComboBoxModel model = new DefaultComboBoxModel(fonts);
        final JComboBox comboBox = new JComboBox(model);
        // The prototype string fixes the box's width instead of sizing it to the longest family
        // name.
        comboBox.setPrototypeDisplayValue("Prototype width");
        comboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only the family changes; the current style and size are carried over. Deselect
                // and select events both rebuild the font from the current selection, so the
                // result is the same.
                int style = mTextArea.getFont().getStyle();
                int size = mTextArea.getFont().getSize();
                Font font = new Font((String) comboBox.getSelectedItem(), style,
                        size);
                mTextArea.setFont(font);
                mTextArea.requestFocusInWindow();
            }

        });
        return comboBox;
    }

    private JComboBox createSizeComboBox() {
        // A fixed list of point sizes; show can select only a font size that appears here.
        final JComboBox comboBox = new JComboBox(new Integer[]{9, 10, 11, 12,
            14, 16, 18, 20, 24, 26, 28});
        comboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                Font font = mTextArea.getFont();
                // Unboxing to float makes the call below deriveFont(float), which changes the
                // size; deriveFont(int) would change the style instead.
                float size = (Integer) comboBox.getSelectedItem();
                mTextArea.setFont(font.deriveFont(size));
                mTextArea.requestFocusInWindow();
            }

        });
        return comboBox;
    }

    /**
     * Callback interface for editing done.
     */
    public static interface EditingDoneCallback {

        /**
         * Called when editing is done.
         *
         * @param text The new text.
         * @param font The new font.
         * @param color The new text color.
         * @param translated Whether the text is translated or not.
         */
        public void done(String text, Font font, Color color,
                boolean translated);
    }

    /**
     * Handle the text translated thing.
     */
    private static class TranslatedHandler implements DocumentListener,
            ActionListener {

        // Flagged as touched
        private boolean touched = false;

        // Original text, where the controller was last shown
        private String original;

        // Ignore button click
        private boolean ignoreButtonClick;

        // Is translated
        private boolean _translated = false;

        // Action
        private Action action;

        // Button
        private JToggleButton button;

        /**
         * The action is created first because the button is built from it; the action reads the
         * button field only when it is clicked.
         */
        public TranslatedHandler() {
            this.action = createTranslatedAction();
            this.button = new JToggleButton(action);
        }

        // Document listeners

        @Override
        public void insertUpdate(DocumentEvent e) {
            // All three document events go through updated with the trimmed, lower-cased document
            // text.
            updated(getText(e));
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updated(getText(e));
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            updated(getText(e));
        }

        // Action / button listener

        @Override
        public void actionPerformed(ActionEvent e) {
            // Marks the flag as set by the user, which stops auto-marking in updated.
            touched = true;
        }

        /**
         * Retrun the 'Translated' flag.
         */
        public boolean isTranslated() {
            return _translated;
        }

        /**
         * Set the 'Translated' flag.
         */
        public void setTranslated(boolean translated) {
            _translated = translated;
        }

        /**
         * Return the button.
         */
        public JToggleButton getButton() {
            return button;
        }

        /**
         * Enable button and action. <code>setEnabled(false)</code> also
         * deselects the button.
         */
        public void setEnabled(boolean enabled) {
            button.setEnabled(enabled);
            if (!enabled) {

                // State
                button.setSelected(false);
                button.setEnabled(false);

                // The disabled button's tooltip is switched to a different message from the
                // enabled states set in show.
                action.putValue(Action.SHORT_DESCRIPTION,
                        langBundle.getString("Label_always_translated"));
            }
        }

        /**
         * Set the translate flag and text to be analyzed.
         */
        public void show(boolean translated, String original) {

            // Translated flag
            ignoreButtonClick = true;
            // The guard is raised around the programmatic selection, and setTranslated follows
            // explicitly, because setSelected alone does not run the button's action.
            button.setSelected(translated);
            ignoreButtonClick = false;
            setTranslated(translated);

            // Original text
            setOriginalText(original);

            // Feedback
            if (translated) {
                action.putValue(Action.SHORT_DESCRIPTION,
                        langBundle.getString("Label_marked_translated"));
            } else {
                action.putValue(Action.SHORT_DESCRIPTION,
                        langBundle.getString("Label_not_marked_translated"));
            }
        }

        private Action createTranslatedAction() {
            Action a = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {

                    // Touched
                    if (!ignoreButtonClick) {
                        // Only clicks outside the guard count as user clicks; once touched,
                        // auto-marking stops until setOriginalText clears it.
                        touched = true;
                    }

                    // Set state
                    setTranslated(button.isSelected());
                }
            };
            a.putValue(Action.SMALL_ICON, new HiDpiIcon(
                    URLS.createURL("icon:t16/environment.png")));
            return a;
        }

        private void setOriginalText(String original) {

            // Save original
            this.original = original.trim().toLowerCase();
            // Clearing touched allows auto-marking again for the new text.
            touched = false;
        }

        private String getText(DocumentEvent e) {
            try {
                Document doc = e.getDocument();
                // Trimming and lower-casing mean that case or surrounding spaces alone do not
                // count as a change; "Hello " matches "hello". If reading fails, the original is
                // returned, so the text counts as unmodified.
                return doc.getText(0, doc.getLength()).trim().toLowerCase();
            } catch (Exception ex) {
                // Unable to get text, just return original text
                return original;
            }
        }

        /**
         * Auto-marking only turns the flag on: when the text differs and the flag is false, a
         * simulated click selects the button and its action stores true. Restoring the original
         * text does not clear the flag.
         */
        private void updated(String text) {

            // Have we touched?
            if (touched) {
                return;
            }

            // Has different text?
            boolean modified = !text.equals(original);

            // Target state if modified?
            if (modified && !isTranslated()) {
                // doClick runs the button's action; the guard keeps this simulated click from
                // counting as a user touch.
                ignoreButtonClick = true;
                button.doClick();
                ignoreButtonClick = false;
            }
        }
    }

    /**
     * A "nice" icon style button.
     * 
     */
    public static class NiceButton extends JPanel implements MouseListener {

        /**
         * Holds a single listener; addActionListener replaces any earlier one.
         */
        private ActionListener mListener;

        // Over icon
        private HiDpiIcon mOverIcon = new HiDpiIcon(
                URLS.createURL(String.format("icon:t16/%s/delete.png",
                "color1="
                + Integer.toString(UIColorScheme.MAIN_COLOR_MEDIUM.getRGB(),
                16))));

        // Pressed icon
        private HiDpiIcon mPressedIcon = new HiDpiIcon(
                URLS.createURL(String.format("icon:t16/%s/delete.png",
                "color1="
                + Integer.toString(UIColorScheme.MAIN_COLOR_DARK.getRGB(),
                16))));

        // Inactive icon
        private HiDpiIcon mInactiveIcon = new HiDpiIcon(
                URLS.createURL(String.format("icon:t16/%s/delete.png",
                "color1="
                + Integer.toString(
                UIColorScheme.PELRABEX_GRAY_LIGHT.getRGB(),
                16))));

        // Paint state
        private int mStatus;

        /**
         * mStatus starts at 0, so the inactive icon is drawn until the mouse enters.
         */
        private static final int STATUS_INACTIVE = 0;

        private static final int STATUS_OVER = 1;

        private static final int STATUS_PRESSED = 2;

        public NiceButton() {

            // Setup
            setOpaque(false);
            // Fixed at 16x17 so layouts cannot stretch the hand-drawn icon area.
            Dimension dim = new Dimension(16, 17);
            setMinimumSize(dim);
            setPreferredSize(dim);
            setMaximumSize(dim);

            // Listen for both press and over
            addMouseListener(this);
        }

        // Hand draw icon
        @Override
        protected void paintComponent(Graphics g) {

            int iconWidth = mOverIcon.getIconWidth();
            int iconHeight = mOverIcon.getIconHeight();
            int buttonWidth = getWidth();
            int buttonHeight = getHeight();

            // Centers the icon and moves it down one pixel; a 16x16 icon in the 16x17 button lands
            // at x=0, y=1+8-8=1.
            int x = buttonWidth / 2 - iconWidth / 2;
            int y = 1 + buttonHeight / 2 - iconHeight / 2;

            // A status outside the three constants would paint nothing, because there is no
            // default case.
            switch (mStatus) {
            case STATUS_INACTIVE:
                mInactiveIcon.paintIcon(this, g, x, y);
                break;
            case STATUS_OVER:
                mOverIcon.paintIcon(this, g, x, y);
                break;
            case STATUS_PRESSED:
                mPressedIcon.paintIcon(this, g, x, y);
                break;
            }
        }

        // Mouse listener

        @Override
        public void mouseClicked(MouseEvent e) {
            // Ignore.
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            mStatus = STATUS_OVER;
            repaint();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            mStatus = STATUS_INACTIVE;
            repaint();
        }

        @Override
        public void mousePressed(MouseEvent e) {
            mStatus = STATUS_PRESSED;
            repaint();
        }

        /**
         * The action fires only if the pressed state is still current; leaving the button resets
         * it to inactive, so pressing, dragging out and releasing does nothing.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            // Was pressed?
            if (mStatus == STATUS_PRESSED) {
                mStatus = STATUS_OVER;
                repaint();

                // Trigger action
                if (mListener != null) {
                    // The event uses ACTION_FIRST as its id and "clicked" as its command string.
                    mListener.actionPerformed(new ActionEvent(this,
                            ActionEvent.ACTION_FIRST, "clicked"));
                }
            }
        }

        public void addActionListener(ActionListener aListener) {
            // Replaces the previous listener; passing null stops actions from being sent.
            this.mListener = aListener;
        }
    }
}
