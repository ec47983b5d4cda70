package se.pelrabex.mt.ui.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain document that holds at most a given number of characters. Text
 * inserted beyond that limit is cut off.
 */
public class UIBoundedPlainDocument extends PlainDocument {

    private static final long serialVersionUID = 1L;

    private final int maxLength;

    /**
     * Creates an empty document.
     *
     * @param maxLength the largest number of characters the document holds
     */
    public UIBoundedPlainDocument(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
            return;
        }
        int room = maxLength - getLength();
        if (room <= 0) {
            return;
        }
        super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
    }
}
