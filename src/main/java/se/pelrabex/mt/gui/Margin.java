package se.pelrabex.mt.gui;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import se.pelrabex.mt.measurement.PaperLayout;

/**
 * The page margins shown on the modeling canvas: whether they are shown and
 * for which paper layout. There is one instance, shared by all views.
 * <p>
 * Changes are posted to listeners as the properties "enabled" (a Boolean)
 * and "paperLayout" (the {@link PaperLayout}).
 */
public class Margin {

    private static Margin margin;

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    /**
     * The paper layout whose margins are shown; null until one is chosen.
     */
    private PaperLayout currentPaperLayout;

    /**
     * Whether the margins are shown.
     */
    private boolean enabled;

    /**
     * Return the instance of Margin.
     */
    public static synchronized Margin instance() {
        if (margin == null) {
            margin = new Margin();
        }
        return margin;
    }

    private Margin() {
    }

    /**
     * @return the paper layout whose margins are shown, or null if none has
     *         been chosen yet
     */
    public PaperLayout getCurrentPaperLayout() {
        return currentPaperLayout;
    }

    /**
     * Shows the margins of the given paper layout. This also turns the
     * margins on.
     */
    public void setMargin(PaperLayout layout) {
        PaperLayout old = currentPaperLayout;
        currentPaperLayout = layout;
        support.firePropertyChange("paperLayout", old, layout);
        setEnabled(layout != null);
    }

    /**
     * @return whether the margins are shown
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Turns the margins on or off. They can only be turned on once a paper
     * layout has been chosen.
     */
    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled && currentPaperLayout != null;
        support.firePropertyChange("enabled", old, this.enabled);
    }

    /**
     * Adds a <code>PropertyChangeListener</code> for a specific property.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        support.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes a <code>PropertyChangeListener</code> for a specific property.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        support.removePropertyChangeListener(propertyName, listener);
    }
}
