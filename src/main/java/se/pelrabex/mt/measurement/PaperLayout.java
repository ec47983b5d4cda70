package se.pelrabex.mt.measurement;

/**
 * The size of a sheet of paper and the margin kept free along its edges. A
 * model laid out for printing is shown with the page borders and margins of
 * its paper layout.
 */
public class PaperLayout {

    private final Length width;
    private final Length height;
    private final Length margin;

    /**
     * @param width the width of the sheet
     * @param height the height of the sheet
     * @param margin the margin along every edge of the sheet
     */
    public PaperLayout(Length width, Length height, Length margin) {
        if (width == null || height == null || margin == null) {
            throw new IllegalArgumentException("Width, height and margin are required");
        }
        this.width = width;
        this.height = height;
        this.margin = margin;
    }

    public Length getWidth() {
        return width;
    }

    public Length getHeight() {
        return height;
    }

    public Length getMargin() {
        return margin;
    }
}
