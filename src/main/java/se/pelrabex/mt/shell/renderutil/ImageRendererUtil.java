/*
 * Turns a model, or a selection of its vertices and edges, into a PNG file, an in-memory bitmap,
 * EMF bytes or SVG bytes. The renderer service supplies two renderers at construction: one draws
 * to Graphics2D for the PNG, bitmap and EMF paths, and one writes to an XML stream for SVG. Each
 * public method first pushes the current language into the renderer, and also the repository's
 * current color scheme when a repository is present, then draws. These settings, together with
 * model, layers and background color, stay on the shared renderer between calls. Selection outputs
 * are sized by getBoundingBox, which pads the elements with the fixed insets, and the graphics is
 * shifted so that box starts at the origin.
 */
package se.pelrabex.mt.shell.renderutil;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.freehep.graphicsio.emf.EMFGraphics2D;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.ui.UIGraphics2DProxy;

/** 
 * This class provides methods for generating BufferedImage and vector
 * images from the model.
 * 
 * @see java.awt.image.BufferedImage
 * @see org.freehep.graphicsio.emf.EMFGraphics2D
 */
public class ImageRendererUtil {

    /**
     * Draws to Graphics2D and is used by renderToFile and by the bitmap and EMF paths; setRenderer
     * can replace it.
     */
    private ModelRenderer<Graphics2D> g2Renderer;
    /**
     * Writes SVG through an XMLStreamWriter for renderVerticesAndEdgesToSVG.
     */
    private ModelRenderer<XMLStreamWriter> svgRenderer;
    /**
     * May be null; the render paths then skip setting a color scheme, and the renderer keeps
     * whatever scheme it already has.
     */
    private MTRepository repository;
    /**
     * Passed to the renderers on every call and used for vertex label bounds when a selection is
     * sized.
     */
    private MTLanguage language;
    /**
     * A 10 pixel margin on each side, added around selection bounds and handed to headlessRender.
     */
    private Insets insets;

    public ImageRendererUtil(RendererService rendererService, MTRepository repository, MTLanguage language) {

        this.g2Renderer = g2Renderer;
        this.repository = repository;
        this.language = language;

        insets = new Insets(10, 10, 10, 10);
        // The default flavor yields the Graphics2D renderer; the SVG renderer is looked up by MIME
        // type and target class.
        g2Renderer = rendererService.createModelRenderer(rendererService.getDefaultFlavor());
        svgRenderer = rendererService.createModelRenderer(rendererService.getFlavor("image/svg+xml", XMLStreamWriter.class));
    }

    /**
     * Takes effect on the next render call, which reapplies the language to the renderer, and on
     * the label bounds used to size a selection.
     */
    public void setLanguage(MTLanguage lang) {
        this.language = lang;
    }

    /**
     * Replaces the renderer for the PNG, bitmap and EMF paths; each later call reapplies language
     * and color scheme to it, but model, layers and background are only what renderToFile or the
     * bitmap path set.
     */
    public void setRenderer(ModelRenderer<Graphics2D> renderer) {
        g2Renderer = renderer;
    }

    /**
     * Renders the model to BufferedImage, writes the image to a file,
     * and returns its size.
     * 
     * @see se.pelrabex.extensions.renderer.ModelRenderer
     * @param model The model to render
     * @param output The output file
     * @return The size of the model
     * @throws IOException When the image cannot be written to the output file
     */
    public Dimension renderToFile(final MTCompleteModel model, final File output) throws IOException {
        // Model and layers are set before getDimension is read, so the size is taken for this
        // model.
        g2Renderer.setModel(model);
        g2Renderer.setLayers(model.getLayers());
        g2Renderer.setLanguages(Collections.singleton(language));

        if (repository != null) {
            g2Renderer.setColorScheme(repository.getCurrentColorScheme());
        }

        final Dimension modelSize = g2Renderer.getDimension();

        // ARGB lets the PNG carry transparency.
        final BufferedImage image = new BufferedImage(modelSize.width, modelSize.height, BufferedImage.TYPE_INT_ARGB);

        final Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderAll(g2);
        // Disposing only frees the graphics; the image keeps its pixels for the write below.
        g2.dispose();
        ImageIO.write(image, "png", output);

        // The returned size is the renderer's model dimension, which is also the PNG's pixel size.
        return modelSize;
    }

