/*
 * Writes a model as an Enhanced Metafile through FreeHEP's EMF vector graphics, with the page
 * sized to the model extent plus a 10-unit margin. Drawing goes through a proxy that flattens
 * gradients to their average colour, makes colours opaque and ignores composites. The renderer is
 * asked not to draw shadows, and the format is not shown in the UI.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.filechooser.FileNameExtensionFilter;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.UIGraphics2DProxy;

public class EMFImageExporter extends AbstractImageExporter<Graphics2D>{

    private static final FileNameExtensionFilter EMF_FILTER = new FileNameExtensionFilter("Enhanced Metafile (*.emf)", "emf");

    public FileNameExtensionFilter getFilter() {
        return EMF_FILTER;
    }

    public boolean isVisibleInUI() {
        return false;
    }

    public String getMimeType() {
        return "image/x-emf";
    }

    @Override
    public void write(MTCompleteModel aModel, MTLanguage aLanguage, OutputStream os, Properties properties) throws IOException {
        // The size is computed over all model layers, not the visibleLayers property, so the page
        // can be larger than what is drawn.
        Dimension dim = getModelSize(aModel);
        dim.width += 10;
        dim.height += 10;
        VectorGraphics vec = new EMFGraphics2D(os, new Dimension (dim.width, dim.height));
        Graphics2D g2 = new StripGradientGraphics2D(vec);
        // startExport must come before render and endExport after it. Drawing goes through the
        // proxy g2, but the export itself is opened and closed on vec.
        vec.startExport();
        render(aModel, aLanguage, g2, properties);
        vec.endExport();
    }

    @Override
    protected ModelRenderer<Graphics2D> createRenderer(Properties properties) {
        ModelRenderer<Graphics2D> renderer = createRenderer("application/x-java-graphics", Graphics2D.class);
        // Shadows are always off here, whatever the properties say.
        renderer.setAttribute("use.shadows", false);
        return renderer;
    }


    private static class StripGradientGraphics2D extends UIGraphics2DProxy{

        public StripGradientGraphics2D(Graphics2D instance) {
            super(instance);
        }

        @Override
        public void setPaint(Paint paint) {
            // A gradient becomes the integer mean of its stop colours; for example, stops
            // (255,0,0) and (0,0,255) give (127,0,127). Plain colours pass through, and any other
            // paint throws.
            if(paint instanceof MultipleGradientPaint){
                MultipleGradientPaint gradient = (MultipleGradientPaint)paint;
                Color[] colors = gradient.getColors();
                int r = 0;
                int g = 0;
                int b = 0;
                for(Color color : colors){
                    r += color.getRed();
                    g += color.getGreen();
                    b += color.getBlue();
                }
                setColor(new Color(r / colors.length, g / colors.length, b / colors.length));
            }else if(paint instanceof Color){
                setColor((Color)paint);
            }else{
                throw new RuntimeException("Can not use paint " + paint.getClass().getCanonicalName());
            }
        }

        @Override
        public void setColor(Color aColor) {
            if(aColor != null){
                // A colour with nonzero alpha is rebuilt from its RGB values alone, which makes it
                // opaque. A fully transparent colour is passed on unchanged.
                if(aColor.getAlpha() != 0){
                    aColor = new Color(aColor.getRed(), aColor.getGreen(), aColor.getBlue());
                }
            }
            super.setColor(aColor);
        }

        /**
         * Composites are dropped, so alpha blending never reaches the EMF output.
         */
        @Override
        public void setComposite(Composite comp) {

        }

        /**
         * Child graphics are wrapped again so they keep the same colour stripping.
         */
        public Graphics create() {
            return new StripGradientGraphics2D((Graphics2D)instance.create());
        }

        public Graphics create(int x, int y, int width, int height) {
            return new StripGradientGraphics2D((Graphics2D)instance.create(x,y,width, height));
        }



    }
}
