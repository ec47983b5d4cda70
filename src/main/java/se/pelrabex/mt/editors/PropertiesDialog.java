package se.pelrabex.mt.editors;

import galvovan.language.Babel;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Edits the name in the store's current language, the description and the
 * attributes of a model or a symbol, and saves them.
 */
public class PropertiesDialog extends UIDialog {

    /** The data type of descriptions. */
    static final String RICH_TEXT = "se.pelrabex.rich.text";
    /** The data type of numbers. */
    static final String NUMBER = "se.pelrabex.number";
    private static final Pattern NUMBER_FORM = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private static final Logger LOG = Logger.getLogger(PropertiesDialog.class.getName());

    private final MTDataObject object;
    private final MTLanguage language;
    private final Consumer<Object> onSave;

    private final JTextField nameField = new JTextField(30);
    private final String originalName;
    /** The field of each attribute shown, the description first. */
    private final Map<MTAttributeType, JTextComponent> fields = new LinkedHashMap<>();
    private final Map<MTAttributeType, MTAttribute> attributes = new LinkedHashMap<>();
    private JTextArea descriptionArea;
    private JTextComponent firstAttributeField;
    private final Action okAction;
    private final Action cancelAction;

    /**
     * @param owner the window the dialog belongs to, may be null
     * @param store the store giving the current language and the repository's
     *            attribute types
     * @param object the {@link MTCompleteModel} or {@link MTCompleteSymbol}
     *            to edit
     * @param context "description" to start in the description, "attributes"
     *            to start in the first attribute, otherwise in the name
     * @param onSave called with the object after it has been saved, may be
     *            null
     */
    public PropertiesDialog(Frame owner, MTStore store, MTDataObject object, String context,
            Consumer<Object> onSave) {
        super(owner, true);
        if (!(object instanceof MTCompleteModel) && !(object instanceof MTCompleteSymbol)) {
            throw new IllegalArgumentException("Not a complete model or symbol: " + object);
        }
        this.object = object;
        this.language = store.getCurrentLanguage();
        this.onSave = onSave;

        originalName = readName();
        nameField.setText(originalName);
        setTitle(String.format(langBundle.getString("PropertiesEditor.title"),
                originalName.isEmpty() ? object.getTitle() : originalName));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        okAction = new AbstractAction(langBundle.getString("Ok")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }
        };
        cancelAction = new AbstractAction(langBundle.getString("Cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        JPanel panel = new JPanel(new MigLayout("insets dialog, fill", "[][grow, fill]"));
        JLabel nameLabel = new JLabel(langBundle.getString("PropertiesEditor.name"));
        nameLabel.setLabelFor(nameField);
        panel.add(nameLabel);
        panel.add(nameField, "wrap");
        addAttributeFields(panel, store.getCurrentRepository());

        JButton okButton = new JButton(okAction);
        JButton cancelButton = new JButton(cancelAction);
        panel.add(okButton, "span, split 2, align right, gaptop unrel, tag ok, sizegroup bttn, growx 0");
        panel.add(cancelButton, "tag cancel, sizegroup bttn, growx 0");
        setContentPane(panel);
        getRootPane().setDefaultButton(okButton);

        JComponent focused = nameField;
        if (PropertiesEditorFactory.DESCRIPTION.equals(context) && descriptionArea != null) {
            focused = descriptionArea;
        } else if (PropertiesEditorFactory.ATTRIBUTES.equals(context) && firstAttributeField != null) {
            focused = firstAttributeField;
        }
        JComponent toFocus = focused;
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                toFocus.requestFocusInWindow();
            }
        });

        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Adds a field for each attribute type of the repository that applies to
     * the object: a text area for the description (the first rich text type)
     * and for other rich text types, a text field for the others.
     */
    private void addAttributeFields(JPanel panel, MTRepository repository) {
        if (repository == null) {
            return;
        }
        MTAttributeType descriptionType = null;
        for (MTAttributeType type : repository.findAttributeTypes()) {
            if (appliesTo(type) && RICH_TEXT.equals(type.getDataType())) {
                descriptionType = type;
                break;
            }
        }
        if (descriptionType != null) {
            descriptionArea = createTextArea(8);
            addField(panel, descriptionType, descriptionArea);
        }
        for (MTAttributeType type : repository.findAttributeTypes()) {
            if (type == descriptionType || !appliesTo(type)) {
                continue;
            }
            JTextComponent field = RICH_TEXT.equals(type.getDataType()) ? createTextArea(3) : new JTextField(30);
            if (addField(panel, type, field) && firstAttributeField == null) {
                firstAttributeField = field;
            }
        }
    }

    /**
     * @return true if the object has the attribute and the field was added
     */
    private boolean addField(JPanel panel, MTAttributeType type, JTextComponent field) {
        MTAttribute attribute = getAttribute(type);
        if (attribute == null) {
            LOG.log(Level.WARNING, "No attribute {0} on {1}", new Object[] {type.getTitle(), object.getTitle()});
            return false;
        }
        String data = attribute.getData();
        field.setText(data == null ? "" : data);
        field.setCaretPosition(0);
        attributes.put(type, attribute);
        fields.put(type, field);

        JLabel label = new JLabel(String.format(langBundle.getString("PropertiesEditor.attribute"), type.getTitle()));
        label.setLabelFor(field);
        if (field instanceof JTextArea) {
            panel.add(label, "top");
            panel.add(new JScrollPane(field), "grow, push, wrap");
        } else {
            panel.add(label);
            panel.add(field, "wrap");
        }
        return true;
    }

    private static JTextArea createTextArea(int rows) {
        JTextArea area = new JTextArea(rows, 40);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // Tab moves to the next field instead of typing a tab
        area.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        area.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        return area;
    }

    /**
     * Checks the name and the numbers, writes the changes to the object, and
     * saves it in the background. On success the callback gets the object
     * and the dialog closes. A save the store refuses because the revision
     * is locked is taken back from the object, told, and the dialog closes.
     */
    private void save() {
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            refuse(langBundle.getString("PropertiesEditor.emptyName"), nameField);
            return;
        }
        for (Map.Entry<MTAttributeType, JTextComponent> entry : fields.entrySet()) {
            String text = entry.getValue().getText().trim();
            if (NUMBER.equals(entry.getKey().getDataType()) && !text.isEmpty() && !isNumber(text)) {
                refuse(String.format(langBundle.getString("PropertiesEditor.notANumber"), entry.getKey().getTitle()),
                        entry.getValue());
                return;
            }
        }

        String previousName = object instanceof MTCompleteSymbol
                ? ((MTCompleteSymbol) object).getRawTitle(language) : originalName;
        if (!name.equals(originalName)) {
            writeName(name);
        }
        Map<MTAttribute, String> previous = new HashMap<>();
        for (Map.Entry<MTAttributeType, JTextComponent> entry : fields.entrySet()) {
            MTAttribute attribute = attributes.get(entry.getKey());
            String text = entry.getValue().getText();
            if (NUMBER.equals(entry.getKey().getDataType())) {
                text = text.trim();
            }
            String data = attribute.getData();
            if (!text.equals(data == null ? "" : data)) {
                previous.put(attribute, data);
                attribute.setData(text);
            }
        }
        setBusy(true);

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                if (object instanceof MTCompleteSymbol) {
                    ((MTCompleteSymbol) object).save();
                } else {
                    ((MTCompleteModel) object).save();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (ExecutionException ex) {
                    if (ex.getCause() instanceof MTRevisionException) {
                        writeName(previousName);
                        previous.forEach(MTAttribute::setData);
                        JOptionPane.showMessageDialog(PropertiesDialog.this,
                                langBundle.getString("PropertiesEditor.revisionLockedMessage"),
                                langBundle.getString("PropertiesEditor.revisionLockedTitle"), JOptionPane.ERROR_MESSAGE);
                        dispose();
                    } else {
                        failed(ex.getCause());
                    }
                    return;
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    failed(ex);
                    return;
                }
                try {
                    if (onSave != null) {
                        onSave.accept(object);
                    }
                } finally {
                    dispose();
                }
            }
        }.execute();
    }

    private void failed(Throwable cause) {
        if (cause instanceof MTRemoteChangeException) {
            JOptionPane.showMessageDialog(this, langBundle.getString("remote.change.exception.message.default"),
                    langBundle.getString("remote.change.exception.title.default"), JOptionPane.ERROR_MESSAGE);
        } else {
            LOG.log(Level.SEVERE, "Could not save " + object.getTitle(), cause);
            JOptionPane.showMessageDialog(this, langBundle.getString("PropertiesEditor.saveFailed"),
                    langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
        setBusy(false);
    }

    private void refuse(String message, JComponent field) {
        JOptionPane.showMessageDialog(this, message, langBundle.getString("Error"), JOptionPane.WARNING_MESSAGE);
        field.requestFocusInWindow();
    }

    private void setBusy(boolean busy) {
        okAction.setEnabled(!busy);
        cancelAction.setEnabled(!busy);
        nameField.setEnabled(!busy);
        for (JTextComponent field : fields.values()) {
            field.setEnabled(!busy);
        }
    }

    /**
     * @return true if the text is a number as the number data type stores
     * it: digits with '.' as the decimal point
     */
    private static boolean isNumber(String text) {
        return NUMBER_FORM.matcher(text).matches();
    }


    /**
     * @return true if the attribute type is connected to the object: to its
     *         symbol type, or to models
     */
    private boolean appliesTo(MTAttributeType type) {
        if (object instanceof MTCompleteSymbol) {
            return type.getConnectedSymbolTypes() != null
                    && type.getConnectedSymbolTypes().containsKey(((MTCompleteSymbol) object).getType());
        }
        return type.isConnectedToModels();
    }

    private MTAttribute getAttribute(MTAttributeType type) {
        if (object instanceof MTCompleteSymbol) {
            return ((MTCompleteSymbol) object).getAttribute(type);
        }
        return ((MTCompleteModel) object).getAttribute(type);
    }

    /**
     * @return the name in the current language; for a symbol as typed,
     *         without its prefix, or its name in another language when it
     *         has none in the current one
     */
    private String readName() {
        String name;
        if (object instanceof MTCompleteSymbol) {
            MTCompleteSymbol symbol = (MTCompleteSymbol) object;
            name = symbol.getRawTitle(language);
            if (name == null || name.isEmpty()) {
                name = symbol.getTitle(language);
            }
        } else {
            name = ((MTCompleteModel) object).getTitle(language);
        }
        return name == null ? "" : name;
    }

    private void writeName(String name) {
        if (object instanceof MTCompleteSymbol) {
            ((MTCompleteSymbol) object).setTitle(language, name);
        } else {
            ((MTCompleteModel) object).setTitle(language, name);
        }
    }
}
