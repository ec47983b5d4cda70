package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * A modeling model edit that may optionally change some of the members of
 * several complete vertices
 *
 * @param <T> the type of property used
 */
public abstract class VertexAttributeEdit<T> extends ModelingEdit {

  private Collection<MTCompleteVertex> vertices;
  private Map<MTCompleteVertex, T> oldAttributeMap;

  public VertexAttributeEdit(
          final DefaultModelingModel model,
          final Collection<MTCompleteVertex> vertices,
          final MTRemoteChangeHandler exceptionHandler) {
    super(model, null, exceptionHandler);
    // The caller's collection is kept as is, so later changes to it change which vertices are
    // edited, saved and undone.
    this.vertices = vertices;
    oldAttributeMap = new HashMap<>();
  }

  /**
   * Preserve information for undo
   * @param vertex the vertex that is being changed
   * @param attribute the value before changing
   */
  protected final void setOldAttribute(MTCompleteVertex vertex, T attribute) {
    // Only the first value per vertex is kept. doSetAttribute runs again on every redo, and
    // overwriting would record the edit's own value as the old one.
    if (!oldAttributeMap.containsKey(vertex)) {
      oldAttributeMap.put(vertex, attribute);
    }
  }

  /**
   * @param vertex the vertex
   * @return the value as it was before changing
   */
  protected final T getOldAttribute(MTCompleteVertex vertex) {
    // Returns null for a vertex never recorded through setOldAttribute.
    return oldAttributeMap.get(vertex);
  }

  /**
   * Defines change behavior so that old attribute map can be filled when undoing
   * @param vertex the vertex to change
   */
  protected abstract void doSetAttribute(MTCompleteVertex vertex);

  /**
   * Defines revert behavior so that properties are reverted correctly
   * @param vertex the vertex to revert
   */
  protected abstract void undoSetAttribute(MTCompleteVertex vertex);

  @Override
  public final void save() {
    for (MTCompleteVertex vertex : vertices) {
      vertex.queueSave(getExceptionHandler());
    }
  }

  /**
   * Applies the change to all vertices and fires a change
   */
  public final void setAttribute() {
    for (MTCompleteVertex vertex : vertices) {
      doSetAttribute(vertex);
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
    // Reverts every vertex, then queues saves before firing the change. redo fires the change
    // first, inside setAttribute, and saves after.
    super.undo();
    for (MTCompleteVertex vertex : vertices) {
      undoSetAttribute(vertex);
    }
    save();
    fireChange();
  }

}
