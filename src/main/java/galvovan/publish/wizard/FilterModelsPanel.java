package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.WorkflowState;

/**
 * Publish wizard page filtering the chosen models: whether only approved
 * models are published, and which descriptions (attribute types) of their
 * objects.
 */
public class FilterModelsPanel extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final JCheckBox onlyApproved = new JCheckBox();
    private final JPanel typesPanel = new JPanel(new MigLayout("insets 4, wrap 1, gapy 2"));
    private final Map<MTAttributeType, JCheckBox> typeBoxes = new LinkedHashMap<>();
    private final Set<String> excludedUUIDs = new HashSet<>();

    private List<MTModelHeader> selectedModels = Collections.emptyList();
    private List<MTAttributeType> excludedTypes = Collections.emptyList();

    public FilterModelsPanel(PublishWizard wizard) {
        super(new MigLayout("fill, insets 12, wrap 1", "[grow, fill]", "[]8[][grow, fill]"));
        onlyApproved.setText(langBundle.getString("FilterModelsPanel.onlyApproved"));
        add(onlyApproved);
        add(new JLabel(langBundle.getString("FilterModelsPanel.heading")));
        add(new JScrollPane(typesPanel));
    }

    /**
     * Lists the descriptions of the open repository's object types, keeping
     * the choices made before.
     */
    public void init() {
        for (Map.Entry<MTAttributeType, JCheckBox> entry : typeBoxes.entrySet()) {
            if (entry.getValue().isSelected()) {
                excludedUUIDs.remove(entry.getKey().getUUID());
            } else {
                excludedUUIDs.add(entry.getKey().getUUID());
            }
        }
        typeBoxes.clear();
        typesPanel.removeAll();
        for (MTAttributeType type : ExtensionFramework.getStore().getCurrentRepository().findAttributeTypes()) {
            if (!type.getConnectedSymbolTypes().isEmpty()) {
                JCheckBox box = new JCheckBox(type.getTitle(), !excludedUUIDs.contains(type.getUUID()));
                typeBoxes.put(type, box);
                typesPanel.add(box);
            }
        }
        if (typeBoxes.isEmpty()) {
            typesPanel.add(new JLabel(langBundle.getString("FilterModelsPanel.noDescriptions")));
        }
        typesPanel.revalidate();
        typesPanel.repaint();
    }

    /**
     * Applies the choices of the page to the chosen models; the results are
     * read with {@link #getSelectedModels()} and
     * {@link #getExcludedDescriptionTypes()}.
     *
     * @param models the chosen models
     * @param startModelID the UUID of the model the publication starts from,
     * which is put first; may be null
     */
    public void calculateFilters(List<MTModelHeader> models, String startModelID) {
        List<MTModelHeader> ordered = new ArrayList<>();
        for (MTModelHeader model : models) {
            if (onlyApproved.isSelected() && model.getWorkflowState() != WorkflowState.APPROVED) {
                continue;
            }
            if (model.getUUID().equals(startModelID)) {
                ordered.add(0, model);
            } else {
                ordered.add(model);
            }
        }
        selectedModels = ordered;

        List<MTAttributeType> excluded = new ArrayList<>();
        typeBoxes.forEach((type, box) -> {
            if (!box.isSelected()) {
                excluded.add(type);
            }
        });
        excludedTypes = excluded;
    }

    /**
     * @return the models to publish, the start model first
     */
    public List<MTModelHeader> getSelectedModels() {
        return selectedModels;
    }

    /**
     * @return the descriptions to leave out
     */
    public List<MTAttributeType> getExcludedDescriptionTypes() {
        return excludedTypes;
    }
}
