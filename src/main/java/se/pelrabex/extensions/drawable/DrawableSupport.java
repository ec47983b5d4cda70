package se.pelrabex.extensions.drawable;

/**
 * Service offering drawables that are not tied to a type.
 */
public interface DrawableSupport {

    /**
     * @return a drawable that paints nothing
     */
    Drawable createNullDrawable();
}
