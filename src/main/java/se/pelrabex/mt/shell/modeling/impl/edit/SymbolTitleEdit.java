/*
 * Renames one vertex's symbol in one language and applies the given label bounds, with undo
 * restoring the old title and bounds. It also renames breakdown models whose titles are built from
 * this symbol's title. A background worker collects those models once, as title templates with a
 * placeholder. Each later title change starts a worker that waits for the previous one, then
 * writes the templates with the current title into the models and saves them. save() must run
 * before undo or redo, because every title worker blocks on that collecting worker.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Rectangle;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public class SymbolTitleEdit extends ModelingEdit {

  private final MTLanguage language;
  private final MTCompleteVertex vertex;
  private final String oldTitle;
  private final String newTitle;
  /**
   * Label bounds read from each vertex at construction, keyed by the same vertices as the new
   * bounds.
   */
  private final Map<MTCompleteVertex, Rectangle> oldLabelBounds;
  private final Map<MTCompleteVertex, Rectangle> newLabelBounds;
  /**
   * Breakdown models paired with their title templates, computed once and shared by every later
   * title change.
   */
  private final SwingWorker<Set<Map.Entry<MTModel, String>>, Void> renamedModels;
  /**
   * The most recently started title worker. Each new worker waits on it so breakdown renames
   * happen in the order the edits were made.
   */
  private SwingWorker<Void, Void> titleWorker;

  public SymbolTitleEdit(
          final DefaultModelingModel model,
          final MTRemoteChangeHandler errorHandler,
          final MTCompleteVertex vertex,
          final String title,
          final Map<MTCompleteVertex, Rectangle> labelBounds,
          final MTLanguage language) {
    super(model, null, errorHandler);
    this.vertex = vertex;
    // The raw title may contain soft hyphens, so every comparison against model titles uses
    // nonRaw.
    this.oldTitle = vertex.getSymbol().getRawTitle(language);
    this.newTitle = title;
    this.oldLabelBounds = labelBounds.keySet().stream()
            .collect(Collectors.toMap(
                    v -> v,
                    v -> v.getLabelBounds()));
    this.newLabelBounds = labelBounds;
    this.language = language;
    this.renamedModels = new SwingWorker<Set<Map.Entry<MTModel, String>>, Void>() {

      @Override
      protected Set<Map.Entry<MTModel, String>> doInBackground() throws Exception {
        Set<Map.Entry<MTModel, String>> result = new HashSet<>();
        // A breakdown of the symbol itself matches only if its title equals the old title. With
        // old title Pump, a model titled Pump gets the template consisting of the placeholder
        // alone.
        vertex.getSymbol().findBreakdowns().stream()
                .filter(m -> m.getTitle(language).equals(
                        nonRaw(oldTitle)))
                .map(m -> new AbstractMap.SimpleEntry<>(m, "###title-here###"))
                .forEach(result::add);
        // For an incoming edge from Tank, a breakdown titled Tank/Pump gets the template
        // Tank/###title-here###. Renaming to Valve then yields Tank/Valve.
        vertex.getInEdges().stream()
                .filter(edge -> !edge.getBreakdownUUIDs().isEmpty())
                .forEach(edge -> {
                  String from = edge.getFrom().getSymbol().getTitle(language);
                  edge.findBreakdowns().stream()
                          .filter(m -> m.getTitle(language).equals(
                                  from + "/" + nonRaw(oldTitle)))
                          .map(m -> new AbstractMap.SimpleEntry<>(m,
                                  from + "/###title-here###"))
                          .forEach(result::add);
                });
        // Outgoing edges use the mirrored form: Pump/Tank becomes ###title-here###/Tank.
        vertex.getOutEdges().stream()
                .filter(edge -> !edge.getBreakdownUUIDs().isEmpty())
                .forEach(edge -> {
                  String to = edge.getTo().getSymbol().getTitle(language);
                  edge.findBreakdowns().stream()
                          .filter(m -> m.getTitle(language).equals(
                                  nonRaw(oldTitle) + "/" + to))
                          .map(m -> new AbstractMap.SimpleEntry<>(m,
                                  "###title-here###/" + to))
                          .forEach(result::add);
                });

        return result;
      }
    };
  }

  @Override
  public void save() {
    // Starts the collecting worker before the first title worker, which waits on it.
    renamedModels.execute();
    setNewTitle();
  }

  @Override
  public void undo() throws CannotUndoException {
    super.undo();
    setOldTitle();
  }

  @Override
  public void redo() throws CannotRedoException {
    super.redo();
    setNewTitle();
  }

  private void setOldTitle() {
    setTitle(oldTitle, oldLabelBounds);
  }

  private void setNewTitle() {
    setTitle(newTitle, newLabelBounds);
  }

  private void setTitle(String title,
          Map<MTCompleteVertex, Rectangle> labelBounds) {
    vertex.getSymbol().setTitle(language, title);
    // The symbol save is queued right away, while breakdown model saves happen later in the title
    // worker.
    vertex.getSymbol().queueSave(getExceptionHandler());
    labelBounds.entrySet().stream()
            .forEach(e -> e.getKey()
                    .setLabelBounds(language, e.getValue()));
    // Captured in a final local so the new worker can wait on the one it replaces.
    final SwingWorker<Void, Void> previous = titleWorker;
    titleWorker = new SwingWorker<Void, Void>() {

      @Override
      protected Void doInBackground() throws Exception {
        if (previous != null) {
          try {
            // An ExecutionException from the previous worker is ignored here because that worker's
            // done() already logs it.
            previous.get();
          } catch (ExecutionException ex) {
            // logged by the previous worker
          }
        }
        // Blocks until the collecting worker finishes. The placeholder is replaced by the title
        // without soft hyphens.
        for (Map.Entry<MTModel, String> entry : renamedModels.get()) {
          entry.getKey().setTitle(language,
                  entry.getValue().replace("###title-here###",
                          nonRaw(title)));
          entry.getKey().save();
        }
        return null;
      }

      @Override
      protected void done() {
        try {
          get();
        } catch (InterruptedException | ExecutionException ex) {
          // getClass() here is the anonymous worker's class, so the logger is named after it.
          Logger.getLogger(getClass().getName()).log(Level.WARNING,
                  "Could not update breakdown models", ex);
        }
      }
    };
    titleWorker.execute();

    // Fires immediately, without waiting for the breakdown models to be renamed.
    fireChange();
  }

  private String nonRaw(String title) {
    return title.replaceAll("\u00ad", "");
  }

}
