package se.pelrabex.extensions.imageexport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Service writing a model as an image of one format.
 */
public interface ModelImageExporter {

    /**
     * @return the mime type of the written images, e.g. "image/png"
     */
    String getMimeType();

    /**
     * @return true if the format is offered to the user
     */
    boolean isVisibleInUI();

    /**
     * @return the file chooser filter for files of the format
     */
    FileNameExtensionFilter getFilter();

    /**
     * Writes the image of a model.
     *
     * @param model the model
     * @param language the language of the texts
     * @param os the stream to write to
     * @param properties export settings: "visibleLayers" (layer type UUIDs
     * separated by ':'), "disabledDecorators" (decorator UUIDs) and
     * "fillImgDirectory"; may be null
     * @throws IOException if writing fails
     */
    void write(MTCompleteModel model, MTLanguage language, OutputStream os, Properties properties) throws IOException;
}
