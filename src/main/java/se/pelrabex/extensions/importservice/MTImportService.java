package se.pelrabex.extensions.importservice;

/**
 * Service type of the application's own model import, which the application
 * waits for at startup.
 */
public interface MTImportService {
}
