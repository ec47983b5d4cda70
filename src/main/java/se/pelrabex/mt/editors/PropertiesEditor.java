/*
 * Shows the properties dialog for the object of a properties edit support, but only for a support
 * the properties factory marked as supporting. An object that first needs loading is loaded on a
 * SwingWorker thread. The dialog is then built in done(), which SwingWorker runs on the event
 * dispatch thread, so it is never created on the worker thread. Every dialog and error message is
 * owned by the frame that findOwner picks. The dialog gets its context and save callback from the
 * support.
 */
package se.pelrabex.mt.editors;

import galvovan.language.Babel;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;

/**
 * Opens the {@link PropertiesDialog} for the object of a
 * {@link PropertiesEditSupport}. A complete model or symbol is edited as it
 * is; a header is first loaded from the store in the background.
 */
class PropertiesEditor implements Editor {

    private static final Logger LOG = Logger.getLogger(PropertiesEditor.class.getName());

    @Override
    public void startEdit(EditSupport support, int x, int y) {
        // Any other EditSupport implementation, or one built for an unsupported object or context,
        // is only logged; no dialog opens.
        if (!(support instanceof PropertiesEditSupport) || !support.isSupporting()) {
            LOG.log(Level.WARNING, "Cannot edit with the support {0}", support);
            return;
        }
        PropertiesEditSupport s = (PropertiesEditSupport) support;
        MTStore store = ExtensionFramework.getStore();
        Object toEdit = s.getToEdit();
        // Objects that are already complete need no store access, so the dialog opens at once on
        // the calling thread.
        if (toEdit instanceof MTCompleteModel || toEdit instanceof MTCompleteSymbol) {
            show(store, (MTDataObject) toEdit, s, x, y);
            return;
        }
        new SwingWorker<MTDataObject, Void>() {
            @Override
            protected MTDataObject doInBackground() throws Exception {
                return load(toEdit, store);
            }

            @Override
            protected void done() {
                // loaded stays null on an exception and also when load itself returns null, so one
                // error message covers both cases.
                MTDataObject loaded = null;
                try {
                    loaded = get();
                } catch (ExecutionException ex) {
                    LOG.log(Level.SEVERE, "Could not load " + toEdit, ex.getCause());
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that get() cleared; loaded stays null, so the
                    // failure message is shown.
                    Thread.currentThread().interrupt();
                }
                if (loaded == null) {
                    ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
                    JOptionPane.showMessageDialog(findOwner(), langBundle.getString("PropertiesEditor.loadFailed"),
                            langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                show(store, loaded, s, x, y);
            }
        }.execute();
    }

    /**
     * @return the complete model or symbol of the object, or null if the
     *         symbol is not in the store
     */
    private static MTDataObject load(Object toEdit, MTStore store) {
        if (toEdit instanceof MTModelHeader) {
            return ((MTModelHeader) toEdit).load();
        }
        // Anything that is neither a model header nor a symbol is cast to a symbol header. For any
        // other type the cast throws, which reaches done() as an ExecutionException.
        MTSymbol symbol = toEdit instanceof MTSymbol ? (MTSymbol) toEdit : ((MTSymbolHeader) toEdit).expand();
        // The symbol is loaded from the symbol store by its ID; a null from expand() skips the
        // store.
        return symbol == null ? null : store.getSymbolStore().loadSymbol(symbol.getID());
    }

    private static void show(MTStore store, MTDataObject object, PropertiesEditSupport support, int x, int y) {
        PropertiesDialog dialog = new PropertiesDialog(findOwner(), store, object, support.getContext(),
                support.getOnSave());
        // Both coordinates must be positive: (0, 120) or (-5, 40) leaves the dialog at its default
        // location.
        if (x > 0 && y > 0) {
            dialog.setLocation(x, y);
        }
        dialog.setVisible(true);
    }

    /**
     * @return the frame of the application window, else the frame of the
     *         active window; null if there is none
     */
    private static Frame findOwner() {
        // The application shell's frame is preferred, so dialogs stay on the main window even when
        // another window has focus.
        Shell shell = ExtensionFramework.getService(Shell.class);
        if (shell != null && shell.getShellFrame() != null) {
            return shell.getShellFrame();
        }
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // Climbs the owner chain from the active window, so an active dialog yields the frame that
        // owns it. The result is null when no window is active or the chain has no frame.
        while (window != null && !(window instanceof Frame)) {
            window = window.getOwner();
        }
        return (Frame) window;
    }
}
