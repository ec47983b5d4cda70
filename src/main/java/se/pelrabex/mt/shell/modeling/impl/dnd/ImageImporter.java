package se.pelrabex.mt.shell.modeling.impl.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.datatransfer.DropResult;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;

/**
 * Imports image files dropped on a model. An image dropped on a symbol that
 * has an image attribute is stored in that attribute; an image dropped on any
 * other symbol becomes the image of the dropped-on vertex. Images dropped on
 * the model's background are left to other importers.
 */
public class ImageImporter implements DropImport {

    private static final Logger LOG = Logger.getLogger(ImageImporter.class.getName());

    /**
     * Creates an importer of dropped image files.
     */
    public ImageImporter() {
    }

    @Override
    public boolean canImport(DataFlavor flavor, MTCompleteModel dropTarget, Point dropLocation) {
        return false;
    }

    @Override
    public boolean canImport(DataFlavor flavor, MTCompleteVertex dropTarget, Point dropLocation) {
        return isFileList(flavor) && findImageAttribute(dropTarget.getSymbol()) == null;
    }

    @Override
    public boolean canImport(DataFlavor flavor, MTCompleteSymbol dropTarget, Point dropLocation) {
        return isFileList(flavor) && findImageAttribute(dropTarget) != null;
    }

    @Override
    public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteModel model, Point dropLocation,
            MTRemoteChangeHandler errorHandler) {
        return new DropResult(false);
    }

    /**
     * Makes the first dropped image file the image of the vertex.
     */
    @Override
    public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteVertex vertex, Point dropLocation,
            MTRemoteChangeHandler errorHandler) {
        File image = findImageFile(data);
        ModelingModel model = findModelingModel(vertex.getModel());
        if (image == null || model == null || !model.getEditState().isEditable()) {
            return new DropResult(false);
        }
        try {
            model.setImage(Collections.singletonList(vertex), image.toURI().toURL());
            return new DropResult(true);
        } catch (MalformedURLException | RuntimeException ex) {
            LOG.log(Level.WARNING, "Could not set the image " + image, ex);
            return new DropResult(false);
        }
    }

    /**
     * Stores the first dropped image file in the image attribute of the
     * symbol, as a data URI.
     */
    @Override
    public Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteSymbol symbol, Point dropLocation,
            MTRemoteChangeHandler errorHandler) {
        File image = findImageFile(data);
        MTAttribute attribute = findImageAttribute(symbol);
        if (image == null || attribute == null) {
            return new DropResult(false);
        }
        try {
            String encoded = Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath()));
            attribute.setData("data:" + mimeType(image) + ";base64," + encoded);
            symbol.queueSave(errorHandler);
            return new DropResult(true);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Could not read the image " + image, ex);
            return new DropResult(false);
        }
    }

    private static boolean isFileList(DataFlavor flavor) {
        return DataFlavor.javaFileListFlavor.equals(flavor);
    }

    /**
     * @return the first file of the dropped file list that holds an image
     * ImageIO can read, or null
     */
    private static File findImageFile(Object data) {
        if (!(data instanceof List)) {
            return null;
        }
        for (Object o : (List<?>) data) {
            if (o instanceof File && ((File) o).isFile()) {
                File file = (File) o;
                try {
                    if (ImageIO.read(file) != null) {
                        return file;
                    }
                } catch (IOException ex) {
                    LOG.log(Level.FINE, "Not an image: " + file, ex);
                }
            }
        }
        return null;
    }

    /**
     * @return the first attribute of the symbol whose data type holds images,
     * or null
     */
    private static MTAttribute findImageAttribute(MTCompleteSymbol symbol) {
        List<MTAttribute> attributes = symbol.getAttributes(a -> a.getType() != null
                && a.getType().getDataType() != null
                && a.getType().getDataType().toLowerCase(Locale.ROOT).contains("image"));
        return attributes.isEmpty() ? null : attributes.get(0);
    }

    /**
     * @return the modeling model of the open page that shows the model, or
     * null if the model is not open
     */
    private static ModelingModel findModelingModel(MTCompleteModel model) {
        Binder binder = ExtensionFramework.getService(Binder.class);
        if (binder == null) {
            return null;
        }
        for (Page page : binder.findAllPages()) {
            if (page instanceof ModelingPage && model.equals(page.getContent())) {
                return ((ModelingPage) page).getModelingModel();
            }
        }
        return null;
    }

    private static String mimeType(File file) throws IOException {
        String type = Files.probeContentType(file.toPath());
        if (type != null && type.startsWith("image/")) {
            return type;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        String suffix = name.substring(name.lastIndexOf('.') + 1);
        return "image/" + (suffix.equals("jpg") ? "jpeg" : suffix);
    }
}
