/*
 * Forwards OSGi services into a ShellImpl and keeps every change to the shell on the Swing event
 * dispatch thread. The object is itself a ServiceTracker for RendererService. An inner tracker
 * follows SelectionListener services, and an OsgiServiceBinder is told to call the public setters
 * here, by name, for many other service interfaces. Every callback, whatever thread it arrives on,
 * wraps its shell call in a Runnable. That Runnable runs at once when already on the event
 * dispatch thread and is otherwise queued with SwingUtilities.invokeLater. Closing this tracker
 * also closes the inner selection tracker.
 */
package se.pelrabex.mt.osgi;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.ValidatorService;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.SelectionListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

/**
 * Handles dynamic injection of things into Shell. Does so in a Swing Thread
 * Safe manner.
 * 
 */
public class ShellInjector extends ServiceTracker {
    /**
     * Shell that receives every injected service; it is read only inside the Runnable tasks, so
     * the shell calls made through it happen on the event dispatch thread.
     */
    private ShellImpl shell;
    /**
     * This tracker forwards SelectionListener services to the shell
     */
    private SelectionListenerTracker selectionListenerTracker;
    /**
     * Kept so the RendererService and SelectionListener objects can be fetched with getService in
     * the two addingService callbacks; the inner tracker reads this outer field too.
     */
    private final BundleContext context;

    /**
     * @param context
     *            BundleContext used to track stuff
     * @param inform
     *            Shell that will be notified of service changes
     */
    public ShellInjector(BundleContext context, ShellImpl inform) {
        // With a null customizer the ServiceTracker uses this object as its own customizer, so the
        // addingService and removedService overrides below receive RendererService events.
        // Renderer tracking starts only once the caller opens this tracker; the constructor does
        // not open it.
        super(context, RendererService.class.getName(), null);
        // The binder is not kept in a field; it is used only for the bind calls below.
        OsgiServiceBinder serviceBinder = new OsgiServiceBinder(context);

        // Both fields are set before the selection tracker is opened, because opening it can call
        // addingService straight away for listeners already registered, and that callback reads
        // shell and context.
        this.shell = inform;
        this.context = context;

        this.selectionListenerTracker = new SelectionListenerTracker(context,
                SelectionListener.class.getName());
        // Opened here, unlike this tracker, so selection listeners are followed from construction
        // on; the overridden close is the matching shutdown.
        this.selectionListenerTracker.open();

        // Each bind hands the binder this object, a setter name as a string and an interface
        // filter. A renamed or removed setter must be changed in the matching string too, since
        // nothing checks the string at compile time.
        serviceBinder.bind(this, "setConfigAdmin", ServiceFilter
                .forInterface(ConfigurationAdmin.class.getName()));

        // Setters taking arrays and setters taking a single service are bound the same way here;
        // each parameter type is set by the setter's own signature below.
        serviceBinder.bind(this, "setModelExtensions", ServiceFilter
                .forInterface(ModelExtension.class.getName()));
        serviceBinder.bind(this, "setEditorFactories", ServiceFilter
                .forInterface(EditorFactory.class.getName()));
        serviceBinder.bind(this, "setWidgetFactory", ServiceFilter
                .forInterface(WidgetFactory.class.getName()));
        serviceBinder.bind(this, "setDrawableIconFactory", ServiceFilter
                .forInterface(DrawableIconFactory.class.getName()));
        serviceBinder.bind(this, "setExportServices", ServiceFilter
                .forInterface(ExportService.class.getName()));
        serviceBinder.bind(this, "setImportServices", ServiceFilter
                .forInterface(ImportService.class.getName()));

        serviceBinder.bind(this, "setHelpActionProviders", ServiceFilter
                .forInterface(HelpActionProvider.class.getName()));

        serviceBinder.bind(this, "setEdgeRouters", ServiceFilter
                .forInterface(EdgeRouter.class.getName()));
        serviceBinder.bind(this, "setDrawableFactories", ServiceFilter
                .forInterface(DrawableFactory.class.getName()));
        serviceBinder.bind(this, "setModelingRules", ServiceFilter
                .forInterface(ModelingRules.class.getName()));
        serviceBinder.bind(this, "setModelDecorators", ServiceFilter
                .forInterface(ModelDecorator.class.getName()));
        serviceBinder.bind(this, "setValidatorServices", ServiceFilter
                .forInterface(ValidatorService.class.getName()));
        serviceBinder.bind(this, "setModelingLookAndFeels", ServiceFilter
                .forInterface(ModelingLookAndFeel.class.getName()));
        serviceBinder.bind(this, "setAttributePresenters", ServiceFilter
                .forInterface(AttributePresenter.class.getName()));
        serviceBinder.bind(this, "setAttributeEditors", ServiceFilter
                .forInterface(AttributeEditor.class.getName()));
        serviceBinder.bind(this, "setAttributeDataTypes", ServiceFilter
                .forInterface(AttributeDataType.class.getName()));
        serviceBinder.bind(this, "setAttributeAggregators", ServiceFilter
                .forInterface(AttributeAggregator.class.getName()));
        serviceBinder.bind(this, "setActionProviders", ServiceFilter
                .forInterface(ModelingActionProvider.class.getName()));
        serviceBinder.bind(this, "setShellActions", ServiceFilter
                .forInterface(ShellAction.class.getName()));
        serviceBinder.bind(this, "setStore", ServiceFilter
                .forInterface(MTStore.class.getName()));
        serviceBinder.bind(this, "setMessageService", ServiceFilter
                .forInterface(MessageService.class.getName()));
        serviceBinder.bind(this, "setModelListeners", ServiceFilter
                .forInterface(ModelListener.class.getName()));
    }

