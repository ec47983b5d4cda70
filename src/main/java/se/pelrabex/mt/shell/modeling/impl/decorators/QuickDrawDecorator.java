/*
 * Shows, around the vertex under the pointer, up to four bars (one per direction) of one-click
 * actions. Each bar either adds a new connected symbol or starts placing a relation. A keyboard
 * shortcut can also cycle through one bar's actions and fire the chosen one after a second.
 * mouseMoved drives a three-state machine, and moving onto a new vertex calls setVertex. setVertex
 * rebuilds hoverBars from the highest-priority look-and-feel's method support, filtered by the
 * modeling rules, and then recomputes hoverBounds. paint, mousePressed and getCursor only forward
 * to the bars while isActive() holds. The bars and actions read the shared vertex and hoverBounds
 * fields, so setVertex assigns vertex before it builds any bar.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import se.pelrabex.extender.UnknownEdgeType;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.type.rule.PreferredOutput;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.shell.modeling.impl.LayoutHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Lifecycle: the setters inject look-and-feels, rules and the icon factory; setVertex reads all
 * three, and OutputAction uses the icon factory to make its icons.
 */
public class QuickDrawDecorator implements ViewDecorator {

    public static final UUID ID = UUID.fromString("884a0291-b645-4e0d-ad99-25c3a0c6a374");

    /**
     * Side length in pixels of each action cell in a bar and of the icons created for the actions.
     */
    private static final int ICON_SIZE = 32;

    /**
     * Gap between the vertex and a bar, and the margin added on every side of hoverBounds; also
     * the gap kept below the action decorator's hover area.
     */
    private static final int SPACE_FROM_SYMBOL = 5;

    private static final int SPACE_BETWEEN_ICONS = 5;

    /**
     * A bar is kept only if its outer edge lies more than this many pixels inside the matching
     * edge of the current view rectangle.
     */
    private static final int THRESHOLD_OFFSET = 50;

    /**
     * Inner margin on each side of a bar around its icons, 6 pixels in total per side.
     */
    private static final int PADDING = 3 + 3;

    private DefaultModelingController controller;

    private DefaultModelingView view;

    private DrawableIconFactory iconFactory;

    private List<ModelingRules> modelingRules;

    private List<ModelingLookAndFeel> lafs;

    /**
     * Union of the vertex bounds and every bar's current bounds, grown by SPACE_FROM_SYMBOL. While
     * ACTIVE, leaving this area returns the decorator to INACTIVE. It is recomputed in setVertex
     * and whenever a bar expands or collapses.
     */
    private Rectangle hoverBounds;

    /**
     * Vertex whose bars are currently built; assigned only in setVertex.
     */
    private MTCompleteVertex vertex;

    /**
     * Vertex bounds captured in setVertex; in HIDDEN state the decorator waits until the pointer
     * leaves this rectangle.
     */
    private Rectangle vertexBounds;

    /**
     * At most one bar per direction; directions whose bar would have no actions, or would sit too
     * near the view edge, have no entry.
     */
    private Map<MethodSupport.Direction, QuickDrawBar> hoverBars = new EnumMap<>(MethodSupport.Direction.class);

    /**
     * Optional; when it is active, the bottom bar is placed below its hover area instead of
     * directly below the vertex.
     */
    private ActionDecorator actionDecorator;

    /**
     * Pairs a symbol type with a direction using value equality; bars read back only the
     * direction, to place themselves.
     */
    private class Key {

        private SymbolType type;

        private MethodSupport.Direction direction;

        public Key(SymbolType type, MethodSupport.Direction direction) {
            this.type = type;
            this.direction = direction;
        }

        public SymbolType getType() {
            return type;
        }

        public MethodSupport.Direction getDirection() {
            return direction;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Key other = (Key) obj;
            // Types match when they are the same reference or are non-null and equal, so null
            // matches only null.
            if (this.type != other.type && (this.type == null || !this.type.equals(other.type))) {
                return false;
            }
            if (this.direction != other.direction) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines both fields with multiplier 97, consistent with equals: equal keys give
            // equal hashes.
            int hash = 5;
            hash = 97 * hash + (this.type != null ? this.type.hashCode() : 0);
            hash = 97 * hash + (this.direction != null ? this.direction.hashCode() : 0);
            return hash;
        }

    }

    /**
     * INACTIVE means no vertex is hovered, ACTIVE means bars are shown for the vertex, and HIDDEN
     * means bars are suppressed after stopHover until the pointer leaves vertexBounds.
     */
    private static enum State {

        INACTIVE,
        ACTIVE,
        HIDDEN;

    }

    private State state = State.INACTIVE;

    public QuickDrawDecorator(DefaultModelingController controller, DefaultModelingView view) {
        this.controller = controller;
        this.view = view;
    }

    public void setActionDecorator(ActionDecorator actionDecorator) {
        this.actionDecorator = actionDecorator;
    }

    public Rectangle getHoverBounds() {
        return hoverBounds;
    }

    @Override
    public UUID getUUID() {
        return ID;
    }

    @Override
    public String getName() {
        // Display name comes from the language bundle under a fixed key.
        return Babel.getInstance().getLanguageBundle().getString("QuickDrawDecorator.name");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/flash.png"));
    }

    @Override
    public void setLookAndFeels(List<ModelingLookAndFeel> lafs) {
        this.lafs = lafs;
    }

    @Override
    public void setIconFactory(DrawableIconFactory iconFactory) {
        this.iconFactory = iconFactory;
    }

