/*
 * Builds the in-cell editors for the basic data types and wires each text component to a Session.
 * The Session listens to the component's document, key bindings, focus and ancestry. Its first
 * text change reports started to the callback. After that, at most one of commit or cancel takes
 * effect: commit stores the value in the Edit and reports stopped, cancel reports cancelled.
 * Number input is read with the unit and the format locale in mind and stored in the plain form
 * that Numbers writes.
 */
package se.pelrabex.mt.attributes;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import galvovan.language.Babel;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;

/**
 * Edits values of the text, rich text and number data types in a text
 * field, or for rich text in a text area. Enter (Ctrl+Enter in a text area)
 * or moving the focus out of the field ends the edit, Escape cancels it. A
 * number that can't be read cancels the edit instead of being handed to it.
 */
class BasicAttributeEditor implements AttributeEditor {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Foreground of a number field while its text can't be read as a number; the field's own
     * colour comes back once it can.
     */
    private static final Color ERROR_COLOR = new Color(0xC0, 0x00, 0x00);

    @Override
    public String getID() {
        return "se.pelrabex.basic.editor";
    }

    @Override
    public String getName() {
        return langBundle.getString("Attributes.editorName");
    }

    @Override
    public boolean isSupported(AttributeDataType type) {
        return BasicDataType.isBasic(type);
    }

    @Override
    public Set<WidgetType> getSupportedWidgetTypes() {
        return Collections.unmodifiableSet(EnumSet.of(WidgetType.CELL));
    }

    @Override
    public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType,
            String valueHolderUUID) {
        return new PreparedValue(value, refinement, dataType);
    }

    @Override
    public JComponent createSwingEditor(Edit edit, EditCallback callback, AttributeWidget.WidgetType type) {
        PreparedAttribute prepared = edit.getPreparedAttribute();
        // A missing value opens the editor empty instead of handing null text to the component.
        String value = prepared.getValue() == null ? "" : prepared.getValue();
        if (BasicDataType.isRichText(prepared.getDataType())) {
            JTextArea area = new JTextArea(value);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            // Plain Enter must stay free to insert line breaks in a text area, so Ctrl+Enter
            // commits there. No reference to the Session is kept: the listeners and actions it
            // installs on the area hold it.
            new Session(edit, callback, area, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK));
            return new JScrollPane(area);
        }
        JTextField field = new JTextField(value);
        if (BasicDataType.isNumber(prepared.getDataType())) {
            // Right-aligned, as the presenter aligns numbers in cells.
            field.setHorizontalAlignment(SwingConstants.TRAILING);
        }
        new Session(edit, callback, field, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        return field;
    }

    /**
     * One edit in one text component: reports to the callback and hands the
     * value to the edit once.
     */
    private static class Session implements DocumentListener {

        private final Edit edit;
        private final EditCallback callback;
        private final JTextComponent text;
        private final boolean number;
        private final String unit;
        private final Color foreground;
        /**
         * started lets callback.started fire only on the first document change. finished lets
         * commit or cancel act only once, whichever comes first.
         */
        private boolean started;
        private boolean finished;

        Session(Edit edit, EditCallback callback, JTextComponent text, KeyStroke commitKey) {
            this.edit = edit;
            this.callback = callback;
            this.text = text;
            this.number = BasicDataType.isNumber(edit.getPreparedAttribute().getDataType());
            this.unit = edit.getPreparedAttribute().getRefinement();
            this.foreground = text.getForeground();

            text.getDocument().addDocumentListener(this);
            // Putting the commit key in the component's own focused input map overrides whatever
            // the look and feel binds to that key.
            text.getInputMap().put(commitKey, "attributes.commit");
            text.getActionMap().put("attributes.commit", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    commit();
                }
            });
            text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "attributes.cancel");
            text.getActionMap().put("attributes.cancel", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
            });
            text.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    // once the table has removed the editor it has ended the edit itself
                    if (!e.isTemporary() && text.isShowing()) {
                        commit();
                    }
                }
            });
            text.addAncestorListener(new AncestorListener() {
                @Override
                public void ancestorAdded(AncestorEvent event) {
                    // Focus is requested as soon as the component joins a showing hierarchy, so
                    // typing reaches the editor without a click into it first.
                    text.requestFocusInWindow();
                }

                @Override
                public void ancestorRemoved(AncestorEvent event) {
                }

                @Override
                public void ancestorMoved(AncestorEvent event) {
                }
            });
        }

        private void commit() {
            if (finished) {
                return;
            }
            String value = text.getText();
            // Number text is parsed with the unit and the format locale. Example: unit kg, Swedish
            // locale, text "1 234,5 kg". The unit and spaces are dropped, "1234,5" fails, then ','
            // is swapped for '.' and it reads as 1234.5, stored as "1234.5".
            if (number && !value.trim().isEmpty()) {
                BigDecimal parsed = Numbers.parseInput(value, unit, Locale.getDefault(Locale.Category.FORMAT));
                if (parsed == null) {
                    // An unreadable number is never handed to the edit; the look and feel gives
                    // its error feedback and the edit is cancelled instead.
                    UIManager.getLookAndFeel().provideErrorFeedback(text);
                    cancel();
                    return;
                }
                value = Numbers.toStored(parsed);
            } else if (number) {
                // Blank number text is stored as the empty string, not as the whitespace typed.
                value = "";
            }
            // finished is set before the value and the stopped report go out. A focus loss or key
            // press they cause then reaches commit or cancel and returns at once.
            finished = true;
            edit.setValue(value);
            callback.stopped();
        }

        private void cancel() {
            if (finished) {
                return;
            }
            finished = true;
            callback.cancelled();
        }

        private void changed() {
            if (!started) {
                started = true;
                callback.started();
            }
            if (number) {
                String value = text.getText();
                // Blank text counts as valid because commit stores it as an empty value. Only
                // non-blank, unreadable text turns red and gets the not-a-number tooltip.
                boolean valid = value.trim().isEmpty()
                        || Numbers.parseInput(value, unit, Locale.getDefault(Locale.Category.FORMAT)) != null;
                text.setForeground(valid ? foreground : ERROR_COLOR);
                text.setToolTipText(valid ? null : langBundle.getString("Attributes.notANumber"));
            }
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            changed();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            changed();
        }

        /**
         * Attribute changes don't alter the text, so they neither start the edit nor need the
         * number check.
         */
        @Override
        public void changedUpdate(DocumentEvent e) {
        }
    }
}
