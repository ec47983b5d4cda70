package se.pelrabex.extender.services;

import galvovan.Application;
import galvovan.gui.MainFrame;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.ui.Sidebar;

/**
 * Bundle activator that installs and uninstalls Sidebar services in the main
 * frame as they come and go.
 *
 */
public class SidebarListener implements BundleActivator {

    private class SidebarTracker extends ServiceTracker {

        public SidebarTracker(BundleContext context) {
            super(context, Sidebar.class.getName(), null);

        }

        /**
         * Installs the added sidebar service in the main frame. The
         * installation is run on the event dispatching thread and waited for,
         * so this method must not be called on the event dispatching thread.
         *
         * @param ref Service reference of the added sidebar
         * @return the sidebar service
         */
        @Override
        public Object addingService(ServiceReference ref) {
            // invokeAndWait throws an Error when called on the EDT. This check fails earlier
            // instead, with a message that names the service.
            if (SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException("Adding service on EDT: " + ref.toString());
            }
            // The service is fetched on the calling thread. Only the frame update runs on the EDT.
            Sidebar sidebar = (Sidebar) context.getService(ref);
            try {
                // This blocks until the sidebar is installed, so the tracker records it only after
                // it is in the frame.
                SwingUtilities.invokeAndWait(() -> {
                    MainFrame frame = Application.getMainFrame();
                    if (frame != null) {
                        frame.installSidebar(sidebar);
                    }
                });
            } catch (InterruptedException | InvocationTargetException ex) {
                // An interrupt or an exception during install is only logged, and the sidebar is
                // still returned and tracked.
                Logger.getLogger(SidebarListener.class.getName()).log(Level.SEVERE, null, ex);
            }
            return sidebar;
        }

        /**
         * Uninstalls the removed sidebar service from the main frame. The
         * removal is run on the event dispatching thread and waited for, so
         * this method must not be called on the event dispatching thread.
         *
         * @param ref Service reference to remove
         * @param service service to remove
         */
        @Override
        public void removedService(ServiceReference ref, Object service) {
            // This guard exists for the same reason as the one in addingService.
            if (SwingUtilities.isEventDispatchThread()) {
                throw new IllegalStateException("Removing service on EDT: " + service);
            }
            try {
                SwingUtilities.invokeAndWait(() -> {
                    MainFrame frame = Application.getMainFrame();
                    if (frame != null) {
                        // The sidebar is removed by its own ID, so that ID must not change between
                        // install and uninstall.
                        frame.uninstallSidebar(((Sidebar) service).getID());
                    }
                });
            } catch (InterruptedException | InvocationTargetException ex) {
                Logger.getLogger(SidebarListener.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }

    private SidebarTracker st;

    @Override
    public void start(BundleContext context) throws Exception {
        st = new SidebarTracker(context);
        st.open();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // close() calls removedService for every tracked sidebar, so it must not be called on the
        // EDT either.
        st.close();
    }
}
