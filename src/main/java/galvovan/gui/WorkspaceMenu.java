package galvovan.gui;

import galvovan.language.Babel;

import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.mt.osgi.ShellImpl;

/**
 * Menu for switching between the workspaces of the open repository; the
 * current one is selected. A new workspace is created here too, and switched
 * to.
 */
public class WorkspaceMenu extends JMenu {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * @param store the store with the open workspace
     * @param shell the shell that switches workspaces
     */
    public WorkspaceMenu(MTStore store, ShellImpl shell) {
        super(Babel.getInstance().getLanguageBundle().getString("WorkspaceMenu.title"));

        MTWorkspace current = store.getCurrentWorkspace();
        List<MTWorkspace> workspaces = store.getCurrentRepository().findWorkspaces();
        ButtonGroup group = new ButtonGroup();
        for (MTWorkspace workspace : workspaces) {
            boolean isCurrent = workspace.equals(current);
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(workspace.getTitle(), isCurrent);
            item.addActionListener(e -> {
                if (!isCurrent) {
                    shell.switchWorkspace(workspace);
                }
            });
            group.add(item);
            add(item);
        }
        addSeparator();
        JMenuItem create = new JMenuItem(langBundle.getString("WorkspaceMenu.newWorkspace"));
        create.addActionListener(e -> createWorkspace(store, shell, workspaces));
        add(create);
    }

    /**
     * Asks the name of a new workspace, which must not be empty or the name
     * of another workspace, creates it and switches to it.
     */
    private void createWorkspace(MTStore store, ShellImpl shell, List<MTWorkspace> workspaces) {
        String title = langBundle.getString("WorkspaceMenu.newWorkspace");
        String name = JOptionPane.showInputDialog(shell.getShellFrame(),
                langBundle.getString("WorkspaceMenu.name"), title, JOptionPane.QUESTION_MESSAGE);
        if (name == null) {
            return;
        }
        name = name.trim();
        String message = name.isEmpty() ? langBundle.getString("WorkspaceMenu.nameEmpty") : null;
        for (MTWorkspace workspace : workspaces) {
            if (workspace.getTitle().equalsIgnoreCase(name)) {
                message = String.format(langBundle.getString("WorkspaceMenu.nameTaken"), name);
            }
        }
        if (message != null) {
            JOptionPane.showMessageDialog(shell.getShellFrame(), message, title, JOptionPane.ERROR_MESSAGE);
            return;
        }
        shell.switchWorkspace(store.getCurrentRepository().createWorkspace(name));
    }
}
