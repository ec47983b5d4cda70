package se.pelrabex.extensions.exportservice;

/**
 * The settings of one export, created by its {@link ExportService}.
 */
public interface ExportConfig {
}
