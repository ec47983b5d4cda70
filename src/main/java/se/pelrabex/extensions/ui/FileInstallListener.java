package se.pelrabex.extensions.ui;

/**
 * Service interface through which the file install bundle reports its scans
 * of the extension folders: the installing and starting of the bundles found
 * there.
 */
public interface FileInstallListener {

    /**
     * A scan of the extension folders has started.
     */
    void scanStarted();

    /**
     * A scan of the extension folders has finished; all bundles found have
     * been installed and started.
     */
    void scanStopped();

    /**
     * @param percent how much of the installing is done, 0 to 100
     * @param message what is being installed
     */
    void installProgress(int percent, String message);

    /**
     * @param percent how much of the starting is done, 0 to 100
     * @param message what is being started
     */
    void startProgress(int percent, String message);
}
