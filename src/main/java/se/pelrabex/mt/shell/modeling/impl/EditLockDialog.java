/*
 * Modal dialog for taking or releasing an edit lock held in a LockState. When the state is locked,
 * it shows a countdown refreshed each second by a Swing timer and a button that releases the lock.
 * Otherwise it shows one toggle button per LockDuration and a button that requests the lock for
 * the chosen duration. If the lock ends while the countdown is showing, the timer stops and the
 * same dialog rebuilds itself into the lock form. Both buttons dispose the dialog, and dispose
 * stops any running timer.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class EditLockDialog extends JDialog {

    private final ResourceBundle langBundle = Babel.getInstance()
        .getLanguageBundle();

    /**
     * Shared with the caller; the buttons change it and the countdown polls it.
     */
    private final LockState state;
    /**
     * Written by the toggle buttons and read when the lock is requested.
     */
    private LockState.LockDuration selectedDuration;
    /**
     * Non-null only while the countdown form is running.
     */
    private Timer timer;

    public EditLockDialog(LockState state, Frame parent) {
        super(parent, true);
        this.state = state;
        if (state.isLocked()) {
            remainingMode();
        } else {
            lockMode();
        }
    }

    /**
     * Stops the countdown timer so it no longer fires on a disposed dialog; this covers the
     * buttons and closing the window alike.
     */
    @Override
    public void dispose() {
        if (timer != null) {
            timer.stop();
        }
        super.dispose();
    }

    /**
     * Clears the content pane first because it can also be called on a dialog that already shows
     * the countdown form.
     */
    private void lockMode() {
        setTitle(langBundle
            .getString("LockPopup.lockModelForEditing"));
        getContentPane().removeAll();
        setLayout(new VerticalLayout());

        add(Box.createVerticalStrut(10));

        JPanel p = new JPanel(new FlowLayout());
        ButtonGroup group = new ButtonGroup();
        for (LockState.LockDuration duration : LockState.LockDuration.values()) {
            JToggleButton button = new JToggleButton(
                    new AbstractAction(duration.getTitle(),
                            new HiDpiIcon(URLS.createURL(
                                    "icon:t16/clock.png"))) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            selectedDuration = duration;
                        }
                    });
            group.add(button);
            p.add(button);
            // When no duration has been chosen yet, the first LockDuration constant is selected in
            // both the field and its button, so requesting the lock passes a chosen duration.
            if (selectedDuration == null) {
                selectedDuration = duration;
                button.setSelected(true);
            }
        }
        add(p);

        add(Box.createVerticalStrut(10));

        p = new JPanel(new FlowLayout());
        JButton button = new JButton(
                new AbstractAction(
                        langBundle
                            .getString("LockPopup.requestLock"),
                        new HiDpiIcon(URLS.createURL(
                                "icon:t16/lock3.png"))) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        state.aquireLock(selectedDuration);
                        dispose();
                    }
                });
        p.add(button);
        add(p);

        pack();
    }

    /**
     * Builds the countdown form; the label text is set at once so the first second does not show
     * an empty label.
     */
    private void remainingMode() {
        setTitle(langBundle
            .getString("LockPopup.youHaveTheLock"));
        getContentPane().removeAll();
        setLayout(new VerticalLayout());

        add(Box.createVerticalStrut(10));

        JLabel remainingTitle = new JLabel(langBundle
            .getString("LockPopup.remainingTime"));
        remainingTitle.setFont(remainingTitle.getFont().deriveFont(
                Font.PLAIN, 14));
        remainingTitle.setHorizontalAlignment(SwingConstants.CENTER);
        add(remainingTitle);

        add(Box.createVerticalStrut(5));

        final JLabel remaining = new JLabel(remainingTime());
        remaining.setFont(remaining.getFont().deriveFont(Font.BOLD, 18));
        remaining.setHorizontalAlignment(SwingConstants.CENTER);
        add(remaining);

        add(Box.createVerticalStrut(10));

        // Fires every 1000 ms; once the lock is gone it stops itself, clears the field so dispose
        // skips it, and switches to the lock form.
        timer = new Timer(1000, (ActionEvent evt) -> {
            if (state.isLocked()) {
                remaining.setText(remainingTime());
            } else {
                timer.stop();
                timer = null;
                lockMode();
            }
        });
        timer.start();

        JPanel p = new JPanel(new FlowLayout());
        JButton button = new JButton(
                new AbstractAction(
                        langBundle
                            .getString("LockPopup.releaseLock"),
                        new HiDpiIcon(URLS.createURL(
                                "icon:t16/lock3.png"))) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        state.releaseLock();
                        dispose();
                    }
                });
        // The struts on either side widen the panel so the single button sits centred with margin.
        p.add(Box.createHorizontalStrut(75));
        p.add(button);
        p.add(Box.createHorizontalStrut(75));
        add(p);

        pack();
    }

    /**
     * Splits the remaining milliseconds into hours, minutes and seconds, clamping negatives to 0.
     * For 3,725,000 ms it gives "1h 2m 5s", for 45,000 ms "45s", and for 3,605,000 ms "1h 0m 5s",
     * since minutes are shown whenever hours are.
     */
    private String remainingTime() {
        long tmp = state.getRemainingTime();
        tmp = Math.max(0, tmp);

        StringBuilder sb = new StringBuilder();
        long h = tmp / (60L * 60L * 1000L);
        long m = (tmp % (60L * 60L * 1000L)) / (60L * 1000L);
        long s = (tmp % (60L * 1000L)) / 1000L;

        if (h > 0) {
            sb.append(h).append("h ");
        }
        if (h > 0 || m > 0) {
            sb.append(m).append("m ");
        }
        sb.append(s).append("s");

        return sb.toString();
    }
}
