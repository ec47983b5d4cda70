/*
 * Carries a change notification from a ModelingModel to its listeners. The int id tells the kind
 * of change, and each constructor fills in the payload for its case: a language, a selection,
 * symbol types, edge types or a value-adjusting flag. Fields that a constructor does not set keep
 * their defaults, so the type lists are empty rather than null. getSource narrows the AWT source
 * back to ModelingModel.
 */
package se.pelrabex.mt.shell.modeling;

import java.awt.AWTEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.modeling.Selection;

public class ModelingModelEvent extends AWTEvent {
    /**
     * Event ids are not in declaration order: LAYER_TYPE_OPACITY_CHANGED is 10 among the layer
     * ids. The sixteen values 0 to 15 are each distinct, so a new id must avoid all of them.
     */
    public static final int LANGUAGE_CHANGED        = 0;
    public static final int SYMBOL_TYPES_CHANGED        = 1;
    public static final int MODEL_CHANGED           = 2;
    public static final int MODEL_LOADED            = 3;
    public static final int LAYER_TYPE_ADDED        = 4;
    public static final int LAYER_TYPE_REMOVED      = 5;
    public static final int LAYER_VISIBILITY_CHANGED= 6;
    public static final int LAYER_TYPE_OPACITY_CHANGED  = 10;
    
    public static final int LAYER_ORDER_CHANGED     = 7;
    public static final int SUB_MODEL_ADDED         = 8;
    public static final int EDGE_TYPES_CHANGED      = 9;
    public static final int MODEL_LAYOUT_CHANGED    = 11;
    public static final int MODEL_REMOVED           = 12;
    public static final int VERTICES_CHANGED_LAYER  = 13;
    public static final int SYMBOL_REPLACED         = 14;
    public static final int SYMBOL_RENAMED          = 15;
    
    private MTLanguage language;
    private MTCompleteLayer layer;
    /**
     * Both type lists start empty, so getSymbolTypes and getEdgeTypes return an empty list, not
     * null, for events built without types.
     */
    private List<SymbolType> symbolTypes = Collections.emptyList();
    private List<EdgeType> edgeTypes = Collections.emptyList();
    private Selection selection;
    private boolean valueAdjusting;
    
    
    /**
     * Only this constructor sets valueAdjusting; every other event reports false.
     */
    public ModelingModelEvent(ModelingModel model, int id, boolean valueAdjusting) {
        super(model, id);
        this.symbolTypes = new ArrayList<>();
        this.valueAdjusting = valueAdjusting;
    }

    public ModelingModelEvent(ModelingModel model, Selection selection, int id) {
        super(model, id);
        this.selection = selection;
    }
    
    public ModelingModelEvent(ModelingModel model, int id, MTLanguage language) {
        super(model, id);
        this.language = language;
    }
    
    /**
     * Takes its list last while the edge-type constructor takes it second, because two
     * constructors of ModelingModel, int and List would have the same erasure and clash.
     */
    public ModelingModelEvent(ModelingModel model, int id, List<SymbolType> types) {
        super(model, id);
        // Copying before wrapping means later changes to the caller's list do not show in the
        // event; a null list throws NullPointerException from the ArrayList copy.
        this.symbolTypes = Collections.unmodifiableList(new ArrayList<>(types));
    }
    
    public ModelingModelEvent(ModelingModel model, List<EdgeType> edgeTypes, int id) {
        super(model, id);
        this.edgeTypes = Collections.unmodifiableList(new ArrayList<>(edgeTypes));
    }
    
    public boolean isValueAdjusting() {
        return valueAdjusting;
    }
    
    public MTLanguage getLanguage() {
        return language;
    }
    
    public MTCompleteLayer getLayer() {
        return layer;
    }
    
    public Selection getSelection() {
        return selection;
    }
    
    public List<SymbolType> getSymbolTypes() {
        return symbolTypes;
    }
    
    public List<EdgeType> getEdgeTypes() {
        return edgeTypes;
    }
    
    /**
     * Narrows the AWT source to ModelingModel; every constructor here passes a ModelingModel as
     * that source.
     */
    @Override
    public ModelingModel getSource() {
        return (ModelingModel) super.getSource();
    }
    
}
