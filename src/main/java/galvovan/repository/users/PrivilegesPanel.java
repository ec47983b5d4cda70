package galvovan.repository.users;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;

/**
 * The panel displays privileges and allows for changing them.
 * By default it shows all privileges defined by {@link RepositoryPrivilege}. It can be edited
 * by adding or removing privileges from the list via methods.
 *
 */
public abstract class PrivilegesPanel extends JPanel {

    /**
     * Field initializers run before the constructor body, so the bundle is ready when the
     * checkboxes are built there.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    // Holds the most up-to-date checkboxes.
    private final Map<RepositoryPrivilege, UIMultiValueCheckBox> map = new EnumMap<>(RepositoryPrivilege.class);
    private boolean edited;

    /**
     * Creates an instance
     */
    public PrivilegesPanel() {
        // Set layout and border.
        setLayout(new VerticalLayout());
        final TitledBorder b = BorderFactory.createTitledBorder(langBundle.getString("PrivilegesPanel.title"));
        // Size 14 points, matching the checkbox font set when each checkbox is built.
        b.setTitleFont(b.getTitleFont().deriveFont(14.0f));
        setBorder(b);
        // Add all privileges
        addPrivilege(RepositoryPrivilege.MANAGE_USERS, "privilege_manage_users");
        addPrivilege(RepositoryPrivilege.LANGUAGE_EDIT, "privilege_edit_language");
        addPrivilege(RepositoryPrivilege.MANAGE_LISTS, "privilege_manage_lists");
        addPrivilege(RepositoryPrivilege.MANAGE_LAYERS, "privilege_manage_layers");
        addPrivilege(RepositoryPrivilege.SNAPSHOT_CREATE, "privilege_create_snapshot");
        addPrivilege(RepositoryPrivilege.SNAPSHOT_LOCK, "privilege_lock_snapshot");
        addPrivilege(RepositoryPrivilege.THROW_OUT, "privilege_throw_out");
        addPrivilege(RepositoryPrivilege.EXPORT_DATA, "privilege_export");
        addPrivilege(RepositoryPrivilege.PUBLISH, "privilege_publish");
        addPrivilege(RepositoryPrivilege.MANAGE_FIELDS, "privilege_fields");
        addPrivilege(RepositoryPrivilege.LOCK_PREFIX, "privilege_prefix");
    }

    public boolean isEdited() {
        return edited;
    }

    /**
     * Sets privilege list as edited. This listener is based on button listeners.
     */
    public void setEdited(final boolean edited) {
        final boolean old = this.edited;
        this.edited = edited;
        // Listeners hear nothing when the value does not actually change.
        firePropertyChange("edited", old, edited);
    }

    /**
     * Checks if the privilege is editable or not. Useful for GUI editing.
     */
    abstract boolean isPrivilegeEditable(RepositoryPrivilege priv);

    /**
     * Gets the initial checkbox state for the privilege. Useful for GUI editing.
     */
    abstract UIMultiValueCheckBox.State getInitialState(RepositoryPrivilege priv);

    /**
     * Method used when the privilege checkbox GUI is selected to change to enabled.
     */
    abstract void addPrivilege(RepositoryPrivilege priv);

    /**
     * Method used when the privilege checkbox GUI is selected to change to disabled.
     */
    abstract void removePrivilege(RepositoryPrivilege priv);

    /**
     * Returns a list of currently selected privileges.
     */
    public List<RepositoryPrivilege> getPrivileges() {
        final List<RepositoryPrivilege> list = new ArrayList<>();
        for (final Entry<RepositoryPrivilege, UIMultiValueCheckBox> entry : map.entrySet()) {
            // Only SELECTED counts, so any other state is left out. The result is empty when
            // nothing is selected and follows enum declaration order.
            if (entry.getValue().getState() == UIMultiValueCheckBox.State.SELECTED) {
                list.add(entry.getKey());
            }
        }
        return list;
    }

    /**
     * Resets the checkbox list.
     * Iterates over all recognised privileges; selects given and deselects other.
     */
    public void reset(final List<RepositoryPrivilege> privileges) {
        for (final Entry<RepositoryPrivilege, UIMultiValueCheckBox> entry : map.entrySet()) {
            // Privileges without a checkbox are ignored. A null list throws NullPointerException,
            // because the map always holds entries after construction.
            entry.getValue().setState((privileges.contains(entry.getKey()))
                    ? UIMultiValueCheckBox.State.SELECTED : UIMultiValueCheckBox.State.UNSELECTED);
        }
        // Cleared after the loop so that any item events raised by setState, which mark the panel
        // edited, are undone.
        setEdited(false);
    }

    /**
     * Saves changes to privileges.
     * Iterates over all recognised privileges with enabled checkboxes and handles proper action.
     * If something's selected, adds privilege.
     * If something's unselected; removes privilege.
     */
    public void saveChanges() {
        RepositoryPrivilege priv;
        UIMultiValueCheckBox cb;
        for (final Entry<RepositoryPrivilege, UIMultiValueCheckBox> entry : map.entrySet()) {
            priv = entry.getKey();
            cb = entry.getValue();
            // Disabled checkboxes are never saved.
            if (cb.isEnabled()) {
                // Every enabled box triggers an add or a remove whether or not it changed. States
                // other than SELECTED and UNSELECTED trigger neither.
                if (cb.getState() == UIMultiValueCheckBox.State.UNSELECTED) {
                    removePrivilege(priv);
                } else if (cb.getState() == UIMultiValueCheckBox.State.SELECTED) {
                    addPrivilege(priv);
                }
            }
        }
        setEdited(false);
    }

    /**
     * Overloads the abstract one-argument addPrivilege. This one only builds and registers a
     * checkbox.
     */
    private void addPrivilege(final RepositoryPrivilege priv, final String langKey) {
        // This runs inside the superclass constructor, before subclass field initializers.
        // Overrides of getInitialState and isPrivilegeEditable must not rely on subclass fields.
        final UIMultiValueCheckBox cb = new UIMultiValueCheckBox(langBundle.getString(langKey), getInitialState(priv));
        cb.setFont(cb.getFont().deriveFont(14.0f));
        cb.setEnabled(isPrivilegeEditable(priv));
        // Any item change marks the panel edited until reset or saveChanges clears it.
        cb.addItemListener(evt -> setEdited(true));
        add(cb);
        // The EnumMap iterates in enum declaration order, not in the call order that sets the
        // on-screen order.
        map.put(priv, cb);
    }

}
