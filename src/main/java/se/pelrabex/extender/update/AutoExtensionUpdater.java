/*
 * Installs missing extensions and updates installed ones against the plugin update server named in
 * the application profile, reporting progress in one shared modal dialog. Each public operation
 * builds a fresh ExtensionManager and pairs each installed OSGi bundle from ExtensionFramework
 * with an Extension built from it. Server and installed extensions are matched by name only. The
 * manager's work then proceeds with this object passed as the InstallCallback, so its callbacks
 * drive the dialog text. Every dialog change is posted with SwingUtilities.invokeLater, so those
 * changes run on the event thread in the order they were posted. Failures are logged and shown in
 * the dialog, while install and update finish with done(), which hides and disposes it.
 */
package se.pelrabex.extender.update;

import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.osgi.framework.Bundle;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.gui.ExtensionUpdateDialog;
import se.pelrabex.extender.update.gui.InstallCallback;

/**
 * The same instance serves as the caller-facing API and as the progress callback handed to
 * ExtensionManager, so one dialog reflects both the steps started here and the manager's reports.
 */
public class AutoExtensionUpdater implements InstallCallback {
    private ResourceBundle langBundle;
    private String serverAddr;
    /**
     * Single dialog reused by every status, progress and error method; it is never recreated after
     * the constructor.
     */
    private ExtensionUpdateDialog dialog;
    /**
     * Incremented once per extension whose install is started, under this object's lock.
     */
    private int installCounter = 0;

    public AutoExtensionUpdater() {
        langBundle = Babel.getInstance().getLanguageBundle();
        serverAddr = ApplicationProfileDudemeister.instance().getPluginUpdateServer();
        // Modal with no owner; HIDE_ON_CLOSE below means closing it only hides it, and
        // setLocationRelativeTo(null) centres it on the screen.
        dialog = new ExtensionUpdateDialog(null, true);
        dialog.setTitle(langBundle.getString("Checking_for_updates"));
        dialog.setIndeterminate(false);
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        dialog.setLocationRelativeTo(null);
    }

