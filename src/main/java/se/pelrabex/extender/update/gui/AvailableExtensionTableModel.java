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

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.Extension;
import se.pelrabex.extender.update.ExtensionManager;
import se.pelrabex.extender.update.ExtensionManagerException;

/**
 * This TableModel shows a list of the available (not yet installed)
 * extensions. The install method should be called with the extension
 * to install. The progress is shown in a progress bar dialog.
 */
public class AvailableExtensionTableModel extends AbstractTableModel implements 
	InstallCallback, BundleListener {

    private final static ResourceBundle langBundle = 
	    Babel.getInstance().getLanguageBundle();
    
    /** The locks object to guarantee the synchronization of all
     * updating threads.
     */
    private final Object lock = new Object();
    
    private ExtensionManager manager;
    private List<Extension> extensions;
    private List<Extension> allKnownExtensions;
    private DefaultProgressBarMediator mediator;
    
    /**
     * The load runs in the background, so the model shows one placeholder row until it finishes.
     * Bundle events that arrive before then are ignored by bundleChanged.
     */
    public AvailableExtensionTableModel(ExtensionManager manager) {
	this.manager = manager;
	getExtensions();
	mediator = new DefaultProgressBarMediator();
	ProgressBarDialog.createDialog(mediator);
	ExtensionFramework.addBundleListener(this);
    }
    
    /**
     * Installs on a new thread so the caller is not blocked while the manager works. Holding lock
     * keeps the install from overlapping the background load of this model. Progress comes back
     * through the InstallCallback methods of this object.
     */
    public void install(final Extension ext) {
	new Thread() {
	    public void run() {
	        try {
		    synchronized (lock) {
		    	mediator.setDialogTitle(
			    langBundle.getString("[Installing_extension]"));
		    	mediator.setProgressText(
			    langBundle.getString("[Connecting...]"));
		    	mediator.setProgress(0);
		    	mediator.showDialog();
		    	manager.installExtension(ext, 
			    AvailableExtensionTableModel.this);
		    }
		}
	        catch (ExtensionManagerException ex) {
	            // Both branches hide the progress dialog first, so it does not stay open after a
	            // failed install.
	            if (ex.isDisplayable()) {
			// if the exception is displayable; hide the dialog
			// and instead show a JOptionPane.
			mediator.hideDialog(false);
			informError(ex.getDisplayableError());
		    }
		    else {
			// the exception is not something we can
			// do anything about, for example, a
			// MalformedURLException, or the framework
			// throwing exceptions. In this case the
			// application will crash with a RutimeException.
			mediator.hideDialog(false);
			throw new RuntimeException(ex);
		    }
		}
	    }
	}.start();
    }
    
    /**
     * Before loading finishes there is exactly one row, which holds the loading text.
     */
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
	return 3;
    }
    
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
	if (!isLoaded()) {
	    return langBundle.getString("[Loading...]");
	}
	// Every column returns the same Extension object, and the renderer decides which field to show
	// per column.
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
	switch (column) {
	    case 0 : return langBundle.getString("[Extension]");
 	    case 1 : return langBundle.getString("[Version]");
	    case 2 : return langBundle.getString("[Description]");
	}
	return "";
    }

    @Override
    public void extensionDownloading(Extension ex, long bytesRead, 
	    long totalBytes) {
	mediator.setProgressText(langBundle.getString(
	    "[Downloading_extension]"));
	// -1 means the total size is unknown. Otherwise the fraction is taken in double before
	// scaling, e.g. 512 of 2048 bytes gives 25; plain long division would give 0.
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
	mediator.setProgressText(langBundle.getString(
	    "[Extension_downloaded._Copying_to_extension_folder.]"));
	mediator.setIndeterminate(true);
    }

    @Override
    public void extensionBackuped(Extension ex, File backupPath) {
	
    }

    @Override
    public void extensionUpdated(Extension ex, File bundleJarFile) {
	
    }

    @Override
    public void extensionInstalled(Extension ex, File bundleJarFile) {
	mediator.setProgressText(langBundle.getString(
	    "[Extension_installed.]"));
	mediator.setIndeterminate(false);
	mediator.setProgress(100);
	mediator.hideDialog(false);
    }
    
    @Override
    public void extensionUninstalled(Extension ex) {
	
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
	// Matches on the name, not the bundle id, and returns the first bundle whose extension has
	// that name.
	for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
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
		     s, langBundle.getString("[Error]"), JOptionPane.ERROR_MESSAGE);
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
     * Collects a list of all extensions that can be installed and
     * updates the view.
     */
    private void getExtensions() {
	new Thread() {
	    public void run() {
		List<Extension> exts = new LinkedList<Extension>();
		List<Extension> available = new LinkedList<Extension>();
		try {
		    synchronized (lock) {
		        // get all than can be installed
		        available = manager.getKnownCompatible();
			// All compatible extensions are kept, so an extension whose bundle is uninstalled
			// later can be listed again.
			allKnownExtensions = available;
		    }
		}
		catch (ExtensionManagerException ex) {
		    // After a displayable error, available is still the empty list, so the table ends up
		    // empty rather than stuck on the loading row.
		    if (ex.isDisplayable()) {
			informError(ex.getDisplayableError());
		    }
		    else {
			// The table is first set to an empty list so it leaves the loading state, then the
			// thread ends with the exception.
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				setExtensions(new LinkedList<Extension>());
			    }
			});
			throw new RuntimeException(ex);
		    }
		}
		List<Extension> installed = new LinkedList<Extension>();
 		synchronized (lock) {
		    for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
		        installed.add(manager.createExtensionFromBundle(b));
		    }
		}
		// An available extension is listed only if no installed bundle produces an extension with
		// the same name.
		for (Extension e : available) {
		    boolean alreadyInstalled = false;
		    for (Extension inst : installed) {
			if (e.getName().equals(inst.getName())) {
                            alreadyInstalled = true;
			    break;
			}
		    }
		    if (!alreadyInstalled) {
			exts.add(e);
		    }
		}
		// The anonymous Runnable needs a final reference to the list.
		final List<Extension> setter = exts;
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			setExtensions(setter);
		    }
		});
	    }
	}.start();
    }

    @Override
    public void bundleChanged(final BundleEvent event) {
	// on loading of extensions unimportant, since initial load
	// will get all that is needed
	if (!isLoaded()) {
	    return ;
	}
	// List changes run on the event thread, the same thread that sets the list.
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
	        Bundle bundle = event.getBundle();
		Extension ext = manager.createExtensionFromBundle(bundle);
		// only updated if it is a bundle installed or uninstalled
		if (event.getType() == BundleEvent.INSTALLED) {
		    // an installed extension is no longer available
                    int toRem = -1;
		    for (int i = 0; i < extensions.size(); i++) {
			Extension e = extensions.get(i);
			if (e.getName().equals(ext.getName())) {
                            toRem = i;
			    break;
			}
		    }
		    if (toRem != -1) {
			extensions.remove(toRem);
			fireTableRowsDeleted(toRem, toRem);
		    }
		    return ;
		}
		else if (event.getType() == BundleEvent.UNINSTALLED) {
		    // This is still null if the known list could not be fetched.
		    if (allKnownExtensions == null) {
			return ;
		    }
		    // the change is not as easy here, we have to look
		    // it up first.
		    int pos = -1;
		    for (int i = 0; i < allKnownExtensions.size(); i++) {
			Extension e = allKnownExtensions.get(i);
			if (e.getName().equals(ext.getName())) {
                            pos = i;
			    break;
			}
		    }
		    if (pos != -1) {
			// the extension is a known; add it to the list
			extensions.add(allKnownExtensions.get(pos));
			fireTableRowsInserted(extensions.size()-1, 
			    extensions.size()-1);
		    }
		    return ;
		}
	    }
	});
    }
}
