package galvovan.sidebars.dnd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.pelrabex.extensions.store.MTExtensionDocument;

/**
 * The extension documents dragged from a document sidebar, as delivered for
 * {@link DocumentExtensionTransferHandler#EXTENSION_DOCUMENT_FLAVOR}.
 */
public class ExtensionDocumentList implements Iterable<MTExtensionDocument> {

    private final List<MTExtensionDocument> documents;

    /**
     * @param documents the dragged documents, in order
     */
    public ExtensionDocumentList(Collection<MTExtensionDocument> documents) {
        this.documents = Collections.unmodifiableList(new ArrayList<>(documents));
    }

    @Override
    public Iterator<MTExtensionDocument> iterator() {
        return documents.iterator();
    }
}
