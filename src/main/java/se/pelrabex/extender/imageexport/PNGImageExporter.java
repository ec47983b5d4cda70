/*
 * Renders a model into an ARGB image sized to the extent of its visible layers plus a 10-pixel
 * margin, on a white background with antialiasing, and encodes it as PNG with ImageIO. When an
 * Activation service reports a demo license, a watermark image is tiled over the finished image
 * before encoding. The format is shown in the UI.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

public class PNGImageExporter extends AbstractImageExporter<Graphics2D>{

    private static final FileNameExtensionFilter PNG_FILTER = new FileNameExtensionFilter("PNG Image (*.png)", "png");

    @Override
    public FileNameExtensionFilter getFilter() {
        return PNG_FILTER;
    }

    @Override
    public boolean isVisibleInUI() {
        return true;
    }

    @Override
    public String getMimeType() {
        return "image/png";
    }

    @Override
    public void write(MTCompleteModel aModel, MTLanguage aLanguage, OutputStream os, Properties properties) throws IOException {
        // Unlike the EMF and EPS exporters, the size follows visibleLayers, so hiding layers can
        // shrink the image.
        Dimension dim = getModelSize(aModel, getVisibleLayers(aModel, properties));
        dim.width += 10;
        dim.height += 10;
        try{
            BufferedImage img = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = img.createGraphics();
            g2.setColor(Color.WHITE);
            // The white fill is drawn before rendering, so areas the model leaves empty come out
            // opaque white rather than transparent.
            g2.fillRect(0, 0, dim.width, dim.height);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setClip(0, 0, dim.width, dim.height);
            render(aModel, aLanguage, g2, properties);
            g2.dispose();
            Activation activation = ExtensionFramework.getService(Activation.class);
            if (activation != null && activation.isDemoLicense()) {
                drawLogo(img);
            }
            ImageIO.write(img, "png", os);
        }catch(OutOfMemoryError err){
            throw new RuntimeException("The model is to large: " + aModel.getTitle(), err);
        }
    }

    @Override
    protected ModelRenderer<Graphics2D> createRenderer(Properties properties) {
        ModelRenderer<Graphics2D> renderer = createRenderer("application/x-java-graphics", Graphics2D.class);
        // use.shadows defaults to false and is compared without regard to case. With null
        // properties the attribute is not set, and the renderer keeps its own setting.
        if(properties != null){
            renderer.setAttribute("use.shadows", "true".equalsIgnoreCase(properties.getProperty("use.shadows", "false")));
        }
        return renderer;
    }

    /**
     * Tiles the watermark from the image origin, one tile more than the integer quotient in each
     * direction. For example, a 250-wide image with a 100-wide watermark gets 3 columns, which
     * covers it fully; the clip trims tiles that run past the edge.
     */
    private static void drawLogo(BufferedImage aImage){
        BufferedImage watermark = null;
        try {
            watermark = ImageIO.read(PNGImageExporter.class.getResource("/images/watermark.png"));
        } catch (IOException ex) {
            Logger.getLogger(PNGImageExporter.class.getName()).log(Level.WARNING, null, ex);
        }
        Graphics2D g2 = aImage.createGraphics();
        g2.setClip(0, 0, aImage.getWidth(), aImage.getHeight());
        int vertical = (aImage.getHeight() / watermark.getHeight()) + 1;
        int horizontal = (aImage.getWidth() / watermark.getWidth()) + 1;
        for(int xi = 0; xi < horizontal; xi++){
            for(int yi = 0; yi < vertical; yi++){
                g2.drawImage(watermark, xi * watermark.getWidth(), yi * watermark.getHeight(), watermark.getWidth(), watermark.getHeight(), null);
            }
        }
        g2.dispose();
    }

}
