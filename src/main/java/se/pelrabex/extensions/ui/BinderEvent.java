package se.pelrabex.extensions.ui;

import java.util.EventObject;

/**
 * Event sent by the {@link Binder} to its {@link BinderListener}s when a page
 * is opened, selected or closed.
 */
public class BinderEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int id;
    private final transient Page page;

    /**
     * @param source the binder sending the event
     * @param id the kind of event: 1 page opened, 2 page selected, 3 page
     * closed
     * @param page the page the event is about
     */
    public BinderEvent(Object source, int id, Page page) {
        super(source);
        this.id = id;
        this.page = page;
    }

    /**
     * @return the kind of event: 1 page opened, 2 page selected, 3 page
     * closed
     */
    public int getID() {
        return id;
    }

    /**
     * @return the page the event is about
     */
    public Page getPage() {
        return page;
    }
}
