package se.pelrabex.extender.services;

import galvovan.sidebars.dnd.DocumentExtensionTransferHandler;
import galvovan.sidebars.dnd.ExtensionDocumentList;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.datatransfer.DropResult;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/**
 * A DropImport implementation that is only able to import Extension Documents
 * dropped on a model or symbol.
 */
public class ExtensionDocumentDropImport implements DropImport {

    /**
     * Returns true if flavor is the extension document flavor
     *
     */
    @Override
    public boolean canImport(DataFlavor flavor, MTCompleteModel dropTarget, Point dropLocation) {
        // Extension documents are accepted only on a model background or on a symbol. Vertices,
        // edges and drops without a context always refuse.
        if (flavor.match(DocumentExtensionTransferHandler.EXTENSION_DOCUMENT_FLAVOR)) {
            return true;
        }
        return false;
    }

    /**
     * Returns if the drop content flavor is allowed to be dropped on the vertex
     *
     */
    @Override
    public boolean canImport(DataFlavor flavor, MTCompleteVertex dropTarget, Point dropLocation) {
        // Nothing can be dropped on a vertex.
        return false;
    }

    /**
     * Returns if the drop content flavor is allowed to be dropped on the edge
     *
     */
    public boolean canImport(DataFlavor flavor, MTCompleteEdge dropTarget, Point dropLocation) {
        // Nothing can be dropped on an edge.
        return false;
    }

    /**
     * Returns if the drop content flavor is allowed to be dropped on the symbol
     *
     */
    @Override
    public boolean canImport(DataFlavor flavor, MTCompleteSymbol dropTarget, Point dropLocation) {
        if (flavor.match(DocumentExtensionTransferHandler.EXTENSION_DOCUMENT_FLAVOR)) {
            return true;
        }
        return false;
    }

    public boolean canImportContextless(DataFlavor flavor) {
        // Drops without a target are never accepted.
        return false;
    }

    /**
     * Called when data is dropped on a vertex. Not supported.
     *
     * @param data Which data was dropped.
     * @param flavor Which DataFLavor of available was used.
     * @param vertex The vertex the data was dropped on.
     * @param dropLocation Where within the vertex the data was dropped.
     * @param errorHandler The handler to notify in case of error.
     * @return True if the data was imported, false if not.
     */
    @Override
    public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteVertex vertex, Point dropLocation, MTRemoteChangeHandler errorHandler) {
        // A DropResult holding false tells the caller that nothing was imported.
        return new DropResult(false);
    }

    /**
     * Called when data is dropped on a diagram's background.
     *
     * @param data Which data was dropped.
     * @param flavor Which DataFLavor of available was used.
     * @param model The model the data was dropped on.
     * @param dropLocation Where within the model the data was dropped.
     * @param errorHandler The handler to notify in case of error.
     * @return True if the data was imported, false if not.
     */
    @Override
    public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteModel model, Point dropLocation, MTRemoteChangeHandler errorHandler) {
        // A null symbol makes importExtensionDocument connect the documents to the model.
        boolean result = importExtensionDocument(data, null, model);
        return new DropResult(result);
    }

    /**
     * Called when data is dropped on an edge. Not supported.
     *
     * @param data Which data was dropped.
     * @param flavor Which DataFLavor of available was used.
     * @param edge The edge the data was dropped on.
     * @param dropLocation Where within the edge the data was dropped.
     * @param errorHandler The handler to notify in case of error.
     * @return True if the data was imported, false if not.
     */
    public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteEdge edge, Point dropLocation, MTRemoteChangeHandler errorHandler) {
        return new DropResult(false);
    }

    /**
     * Called when data is dropped on a symbol.
     *
     * @param data Which data was dropped.
     * @param flavor Which DataFLavor of available was used.
     * @param symbol The symbol the data was dropped on.
     * @param dropLocation Where within the symbol the data was dropped.
     * @param errorHandler The handler to notify in case of error.
     * @return True if the data was imported, false if not.
     */
    @Override
    public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteSymbol symbol, Point dropLocation, MTRemoteChangeHandler errorHandler) {
        // When a symbol is given it takes precedence, so the model is passed as null.
        boolean result = importExtensionDocument(data, symbol, null);
        return new DropResult(result);
    }

    /**
     * Called when data is dropped somewhere not on a vertex, edge, symbol or
     * model. Not supported.
     *
     * @param data Which data was dropped.
     * @param flavor Which DataFLavor of available was used.
     * @return True if the data was imported, false if not.
     */
    public Future<Boolean> importData(Object data, DataFlavor flavor) {
        // This always reports that nothing was imported.
        return new DropResult(false);
    }

    /**
     * Connects the dropped extension documents to the symbol, or to the model
     * if no symbol is given, and queues them for saving.
     *
     * @param data Which data was dropped.
     * @param s Which MTCompleteSymbol it was dropped upon.
     * @param model Which MTCompleteModel is should be imported to.
     * @return True if the data was successfully imported, false otherwise.
     */
    private boolean importExtensionDocument(Object data, MTCompleteSymbol s, MTCompleteModel model) {

        // This relies on canImport having matched the extension document flavor. Any other data
        // fails this cast with a ClassCastException.
        ExtensionDocumentList docList = (ExtensionDocumentList) data;

        List<MTExtensionDocument> docs = new ArrayList<>();
        // The documents are collected first, so every one is connected before any save is queued.
        for (Iterator<MTExtensionDocument> it = docList.iterator(); it.hasNext();) {
            docs.add(it.next());
        }
        // When a symbol is given, the documents attach to it. Otherwise they attach to the model.
        if (s == null) {

            for (MTExtensionDocument doc : docs) {
                doc.connectTo(model);
            }

        } else {
            for (MTExtensionDocument doc : docs) {
                doc.connectTo(s);
            }
        }
        // Saves are only queued here, not waited for.
        for (MTExtensionDocument doc : docs) {
            doc.queueSave();
        }

        // This always returns true. A failure shows up only as an exception thrown by connectTo or
        // queueSave.
        return true;
    }
}
