package se.pelrabex.mt.ui.search;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.Document;

import se.pelrabex.mt.ui.icons.UIRunnableIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A text field that searches while the user types. Shortly after each change
 * of the text it calls {@link UISearchModel#search} with the text and the
 * field's context. At its right edge it shows the busy icon while the model
 * searches, and buttons for the reload and show-more actions.
 *
 * @param <T> the type of the search context
 */
public class UISearchField<T> extends JTextField {

    private static final long serialVersionUID = 1L;

    private static final int SEARCH_DELAY = 200;

    private static final int GAP = 2;

    private final T context;

    private final UISearchModel<T> model;

    private final Timer searchTimer;

    private final JLabel busyLabel = new JLabel();

    private final List<JComponent> accessories = new ArrayList<>();

    private final DocumentListener documentHandler = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            textChanged();
            for (DocumentListener l : listenerList.getListeners(DocumentListener.class)) {
                l.insertUpdate(e);
            }
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            textChanged();
            for (DocumentListener l : listenerList.getListeners(DocumentListener.class)) {
                l.removeUpdate(e);
            }
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            for (DocumentListener l : listenerList.getListeners(DocumentListener.class)) {
                l.changedUpdate(e);
            }
        }
    };

    private UIRunnableIcon runnableIcon;

    private String searchHelp;

    private Color filterColor;

    private Color normalBackground;

    private boolean triggerSearch = true;

    private boolean selectOnFocus;

    /**
     * Creates a search field.
     *
     * @param context the context passed to every search, may be null
     * @param model the search model
     * @param reload the action of the reload button, or null for none
     * @param showMore the action of the show-more button, or null for none
     */
    public UISearchField(T context, UISearchModel<T> model, Action reload, Action showMore) {
        this.context = context;
        this.model = model;
        this.normalBackground = getBackground();

        searchTimer = new Timer(SEARCH_DELAY, e -> this.model.search(getText(), this.context));
        searchTimer.setRepeats(false);

        getDocument().addDocumentListener(documentHandler);
        addPropertyChangeListener("document", e -> {
            if (e.getOldValue() != null) {
                ((Document) e.getOldValue()).removeDocumentListener(documentHandler);
            }
            if (e.getNewValue() != null) {
                ((Document) e.getNewValue()).addDocumentListener(documentHandler);
            }
        });

        model.addSearchListener(new UISearchListener() {
            @Override
            public void searchStarted() {
                setBusy(true);
            }

            @Override
            public void searchFinished() {
                setBusy(false);
            }
        });

        busyLabel.setVisible(false);
        if (reload != null) {
            accessories.add(createButton(reload));
        }
        if (showMore != null) {
            accessories.add(createButton(showMore));
        }
        for (JComponent c : accessories) {
            add(c);
        }

        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                if (selectOnFocus && !e.isTemporary()) {
                    SwingUtilities.invokeLater(() -> selectAll());
                }
            }
        });

        setComponentPopupMenu(createContextMenu());
    }

    /**
     * Called before the context menu is shown. Does nothing by default.
     */
    protected void contextMenuWillBecomeVisible() {
    }

    /**
     * Called before the context menu is hidden. Does nothing by default.
     */
    protected void contextMenuWillBecomeInvisible() {
    }

    /**
     * Sets the help text shown, grayed out, while the field is empty.
     *
     * @param text the help text, or null or empty for none
     */
    public void setSearchHelp(String text) {
        this.searchHelp = text;
        repaint();
    }

    /**
     * Sets the background of the field while it holds a search text.
     *
     * @param c the color, or null to keep the normal background
     */
    public void setFilterColor(Color c) {
        this.filterColor = c;
        updateBackground();
    }

    /**
     * Sets the text without starting a search.
     *
     * @param text the new text
     */
    public void setTextWithoutTriggerSearch(String text) {
        triggerSearch = false;
        try {
            setText(text);
        } finally {
            triggerSearch = true;
        }
    }

    /**
     * Sets whether all text is selected when the field gains the focus.
     *
     * @param b true to select all text on focus
     */
    public void setSelectOnFocus(boolean b) {
        this.selectOnFocus = b;
    }

    /**
     * Sets the icon shown, running, while the model searches.
     *
     * @param icon the busy icon, or null for none
     */
    public void setRunnableIcon(UIRunnableIcon icon) {
        if (runnableIcon != null) {
            runnableIcon.stop();
        }
        this.runnableIcon = icon;
        busyLabel.setIcon(icon);
        busyLabel.setVisible(false);
        if (icon != null && !accessories.contains(busyLabel)) {
            accessories.add(0, busyLabel);
            add(busyLabel);
        } else if (icon == null) {
            accessories.remove(busyLabel);
            remove(busyLabel);
        }
        revalidate();
        repaint();
    }

    /**
     * Returns the position of the caret.
     *
     * @return the caret dot
     */
    public int getDot() {
        return getCaret().getDot();
    }

    /**
     * Returns the other end of the selection (the caret mark).
     *
     * @return the caret mark
     */
    public int getMark() {
        return getCaret().getMark();
    }

    /**
     * Adds a listener for changes of the text.
     *
     * @param l the listener
     */
    public void addDocumentListener(DocumentListener l) {
        listenerList.add(DocumentListener.class, l);
    }

    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        return new Insets(insets.top, insets.left, insets.bottom, insets.right + accessoryWidth());
    }

    @Override
    public Insets getInsets(Insets insets) {
        Insets result = super.getInsets(insets);
        return new Insets(result.top, result.left, result.bottom, result.right + accessoryWidth());
    }

    @Override
    public void doLayout() {
        super.doLayout();
        if (accessories == null) {
            return;
        }
        Insets insets = super.getInsets();
        int x = getWidth() - insets.right;
        for (int i = accessories.size() - 1; i >= 0; i--) {
            JComponent c = accessories.get(i);
            Dimension d = c.getPreferredSize();
            x -= d.width;
            c.setBounds(x, (getHeight() - d.height) / 2, d.width, d.height);
            x -= GAP;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (searchHelp == null || searchHelp.isEmpty() || getDocument().getLength() > 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setFont(getFont());
            g2.setColor(UIColorScheme.PELRABEX_GRAY_LIGHT.darker());
            Insets insets = getInsets();
            int textHeight = g2.getFontMetrics().getHeight();
            int y = insets.top + (getHeight() - insets.top - insets.bottom - textHeight) / 2
                    + g2.getFontMetrics().getAscent();
            g2.drawString(searchHelp, insets.left, y);
        } finally {
            g2.dispose();
        }
    }

    private void textChanged() {
        updateBackground();
        if (triggerSearch) {
            searchTimer.restart();
        }
    }

    private void updateBackground() {
        if (filterColor != null && getDocument().getLength() > 0) {
            setBackground(filterColor);
        } else {
            setBackground(normalBackground);
        }
    }

    private void setBusy(boolean busy) {
        if (runnableIcon == null) {
            return;
        }
        busyLabel.setVisible(busy);
        if (busy) {
            runnableIcon.start(new Component[]{busyLabel});
        } else {
            runnableIcon.stop();
        }
    }

    private int accessoryWidth() {
        int width = 0;
        if (accessories == null) {
            // called by the text field constructor, before this class is set up
            return width;
        }
        for (JComponent c : accessories) {
            width += c.getPreferredSize().width + GAP;
        }
        return width;
    }

    private static JButton createButton(Action action) {
        JButton button = new JButton(action);
        button.setHideActionText(true);
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setContentAreaFilled(false);
        button.setFocusable(false);
        button.setCursor(Cursor.getDefaultCursor());
        return button;
    }

    private JPopupMenu createContextMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.add("Cut").addActionListener(e -> cut());
        menu.add("Copy").addActionListener(e -> copy());
        menu.add("Paste").addActionListener(e -> paste());
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                contextMenuWillBecomeVisible();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                contextMenuWillBecomeInvisible();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        return menu;
    }
}
