/*
 * Builds a transparent panel with one clock-icon label for a revision log entry. The label puts
 * the entry's timestamp, in the default locale's medium date and short time format, into a
 * localized template.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.text.DateFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Shows one entry of a model's revision log: when the revision was made.
 */
public class WorkflowMessage extends JPanel {

    /**
     * @param entry the revision log entry to show
     */
    public WorkflowMessage(MTRevisionLogEntry entry) {
        super(new BorderLayout());
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(2, 15, 2, 15));

        // A missing timestamp becomes an empty string, so the template is filled with nothing
        // rather than the word null.
        String time = entry.getTimestamp() == null ? ""
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(entry.getTimestamp());
        JLabel label = new JLabel(String.format(
                Babel.getInstance().getLanguageBundle().getString("WorkflowMessage.revision"), time));
        label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/clock.png")));
        label.setIconTextGap(6);
        add(label, BorderLayout.CENTER);
    }
}
