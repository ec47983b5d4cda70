package se.pelrabex.extensions.importservice;

/**
 * The settings of one import, created by its {@link ImportService}.
 */
public interface ImportConfig {
}
