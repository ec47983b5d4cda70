/*
 * Shows a scrollable vertical list of checkboxes, one per entry, and reports each toggle to the
 * callback given with that entry. Confirm, cancel and hide do nothing, so any state is kept only
 * by what the callbacks store.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Simple checkbox list filter popup for selecting which entries should be visible
 */
public class AttributeFilterPopup extends UIPopup {
    private final JPanel content;
    
    public AttributeFilterPopup(Window parent) {
        super(parent, false, true);
        setLayout(new BorderLayout());
        
        content = new JPanel(new VerticalLayout());
        
        JScrollPane sp = new JScrollPane(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // A unit increment of 20 makes each arrow or wheel step scroll 20 pixels in either
        // direction.
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getHorizontalScrollBar().setUnitIncrement(20);
        sp.setViewportView(content);
        add(sp, BorderLayout.CENTER);
        
        setPreferredArrowDirection(ShapeTools.Direction.TOP);
        setPreferredSize(new Dimension(300, 200));
    }

    /**
     * Entries appear in the order added; the callback gets true when checked and false when
     * unchecked, and is not called for the initial state because the listener is attached after
     * the checkbox is built.
     */
    public void addEntry(String title, boolean state,
            final Consumer<Boolean> onChange) {
        JCheckBox cb = new JCheckBox(title, state);
        content.add(cb);
        cb.addItemListener(evt -> {
            onChange.accept(evt.getStateChange() == ItemEvent.SELECTED);
        });
    }
    
    /**
     * The list's own preferred height can exceed the fixed 300x200 preferred size, so callers can
     * use it to size the popup to fit.
     */
    public int getPreferredContentHeight() {
        return content.getPreferredSize().height;
    }
    
    @Override
    protected void onConfirm() {
        
    }
    
    protected void onCancel() {
    }

    protected void onHide() {
    }
}
