/*
 * Swing view for the local repository source that keeps the shared repository and folder actions
 * in step with the selection, the current sub-view and the model's "showFolders" setting, all
 * through one updateActions routine. The constructor registers two listeners that feed that
 * routine, and dispose removes the same instances. Activation closes any open store connection on
 * a background thread, then, back on the event thread, activates the superclass, enables the
 * backup, restore, toggle-folders and refresh actions and runs the pending create and open steps.
 * The toolbar and the context menu draw on the same action set, so enabling an action affects
 * both.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.ui.UIToolBar;

public class LocalRepositorySourceView extends RepositorySourceView {

	private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	/**
	 * Both listeners are kept in fields so dispose can remove exactly the instances added here:
	 * the selection listener from this view and the folders listener from the model.
	 */
	private final PropertyChangeListener selectionListener;
	private final PropertyChangeListener foldersListeners;

	public LocalRepositorySourceView(LocalRepositorySourceModel model,
			RepositoryActions actions) {
		super(model, actions);
		// The new Selection arrives in the event, whereas the folders listener below has to
		// re-read getSelection because its event value is not a selection.
		addPropertyChangeListener("selection", selectionListener = new PropertyChangeListener() {
			@Override public void propertyChange(PropertyChangeEvent evt) {
				updateActions((Selection) evt.getNewValue());
			}
		});
		model.addPropertyChangeListener("showFolders", foldersListeners = new PropertyChangeListener() {
			@Override public void propertyChange(PropertyChangeEvent evt) {
				updateActions(getSelection());
			}
		});
	}

	@Override
	boolean isTemplatesEnabled() {
		return false;
	}

	@Override
	boolean canCreateTemplate() {
		return false;
	}

	@Override
	public LocalRepositorySourceModel getModel() {
		return (LocalRepositorySourceModel) super.getModel();
	}

	@Override
	String getTitle() {
		return langBundle.getString("galvovan.repository.viewer.localTab");
	}

	/**
	 * The connection is closed off the event thread, and the action and UI updates wait in done
	 * until that step has finished.
	 */
	@Override void activate() {
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				if(getModel().getStore().getConnection() != null) {
					// close currently opened repository
					getModel().getStore().setDataSourceConnection(null);
				}
				return null;
			}
			
			@Override protected void done() {
				// get rethrows any failure from doInBackground wrapped in RuntimeException, but
				// the finally block still activates the view before that exception leaves done.
				try {
					get();
				} catch(Exception ex) {
					throw new RuntimeException(ex);
				} finally {
					LocalRepositorySourceView.super.activate();
	                getActions().getAction(RepositoryActions.ActionID.BACKUP_REPOSITORIES).setEnabled(true);
	                getActions().getAction(RepositoryActions.ActionID.RESTORE_REPOSITORIES).setEnabled(true);
	                getActions().getAction(RepositoryActions.ActionID.RESTORE_DEMO_REPOSITORY).setEnabled(true);
	                getActions().getAction(RepositoryActions.ActionID.TOGGLE_FOLDERS).setEnabled(true);
	                getActions().getAction(RepositoryActions.ActionID.REFRESH).setEnabled(true);
	                // Selection-dependent actions are recomputed only after the fixed ones above
	                // have been enabled.
	                updateActions(getSelection());
					createOnActivate();
					openOnActivate();
				}
			}
		}.execute();
	}

	@Override
	void dispose() {
		super.dispose();
		removePropertyChangeListener("selection", selectionListener);
		getModel().removePropertyChangeListener("showFolders", foldersListeners);
	}

	/**
	 * Switching views changes whether the "tree" view is current, which every action in
	 * updateActions depends on, so they are recomputed here.
	 */
	@Override
	void setCurrentView(String view) {
		super.setCurrentView(view);
		updateActions(getSelection());
	}

	@Override
	Map<JComponent, String> createViews() {
		return new HashMap<JComponent, String>();
	}

	/**
	 * Empty selection offers new repository, plus new folder only while folders are shown. One
	 * folder offers folder actions, and one repository offers open, rename, remove and workspaces.
	 * Several repositories offer only removal, and any other selection gives an empty menu.
	 * isSingleRepository is tested before isRepositories, so a lone repository gets the full menu.
	 */
	@Override
	JPopupMenu getPopupMenu(Selection selection) {
		JPopupMenu menu = new JPopupMenu();
		if (getSelection().isEmpty()) {
			menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
			if (getModel().isShowFolders()) {
				menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER));
			}
		} else if (getSelection().isSingleFolder()) {
			menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
			menu.add(getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER));
			menu.add(getActions().getAction(RepositoryActions.ActionID.RENAME_FOLDER));
            menu.add(getActions().getAction(RepositoryActions.ActionID.REMOVE_FOLDER));
		} else if (getSelection().isSingleRepository()) {
			menu.add(getActions().getAction(RepositoryActions.ActionID.OPEN_REPOSITORY));
			menu.add(getActions().getAction(RepositoryActions.ActionID.RENAME_REPOSITORY));
			menu.add(getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));
			menu.addSeparator();
			menu.add(getActions().getAction(RepositoryActions.ActionID.WORKSPACES));
		} else if (getSelection().isRepositories()) {
			menu.add(getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));
		}
		return menu;
	}

	@Override
	void backupRepositories() {
		BackupDialog.showBackupDialog(getParentFrame(), getModel().getAllRepositories());
	}

	@Override
	void restoreDemoRepository() {
		getModel().restoreDemoRepository();
	}

	@Override
	void restoreRepositories() {
		// Names of the root repositories are passed to the restore dialog as the set that already
		// exists.
		List<String> existing = new ArrayList<String>();
		for (MTLocalRepositoryConnection rep : getModel().getRootRepositories()) {
			existing.add(rep.getName());
		}
		RestoreDialog.showRestoreDialog(getParentFrame(), getModel(), getModel().getSourceDirectory().getAbsolutePath(), existing);
	}

	@Override
	UIToolBar createToolBar() {
		UIToolBar bar = super.createToolBar();
		bar.setFloatable(false);

        bar.addLeft(getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
        bar.addLeft(getActions().getAction(RepositoryActions.ActionID.OPEN_REPOSITORY));
        bar.addLeft(getActions().getAction(RepositoryActions.ActionID.RENAME_REPOSITORY));
        bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));
        // Folder buttons and the toggle are added only when the model enables folders.
        if (getModel().isFoldersEnabled()) {
            bar.addSeparatorLeft();
            bar.addLeft(getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER));
            bar.addLeft(getActions().getAction(RepositoryActions.ActionID.RENAME_FOLDER));
            bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REMOVE_FOLDER));
            Action toggleFoldersAction = getActions().getAction(RepositoryActions.ActionID.TOGGLE_FOLDERS);
            bar.addLeft(new JToggleButton(toggleFoldersAction));
            // The toggle state is set to true or null rather than false, so the button shows the
            // model's current setting.
            toggleFoldersAction.putValue(Action.SELECTED_KEY, getModel().isShowFolders() ? true : null);
        }
        bar.addSeparatorLeft();
        bar.addLeft(getActions().getAction(RepositoryActions.ActionID.REFRESH));

		return bar;
	}

	/**
	 * Does nothing while the view is inactive, and every action stays off outside the "tree" view.
	 * Example: folders shown and one repository selected gives open, rename, remove and workspaces
	 * enabled, while new repository and all folder actions are disabled.
	 */
	private void updateActions(Selection selection) {
		if (isActive()) {
			boolean isRepoView = "tree".equals(getCurrentView());
            getActions().getAction(RepositoryActions.ActionID.NEW_REPOSITORY).setEnabled(
                isRepoView && (!getModel().isShowFolders() || selection.isSingleFolder() || selection.isEmpty()));
            getActions().getAction(RepositoryActions.ActionID.OPEN_REPOSITORY).setEnabled(
        		isRepoView && selection.isSingleRepository());
            getActions().getAction(RepositoryActions.ActionID.RENAME_REPOSITORY).setEnabled(
        		isRepoView && selection.isSingleRepository());
            getActions().getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES).setEnabled(
        		isRepoView && selection.isRepositories());
            getActions().getAction(RepositoryActions.ActionID.WORKSPACES).setEnabled(
            		isRepoView && selection.isSingleRepository());
            getActions().getAction(RepositoryActions.ActionID.NEW_FOLDER).setEnabled(
        		isRepoView && getModel().isShowFolders() && (selection.isSingleFolder() || selection.isEmpty()));
			// isSingleFolder is checked first so get(0) has an element, and a root folder can be
			// neither renamed nor removed.
			boolean isNonRootFolder = selection.isSingleFolder()
					&& !selection.getFolders().get(0).getFolder().isRoot();
			getActions().getAction(RepositoryActions.ActionID.RENAME_FOLDER).setEnabled(
        		isRepoView && isNonRootFolder);
            getActions().getAction(RepositoryActions.ActionID.REMOVE_FOLDER).setEnabled(
        		isRepoView && isNonRootFolder);
			getActions().getAction(RepositoryActions.ActionID.TOGGLE_FOLDERS)
					.putValue(Action.SELECTED_KEY, getModel().isShowFolders() ? true : null);
		}
	}
}
