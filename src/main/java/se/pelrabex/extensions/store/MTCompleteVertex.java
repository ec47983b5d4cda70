package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Collection;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol placed in a loaded model, with its position, size, appearance and
 * connected edges.
 */
public interface MTCompleteVertex extends MTVertexHeader {

    MTCompleteSymbol getSymbol();

    MTCompleteModel getModel();

    SymbolType getType();

    SymbolVariant getVariant();

    /**
     * @return the drawable that paints the vertex
     */
    Drawable getDrawable();

    MTCompleteLayer getLayer();

    /**
     * @return the edges ending at the vertex
     */
    Collection<MTCompleteEdge> getInEdges();

    /**
     * @return the edges starting at the vertex
     */
    Collection<MTCompleteEdge> getOutEdges();

    Rectangle getBounds();

    void setBounds(Rectangle bounds);

    /**
     * @param bounds the new bounds
     * @param adjust true to move the label and the connected edges along,
     * false when they are restored separately (undo and redo)
     */
    void setBounds(Rectangle bounds, boolean adjust);

    void setSize(Dimension size);

    /**
     * @return the width to height ratio kept when proportions are locked
     */
    float getSizeRatio();

    void setSizeRatio(float ratio);

    boolean isLockedProportions();

    void setLockedProportions(boolean locked);

    int getZOrder();

    void setZOrder(int zOrder);

    /**
     * @return true if the vertex may not be moved or resized
     */
    boolean isFrozen();

    void setFrozen(boolean frozen);

    /**
     * @return true if the vertex can hold other vertices
     */
    boolean isHolder();

    void setHolder(boolean holder);

    /**
     * @return true if the vertex stands for the symbol the model is a
     * breakdown of
     */
    boolean isBreakdownSymbol();

    boolean isCenterLabel();

    void setCenterLabel(boolean center);

    /**
     * @return the label bounds in the current language
     */
    Rectangle getLabelBounds();

    Rectangle getLabelBounds(MTLanguage language);

    void setLabelBounds(Rectangle bounds);

    void setLabelBounds(MTLanguage language, Rectangle bounds);

    /**
     * Places the label in the language where the drawable puts it by default.
     *
     * @param language the language of the label
     */
    void setDefaultLabelBounds(MTLanguage language);

    Font getLabelFont();

    void setLabelFont(Font font);

    Color getLabelColor();

    void setLabelColor(Color color);

    /**
     * @return false if the label is hidden and only the symbol is drawn
     */
    boolean isLabelVisible();

    void setLabelVisible(boolean visible);

    /**
     * @return true if the label colour was set by the user rather than by the
     * colour scheme
     */
    boolean isManualLabelColor();

    Color getBorderColor();

    BasicStroke getBorderStroke();

    /**
     * @param stroke the border stroke, or null for the colour scheme's
     * @param color the border colour, or null for the colour scheme's
     */
    void setBorder(BasicStroke stroke, Color color);

    MTColorTransformer getColorTransformer();

    /**
     * @param transformer the fill transformer of the vertex, or null for the
     * colour scheme's
     */
    void setColorTransformer(MTColorTransformer transformer);

    /**
     * @return the image drawn in the symbol, or null
     */
    URL getImage();

    /**
     * @param image the image to draw in the symbol, or null for none
     */
    void setImage(URL image);

    /**
     * @param refresh true to paint the image again
     * @return an image of the vertex as last painted
     */
    BufferedImage getCachedImage(boolean refresh);

    /**
     * Makes the model the owner of the placed symbol.
     */
    void setOwningSymbol();

    /**
     * @return true if the model of the vertex owns the placed symbol: it is
     * the symbol's home model
     */
    boolean isOwningSymbol();

    /**
     * @param owning true to make the model of the vertex the owner of the
     * placed symbol, false to give the ownership up
     */
    void setOwningSymbol(boolean owning);

    /**
     * Copies the vertex properties of another vertex: size, label layout,
     * font and colours.
     *
     * @param source the vertex to copy from
     */
    void copyAttributes(MTCompleteVertex source);

    /**
     * @param model the model of the copy
     * @return a new vertex placing the same symbol in the model
     */
    MTCompleteVertex copy(MTCompleteModel model);

    /**
     * @param model the model of the copy
     * @param symbol the symbol the copy places
     * @return a new vertex with this vertex's appearance placing the symbol
     */
    MTCompleteVertex copy(MTCompleteModel model, MTCompleteSymbol symbol);

    /**
     * Stores the vertex.
     *
     * @throws MTRemoteChangeException if the model is locked by another user
     * or has been changed since it was read
     */
    void save() throws MTRemoteChangeException;

    /**
     * Stores the vertex in the background.
     *
     * @param handler receives the exception if the save fails
     */
    void queueSave(MTRemoteChangeHandler handler);

    /**
     * Removes the vertex from its model in the background.
     *
     * @param handler receives the exception if the removal fails
     */
    void queueRemove(MTRemoteChangeHandler handler);
}
