/*
 * Event telling listeners that a selection model changed; its source is that model and its id is
 * always SELECTION_CHANGED.
 */
package se.pelrabex.mt.shell.modeling.selection;

import java.awt.AWTEvent;

public class SelectionEvent extends AWTEvent {

    public static final int SELECTION_CHANGED = 0;

    public SelectionEvent(SelectionModel model) {
        super(model, SELECTION_CHANGED);
    }

    @Override
    public SelectionModel getSource() {
        return (SelectionModel) super.getSource();
    }

}
