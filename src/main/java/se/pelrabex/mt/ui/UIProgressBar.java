package se.pelrabex.mt.ui;

import java.awt.Dimension;

import javax.swing.JProgressBar;

/**
 * A slim progress bar for status areas. It shows no text and no border,
 * and is only as high as it needs to be seen.
 */
public class UIProgressBar extends JProgressBar {

    private static final int HEIGHT = 6;

    public UIProgressBar() {
        super(HORIZONTAL, 0, 100);
        setStringPainted(false);
        setBorderPainted(false);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if (!isPreferredSizeSet()) {
            size.height = HEIGHT;
        }
        return size;
    }
}
