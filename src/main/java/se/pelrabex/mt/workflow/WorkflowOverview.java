/*
 * Builds a panel that shows a model's workflow as a row of step icons joined by arrows, with only
 * the current state enabled. A link below it opens a document-modal dialog listing the same steps
 * and the users in each role. Both views take their steps from getSteps and their names from
 * getStateTitle. showOverviewDialog blocks until the dialog closes and fires the overview-dialog
 * property change before and after, so listeners can react while it is open.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A compact view of where a model is in its workflow: the steps the model
 * passes with the current one highlighted, and a link to a dialog that shows
 * the steps and the people in each workflow role.
 * <p>
 * Fires the property change {@code "overview-dialog"} with {@code true} when
 * that dialog opens and {@code false} when it has closed.
 */
public class WorkflowOverview extends JPanel {

    private static final String OVERVIEW_DIALOG_PROPERTY = "overview-dialog";

    /**
     * The bundle is fetched once, when the panel is built, and reused for every label and for the
     * dialog.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTCompleteModel model;

    /**
     * @param model the model whose workflow is shown
     */
    public WorkflowOverview(MTCompleteModel model) {
        super(new BorderLayout(0, 4));
        this.model = model;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));

        JPanel steps = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
        steps.setOpaque(false);
        List<WorkflowState> path = getSteps();
        for (int i = 0; i < path.size(); i++) {
            if (i > 0) {
                JLabel arrow = new JLabel("\u203A");
                arrow.setEnabled(false);
                steps.add(arrow);
            }
            WorkflowState state = path.get(i);
            JLabel step = new JLabel(new HiDpiIcon(URLS.createURL("icon:t24/" + state.getLargeIconName())));
            step.setToolTipText(getStateTitle(state));
            // Disabled labels draw grayed icons, so the step equal to the model's current state is
            // the one that stands out.
            step.setEnabled(state == model.getWorkflowState());
            steps.add(step);
        }
        add(steps, BorderLayout.CENTER);

        UIHyperlinkLabel details = new UIHyperlinkLabel(langBundle.getString("WorkflowOverview.details"));
        details.setHorizontalAlignment(SwingConstants.RIGHT);
        details.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showOverviewDialog();
            }
        });
        add(details, BorderLayout.SOUTH);
    }

    /**
     * Shows the overview dialog and waits until the user closes it.
     */
    private void showOverviewDialog() {
        // When the panel is in no window the owner is null, and setLocationRelativeTo(null) then
        // centers the dialog on the screen.
        Window owner = SwingUtilities.getWindowAncestor(this);
        JDialog dialog = new JDialog(owner, langBundle.getString("WorkflowOverview.title"),
                JDialog.ModalityType.DOCUMENT_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 0, 2, 10);
        // One constraints object is reused for every row. GridBagLayout copies it on each add, and
        // gridy is advanced before each new row so no two rows share a line.
        c.gridy = 0;

        content.add(heading(langBundle.getString("WorkflowOverview.steps")), spanning(c));
        for (WorkflowState state : getSteps()) {
            // Step rows span both columns, so gridx and gridwidth are set again here in case an
            // earlier row changed them.
            c.gridy++;
            c.gridx = 0;
            c.gridwidth = 2;
            JLabel step = new JLabel(getStateTitle(state),
                    new HiDpiIcon(URLS.createURL("icon:t24/" + state.getLargeIconName())), SwingConstants.LEADING);
            // In the dialog the current step is shown in bold, not by disabling the others as in
            // the compact row.
            step.setFont(step.getFont().deriveFont(state == model.getWorkflowState() ? Font.BOLD : Font.PLAIN));
            content.add(step, c);
        }

        c.gridy++;
        content.add(heading(langBundle.getString("WorkflowOverview.roles")), spanning(c));
        addRole(content, c, langBundle.getString("WorkflowOverview.maintainers"), model.getMaintainers());
        addRole(content, c, langBundle.getString("WorkflowOverview.reviewers"), model.getReviewers());
        addRole(content, c, langBundle.getString("WorkflowOverview.approvers"), model.getApprovers());

        JButton close = new JButton(new AbstractAction(langBundle.getString("WorkflowOverview.close")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);

        dialog.getContentPane().add(content, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Making Close the default button lets Enter dismiss the dialog.
        dialog.getRootPane().setDefaultButton(close);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);

        // The true event fires before setVisible, which blocks for this modal dialog until it is
        // disposed. The finally block fires false even if showing throws.
        firePropertyChange(OVERVIEW_DIALOG_PROPERTY, false, true);
        try {
            dialog.setVisible(true);
        } finally {
            firePropertyChange(OVERVIEW_DIALOG_PROPERTY, true, false);
        }
    }

    /**
     * Adds one two-column row, with the role name at gridx 0 and the users at gridx 1, each of
     * width 1. Full names are sorted, so users named B and A read "A, B". A null or empty
     * collection shows the nobody text.
     */
    private void addRole(JPanel content, GridBagConstraints c, String role, Collection<MTUserHeader> users) {
        c.gridy++;
        c.gridwidth = 1;
        c.gridx = 0;
        content.add(new JLabel(role), c);
        c.gridx = 1;
        String names = users == null || users.isEmpty() ? langBundle.getString("WorkflowOverview.nobody")
                : users.stream().map(MTUserHeader::getFullName).sorted().collect(Collectors.joining(", "));
        content.add(new JLabel(names), c);
    }

    private static JLabel heading(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setBorder(BorderFactory.createEmptyBorder(8, 0, 2, 0));
        return label;
    }

    /**
     * Changes and returns the shared constraints, so the caller sets gridy before calling it.
     */
    private static GridBagConstraints spanning(GridBagConstraints c) {
        c.gridx = 0;
        c.gridwidth = 2;
        return c;
    }

    /**
     * @return the workflow states the model passes, in order: review and
     * approval only when the model has reviewers or approvers, the side
     * states (draft, revision, archived) only when the model is in them
     */
    private List<WorkflowState> getSteps() {
        // Example: an UNDER_REVISION model with reviewers but no approvers gives NEW, EDITABLE,
        // UNDER_REVIEW, UNDER_REVISION, APPROVED. Each of the eight states named here is added
        // when it is the current one, so such a model's row has one enabled step.
        WorkflowState current = model.getWorkflowState();
        List<WorkflowState> steps = new ArrayList<>();
        if (current == WorkflowState.DRAFT) {
            steps.add(WorkflowState.DRAFT);
        }
        steps.add(WorkflowState.NEW);
        steps.add(WorkflowState.EDITABLE);
        if (current == WorkflowState.UNDER_REVIEW || !isEmpty(model.getReviewers())) {
            steps.add(WorkflowState.UNDER_REVIEW);
        }
        if (current == WorkflowState.UNDER_APPROVAL || !isEmpty(model.getApprovers())) {
            steps.add(WorkflowState.UNDER_APPROVAL);
        }
        if (current == WorkflowState.UNDER_REVISION) {
            steps.add(WorkflowState.UNDER_REVISION);
        }
        steps.add(WorkflowState.APPROVED);
        if (current == WorkflowState.ARCHIVED) {
            steps.add(WorkflowState.ARCHIVED);
        }
        return steps;
    }

    private static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    private String getStateTitle(WorkflowState state) {
        switch (state) {
            case NEW:
                return langBundle.getString("WorkflowState.new");
            case DRAFT:
                return langBundle.getString("WorkflowState.draft");
            case EDITABLE:
                return langBundle.getString("WorkflowState.maintenance");
            case UNDER_REVIEW:
                return langBundle.getString("WorkflowState.underReview");
            case UNDER_APPROVAL:
                return langBundle.getString("WorkflowState.underApproval");
            case UNDER_REVISION:
                return langBundle.getString("WorkflowState.underRevision");
            case APPROVED:
                return langBundle.getString("WorkflowState.approved");
            case ARCHIVED:
                return langBundle.getString("WorkflowState.archived");
            // Any state without a text key falls back to its enum constant name.
            default:
                return state.name();
        }
    }
}
