package se.pelrabex.fop;

import se.pelrabex.extensions.fop.SVGTranscoder;

/**
 * The {@link SVGTranscoder} service offered to extensions.
 */
public class SVGTranscoderImpl implements SVGTranscoder {
}
