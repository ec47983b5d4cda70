package se.pelrabex.mt.ui.colors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button showing a colour swatch next to its text. Clicking it opens a
 * colour chooser; a chosen colour becomes the button's colour and fires the
 * bound property {@code "color"}.
 */
public class UIColorPickerButton extends JButton {

    private static final int SWATCH_WIDTH = 24;
    private static final int SWATCH_HEIGHT = 14;

    private Color color = Color.BLACK;

    public UIColorPickerButton() {
        setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    if (color != null) {
                        g2.setColor(color);
                        g2.fillRect(x, y, SWATCH_WIDTH, SWATCH_HEIGHT);
                    }
                    g2.setColor(c.isEnabled() ? Color.DARK_GRAY : Color.LIGHT_GRAY);
                    g2.drawRect(x, y, SWATCH_WIDTH - 1, SWATCH_HEIGHT - 1);
                } finally {
                    g2.dispose();
                }
            }

            @Override
            public int getIconWidth() {
                return SWATCH_WIDTH;
            }

            @Override
            public int getIconHeight() {
                return SWATCH_HEIGHT;
            }
        });
        addActionListener(e -> {
            String title = getText();
            Color chosen = UIColorChooser.showDialog(this, title == null || title.isEmpty() ? null : title, color);
            if (chosen != null) {
                setColor(chosen);
            }
        });
    }

    /**
     * @return the colour shown by the button
     */
    public Color getColor() {
        return color;
    }

    /**
     * Sets the colour shown by the button; fires {@code "color"} if it
     * changes.
     */
    public void setColor(Color c) {
        Color old = this.color;
        this.color = c;
        repaint();
        firePropertyChange("color", old, c);
    }
}
