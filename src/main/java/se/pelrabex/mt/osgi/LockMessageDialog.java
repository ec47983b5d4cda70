/*
 * Shows a modal chat window for one lock conversation, identified by the uuid of the message that
 * opened it. The constructor shows that first message and subscribes to the lock channel.
 * onMessage then appends later "response" or "message" entries that carry the same uuid, after
 * switching to the Swing event thread. Typed text is published as a "response" with that uuid on a
 * background worker, and it is appended locally only once publishing has succeeded. dispose ends
 * the subscription, so every path that closes the window must go through it.
 */
package se.pelrabex.mt.osgi;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTUserHeader;

public class LockMessageDialog extends JDialog implements MessageListener {

    /**
     * Channel shared with the lock listener; both incoming and outgoing chat entries travel on it.
     */
    private final static String CHANNEL_LOCK = "/mt/repository/lock";

    private final ResourceBundle langBundle =
            ResourceBundle.getBundle("LangBundle");

    private final MessageService messageService;

    /**
     * Conversation key taken from the opening message; onMessage calls equals on it, so the
     * opening message must carry a uuid.
     */
    private final String uuid;

    private JButton buttonClose;
    private JButton buttonSend;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    private JTextArea textAreaChat;
    private JTextField textFieldSend;

    public LockMessageDialog(Window parent, MessageService messageService, 
            Message message) {
        // Application-modal: while this dialog is showing, it blocks input to the application's
        // other windows.
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        this.messageService = messageService;

        uuid = message.getValue("uuid");

        // The components must exist before the labels are set and the first message is appended
        // below.
        initComponents();

        // The bundle entry is a format pattern whose placeholder receives the sender's full name.
        setTitle(String.format(langBundle.getString("LockMessageDialog.title"), 
                message.getSender().getFullName()));
        buttonSend.setText(langBundle.getString("LockMessageDialog.send"));
        buttonClose.setText(langBundle.getString("Close"));

        addMessage(message.getSender(), message.getValue("text"));

        // Subscribing last means no reply can reach addMessage before the text area exists.
        messageService.subscribe(CHANNEL_LOCK, this);
    }

    @Override
    public void onMessage(final Message message) {
        if ("response".equals(message.getValue("op")) || 
                "message".equals(message.getValue("op"))) {
            // Replies that belong to other conversations on the shared channel are ignored.
            if (uuid.equals(message.getValue("uuid"))) {
                // Messages may arrive on a messaging thread, so the text area is only touched on
                // the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        addMessage(message.getSender(), 
                                message.getValue("text"));
                    }
                });
            }
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Unsubscribing here stops a closed dialog from still receiving channel traffic; because
        // of DISPOSE_ON_CLOSE, the window's close button also ends up here.
        messageService.unsubscribe(CHANNEL_LOCK, this);
    }

    private void sendChatResponse(final String message) {
        (new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                Map<String, String> msg = new HashMap<String, String>();
                msg.put("op", "response");
                msg.put("uuid", LockMessageDialog.this.uuid);
                msg.put("text", message);
                messageService.publish(CHANNEL_LOCK, msg);
                return null;
            }

            @Override
            protected void done() {
                // get rethrows any failure from doInBackground, so a failed publish is logged and
                // the text is not shown in the chat.
                try {
                    get();

                    // The user's own text is appended directly rather than waiting for it to come
                    // back over the channel.
                    addMessage(messageService.me(), message);
                } catch (Throwable t) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, 
                            null, t);
                }
            }
        }).execute();        
    }

    /**
     * Appends one line of the form "FullName: text", so a sender named X sending hi adds "X: hi"
     * and a newline. It then scrolls to a 10-pixel strip at the bottom of the text area so that
     * the newest line is visible.
     */
    private void addMessage(MTUserHeader user, String message) {
        String text = textAreaChat.getText();
        text += user.getFullName() + ": " + message + "\n";
        textAreaChat.setText(text);
        textAreaChat.scrollRectToVisible(new Rectangle(0, 
                textAreaChat.getHeight() - 10, textAreaChat.getWidth(), 10));
    }


    @SuppressWarnings("unchecked")
    private void initComponents() {
        jPanel1 = new JPanel();
        buttonClose = new JButton();
        jSeparator1 = new JSeparator();
        buttonSend = new JButton();
        textFieldSend = new JTextField();
        jScrollPane1 = new JScrollPane();
        textAreaChat = new JTextArea();

        // Closing the window calls dispose, which also unsubscribes from the channel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Placeholder captions; the constructor replaces both with texts from the bundle.
        buttonClose.setText("jButton1");
        buttonClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonCloseActionPerformed(evt);
            }
        });
        jPanel1.add(buttonClose);

        buttonSend.setText("jButton1");
        buttonSend.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                buttonSendActionPerformed(evt);
            }
        });

        textAreaChat.setEditable(false);
        textAreaChat.setColumns(20);
        textAreaChat.setRows(5);
        jScrollPane1.setViewportView(textAreaChat);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The chat area grows in both directions from a preferred 457 by 186, with the input row,
        // a separator and the button panel stacked beneath it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 
                            GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jSeparator1)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(textFieldSend)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(buttonSend))
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 457, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 186, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(buttonSend)
                    .addComponent(textFieldSend, GroupLayout.PREFERRED_SIZE, 
                            GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, 
                        GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 
                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }

    private void buttonCloseActionPerformed(ActionEvent evt) {
        dispose();
    }

    private void buttonSendActionPerformed(ActionEvent evt) {
        String text = textFieldSend.getText();
        // Whitespace-only input is ignored and left in the field; otherwise the field is cleared
        // and the text is sent untrimmed.
        if (!text.trim().isEmpty()) {
            textFieldSend.setText("");
            sendChatResponse(text);
        }
    }
}
