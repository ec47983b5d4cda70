package se.pelrabex.mt.shell.modeling.impl;

import java.util.EventListener;

/**
 * To be implemented by objects that wants to be notified on undo state changes.
 */
public interface UndoableStateListener extends EventListener
{
    /**
     * Called when undoable state changes.
     */
    public void undoableStateChanged();
}
