/*
 * Callbacks for a completion load starting and finishing with its list model, or null on failure.
 */
package se.pelrabex.mt.gui.bubble;

import java.util.EventListener;

import javax.swing.ListModel;

public interface BubbleSearchLoadListener extends EventListener {
    public void loadStarted();

    public void loadFinished(ListModel model);

}