    @Override
    public void setModelingRules(List<ModelingRules> modelingRules) {
        this.modelingRules = modelingRules;
    }

    @Override
    public void paint(Graphics2D g) {
        // Bars change the composite, colour and stroke, so they paint on a copy and the caller's
        // context keeps its settings.
        g = (Graphics2D) g.create();

        if (isActive()) {
            for (QuickDrawBar bar: hoverBars.values()) {
                bar.paint(g);
            }
        }
    }

    @Override
    public boolean isActive() {
        // A running shortcut countdown keeps the decorator active even when state is not ACTIVE or
        // quick draw is disabled, so the preview icon keeps painting.
        if (isAnyShortcutActive()) {
            return true;
        }

        return state == State.ACTIVE && controller.isQuickDrawEnabled();
    }

    @Override
    public boolean isHovering(MTCompleteVertex vertex) {
        return isActive() && this.vertex == vertex;
    }

    @Override
    public void stopHover() {
        // Only ACTIVE becomes HIDDEN; INACTIVE and HIDDEN stay as they are, and the view repaints
        // in every case.
        if (state == State.ACTIVE) {
            state = State.HIDDEN;
        }
        view.repaint();
    }

    @Override
    public boolean mousePressed(Point p) {
        // The first bar that claims the press consumes it; later bars are not asked.
        if (isActive()) {
            for (QuickDrawBar bar: hoverBars.values()) {
                if (bar.mousePressed(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void mouseReleased(Point p) {
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Shortcuts apply only when exactly one vertex is selected, because triggerShortcut takes
        // that vertex. Returns true only when the key matched one of the four quick draw
        // shortcuts.
        if (controller.getSelectionModel().getCurrentSelection().isSingleVertexSelection()) {
            KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);

            if (KeyboardShortcut.QUICKDRAW_DOWN.isShortCut(ks)) {
                triggerShortcut(MethodSupport.Direction.BOTTOM);
                return true;
            } else if (KeyboardShortcut.QUICKDRAW_LEFT.isShortCut(ks)) {
                triggerShortcut(MethodSupport.Direction.LEFT);
                return true;
            } else if (KeyboardShortcut.QUICKDRAW_RIGHT.isShortCut(ks)) {
                triggerShortcut(MethodSupport.Direction.RIGHT);
                return true;
            } else if (KeyboardShortcut.QUICKDRAW_UP.isShortCut(ks)) {
                triggerShortcut(MethodSupport.Direction.TOP);
                return true;
            }
        }

        return false;
    }

    @Override
    public void mouseMoved(Point p) {
        // State changes only while the model is editable; bars still receive pointer moves below
        // when a shortcut keeps the decorator active.
        if (controller.isEditable()) {
            MTCompleteVertex v = findVertex(p);
            switch (state) {
                case INACTIVE:
                    // Enter ACTIVE as soon as the pointer is over a vertex that can take an edge,
                    // as decided by findVertex.
                    if (v != null) {
                        setVertex(v);
                        setState(State.ACTIVE);
                    }
                    break;

                case ACTIVE:
                    // Switch vertices only when a different vertex is found while the pointer is
                    // still inside the current vertex's bounds, for example a vertex nested inside
                    // it. Otherwise the decorator goes INACTIVE once the pointer leaves
                    // hoverBounds. The next move then picks up whichever vertex lies under the
                    // pointer.
                    if (v != null && v != vertex && vertex.getBounds().contains(p)) {
                        setVertex(v);
                        setState(State.ACTIVE);
                    } else {
                        if (!hoverBounds.contains(p)) {
                            setState(State.INACTIVE);
                        }
                    }
                    break;

                case HIDDEN:
                    // HIDDEN lasts until the pointer leaves the vertex, so bars do not reappear
                    // right after an action has fired.
                    if (!vertexBounds.contains(p)) {
                        setState(State.INACTIVE);
                    }
                    break;
            }
        }

        // Forward the move after any state change, so bars only track the pointer when the
        // decorator is active.
        if (isActive()) {
            for (QuickDrawBar bar: hoverBars.values()) {
                bar.mouseMoved(p);
            }
        }
        view.repaint();
    }

    @Override
    public Cursor getCursor(Point p) {
        // The first non-null cursor wins; null means this decorator has no cursor to offer.
        if (isActive()) {
            for (QuickDrawBar bar: hoverBars.values()) {
                Cursor c = bar.getCursor(p);
                if (c != null) {
                    return c;
                }
            }
        }

        return null;
    }

    /**
     * Rebuilds every bar for the given vertex. For each direction it collects output actions and
     * an optional relation action, builds a bar, and keeps the bar only if it lies far enough from
     * the view edge. Finally it recomputes hoverBounds.
     */
    private void setVertex(MTCompleteVertex vertex) {
        this.vertex = vertex;
        vertexBounds = vertex.getBounds();
        hoverBars.clear();

        for (MethodSupport.Direction dir: MethodSupport.Direction.values()) {
            List<Action> actions = new ArrayList<>();
            // findPrio picks one MethodSupport among the look-and-feels for the vertex's model
            // type. If there is none, the lambda never runs and the direction gets no output
            // actions.
            ModelingLookAndFeel.<MethodSupport>findPrio(lafs, vertex.getModel().getType(),
                    laf -> laf.getMethodSupport(vertex.getModel())).ifPresent(support -> {
                for (PreferredOutput o: support.getPreferredOutputs(vertex, dir)) {
                    boolean ok = true;
                    // check rules
                    for (ModelingRules r: modelingRules) {
                        if (!r.acceptSymbol(vertex.getModel().getType(), o.getTargetSymbolType()).isOk()) {
                            ok = false;
                        }

                        if (!r.acceptRelation(vertex.getModel().getType(), o.getEdgeType()).isOk()) {
                            ok = false;
                        }
                    }
                    
                    // Outputs whose edge type is UnknownEdgeType are dropped even when every rule
                    // accepts them.
                    if(o.getEdgeType() instanceof UnknownEdgeType) ok = false;

                    if (ok) {
                        // One action per variant of the target symbol type; a type with three
                        // variants yields three icons in the bar.
                        for (SymbolVariant variant: o.getTargetSymbolType().getVariants()) {
                            actions.add(new OutputAction(vertex, dir, o, variant, support.getDistanceToNewSymbol()));
                        }
                    }
                }
            });

            String type = vertex.getType().getID();
            // TEXT and NOTE vertices get no relation action. Models without edge types get none
            // either, which RelationAction.createIcon depends on, since it falls back to the first
            // edge type.
            boolean showRelation = !"TEXT".equals(type) && !"NOTE".equals(type);
            if (showRelation
                    && !controller.getModel().getEdgeTypes().isEmpty()) {
                actions.add(new RelationAction(vertex, dir));
            }

            // A direction with no actions gets no bar at all.
            if (!actions.isEmpty()) {
                QuickDrawBar bar = new QuickDrawBar(vertex.getType(), dir, actions);
                Rectangle bounds = view.getCurrentViewRect();

                boolean insideBounds = true;
                switch (dir) {
                    case TOP:
                        // Example: with the view rectangle starting at y=0, a TOP bar at y=40 is
                        // dropped because 40-50 is not greater than 0.
                        insideBounds = bar.bounds.y - THRESHOLD_OFFSET > bounds.y;
                        break;
                    case RIGHT:
                        insideBounds = bar.bounds.x + bar.bounds.width + THRESHOLD_OFFSET < bounds.x + bounds.width;
                        break;
                    case BOTTOM:
                        insideBounds = bar.bounds.y + bar.bounds.height + THRESHOLD_OFFSET < bounds.y + bounds.height;
                        break;
                    case LEFT:
                        insideBounds = bar.bounds.x - THRESHOLD_OFFSET > bounds.x;
                        break;
                }

                if (insideBounds) {
                    hoverBars.put(dir, bar);
                }
            }
        }
        // Computed after the map is filled, so the hover area includes every bar; new bars start
        // collapsed, so only their arrow rectangles count.
        hoverBounds = calculateHoverBounds(vertex);
    }

    private void setState(State state) {
        this.state = state;
        view.repaint();
    }

    /**
     * Returns the vertex at p, or null when there is none or when the model says no edge can be
     * placed from it.
     */
    private MTCompleteVertex findVertex(Point p) {
        MTCompleteVertex v = controller.getModel().getVertex(p, false, new ArrayList<>());
        if (v != null && !controller.getModel().canPlaceEdge(v)) {
            v = null;
        }

        return v;
    }

    /**
     * True while any bar has a shortcut countdown running.
     */
    private boolean isAnyShortcutActive() {
        for (QuickDrawBar bar: hoverBars.values()) {
            if (bar.isShortcutActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: a vertex at 100,100 sized 80x40 with no bars gives 95,95 sized 90x50, since 5
     * pixels are added on each side.
     */
    private Rectangle calculateHoverBounds(MTCompleteVertex vertex) {
        Rectangle totalBounds = vertex.getBounds();

        for (QuickDrawBar bar: hoverBars.values()) {
            totalBounds.add(bar.getBounds());
        }
        totalBounds.x -= SPACE_FROM_SYMBOL;
        totalBounds.y -= SPACE_FROM_SYMBOL;
        totalBounds.width += 2 * SPACE_FROM_SYMBOL;
        totalBounds.height += 2 * SPACE_FROM_SYMBOL;

        return totalBounds;
    }

    private void triggerShortcut(MethodSupport.Direction direction) {
        // keyPressed only calls this with a single-vertex selection, so the first selected vertex
        // is the only one; the bars are rebuilt if it differs from the hovered vertex.
        MTCompleteVertex v = controller.getSelectionModel().getCurrentSelection().getVertices().iterator().next();
        if (v != vertex) {
            setVertex(v);
        }

        // Starts or advances the chosen direction's countdown and cancels every other bar's, so at
        // most one countdown runs at a time. If the chosen direction has no bar, the others are
        // still cancelled.
        for (MethodSupport.Direction d: MethodSupport.Direction.values()) {
            QuickDrawBar bar = hoverBars.get(d);
            if (d == direction && bar != null) {
                bar.triggerShortcut();
            } else if (d != direction && bar != null) {
                bar.cancelShortcut();
            }
        }
    }

    /**
     * Relation action for one direction. Its icon shows the FLOW edge type when present, and
     * running it hands the decorator's current vertex and the direction to placeRelation.
     */
    private class RelationAction extends AbstractAction {

        private final MTCompleteVertex source;

        private final MethodSupport.Direction direction;

        public RelationAction(MTCompleteVertex source, MethodSupport.Direction direction) {
            this.source = source;
            this.direction = direction;

            putValue(Action.NAME, "");
            putValue(Action.SMALL_ICON, createIcon(new Dimension(ICON_SIZE, ICON_SIZE)));
            putValue(Action.LARGE_ICON_KEY, createIcon(new Dimension(ICON_SIZE, ICON_SIZE)));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Bars are hidden before the controller starts placing the relation, so they do not
            // stay drawn over it.
            stopHover();
            controller.placeRelation(vertex, direction);
        }

        private Icon createIcon(Dimension dim) {
            EdgeType type = null;
            for (EdgeType t: controller.getModel().getEdgeTypes()) {
                if ("FLOW".equals(t.getID())) {
                    type = t;
                    break;
                }
            }

            // Fallback to the first edge type; setVertex only creates this action when the edge
            // type list is non-empty.
            if (type == null) {
                type = controller.getModel().getEdgeTypes().get(0);
            }

            return controller.getDrawableIconFactory().createDrawableIcon(type, dim);
        }

    }

    /**
     * Adds a new symbol of one variant next to the source vertex, connected by the output's edge
     * type and entering from the side facing the source.
     */
    private class OutputAction extends AbstractAction {

        /**
         * The OFFSET_ constants are the gap left beyond the furthest colliding shape when
         * avoidExistingOutputs slides the new symbol sideways; RIGHT uses 30, the others 20.
         */
        private static final int OFFSET_UP = 20;

        private static final int OFFSET_DOWN = 20;

        private static final int OFFSET_LEFT = 20;

        private static final int OFFSET_RIGHT = 30;

        private final MTCompleteVertex source;

        private final MethodSupport.Direction direction;

        private final PreferredOutput output;

        private final SymbolVariant variant;

        /**
         * Per-side gap between the source vertex and the new symbol, taken from the method
         * support.
         */
        private final Insets distance;

        public OutputAction(MTCompleteVertex source, MethodSupport.Direction direction, PreferredOutput output, SymbolVariant variant, Insets distance) {
            this.source = source;
            this.direction = direction;
            this.output = output;
            this.variant = variant;
            this.distance = distance;

            putValue(Action.NAME, "");
            putValue(Action.SMALL_ICON, createSymbolIcon(variant, new Dimension(ICON_SIZE, ICON_SIZE)));
            putValue(Action.LARGE_ICON_KEY, createSymbolIcon(variant, new Dimension(ICON_SIZE, ICON_SIZE)));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            stopHover();
            // Uses the output's own bounds when it supplies them, else computes a position beside
            // the vertex; the angles give the edge's exit and entry sides.
            controller.addOutput(source, output.getOutputBounds().orElse(calculateOutputBounds()),
                    variant,
                    direction == MethodSupport.Direction.TOP,
                    output.getEdgeType(),
                    output.isReverse(),
                    getFromAngle(),
                    getToAngle());
        }

        /**
         * Exit angle on the source, measured with y pointing up: RIGHT 0, TOP π/2, LEFT π, and
         * BOTTOM (also the default) 3π/2.
         */
        private double getFromAngle() {
            switch (direction) {
                case TOP:
                    return Math.PI / 2;
                case RIGHT:
                    return 0;
                case LEFT:
                    return Math.PI;
                case BOTTOM:
                default:
                    return Math.PI * 3 / 2;
            }
        }

        /**
         * The factory icon is passed through the view's symbol icon transform before use.
         */
        private Icon createSymbolIcon(SymbolVariant variant, Dimension dim) {
            Icon icon = iconFactory.createDrawableIcon(variant, dim);
            return view.transformSymbolIcon(variant, icon);
        }

        /**
         * Entry angle on the new symbol is the side facing the source. For example, a RIGHT output
         * enters at π, the new symbol's left side, and a BOTTOM output at π/2, its top.
         */
        private double getToAngle() {
            switch (direction) {
                case RIGHT:
                    return Math.PI;
                case BOTTOM:
                    return Math.PI / 2;
                case LEFT:
                    return 0;
                case TOP:
                default:
                    return Math.PI * 3 / 2;
            }
        }

        /**
         * Centres the new symbol along the direction at the configured gap plus half of both
         * sizes. Example: a vertex at 100,100 sized 80x40 (centre 140,120), a symbol sized 60x30
         * and distance.right 20 going RIGHT give centre x 140+20+70=230. The resulting bounds are
         * 200,105 sized 60x30, leaving a 20-pixel gap after the vertex's right edge at 180.
         */
        private Rectangle calculateOutputBounds() {
            Point center = new Point((int) vertex.getBounds().getCenterX(),
                    (int) vertex.getBounds().getCenterY());
            Dimension symbolSize = controller.getSizeForVariant(variant);
            switch (direction) {
                case TOP:
                    center.y -= distance.top + (vertex.getBounds().height + symbolSize.height) / 2;
                    break;
                case RIGHT:
                    center.x += distance.right + (vertex.getBounds().width + symbolSize.width) / 2;
                    break;
                case BOTTOM:
                    center.y += distance.bottom + (vertex.getBounds().height + symbolSize.height) / 2;
                    break;
                case LEFT:
                    center.x -= distance.left + (vertex.getBounds().width + symbolSize.width) / 2;
                    break;
            }

            Rectangle bounds = new Rectangle(center.x - symbolSize.width / 2,
                    center.y - symbolSize.height / 2,
                    symbolSize.width,
                    symbolSize.height);
            // Collision avoidance runs first, then x and y are clamped so the symbol never starts
            // at a negative coordinate.
            bounds = avoidExistingOutputs(bounds);
            bounds.x = Math.max(bounds.x, 0);
            bounds.y = Math.max(bounds.y, 0);

            return bounds;
        }

        /**
         * When the preferred bounds collide with existing shapes, the new symbol slides
         * perpendicular to the direction. TOP outputs move right past the rightmost collision,
         * RIGHT moves down, BOTTOM moves left and LEFT moves up. The check repeats after each move
         * until no collision remains.
         */
        private Rectangle avoidExistingOutputs(Rectangle preferredBounds) {
            LayoutHelper layout = new LayoutHelper(controller.getModel());
            LayoutHelper.AvoidFilter filter = createAvoidFilter();

            Set<Shape> collisions = filterCollisions(layout.getCollisions(preferredBounds, filter));
            if (collisions.isEmpty()) {
                return preferredBounds;
            }

            // Works on a copy so the preferred rectangle passed in is left unchanged.
            Rectangle bounds = new Rectangle(preferredBounds);
            while (!collisions.isEmpty()) {
                int boundary = findBoundary(collisions);

                switch (direction) {
                    case TOP:
                        // Example: for TOP, colliding shapes spanning x 150 to 210 give a boundary
                        // of 210 and a new x of 230.
                        bounds.x = boundary + OFFSET_UP;
                        break;
                    case RIGHT:
                        bounds.y = boundary + OFFSET_RIGHT;
                        break;
                    case BOTTOM:
                        bounds.x = boundary - OFFSET_DOWN - bounds.width;
                        break;
                    case LEFT:
                        bounds.y = boundary - OFFSET_LEFT - bounds.height;
                        break;
                }

                collisions = filterCollisions(layout.getCollisions(bounds, filter));
            }

            return bounds;
        }

        /**
         * TOP and RIGHT take the largest right or bottom edge, starting from MIN_VALUE; BOTTOM and
         * LEFT take the smallest left or top edge, starting from MAX_VALUE. It is only called with
         * a non-empty set, so the start value is always replaced.
         */
        private int findBoundary(Set<Shape> colliding) {
            int val = 0;
            switch (direction) {
                case TOP:
                case RIGHT:
                    val = Integer.MIN_VALUE;
                    break;

                case BOTTOM:
                case LEFT:
                    val = Integer.MAX_VALUE;
                    break;
            }

            for (Shape s: colliding) {
                Rectangle bounds = s.getBounds();

                switch (direction) {
                    case TOP:
                        val = Math.max(val, bounds.x + bounds.width);
                        break;
                    case RIGHT:
                        val = Math.max(val, bounds.y + bounds.height);
                        break;
                    case BOTTOM:
                        val = Math.min(val, bounds.x);
                        break;
                    case LEFT:
                        val = Math.min(val, bounds.y);
                        break;
                }
            }
            return val;
        }

        /**
         * Any shape that fully contains the source vertex's bounds is dropped. This covers the
         * vertex's own outline and any enclosing vertex, so neither counts as a collision.
         */
        private Set<Shape> filterCollisions(Set<Shape> collisions) {
            // allow own vertex
            Set<Shape> result = new HashSet<>(collisions);
            Iterator<Shape> it = result.iterator();
            while (it.hasNext()) {
                Shape s = it.next();
                if (s.contains(vertex.getBounds())) {
                    it.remove();
                }
            }
            return result;
        }

    }

    /**
     * A 16x16 orange arrow made of a 2-pixel-wide shaft and a triangular head. It is drawn
     * pointing up and then rotated about the icon centre.
     */
    private static class ArrowIcon implements Icon {

        private final int w = 16, h = 16;

        /**
         * Used as both the shaft length and the shaft's distance from the top (plus yOffset), so
         * the shaft runs from y+7 to y+12.
         */
        private final int high = 5;

        private final int thick = 2;

        private final int arrowHeight = 3;

        private final int yOffset = 2;

        private final Color color = new Color(216, 128, 11);

        // 0 = down, 1 = right, 2 = left, anything else = up
        private final int side;

        public ArrowIcon(int side) {
            this.side = side;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            // Rotates about (x+8, y+8); with screen y pointing down, π/2 turns the upward arrow to
            // the right, π turns it down and 3π/2 turns it left. Side values other than 0, 1 and 2
            // leave it pointing up.
            switch (side) {
                case 0:
                    g2.translate(x + 8, y + 8);
                    g2.rotate(Math.PI * 1);
                    g2.translate(-(x + 8), -(y + 8));
                    break;
                case 1:
                    g2.translate(x + 8, y + 8);
                    g2.rotate(Math.PI * .5);
                    g2.translate(-(x + 8), -(y + 8));
                    break;
                case 2:
                    g2.translate(x + 8, y + 8);
                    g2.rotate(Math.PI * 1.5);
                    g2.translate(-(x + 8), -(y + 8));
                    break;
            }
            g2.setPaint(color);
            // Shaft spans x+7 to x+9, centred on the icon's middle column.
            g2.fill(new Rectangle(x + w / 2 - thick / 2, y + high + yOffset, thick, high));
            // Head triangle has its base at y+7 from x+5 to x+11 and its apex at (x+8, y+4).
            g2.fill(new Polygon(new int[] {x + w / 2 - thick / 2 - thick,
                                           x + w / 2 - thick / 2 + thick / 2,
                                           x + w / 2 - thick / 2 + thick * 2},
                    new int[]{y + high + yOffset,
                              y + high + yOffset - arrowHeight,
                              y + high + yOffset},
                    3));
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return w;
        }

        @Override
        public int getIconHeight() {
            return h;
        }

    }

    /**
     * One bar per direction. Collapsed, it shows only a small arrow near the vertex; hovering the
     * arrow expands it into a row or column of action icons, and leaving the bar collapses it. A
     * keyboard countdown can preview and then fire one of its actions.
     */
    private class QuickDrawBar {

        /**
         * How far the collapsed arrow is pulled from the bar toward the vertex, and the gap
         * between the vertex and the shortcut preview icon.
         */
        private final int arrowBoundsOffset = 10;

        private final Stroke stroke = new BasicStroke(1);

        private Key key;

        private Rectangle bounds;

        private Rectangle arrowBounds;

        private List<Action> actions;

        /**
         * Maps each icon cell to its action and is filled in calculateBounds. HashMap order
         * differs from list order, but cells never overlap, so hit tests are unaffected.
         */
        private Map<Rectangle, Action> actionMap = new HashMap<>();

        private boolean showActions = false;

        /**
         * Last pointer position, used to draw the hovered icon at full opacity.
         */
        private Point mouseMovePoint = new Point(0, 0);

        private Icon arrowIcon;

        private Timer shortcutTimer;

        /**
         * Index into actions of the previewed shortcut action, or -1 when no countdown runs.
         */
        private int currentShortcut = -1;

        public QuickDrawBar(SymbolType source, MethodSupport.Direction direction, List<Action> actions) {
            this.key = new Key(source, direction);
            this.actions = actions;
            // Reads the outer vertex, so the decorator's vertex field must already be set when a
            // bar is built.
            calculateBounds();

            // Side codes match ArrowIcon: 3 is up, 1 right, 0 down and 2 left.
            switch (direction) {
                case TOP:
                    arrowIcon = new ArrowIcon(3);
                    break;

                case RIGHT:
                    arrowIcon = new ArrowIcon(1);
                    break;

                case BOTTOM:
                    arrowIcon = new ArrowIcon(0);
                    break;

                case LEFT:
                    arrowIcon = new ArrowIcon(2);
                    break;
            }

            // use swing timer in order to update ui
            shortcutTimer = new Timer(1000, new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Fires one second after the last shortcut press, since each press
                            // restarts the timer. The state is reset and the view repainted before
                            // the action runs, and stop() keeps the repeating timer from firing
                            // again.
                            Action action = actions.get(currentShortcut);
                            currentShortcut = -1;
                            shortcutTimer.stop();
                            view.repaint();
                            action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                        }
                    });
        }

        public boolean isShortcutActive() {
            return currentShortcut != -1;
        }

        /**
         * The first press selects index 0; each further press advances cyclically and restarts the
         * wait. With three actions, presses select 0, 1, 2 and then 0 again.
         */
        public void triggerShortcut() {
            if (currentShortcut == -1) {
                currentShortcut = 0;
                shortcutTimer.start();
            } else {
                currentShortcut = (currentShortcut + 1) % actions.size();
                shortcutTimer.restart();
            }

            view.repaint();
        }

        /**
         * Stops the countdown without running any action.
         */
        public void cancelShortcut() {
            if (currentShortcut != -1) {
                currentShortcut = -1;
                shortcutTimer.stop();
            }
        }

        /**
         * The hit and hover area depends on expansion: the whole bar when expanded, only the
         * arrow's rectangle when collapsed.
         */
        public Rectangle getBounds() {
            if (showActions) {
                return bounds;
            } else {
                return getArrowBounds();
            }
        }

        /**
         * Three modes. A running countdown shows only the selected action's large icon beside the
         * vertex at 80% opacity. An expanded bar shows a white rounded panel of icons. A collapsed
         * bar shows the arrow in a grey circle, hidden while any bar's countdown runs. The
         * caller's composite is restored at the end.
         */
        public void paint(Graphics2D g) {
            Composite oldComposite = g.getComposite();
            g.setComposite(getDefaultComposite());

            if (currentShortcut != -1) {
                Icon icon = (Icon) actions.get(currentShortcut).getValue(Action.LARGE_ICON_KEY);
                Point p = getShortcutIconLocation(icon);

                g.setComposite(getShortcutIconComposite());
                icon.paintIcon(null, g, p.x, p.y);
                g.setColor(Color.BLACK);
            } else {
                if (showActions) {
                    RoundRectangle2D outline = new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height, 4, 4);
                    g.setColor(Color.WHITE);
                    g.fill(outline);

                    for (Map.Entry<Rectangle, Action> entry: actionMap.entrySet()) {
                        Rectangle r = entry.getKey();
                        Action action = entry.getValue();

                        Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
                        if (icon != null) {
                            // The hovered cell's icon is drawn opaque and the others at 70%, and
                            // each icon is centred in its 32-pixel cell.
                            g.setComposite(getIconComposite(r));
                            int x = r.x + (r.width - icon.getIconWidth()) / 2;
                            int y = r.y + (r.height - icon.getIconHeight()) / 2;
                            icon.paintIcon(null, g, x, y);
                        }
                    }

                    // The border is drawn after the icons, so it lies on top of them.
                    g.setColor(new Color(240, 240, 240));
                    g.setStroke(stroke);
                    g.draw(outline);
                } else if (!isAnyShortcutActive()) {
                    Rectangle r = getArrowBounds();
                    g.setComposite(getArrowComposite());
                    g.setColor(new Color(240, 240, 240));
                    g.fillOval(r.x, r.y, r.width, r.height);
                    arrowIcon.paintIcon(null, g, r.x, r.y);

                    g.setColor(new Color(220, 220, 220));
                    g.setStroke(stroke);
                    g.drawOval(r.x, r.y, r.width, r.height);
                }
            }

            g.setComposite(oldComposite);
        }

        /**
         * Expands when the pointer enters the arrow and collapses when it leaves the full bar.
         * Each toggle recomputes the outer hoverBounds, so the decorator's ACTIVE check uses the
         * bar's new size.
         */
        public void mouseMoved(Point p) {
            mouseMovePoint = p;

            if (!showActions) {
                if (getArrowBounds().contains(p)) {
                    showActions = true;
                    hoverBounds = calculateHoverBounds(vertex);
                }
            } else {
                if (!bounds.contains(p)) {
                    showActions = false;
                    hoverBounds = calculateHoverBounds(vertex);
                }
            }
        }

        /**
         * On an expanded bar, a press on a cell runs that action. A press elsewhere inside the bar
         * is still consumed, by returning true, without running anything. Collapsed bars never
         * consume a press.
         */
        public boolean mousePressed(Point p) {
            if (actions.isEmpty()) {
                return false;
            }

            if (showActions) {
                for (Map.Entry<Rectangle, Action> entry: actionMap.entrySet()) {
                    if (entry.getKey().contains(p)) {
                        entry.getValue().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));

                        return true;
                    }
                }

                if (bounds.contains(p)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * The hand cursor appears only over the cells of an expanded bar.
         */
        public Cursor getCursor(Point p) {
            if (actions.isEmpty()) {
                return null;
            }

            if (showActions) {
                for (Map.Entry<Rectangle, Action> entry: actionMap.entrySet()) {
                    if (entry.getKey().contains(p)) {
                        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                    }
                }
            }

            return null;
        }

        /**
         * Centres the icon on the vertex side for this direction, arrowBoundsOffset away from it.
         * Example: TOP with a vertex at 100,100 sized 80x40 and a 32-pixel icon gives x 124 and y
         * 100-10-32=58.
         */
        private Point getShortcutIconLocation(Icon icon) {
            Rectangle arrowBound = vertex.getBounds();
            int x = 0, y = 0;
            switch (key.getDirection()) {
                case TOP:
                    x = arrowBound.x + (arrowBound.width - icon.getIconWidth()) / 2;
                    y = arrowBound.y - arrowBoundsOffset - icon.getIconHeight();
                    break;

                case RIGHT:
                    x = arrowBound.x + arrowBound.width + arrowBoundsOffset;
                    y = arrowBound.y + (arrowBound.height - icon.getIconHeight()) / 2;
                    break;

                case BOTTOM:
                    x = arrowBound.x + (arrowBound.width - icon.getIconWidth()) / 2;
                    y = arrowBound.y + arrowBound.height + arrowBoundsOffset;
                    break;

                case LEFT:
                    x = arrowBound.x - arrowBoundsOffset - icon.getIconWidth();
                    y = arrowBound.y + (arrowBound.height - icon.getIconHeight()) / 2;
                    break;
            }

            return new Point(x, y);
        }

        private void calculateBounds() {
            // Example: three actions give 3*32+2*5=106, so a TOP bar is 118 wide and 44 high,
            // starting 49 pixels above the vertex so that its bottom sits 5 pixels above it.
            int length = actions.size() * ICON_SIZE + (actions.size() - 1) * SPACE_BETWEEN_ICONS;
            Rectangle vb = vertex.getBounds();
            Rectangle viewBounds = view.getModelRect(view.getCurrentViewRect());
            Point center = new Point((int) vb.getCenterX(), (int) vb.getCenterY());

            switch (key.getDirection()) {
                case TOP:
                    bounds = new Rectangle(center.x - length / 2 - PADDING,
                            vb.y - SPACE_FROM_SYMBOL - ICON_SIZE - 2 * PADDING,
                            length + 2 * PADDING,
                            ICON_SIZE + 2 * PADDING);
                    // The arrow rectangle is copied before clamping, so the arrow stays centred on
                    // the vertex even when the bar slides to fit the view.
                    arrowBounds = new Rectangle(bounds);
                    arrowBounds.y += arrowBoundsOffset;

                    // Keeps the bar inside the model-space view rectangle: a left overflow aligns
                    // it with the view's left edge, a right overflow sets x to the view's right
                    // edge minus the bar width. Example: with the view spanning 0 to 500, a bar at
                    // 450 with width 118 moves to 382.
                    if (bounds.x < viewBounds.x) {
                        bounds.x = viewBounds.x;
                    } else if (bounds.x + bounds.width > viewBounds.x + viewBounds.width) {
                        bounds.x -= bounds.width - (viewBounds.x + viewBounds.width - bounds.x);
                    }

                    break;

                case RIGHT:
                    bounds = new Rectangle(vb.x + vb.width + SPACE_FROM_SYMBOL,
                            center.y - length / 2 - PADDING,
                            ICON_SIZE + 2 * PADDING,
                            length + 2 * PADDING);
                    arrowBounds = new Rectangle(bounds);
                    arrowBounds.x -= arrowBoundsOffset;

                    if (bounds.y < viewBounds.y) {
                        bounds.y = viewBounds.y;
                    } else if (bounds.y + bounds.height > viewBounds.y + viewBounds.height) {
                        bounds.y -= bounds.height - (viewBounds.y + viewBounds.height - bounds.y);
                    }

                    break;

                case BOTTOM:
                    bounds = new Rectangle(center.x - length / 2 - PADDING,
                            vb.y + vb.height + SPACE_FROM_SYMBOL,
                            length + 2 * PADDING,
                            ICON_SIZE + 2 * PADDING);

                    // With the action decorator active, the bottom bar starts SPACE_FROM_SYMBOL
                    // below that decorator's hover area instead of below the vertex.
                    if (actionDecorator != null && actionDecorator.isActive()) {
                        bounds.y = (int) actionDecorator.getHoverBounds().getMaxY() + SPACE_FROM_SYMBOL;
                    }

                    arrowBounds = new Rectangle(bounds);
                    arrowBounds.y -= arrowBoundsOffset;

                    if (bounds.x < viewBounds.x) {
                        bounds.x = viewBounds.x;
                    } else if (bounds.x + bounds.width > viewBounds.x + viewBounds.width) {
                        bounds.x -= bounds.width - (viewBounds.x + viewBounds.width - bounds.x);
                    }

                    break;

                case LEFT:
                    bounds = new Rectangle(vb.x - SPACE_FROM_SYMBOL - ICON_SIZE - 2 * PADDING,
                            center.y - length / 2 - PADDING,
                            ICON_SIZE + 2 * PADDING,
                            length + 2 * PADDING);
                    arrowBounds = new Rectangle(bounds);
                    arrowBounds.x += arrowBoundsOffset;

                    if (bounds.y < viewBounds.y) {
                        bounds.y = viewBounds.y;
                    } else if (bounds.y + bounds.height > viewBounds.y + viewBounds.height) {
                        bounds.y -= bounds.height - (viewBounds.y + viewBounds.height - bounds.y);
                    }

                    break;
            }

            // Cells are laid out from the clamped bounds, PADDING inside, 37 pixels apart.
            // Example: in a TOP bar, cell 2 starts at bounds.x+6+74.
            switch (key.getDirection()) {
                case TOP:
                case BOTTOM:
                    for (int i = 0; i < actions.size(); i++) {
                        int x = bounds.x + PADDING + i * (ICON_SIZE + SPACE_BETWEEN_ICONS);
                        int y = bounds.y + PADDING;

                        actionMap.put(new Rectangle(x, y, ICON_SIZE, ICON_SIZE), actions.get(i));
                    }
                    break;

                case RIGHT:
                case LEFT:
                    for (int i = 0; i < actions.size(); i++) {
                        int x = bounds.x + PADDING;
                        int y = bounds.y + PADDING + i * (ICON_SIZE + SPACE_BETWEEN_ICONS);

                        actionMap.put(new Rectangle(x, y, ICON_SIZE, ICON_SIZE), actions.get(i));
                    }
                    break;
            }
        }

        /**
         * The arrow icon's 16x16 rectangle, centred in arrowBounds. Example: a TOP bar of 118x44
         * puts it 51 pixels from the left and 14 from the top.
         */
        private Rectangle getArrowBounds() {
            return new Rectangle(arrowBounds.x + (arrowBounds.width - arrowIcon.getIconWidth()) / 2,
                    arrowBounds.y + (arrowBounds.height - arrowIcon.getIconHeight()) / 2,
                    arrowIcon.getIconWidth(),
                    arrowIcon.getIconHeight());
        }

        private Composite getDefaultComposite() {
            return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
        }

        private Composite getShortcutIconComposite() {
            return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);
        }

        private Composite getArrowComposite() {
            return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
        }

        private Composite getIconComposite(Rectangle rect) {
            if (rect.contains(mouseMovePoint)) {
                return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
            }

            return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
        }

    }

    /**
     * Builds the obstacle filter for placing a new output. If the current vertex lies fully inside
     * another visible vertex's outline, vertices not connected to it are ignored, while connected
     * ones still block. Edges and labels are always ignored.
     */
    private LayoutHelper.AvoidFilter createAvoidFilter() {
        boolean isCompletelyContainedInOtherVertex = false;
        for (MTCompleteVertex v: controller.getModel().getVisibleVertices()) {
            if (v.equals(vertex)) {
                continue;
            }

            Shape outline = v.getDrawable().getOutline(v.getBounds());
            if (outline.contains(vertex.getBounds())) {
                isCompletelyContainedInOtherVertex = true;
                break;
            }
        }
        final boolean completelyContainedInOtherVertex = isCompletelyContainedInOtherVertex;

        return new LayoutHelper.AvoidFilter() {
            @Override
            public boolean ignore(MTCompleteVertex v) {
                // connected vertices may not be ignored even if the vertex is located inside the bounds
                // of the vertex
                boolean connects = false;
                // A vertex counts as connected when a visible edge runs to it from the current
                // vertex or from it to the current vertex.
                for (MTCompleteEdge edge: vertex.getOutEdges()) {
                    if (edge.getTo().equals(v) && edge.isVisible()) {
                        connects = true;
                        break;
                    }
                }

                for (MTCompleteEdge edge: vertex.getInEdges()) {
                    if (edge.getFrom().equals(v) && edge.isVisible() || connects) {
                        connects = true;
                        break;
                    }
                }

                // Only in the enclosed case are unconnected vertices ignored; otherwise every
                // vertex stays an obstacle.
                if (completelyContainedInOtherVertex && !connects) {
                    return true;
                }

                return false;
            }

            @Override
            public boolean ignore(MTCompleteEdge e) {
                return true;
            }

            @Override
            public boolean ignoreLabel(MTCompleteVertex v, MTLanguage lang) {
                return true;
            }

            @Override
            public boolean ignoreLabel(MTCompleteEdge e, MTLanguage lang) {
                return true;
            }
        };
    }

}
