package galvovan.sidebars;

import galvovan.language.Babel;
import galvovan.sidebars.dnd.DocumentExtensionTransferHandler;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.ui.Sidebar;

/**
 * Sidebar showing the documents of a {@link DocumentService}. A hierarchy
 * that is a {@link TreeModel} is shown as a tree from which documents are
 * dragged onto models and symbols; without a hierarchy the sidebar says that
 * the provider could not be contacted. The component name is the service
 * name, which the main window uses as the tab title.
 */
public class DocumentExtensionSidebar extends JPanel implements Sidebar {

    private final String id;

    /**
     * @param service   the document service
     * @param hierarchy its documents, or null if they could not be retrieved
     */
    public DocumentExtensionSidebar(DocumentService service, DocumentHierarchy hierarchy) {
        super(new BorderLayout());
        this.id = getSidebarID(service);
        setName(service.getServiceName());

        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        if (hierarchy instanceof TreeModel) {
            JTree tree = new JTree((TreeModel) hierarchy);
            tree.setRootVisible(false);
            tree.setShowsRootHandles(true);
            tree.setDragEnabled(true);
            tree.setTransferHandler(new DocumentExtensionTransferHandler());
            add(new JScrollPane(tree), BorderLayout.CENTER);
        } else {
            String message = hierarchy == null
                    ? String.format(langBundle.getString("Could_not_contact_service_provider"), service.getServiceName())
                    : String.format(langBundle.getString("DocumentExtensionSidebar.cannotShow"), service.getServiceName());
            JLabel label = new JLabel("<html>" + message + "</html>");
            label.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            add(label, BorderLayout.NORTH);
        }
    }

    /**
     * @param service a document service
     * @return the id of the sidebar of that service instance
     */
    public static String getSidebarID(DocumentService service) {
        return DocumentExtensionSidebar.class.getName() + ":" + service.getClass().getName()
                + "@" + Integer.toHexString(System.identityHashCode(service));
    }

    @Override
    public String getID() {
        return id;
    }
}
