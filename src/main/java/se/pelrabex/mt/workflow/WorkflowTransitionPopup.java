/*
 * Shows a popup for a model's workflow. It displays the current state, an overview, the newest
 * revision log entry and a link to all entries, then a message box and one button for each allowed
 * next state. The constructor asks getNextStates which buttons to build, based on workspace lock,
 * current state and the user's roles. A button calls setState, which reads the message, closes the
 * popup and runs the transition in a SwingWorker off the event thread. done() then reports a
 * failed lock or routes the thrown exception to the model's error handler.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.text.UIBoundedPlainDocument;
import se.pelrabex.mt.ui.text.UITextArea;

public class WorkflowTransitionPopup extends UIPopup {

    private static final Logger LOG = Logger.getLogger(
            WorkflowTransitionPopup.class.getName());
    
    /**
     * Field initializers run in declaration order, so this must stay above optionalMessage, which
     * reads from it during construction.
     */
    private final ResourceBundle langBundle = Babel.getInstance()
            .getLanguageBundle();

    private final Shell shell;

    /**
     * Serves both as the message area's placeholder and as the value getMessageText compares
     * against to decide that no message was entered.
     */
    private final String optionalMessage = langBundle.getString(
            "WorkflowTransitionPopup.optionalMessage");

    private final MTUserHeader user;

    private final MTCompleteModel model;

    /**
     * Taken from the ModelingModel's default handler; done() sends every remote-change and lock
     * conflict here.
     */
    private final MTRemoteChangeHandler errorHandler;

    /**
     * Assigned only when at least one next state exists. setState is reachable only from those
     * buttons, so getMessageText always finds it set.
     */
    private UITextArea messageArea;

    public WorkflowTransitionPopup(Shell shell, ModelingModel model,
            MTUserHeader user) {
        super(shell.getShellFrame(), false, true);

        this.shell = shell;
        // The field keeps the MTCompleteModel data, not the ModelingModel passed in; every later
        // use of model in this class means the data object.
        this.model = model.getModelData();
        this.errorHandler = model.getDefaultErrorHandler();
        this.user = user;
        setLayout(new VerticalLayout());
        
        add(Box.createVerticalStrut(10));
        
        JLabel label = new JLabel(getStateTitle(this.model.getWorkflowState()));
        label.setIcon(getStateIcon(this.model.getWorkflowState()));
        label.setFont(label.getFont().deriveFont(Font.BOLD, 18));
        label.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
        label.setHorizontalAlignment(JLabel.CENTER);
        add(label);

        WorkflowOverview overview = new WorkflowOverview(this.model);
        add(Box.createVerticalStrut(10));
        add(overview);
        // While the overview shows its own dialog, the popup takes focus and is made non-hideable,
        // so it stays open; a false value makes it hideable again. The new value must be a
        // Boolean, because a null would fail on unboxing.
        overview.addPropertyChangeListener("overview-dialog", (PropertyChangeEvent evt) -> {
            boolean showingOverviewDialog = ((Boolean) evt.getNewValue());
            if (showingOverviewDialog) {
                this.requestFocusInWindow();
            }
            setHideable(!showingOverviewDialog);
        });

        
        // The negated compareTo sorts newest first, so findFirst picks the latest entry. With
        // timestamps t1 < t2, comparing t2 to t1 gives -(positive), so t2 sorts ahead. An empty
        // log adds neither the strut nor a message.
        this.model.getRevisionLog().stream()
                .sorted((a,b) -> -(a.getTimestamp()
                        .compareTo(b.getTimestamp())))
                .findFirst()
                .ifPresent(prevEntry -> {
                    add(Box.createVerticalStrut(10));
                    add(new WorkflowMessage(prevEntry));
                });
        
        // The link text is resolved through ResourceBundle.getBundle with the default locale, not
        // through langBundle.
        UIHyperlinkLabel seeAllLink = new UIHyperlinkLabel(ResourceBundle
                .getBundle("LangBundle").getString(
                        "workflow.transition.popup.see.all.revision.entries"));
        seeAllLink.setHorizontalAlignment(SwingConstants.RIGHT);
        // Each click builds a new popup menu listing every revision entry, newest first, in a
        // single-column MigLayout inside a vertically scrolling pane.
        seeAllLink.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JPopupMenu menu = new JPopupMenu();
                
                JScrollPane sp = new JScrollPane();
                sp.setHorizontalScrollBarPolicy(
                        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                sp.setVerticalScrollBarPolicy(
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                JPanel content = new JPanel(
                        new MigLayout("fill", "[grow, fill]", "[grow, fill]"));
                // A one-element array holds the row counter because the lambda can only capture
                // effectively final locals. The first entry goes in "cell 0 0", the next in "cell
                // 0 1", and so on.
                int[] row = new int[]{0};
                WorkflowTransitionPopup.this.model.getRevisionLog()
                        .stream().sorted((a,b) -> -(a.getTimestamp()
                                .compareTo(b.getTimestamp())))
                        .forEach(log -> {
                            content.add(new WorkflowMessage(log),
                                    "cell 0 " + row[0]);
                            row[0]++;
                        });
                sp.setViewportView(content);
                menu.add(sp);
                menu.setBorderPainted(false);
                menu.setFocusable(false);
                // The menu opens 7 pixels to the right of the link, level with the link's vertical
                // middle.
                menu.show(seeAllLink, seeAllLink.getWidth() + 7, 
                        seeAllLink.getHeight()/2);
            }
        });
        add(seeAllLink);
        
        // Display buttons for next state(s) in workflow
        List<WorkflowState> states = getNextStates(this.model.getWorkflowState());
        // An empty list means the workspace is locked, the model is archived or the user lacks the
        // needed role; then no message area or buttons are added, only spacing.
        if (!states.isEmpty()) {
            JScrollPane sp = new JScrollPane();
            sp.setViewportView(messageArea = new UITextArea());
            // The message document is created with a bound of 500, and the placeholder is set
            // after the document is replaced.
            messageArea.setDocument(new UIBoundedPlainDocument(500));
            messageArea.setPlaceholder(optionalMessage);
            messageArea.setFont(label.getFont().deriveFont(
                    Font.PLAIN, 12));
            messageArea.setWrapStyleWord(true);
            messageArea.setLineWrap(true);
            messageArea.selectAll();
            sp.setPreferredSize(new Dimension(350, 75));
            add(Box.createVerticalStrut(15));
            add(sp);
            add(Box.createVerticalStrut(15));
            
            // Each button captures its own target state, and its label is the action text from
            // getNextStateText followed by " >".
            states.stream().forEach(state -> {
                JButton button = new JButton(new AbstractAction(
                        getNextStateText(state) + " >") {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                setState(state);
                            }
                        });
                button.setIcon(getStateIcon(state));
                button.setFont(button.getFont().deriveFont(14f));
                add(button);
                add(Box.createVerticalStrut(10));
            });
            // Packing happens after every button has been added, so the popup is sized to all of
            // them before focus is requested.
            pack();

            // Autofocus on first button
            Stream.of(getContentPane().getComponents())
                    .filter(JButton.class::isInstance)
                    .map(JButton.class::cast).findFirst()
                    .ifPresent(b -> b.requestFocusInWindow());
        } else {
            add(Box.createVerticalStrut(15));
        }
    }

    /**
     * The confirm, cancel and hide hooks do nothing, so a transition starts only from a next-state
     * button.
     */
    @Override
    protected void onConfirm() {
    }

    protected void onCancel() {
    }

    protected void onHide() {
    }

    /**
     * The message is captured on the event thread before the popup closes. The worker uses that
     * captured text and the chosen state. The busy flag set here is cleared in done().
     */
    private void setState(WorkflowState state) {
        String msg = getMessageText();
        close(false);
        shell.setBusy(true);
        // Three paths exist. A locked revision gets a new revision created and the state is left
        // unchanged. An unlocked model going to APPROVED is locked first and its state is set
        // after the operation. Any other target sets the state and saves, and with a null message
        // returns true without any revision operation. Each path returns false when its operation
        // reports no locks.
        SwingWorker worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                if (model.isRevisionLocked()) {
                    MTRevisionOperation op = model.createRevision();
                    if (op.hasLocks()) {
                        op.performOperation(msg);
                        return true;
                    }
                } else if (state == WorkflowState.APPROVED) {
                    MTRevisionOperation op = model.lockRevision();
                    if (op.hasLocks()) {
                        op.performOperation(msg);
                        model.setWorkflowState(state);
                        return true;
                    }
                } else {
                    model.setWorkflowState(state);
                    model.save();
                    // For example, NEW to EDITABLE with the placeholder left in place gives a null
                    // msg, so the state is saved and the call succeeds without a revision entry.
                    if (msg == null) return true;
                    MTRevisionOperation op = model.changeRevision();
                    if (op.hasLocks()) {
                        op.performOperation(msg);
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void done() {
                try {
                    shell.setBusy(false);
                    // get() yields the worker's boolean. False means an operation had no locks, so
                    // only an informational notification is shown and nothing is thrown.
                    if (!get()) {
                        shell.addNotification(ShellNotification.newShellNotification(
                            ShellNotification.Category.INFO,
                            langBundle.getString(
                                "WorkflowTransitionPopup.failedLockTitle"),
                            langBundle.getString(
                                "WorkflowTransitionPopup.failedLockMessage")));
                    }
                } catch (ExecutionException | InterruptedException ex) {
                    // A MTRemoteChangeException cause is passed on directly. A RuntimeException
                    // cause wrapping a LockException or OutOfDateException is turned into a
                    // MTRemoteChangeException with first argument 1 or 0 respectively. Anything
                    // else, including an InterruptedException whose cause is not one of these, is
                    // logged and rethrown on the event thread.
                    if (ex.getCause() instanceof MTRemoteChangeException) {
                        errorHandler.remoteChangeException(
                                (MTRemoteChangeException) ex.getCause());
                    } else {
                        MTStore store = ExtensionFramework.getStore();
                        if (ex.getCause() instanceof RuntimeException) {
                            RuntimeException rt = (RuntimeException) ex.getCause();
                            if (rt.getCause() instanceof LockException) {
                                LockException lock = (LockException) rt.getCause();

                                // The object name is looked up for the store's current language
                                // ID, so the handler can show a localized name.
                                String objectName = lock.getObjectName(store
                                        .getCurrentLanguage().getID());
                                errorHandler.remoteChangeException(
                                        new MTRemoteChangeException(
                                                1,
                                                lock.getUserID(),
                                                lock.getUserFullName(),
                                                objectName, lock.getId(),
                                                lock.isModel()));
                            } else if (rt.getCause() instanceof OutOfDateException) {
                                OutOfDateException ood = (OutOfDateException) rt
                                        .getCause();
                                String objectName = ood.getObjectName(store
                                        .getCurrentLanguage().getID());
                                errorHandler.remoteChangeException(
                                        new MTRemoteChangeException(
                                                0,
                                                ood.getUserID(),
                                                ood.getUserFullName(),
                                                objectName, ood.getId(),
                                                ood.isModel()));
                            } else {
                                LOG.log(Level.SEVERE,
                                        "Workflow transition failed, will throw exception",
                                        ex);
                                throw new RuntimeException(ex);
                            }
                        } else {
                            LOG.log(Level.SEVERE,
                                    "Workflow transition failed, will throw exception",
                                    ex);
                            throw new RuntimeException(ex);
                        }
                    }
                }
            }
        };

        // The worker is started first, then handed to the shell's progress display together with
        // the localized "updating versions" text.
        worker.execute();
        shell.showProgress(worker, langBundle.getString(
                "WorkflowTransitionPopup.updatingVersions"));
    }

    /**
     * Returns null only when the trimmed text equals the placeholder text. Otherwise the untrimmed
     * text is returned unchanged, so an empty or whitespace-only entry reaches setState as a
     * non-null string.
     */
    private String getMessageText() {
        String text = messageArea.getText();
        if (text.trim().equals(optionalMessage)) {
            text = null;
        }
        return text;
    }

    /**
     * Maps each state to its localized title; EDITABLE uses the "maintenance" key. A state that
     * matches no case yields "", and a null state throws from the switch.
     */
    private String getStateTitle(WorkflowState state) {
        switch (state) {
            case APPROVED:
                return langBundle.getString(
                        "WorkflowState.approved");
            case ARCHIVED:
                return langBundle.getString(
                        "WorkflowState.archived");
            case DRAFT:
                return langBundle.getString(
                        "WorkflowState.draft");
            case EDITABLE:
                return langBundle.getString(
                        "WorkflowState.maintenance");
            case NEW:
                return langBundle.getString(
                        "WorkflowState.new");
            case UNDER_REVIEW:
                return langBundle.getString(
                        "WorkflowState.underReview");
            case UNDER_APPROVAL:
                return langBundle.getString(
                        "WorkflowState.underApproval");
            case UNDER_REVISION:
                return langBundle.getString(
                        "WorkflowState.underRevision");
        }
        return "";
    }

    /**
     * Gives the action wording for moving to a target state. ARCHIVED and DRAFT reuse the state
     * title keys, and UNDER_REVISION is labelled with the "reject" key.
     */
    private String getNextStateText(WorkflowState state) {
        switch (state) {
            case APPROVED:
                return langBundle
                        .getString("WorkflowTransitionPopup.approve");
            case ARCHIVED:
                return langBundle
                        .getString("WorkflowState.archived");
            case DRAFT:
                return langBundle
                        .getString("WorkflowState.draft");
            case EDITABLE:
                return langBundle.getString(
                        "WorkflowTransitionPopup.openForMaintenance");
            case NEW:
                return langBundle
                        .getString("WorkflowTransitionPopup.sendForAcceptance");
            case UNDER_REVIEW:
                return langBundle
                        .getString("WorkflowTransitionPopup.sendForReview");
            case UNDER_APPROVAL:
                return langBundle
                        .getString("WorkflowTransitionPopup.sendForApproval");
            case UNDER_REVISION:
                return langBundle
                        .getString("WorkflowTransitionPopup.reject");
        }
        return "";
    }

    /**
     * The URL is "icon:t24/" followed by the state's large icon name; each call wraps it in a new
     * HiDpiIcon.
     */
    private Icon getStateIcon(WorkflowState state) {
        return new HiDpiIcon(URLS.createURL("icon:t24/" + state
                .getLargeIconName()));
    }

    /**
     * A locked workspace offers no transitions at all. Otherwise the choices depend on the current
     * state and on whether the user is admin, maintainer, reviewer or approver. The returned lists
     * are fixed-size, and callers only read them.
     */
    private List<WorkflowState> getNextStates(WorkflowState state) {
        MTStore store = ExtensionFramework.getStore();
        if (store.getCurrentWorkspace().isLocked()) {
            return Arrays.asList();
        } else {
            switch (state) {
                case APPROVED:
                    return Arrays.asList(
                            WorkflowState.EDITABLE);
                case ARCHIVED:
                    return Arrays.asList();
                case DRAFT:
                    return Arrays.asList(WorkflowState.NEW);
                case EDITABLE:
                // Only admins and maintainers may move on. Review is chosen when reviewers exist
                // and the user is not one of them; otherwise approval when approvers exist and the
                // user is not one. Otherwise the model goes straight to APPROVED. Example: a
                // maintainer who is the only reviewer, with no approvers, gets APPROVED.
                case UNDER_REVISION:
                    if (user.isAdmin()
                            || model.getMaintainers().contains(user)) {
                        if (!model.getReviewers().isEmpty()
                                && !model.getReviewers().contains(user)) {
                            return Arrays.asList(
                                    WorkflowState.UNDER_REVIEW);
                        } else if (!model.getApprovers().isEmpty()
                                && !model.getApprovers().contains(user)) {
                            return Arrays.asList(
                                    WorkflowState.UNDER_APPROVAL);
                        } else {
                            return Arrays.asList(
                                    WorkflowState.APPROVED);
                        }
                    }
                    return Arrays.asList();
                // No role check is made here. EDITABLE is always offered, together with the first
                // stage that has people assigned, in the order review, approval, approved.
                case NEW:
                    if (!model.getReviewers().isEmpty()) {
                        return Arrays.asList(
                                WorkflowState.EDITABLE, WorkflowState.UNDER_REVIEW);
                    } else if (!model.getApprovers().isEmpty()) {
                        return Arrays.asList(
                                WorkflowState.EDITABLE, WorkflowState.UNDER_APPROVAL);
                    } else {
                        return Arrays.asList(
                                WorkflowState.EDITABLE, WorkflowState.APPROVED);
                    }
                // Admins and reviewers may pass the model on or send it back. Approval is skipped
                // when there are no approvers or the user is one, and UNDER_REVISION is always the
                // second choice.
                case UNDER_REVIEW:
                    if (user.isAdmin()
                            || model.getReviewers().contains(user)) {
                        if (!model.getApprovers().isEmpty()
                                && !model.getApprovers().contains(user)) {
                            return Arrays.asList(
                                    WorkflowState.UNDER_APPROVAL, 
                                    WorkflowState.UNDER_REVISION);
                        } else {
                            return Arrays.asList(
                                    WorkflowState.APPROVED, 
                                    WorkflowState.UNDER_REVISION);
                        }
                    }
                    return Arrays.asList();
                // Admins and approvers may approve or send the model back for revision; other
                // users get no buttons.
                case UNDER_APPROVAL:
                    if (user.isAdmin()
                            || model.getApprovers().contains(user)) {
                        return Arrays.asList(
                                WorkflowState.APPROVED, 
                                WorkflowState.UNDER_REVISION);
                    }
                    return Arrays.asList();
            }
        }
        // Reached only for a state that none of the switch cases match.
        return Arrays.asList();
    }
}
