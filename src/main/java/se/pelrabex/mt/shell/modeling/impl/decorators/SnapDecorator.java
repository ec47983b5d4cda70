/*
 * Draws snap guide lines while snapping is enabled on the shared SnapManager, and ignores every
 * mouse, key, hover and configuration callback. For each snap support that has snaps, paint walks
 * its anchors and draws a dashed segment for each anchor that asks to be shown. Anchors that are
 * currently snapped get a wider orange line and the rest a thin gray one. The decorator reports
 * itself as always active, so the view's decorator filter is what decides whether it paints.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapManager;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class SnapDecorator implements ViewDecorator {
    /**
     * Supplies the enabled flag and the snap supports on every paint, so the lines always reflect
     * its current state.
     */
    private final SnapManager snapManager;

    public SnapDecorator(SnapManager snapManager) {
        this.snapManager = snapManager;
    }

    @Override
    public UUID getUUID() {
        // This fixed UUID is what ViewDecoratorFilter stores to remember that the decorator is
        // switched off, so changing it re-enables it for users who had hidden it.
        return UUID.fromString("9f04f883-98aa-406b-b32f-5a3aba4afbe4");
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("SnapDecorator.name");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/magnet.png"));
    }

    @Override
    public Cursor getCursor(Point p) {
        return null;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isHovering(MTCompleteVertex vertex) {
        return false;
    }

    @Override
    public void mouseMoved(Point p) {
        
    }

    @Override
    public boolean mousePressed(Point p) {
        return false;
    }

    @Override
    public void mouseReleased(Point p) {
        
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        return false;
    }

    @Override
    public void setModelingRules(List<ModelingRules> modelingRules) {
        
    }
    
    @Override
    public void paint(Graphics2D g) {
        // Nothing is drawn when snapping is off, even for anchors that are currently snapped.
        if(snapManager.isEnabled())
            snapManager.getSnapSupports().stream()
                .filter((s) -> s.hasSnaps())
                .map(s -> s.getSnapAnchors())
                .flatMap(s -> s.stream())
                .filter((snapAnchor) -> snapAnchor.showSnap())
                .map((snapAnchor) -> {
                    // The map step sets the stroke and colour on the shared Graphics2D as a side
                    // effect, which only lines up with the right segment because the stream hands
                    // each anchor to forEachOrdered before the next one is mapped. The dash array
                    // draws 5 units, then skips 5, and the width is 1.5 for a snapped anchor
                    // against 1.0 otherwise.
                    BasicStroke dashed = new BasicStroke(snapAnchor.isSnapped() ? 1.5f : 1.0f, 
                            BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[]{5, 5}, 0);
                    g.setStroke(dashed);
                    if(snapAnchor.isSnapped())
                        g.setColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
                    else
                        g.setColor(Color.GRAY);
                    
                    return snapAnchor.getSnapSegement();
                })
                .forEachOrdered((snapSegement) -> {
                    // A segment is read as a two-element array of points, start then end.
                    g.drawLine(snapSegement[0].x, snapSegement[0].y, snapSegement[1].x, snapSegement[1].y);
                });
    }

    @Override
    public void setIconFactory(DrawableIconFactory iconFactory) {
        
    }

    @Override
    public void stopHover() {
        
    }

    @Override
    public void setLookAndFeels(List<ModelingLookAndFeel> lafs) {
        
    }
}
