package se.pelrabex.mt.ui.buttons;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

/**
 * A button that can show that the work it started is still running: while
 * loading it is disabled and shows a running busy indicator.
 */
public class UILoadButton extends JButton {

    private final UIBarsLoadIcon ticker = new UIBarsLoadIcon(new Dimension(16, 16), 3);
    private boolean loading;
    private Icon iconBefore;
    private Icon disabledIconBefore;
    private boolean enabledBefore;

    public UILoadButton() {
    }

    /**
     * Switches the loading state on or off. Switching it off restores the
     * icon and enabled state the button had before.
     */
    public void setLoading(boolean loading) {
        if (this.loading == loading) {
            return;
        }
        this.loading = loading;
        if (loading) {
            iconBefore = getIcon();
            disabledIconBefore = getDisabledIcon();
            enabledBefore = isEnabled();
            setIcon(ticker);
            setDisabledIcon(ticker);
            setEnabled(false);
            ticker.start(new Component[]{this});
        } else {
            ticker.stop();
            setIcon(iconBefore);
            setDisabledIcon(disabledIconBefore);
            setEnabled(enabledBefore);
        }
    }
}
