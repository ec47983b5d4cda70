package se.pelrabex.extensions.configuration;

/**
 * Service type under which the application publishes its settings to
 * extensions.
 */
public interface ApplicationSettings {
}
