package galvovan.gui;

import galvovan.language.Babel;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.osgi.ShellImpl;

/**
 * Menu for switching between the workspaces of the open repository that
 * have been open since the repository was opened; the current one is
 * selected. Other workspaces are opened from the repository manager.
 */
public class WorkspaceMenu extends JMenu {

    /** The repository the workspaces below belong to. */
    private static MTRepositoryConnection repository;

    /** The workspaces of that repository opened so far, by id. */
    private static final Map<Long, MTWorkspace> OPENED = new LinkedHashMap<>();

    /**
     * @param store the store with the open workspace
     * @param shell the shell that switches workspaces
     */
    public WorkspaceMenu(MTStore store, ShellImpl shell) {
        super(Babel.getInstance().getLanguageBundle().getString("WorkspaceMenu.title"));

        MTWorkspace current = store.getCurrentWorkspace();
        synchronized (OPENED) {
            if (repository != store.getRepositoryConnection()) {
                repository = store.getRepositoryConnection();
                OPENED.clear();
            }
            if (current != null) {
                OPENED.put(current.getID(), current);
            }

            ButtonGroup group = new ButtonGroup();
            for (MTWorkspace workspace : OPENED.values()) {
                boolean isCurrent = current != null && workspace.getID() == current.getID();
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(workspace.getTitle(), isCurrent);
                item.addActionListener(e -> {
                    if (!isCurrent) {
                        shell.switchWorkspace(workspace);
                    }
                });
                group.add(item);
                add(item);
            }
        }
    }
}