    /**
     * Overrides ServiceTracker#close() to make sure to close the extra trackers
     * as well
     */
    @Override
    public synchronized void close() {
        // The inner tracker is closed first, then this one. ServiceTracker.close calls
        // removedService for each tracked service, so the selection listeners and the renderer
        // each get a removal task that clears them from the shell.
        this.selectionListenerTracker.close();
        super.close();
    }

    /**
     * Injects configuration admin service on the shell
     * 
     * @param configAdmin
     */
    public void setConfigAdmin(final ConfigurationAdmin configAdmin) {
        // Wrapping the shell call in a Runnable lets the same code run either directly or later on
        // the event dispatch thread; the final parameter is captured by the anonymous class.
        Runnable task = new Runnable() {
            public void run() {
                shell.setConfigurationAdmin(configAdmin);
            }

        };
        // On the event dispatch thread the task runs synchronously, so the shell is updated before
        // this method returns. From any other thread invokeLater queues it and the method returns
        // at once. Queued tasks run in posting order, so two calls from one thread with
        // configAdmin A then B leave the shell holding B.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects edge routers into the shell
     * 
     * @param routers
     */
    public void setEdgeRouters(final EdgeRouter[] routers) {
        Runnable task = new Runnable() {
            public void run() {
                // Arrays.asList wraps the array as a fixed-size list backed by it, with no copy. A
                // null array makes it throw NullPointerException inside the task, which for a
                // queued task surfaces on the event dispatch thread rather than in the caller.
                shell.setEdgeRouters(Arrays.asList(routers));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects drawable factories into the shell
     * 
     * @param factories
     */
    public void setDrawableFactories(final DrawableFactory[] factories) {
        Runnable task = new Runnable() {
            public void run() {
                // Same dispatch pattern as the other setters; the shell gets a list view over the
                // factories array captured when this method was called.
                shell.setDrawableFactories(Arrays.asList(factories));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects look and feels into the shell
     * 
     * @param lafs
     */
    public void setModelingLookAndFeels(final ModelingLookAndFeel[] lafs) {
        Runnable task = new Runnable() {
            public void run() {
                // The look and feels reach the shell as a list view of lafs; writes into that
                // array before or after the task runs would show through the list.
                shell.setModelingLookAndFeels(Arrays.asList(lafs));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects model listeners into the shell
     * 
     * @param listeners
     */
    public void setModelListeners(final ModelListener[] listeners) {
        Runnable task = new Runnable() {
            public void run() {
                // Model listeners are replaced as a whole list; this is separate from selection
                // listeners, which the inner tracker adds and removes one at a time.
                shell.setModelListeners(Arrays.asList(listeners));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects action providers into the shell and its shell actions
     * 
     * @param actionProviders
     */
    public void setActionProviders(final ModelingActionProvider[] actionProviders) {
        Runnable task = new Runnable() {
            public void run() {
                // The shell and its shell actions get the same providers in one task, so once the
                // task has run, both have been given the same providers; each receives its own
                // list view over the one array.
                shell.setActionProviders(Arrays.asList(actionProviders));
                shell.getShellActions().setActionProviders(
                        Arrays.asList(actionProviders));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects modeling rules into the shell
     * 
     * @param rules
     */
    public void setModelingRules(final ModelingRules[] rules) {
        Runnable task = new Runnable() {
            public void run() {
                // Rules replace the shell's previous list in one call on the event dispatch
                // thread.
                shell.setModelingRules(Arrays.asList(rules));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects model decorators into the shell
     * 
     * @param decorators
     */
    public void setModelDecorators(final ModelDecorator[] decorators) {
        Runnable task = new Runnable() {
            public void run() {
                // Decorators, like the other array setters, arrive as a list view with no copy.
                shell.setModelDecorators(Arrays.asList(decorators));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects the widget factory into the shell
     * 
     * @param factory
     */
    public void setWidgetFactory(final WidgetFactory factory) {
        Runnable task = new Runnable() {
            public void run() {
                // A single service is passed as is, with no list wrapping, unlike the array
                // setters; a null factory is handed straight to the shell.
                shell.setWidgetFactory(factory);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects the drawable icon factory into the shell
     * 
     * @param factory
     */
    public void setDrawableIconFactory(final DrawableIconFactory factory) {
        Runnable task = new Runnable() {
            public void run() {
                // Same single-object pass-through as the widget factory, run on the event dispatch
                // thread.
                shell.setDrawableIconFactory(factory);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects editor factories into the shell
     * 
     * @param facts
     */
    public void setEditorFactories(final EditorFactory[] facts) {
        Runnable task = new Runnable() {
            public void run() {
                // Editor factories are wrapped with Arrays.asList like the other list-based
                // setters.
                shell.setEditorFactories(Arrays.asList(facts));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects model extensions into the shell
     * 
     * @param exts
     */
    public void setModelExtensions(final ModelExtension[] exts) {
        Runnable task = new Runnable() {
            public void run() {
                // Model extensions are handed over as the raw array rather than a list, so the
                // shell receives exactly the array object the binder passed in.
                shell.setModelExtensions(exts);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects attribute presenters into the shell
     * 
     * @param presenters
     */
    public void setAttributePresenters(final AttributePresenter[] presenters) {
        Runnable task = new Runnable() {
            public void run() {
                // The four attribute setters, like model extensions, pass their arrays straight
                // through without list wrapping.
                shell.setAttributePresenters(presenters);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects attribute editors into the shell
     * 
     * @param editors
     */
    public void setAttributeEditors(final AttributeEditor[] editors) {
        Runnable task = new Runnable() {
            public void run() {
                // Editors go to the shell as the array itself; any wrapping or copying is up to
                // the shell.
                shell.setAttributeEditors(editors);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects attribute data types into the shell
     * 
     * @param dataTypes
     */
    public void setAttributeDataTypes(final AttributeDataType[] dataTypes) {
        Runnable task = new Runnable() {
            public void run() {
                // Data types follow the same raw-array path as the other attribute setters.
                shell.setAttributeDataTypes(dataTypes);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects attribute aggregators into the shell
     * 
     * @param aggregators
     */
    public void setAttributeAggregators(final AttributeAggregator[] aggregators) {
        Runnable task = new Runnable() {
            public void run() {
                // Aggregators are the last of the raw-array attribute setters; the dispatch
                // pattern is unchanged.
                shell.setAttributeAggregators(aggregators);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects export services into the shell actions
     * 
     * @param services
     */
    public void setExportServices(final ExportService[] services) {
        Runnable task = new Runnable() {
            public void run() {
                // Export services go to the object returned by getShellActions, not to the shell
                // itself. The getter is called when the task runs, so whatever object it returns
                // at that moment receives them.
                shell.getShellActions()
                        .setExportServices(Arrays.asList(services));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects validator services into the shell actions
     * 
     * @param services
     */
    public void setValidatorServices(final ValidatorService[] services) {
        Runnable task = new Runnable() {
            public void run() {
                // Validators also go to the shell's action holder; the lookup happens inside the
                // task, on the event dispatch thread.
                shell.getShellActions().setValidatorServices(
                        Arrays.asList(services));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects import services into the shell actions
     * 
     * @param services
     */
    public void setImportServices(final ImportService[] services) {
        Runnable task = new Runnable() {
            public void run() {
                // Import services follow the same route as export services: shell actions, looked
                // up when the task runs.
                shell.getShellActions().setImportServices(
                        Arrays.asList(services));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects help action providers into the shell actions
     * 
     * @param services
     */
    public void setHelpActionProviders(final HelpActionProvider[] services) {
        Runnable task = new Runnable() {
            public void run() {
                // Help action providers are stored through setHelpProviders on the shell actions,
                // a different method name from this setter.
                shell.getShellActions()
                        .setHelpProviders(Arrays.asList(services));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects shell actions into the shell actions
     * 
     * @param services
     */
    public void setShellActions(final ShellAction[] services) {
        Runnable task = new Runnable() {
            public void run() {
                // Shell action services are passed to the shell actions object, whose own setter
                // takes the list.
                shell.getShellActions()
                        .setShellActions(Arrays.asList(services));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects the store into the shell
     * 
     * @param store
     */
    public void setStore(final MTStore store) {
        Runnable task = new Runnable() {
            public void run() {
                // The store is a single service passed directly; the dispatch pattern is the same
                // as the list setters.
                shell.setStore(store);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Injects the message service into the shell
     * 
     * @param messageService
     */
    public void setMessageService(final MessageService messageService) {
        Runnable task = new Runnable() {
            public void run() {
                // The message service is handed over unchanged on the event dispatch thread.
                shell.setMessageService(messageService);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Hook method for service tracker. We are notified when a RendererService
     * is added and pass it on to the shell.
     */
    public Object addingService(ServiceReference reference) {
        // getService returns null if the service was unregistered before this call. That null is
        // then passed to setRendererService in the task, and when returned from here it tells the
        // tracker not to track the reference.
        final RendererService renderer = (RendererService) this.context
                .getService(reference);

        Runnable task = new Runnable() {
            public void run() {
                // Each added renderer replaces whatever renderer the shell held before; the shell
                // keeps one at a time.
                shell.setRendererService(renderer);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }

        // The returned renderer becomes the tracked object that removedService later receives as
        // its service argument.
        return renderer;
    }

    /**
     * See ServiceTracker#removedService(ServiceReference,Object). Here when a
     * RendererService is removed.
     */
    public void removedService(ServiceReference reference, Object service) {
        // The service argument is not read here. Removal sets the shell's renderer to null,
        // leaving it without one until a later addingService call supplies another.
        Runnable task = new Runnable() {
            public void run() {
                shell.setRendererService(null);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * This is an helper ServiceTracker used to be notified when a selection
     * listener has been added or removed.
     * 
     */
    private class SelectionListenerTracker extends ServiceTracker {

        /**
         * A non-static inner class, so its callbacks use the outer shell and context fields and
         * need the outer instance to exist.
         */
        public SelectionListenerTracker(final BundleContext ctx,
                final String clazz) {
            // A null customizer makes this tracker its own customizer, so the two overrides below
            // receive SelectionListener events once it is opened.
            super(ctx, clazz, null);
        }

        /**
         * Listener has been added, add it to the shell
         */
        public Object addingService(ServiceReference reference) {
            // Uses the outer context, which is the same BundleContext passed in as ctx. A null
            // from getService still reaches addSelectionListener and, returned, leaves the
            // reference untracked.
            final SelectionListener listener = (SelectionListener) context
                    .getService(reference);
            Runnable task = new Runnable() {
                public void run() {
                    shell.addSelectionListener(listener);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                task.run();
            } else {
                SwingUtilities.invokeLater(task);
            }
            // Returning the listener makes the tracker keep it; removedService later gets this
            // same object back.
            return listener;
        }

        /**
         * A listener has been removed, remove it from the shell
         */
        public void removedService(ServiceReference reference, Object service) {
            // The tracked object from addingService is reused, so removeSelectionListener gets the
            // very instance that addSelectionListener received.
            final SelectionListener listener = (SelectionListener) service;
            Runnable task = new Runnable() {
                public void run() {
                    shell.removeSelectionListener(listener);
                }
            };
            // Removals go through the same thread check as additions, so a queued add and a later
            // queued remove for one listener run in that order.
            if (SwingUtilities.isEventDispatchThread()) {
                task.run();
            } else {
                SwingUtilities.invokeLater(task);
            }
        }
    }
}
