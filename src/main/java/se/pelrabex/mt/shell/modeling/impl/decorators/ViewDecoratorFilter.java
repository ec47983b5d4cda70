/*
 * Tracks which decorators the user has switched off, as a list of UUID strings kept in the
 * application property "deactivatedDecorators" with the entries joined by colons. The constructor
 * loads the list and subscribes to changes of that property. Whenever the property changes, the
 * list is reloaded and every registered ChangeListener is told. setEnabled edits the list and
 * writes it back, and dispose removes the subscription.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.ApplicationProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.renderer.ModelDecorator;

public class ViewDecoratorFilter implements PropertyChangeListener {
    private static final String VIEW_DECORATORS = "deactivatedDecorators";

    /**
     * Holds the UUID strings of decorators that are switched off, in insertion order. A decorator
     * counts as enabled exactly when its UUID is absent.
     */
    private final List<String> deactivated;
    private final EventListenerList listeners;
    
    public ViewDecoratorFilter() {
        this.deactivated = new ArrayList<>();
        this.listeners = new EventListenerList();
        
        // Loading happens before the subscription, so the list is filled even if the property
        // never changes.
        readFromProperties();

        ApplicationProperties.addPropertyChangeListener(VIEW_DECORATORS, this);
    }
    
    public void addChangeListener(ChangeListener cl) {
        listeners.add(ChangeListener.class, cl);
    }
    
    public void removeChangeListener(ChangeListener cl) {
        listeners.remove(ChangeListener.class, cl);
    }
    
    public void dispose() {
        ApplicationProperties.removePropertyChangeListener(VIEW_DECORATORS, this);
    }
    
    public boolean isEnabled(ViewDecorator decorator) {
        return !deactivated.contains(decorator.getUUID().toString());
    }

    public boolean isEnabled(ModelDecorator decorator) {
        // Model decorators that cannot be hidden always count as enabled, whatever the stored list
        // contains.
        return !decorator.isHideable() || 
                !deactivated.contains(decorator.getUUID().toString());
    }
    
    public void setEnabled(ViewDecorator decorator, boolean active) {
        String uuid = decorator.getUUID().toString();
        // The containment checks keep each UUID in the list at most once. Enabling a decorator
        // that is not listed, or disabling one that already is, leaves the list as it was.
        if(active && deactivated.contains(uuid))
            deactivated.remove(uuid);
        else if(!active && !deactivated.contains(uuid))
            deactivated.add(decorator.getUUID().toString());

        // The whole list is written back each time, including when nothing changed.
        ApplicationProperties.setProperty(VIEW_DECORATORS, toPropertyString());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The list is replaced from the stored value, and then every listener gets the same
        // ChangeEvent, with this filter as its source.
        readFromProperties();
        
        ChangeEvent changeEvent = new ChangeEvent(this);
        for(ChangeListener cl : listeners.getListeners(ChangeListener.class))
            cl.stateChanged(changeEvent);
    }
    
    private void readFromProperties() {
        deactivated.clear();
        
        String uuidList = ApplicationProperties.getProperty(VIEW_DECORATORS, "");
        if (uuidList != null && !uuidList.isEmpty()) {
            // Blank pieces are skipped, so "a::b" yields a and b, while non-blank pieces are kept
            // as written, without trimming.
            String[] parts = uuidList.split(":");

            for (String s : parts) {
                if (!s.trim().isEmpty()) {
                    deactivated.add(s);
                }
            }
        }
    }
    
    private String toPropertyString() {
        StringBuilder sb = new StringBuilder();
        
        // The separator goes only between entries, so [a, b] becomes "a:b" and an empty list
        // becomes the empty string, which readFromProperties reads back as no entries.
        for(int i = 0; i < deactivated.size(); i++) {
            sb.append(deactivated.get(i));
            if(i < deactivated.size()-1)
                sb.append(":");
        }
        
        return sb.toString();
    }
}
