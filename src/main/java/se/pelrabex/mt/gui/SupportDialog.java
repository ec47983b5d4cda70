/*
 * Builds a Swing dialog that shows support contact details and the paths of the log file, the
 * roaming settings folder and the plugin folder, with buttons and link-styled labels that hand
 * those paths and web addresses to the desktop. The constructor first lets initComponents create
 * and lay out all widgets with default English texts, then overwrites most of those texts, mostly
 * with translations from the resource bundle, and fills the read-only text fields from the path
 * fields. Clicks on the buttons and labels reach private handlers, which call java.awt.Desktop to
 * open a file, folder or address and log any caught failure at SEVERE instead of showing it.
 */
package se.pelrabex.mt.gui;

import galvovan.logg.LoggZookeeper;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Dialog showing support contact information and the files and folders support may ask for.
 */
public class SupportDialog extends UIDialog {

    /**
     * Source of every translated text and of both web addresses; each getString call throws
     * MissingResourceException if its key is absent, so all keys used here must exist in the
     * bundle.
     */
    private final ResourceBundle resourceBundle;
    /**
     * Read from a system property when the dialog is built; if that property is unset, new
     * File(null) throws NullPointerException and construction fails. Here it serves only as the
     * parent of pluginFolder.
     */
    private final File local = new File(System.getProperty("2c8.appdata.local"));
    /**
     * Also read from a system property with the same null rule; its absolute path fills
     * textFieldSettings and openPelrabexButton opens it.
     */
    private final File roaming = new File(System.getProperty("2c8.appdata.roaming"));
    /**
     * Fetched once per dialog; its absolute path fills textFieldLog and sendLogFileButton opens
     * it.
     */
    private final Path logfile = LoggZookeeper.getLogFile();
    /**
     * The "ext" subfolder of the local folder; its path fills textFieldExtensions and
     * openPluginButton opens it.
     */
    private final File pluginFolder = new File(local, "ext");

