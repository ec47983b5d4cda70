/*
 * Declares the screen side of the modeling editor: messages, drop feedback, symbol and edge
 * prototypes, context and toolbar actions, scrolling, and conversion between model and view
 * coordinates. Each conversion comes as a pair, one method per direction.
 */
package se.pelrabex.mt.shell.modeling;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;

public interface ModelingView {
    void showErrorMessage(String title, String errors);

    void setDropTarget(MTDataObject dataObject);

    void setDropStarted(boolean started);

    void dispose();

    void refresh();

    void setSymbolPrototype(SymbolVariant symbolType, Rectangle symbolBounds);

    void setEdgePrototype(EdgePrototype prototype);

    JComponent getViewComponent();

    void showContextActions(String title, List<ModelingAction> actions, Point point);

    void setToolbarActions(List<ModelingActionGroup> actionGroups);

    Rectangle getCurrentViewRect();

    /**
     * Converts a single length from model to view units; getModelUnits goes the other way.
     */
    int getViewUnits(int modelUnits);

    int getModelUnits(int viewUnits);

    /**
     * Point and rectangle conversions follow the same pairing, one method for each direction.
     */
    Point getModelPoint(Point p);

    Point getViewPoint(Point p);

    Rectangle getViewRect(Rectangle bounds);

    Rectangle getModelRect(Rectangle bounds);

    Point getScrollValue();

    void setScrollValue(Point point);

    /**
     * One scroll method counts in view units, while scrollViewInScrollbarUnits counts in scrollbar
     * units.
     */
    void scrollView(boolean forward, int unitIncrement);

    void scrollViewInScrollbarUnits(boolean right, int increment);

    Icon transformSymbolIcon(SymbolVariant type, Icon originalIcon);
}
