package se.pelrabex.extensions.ui;

/**
 * Empty implementation of {@link BinderListener}, to subclass when only some
 * of the events are of interest.
 */
public abstract class BinderAdapter implements BinderListener {

    public BinderAdapter() {
    }

    @Override
    public void pageOpened(BinderEvent evt) {
    }

    @Override
    public void pageSelected(BinderEvent evt) {
    }

    @Override
    public void pageClosed(BinderEvent evt) {
    }
}
