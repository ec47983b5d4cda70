/*
 * Writes a model as PostScript by printing it through the Java Print Service: a stream print
 * service that accepts a Printable and emits PostScript writes to the caller's stream. One A4 page
 * is printed, landscape when the model is wider than it is tall. ModelPrintable draws that page
 * with its own renderer from the default flavor, scaled to 0.66 or smaller to fit. Drawing goes
 * through a proxy that flattens gradients and ignores composites, and the format is not shown in
 * the UI.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Properties;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.SimpleDoc;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.ui.UIGraphics2DProxy;

public class EPSImageExporter extends AbstractImageExporter{

    private static final FileNameExtensionFilter EPS_FILTER = new FileNameExtensionFilter("Postscript (*.eps)", "eps");

    @Override
    public FileNameExtensionFilter getFilter() {
        return EPS_FILTER;
    }

    @Override
    public boolean isVisibleInUI() {
        return false;
    }

    @Override
    public String getMimeType() {
        return "image/eps";
    }

    @Override
    public void write(MTCompleteModel model, MTLanguage aLanguage, OutputStream os, Properties properties) throws IOException {
        // The extent over all layers decides orientation: an 800x600 model gives landscape, and
        // equal sides give portrait.
        Dimension dim = getModelSize(model);
        HashPrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        pras.add(MediaSizeName.ISO_A4);
        pras.add(new JobName(model.getTitle(), null));
        if(dim.width > dim.height){
            pras.add(OrientationRequested.LANDSCAPE);
        }else{
            pras.add(OrientationRequested.PORTRAIT);
        }
        DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        String psMimeType = DocFlavor.BYTE_ARRAY.POSTSCRIPT.getMimeType();
        // Asks for factories that turn a service-formatted Printable into the PostScript MIME
        // type. The first factory found is used.
        StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(flavor, psMimeType);
        if(factories.length == 0){
            throw new IOException("No suitable factories for printing.");
        }
        /* ---- Create PrintService ---- */
        StreamPrintService sps = factories[0].getPrintService(os);
        DocPrintJob pj = sps.createPrintJob();
        ModelPrintable printable = new ModelPrintable(model);
        // The language is set directly on the private field after construction. A null language
        // makes the printable fall back to the store's current language.
        printable.language = aLanguage;
        Doc doc = new SimpleDoc(printable, flavor, null);
        try {
            pj.print(doc, pras);
        } catch (PrintException ex) {
            // PrintException is wrapped so that callers only see IOException.
            throw new IOException(ex);
        }
    }

    @Override
    protected ModelRenderer<Graphics2D> createRenderer(Properties properties) {
        ModelRenderer<Graphics2D> renderer = createRenderer("application/x-java-graphics", Graphics2D.class);
        // Shadows are always off for this renderer.
        renderer.setAttribute("use.shadows", false);
        return renderer;
    }

    private static class ModelPrintable implements Printable{

        private MTCompleteModel model;
        private MTLanguage language;

        public ModelPrintable(MTCompleteModel model) {
            this.model = model;
        }

        /**
         * Only page 0 exists. The default scale of 0.66 is kept when the model fits the imageable
         * area at that scale; otherwise the smaller of the width and height ratios is used.
         * Example: a 1000x500 model on a 450x700 area is 660 wide at 0.66, which overflows, so the
         * scale becomes min(0.45, 1.4) = 0.45.
         */
        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
            if(pageIndex > 0){
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D g2d = new StripGradientGraphics2D((Graphics2D)graphics);
            // Translating first moves the origin to the imageable corner, so the later scaling
            // works from there.
            g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            Dimension dim = AbstractImageExporter.getModelSize(model);
            double scale = 0.66;
            double pageWidth = pageFormat.getImageableWidth();
            double pageHeight = pageFormat.getImageableHeight();
            if((dim.width * scale) > pageWidth || (dim.height * scale) > pageHeight){
                double xScale = pageFormat.getImageableWidth() / dim.width;
                double yScale = pageFormat.getImageableHeight() / dim.height;
                scale = Math.min(xScale, yScale);
            }
            print(g2d, scale);
            return Printable.PAGE_EXISTS;
        }
        
        /**
         * Takes the RendererService default flavor and draws every model layer, without
         * visibleLayers or decorator filtering. It throws when no RendererService is registered.
         * Antialiasing is turned on, and the graphics is disposed after rendering.
         */
        private void print(Graphics2D g2, double scale){
            RendererService rs = (RendererService) ExtensionFramework.getService(RendererService.class.getName(), null);
            if(rs != null){
                ModelRenderer<Graphics2D> renderer = rs.createModelRenderer(rs.getDefaultFlavor());
                MTRepository currentRepository = ExtensionFramework.getStore().getCurrentRepository();
                MTLanguage lang = language != null ? language : ExtensionFramework.getStore().getCurrentLanguage();
                renderer.setModel(model);
                renderer.setLayers(model.getLayers());
                renderer.setLanguages(Collections.singleton(lang));
                renderer.setColorScheme(currentRepository.getCurrentColorScheme());
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.scale(scale, scale);
                renderer.render(g2);    
                g2.dispose();
            }else{
                throw new RuntimeException("No renderer installed");
            }
        }
        
    }

    private static class StripGradientGraphics2D extends UIGraphics2DProxy{

        public StripGradientGraphics2D(Graphics2D instance) {
            super(instance);
        }

        @Override
        public void setPaint(Paint paint) {
            // A gradient becomes the integer mean of its stop colours. Unlike the EMF proxy, any
            // other paint is passed through unchanged.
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
            }else{
                super.setPaint(paint);
            }
        }

        @Override
        public void setColor(Color aColor) {
            if(aColor != null){
                // A colour with nonzero alpha is rebuilt from its RGB values alone and becomes
                // opaque.
                if(aColor.getAlpha() != 0){
                    aColor = new Color(aColor.getRed(), aColor.getGreen(), aColor.getBlue());
                }
            }
            super.setColor(aColor);
        }

        /**
         * Composites are ignored, so no blending mode reaches the PostScript output.
         */
        @Override
        public void setComposite(Composite comp) {

        }

        /**
         * Child graphics are wrapped again so they keep gradient flattening and opaque colours.
         */
        public Graphics create() {
            return new StripGradientGraphics2D((Graphics2D)instance.create());
        }

        public Graphics create(int x, int y, int width, int height) {
            return new StripGradientGraphics2D((Graphics2D)instance.create(x,y,width, height));
        }



    }
}
