package se.pelrabex.mt.shell.modeling.impl.dnd;

/**
 * The image format that a copy of model elements puts on the clipboard
 * besides the elements themselves, for pasting into other applications.
 */
public enum ClipboardImageFormat {

    /** A PNG file in the temporary folder, offered as a file list. */
    FILE,
    /** A PNG image stream. */
    PNG,
    /** A bitmap (BMP) image stream. */
    BITMAP,
    /** An enhanced metafile (EMF) vector image stream. */
    EMF,
    /** An SVG vector image stream. */
    SVG
}