    /**
     * Renders selected elements to an EMF image
     * 
     * @see org.freehep.graphicsio.emf.EMFGraphics2D
     * @param vertices Selected vertices
     * @param edges Selected edges
     * @param useTransparency Not used
     * @return A byte array containing the generated image file
     */
    public byte[] renderVerticesAndEdgesToEMF(final java.util.List<MTCompleteVertex> vertices, final java.util.List<MTCompleteEdge> edges, boolean useTransparency) {
        // The selection's box, insets included, also serves as the EMF page size.
        final Rectangle bounds = getBoundingBox(vertices, edges);
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        final EMFGraphics2D vec = new EMFGraphics2D(output, new Dimension(bounds.width, bounds.height));
        // Drawing goes through the wrapper so gradients become flat averaged colors, alpha is
        // dropped and composites are ignored; export start and end are still called on the EMF
        // graphics itself.
        final Graphics2D g2 = new StripGradientGraphics2D(vec);

        vec.startExport();

        // Shifts drawing so the box's top-left corner lands on the page origin; for a box at
        // (35,30), a vertex at (50,40) is drawn at (15,10).
        g2.translate(-bounds.x, -bounds.y);

        if (repository != null) {
            g2Renderer.setColorScheme(repository.getCurrentColorScheme());
        }
        g2Renderer.setLanguages(Collections.singleton(language));

        headlessRenderAll(g2, vertices, edges);

        // Ends the export so the EMF data is complete in the buffer before the bytes are taken.
        vec.endExport();

        try {
            // Closing a byte buffer leaves its contents intact; a failure is only logged and the
            // bytes are still returned.
            output.close();
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

        return output.toByteArray();
    }

    /**
     * Renders the whole model of the first selected vertex to an SVG image
     * 
     * @see se.pelrabex.extensions.renderer.ModelRenderer
     * @param vertices Selected vertices
     * @param edges Selected edges
     * @param useTransparency Not used
     * @return A byte array containing the generated image file
     */
    public byte[] renderVerticesAndEdgesToSVG(final java.util.List<MTCompleteVertex> vertices, final java.util.List<MTCompleteEdge> edges, boolean useTransparency) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The whole model of the first vertex is rendered, not just the selection; an empty vertex
        // list makes get(0) throw IndexOutOfBoundsException.
        final MTCompleteModel model = vertices.get(0).getModel();

        // The model bounds become the SVG width and height, in pixel units.
        final Rectangle bounds = model.getBounds();
        final Length width = new Length(bounds.width, Unit.PX);
        final Length height = new Length(bounds.height, Unit.PX);

        // The stream writer is flushed and closed inside, and try-with-resources then closes the
        // writer, so all bytes reach the buffer before toByteArray.
        try (Writer w = new OutputStreamWriter(output, "UTF-8")) {
            final XMLOutputFactory factory = XMLOutputFactory.newInstance();
            final XMLStreamWriter sw = factory.createXMLStreamWriter(w);
            svgRenderer.setModel(model);
            if (repository != null) {
                svgRenderer.setColorScheme(repository.getCurrentColorScheme());
            }
            svgRenderer.setLanguages(Arrays.asList(new MTLanguage[]{language}));
            svgRenderer.setAttribute("width", width);
            svgRenderer.setAttribute("height", height);
            svgRenderer.setAttribute("useShadow", false);
            svgRenderer.render(sw);
            sw.flush();
            sw.close();
        } catch (Exception ex) {
            // Any failure, including encoding or XML stream errors, is rethrown unchecked.
            throw new RuntimeException(ex);
        }

        return output.toByteArray();
    }

