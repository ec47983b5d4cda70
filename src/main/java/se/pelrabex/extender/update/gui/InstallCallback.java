package se.pelrabex.extender.update.gui;

import java.io.File;

import se.pelrabex.extender.update.Extension;

/**
 * Used by the manager to report to installation progress.
 */
public interface InstallCallback {
    
    /**
     * Indicates that the extension is being downloaded.
     * @param ex The extension to be installed
     * @param bytesRead the number of bytes downloaded
     * @param totalBytes the number of bytes to be downloaded.
     *                   If -1, then the total is unknown.
     */
    public void extensionDownloading(Extension ex, long bytesRead, 
        long totalBytes);
    /**
     * Indicates that an extension done downloading.
     * @param ex The extension that was downloaded
     * @param bundleJarFile the file where the extension resides.
     */
    public void extensionDownloaded(Extension ex, File bundleJarFile);
    
    /**
     * Indicates that the extension was backed up before updating.
     * @param ex The extension that was backed up.
     * @param backupPath the path to where it was backed up.
     */
    public void extensionBackuped(Extension ex, File backupPath);
    
    /**
     * Indicates that an extension was updated.
     * @param ex The extension that was updated.
     * @param bundleJarFile the file where the extension resides.
     */
    public void extensionUpdated(Extension ex, File bundleJarFile);
    
    /**
     * Indicates that an extension was installed.
     * @param ex The extension that was installed.
     * @param bundleJarFile the file where the extension resides.
     */
    public void extensionInstalled(Extension ex, File bundleJarFile);
    
    /**
     * Indicates that an extension was uninstalled.
     * @param ex The extension that was uninstalled.
     */
    public void extensionUninstalled(Extension ex);
}
