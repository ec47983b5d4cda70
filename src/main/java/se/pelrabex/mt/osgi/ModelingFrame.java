package se.pelrabex.mt.osgi;

import java.awt.Component;

import se.pelrabex.mt.shell.binder.BinderImpl;

/**
 * Contains shared data between different bundles
 */
public interface ModelingFrame {
    /**
     * Receives the concrete shell binder implementation.
     */
    public void setBinder(BinderImpl binder);

    /**
     * Glass pane shared with other bundles.
     */
    public Component getGlassPane();
}
