package se.pelrabex.mt.ui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

/**
 * A busy indicator: a row of vertical bars that grow and shrink one after
 * the other while the icon is running.
 */
public class UIBarsLoadIcon extends UIRunnableIcon {

    private static final int FRAME_DELAY = 70;
    private static final int FRAMES_PER_CYCLE = 12;
    private static final Color BAR_COLOR = new Color(90, 110, 130);
    private static final Color IDLE_COLOR = new Color(90, 110, 130, 110);

    private final int width;
    private final int height;
    private final int bars;

    /**
     * @param size the size of the icon
     * @param bars the number of bars
     */
    public UIBarsLoadIcon(Dimension size, int bars) {
        super(FRAME_DELAY);
        this.width = size.width;
        this.height = size.height;
        this.bars = Math.max(1, bars);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            double slot = (double) width / bars;
            double barWidth = Math.max(1, slot * 0.6);
            boolean running = isRunning();
            g2.setColor(running ? BAR_COLOR : IDLE_COLOR);
            for (int i = 0; i < bars; i++) {
                double level;
                if (running) {
                    // Each bar runs the same cycle, shifted by a third of a cycle per bar.
                    double phase = ((getFrame() + i * (FRAMES_PER_CYCLE / 3.0)) % FRAMES_PER_CYCLE)
                            / FRAMES_PER_CYCLE;
                    level = 0.35 + 0.65 * Math.abs(Math.sin(Math.PI * phase));
                } else {
                    level = 0.5;
                }
                double barHeight = Math.max(1, height * level);
                double bx = x + i * slot + (slot - barWidth) / 2;
                double by = y + (height - barHeight) / 2;
                double arc = Math.min(barWidth, 3);
                g2.fill(new RoundRectangle2D.Double(bx, by, barWidth, barHeight, arc, arc));
            }
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
