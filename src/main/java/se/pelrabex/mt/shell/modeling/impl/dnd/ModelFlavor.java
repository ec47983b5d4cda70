package se.pelrabex.mt.shell.modeling.impl.dnd;

import java.awt.datatransfer.DataFlavor;

/**
 * The data flavor of symbols and relations copied from a model. Its transfer
 * data is a {@link java.util.List} holding the copy action (an Integer, 1 for
 * copy and 2 for move) followed by the copied vertices and edges.
 * <p>
 * Every instance has the same MIME type, so instances are equal and can be
 * created wherever the flavor is needed.
 */
public class ModelFlavor extends DataFlavor {

    /** The MIME type of the flavor. */
    private static final String MIME_TYPE = "application/x-2c8-model-selection; class=java.util.List";

    /**
     * Creates the model selection flavor.
     */
    public ModelFlavor() {
        super(MIME_TYPE, "2c8 model selection");
    }
}
