package se.pelrabex.mt.editors;

import java.util.function.Consumer;

import se.pelrabex.extensions.ui.editors.EditSupport;

/**
 * The support of the {@link PropertiesEditorFactory} for one object in one
 * context.
 */
final class PropertiesEditSupport implements EditSupport {

    private final Object toEdit;
    private final String context;
    private final boolean supporting;
    private Consumer<Object> onSave;

    /**
     * @param toEdit the object to edit
     * @param context what to edit, "" for the default
     * @param supporting whether the properties editor can edit the object in
     *            the context
     */
    PropertiesEditSupport(Object toEdit, String context, boolean supporting) {
        this.toEdit = toEdit;
        this.context = context;
        this.supporting = supporting;
    }

    @Override
    public boolean isSupporting() {
        return supporting;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setOnSave(Consumer onSave) {
        this.onSave = onSave;
    }

    Object getToEdit() {
        return toEdit;
    }

    /**
     * @return what to edit, "" for the default; never null
     */
    String getContext() {
        return context;
    }

    /**
     * @return called with the saved object, may be null
     */
    Consumer<Object> getOnSave() {
        return onSave;
    }
}
