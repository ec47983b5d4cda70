/*
 * Switches a group of symbols to one symbol variant and that variant's type, and remembers each
 * symbol's previous variant so the change can be undone. doSwitch locks all symbols through the
 * symbol store and then sets type and variant on each. Undo and redo do their store work on a
 * SwingWorker background thread. Only when that work reports success do they fire a model change
 * and queue saves in done(), on the event thread.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * A modeling edit that switches the type and variant of symbols
 */
public class SwitchSymbolTypeEdit extends ModelingEdit {

  /**
   * A copy of the caller's collection, so later changes to that collection do not alter which
   * symbols this edit switches.
   */
  private final Collection<MTCompleteSymbol> symbols;
  /**
   * Each symbol's variant at construction time. Undo restores the type from this variant's
   * getType(), so no separate type is stored.
   */
  private Map<MTCompleteSymbol, SymbolVariant> oldVariants;
  private final SymbolVariant symbolVariant;
  private final MTSymbolStore symbolStore;

  public SwitchSymbolTypeEdit(
          final DefaultModelingModel model,
          final Collection<MTCompleteSymbol> symbols,
          final SymbolVariant symbolVariant,
          MTSymbolStore symbolStore,
          final MTRemoteChangeHandler errorHandler) {
    super(model, null, errorHandler);
    this.symbolVariant = symbolVariant;
    this.symbols = new ArrayList<>(symbols);
    this.symbolStore = symbolStore;
    oldVariants = new HashMap<>();
    // The previous variants are captured here, so the edit must be built before doSwitch changes
    // the symbols.
    symbols.forEach(symbol -> oldVariants.put(symbol, symbol.getVariant()));
  }

  /**
   * Returns false only when a remote change exception is reported to the handler. An access
   * exception is logged, and the method still returns true.
   */
  public boolean doSwitch() {
    try {
      // All symbols are locked in one call before any is modified, so if the lock throws, no
      // symbol has been changed.
      symbolStore.batchLock(symbols);
      symbols.forEach(symbol -> {
        // The type is taken from the new variant so that each symbol's type and variant agree.
        symbol.setType(symbolVariant.getType());
        symbol.setVariant(symbolVariant);
      });
    } catch (MTAccessException ex) {
      Logger.getLogger(SwitchSymbolTypeEdit.class.getName()).log(
              Level.SEVERE,
              null, ex);
    } catch (MTRemoteChangeException ex) {
      getExceptionHandler().remoteChangeException(ex);
      return false;
    }
    return true;
  }

  @Override
  public void undo() throws CannotUndoException {
    super.undo();
    // The restore runs in doInBackground off the event thread, and done() later runs on the event
    // thread.
    final SwingWorker<Boolean, Void> w = new SwingWorker<Boolean, Void>() {

      @Override
      protected Boolean doInBackground() throws Exception {
        try {
          symbolStore.batchLock(symbols);
          // Iterates the HashMap, so symbols are restored in no fixed order.
          oldVariants.entrySet().forEach(entry -> {
            MTCompleteSymbol symbol = entry.getKey();
            SymbolVariant oldSymbolVariant = entry.getValue();
            symbol.setType(oldSymbolVariant.getType());
            symbol.setVariant(oldSymbolVariant);
          });
        } catch (MTAccessException ex) {
          Logger.getLogger(SwitchSymbolTypeEdit.class.getName()).log(
                  Level.SEVERE,
                  null, ex);
        } catch (MTRemoteChangeException ex) {
          Logger.getLogger(SwitchSymbolTypeEdit.class.getName()).log(
                  Level.SEVERE,
                  null, ex);
          getExceptionHandler().remoteChangeException(ex);
          return false;
        }
        return true;
      }

      @Override
      protected void done() {
        try {
          // get() yields doInBackground's result, so a failed restore neither fires a change nor
          // queues saves.
          if (get()) {
            fireChange();
            save();
          }
        } catch (InterruptedException | ExecutionException ex) {
          Logger.getLogger(SwitchSymbolTypeEdit.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    };
    w.execute();

  }

  @Override
  public void redo() throws CannotRedoException {
    super.redo();
    final SwingWorker<Boolean, Void> w = new SwingWorker<Boolean, Void>() {

      @Override
      protected Boolean doInBackground() throws Exception {
        // Reuses doSwitch, so redo applies the same variant as the first switch.
        return doSwitch();
      }

      @Override
      protected void done() {
        try {
          if (get()) {
            fireChange();
            save();
          }
        } catch (InterruptedException | ExecutionException ex) {
          Logger.getLogger(SwitchSymbolTypeEdit.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    };
    w.execute();
  }

  /**
   * Saves are only queued with this edit's exception handler. The method does not wait for them.
   */
  @Override
  public void save() {
    // store types
    symbols.forEach(symbol -> symbol.queueSave(getExceptionHandler()));
  }

}
