package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * A tab header for {@link JTabbedPane#setTabComponentAt}: a title with an
 * optional icon and an optional close button.
 */
public class DefaultTabComponent extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a tab header.
     *
     * @param title the tab title
     * @param icon the icon before the title, or null
     * @param closeListener notified after the close button removed the tab, or null
     * @param closable whether the tab has a close button
     * @param bold whether the title is shown in bold
     */
    public DefaultTabComponent(String title, Icon icon, ActionListener closeListener, boolean closable,
            boolean bold) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);

        JLabel label = new JLabel(title, icon, JLabel.LEFT);
        if (bold) {
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
        add(label);

        if (closable) {
            JButton close = new JButton("\u00d7");
            close.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
            close.setContentAreaFilled(false);
            close.setFocusable(false);
            close.setPreferredSize(new Dimension(close.getPreferredSize().width, label.getPreferredSize().height));
            close.addActionListener(e -> close(closeListener));
            add(close);
        }
    }

    /**
     * Removes this tab from its tabbed pane and tells the listener.
     */
    private void close(ActionListener closeListener) {
        JTabbedPane pane = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, this);
        if (pane != null) {
            int index = pane.indexOfTabComponent(this);
            if (index >= 0) {
                pane.removeTabAt(index);
            }
        }
        if (closeListener != null) {
            closeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "close"));
        }
    }
}
