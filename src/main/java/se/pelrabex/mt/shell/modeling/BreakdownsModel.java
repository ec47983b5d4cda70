/*
 * Declares lookups and edits for breakdown models on symbols and edges. For each, there is a find,
 * a create from a ModelType plus a complete vertex or edge that returns the new model's header, a
 * create linking an existing model header, and a remove. Only the symbol remove declares
 * IllegalArgumentException.
 */
package se.pelrabex.mt.shell.modeling;

import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;

public interface BreakdownsModel {

    
    Set<MTModelHeader> findBreakdowns(MTSymbolHeader sym);

    
    Set<MTModelHeader> findBreakdowns(MTEdgeHeader edge);

    
    MTModelHeader createBreakdown(ModelType type, MTCompleteVertex vertex);

    
    void createBreakdown(MTModelHeader model, MTSymbolHeader sym);

    
    void removeBreakdown(MTModelHeader model, MTCompleteSymbol sym) throws IllegalArgumentException;

    
    MTModelHeader createBreakdown(ModelType type, MTCompleteEdge edge);

    
    void createBreakdown(MTModelHeader model, MTEdgeHeader edge);

    
    void removeBreakdown(MTModelHeader model, MTCompleteEdge edge);

}
