/*
 * Swing drop handler for the modeling view that passes dropped data to DropImport importers,
 * namely the extension services plus one built-in ImageImporter. canImport maps the drop point to
 * model coordinates, looks for a vertex there, and accepts when some importer takes a flavor for
 * the model on an empty spot, or for the vertex or its symbol. Acceptance also depends on the edit
 * state and the symbol's write rights. While hovering it highlights the symbol and schedules a
 * timer to clear the highlight. importData runs canImport again, calls the matching importers and
 * waits for their futures on a SwingWorker before clearing the highlight. Dragging out of the view
 * carries no data.
 */
package se.pelrabex.mt.shell.modeling.impl.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingView;

/**
 * A TransferHandler for the ModelingModel
 */
public class ModelingTransferHandler extends TransferHandler {

    /**
     * A daemon timer, so pending unset tasks never keep the JVM alive.
     */
    private Timer unsetTimer = new Timer(true);
    /**
     * True while imports run, so the timer tasks leave the highlight in place.
     */
    private boolean dropStarted = false;
    private ModelingView view;
    private ModelingModel model;
    /**
     * The last vertex whose symbol was highlighted, so setDropTarget is called only when the
     * hovered vertex changes.
     */
    private MTCompleteVertex previousVertex;
    /**
     * Time of the latest canImport call; together with unsetDelay it decides when a highlight has
     * gone stale.
     */
    private long lastVisited;
    /**
     * Delay in milliseconds both for scheduling the unset task and for judging staleness.
     */
    private int unsetDelay = 200;
    private ImageImporter imageImporter;

