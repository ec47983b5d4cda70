package se.pelrabex.mt.editors;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;

/**
 * Provides the properties editor: a dialog editing the name, description and
 * attributes of a model or a symbol.
 */
public class PropertiesEditorFactory implements EditorFactory {

    /** Context opening the editor with the description focused. */
    static final String DESCRIPTION = "description";
    /** Context opening the editor with the first attribute focused. */
    static final String ATTRIBUTES = "attributes";

    private final Editor editor = new PropertiesEditor();

    /**
     * Supports models ({@link MTModelHeader}, {@link MTCompleteModel}) and
     * symbols ({@link MTSymbolHeader}) in the contexts "", null,
     * "description" and "attributes". Documents are not stored in local
     * repositories, so the context "documents" is not supported.
     */
    @Override
    public EditSupport getSupport(Object toEdit, String context) {
        String c = context == null ? "" : context;
        boolean supportedObject = toEdit instanceof MTModelHeader || toEdit instanceof MTSymbolHeader;
        boolean supportedContext = c.isEmpty() || DESCRIPTION.equals(c) || ATTRIBUTES.equals(c);
        return new PropertiesEditSupport(toEdit, c, supportedObject && supportedContext);
    }

    @Override
    public Editor getEditor(EditSupport support) {
        return editor;
    }
}