    /**
     * Creates new SupportDialog
     *
     * @param parent - the parent Frame
     * @param modal - if this SupportDialog should be modal or not.
     * @param resourceBundle - the resource bundle for ui translations.
     */
    public SupportDialog(Frame parent, boolean modal, ResourceBundle resourceBundle) {
        // Instance field initializers such as local, roaming and logfile run after this super call
        // returns and before the next statement, so the paths are ready when the texts below use
        // them.
        super(parent, modal);
        LoggZookeeper.getLogFile();
        this.resourceBundle = resourceBundle;
        // Must run before any setText below, because the widget fields stay null until
        // initComponents assigns them.
        initComponents();
        // From here on the texts set in initComponents are replaced, so changing a visible text
        // means changing the bundle or these lines, not initComponents.
        this.setTitle(this.resourceBundle.getString("support.title"));
        textFieldSettings.setText(this.roaming.getAbsolutePath());
        emailInfoLabel.setText("support@acmesoft.example");
        emailLabel.setText(this.resourceBundle.getString("support.email"));
        textFieldLog.setText(this.logfile.toAbsolutePath().toString());
        openPelrabexButton.setText(this.resourceBundle.getString("support.open.2conciliate.folder"));
        openPluginButton.setText(this.resourceBundle.getString("support.open.plugin.folder"));
        phoneInfoLabel.setText("+00 (0)00 00 00 01");
        phoneLabel.setText(this.resourceBundle.getString("support.phone"));
        textFieldExtensions.setText(this.pluginFolder.getAbsolutePath());
        sendLogFileButton.setText(this.resourceBundle.getString("support.sendlogfile"));
        supportInfoTitel.setText(this.resourceBundle.getString("support.subheading1"));
        stuffWeMightNeedTitel.setText(this.resourceBundle.getString("support.subheading2"));
        // The href is built from the same bundle key the click handler uses, but it is only
        // display; the label does not follow it.
        webInfoLabel.setText("<html><a href=\"" + this.resourceBundle.getString("support.webform.adress") + "\">" + this.resourceBundle.getString("support.webform.text") + "</a></html>");
        webLabel.setText(this.resourceBundle.getString("support.webform"));
        screenShareLabel.setText("<html><a href=\"" + this.resourceBundle.getString("support.screenshare.adress") + "\">" + this.resourceBundle.getString("support.screenshare.text") + "</a></html>");
        // The hand cursor marks the two link-styled labels as clickable, since plain JLabels give
        // no such cue.
        webInfoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        screenShareLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Initialize the dialogContent components.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Creates every widget first so that the listener and layout code below can refer to all
        // of them.
        this.emailLabel = new JLabel();
        this.emailInfoLabel = new JLabel();
        this.supportInfoTitel = new JLabel();
        this.phoneLabel = new JLabel();
        this.phoneInfoLabel = new JLabel();
        this.webLabel = new JLabel();
        this.webInfoLabel = new JLabel();
        this.stuffWeMightNeedTitel = new JLabel();
        this.sendLogFileButton = new JButton();
        this.openPelrabexButton = new JButton();
        this.openPluginButton = new JButton();
        this.spaceLabel = new JLabel();
        this.textFieldLog = new JTextField();
        this.textFieldSettings = new JTextField();
        this.textFieldExtensions = new JTextField();
        this.screenShareLabel = new JLabel();

        // Closing the window disposes it rather than only hiding it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        this.emailLabel.setText("e-mail:");

        this.emailInfoLabel.setText("support@acmesoft.example");

        this.supportInfoTitel.setFont(new Font("Tahoma", Font.BOLD, 12));
        this.supportInfoTitel.setText("Contact Acmesoft software support");

        this.phoneLabel.setText("phone:");

        this.phoneInfoLabel.setText("+00 (0)000 00 00 02");

        this.webLabel.setText("webform:");

        // The HTML anchor only styles the text as a link; JLabel does not follow href, so opening
        // is done by the mouseReleased listener added next.
        this.webInfoLabel.setText("<html><a href=\"http://acmesoft.example/support/supportform\">support web form</a></html>");
        this.webInfoLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                webInfoLabelMouseReleased(evt);
            }
        });

        this.stuffWeMightNeedTitel.setFont(new Font("Tahoma", Font.BOLD, 12));
        this.stuffWeMightNeedTitel.setText("Support may ask for the following things");

        this.sendLogFileButton.setText("Send log file");
        // Each listener only forwards the event to a private handler, keeping the action code out
        // of the widget setup.
        this.sendLogFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                sendLogFileButtonActionPerformed(evt);
            }
        });

        this.openPelrabexButton.setText("Open .acmesoft folder");
        this.openPelrabexButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                openPelrabexButtonActionPerformed(evt);
            }
        });

        this.openPluginButton.setText("Open plugin folder");
        this.openPluginButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                openPluginButtonActionPerformed(evt);
            }
        });

        // A blank label that fills the bottom row; the vertical layout places a growable gap above
        // it so extra height collects there.
        this.spaceLabel.setText("      ");

        // The three path fields are read-only so the user can select and copy a path but not edit
        // it.
        this.textFieldLog.setEditable(false);

        this.textFieldSettings.setEditable(false);

        this.textFieldExtensions.setEditable(false);

        this.screenShareLabel.setText("<html><a href=\"http://acmesoft.example/support/supportform\">Start Screen Sharing</a></html>");
        this.screenShareLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                screenShareLabelMouseReleased(evt);
            }
        });

        // Horizontally the dialog has two headings and, indented 10 pixels below them, two blocks:
        // a column of buttons plus the screen-share label beside a column of path fields, and a
        // column of captions beside a column of values with a 30 pixel gap.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(this.supportInfoTitel)
                    .addComponent(this.stuffWeMightNeedTitel)
                    .addComponent(this.spaceLabel)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                    .addComponent(this.openPluginButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(this.openPelrabexButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(this.sendLogFileButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(this.screenShareLabel, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(this.textFieldLog)
                                    .addComponent(this.textFieldSettings)
                                    .addComponent(this.textFieldExtensions, GroupLayout.DEFAULT_SIZE, 362, Short.MAX_VALUE)))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(this.phoneLabel)
                                    .addComponent(this.emailLabel)
                                    .addComponent(this.webLabel))
                                .addGap(30, 30, 30)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(this.emailInfoLabel)
                                    .addComponent(this.phoneInfoLabel)
                                    .addComponent(this.webInfoLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(0, 0, Short.MAX_VALUE)))))
                .addContainerGap())
        );

        // The three buttons share one width, the widest of their preferred widths, so the path
        // fields to their right start at the same x.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {this.openPelrabexButton, this.openPluginButton, this.sendLogFileButton});

        // Captions and their values are each linked to a common width so the value column lines up
        // across the email, phone and webform rows.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {this.emailLabel, this.phoneLabel, this.webLabel});

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {this.emailInfoLabel, this.phoneInfoLabel, this.webInfoLabel});

        // Vertically each caption or button shares a BASELINE group with its value, so both sit on
        // one text line; a fixed 16 pixel gap separates the contact section from the second
        // heading.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(this.supportInfoTitel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.emailLabel)
                    .addComponent(this.emailInfoLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.phoneLabel)
                    .addComponent(this.phoneInfoLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.webInfoLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(this.webLabel))
                .addGap(16, 16, 16)
                .addComponent(this.stuffWeMightNeedTitel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.sendLogFileButton)
                    .addComponent(this.textFieldLog, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.openPelrabexButton)
                    .addComponent(this.textFieldSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.openPluginButton)
                    .addComponent(this.textFieldExtensions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.screenShareLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(this.spaceLabel))
        );

        // Sizes the dialog from the preferred sizes of the components as they stand at this point.
        pack();
    }

    /**
     * Opens the web form, adding the activation holder's details as query parameters when an
     * Activation service is available.
     */
    private void webInfoLabelMouseReleased(MouseEvent evt) {
        try {
            // Stays empty when no Activation service is found, so the bundle address is opened
            // unchanged.
            String postfix = "";
            Activation activation = ExtensionFramework.getService(Activation.class);
            if (activation != null) {
                StringBuilder builder = new StringBuilder();
                builder.append(activation.getFirstName()).append(" ").append(activation.getLastName());
                // First and last name are joined with one space and form-encoded as UTF-8, so
                // first name A and last name B become A+B.
                String names = URLEncoder.encode(builder.toString(), "UTF-8");
                // Each activation value must be non-null, since URLEncoder.encode throws
                // NullPointerException on null and that exception is not among those caught below.
                String phone = URLEncoder.encode(activation.getPhone(), "UTF-8");
                String email = URLEncoder.encode(activation.getEmail(), "UTF-8");
                String version = URLEncoder.encode(activation.getVersion(), "UTF-8");
                builder = new StringBuilder();
                // Appended after a literal question mark, so the result is a well-formed query
                // only when the bundle address carries none yet; for example address X gives
                // X?names=A+B&phone=...&email=...&version=....
                builder.append("?names=").append(names).append("&phone=").append(phone).append("&email=").append(email).append("&version=").append(version);
                postfix = builder.toString();
            }
            // new URL may throw MalformedURLException, toURI may throw URISyntaxException, and
            // browse may throw IOException; each of these is caught below.
            Desktop.getDesktop().browse(new URL(this.resourceBundle.getString("support.webform.adress") + postfix).toURI());
        } catch (MalformedURLException ex) {
            // MalformedURLException is a subclass of IOException, so its catch must stay ahead of
            // the IOException catch for the code to compile; all three branches log the same way.
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Despite the button text, no message is sent here; the log file is handed to the desktop.
     */
    private void sendLogFileButtonActionPerformed(ActionEvent evt) {
        try {
        // Desktop.open starts the system's default application for the log file's type.
        Desktop.getDesktop().open(this.logfile.toFile());
        } catch (MalformedURLException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void openPelrabexButtonActionPerformed(ActionEvent evt) {
        try {
            // browse is given the folder's file URI, leaving it to the desktop to show the folder.
            Desktop.getDesktop().browse(this.roaming.toURI());
        } catch (MalformedURLException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void openPluginButtonActionPerformed(ActionEvent evt) {
        try {
            // Same as the roaming folder: the plugin folder's file URI is passed to browse.
            Desktop.getDesktop().browse(this.pluginFolder.toURI());
        } catch (MalformedURLException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens the screen-share address from the bundle as-is, with no activation details appended.
     */
    private void screenShareLabelMouseReleased(MouseEvent evt) {
        try {
            // The same three steps as the web form handler: parse as URL, convert to URI, then
            // browse.
            Desktop.getDesktop().browse(new URL(this.resourceBundle.getString("support.screenshare.adress")).toURI());
        } catch (MalformedURLException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(SupportDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * All widget fields are assigned once in initComponents and stay null until it has run.
     */
    private JLabel emailInfoLabel;
    private JLabel emailLabel;
    private JButton openPelrabexButton;
    private JButton openPluginButton;
    private JLabel phoneInfoLabel;
    private JLabel phoneLabel;
    private JLabel screenShareLabel;
    private JButton sendLogFileButton;
    private JLabel spaceLabel;
    private JLabel stuffWeMightNeedTitel;
    private JLabel supportInfoTitel;
    private JTextField textFieldExtensions;
    private JTextField textFieldLog;
    private JTextField textFieldSettings;
    private JLabel webInfoLabel;
    private JLabel webLabel;
}
