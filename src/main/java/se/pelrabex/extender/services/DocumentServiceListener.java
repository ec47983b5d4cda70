/*
 * Tracks DocumentService OSGi services and installs a sidebar in the main frame for each one that
 * appears, removing it when the service goes away; it also registers the extension document drop
 * import for as long as the bundle runs. The tracker passes each arrival or departure to a
 * SwingWorker on a single-thread executor, so background steps run one at a time, in submission
 * order. The document hierarchy is built off the event thread, and done() then updates the frame.
 * start must run before stop, because stop uses the tracker and registration that start sets.
 */
package se.pelrabex.extender.services;

import galvovan.Application;
import galvovan.gui.MainFrame;
import galvovan.language.Babel;
import galvovan.sidebars.DocumentExtensionSidebar;

import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.datatransfer.DropImport;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;

/**
 * Bundle activator that registers the extension document drop import and
 * installs or uninstalls a document sidebar for each DocumentService that
 * comes and goes.
 *
 */
public class DocumentServiceListener implements BundleActivator {

    private DocumentServiceTracker tracker;

    /**
     * This is a SwingWorker that uninstalls the sidebar of a removed
     * DocumentService.
     *
     */
    private class RemoveWorker
            extends SwingWorker {

        DocumentService docServiceImpl;

        public RemoveWorker(DocumentService docServiceImpl) {
            this.docServiceImpl = docServiceImpl;
        }

        @Override
        protected Object doInBackground() throws Exception {
            // There is no background work; the uninstall happens in done(), which SwingWorker runs
            // on the event dispatch thread.
            return null;
        }

        @Override
        protected void done() {

            MainFrame frame = Application.getMainFrame();
            if (frame != null) {
                // The ID comes from the service alone, so removal does not need the hierarchy that
                // AddWorker built.
                frame.uninstallSidebar(DocumentExtensionSidebar.getSidebarID(docServiceImpl));
            }
        }

    }

    /**
     * This is a SwingWorker that creates the document hierarchy of an added
     * DocumentService in the background and then installs its sidebar. If the
     * hierarchy can't be created an error message is shown.
     *
     */
    private class AddWorker
            extends SwingWorker {

        private boolean error = false;
        private String errorMsg = "";

        DocumentService service;
        DocumentHierarchy dh = null;

        public AddWorker(DocumentService service) {
            this.service = service;
        }

        @Override
        protected Object doInBackground() throws Exception {
            try {
                // This runs on the executor thread rather than the event thread. Any exception is
                // caught, so done() still runs, with dh left null.
                dh = service.createHierarchy();
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "", ex);
                // langBundle is the outer field, which is set when the listener is constructed;
                // the service name fills the message placeholder.
                errorMsg = String.format(langBundle.getString("Could_not_contact_service_provider"), service.getServiceName());

                error = true;
            }
            return null;
        }

        @Override
        protected void done() {
            MainFrame frame = Application.getMainFrame();
            if (error) {
                if (frame != null && frame.isVisible()) {
                    JOptionPane.showMessageDialog(frame, errorMsg, langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }

            }

            // The sidebar is installed even after an error, and in that case it receives a null
            // hierarchy.
            if (frame != null) {
                DocumentExtensionSidebar sidebar = new DocumentExtensionSidebar(service, dh);
                frame.installSidebar(sidebar);
            }
        }

    }
    private ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * A single thread means an add worker and a later remove worker for the same service run their
     * background steps in that order.
     */
    private ExecutorService threadPool = Executors.newSingleThreadExecutor();
    private ServiceRegistration registration;

    @Override
    public void start(BundleContext context) throws Exception {
        registration = context.registerService(DropImport.class.getName(), new ExtensionDocumentDropImport(), null);
        tracker = new DocumentServiceTracker(context);
        tracker.open();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Closing the tracker calls removedService for each tracked service, which queues removal
        // workers before the drop import is unregistered.
        tracker.close();
        registration.unregister();
    }

    private class DocumentServiceTracker
            extends ServiceTracker {

        public DocumentServiceTracker(org.osgi.framework.BundleContext context) {
            super(context, DocumentService.class.getName(), null);
        }

        @Override
        public Object addingService(ServiceReference ref) {
            DocumentService service = (DocumentService) context.getService(ref);
            AddWorker w = new AddWorker(service);
            threadPool.submit(w);
            // Returning the service makes the tracker keep it and later pass it to removedService.
            return service;
        }

        @Override
        public void removedService(ServiceReference serviceReference, Object service) {
            threadPool.submit(new RemoveWorker((DocumentService) service));
        }
    }
}
