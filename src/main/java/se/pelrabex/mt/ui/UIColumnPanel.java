package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.VerticalLayout;

/**
 * A titled column of a start page: a header with the title (and, if the
 * panel has settings actions, a button opening them as a menu) above a
 * content area. Actions added to the panel appear as link-like buttons one
 * below the other; other components can be added as well.
 */
public class UIColumnPanel extends JPanel {

    private static final Color TITLE_COLOR = new Color(60, 60, 60);

    /** The area below the header; it holds everything added to the panel. */
    protected JPanel content;

    private final JPanel header;
    private boolean settingsInstalled;

    public UIColumnPanel(String title) {
        super(new BorderLayout(0, 8));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 18f));
        titleLabel.setForeground(TITLE_COLOR);

        header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(210, 210, 210)));
        header.add(titleLabel, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);

        content = new JPanel(new VerticalLayout(2));
        content.setOpaque(false);
        add(content, BorderLayout.CENTER);
    }

    /**
     * Adds a link for the action, showing the given icon.
     */
    public void addAction(Action a, Icon icon) {
        JButton link = createLink(a);
        if (icon != null) {
            link.setIcon(icon);
        }
        content.add(link);
        content.revalidate();
    }

    /**
     * Adds a link for the action, showing the action's small icon.
     */
    public void addAction(Action a) {
        content.add(createLink(a));
        content.revalidate();
    }

    /**
     * Adds a component below the content added so far.
     */
    public void addContent(JComponent c) {
        content.add(c);
        content.revalidate();
    }

    /**
     * Removes everything from the content area.
     */
    public void removeAllContent() {
        content.removeAll();
        content.revalidate();
        content.repaint();
    }

    /**
     * The actions offered by the settings button in the header. The button
     * is only shown if this list is not empty.
     */
    protected List<Action> getSettingsActions() {
        return Collections.emptyList();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (!settingsInstalled) {
            settingsInstalled = true;
            installSettingsButton();
        }
    }

    private void installSettingsButton() {
        List<Action> actions = getSettingsActions();
        if (actions == null || actions.isEmpty()) {
            return;
        }
        JButton settings = new JButton("\u2026");
        settings.setFocusable(false);
        settings.setBorderPainted(false);
        settings.setContentAreaFilled(false);
        settings.setMargin(new Insets(0, 4, 0, 4));
        settings.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        settings.addActionListener(e -> {
            JPopupMenu menu = new JPopupMenu();
            for (Action a : getSettingsActions()) {
                menu.add(a);
            }
            menu.show(settings, 0, settings.getHeight());
        });
        header.add(settings, BorderLayout.EAST);
        header.revalidate();
    }

    private static JButton createLink(Action a) {
        JButton link = new JButton(a);
        link.setHorizontalAlignment(SwingConstants.LEFT);
        link.setBorderPainted(false);
        link.setContentAreaFilled(false);
        link.setFocusPainted(false);
        link.setMargin(new Insets(2, 0, 2, 0));
        link.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
        link.setIconTextGap(8);
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return link;
    }
}
