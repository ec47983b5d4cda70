package se.pelrabex.extensions.fop;

/**
 * Service type under which SVG transcoding is offered to extensions.
 */
public interface SVGTranscoder {
}
