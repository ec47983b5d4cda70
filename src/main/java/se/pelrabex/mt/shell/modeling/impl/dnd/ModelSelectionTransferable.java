package se.pelrabex.mt.shell.modeling.impl.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * The clipboard contents of copied or cut model elements. Besides the
 * elements themselves ({@link ModelFlavor}) it offers an image of them, and,
 * when they were rendered, a PNG, bitmap, EMF or SVG stream and an image file
 * for pasting into other applications.
 */
public class ModelSelectionTransferable implements Transferable {

    private static final DataFlavor PNG_FLAVOR = streamFlavor("image/png", "PNG image");
    private static final DataFlavor BITMAP_FLAVOR = streamFlavor("image/bmp", "Bitmap image");
    private static final DataFlavor EMF_FLAVOR = streamFlavor("image/x-emf", "Enhanced metafile");
    private static final DataFlavor SVG_FLAVOR = streamFlavor("image/svg+xml", "SVG image");

    static {
        // Let native applications see the image streams under their MIME types
        FlavorMap map = SystemFlavorMap.getDefaultFlavorMap();
        if (map instanceof SystemFlavorMap) {
            SystemFlavorMap flavorMap = (SystemFlavorMap) map;
            for (DataFlavor flavor : new DataFlavor[] { PNG_FLAVOR, BITMAP_FLAVOR, EMF_FLAVOR, SVG_FLAVOR }) {
                String nat = flavor.getPrimaryType() + "/" + flavor.getSubType();
                flavorMap.addUnencodedNativeForFlavor(flavor, nat);
                flavorMap.addFlavorForUnencodedNative(nat, flavor);
            }
        }
    }

    private final int action;
    private final List<MTCompleteVertex> vertices;
    private final List<MTCompleteEdge> edges;
    private final Map<DataFlavor, Object> images = new LinkedHashMap<>();
    private final DataFlavor modelFlavor = new ModelFlavor();

    /**
     * @param action 1 if the elements were copied, 2 if they were cut (moved)
     * @param vertices the copied vertices
     * @param edges the copied edges
     * @param bitmap the elements as a BMP image, or null
     * @param png the elements as a PNG image, or null
     * @param emf the elements as an EMF image, or null
     * @param svg the elements as an SVG image, or null
     * @param imageFile a file with an image of the elements, or null
     * @param image an image of the elements, or null
     */
    public ModelSelectionTransferable(int action, List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges,
            byte[] bitmap, byte[] png, byte[] emf, byte[] svg, File imageFile, BufferedImage image) {
        this.action = action;
        this.vertices = new ArrayList<>(vertices);
        this.edges = new ArrayList<>(edges);
        if (png != null) {
            images.put(PNG_FLAVOR, png);
        }
        if (bitmap != null) {
            images.put(BITMAP_FLAVOR, bitmap);
        }
        if (emf != null) {
            images.put(EMF_FLAVOR, emf);
        }
        if (svg != null) {
            images.put(SVG_FLAVOR, svg);
        }
        if (imageFile != null) {
            images.put(DataFlavor.javaFileListFlavor, Collections.singletonList(imageFile));
        }
        if (image != null) {
            images.put(DataFlavor.imageFlavor, image);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        List<DataFlavor> flavors = new ArrayList<>();
        flavors.add(modelFlavor);
        flavors.addAll(images.keySet());
        return flavors.toArray(new DataFlavor[flavors.size()]);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return modelFlavor.equals(flavor) || images.containsKey(flavor);
    }

    /**
     * For the {@link ModelFlavor} returns a list holding the action as an
     * Integer followed by the vertices and the edges; for an image flavor the
     * image, the file list or a stream of the image bytes.
     */
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (modelFlavor.equals(flavor)) {
            List<Object> data = new ArrayList<>();
            data.add(action);
            data.addAll(vertices);
            data.addAll(edges);
            return data;
        }
        Object data = images.get(flavor);
        if (data == null) {
            throw new UnsupportedFlavorException(flavor);
        }
        if (data instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) data);
        }
        return data;
    }

    private static DataFlavor streamFlavor(String mimeType, String name) {
        return new DataFlavor(mimeType + "; class=java.io.InputStream", name);
    }
}
