package se.pelrabex.mt.ui.colors;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JColorChooser;
import javax.swing.JDialog;

/**
 * Modal colour selection.
 */
public final class UIColorChooser {

    private UIColorChooser() {
    }

    /**
     * Lets the user pick a colour in a modal dialog.
     *
     * @param parent  the component the dialog belongs to (its window owns
     *                the dialog), may be null
     * @param title   the dialog title
     * @param initial the colour selected first, may be null
     * @return the chosen colour, or null if the user cancelled
     */
    public static Color showDialog(Component parent, String title, Color initial) {
        JColorChooser chooser = new JColorChooser(initial != null ? initial : Color.BLACK);
        Color[] chosen = new Color[1];
        JDialog dialog = JColorChooser.createDialog(parent, title, true, chooser,
                e -> chosen[0] = chooser.getColor(), null);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        dialog.dispose();
        return chosen[0];
    }
}
