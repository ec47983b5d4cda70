package se.pelrabex.mt.ui.dashboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A tile of a dashboard: a coloured header with a title and small action
 * buttons, the content, and an optional footer button for one action,
 * framed by a border in the tile's colour. The footer button sits in a
 * footer panel directly inside the tile, so an action can find the tile
 * from its source button as {@code button.getParent().getParent()}.
 */
public class UIDashboardPanel extends JPanel {

    private final Color headerColor;
    private final JPanel headerActionsPanel;
    private final JScrollPane contentScroller;
    private final Action footerAction;
    private final JButton footerButton;
    private JComponent content;
    private Color disabledFooterButtonColor;

    /**
     * @param title         the title shown in the header
     * @param headerColor   the background of the header and of the enabled
     *                      footer button
     * @param borderColor   the colour of the frame
     * @param headerActions actions shown as icon buttons in the header
     * @param footerAction  the action of the footer button, or null for no
     *                      footer
     */
    public UIDashboardPanel(String title, Color headerColor, Color borderColor, List<Action> headerActions,
            Action footerAction) {
        super(new BorderLayout());
        this.headerColor = headerColor;
        this.footerAction = footerAction;
        setBorder(BorderFactory.createLineBorder(borderColor));
        setBackground(Color.WHITE);

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 14f));
        titleLabel.setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);

        headerActionsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        headerActionsPanel.setOpaque(false);

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(headerColor);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, borderColor),
                BorderFactory.createEmptyBorder(6, 10, 6, 6)));
        header.add(titleLabel, BorderLayout.CENTER);
        header.add(headerActionsPanel, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        contentScroller = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        contentScroller.setBorder(BorderFactory.createEmptyBorder());
        contentScroller.getViewport().setBackground(Color.WHITE);
        contentScroller.getVerticalScrollBar().setUnitIncrement(16);
        add(contentScroller, BorderLayout.CENTER);

        if (footerAction != null) {
            footerButton = new JButton(footerAction);
            footerButton.setFocusPainted(false);
            footerButton.setBorderPainted(false);
            footerButton.setOpaque(true);
            footerButton.setContentAreaFilled(true);
            footerButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            footerButton.setFont(footerButton.getFont().deriveFont(Font.BOLD));
            PropertyChangeListener recolor = evt -> {
                if ("enabled".equals(evt.getPropertyName())) {
                    updateFooterButtonColor();
                }
            };
            footerButton.addPropertyChangeListener(recolor);
            JPanel footer = new JPanel(new BorderLayout());
            footer.setOpaque(false);
            footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor));
            footer.add(footerButton, BorderLayout.CENTER);
            add(footer, BorderLayout.SOUTH);
            updateFooterButtonColor();
        } else {
            footerButton = null;
        }

        setHeaderActions(headerActions);
    }

    /**
     * Replaces the content of the tile.
     */
    public void setContent(JComponent c) {
        this.content = c;
        if (c instanceof JPanel) {
            // plain panels take the white background of the tile
            c.setOpaque(false);
        }
        contentScroller.setViewportView(c);
        revalidate();
        repaint();
    }

    /**
     * @return the component last set with {@link #setContent(JComponent)}
     */
    public JComponent getContent() {
        return content;
    }

    /**
     * Replaces the action buttons in the header. Each action is shown by its
     * small icon, with its name as tool tip (or as text if it has no icon).
     */
    public void setHeaderActions(List<Action> actions) {
        headerActionsPanel.removeAll();
        if (actions != null) {
            for (Action a : actions) {
                JButton b = new JButton(a);
                b.setFocusable(false);
                b.setBorderPainted(false);
                b.setContentAreaFilled(false);
                b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                if (a.getValue(Action.SMALL_ICON) != null) {
                    b.setHideActionText(true);
                    if (a.getValue(Action.SHORT_DESCRIPTION) == null) {
                        b.setToolTipText((String) a.getValue(Action.NAME));
                    }
                }
                b.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
                headerActionsPanel.add(b);
            }
        }
        headerActionsPanel.revalidate();
        headerActionsPanel.repaint();
    }

    /**
     * @return the action of the footer button, or null if the tile has none
     */
    public Action getFooterAction() {
        return footerAction;
    }

    /**
     * Sets the background of the footer button while it is disabled.
     */
    public void setDisabledFooterButtonColor(Color c) {
        this.disabledFooterButtonColor = c;
        updateFooterButtonColor();
    }

    private void updateFooterButtonColor() {
        if (footerButton == null) {
            return;
        }
        if (footerButton.isEnabled() || disabledFooterButtonColor == null) {
            footerButton.setBackground(headerColor);
        } else {
            footerButton.setBackground(disabledFooterButtonColor);
        }
        footerButton.repaint();
    }
}
