/*
 * Keeps open model pages in step with the installed model extensions. The constructor asks the
 * OSGi service binder to call setBinder when a Binder service is available, and only then is
 * setModelExtensions bound to the ModelExtension services. Each time that array is delivered,
 * every page whose content is an MTModelHeader is checked on the Swing event thread. Such a page
 * is closed unless some installed extension still offers a model type with the same ID.
 */
package se.pelrabex.mt.osgi;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;

/**
 * Track ModelType objects that are installed. If some model types are found
 * to no longer be available, close pages for that model type.
 */
public class ModelExtensionTracker {

    private Binder binder;
    private OsgiServiceBinder serviceBinder;

    private ResourceBundle langBundle;

    public ModelExtensionTracker(BundleContext context, 
            ResourceBundle langBundle) {
        serviceBinder = new OsgiServiceBinder(context);

        // Binding to the extensions waits for setBinder, because closing pages needs a Binder.
        serviceBinder.bind(this, "setBinder", ServiceFilter.forInterface(
                Binder.class.getName()));

        this.langBundle = langBundle;
    }

    public void setBinder(Binder binder) {
        this.binder = binder;

        if (binder != null) {
            serviceBinder.bind(this, "setModelExtensions", 
                    ServiceFilter.forInterface(ModelExtension.class.getName()));
        }
    }

    public void setModelExtensions(ModelExtension[] modelExtensions) {
        // Updates that arrive while no Binder is set are dropped.
        if (binder == null) {
            return;
        }

        final List<ModelExtension> stillInstalled = Arrays.asList(
                modelExtensions);

        Runnable task = new Runnable() {
            public void run() {
                closePagesOnEDT(stillInstalled);
            }
        };

        // Page closing runs on the event thread: directly when already on it, otherwise queued.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    private void closePagesOnEDT(List<ModelExtension> stillInstalled) {
        for (Page p : binder.findAllPages()) {
            // Pages showing other kinds of content are never closed here.
            if (p.getContent() instanceof MTModelHeader) {
                MTModelHeader modelHeader = (MTModelHeader) p.getContent();

                // A page without a model type is closed right away
                ModelType type = modelHeader.getType();
                if (type == null) {
                    binder.closePage(p, false, null);
                } else {
                    boolean found = false;
                    for (ModelExtension installedExtension : stillInstalled) {
                        // Extensions that report null model types are skipped rather than
                        // iterated.
                        if (installedExtension.getModelTypes() != null) {
                            Collection<? extends ModelType> types = 
                                    installedExtension.getModelTypes();
                            for (ModelType installedType : types) {
                                // Types match by ID: a page of type ID "a" stays open if any
                                // installed extension lists a type whose ID equals "a".
                                if (installedType.getID().equals(
                                        type.getID())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!found) {
                        binder.closePage(p, false, null);
                    }
                }
            }
        }
    }
}
