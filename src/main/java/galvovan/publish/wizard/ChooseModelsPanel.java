/*
 * Lets the user pick models of the open workspace to publish, then works out the full set to
 * publish. init fills the list in the background and reselects earlier picks by UUID.
 * calculateModels reads the picks and, when breakdowns are included, follows them breadth-first in
 * collect. Its send callback stores the models and start model that getSelectedModels and
 * getPreliminaryStartModelID return, so those getters give an empty list and null until that
 * callback has run, which onDone signals. The wizard's Next button follows the list selection
 * through updateNext.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.Component;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.tools.concurrent.WorkChain;

/**
 * Publish wizard page choosing the models of the open workspace to publish,
 * optionally with the models they break down into.
 */
public class ChooseModelsPanel extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final PublishWizard wizard;
    private final DefaultListModel<MTModelHeader> models = new DefaultListModel<>();
    private final JList<MTModelHeader> list = new JList<>(models);
    private final JCheckBox includeBreakdowns = new JCheckBox();

    /**
     * Starts as an empty list rather than null, so getSelectedModels never returns null before
     * calculateModels has finished.
     */
    private List<MTModelHeader> selectedModels = Collections.emptyList();
    private String startModelID;

    public ChooseModelsPanel(PublishWizard wizard) {
        super(new MigLayout("fill, insets 12, wrap 1", "[grow, fill]", "[][grow, fill][]"));
        this.wizard = wizard;

        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The list holds MTModelHeader values, and the renderer casts each one and shows its title
        // instead of its toString.
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, ((MTModelHeader) value).getTitle(),
                        index, isSelected, cellHasFocus);
            }
        });
        // Adjusting events are skipped, so a drag selection updates the Next button once, when it
        // ends.
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateNext();
            }
        });
        includeBreakdowns.setText(langBundle.getString("ChooseModelsPanel.includeBreakdowns"));
        includeBreakdowns.setSelected(true);

        add(new JLabel(langBundle.getString("ChooseModelsPanel.heading")));
        add(new JScrollPane(list));
        add(includeBreakdowns);
    }

    /**
     * Lists the models of the open workspace, in the background, keeping the
     * chosen ones chosen.
     */
    public void init() {
        wizard.setPreviousEnabled(true);
        wizard.setNextEnabled(false);
        // Picks are remembered by UUID because the list is refilled with new header objects from
        // the query; a model that was chosen and is still in the workspace is chosen again.
        Set<String> chosen = list.getSelectedValuesList().stream()
                .map(MTModelHeader::getUUID).collect(Collectors.toSet());
        WorkChain.start().make(() -> {
            MTStore store = ExtensionFramework.getStore();
            return store.getCurrentWorkspace().createQuery().models()
                    .selectAll()
                    .sort(MTQuery.SortColumn.TITLE, true, store.getCurrentLanguage(), Locale.getDefault())
                    .execute()
                    .getHeaderIterator(MTModelHeader.class).stream()
                    .collect(Collectors.toList());
        }).send((List<MTModelHeader> found, Optional<Throwable> err) -> {
            // The list is cleared even when the query fails, and Next stays disabled from the step
            // above, so a failed read leaves nothing to continue with.
            models.clear();
            if (err.isPresent()) {
                Logger.getLogger(ChooseModelsPanel.class.getName()).log(Level.SEVERE,
                        "Could not list the models", err.get());
                return;
            }
            List<Integer> indices = new ArrayList<>();
            for (MTModelHeader model : found) {
                if (chosen.contains(model.getUUID())) {
                    // The index is taken before addElement, so it is the position the model is
                    // about to get; for example, chosen models found first and third give [0, 2].
                    indices.add(models.size());
                }
                models.addElement(model);
            }
            list.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
            // Also covers an empty selection, where setSelectedIndices may fire no change event.
            updateNext();
        }).done();
    }

    /**
     * Collects, in the background, the chosen models and, if asked for, every
     * model they break down into, and picks the start model: the first chosen
     * model that no other collected model breaks down into.
     *
     * @param onDone run on the event dispatch thread when the models are
     * collected; not run if they could not be read
     */
    public void calculateModels(Runnable onDone) {
        // The Swing components are read here on the calling thread, and only these plain values
        // are passed to the background work.
        List<MTModelHeader> chosen = list.getSelectedValuesList();
        boolean include = includeBreakdowns.isSelected();
        WorkChain.start().make(() -> collect(chosen, include))
                .send((Map.Entry<List<MTModelHeader>, String> result, Optional<Throwable> err) -> {
                    if (err.isPresent()) {
                        Logger.getLogger(ChooseModelsPanel.class.getName()).log(Level.SEVERE,
                                "Could not read the chosen models", err.get());
                        // On failure the wizard leaves its loading state and Previous and Next are
                        // enabled again, so the user can retry; onDone is not run.
                        wizard.setLoadingState(false);
                        wizard.setPreviousEnabled(true);
                        updateNext();
                        JOptionPane.showMessageDialog(this,
                                langBundle.getString("ChooseModelsPanel.readFailed"),
                                null, JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // Stored before onDone runs, so onDone can read the new values through the
                    // getters.
                    selectedModels = result.getKey();
                    startModelID = result.getValue();
                    onDone.run();
                }).done();
    }

    /**
     * @return the models collected by {@link #calculateModels(Runnable)}
     */
    public List<MTModelHeader> getSelectedModels() {
        return selectedModels;
    }

    /**
     * @return the UUID of the model the publication starts from, as guessed
     * by {@link #calculateModels(Runnable)}, or null if no model is chosen
     */
    public String getPreliminaryStartModelID() {
        return startModelID;
    }

    private static Map.Entry<List<MTModelHeader>, String> collect(List<MTModelHeader> chosen,
            boolean includeBreakdowns) {
        // Keyed by UUID in insertion order: the chosen models first, then breakdowns in the order
        // they are found.
        Map<String, MTModelHeader> collected = new LinkedHashMap<>();
        chosen.forEach(model -> collected.put(model.getUUID(), model));
        Set<String> brokenDown = new HashSet<>();
        // Breadth-first walk. A breakdown is queued only the first time it is collected, so cycles
        // end and each model is loaded once. When includeBreakdowns is false, only the chosen
        // models are loaded.
        Deque<MTModelHeader> queue = new ArrayDeque<>(chosen);
        while (!queue.isEmpty()) {
            MTModelHeader model = queue.poll();
            for (MTCompleteSymbol symbol : model.load().getSymbols()) {
                for (MTModelHeader breakdown : symbol.findBreakdownHeaders()) {
                    // A model that breaks down into itself is not counted, so it can still be the
                    // start model.
                    if (!breakdown.getUUID().equals(model.getUUID())) {
                        brokenDown.add(breakdown.getUUID());
                    }
                    if (includeBreakdowns && !collected.containsKey(breakdown.getUUID())) {
                        collected.put(breakdown.getUUID(), breakdown);
                        queue.add(breakdown);
                    }
                }
            }
        }
        // The start is the first chosen model that no loaded model breaks down into. For example,
        // with A and B chosen and A breaking down into B, the start is A. If B also breaks down
        // into A, both are excluded and it falls back to A, the first chosen model. It is null
        // only when nothing is chosen.
        String start = chosen.stream().map(MTModelHeader::getUUID)
                .filter(uuid -> !brokenDown.contains(uuid))
                .findFirst()
                .orElse(chosen.isEmpty() ? null : chosen.get(0).getUUID());
        return new AbstractMap.SimpleEntry<>(new ArrayList<>(collected.values()), start);
    }

    private void updateNext() {
        // Focus goes back to the list if the list had it before the Next button changed, so
        // keyboard selection can go on.
        boolean focused = list.isFocusOwner();
        wizard.setNextEnabled(!list.isSelectionEmpty());
        if (focused) {
            list.requestFocusInWindow();
        }
    }
}
