package galvovan.repository.users;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;

/**
 * The privileges of a user in a repository, as a {@link PrivilegesPanel}.
 */
public final class UserPrivileges {

    private UserPrivileges() {
    }

    /**
     * @param editable whether the privileges may be changed
     * @return a panel showing the privileges the user holds in the repository;
     * its {@link PrivilegesPanel#saveChanges()} grants and removes them in the
     * user, which keeps them when saved
     */
    public static PrivilegesPanel panel(MTUser user, MTRepository repository, boolean editable) {
        return new PrivilegesPanel() {

            @Override
            boolean isPrivilegeEditable(RepositoryPrivilege priv) {
                return editable;
            }

            @Override
            UIMultiValueCheckBox.State getInitialState(RepositoryPrivilege priv) {
                return user.hasPrivileges(repository, priv) ? UIMultiValueCheckBox.State.SELECTED
                        : UIMultiValueCheckBox.State.UNSELECTED;
            }

            @Override
            void addPrivilege(RepositoryPrivilege priv) {
                user.addPrivilege(repository, priv);
            }

            @Override
            void removePrivilege(RepositoryPrivilege priv) {
                user.removePrivilege(repository, priv);
            }
        };
    }
}
