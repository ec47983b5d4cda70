package se.pelrabex.extensions.store;

/**
 * The workflow state of a model.
 */
public enum WorkflowState {

    NEW("document_new.png"),
    DRAFT("document_dirty.png"),
    EDITABLE("document_edit.png"),
    UNDER_REVIEW("document_view.png"),
    UNDER_APPROVAL("document_certificate.png"),
    APPROVED("document_ok.png"),
    UNDER_REVISION("document_refresh.png"),
    ARCHIVED("box_into.png");

    private final String largeIconName;

    WorkflowState(String largeIconName) {
        this.largeIconName = largeIconName;
    }

    /**
     * @return the file name of the 24 pixel icon of the state
     */
    public String getLargeIconName() {
        return largeIconName;
    }
}
