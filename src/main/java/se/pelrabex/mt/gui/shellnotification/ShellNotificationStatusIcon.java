/*
 * Status-bar icon for shell notifications that stays in step with a ShellNotificationStore. Each
 * store change recomputes visibility (any notes present) and the icon (error over warning over
 * info) and tells registered property listeners. A click opens an undecorated popup holding a
 * ShellNotificationPane of all current notes; the pane's init callback packs, places and shows it,
 * and hiding it marks those notes as read.
 */
package se.pelrabex.mt.gui.shellnotification;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ShellNotificationStatusIcon implements Shell.StatusIcon {

    private final URL infoIcon;
    private final URL warnIcon;
    private final URL errorIcon;
    private final ShellNotificationStore store;
    private final List<PropertyChangeListener> pcls;
    private Shell.PopupUtil popupUtil;
    /**
     * Both start unset (false and null) until the store first reports a change.
     */
    private boolean visible;
    private Icon icon;
    
    public ShellNotificationStatusIcon(ShellNotificationStore store) {
        this.infoIcon = URLS.createURL("icon:t16/information.png");
        this.warnIcon = URLS.createURL("icon:t16/sign_warning.png");
        this.errorIcon = URLS.createURL("icon:t16/sign_forbidden.png");
        this.store = store;
        this.pcls = new ArrayList<>();
        store.addStateListener((t,u) -> {
            fireVisibilityChange();
            fireIconChange();
        });
    }
    
    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public void setPopupUtil(Shell.PopupUtil popupUtil) {
        this.popupUtil = popupUtil;
    }

    @Override
    public void clicked() {
        // Snapshot of the notes at click time; only these are marked read later, even if the store
        // changes while the popup is open.
        List<ShellNotification> ns = store.getAll();
        JWindow popup = new JWindow(SwingUtilities.getWindowAncestor(popupUtil.getComponent()));
        // Both focus loss and Escape reach this, since each hides the popup with
        // setVisible(false).
        popup.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                for(ShellNotification note : ns) {
                    store.markAsRead(note);
                }
            }
        });
        popup.setLayout(new BorderLayout());
        popup.addWindowFocusListener(new WindowFocusListener() {
            @Override public void windowGainedFocus(WindowEvent e) {}
            @Override public void windowLostFocus(WindowEvent e) {
                // The visibility check skips hiding a window that is already hidden.
                if(popup.isVisible()) {
                    popup.setVisible(false);
                }
            }
        });
        popup.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        popup.getRootPane().getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popup.setVisible(false);
            }
        });

        JPanel container = new JPanel(new BorderLayout());
        // The popup is packed, positioned and shown only from this callback, once the web page has
        // reported its height; the null closer means no close buttons.
        ShellNotificationPane notePane = new ShellNotificationPane(ns, p -> {
            popup.pack();
            
            Point relativeLocation = popupUtil.getLocation();
            SwingUtilities.convertPointToScreen(relativeLocation, popupUtil.getComponent());
            
            Dimension size = popup.getSize();
            // Places the popup's bottom-right corner 6 pixels up and left of the anchor point,
            // e.g. anchor (1000, 800) and size 502x251 give (492, 543).
            popup.setLocation(relativeLocation.x - size.width - 6, relativeLocation.y - size.height - 6);
            
            popup.setVisible(true);
        }, null);
        container.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_ORANGE_MEDIUM, 1));
        container.add(notePane, BorderLayout.CENTER);
        popup.add(container, BorderLayout.CENTER);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcls.add(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcls.remove(l);
    }
    
    private void fireVisibilityChange() {
        boolean old = visible;
        // Visible exactly when the store holds any note; an event fires only when this value
        // flips.
        visible = !store.isEmpty();
        if(old != visible) {
            pcls.forEach(pcl -> pcl.propertyChange(
                new PropertyChangeEvent(this, "visible", old, visible)));
        }
    }
    
    private void fireIconChange() {
        Icon old = icon;
        ShellNotification.Category iconPrio;
        if(store.hasNoteOfCategory(ShellNotification.Category.ERROR)) {
            iconPrio = ShellNotification.Category.ERROR;
        }
        else if(store.hasNoteOfCategory(ShellNotification.Category.WARN)) {
            iconPrio = ShellNotification.Category.WARN;
        }
        else {
            iconPrio = ShellNotification.Category.INFO;
        }
        
        switch(iconPrio) {
            case WARN: icon = createIcon(warnIcon);
                break;
            case ERROR: icon = createIcon(errorIcon);
                break;
            default: icon = createIcon(infoIcon);
        }
        
        // createIcon returns a new HiDpiIcon on each call, so this reference check is true every
        // time and an icon event follows each store change.
        if(old != icon) {
            pcls.forEach(pcl -> pcl.propertyChange(
                new PropertyChangeEvent(this, "icon", old, icon)));
        }
    }
    
    private Icon createIcon(URL baseIcon) {
        return new HiDpiIcon(baseIcon);
    }
}
