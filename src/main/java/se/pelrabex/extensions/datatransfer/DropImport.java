package se.pelrabex.extensions.datatransfer;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.util.concurrent.Future;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/**
 * Service importing data dropped on a model, on a vertex or on the symbol of
 * a vertex in the modeling view.
 */
public interface DropImport {

    /**
     * @return true if data of the flavor can be dropped on the model's
     * background at the location
     */
    boolean canImport(DataFlavor flavor, MTCompleteModel dropTarget, Point dropLocation);

    /**
     * @return true if data of the flavor can be dropped on the vertex at the
     * location
     */
    boolean canImport(DataFlavor flavor, MTCompleteVertex dropTarget, Point dropLocation);

    /**
     * @return true if data of the flavor can be dropped on the symbol at the
     * location
     */
    boolean canImport(DataFlavor flavor, MTCompleteSymbol dropTarget, Point dropLocation);

    /**
     * Imports data dropped on the model's background.
     *
     * @param data the dropped data
     * @param flavor the flavor of the data
     * @param model the model the data was dropped on
     * @param dropLocation where in the model the data was dropped
     * @param errorHandler the handler to notify of failed changes
     * @return the result, true if the data was imported
     */
    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteModel model, Point dropLocation,
            MTRemoteChangeHandler errorHandler);

    /**
     * Imports data dropped on a vertex.
     *
     * @param data the dropped data
     * @param flavor the flavor of the data
     * @param vertex the vertex the data was dropped on
     * @param dropLocation where in the model the data was dropped
     * @param errorHandler the handler to notify of failed changes
     * @return the result, true if the data was imported
     */
    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteVertex vertex, Point dropLocation,
            MTRemoteChangeHandler errorHandler);

    /**
     * Imports data dropped on the symbol of a vertex.
     *
     * @param data the dropped data
     * @param flavor the flavor of the data
     * @param symbol the symbol the data was dropped on
     * @param dropLocation where in the model the data was dropped
     * @param errorHandler the handler to notify of failed changes
     * @return the result, true if the data was imported
     */
    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteSymbol symbol, Point dropLocation,
            MTRemoteChangeHandler errorHandler);
}
