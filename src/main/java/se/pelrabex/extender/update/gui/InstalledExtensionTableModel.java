package se.pelrabex.extender.update.gui;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.progressbar.DefaultProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.Extension;
import se.pelrabex.extender.update.ExtensionManager;
import se.pelrabex.extender.update.ExtensionManagerException;
import se.pelrabex.extensions.configuration.ConfigurationPanel;

/**
 * This table model shows all installed extensions. It also listens to 
 * extension installs that are done after it was created, and to uninstall.
 */
public class InstalledExtensionTableModel 
	extends AbstractTableModel implements InstallCallback, BundleListener {

    private final static ResourceBundle langBundle = 
	    Babel.getInstance().getLanguageBundle();
    
    /** The locks object to guarantee the synchronization of all
     * updating threads.
     */
    private final Object lock = new Object();
    
    private ExtensionManager manager;
    private List<Extension> extensions;
    private DefaultProgressBarMediator mediator;
    
    /**
     * The load runs in the background, and the model shows one placeholder row until it finishes.
     */
    public InstalledExtensionTableModel(ExtensionManager manager) {
	this.manager = manager;
	getExtensions();
	mediator = new DefaultProgressBarMediator();
	ProgressBarDialog.createDialog(mediator);
	ExtensionFramework.addBundleListener(this);
    }
    
    /**
     * Uninstalls an extension. If the extension cannot be uninstalled
     * (it looks for the OSGi Bundle), the method returns silently.
     * Shows a ProgressBarDialog while uninstalling.
     * @param ext the extension to uninstall.
     */
    public void uninstall(final Extension ext) {
	// Runs on its own thread under lock. The dialog is shown only when a bundle with the
	// extension's name exists. extensionUninstalled closes it.
	new Thread() {
	    public void run() {
	        synchronized (lock) {
		    Bundle b = findBundle(ext);
		    if (b != null) {
			mediator.setDialogTitle(
			    langBundle.getString("[Uninstalling_extension]"));
			mediator.setProgressText(
				langBundle.getString("[Uninstalling...]"));
			mediator.setIndeterminate(true);
			mediator.showDialog();
			manager.uninstall(b, 
			    InstalledExtensionTableModel.this);
		    }
		}
	    }
	}.start();
    }
    
    /**
     * Finds updates that are compatible with this version.
     * @return the list of updates, or null if an error occured.
     */
    public List<Extension.Version> findCompatibleUpdates(Extension ext) {
	// This runs on the calling thread. A displayable error shows a message and returns null; any
	// other error reaches the caller as a RuntimeException.
	List<Extension.Version> compatible = null;
        try {
            compatible = manager.getUpdatable(ext);
	} catch (ExtensionManagerException ex) {
	    if (ex.isDisplayable()) {
		informError(ex.getDisplayableError());
		return null;
	    }
	    throw new RuntimeException(ex);
	}
	return compatible;
    }
    
    /**
     * Finds the ConfigurationPanel associated with the extension.
     * @param ext the extension that this panel configurates.
     * @return the panel, or null if no such panel is found.
     */
    public ConfigurationPanel findConfigurationPanel(Extension ext) {
	// looks up the bundle of the extension.
        ConfigurationPanel configPanel = null;
	// Returns null when no installed bundle matches the extension's name.
	Bundle b = findBundle(ext);
	if (b != null) {
	    // the bundle is found; now get the service of type 
	    // ConfigurationPanel, in order to find the one uniquely
	    // implemented for the particular extension.
	    ServiceTracker tracker = ExtensionFramework.createServiceTracker(
		ConfigurationPanel.class.getName());
	    // The tracker is opened and closed within this call.
	    tracker.open();
	    // getServiceReferences returns null when no service is tracked.
	    if (tracker.getServiceReferences() != null) {
		for (ServiceReference sr : tracker.getServiceReferences()) {
                    ConfigurationPanel cp = 
			    (ConfigurationPanel)tracker.getService(sr);
		    Bundle tmpBundle = sr.getBundle();
		    // A panel belongs to the extension when its service comes from the same bundle id. The
		    // first match wins.
		    if (tmpBundle.getBundleId() == b.getBundleId()) {
			// the bundles have the same id, determining
			// that they are, in fact, the same.
			// return the found configurationpanel
			configPanel = cp;
			break;
		    }
		}
	    }
	    tracker.close();
	}
	return configPanel;
    }
    
    @Override
    public int getRowCount() {
	if (!isLoaded()) {
	    return 1;
	}
	else {
	    return extensions.size();
	}
    }
    
    @Override
    public int getColumnCount() {
	return 2;
    }
    
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
	if (!isLoaded()) {
	    return langBundle.getString("[Loading...]");
	}
	return extensions.get(rowIndex);
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
	return false;
    }
    
    @Override
    public Class<?> getColumnClass(int columnIndex) {
	if (!isLoaded()) {
	    return String.class;
	}
	return Extension.class;
    }
    
    @Override
    public String getColumnName(int column) {
	// returns the column name
	switch (column) {
	    case 0 : return langBundle.getString("[Extension]");
            case 1 : return langBundle.getString("[Version]");
	}
	return "";
    }

    @Override
    public void extensionDownloading(Extension ex, long bytesRead, 
	    long totalBytes) {
	// update the indicator according to the progress.
	if (totalBytes == -1) {
	    mediator.setIndeterminate(true);
	} 
	else {
	    mediator.setIndeterminate(false);
	    mediator.setProgress((int)(((double)bytesRead/totalBytes)*100));
	}
    }

    @Override
    public void extensionDownloaded(Extension ex, File bundleJarFile) {
	// when done, indicate that it is ready to copy.
	mediator.setProgressText(langBundle.getString(
	    "[Extension_downloaded._Copying_to_extension_folder.]"));
	mediator.setIndeterminate(true);
    }

    @Override
    public void extensionBackuped(Extension ex, File backupPath) {
	// the previous version has been backed up; the new version
	// is now being downloaded.
	mediator.setIndeterminate(false);
	mediator.setProgressText(langBundle.getString(
	   "[Extension_backed_up,_downloading...]"));
    }

    @Override
    public void extensionUpdated(Extension ex, File bundleJarFile) {
	// the extension has been updated to a new version.
	// terminate the dialog
	mediator.hideDialog(false);
    }

    @Override
    public void extensionInstalled(Extension ex, File bundleJarFile) {
	// not used by this model.
    }

    @Override
    public void extensionUninstalled(Extension ex) {
	// indicates that the extension has been uninstalled.
	mediator.setProgress(100);
	mediator.hideDialog(false);
    }

    /**
     * Updates the table when bundles are installed, uninstalled or updated.
     */
    @Override
    public void bundleChanged(final BundleEvent event) {
	// All list changes run on the event thread.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
	        Extension ext = manager.createExtensionFromBundle(
		    event.getBundle());
		// check which event that occured
		if (event.getType() == BundleEvent.INSTALLED) {
		    // only update if this extension is visible
		    if (ext.isVisible()) {
		        extensions.add(ext);
		        fireTableRowsInserted(extensions.size()-1, 
			    extensions.size()-1);
		    }
		}
		else if (event.getType() == BundleEvent.UNINSTALLED) {
		    // the extension uninstalled, get its position
		    // and remove the row
		    int pos = -1;
		    // Removes only the first row with the same name.
		    for (int i = 0; i < extensions.size(); i++) {
                        Extension e = extensions.get(i);
			if (e.getName().equals(ext.getName())) {
                            pos = i;
			    break;
			}
		    }
		    if (pos != -1) {
			extensions.remove(pos);
			fireTableRowsDeleted(pos, pos);
		    }
		    return ;
		}
		else if (event.getType() == BundleEvent.UPDATED) {
		    // replace the row in place, so the row count stays the same
		    int pos = -1;
		    for (int i = 0; i < extensions.size(); i++) {
                        Extension e = extensions.get(i);
			if (e.getName().equals(ext.getName())) {
                            pos = i;
			    break;
			}
		    }
		    if (pos != -1) {
			// For a single row or the last row, appending after the removal lands on the same
			// index.
			if (pos == 0 && extensions.size() == 1) {
			    extensions.remove(0);
			    extensions.add(ext);
			    fireTableRowsUpdated(0, 0);
			    return;
			} else if (pos == extensions.size()-1) {
		                extensions.remove(pos);
		                extensions.add(ext);
		                fireTableRowsUpdated(pos, pos);
                                return;
                        }
		        extensions.remove(pos);
		        extensions.add(pos, ext);
		        fireTableRowsUpdated(pos, pos);
		    }
		    return;
		}
	    }
	});
    }

    /**
     * Finds the bundle that represents a particular extension.
     * If no bundle that matches the bundle is installed, the method
     * returns null;
     * @param ext the extension that represents the bundle we are looking for.
     * @return the bundle that represents the extension, or null if the
     * extension is not installed.
     */
    protected Bundle findBundle(Extension ext) {
        // retrieves all bundles, and uses the extension!s name as
	// identifier.
	for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
	    // Matches on the name and returns the first bundle found.
	    if (manager.createExtensionFromBundle(b).getName().equals(
		    ext.getName())) {
		return b;
	    }
        }
	return null;
    }
    
    /**
     * Sets the extensions. This method will also call fireTableDataChanged()
     * thus update the view.
     * @param ext The new list of extensions.
     */
    private synchronized void setExtensions(List<Extension> ext) {
	// sets the extensions and update the model
	extensions = ext;
	fireTableDataChanged();
    }
    
    /** 
     * Returns true if the model is loaded.
     * @return <code>true</code> if the model is loaded, otherwise
     * <code>false</code>.
     */
    private synchronized boolean isLoaded() {
	if (extensions == null) {
	    return false;
	}
	return true;
    }
    
    /**
     * Shows an error message dialog, noneignorable by the user.
     * The dialog will be shown on the top on the parent frame,
     * but will avoid deadlock by doing it in the Swing Event Thread.
     * @param s the string to show as the message
     */
    private void informError(final String s) {
        Runnable r = new Runnable() {
	     public void run() {
	         JOptionPane.showMessageDialog(Application.getMainFrame(),
		     s, "Error", JOptionPane.ERROR_MESSAGE);
             }
        };           
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        }
        else {
            SwingUtilities.invokeLater(r);
        }
    }
    
    /**
     * Collects a list of all installed extensions and updates the view.
     */
    private void getExtensions() {
	// get all extensions in the background, to not lock the GUI.
	// then update the model after having gotten the list.
	new Thread() {
	    public void run() {
		List<Extension> exts = new LinkedList<Extension>();
		// Only visible extensions are collected. The finished list is handed to the event thread
		// to become the table data.
		synchronized (lock) {
		    // get all installed
		    for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
			Extension ext = manager.createExtensionFromBundle(b);
			if (ext.isVisible()) {
			    exts.add(ext);
			}
		    }
		}
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		        setExtensions(exts);
		    }
		});
	    }
	}.start();
    }
}
