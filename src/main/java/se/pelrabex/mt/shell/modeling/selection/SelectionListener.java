/*
 * Callback interface called with a SelectionEvent each time a selection model reports a change.
 */
package se.pelrabex.mt.shell.modeling.selection;

import java.util.EventListener;

public interface SelectionListener extends EventListener {

    public void selectionChanged(SelectionEvent event);

}
