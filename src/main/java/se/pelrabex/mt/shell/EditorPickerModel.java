package se.pelrabex.mt.shell;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.EditorFactory;

/**
 * The editor factories the shell can start editors from, and the editor the
 * user chose to always use for a kind of object. The choices are kept in the
 * configuration admin, so they last between sessions.
 */
public class EditorPickerModel {

    /** The configuration the chosen editors are kept in. */
    static final String PID = "se.pelrabex.mt.shell.EditorPicker";

    private static final Logger LOG = Logger.getLogger(EditorPickerModel.class.getName());

    private List<EditorFactory> factories;
    private ConfigurationAdmin admin;

    /**
     * @param initial the editor factories known from the start
     */
    public EditorPickerModel(List<EditorFactory> initial) {
        this.factories = new ArrayList<>(initial);
    }

    /**
     * @param admin the configuration admin keeping the chosen editors, or
     * null if the choices are not to be remembered
     */
    public void setConfigurationAdmin(ConfigurationAdmin admin) {
        this.admin = admin;
    }

    /**
     * @param factories the editor factories now available
     */
    public void setEditorFactories(Collection<EditorFactory> factories) {
        this.factories = new ArrayList<>(factories);
    }

    /**
     * @param toEdit the object to edit
     * @param requestedContext what to edit, null or "" for the default
     * @return true if any editor factory can edit the object in the context
     */
    public boolean hasSupport(Object toEdit, String requestedContext) {
        return !getSupporting(toEdit, requestedContext).isEmpty();
    }

    /**
     * @return the factories that can edit the object in the context, in the
     * order they were registered
     */
    List<EditorFactory> getSupporting(Object toEdit, String requestedContext) {
        return factories.stream()
                .filter(factory -> {
                    EditSupport support = factory.getSupport(toEdit, requestedContext);
                    return support != null && support.isSupporting();
                })
                .collect(Collectors.toList());
    }

    /**
     * @return the factory the user chose to always use for such objects in
     * the context, if it is among the candidates; otherwise null
     */
    EditorFactory getRemembered(Object toEdit, String requestedContext, List<EditorFactory> candidates) {
        Configuration config = getConfiguration();
        if (config == null || config.getProperties() == null) {
            return null;
        }
        Object chosen = config.getProperties().get(key(toEdit, requestedContext));
        for (EditorFactory factory : candidates) {
            if (factory.getClass().getName().equals(chosen)) {
                return factory;
            }
        }
        return null;
    }

    /**
     * Remembers the factory to use for such objects in the context from now
     * on.
     */
    void remember(Object toEdit, String requestedContext, EditorFactory factory) {
        Configuration config = getConfiguration();
        if (config == null) {
            return;
        }
        Dictionary<String, Object> props = config.getProperties();
        if (props == null) {
            props = new Hashtable<>();
        }
        props.put(key(toEdit, requestedContext), factory.getClass().getName());
        try {
            config.update(props);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Could not remember the chosen editor", ex);
        }
    }

    private Configuration getConfiguration() {
        if (admin == null) {
            return null;
        }
        try {
            return admin.getConfiguration(PID, null);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Could not read the chosen editors", ex);
            return null;
        }
    }

    private static String key(Object toEdit, String requestedContext) {
        String context = requestedContext == null ? "" : requestedContext;
        return "editor." + toEdit.getClass().getName() + (context.isEmpty() ? "" : "." + context);
    }
}
