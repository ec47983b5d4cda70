/*
 * Reorders the Z order of a list of vertices by rotating their values, and keeps the values from
 * before the last move for undo. Redo calls move again, which records fresh old values, and both
 * undo and redo then fire a change and queue saves.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * A vertices sequence Z-order edit
 */
public class ZMoveEdit extends ModelingEdit {

  /**
   * Z order of each vertex just before the latest move, refilled on every move.
   */
  private final HashMap<MTCompleteVertex, Integer> oldZ;
  /**
   * The list must not be empty, because move calls next() once without checking.
   */
  private final List<MTCompleteVertex> changedVertices;

  public ZMoveEdit(final DefaultModelingModel model,
          final List<MTCompleteVertex> vertices,
          final MTRemoteChangeHandler errorHandler) {
    super(model, null, errorHandler);
    oldZ = new HashMap<>();
    this.changedVertices = new ArrayList<>(vertices);
  }

  @Override
  public void save() {
    changedVertices.stream().forEach(v
            -> v.queueSave(getExceptionHandler()));
  }

  @Override
  public void undo() throws CannotUndoException {
    super.undo();
    changedVertices.stream().forEach(v -> {
      // A vertex with no recorded value is left alone, so undo before any move changes nothing.
      if (oldZ.containsKey(v)) {
        v.setZOrder(oldZ.get(v));
      }
    });
    fireChange();
    save();
  }

  @Override
  public void redo() throws CannotRedoException {
    super.redo();
    move();
    fireChange();
    save();
  }

  public void move() {
    oldZ.clear();
    // Old values are recorded before any swap so undo sees the original order.
    changedVertices.stream().forEach(v -> oldZ.put(v, v.getZOrder()));
    // swap z orders of the first vertex with each following vertex
    Iterator<MTCompleteVertex> it = changedVertices.iterator();
    MTCompleteVertex myVertex = it.next();
    // With A=1, B=2, C=3, the first pass gives A=2 and B=1, and the second gives A=3 and C=2. Each
    // later vertex takes its predecessor's value, and the first vertex takes the last vertex's
    // value.
    while (it.hasNext()) {
      MTCompleteVertex current = it.next();
      int tmp = myVertex.getZOrder();
      myVertex.setZOrder(current.getZOrder());
      current.setZOrder(tmp);
    }

  }

}
