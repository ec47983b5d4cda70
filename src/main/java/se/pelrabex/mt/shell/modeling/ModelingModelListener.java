/*
 * Receives ModelingModelEvent notifications through five callbacks; ModelingModelAdapter gives
 * empty bodies for all of them.
 */
package se.pelrabex.mt.shell.modeling;

import java.util.EventListener;

public interface ModelingModelListener extends EventListener {   
    void languageChanged(ModelingModelEvent evt);
    void symbolTypesChanged(ModelingModelEvent evt);
    void edgeTypesChanged(ModelingModelEvent evt);
    void modelChanged(ModelingModelEvent evt);
    void modelLoaded(ModelingModelEvent evt);
}
