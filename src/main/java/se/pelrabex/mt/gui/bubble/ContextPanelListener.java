package se.pelrabex.mt.gui.bubble;

import java.util.EventListener;

/**
 * Callbacks for a context panel being shown and hidden.
 */
public interface ContextPanelListener extends EventListener {
    public void contextPanelShown();

    public void contextPanelHidden();
}
