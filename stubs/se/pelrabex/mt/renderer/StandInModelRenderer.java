/*
 * Stands in for the model renderer of the 2c8 Modeling Tool maker's renderer,
 * for running the program on this machine. It draws a model plainly: the
 * symbols in z-order with their labels, then the relations as lines with arrow
 * heads and titles, then the decorators' drawables. To SVG it writes a whole
 * document, <svg> root included.
 */
package se.pelrabex.mt.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

final class StandInModelRenderer<G> extends StandInRendererService.Renderer<G>
        implements ModelRenderer<G> {

    private static final int MARGIN = 10;
    private static final BasicStroke EDGE_STROKE = new BasicStroke(1.5f);
    private static final Color EDGE_COLOR = new Color(64, 64, 64);

    private MTCompleteModel model;
    /** The layers drawn, or null for all. */
    private List<MTCompleteLayer> layers;
    private List<MTLanguage> languages = List.of();
    private MTColorScheme scheme;
    private List<ModelDecorator> decorators = List.of();
    private Color background;
    private Shape clip;

    StandInModelRenderer(StandInRendererService.Flavor<G> flavor) {
        super(flavor);
    }

    @Override
    public void setModel(MTCompleteModel model) {
        this.model = model;
    }

    @Override
    public void setLayers(Collection<MTCompleteLayer> layers) {
        this.layers = layers == null ? null : new ArrayList<>(layers);
    }

    @Override
    public void setLanguages(Collection<MTLanguage> languages) {
        this.languages = languages == null ? List.of() : new ArrayList<>(languages);
    }

    @Override
    public void setColorScheme(MTColorScheme colorScheme) {
        this.scheme = colorScheme;
    }

    @Override
    public void setDecorators(Collection<ModelDecorator> decorators) {
        this.decorators = decorators == null ? List.of() : new ArrayList<>(decorators);
    }

    @Override
    public void setBackgroundColor(Color color) {
        this.background = color;
    }

    @Override
    public void setClip(Shape clip) {
        this.clip = clip;
    }

    @Override
    public Shape getClip() {
        return clip;
    }

    /** The right and bottom edge of what is drawn, plus a margin of 10. */
    @Override
    public Dimension getDimension() {
        Rectangle2D box = extent(vertices(), edges());
        return box == null ? new Dimension(MARGIN, MARGIN)
                : new Dimension((int) Math.ceil(Math.max(0, box.getMaxX())) + MARGIN,
                        (int) Math.ceil(Math.max(0, box.getMaxY())) + MARGIN);
    }

    @Override
    public void render(G target) {
        Dimension size = getDimension();
        Canvas c = flavor.open(target, getAttribute("width"), getAttribute("height"), size);
        try {
            c.transform(null, clip);
            if (background != null) {
                c.fill(new Rectangle(size), background);
            }
            paint(c, vertices(), edges());
        } finally {
            c.close();
        }
    }

    @Override
    public void headlessRender(G target, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges,
            Insets insets) {
        List<MTCompleteVertex> vs = sorted(vertices == null ? List.of() : vertices);
        List<MTCompleteEdge> es = new ArrayList<>(edges == null ? List.of() : edges);
        es.removeIf(e -> !e.isVisible());
        Insets in = insets != null ? insets : new Insets(0, 0, 0, 0);
        Rectangle2D box = extent(vs, es);
        Rectangle area = box == null ? new Rectangle() : box.getBounds();
        area.setBounds(area.x - in.left, area.y - in.top, area.width + in.left + in.right,
                area.height + in.top + in.bottom);
        Canvas c = flavor.open(target, null, null, new Dimension(area.x + area.width, area.y + area.height));
        try {
            c.transform(null, clip);
            if (background != null) {
                c.fill(area, background);
            }
            paint(c, vs, es);
        } finally {
            c.close();
        }
    }

    @Override
    public StandInModelRenderer<G> clone() {
        StandInModelRenderer<G> c = (StandInModelRenderer<G>) copy();
        c.setLayers(layers);
        c.setLanguages(languages);
        c.setDecorators(decorators);
        return c;
    }

    private MTLanguage language() {
        return languages.isEmpty() ? null : languages.get(0);
    }

    /** The model's symbols on the layers drawn, in z-order. */
    private List<MTCompleteVertex> vertices() {
        List<MTCompleteVertex> result = new ArrayList<>(model == null ? List.of() : model.getVertices());
        result.removeIf(v -> !shown(v));
        return sorted(result);
    }

    private boolean shown(MTCompleteVertex v) {
        return v == null || layers == null || layers.contains(v.getLayer());
    }

    /** The model's visible relations whose ends are drawn. */
    private List<MTCompleteEdge> edges() {
        List<MTCompleteEdge> result = new ArrayList<>(model == null ? List.of() : model.getEdges());
        result.removeIf(e -> !e.isVisible() || !shown(e.getFrom()) || !shown(e.getTo()));
        return result;
    }

    private static List<MTCompleteVertex> sorted(Collection<MTCompleteVertex> vertices) {
        List<MTCompleteVertex> result = new ArrayList<>(vertices);
        result.sort(Comparator.comparingInt(MTCompleteVertex::getZOrder));
        return result;
    }

    /** The joint bounds of the symbols, their labels, the relations and their titles, or null. */
    private Rectangle2D extent(List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
        MTLanguage language = language();
        List<Rectangle> all = new ArrayList<>();
        for (MTCompleteVertex v : vertices) {
            all.add(v.getBounds());
            all.add(v.isLabelVisible() ? labelBounds(v, language) : null);
        }
        for (MTCompleteEdge e : edges) {
            all.add(e.getPath() == null ? null : e.getPath().getPathBounds());
            all.add(title(e, language).isEmpty() ? null : labelBounds(e, language));
        }
        Rectangle2D box = null;
        for (Rectangle r : all) {
            box = r == null ? box : box == null ? new Rectangle(r) : box.createUnion(r);
        }
        return box;
    }

    private void paint(Canvas c, List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {
        MTLanguage language = language();
        for (MTCompleteVertex v : vertices) {
            paintVertex(c, v, language);
        }
        for (MTCompleteEdge e : edges) {
            paintEdge(c, e, language);
        }
        for (ModelDecorator decorator : decorators) {
            for (MTCompleteVertex v : vertices) {
                Drawable d = decorator.getDrawable(v);
                if (d != null && v.getBounds() != null) {
                    c.drawable(d, v.getBounds(), language, null, null, null, null);
                }
            }
            for (MTCompleteEdge e : edges) {
                Drawable d = decorator.getDrawable(e);
                if (d != null && e.getPath() != null && e.getPath().getPathBounds() != null) {
                    c.drawable(d, e.getPath().getPathBounds(), language, null, null, null, null);
                }
            }
        }
    }

    /**
     * Draws the symbol with the vertex's colour transformer, border colour and
     * stroke, else the colour scheme's for its variant; then its label.
     */
    private void paintVertex(Canvas c, MTCompleteVertex v, MTLanguage language) {
        if (v.getBounds() != null && v.getDrawable() != null) {
            MTColorTransformer t = v.getColorTransformer();
            Paint borderPaint = v.getBorderColor();
            Stroke borderStroke = v.getBorderStroke();
            if (scheme != null && v.getVariant() != null) {
                t = t != null ? t : scheme.getTransformer(v.getVariant());
                borderPaint = borderPaint != null ? borderPaint : scheme.getBorderColor(v.getVariant());
                borderStroke = borderStroke != null ? borderStroke : scheme.getBorderStroke(v.getVariant());
            }
            c.drawable(v.getDrawable(), v.getBounds(), language, t, borderPaint, borderStroke, null);
        }
        if (v.isLabelVisible() && v.getSymbol() != null) {
            String title = language != null ? v.getSymbol().getTitle(language) : v.getSymbol().getTitle();
            Color color = v.getLabelColor();
            c.text(title, v.getLabelFont(), color != null ? color : Color.BLACK, labelBounds(v, language));
        }
    }

    /** Draws the line in the relation's stroke, else the colour scheme's, else 1.5 dark grey; its arrow head and title. */
    private void paintEdge(Canvas c, MTCompleteEdge e, MTLanguage language) {
        Shape line = e.getPath() == null ? null : e.getPath().createShape();
        if (line == null) {
            return;
        }
        BasicStroke stroke = e.getStroke();
        Color color = e.getStrokeColor();
        if (scheme != null && e.getType() != null) {
            stroke = stroke != null ? stroke : scheme.getStroke(e.getType());
            color = color != null ? color : scheme.getStrokeColor(e.getType());
        }
        stroke = stroke != null ? stroke : EDGE_STROKE;
        color = color != null ? color : EDGE_COLOR;
        c.draw(line, color, stroke);
        Shape head = e.isHideArrow() ? null : arrowHead(e.getPath().getControlPoints(), stroke.getLineWidth());
        if (head != null) {
            c.fill(head, color);
        }
        Color labelColor = e.getLabelColor();
        c.text(title(e, language), e.getLabelFont(), labelColor != null ? labelColor : Color.BLACK,
                labelBounds(e, language));
    }

    /** A filled triangle with its tip on the last point, pointing along the last segment. */
    private static Shape arrowHead(List<Point> points, float lineWidth) {
        Point tip = points == null || points.isEmpty() ? null : points.get(points.size() - 1);
        Point from = null;
        for (int i = points == null ? -1 : points.size() - 2; i >= 0 && from == null; i--) {
            from = points.get(i).equals(tip) ? null : points.get(i);
        }
        if (from == null) {
            return null;
        }
        double angle = Math.atan2(tip.y - from.y, tip.x - from.x);
        double length = 8 + 2 * lineWidth, half = length * 0.4, cos = Math.cos(angle), sin = Math.sin(angle);
        Path2D.Double head = new Path2D.Double();
        head.moveTo(tip.x, tip.y);
        head.lineTo(tip.x - length * cos + half * sin, tip.y - length * sin - half * cos);
        head.lineTo(tip.x - length * cos - half * sin, tip.y - length * sin + half * cos);
        head.closePath();
        return head;
    }

    private static Rectangle labelBounds(MTCompleteVertex v, MTLanguage language) {
        Rectangle bounds = language != null ? v.getLabelBounds(language) : v.getLabelBounds();
        return bounds != null ? bounds : v.getBounds();
    }

    private static Rectangle labelBounds(MTCompleteEdge e, MTLanguage language) {
        Rectangle bounds = language != null ? e.getLabelBounds(language) : e.getLabelBounds();
        return bounds != null || e.getPath() == null ? bounds : e.getPath().getPathBounds();
    }

    private static String title(MTCompleteEdge e, MTLanguage language) {
        String title = language != null ? e.getTitle(language) : e.getTitle();
        return title == null ? "" : title.trim();
    }
}
