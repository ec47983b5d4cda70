/*
 * Answers repository-lock traffic on the shared lock channel for the store's current repository.
 * onMessage handles three operations, each naming a repository ID. A "request-lock" gets this
 * client's state for that repository, and a "throw-out" makes it report being out if it is in that
 * repository. A "message" opens a LockMessageDialog on the event thread when this client is in
 * that repository. Opening or closing a repository is also announced, and lockDialogs keeps at
 * most one dialog per conversation uuid.
 */
package se.pelrabex.mt.osgi;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

/**
 * Listens to messages on the repository lock channel. Incoming lock messages
 * are shown in a dialog with a chat. On request the repository state is
 * broadcast, and own repository state changes are broadcast as well.
 */
public class RepositoryLockListener implements MessageListener, 
        MTRepositoryStateListener {

    private final static String CHANNEL_LOCK = "/mt/repository/lock";

    private final MTStore store;

    private final MessageService messageService;

    /**
     * Open dialogs keyed by conversation uuid; access is guarded by the map's own monitor, and
     * each dialog removes its own entry when disposed.
     */
    private final Map<String, LockMessageDialog> lockDialogs;

    public RepositoryLockListener(MTStore store, 
            MessageService messageService) {
        this.store = store;
        this.messageService = messageService;

        lockDialogs = new HashMap<String, LockMessageDialog>();

        messageService.subscribe(CHANNEL_LOCK, this);

        store.addRepositoryStateListener(this);
    }

    /**
     * Undoes both registrations made by the constructor.
     */
    public void dispose() {
        messageService.unsubscribe(CHANNEL_LOCK, this);
        store.removeRepositoryStateListener(this);
    }

    /*
     * React to messages.
     */
    @Override
    public void onMessage(final Message message) {
        if ("request-lock".equals(message.getValue("op"))) {
            // Long.parseLong throws NumberFormatException when the repository value is missing or
            // not numeric.
            long repoID = Long.parseLong(message.getValue("repository"));
            sendRepositoryState(repoID, isInRepo(repoID));
        }

        if ("throw-out".equals(message.getValue("op"))) {
            long repoID = Long.parseLong(message.getValue("repository"));
            if (isInRepo(repoID)) {
                // Only the state is announced as not in the repository; nothing in this method
                // closes the repository.
                sendRepositoryState(repoID, false);
            }
        }

        if ("message".equals(message.getValue("op"))) {
            long repoID = Long.parseLong(message.getValue("repository"));
            if (isInRepo(repoID)) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        showLockMessage(message);
                    }
                });
            }
        }
    }

    /*
     * React to own repository state changes
     */
    @Override
    public void repositoryOpened(MTRepositoryHeader repository, 
            MTWorkspaceHeader workspace) {
        sendRepositoryState(repository.getID(), true);
    }

    @Override
    public void repositoryClosing(MTRepositoryHeader repository, 
            MTWorkspaceHeader workspace) {
        sendRepositoryState(repository.getID(), false);
    }

    /*
     * Show a lock message dialog
     */
    private void showLockMessage(Message message) {
        final String uuid = message.getValue("uuid");
        synchronized (lockDialogs) {
            // Later messages in an existing conversation only bring its dialog to the front; the
            // dialog's own subscription appends their text.
            if (!lockDialogs.containsKey(uuid)) {
                LockMessageDialog dialog = new LockMessageDialog(null, 
                        messageService, message) {
                    @Override
                    public void dispose() {
                        super.dispose();
                        // Removing the entry lets a later message with the same uuid open a fresh
                        // dialog.
                        lockDialogs.remove(uuid);
                    }
                };
                dialog.setLocationRelativeTo(null);
                // The entry is stored before setVisible, since for this modal dialog that call
                // does not return until the dialog is hidden.
                lockDialogs.put(uuid, dialog);
                dialog.setVisible(true);
            } else {
                lockDialogs.get(uuid).toFront();
            }
        }
    }

    private boolean isInRepo(long repoID) {
        // False when no repository is open; otherwise compares the current repository's ID.
        return store.getCurrentRepository() != null && 
                store.getCurrentRepository().getID() == repoID;
    }

    /**
     * For an open repository 42 this publishes op=repository-state, repository=42, in-repo=true.
     * That op matches none of the ones onMessage handles, so this listener ignores its own
     * broadcasts.
     */
    private void sendRepositoryState(long repositoryID, boolean inRepository) {
        Map<String, String> msg = new HashMap<String, String>();
        msg.put("op", "repository-state");
        msg.put("repository", Long.toString(repositoryID));
        msg.put("in-repo", Boolean.toString(inRepository));
        messageService.publish(CHANNEL_LOCK, msg);
    }
}
