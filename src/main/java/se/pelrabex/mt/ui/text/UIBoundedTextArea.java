package se.pelrabex.mt.ui.text;

import javax.swing.JTextArea;

/**
 * A text area that holds at most a given number of characters.
 */
public class UIBoundedTextArea extends JTextArea {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty text area.
     *
     * @param maxLength the largest number of characters it holds
     */
    public UIBoundedTextArea(int maxLength) {
        super(new UIBoundedPlainDocument(maxLength));
    }
}
