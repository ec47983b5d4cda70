package galvovan;

import se.pelrabex.extensions.configuration.ApplicationSettings;

/**
 * The application's settings, published to extensions as the
 * {@link ApplicationSettings} service.
 */
public class ApplicationSettingsService implements ApplicationSettings {
}
