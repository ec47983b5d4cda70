/*
 * Shows a centred, transparent, undecorated window that paints a splash image, a version line and,
 * when the progress supplier reports a value, a bar along the bottom edge. The supplier is read
 * again on every paint, so a caller updates the bar by changing what the supplier returns and then
 * calling repaint. Both repaint and show queue their work on the event dispatch thread.
 */
package galvovan.gui;

import galvovan.Application;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.function.IntSupplier;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class SplashScreen {

    private final JWindow mWindow;
    private final HiDpiIcon mImage;
    private Font font;

    /**
     * Creates a new instance of SplashScreen
     * @param progress a supplier that return -1 when progress isn't used 
     *        (indeterminate progress) or a value between 0 and 100 for 
     *        determinate progress.
     */
    public SplashScreen(IntSupplier progress) {
        // The label font of the current look and feel is read once here and used for the version
        // text.
        font = UIManager.getFont("Label.font");
        mWindow = new JWindow() {
            @Override
            public void paint(Graphics gr) {
                Graphics2D g2 = (Graphics2D) gr;
                // Clearing the clip area to a fully transparent colour before drawing keeps the
                // background see-through wherever the image does not cover it.
                g2.setBackground(new Color(0, 0, 0, 0));
                Rectangle clip = g2.getClipBounds();
                g2.clearRect(clip.x, clip.y, clip.width, clip.height);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);                    
                mImage.paintIcon(this, g2, 0, 0);
                g2.setColor(UIColorScheme.PELRABEX_WINDOW_BORDER);
                // The border follows the clip rectangle, with 1 subtracted so that its right and
                // bottom edges fall inside it.
                g2.drawRect(clip.x, clip.y, clip.width - 1, clip.height - 1);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setFont(font);
                g2.setColor(UIColorScheme.PELRABEX_TEXT_COLOR);
                String str = "Version " + Application.getVersionName();
                // The version text is drawn at fixed coordinates, 10 pixels above the bottom of
                // the 354-pixel-high window.
                Point location = new Point(15, 344);

                g2.drawString(str, location.x, location.y);
                // A value of -1 means indeterminate and draws no bar. Otherwise the bar covers
                // that share of the width inside the border, e.g. 50 on a 700-wide clip gives
                // round(0.5 * 698) = 349 pixels.
                if (progress != null && progress.getAsInt() != -1) {
                    int width = Math.round(progress.getAsInt() / 100f * (clip.width - 2));
                    g2.setColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
                    // The 4-pixel-high bar sits one pixel above the bottom border line.
                    g2.fillRect(1, clip.height - 5, width, 4);
                }
            }
        };
        mWindow.setBackground(new Color(0, 0, 0, 0));
        mImage = new HiDpiIcon(getClass().getResource("/images/new_splash.png"));
        // The size is fixed at 700 by 354 and the window is centred on the screen by hand; show
        // centres it again with setLocationRelativeTo.
        mWindow.setSize(700, 354);
        Dimension screenSize =  Toolkit.getDefaultToolkit().getScreenSize();
        int width = mWindow.getWidth(); 
        int height = mWindow.getHeight(); 
        int x = (screenSize.width - width) / 2; 
        int y = (screenSize.height - height) / 2; 
        mWindow.setBounds(x, y, width, height); 
    }

    /**
     * Visibility is queued on the event dispatch thread, so this call returns before the window
     * appears.
     */
    public void show() {
        SwingUtilities.invokeLater(() -> {
            mWindow.setLocationRelativeTo(null);
            mWindow.setVisible(true);
        });
    }
    
    /**
     * Repaints the splash screen on the event dispatch thread.
     */
    public void repaint() {
        SwingUtilities.invokeLater(() -> mWindow.repaint());        
    }

    public void hide() {
        _hide();
    }

    /**
     * Disposes the splash screen window if it is still displayable.
     */
    private void _hide() {
        if (mWindow.isDisplayable()) mWindow.dispose();
    }
}
