/*
 * Custom-painted toggle switch: a rounded track, accent-coloured when on and grey when off, with a
 * white knob at its right or left end. A left-click release inside the component and the space key
 * (while focused) both call setOn. setOn repaints and fires only when the value really changes. A
 * focus listener repaints so the focus ring appears and disappears. Minimum and maximum size stay
 * equal to the preferred size unless they are set.
 */
package se.pelrabex.mt.ui.custom;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A switch with the states on and off. A click or the space key flips it.
 * Every change fires the bound property {@code "on"} with Boolean values.
 */
public class OnOffButton extends JComponent {

    private static final int TRACK_WIDTH = 34;
    /**
     * The height is also the arc diameter, so the track's ends are semicircles.
     */
    private static final int TRACK_HEIGHT = 18;
    private static final Color OFF_COLOR = new Color(190, 190, 190);

    /**
     * Read by paintComponent to pick the track colour and knob position.
     */
    private boolean on;

    public OnOffButton(boolean on) {
        this.on = on;
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Checking contains means a press that is dragged off before release does not flip
                // the switch.
                if (SwingUtilities.isLeftMouseButton(e) && isEnabled() && contains(e.getPoint())) {
                    // Taking focus lets the space key work next and shows the focus ring.
                    requestFocusInWindow();
                    setOn(!isOn());
                }
            }
        });
        // paintComponent draws the ring from isFocusOwner, so each focus change needs a repaint.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
        // WHEN_FOCUSED limits space to the switch that owns focus.
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
        getActionMap().put("toggle", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isEnabled()) {
                    setOn(!isOn());
                }
            }
        });
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        boolean old = this.on;
        this.on = on;
        // Setting the current value again does nothing and fires no event.
        if (old != on) {
            repaint();
            firePropertyChange("on", Boolean.valueOf(old), Boolean.valueOf(on));
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        Insets in = getInsets();
        // The extra 2 pixels hold the focus ring drawn one pixel outside the track: with no insets
        // this gives 36 by 20.
        return new Dimension(TRACK_WIDTH + 2 + in.left + in.right, TRACK_HEIGHT + 2 + in.top + in.bottom);
    }

    @Override
    public Dimension getMinimumSize() {
        // Pinning minimum and maximum to the preferred size keeps layouts from stretching or
        // squeezing the switch.
        return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Insets in = getInsets();
            // Centres the track: a 50-pixel width with no insets gives x = (50 - 34) / 2 = 8.
            int x = in.left + (getWidth() - in.left - in.right - TRACK_WIDTH) / 2;
            int y = in.top + (getHeight() - in.top - in.bottom - TRACK_HEIGHT) / 2;
            Color track = on ? UIColorScheme.PELRABEX_SELECTION_ACCENT : OFF_COLOR;
            if (!isEnabled()) {
                // Disabled keeps the hue but lowers alpha to 110, so the switch looks faded.
                track = new Color(track.getRed(), track.getGreen(), track.getBlue(), 110);
            }
            g2.setColor(track);
            g2.fillRoundRect(x, y, TRACK_WIDTH, TRACK_HEIGHT, TRACK_HEIGHT, TRACK_HEIGHT);
            if (isFocusOwner()) {
                g2.setColor(UIColorScheme.MAIN_COLOR_DARK);
                // The ring is one pixel larger on every side, with a matching larger arc.
                g2.drawRoundRect(x - 1, y - 1, TRACK_WIDTH + 1, TRACK_HEIGHT + 1, TRACK_HEIGHT + 2, TRACK_HEIGHT + 2);
            }
            // The knob is 14 pixels with a 2-pixel margin: when on, it sits at x + 34 - 14 - 2 = x
            // + 18; when off, at x + 2.
            int knob = TRACK_HEIGHT - 4;
            int knobX = on ? x + TRACK_WIDTH - knob - 2 : x + 2;
            g2.setColor(Color.WHITE);
            g2.fillOval(knobX, y + 2, knob, knob);
            // A faint dark outline keeps the white knob visible on a light track.
            g2.setColor(new Color(0, 0, 0, 40));
            g2.drawOval(knobX, y + 2, knob, knob);
        } finally {
            g2.dispose();
        }
    }
}
