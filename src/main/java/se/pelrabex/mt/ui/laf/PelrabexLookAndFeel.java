package se.pelrabex.mt.ui.laf;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;
import java.util.List;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;

import se.pelrabex.mt.ui.laf.rootpane.PelrabexRootPaneUI;

/**
 * The look and feel of the modeling tool: Metal with the Pelrabex root pane
 * and disabled icons for {@link HiDpiIcon}s.
 */
public class PelrabexLookAndFeel extends MetalLookAndFeel {

    @Override
    public String getName() {
        return "Pelrabex";
    }

    @Override
    public String getID() {
        return "Pelrabex";
    }

    @Override
    public String getDescription() {
        return "The Pelrabex look and feel";
    }

    @Override
    protected void initClassDefaults(UIDefaults table) {
        super.initClassDefaults(table);
        String rootPaneUI = PelrabexRootPaneUI.class.getName();
        table.put("RootPaneUI", rootPaneUI);
        // The class itself, so that it is found whatever the context class loader
        table.put(rootPaneUI, PelrabexRootPaneUI.class);
    }

    @Override
    public Icon getDisabledIcon(JComponent component, Icon icon) {
        if (icon instanceof HiDpiIcon) {
            return createDisabledIcon(icon);
        }
        return super.getDisabledIcon(component, icon);
    }

    /**
     * Creates a grayed out version of an icon, keeping the resolution of a
     * {@link HiDpiIcon}'s image.
     *
     * @param icon the icon
     * @return the disabled icon, or null if {@code icon} is null
     */
    public static Icon createDisabledIcon(Icon icon) {
        if (icon == null) {
            return null;
        }
        int w = Math.max(1, icon.getIconWidth());
        int h = Math.max(1, icon.getIconHeight());
        Image source = icon instanceof HiDpiIcon ? ((HiDpiIcon) icon).getImage() : null;
        if (source == null) {
            BufferedImage painted = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = painted.createGraphics();
            icon.paintIcon(new JLabel(), g, 0, 0);
            g.dispose();
            return new HiDpiIcon(gray(painted, w, h));
        }
        if (source instanceof MultiResolutionImage) {
            List<Image> variants = ((MultiResolutionImage) source).getResolutionVariants();
            source = variants.get(variants.size() - 1);
        }
        int sw = source.getWidth(null);
        int sh = source.getHeight(null);
        if (sw <= w || sh <= h) {
            return new HiDpiIcon(gray(source, w, h));
        }
        return new HiDpiIcon(new Image[]{gray(source, w, h), gray(source, sw, sh)});
    }

    /**
     * Draws the image at the given size and grays it out.
     */
    private static BufferedImage gray(Image image, int w, int h) {
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        GrayFilter filter = new GrayFilter(true, 50);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                result.setRGB(x, y, filter.filterRGB(x, y, result.getRGB(x, y)));
            }
        }
        return result;
    }
}
