/*
 * Gives every ModelingModelListener callback an empty body, covering all five, so a subclass
 * overrides only the events it needs and ignores the others.
 */
package se.pelrabex.mt.shell.modeling;

public class ModelingModelAdapter implements ModelingModelListener {

    @Override
    public void languageChanged(ModelingModelEvent evt) {
        
    }

    @Override
    public void symbolTypesChanged(ModelingModelEvent evt) {
        
    }

    @Override
    public void modelChanged(ModelingModelEvent evt) {
        
    }

    @Override
    public void modelLoaded(ModelingModelEvent evt) {
        
    }

    @Override
    public void edgeTypesChanged(ModelingModelEvent evt) {
        
    }
    
}