    public ModelingTransferHandler(ModelingView view, ModelingModel model) {
        this.view = view;
        this.model = model;
        this.imageImporter = new ImageImporter();
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // Offers no flavors, so a drag started from the view carries nothing importable.
        return new Transferable() {

            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[0];
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return false;
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                return null;
            }
        };
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
    }

    @Override
    public boolean canImport(final TransferHandler.TransferSupport supp) {
        // Swing calls canImport repeatedly while a drag moves over the view; each call refreshes
        // this timestamp.
        lastVisited = System.currentTimeMillis();
        boolean canImport = false;
        TransferHandler.DropLocation dropLocation = supp.getDropLocation();
        Point viewPoint = dropLocation.getDropPoint();
        Point modelPoint = view.getModelPoint(viewPoint);
        MTCompleteVertex vertex = model.getVertex(modelPoint, false, Collections.EMPTY_LIST);
        // The loop stops at the first accepted flavor. On an empty spot only model importers
        // count. On a vertex, either a vertex importer or a symbol importer will do, and the
        // symbol path also needs the current user's write access and no revision lock.
        for (final DataFlavor flavor : supp.getDataFlavors()) {
            if (vertex == null && hasModelImporter(flavor, model.getModelData(), modelPoint)) {
                if (model.getEditState().isEditable()) {
                    canImport = true;
                    break;
                }
            } else {
                if (vertex != null) {
                    if (hasVertexImporter(flavor, vertex, modelPoint)
                            && model.getEditState().isEditable()) {
                        canImport = true;
                        break;
                    }
                    if (hasSymbolImporter(flavor, vertex.getSymbol(), modelPoint)
                            && model.getEditState().isEditable() && isEditable(vertex.getSymbol())) {
                        canImport = true;
                        break;
                    }
                }
            }
        }

        // The highlight changes only on acceptance. Moving onto an empty spot clears it once,
        // moving to a different vertex switches it, and a rejected position leaves it for the
        // timer to clear.
        if (canImport) {
            if (vertex == null) {
                if (previousVertex != null) {
                    view.setDropTarget(null);
                    previousVertex = null;
                }
            } else {
                if (!vertex.equals(previousVertex)) {
                    view.setDropTarget(vertex.getSymbol());
                    previousVertex = vertex;
                }
                // Each accepted hover schedules its own task. With calls at 0, 50 and 100 ms,
                // tasks fire at 200, 250 and 300; the first two see gaps of 100 and 150 ms and
                // keep the highlight, and the last sees 200 ms and clears it if no call came
                // since.
                startUnsetDropTargetTimer();
            }
        }
        return canImport;
    }

    @Override
    public boolean importData(final TransferHandler.TransferSupport supp) {
        // Running the check again also updates the highlight and lastVisited for this final drop
        // position.
        boolean canImport = canImport(supp);
        if (!canImport) {
            return false;
        }


        TransferHandler.DropLocation dropLocation = supp.getDropLocation();
        Point viewPoint = dropLocation.getDropPoint();
        Point modelPoint = view.getModelPoint(viewPoint);
        MTCompleteVertex vertex = model.getVertex(modelPoint, false, Collections.EMPTY_LIST);


        // Set before any importer starts, so timer tasks that are already pending skip clearing
        // the highlight during the import.
        setDropStart(true);
        //Call each importer with the transfer data
        final Set<Future<Boolean>> results = new HashSet<Future<Boolean>>();
        // Every importer is tried with every flavor, so one drop can start several imports.
        for (DropImport reader : getDropImports()) {
            for (DataFlavor flavor : supp.getDataFlavors()) {
                Future<Boolean> result = null;
                if (vertex == null && reader.canImport(flavor, model.getModelData(), modelPoint)) {
                    result = doImport(supp, flavor, reader, model.getModelData(), modelPoint);
                } else if (vertex != null) {
                    if (reader.canImport(flavor, vertex, modelPoint) && model.getEditState().isEditable()) {
                        result = doImport(supp, flavor, reader, vertex, modelPoint);
                    }
                    if (reader.canImport(flavor, vertex.getSymbol(), modelPoint)
                            && model.getEditState().isEditable() && isEditable(vertex.getSymbol())) {
                        result = doImport(supp, flavor, reader, vertex.getSymbol(), modelPoint);
                    }
                }

                // A null result means no importer matched, or the data could not be fetched or had
                // the wrong type.
                if (result != null) {
                    results.add(result);
                }
            }
        }
        // Waiting on the futures in the background keeps the event thread free. done then restores
        // focus and clears the drop state first, and only afterwards get() rethrows any importer
        // failure as a RuntimeException.
        new SwingWorker() {

            protected Object doInBackground() throws Exception {
                for (Future<Boolean> result : results) {
                    result.get();
                }
                return null;
            }

            protected void done() {
                view.getViewComponent().requestFocusInWindow();
                view.setDropTarget(null);
                setDropStart(false);
                try {
                    get();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
        // True means the imports were started, not that they finished or succeeded.
        return true;
    }

    /**
     * Keeps the local flag and the view's flag in step.
     */
    private void setDropStart(boolean start) {
        this.dropStarted = start;
        view.setDropStarted(start);
    }

    /**
     * Checks that the current store user can write the symbol and that it is not revision-locked.
     */
    private boolean isEditable(MTCompleteSymbol symbol) {
        MTUser currentUser = ExtensionFramework.getStore().getCurrentUser();
        return symbol.canUserWrite(currentUser) && !symbol.isRevisionLocked();
    }

    /**
     * True if any importer, in getDropImports order, accepts the flavor for this vertex.
     */
    private boolean hasVertexImporter(final DataFlavor flavor, final MTCompleteVertex vertex, final Point dropLocation) {
        for (DropImport importer : getDropImports()) {
            if (importer.canImport(flavor, vertex, dropLocation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any importer accepts the flavor for this symbol.
     */
    private boolean hasSymbolImporter(final DataFlavor flavor, final MTCompleteSymbol symbol, final Point dropLocation) {
        for (DropImport importer : getDropImports()) {
            if (importer.canImport(flavor, symbol, dropLocation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any importer accepts the flavor for the model as a whole, used for drops on empty
     * space.
     */
    private boolean hasModelImporter(final DataFlavor flavor, final MTCompleteModel model, final Point dropLocation) {
        for (DropImport importer : getDropImports()) {
            if (importer.canImport(flavor, model, dropLocation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilt on each call, so services registered later are picked up; the built-in image
     * importer always comes last.
     */
    private List<DropImport> getDropImports() {
        List<DropImport> importers = new ArrayList<DropImport>();
        importers.addAll(ExtensionFramework.getServices(DropImport.class));
        importers.add(imageImporter);
        return importers;
    }

    /**
     * The timer thread hands the check to the event thread, because it reads and changes state
     * that the drag callbacks also use on that thread.
     */
    private void startUnsetDropTargetTimer() {
        TimerTask tt = new TimerTask() {

            public void run() {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        if (dropStarted) {
                            return;
                        }
                        long time = System.currentTimeMillis();
                        if (time - lastVisited >= unsetDelay) {
                            view.setDropTarget(null);
                        }
                    }
                });
            }
        };
        unsetTimer.schedule(tt, unsetDelay);
    }

    /**
     * Fetches the data for the flavor and passes it to the importer only if it is an instance of
     * the flavor's representation class. A mismatch, an unsupported flavor or an IOException gives
     * null, and the exceptions are also logged.
     */
    private Future<Boolean> doImport(final TransferHandler.TransferSupport supp,
            final DataFlavor flavor, final DropImport reader,
            final MTCompleteVertex vertex, Point dropLocation) {

        try {
            Object data = supp.getTransferable().getTransferData(flavor);
            if (!flavor.getRepresentationClass().isInstance(data)) {
                return null;
            }
            return reader.importData(data, flavor, vertex, dropLocation, model.getDefaultErrorHandler());
        } catch (UnsupportedFlavorException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
            return null;
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
            return null;
        }
    }

    /**
     * Same steps as the vertex overload, with the symbol as the import target.
     */
    private Future<Boolean> doImport(final TransferHandler.TransferSupport supp,
            final DataFlavor flavor, final DropImport reader,
            final MTCompleteSymbol symbol, Point dropLocation) {

        try {
            Object data = supp.getTransferable().getTransferData(flavor);
            if (!flavor.getRepresentationClass().isInstance(data)) {
                return null;
            }
            return reader.importData(data, flavor, symbol, dropLocation, model.getDefaultErrorHandler());
        } catch (UnsupportedFlavorException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
            return null;
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
            return null;
        }
    }

    /**
     * Same steps again, with the whole model as the target, for drops on empty space.
     */
    private Future<Boolean> doImport(final TransferHandler.TransferSupport supp,
            final DataFlavor flavor, final DropImport reader,
            final MTCompleteModel modelData, Point dropLocation) {

        try {
            Object data = supp.getTransferable().getTransferData(flavor);
            if (!flavor.getRepresentationClass().isInstance(data)) {
                return null;
            }
            return reader.importData(data, flavor, modelData, dropLocation, model.getDefaultErrorHandler());
        } catch (UnsupportedFlavorException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
            return null;
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
            return null;
        }
    }
}
