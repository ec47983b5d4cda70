package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Collection;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;

/**
 * An edge in a loaded model, with its path, label and appearance.
 */
public interface MTCompleteEdge extends MTEdge {

    String getUUID();

    MTCompleteModel getModel();

    MTCompleteVertex getFrom();

    MTCompleteVertex getTo();

    EdgeType getType();

    void setType(EdgeType type);

    /**
     * @return the title in the current language
     */
    String getTitle();

    /**
     * @param language the language to read
     * @return the title in the given language
     */
    String getTitle(MTLanguage language);

    /**
     * @return the title as typed in the current language
     */
    String getRawTitle();

    /**
     * @param language the language to write
     * @param title the new title in that language
     */
    void setTitle(MTLanguage language, String title);

    /**
     * @param language the language to test
     * @return true if the edge has a title of its own in the language
     */
    boolean isTranslated(MTLanguage language);

    boolean isVisible();

    MTEdgePath getPath();

    EdgeRouter getEdgeRouter();

    void setEdgeRouter(EdgeRouter router);

    /**
     * @return the label bounds in the current language
     */
    Rectangle getLabelBounds();

    Rectangle getLabelBounds(MTLanguage language);

    void setLabelBounds(Rectangle bounds);

    void setLabelBounds(MTLanguage language, Rectangle bounds);

    /**
     * Places the label in the language at its default position on the path.
     *
     * @param language the language of the label
     */
    void setDefaultLabelBounds(MTLanguage language);

    /**
     * @param alongLine true to rotate the label along the edge path
     */
    void setLabelAlongLine(boolean alongLine);

    Color getLabelColor();

    void setLabelColor(Color color);

    Font getLabelFont();

    void setLabelFont(Font font);

    BasicStroke getStroke();

    Color getStrokeColor();

    /**
     * @param stroke the stroke of the path, or null for the colour scheme's
     * @param color the colour of the path, or null for the colour scheme's
     */
    void setStroke(BasicStroke stroke, Color color);

    /**
     * @return true if the arrow head at the end of the path is not drawn
     */
    boolean isHideArrow();

    void setHideArrow(boolean hide);

    /**
     * Swaps the start and end of the edge.
     */
    void reverse();

    /**
     * @param model the model of the copy
     * @param from the start vertex of the copy
     * @param to the end vertex of the copy
     * @return a new edge of the same type and appearance
     */
    MTCompleteEdge copy(MTCompleteModel model, MTCompleteVertex from, MTCompleteVertex to);

    /**
     * @return the UUIDs of the models the edge is broken down into
     */
    Collection<String> getBreakdownUUIDs();

    /**
     * @return the models the edge is broken down into
     */
    Collection<MTModel> findBreakdowns();

    /**
     * Stores the edge in the background.
     *
     * @param handler receives the exception if the save fails
     */
    void queueSave(MTRemoteChangeHandler handler);

    /**
     * Removes the edge from its model in the background.
     *
     * @param handler receives the exception if the removal fails
     */
    void queueRemove(MTRemoteChangeHandler handler);
}
