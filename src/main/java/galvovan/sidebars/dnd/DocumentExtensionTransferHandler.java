/*
 * Collects the extension documents selected in a tree into one ExtensionDocumentList and offers it
 * for dragging under a single JVM-local flavor, as a copy only. A tree selection with no documents
 * starts no drag.
 */
package galvovan.sidebars.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTExtensionDocument;

/**
 * Drags the extension documents selected in the tree of a document sidebar,
 * so that they can be dropped on models and symbols. A tree node counts as a
 * document if it is an {@link MTExtensionDocument} or a
 * {@link DefaultMutableTreeNode} holding one.
 */
public class DocumentExtensionTransferHandler extends TransferHandler {

    /** The flavor of dragged extension documents: an {@link ExtensionDocumentList}. */
    public static final DataFlavor EXTENSION_DOCUMENT_FLAVOR = createFlavor();

    /**
     * A JVM-local object flavor hands the list itself to a drop target in the same JVM instead of
     * serializing it. The class name is resolved through the list class's own loader.
     */
    private static DataFlavor createFlavor() {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class="
                    + ExtensionDocumentList.class.getName(), "Extension documents",
                    ExtensionDocumentList.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            // Failing here makes the class's static initialization fail, so the handler cannot be
            // used.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only copying is offered, so a drop never removes documents from the tree.
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // getSelectionPaths returns null when nothing is selected; returning null starts no drag.
        if (!(c instanceof JTree) || ((JTree) c).getSelectionPaths() == null) {
            return null;
        }
        List<MTExtensionDocument> documents = new ArrayList<>();
        for (TreePath path : ((JTree) c).getSelectionPaths()) {
            Object node = path.getLastPathComponent();
            if (node instanceof DefaultMutableTreeNode) {
                node = ((DefaultMutableTreeNode) node).getUserObject();
            }
            if (node instanceof MTExtensionDocument) {
                documents.add((MTExtensionDocument) node);
            }
        }
        // For example, a selection of two folder nodes holding no documents leaves the list empty
        // and starts no drag.
        if (documents.isEmpty()) {
            return null;
        }
        // The list is built once, when the drag starts, so later selection changes do not alter
        // what is dropped.
        ExtensionDocumentList list = new ExtensionDocumentList(documents);
        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{EXTENSION_DOCUMENT_FLAVOR};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return EXTENSION_DOCUMENT_FLAVOR.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return list;
            }
        };
    }
}