    /**
     * Renders selected elements to a BufferedImage
     * 
     * @see java.awt.image.BufferedImage
     * @param vertices Selected vertices
     * @param edges Selected edges
     * @param useTransparency Determines whether the generated image
     * should have transparent background or not
     * @return An image of the selected elements.
     */
    public BufferedImage renderVerticesAndEdges(final java.util.List<MTCompleteVertex> vertices, final java.util.List<MTCompleteEdge> edges, boolean useTransparency) {
        final Rectangle bounds = getBoundingBox(vertices, edges);
        // With transparency off the image has no alpha channel, and the renderer is given a white
        // background to fill it.
        final BufferedImage result = new BufferedImage(bounds.width, bounds.height, useTransparency ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = result.createGraphics();

        g2.translate(-bounds.x, -bounds.y);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // This background color stays on the shared renderer and also applies to later PNG and EMF
        // renders.
        g2Renderer.setBackgroundColor(useTransparency ? null : Color.WHITE);

        if (repository != null) {
            g2Renderer.setColorScheme(repository.getCurrentColorScheme());
        }
        g2Renderer.setLanguages(Collections.singleton(language));

        headlessRenderAll(g2, vertices, edges);

        g2.dispose();

        return result;
    }

    /**
     * Clears the renderer's clip for the draw and then puts the old clip back, so the full model
     * is drawn whatever clip was set on the shared renderer.
     */
    private void renderAll(Graphics2D g2) {
        final Shape clip = g2Renderer.getClip();
        g2Renderer.setClip(null);
        g2Renderer.render(g2);
        g2Renderer.setClip(clip);
    }

    /**
     * Uses the same clip handling as renderAll, but draws only the given vertices and edges, with
     * the insets as margin.
     */
    private void headlessRenderAll(Graphics2D g2, java.util.List<MTCompleteVertex> vertices, java.util.List<MTCompleteEdge> edges) {
        final Shape clip = g2Renderer.getClip();
        g2Renderer.setClip(null);
        g2Renderer.headlessRender(g2, vertices, edges, insets);
        g2Renderer.setClip(clip);
    }

    private void headlessRenderAll(XMLStreamWriter target, java.util.List<MTCompleteVertex> vertices, java.util.List<MTCompleteEdge> edges) {
        final Shape clip = g2Renderer.getClip();
        svgRenderer.setClip(null);
        svgRenderer.headlessRender(target, vertices, edges, insets);
        svgRenderer.setClip(clip);
    }

    /**
     * Takes the smallest x and y over vertex bounds, vertex label bounds, edge control points and
     * edge label bounds, subtracts the insets and clamps at zero; width and height run from there
     * to getSize's far corner plus the right and bottom insets. Example: a 30x20 vertex at (50,40)
     * with a 40x10 label at (45,65) gives offsets 45 and 40, then 35 and 30; getSize returns
     * 85x75, so the box is (35,30,60,55).
     */
    private Rectangle getBoundingBox(java.util.List<MTCompleteVertex> vertices, java.util.List<MTCompleteEdge> edges) {
        if (vertices.isEmpty() && edges.isEmpty()) {
            // An empty selection gives a box at the origin with getSize's minimum of 20x20.
            return new Rectangle(new Point(0, 0), getSize(vertices, edges));
        }

        int offsetX = Integer.MAX_VALUE, offsetY = Integer.MAX_VALUE;
        for (final MTCompleteVertex v : vertices) {
            final int x = v.getBounds().x, y = v.getBounds().y;
            final int lx = v.getLabelBounds(language).x, ly = v.getLabelBounds(language).y;

            if (x < offsetX) {
                offsetX = x;
            }
            if (y < offsetY) {
                offsetY = y;
            }

            if (lx < offsetX) {
                offsetX = lx;
            }
            if (ly < offsetY) {
                offsetY = ly;
            }
        }

        for (final MTCompleteEdge e : edges) {
            // An edge without control points is skipped here, so its label does not count toward
            // the offset, although getSize still counts that label.
            if (e.getPath().getControlPoints().isEmpty()) {
                continue;
            }

            Point p = e.getPath().getControlPoints().get(0);
            if (p.getX() < offsetX) {
                offsetX = (int) p.getX();
            }
            if (p.getY() < offsetY) {
                offsetY = (int) p.getY();
            }

            p = e.getPath().getControlPoints().get(e.getPath().getControlPoints().size() - 1);
            if (p.getX() < offsetX) {
                offsetX = (int) p.getX();
            }
            if (p.getY() < offsetY) {
                offsetY = (int) p.getY();
            }

            for (final Point point : e.getPath().getControlPoints()) {
                if ((int) point.getX() < offsetX) {
                    offsetX = (int) point.getX();
                }
                if ((int) point.getY() < offsetY) {
                    offsetY = (int) point.getY();
                }
            }

            if (e.getLabelBounds().x < offsetX) {
                offsetX = e.getLabelBounds().x;
            }
            if (e.getLabelBounds().y < offsetY) {
                offsetY = e.getLabelBounds().y;
            }
        }

        offsetX -= insets.left;
        offsetY -= insets.top;

        // Clamping keeps the box from starting at a negative coordinate when an element lies
        // inside the inset of the origin; an element at x=4 gives offset 0, not -6.
        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }

        final Dimension dim = getSize(vertices, edges);

        final int width = dim.width + insets.right - offsetX;
        final int height = dim.height + insets.bottom - offsetY;

        return new Rectangle(offsetX, offsetY, width, height);
    }

