/*
 * Puts a selection of vertices and edges on the system clipboard with one extra image form picked
 * by the format, and reads model data back for pasting. setClipboardContents renders the chosen
 * form and always a plain image, keeps only edges with both ends selected, wraps it all in a
 * ModelSelectionTransferable and passes it to setContents. setContents installs an empty
 * transferable first and swaps in the real one about 100 ms later on the Swing event thread.
 * getClipboardContents reads a mixed list of an Integer action, vertices and edges, and clears the
 * clipboard after a move.
 */
package se.pelrabex.mt.shell.modeling.impl.dnd;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;

public class ModelingClipboardHandler implements ClipboardOwner {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Used both to test for and to fetch model data, so canPaste and getClipboardContents agree on
     * what counts as pasteable.
     */
    private final DataFlavor mFlavor = new ModelFlavor();
    private final ImageRendererUtil imageRenderer;
    private final Clipboard clipboard;
    /**
     * A transferable with no flavors, set as interim content so the old selection is gone before
     * the real one is installed.
     */
    private static final Transferable EMPTY_CONTENT = new Transferable() {
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[0];
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return false;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            throw new UnsupportedFlavorException(flavor);
        }
    };

    public ModelingClipboardHandler(ImageRendererUtil imageRenderer) {
        this.imageRenderer = imageRenderer;
        // Toolkit.getSystemClipboard throws HeadlessException in a headless environment, so the
        // handler cannot be built there.
        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    /**
     * Only the branch matching format fills its representation; the others stay null. A FILE or
     * PNG render failure shows a dialog and the copy goes on without that form, while a BITMAP
     * failure throws and nothing is copied. The action value is stored in the transferable and
     * read back by getClipboardContents, where 2 means move.
     */
    public void setClipboardContents(int action, ClipboardImageFormat format,
            List<MTCompleteVertex> vertices, List<MTCompleteEdge> edges) {

        File imageFile = null;
        if (format == ClipboardImageFormat.FILE) {
            //add a file
            try {
                imageFile = File.createTempFile("cutpaste", ".png");
                // The file is removed only when the JVM exits, so it stays readable for a paste
                // into another application while this one runs.
                imageFile.deleteOnExit();
                BufferedImage image = imageRenderer.renderVerticesAndEdges(vertices, edges, true);
                ImageIO.write(image, "png", imageFile);
            } catch (IOException ex) {
                // Dropping the reference keeps a partly written file out of the transferable.
                imageFile = null;
                JOptionPane.showMessageDialog(Application.getMainFrame(),
                        langBundle.getString("Failed_to_create_image_for_copy_to_other_application."),
                        langBundle.getString("Copy_failed"),
                        JOptionPane.ERROR_MESSAGE);
                Logger.getLogger(ModelingClipboardHandler.class.getName()).log(Level.SEVERE,
                        langBundle.getString("Failed_to_create_image_for_cut_&_paste."), ex);
            }
        }

        byte[] png = null;
        if (format == ClipboardImageFormat.PNG) {
            //add a stream
            try {
                BufferedImage image = imageRenderer.renderVerticesAndEdges(vertices, edges, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(image, "png", baos);
                png = baos.toByteArray();
            } catch (IOException ex) {
                imageFile = null;
                JOptionPane.showMessageDialog(Application.getMainFrame(),
                        langBundle.getString("Failed_to_create_image_for_copy_to_other_application."),
                        langBundle.getString("Copy_failed"),
                        JOptionPane.ERROR_MESSAGE);
                Logger.getLogger(ModelingClipboardHandler.class.getName()).log(Level.SEVERE,
                        langBundle.getString("Failed_to_create_image_for_cut_&_paste."), ex);
            }
        }

        byte[] bitmap = null;
        if (format == ClipboardImageFormat.BITMAP) {
            //add a bitmap
            BufferedImage image = imageRenderer.renderVerticesAndEdges(vertices, edges, false);
            // The BITMAP render passes false as the third argument; any image type other than
            // TYPE_INT_RGB aborts the copy with IllegalArgumentException before the clipboard is
            // touched.
            if (image.getType() != BufferedImage.TYPE_INT_RGB) {
                throw new IllegalArgumentException("The buffered image "
                        + "must be TYPE_INT_RGB");
            }

            try {
                //Write bitmap to a byte array
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(image, "bmp", baos);
                bitmap = baos.toByteArray();
            } catch (IOException ex) {
                // Wrapped unchecked, so a failed BMP encode also aborts the whole copy.
                throw new RuntimeException(ex);
            }
        }

        byte[] vector = null;
        if (format == ClipboardImageFormat.EMF) {
            //add a stream
            vector = imageRenderer.renderVerticesAndEdgesToEMF(vertices, edges, true);
        }

        byte[] svg = null;
        if (format == ClipboardImageFormat.SVG) {
            //add a stream
            svg = imageRenderer.renderVerticesAndEdgesToSVG(vertices, edges, true);
        }

        // Rendered whatever the format and passed as the last constructor argument.
        BufferedImage image = imageRenderer.renderVerticesAndEdges(vertices, edges, true);

        // No selected vertices means no edges at all. Otherwise an edge is kept only when both
        // endpoints are selected: with A and B selected, A→B is kept and B→C is dropped.
        if (vertices.isEmpty()) {
            edges = new ArrayList<MTCompleteEdge>();
        } else {
            List<MTCompleteEdge> copyableEdges = new ArrayList<MTCompleteEdge>();
            for (MTCompleteEdge edge : edges) {
                if (vertices.contains(edge.getFrom()) && vertices.contains(edge.getTo())) {
                    copyableEdges.add(edge);
                }
            }
            edges = copyableEdges;
        }

        ModelSelectionTransferable selection = new ModelSelectionTransferable(action, vertices,
                edges, bitmap, png, vector, svg, imageFile, image);
        try {
            // Only the synchronous first step of setContents can throw here; a failure in the
            // delayed second step is logged inside setContents and never reaches this catch.
            setContents(selection);
        } catch (IllegalStateException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null,
                    langBundle.getString("ModelingClipboardHandler.clipboardErrorMsg"),
                    langBundle.getString("ModelingClipboardHandler.clipboardErrorTitle"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public boolean canPaste() {
        //can paste model data
        try {
            // Any IllegalStateException from a busy clipboard is already turned into false by the
            // helper.
            return isDataFlavorAvailable(mFlavor);
        } catch (IllegalStateException ex) {
            Logger.getLogger(ModelingClipboardHandler.class.getName()).log(Level.WARNING, null, ex);
            return false;
        }
    }

    /**
     * Returns empty lists when the clipboard is empty or lacks the model flavor, or after any read
     * error, which also shows a dialog. The filled lists are synchronized; the fallback lists are
     * immutable.
     */
    @SuppressWarnings("unchecked")
    public Pair<List<MTCompleteVertex>, List<MTCompleteEdge>> getClipboardContents() {
        //1 = copy, 2 = move
        int action = 1;
        Transferable contents = this.getContents();
        boolean ok = contents != null && contents.isDataFlavorSupported(mFlavor);
        if (ok) {
            try {
                List<MTCompleteVertex> vertices = Collections.synchronizedList(new ArrayList<MTCompleteVertex>());
                List<MTCompleteEdge> edges = Collections.synchronizedList(new ArrayList<MTCompleteEdge>());
                Object data = contents.getTransferData(mFlavor);
                // A value that is not a List raises ClassCastException, which lands in the catch
                // below. Elements of other types are ignored, and if several Integers appear the
                // last one wins.
                List list = (List) data;
                for (Object o : list) {
                    if (o instanceof Integer) {
                        action = (Integer) o;
                    }
                    if (o instanceof MTCompleteVertex) {
                        vertices.add((MTCompleteVertex) o);
                    }
                    if (o instanceof MTCompleteEdge) {
                        edges.add((MTCompleteEdge) o);
                    }
                }
                // After a move the clipboard is replaced by a plain string, through the same
                // delayed setContents, so a later canPaste finds no model flavor.
                if (action == 2) {
                    StringSelection empty = new StringSelection("");
                    setContents(empty);
                }
                return new Pair<List<MTCompleteVertex>, List<MTCompleteEdge>>(vertices, edges);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(Application.getMainFrame(),
                        langBundle.getString("The_clipboard_content_had_an_unrecognized_content-type"),
                        langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                Logger.getLogger(ModelingClipboardHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        List<MTCompleteVertex> empty1 = Collections.emptyList();
        List<MTCompleteEdge> empty2 = Collections.emptyList();
        return new Pair<List<MTCompleteVertex>, List<MTCompleteEdge>>(empty1, empty2);
    }

    /**
     * Logs each flavor of the lost contents followed by " // ", so two flavors a and b give "a //
     * b // ".
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        StringBuilder builder = new StringBuilder();
        for (DataFlavor df : contents.getTransferDataFlavors()) {
            builder.append(df.toString()).append(" // ");
        }
        Logger.getLogger(ModelingClipboardHandler.class.getName()).log(Level.INFO,
                "Lost clipboard for: " + builder.toString());
    }

    /**
     * Empty the clipboard and, after a short delay, set the supplied
     * transferable as its contents.
     *
     * @param selection the transferable to set the clipboard contents to
     */
    private void setContents(final Transferable selection) {
        //Set an empty transferable
        clipboard.setContents(EMPTY_CONTENT, this);
        //Wait 100 millis
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                // Sleeping in doInBackground keeps the 100 ms wait off the event thread; done then
                // runs on the event thread.
                Thread.sleep(100);
                return null;
            }

            @Override
            protected void done() {
                try {
                    //Then set the true contents
                    clipboard.setContents(selection, ModelingClipboardHandler.this);
                } catch (Exception ex) {
                    // getClass here is the anonymous worker class, so this logs under a different
                    // logger name than the rest of the handler.
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to paste to clipboard", ex);
                }
            }
        }.execute();
    }

    /**
     * A clipboard held by another process throws IllegalStateException, reported here as "not
     * available".
     */
    private boolean isDataFlavorAvailable(DataFlavor mFlavor) {
        try {
            return clipboard.isDataFlavorAvailable(mFlavor);
        } catch (IllegalStateException ex) {
            return false;
        }
    }

    private Transferable getContents() {
        // A null requestor is passed.
        return clipboard.getContents(null);
    }
}
