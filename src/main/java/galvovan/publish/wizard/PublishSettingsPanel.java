package galvovan.publish.wizard;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Publish wizard page showing the publication settings editor of the chosen
 * publish service. The editor writes the settings into the wizard's
 * publication properties itself.
 */
public class PublishSettingsPanel extends JPanel {

    private final JComponent editor;

    /**
     * @param wizard the wizard showing the page
     * @param editor the editor from
     * {@link se.pelrabex.extensions.publish.PublishService#getPublishSettingsEditor}
     */
    public PublishSettingsPanel(PublishWizard wizard, JComponent editor) {
        super(new BorderLayout());
        this.editor = editor;
        editor.setFocusTraversalPolicyProvider(true);
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        add(editor, BorderLayout.CENTER);
    }

    /**
     * Prepares the page for being shown: the first field of the editor gets
     * the focus once the page is on screen.
     */
    public void setup() {
        SwingUtilities.invokeLater(() -> {
            if (editor.isShowing() && editor.getFocusTraversalPolicy() != null) {
                Component first = editor.getFocusTraversalPolicy().getFirstComponent(editor);
                if (first != null) {
                    first.requestFocusInWindow();
                }
            }
        });
    }
}