    /**
     * Returns the farthest right and bottom coordinates the selection reaches, measured from the
     * origin rather than as a width; both start at 20, so the result is never below 20x20.
     */
    private Dimension getSize(java.util.List<MTCompleteVertex> vertices, java.util.List<MTCompleteEdge> edges) {
        int maxX = 20, maxY = 20;
        for (MTCompleteVertex vertex : vertices) {
            final int x = vertex.getBounds().x, y = vertex.getBounds().y, width = vertex.getBounds().width, height = vertex.getBounds().height;
            if ((x + width) > maxX) {
                maxX = x + width;
            }
            if ((y + height) > maxY) {
                maxY = y + height;
            }

            final int lx = vertex.getLabelBounds(language).x, ly = vertex.getLabelBounds(language).y,
                    lw = vertex.getLabelBounds(language).width, lh = vertex.getLabelBounds(language).height;
            if ((lx + lw) > maxX) {
                maxX = lx + lw;
            }
            if ((ly + lh) > maxY) {
                maxY = ly + lh;
            }
        }

        for (MTCompleteEdge edge : edges) {
            if (!edge.getPath().getControlPoints().isEmpty()) {
                Point p = edge.getPath().getControlPoints().get(0);

                if (p.getX() > maxX) {
                    maxX = (int) p.getX();
                }
                if (p.getY() > maxY) {
                    maxY = (int) p.getY();
                }

                p = edge.getPath().getControlPoints().get(edge.getPath().getControlPoints().size() - 1);
                if (p.getX() > maxX) {
                    maxX = (int) p.getX();
                }
                if (p.getY() > maxY) {
                    maxY = (int) p.getY();
                }

                for (final Point point : edge.getPath().getControlPoints()) {
                    if ((int) point.getX() > maxX) {
                        maxX = (int) point.getX();
                    }
                    if ((int) point.getY() > maxY) {
                        maxY = (int) point.getY();
                    }
                }
            }

            // Edge label bounds count here even when the edge has no control points.
            final int lx = edge.getLabelBounds().x, ly = edge.getLabelBounds().y,
                    lw = edge.getLabelBounds().width, lh = edge.getLabelBounds().height;
            if ((lx + lw) > maxX) {
                maxX = lx + lw;
            }
            if ((ly + lh) > maxY) {
                maxY = ly + lh;
            }
        }

        return new Dimension(maxX, maxY);
    }

    /**
     * Wraps the EMF graphics so paints are reduced to plain opaque colors and composites are
     * ignored.
     */
    private static class StripGradientGraphics2D extends UIGraphics2DProxy {

        public StripGradientGraphics2D(Graphics2D instance) {
            super(instance);
        }

        @Override
        public void setPaint(Paint paint) {
            // A multi-stop gradient becomes one color, averaged per channel with integer division;
            // red (255,0,0) and blue (0,0,255) give (127,0,127).
            if (paint instanceof MultipleGradientPaint) {
                final MultipleGradientPaint gradient = (MultipleGradientPaint) paint;
                final Color[] colors = gradient.getColors();

                int r = 0, g = 0, b = 0;
                for (final Color color : colors) {
                    r += color.getRed();
                    g += color.getGreen();
                    b += color.getBlue();
                }

                setColor(new Color(r / colors.length, g / colors.length, b / colors.length));
            } else {
                super.setPaint(paint);
            }
        }

        @Override
        public void setColor(Color aColor) {
            // Any color with nonzero alpha is made fully opaque; fully transparent colors and null
            // pass through unchanged.
            if (aColor != null && aColor.getAlpha() != 0) {
                aColor = new Color(aColor.getRed(), aColor.getGreen(), aColor.getBlue());
            }
            super.setColor(aColor);
        }

        /**
         * Composite changes are ignored, so the composite already on the wrapped graphics stays in
         * force.
         */
        @Override
        public void setComposite(Composite comp) {
        }

        /**
         * Child graphics are wrapped again, so the same stripping holds for them.
         */
        @Override
        public Graphics create() {
            return new StripGradientGraphics2D((Graphics2D) instance.create());
        }

        @Override
        public Graphics create(int x, int y, int width, int height) {
            return new StripGradientGraphics2D((Graphics2D) instance.create(x, y, width, height));
        }
    }
}