    /**
     * Installs every extension the server reports as known and compatible that has no installed
     * bundle of the same name, one after another in the server's order. For example, with A and B
     * on the server and only A installed, only B is installed, whatever A's version.
     */
    public void install() {
        try {
            ExtensionManager em = new ExtensionManager(serverAddr);
            List<Extension> knownExtensions = em.getKnownCompatible();

            List<Extension> notInstalled = new ArrayList<Extension>();
            List<Map.Entry<Bundle, Extension>> installed = new ArrayList<Map.Entry<Bundle, Extension>>();
            for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
                installed.add(new AbstractMap.SimpleEntry<Bundle, Extension>(b, em.createExtensionFromBundle(b)));
            }

            //find all that are known, compatible but not installed
            for (Extension ext : knownExtensions) {
                // Linear scan of the installed pairs for each server extension; a name match is
                // enough to count as installed.
                boolean isInstalled = false;
                for (Map.Entry<Bundle, Extension> entry : installed) {
                    Extension alreadyInst = entry.getValue();
                    if (ext.getName().equals(alreadyInst.getName())) {
                        isInstalled = true;
                        break;
                    }
                }
                if (!isInstalled) notInstalled.add(ext);
            }

            //then, for each not installed one -> install
            for (Extension ext : notInstalled) {
                // Queued before installExtension, so the "Installing" title is applied before any
                // progress text the manager's callbacks queue afterwards.
                startInstallOf(ext);
                em.installExtension(ext, this);
            }

        } catch (ExtensionManagerException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, langBundle.getString("Trying_to_install_available_extensions"), ex);
            if (ex instanceof ExtensionManagerException) {
                ExtensionManagerException eme = ex;
                // A displayable error shows the exception's own message; the early return skips
                // done() so the error dialog stays up until the user closes it.
                if(eme.isDisplayable()) {
                    showError(eme.getDisplayableError(), langBundle.getString("Could_not_install"), true);
                    return;
                }
            }
            showError(langBundle.getString("Unknown_error_in_automatic_update."), langBundle.getString("Could_not_update"), true);
            return;
        }
        // Reached only when every install returned without throwing.
        done();
    }

    /**
     * Returns the UpdateInfo of each installed extension that has update info and for which
     * getUpdatable yields at least one version. On any Throwable it shows an error without a
     * progress bar and returns null, so null means failure while an empty list means nothing to
     * update. Success does not hide the dialog; hideAll does that.
     */
    public List<ExtensionManager.UpdateInfo> check() {
        try {
            ExtensionManager em = new ExtensionManager(serverAddr);
            List<Map.Entry<Bundle, Extension>> installed = new ArrayList<>();
            List<ExtensionManager.UpdateInfo> hasUpdates = new ArrayList<>();
            for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
                installed.add(new AbstractMap.SimpleEntry<Bundle, Extension>(b, em.createExtensionFromBundle(b)));
            }

            for (Map.Entry<Bundle, Extension> entry : installed) {
                //check if we can update extensions
                Extension ext = entry.getValue();
                Optional<ExtensionManager.UpdateInfo> updateInfoOp = em.getUpdateInfo(ext);
                if (updateInfoOp.isPresent()) {
                    ExtensionManager.UpdateInfo updateInfo = updateInfoOp.get();
                    List<Extension.Version> versions = em.getUpdatable(ext);
                    Collections.sort(versions);
                    // Only whether any updatable version exists decides inclusion; the UpdateInfo
                    // added is the one from getUpdateInfo.
                    if (!versions.isEmpty()) hasUpdates.add(updateInfo);
                }
            }
            return hasUpdates;

        } catch (Throwable t) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, langBundle.getString("Trying_to_update_automatically"), t);
            if (t instanceof ExtensionManagerException) {
                ExtensionManagerException eme = (ExtensionManagerException) t;
                if(eme.isDisplayable()) {
                    showError(eme.getDisplayableError(), langBundle.getString("Could_not_update"), false);
                    return null;
                }
            }
            showError(langBundle.getString("Unknown_error_in_automatic_update."), langBundle.getString("Could_not_update"), false);
            return null;
        }
    }

    /**
     * Same as the two-argument form with no listener.
     */
    public List<Bundle> update(List<Extension> toUpdate) {
        return update(toUpdate, null);
    }

    /**
     * Only the names in toUpdate are used: each installed bundle whose extension name matches one
     * is updated to the version findCompatible returns. The returned bundles are those updated
     * before any failure; an error returns that partial list after showing the dialog.
     */
    public List<Bundle> update(List<Extension> toUpdate, UpdateListener ul) {
        List<Bundle> updatedSuccessfully = new ArrayList<Bundle>();
        try {
            ExtensionManager em = new ExtensionManager(serverAddr);

            List<Map.Entry<Bundle, Extension>> installed = new ArrayList<Map.Entry<Bundle, Extension>>();

            for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
                Extension fromBundle = em.createExtensionFromBundle(b);
                for (Extension possibleMatch : toUpdate) {
                    String name = fromBundle.getName();
                    String compName = possibleMatch.getName();
                    if (name.equals(compName)) {
                        installed.add(new AbstractMap.SimpleEntry<Bundle, Extension>(b, fromBundle));
                        // The break keeps a bundle from being added twice when toUpdate holds the
                        // same name more than once.
                        break;
                    }
                }
            }

            for (Map.Entry<Bundle, Extension> entry : installed) {
                Bundle b = entry.getKey();
                Extension fromBundle = entry.getValue();

                //check if we can update extensions
                if (em.getUpdateInfo(fromBundle).isPresent()) {
                    Extension ext = em.findCompatible(b); //get a version from the server that is compatible
                                                          //with the installed bundle into variable ext
                    if (ext != null) { //then if there's a newer possible installation...
                        startUpdateOf(fromBundle);
                        em.updateExtension(b, ext, this); //send b - the installed bundle, and ext - the newer one
                        // The listener is called on the caller's thread, not the event thread,
                        // once updateExtension has returned, with the extension built from the
                        // installed bundle.
                        if (ul != null) ul.updateDone(fromBundle);
                        // The list holds the bundle object as it was installed before the update.
                        updatedSuccessfully.add(b);
                    }
                }
            }

        } catch (Throwable t) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, langBundle.getString("Trying_to_update_automatically"), t);
            if (t instanceof ExtensionManagerException) {
                ExtensionManagerException eme = (ExtensionManagerException) t;
                if(eme.isDisplayable()) {
                    showError(eme.getDisplayableError(), langBundle.getString("Could_not_update"), true);
                    return updatedSuccessfully;
                }
            }
            showError(langBundle.getString("Unknown_error_in_automatic_update."), langBundle.getString("Could_not_update"), true);
            return updatedSuccessfully;
        }
        done();
        return updatedSuccessfully;
    }

    /**
     * Lets callers close the dialog after check(), which leaves it open on success.
     */
    public void hideAll() {
        done();
    }

    /**
     * Posts the error view: a fixed heading in the main text, the given message below it, and a
     * close button. showProgress only toggles the bar's visibility. Because the dialog is modal,
     * setVisible(true) returns only once it is hidden, while Swing keeps dispatching other events.
     */
    private void showError(String error, String title, boolean showProgress) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                dialog.setTitle(title);
                dialog.setProgressBarVisible(showProgress);
                dialog.setText(langBundle.getString("An_error_occured_while_updating:"));
                dialog.setSecondText(error);
                dialog.showCloseButton();
                dialog.setIndeterminate(true);
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Queued behind any earlier posted updates, so the dialog is hidden only after those have run.
     */
    private void done() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
    }
    
    private void startInstallOf(final Extension ex) {
        // Counted on the caller's thread before the dialog update is queued.
        synchronized(this) { installCounter++; }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Title and main text use the same format key, both filled with the extension
                // name.
                dialog.setTitle(String.format(langBundle.getString("Installing_%s"), ex.getName()));
                dialog.setText(String.format(langBundle.getString("Installing_%s"), ex.getName()));
                dialog.setSecondText("");
                dialog.setIndeterminate(true);
                dialog.setVisible(true);
            }
        });
    }
    
    private void startUpdateOf(final Extension ex) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                dialog.setTitle(String.format(langBundle.getString("Updating_%s"), ex.getName()));
                // The first text shown is the backup message; extensionBackuped and the later
                // callbacks replace it.
                dialog.setText(String.format(langBundle.getString("Backing_up_extension_%s"), ex.getName()));
                dialog.setSecondText("");
                dialog.setIndeterminate(true);
                dialog.setVisible(true);
            }
        });
    }

    @Override
    public void extensionDownloading(final Extension ex, final long bytesRead, final long totalBytes) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The second format argument is always an empty string.
                dialog.setText(String.format(langBundle.getString("Downloading_extension_%s_%s"), ex.getName(), ""));
                dialog.setIndeterminate(false);
                // A total of -1 means the size is unknown, so the bar switches back to
                // indeterminate. Otherwise, e.g. 512 of 2048 bytes sets max 2048 and value 512, a
                // quarter full.
                if (totalBytes != -1){
                    dialog.setProgressMax((int) totalBytes);
                    dialog.setValue((int) bytesRead);
                } else {
                    dialog.setIndeterminate(true);
                }
            }
        });
    }

    @Override
    public void extensionDownloaded(final Extension ex, final File bundleJarFile) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {                
                // The second format argument is an empty string, the third the downloaded jar's
                // path.
                dialog.setText(String.format(langBundle.getString("%s_%s_downloaded_to_%s"), ex.getName(), "", bundleJarFile.toString()));
                dialog.setSecondText(langBundle.getString("Copying_to_extensions_directory..."));
                dialog.setIndeterminate(true);
                // Logged from inside the event-thread runnable, so the log entry follows the
                // dialog change.
                Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO,
                        ex.getName() + " downloaded to " + bundleJarFile.getAbsolutePath());
            }
        });
    }

    @Override
    public void extensionBackuped(final Extension ex, final File backupPath) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {                
                // Leaves the indeterminate setting as the previous step left it.
                dialog.setText(String.format(langBundle.getString("Extension_%s_is_backed_up."), ex.getName()));
                dialog.setSecondText(String.format(langBundle.getString("Location_for_backup_is_%s"), backupPath.toString()));
                Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO,
                        ex.getName() + " backed up to " + backupPath.getAbsolutePath());
            }
        });
    }

    @Override
    public void extensionUpdated(final Extension ex, final File bundleJarFile) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                dialog.setText(String.format(langBundle.getString("Update_of_%s_done."), ex.getName()));
                dialog.setSecondText("");
                dialog.setIndeterminate(true);
                Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO,
                        ex.getName() + " updated and placed at " + bundleJarFile.getAbsolutePath());
            }
        });
    }

    @Override
    public void extensionInstalled(final Extension ex, final File bundleJarFile) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The jar location appears only in the log, not in the dialog.
                dialog.setText(String.format(langBundle.getString("Installation_of_%s_done."), ex.getName()));
                dialog.setSecondText("");
                dialog.setIndeterminate(true);
                Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO,
                        ex.getName() + " installed and placed at " + bundleJarFile.getAbsolutePath());
            }
        });
    }

    @Override
    public void extensionUninstalled(Extension ex) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Only logs; the dialog is untouched. getClass() here is the anonymous Runnable's
                // class, so this logger's name differs from the one the other callbacks use.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Auto updater is trying to uninstall an extension.");
            }
        });
    }

    /**
     * Notified once for each bundle that update() has just updated, in the order the installed
     * bundles were processed.
     */
    public interface UpdateListener {
        void updateDone(Extension extension);
    }
    
}
