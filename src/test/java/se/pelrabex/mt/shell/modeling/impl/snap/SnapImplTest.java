/*
 * SnapImpl is built over a stub model with no symbols, and each test drives it by hand. The order
 * is reset with the moving box, then inspectVertex for each neighbour, then getSnapSupport, whose
 * snap shifts the box given to reset. snapLabel works on its own, placing a label relative to its
 * symbol's box.
 */
package se.pelrabex.mt.shell.modeling.impl.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * The snapping rules applied while a symbol or a label is dragged.
 */
public class SnapImplTest {

    /**
     * JUnit makes a new test instance for each test, so every test starts with a fresh, enabled
     * SnapImpl.
     */
    private final SnapImpl snap = new SnapImpl(stub(MTCompleteModel.class, null), Collections.emptyList());

    @Test
    public void symbolBesideAnotherSnapsToItsEdgeAndToTheDefaultGap() {
        Rectangle moving = new Rectangle(104, 113, 80, 30);
        snap.reset(moving);
        snap.inspectVertex(vertex(new Rectangle(0, 100, 60, 40)), false);

        SnapSupport support = snap.getSnapSupport().get();
        // The neighbour's right edge is at 60, so x 104 moves to 100, leaving a gap of 40. The
        // moving box's bottom at 143 moves to 140, level with the neighbour's bottom.
        assertEquals(new Point(-4, -3), support.getSnapOffset());
        support.snap();
        assertEquals(new Rectangle(100, 110, 80, 30), moving);
    }

    @Test
    public void farOrDisabledSymbolsDoNotSnap() {
        snap.reset(new Rectangle(400, 400, 80, 30));
        snap.inspectVertex(vertex(new Rectangle(0, 100, 60, 40)), false);
        // Far away the support is still there, but it holds no snaps.
        assertFalse(snap.getSnapSupport().get().hasSnaps());

        snap.setEnabled(false);
        snap.reset(new Rectangle(104, 113, 80, 30));
        // Once disabled there is no support at all, even at the position that snapped before.
        assertFalse(snap.getSnapSupport().isPresent());
    }

    @Test
    public void labelNearTheTopOfItsSymbolSnapsCenteredAboveIt() {
        Rectangle label = new Rectangle(118, 85, 40, 10);
        snap.snapLabel(label, new Rectangle(100, 100, 80, 40));
        // Centred: 100 + (80 - 40) / 2 = 120. Raised from 85 to 87, so the label's bottom sits at
        // 97, 3 above the symbol's top.
        assertEquals(new Rectangle(120, 87, 40, 10), label);

        Rectangle farLabel = new Rectangle(118, 60, 40, 10);
        snap.snapLabel(farLabel, new Rectangle(100, 100, 80, 40));
        // A label ending 30 pixels above the symbol is too far away and stays unchanged.
        assertTrue(farLabel.equals(new Rectangle(118, 60, 40, 10)));
    }

    private static MTCompleteVertex vertex(Rectangle bounds) {
        return stub(MTCompleteVertex.class, bounds);
    }

    /** A store object answering getBounds and getDrawable, and null to the rest. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Rectangle bounds) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getBounds":
                    // A copy on each call, so a caller that shifts the answer leaves the stub
                    // unchanged. A stub made with null bounds throws here.
                    return new Rectangle(bounds);
                case "getDrawable":
                    return stub(Drawable.class, null);
                // Proxies return null for unhandled methods, and null for the int of hashCode or
                // the boolean of equals would throw. These two give identity semantics instead.
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    return null;
            }
        });
    }
}
