package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * A modeling edit that may optionally change some of the members of a complete
 * symbol
 * @param <T> the type of property used
 */
public abstract class SymbolAttributeEdit<T> extends ModelingEdit {

  private Collection<MTCompleteSymbol> symbols;
  private Map<MTCompleteSymbol, T> oldAttributeMap;

  public SymbolAttributeEdit(
          final DefaultModelingModel model,
          final Collection<MTCompleteSymbol> symbols,
          final MTRemoteChangeHandler errorHandler) {
    super(model, null, errorHandler);
    // The caller's collection is kept as is, so later changes to it change which symbols are
    // edited, saved and undone.
    this.symbols = symbols;
    oldAttributeMap = new HashMap<>();
  }

  /**
   * Preserve information for undo
   * @param symbol the symbol that is being changed
   * @param attribute the value before changing
   */
  protected final void setOldAttribute(MTCompleteSymbol symbol, T attribute) {
    // Only the first value per symbol is kept. doSetAttribute runs again on every redo, and
    // overwriting would record the edit's own value as the old one.
    if (!oldAttributeMap.containsKey(symbol)) {
      oldAttributeMap.put(symbol, attribute);
    }
  }

  /**
   * @param symbol the symbol
   * @return the value as it was before changing
   */
  protected final T getOldAttribute(MTCompleteSymbol symbol) {
    // Returns null for a symbol never recorded through setOldAttribute.
    return oldAttributeMap.get(symbol);
  }

  /**
   * Defines change behavior so that old attribute map can be filled when undoing
   * @param symbol the symbol to change
   */
  protected abstract void doSetAttribute(MTCompleteSymbol symbol);

  /**
   * Defines revert behavior so that properties are reverted correctly
   * @param symbol the symbol to revert
   */
  protected abstract void undoSetAttribute(MTCompleteSymbol symbol);

  @Override
  public final void save() {
    for (MTCompleteSymbol symbol : symbols) {
      symbol.queueSave(getExceptionHandler());
    }
  }

  /**
   * Applies the change to all symbols and fires a change
   */
  public final void setAttribute() {
    for (MTCompleteSymbol symbol : symbols) {
      doSetAttribute(symbol);
    }
    fireChange();
  }

  @Override
  public final void redo() throws CannotRedoException {
    super.redo();
    setAttribute();
    save();
  }
  
  @Override
  public final void undo() throws CannotUndoException {
    // Reverts every symbol, then queues saves before firing the change. redo fires the change
    // first, inside setAttribute, and saves after.
    super.undo();
    for (MTCompleteSymbol symbol : symbols) {
      undoSetAttribute(symbol);
    }
    save();
    fireChange();
  }

}
