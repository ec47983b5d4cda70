package galvovan;

/**
 * The preferences of the application profile that the user may be allowed
 * to change. The name of a constant is the name of the preference: it is the
 * property name of the change events of {@link ApplicationProfileDudemeister}
 * and the name used in application profile files.
 */
public enum ApplicationPreference {
    /** The folder holding the local repositories. */
    LocalRepositoryPath,
    /** The extension settings as a whole. */
    Plugin,
    /** The address of the extension update information. */
    PluginUpdateServer,
    /** Whether extensions are checked for updates at start. */
    PluginAutoCheckUpdates,
    /** Whether found extension updates are installed without asking. */
    PluginAutoInstallUpdates,
    /** Whether new extensions are installed at start. */
    PluginAutoInstallExtensions,
    /** Whether the grid is shown on the canvas. */
    Grid,
    /** Whether symbols snap to each other. */
    Snap,
    /** Whether symbols are drawn with shadows. */
    DrawShadows,
    /** Whether symbols owned by other models are drawn transparent. */
    DrawNonownedTransparent,
    /** The repository servers the profile offers. */
    ServerRepositories
}
