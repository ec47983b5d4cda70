/*
 * Gives each shortcut a key code and modifier keys, and turns them, once, when the enum constants
 * are built, into a Swing key stroke and a text for the user. The menu modifier becomes Meta when
 * the "os.name" system property starts with "mac" and Ctrl otherwise. Other code then tests
 * incoming key strokes against a constant with isShortCut.
 */
package se.pelrabex.mt;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.KeyStroke;

/**
 * The keyboard shortcuts of the modeling tool. Shortcuts using the menu
 * shortcut key use Meta (the command key) on macOS and Ctrl elsewhere.
 */
public enum KeyboardShortcut {

    IMPORT(KeyEvent.VK_I, Mod.MENU),
    EXPORT(KeyEvent.VK_E, Mod.MENU),
    ZOOM_IN(KeyEvent.VK_PLUS, Mod.MENU),
    ZOOM_OUT(KeyEvent.VK_MINUS, Mod.MENU),
    ZOOM_RESET(KeyEvent.VK_0, Mod.MENU),
    QUICKDRAW_UP(KeyEvent.VK_UP, Mod.ALT),
    QUICKDRAW_DOWN(KeyEvent.VK_DOWN, Mod.ALT),
    QUICKDRAW_LEFT(KeyEvent.VK_LEFT, Mod.ALT),
    QUICKDRAW_RIGHT(KeyEvent.VK_RIGHT, Mod.ALT),
    USE_GRID(KeyEvent.VK_G, Mod.MENU),
    /**
     * A constant given no modifiers gets a mask of 0, so the bare key triggers it and its text is
     * only the key name, e.g. "J".
     */
    JUSTIFY(KeyEvent.VK_J),
    ALIGN(KeyEvent.VK_A, Mod.MENU, Mod.SHIFT),
    ADJUST_LEFT(KeyEvent.VK_L),
    ADJUST_RIGHT(KeyEvent.VK_R),
    ADJUST_TOP(KeyEvent.VK_T),
    ADJUST_BOTTOM(KeyEvent.VK_B),
    ADJUST_CIRCLE(KeyEvent.VK_C),
    ADJUST_SIZE(KeyEvent.VK_S),
    ADJUST_WIDTH(KeyEvent.VK_W),
    ADJUST_HEIGHT(KeyEvent.VK_H),
    ADJUST_FONT(KeyEvent.VK_F),
    ADJUST_LABEL_BOUNDS(KeyEvent.VK_P),
    ADJUST_COLOR(KeyEvent.VK_A),
    PASTE(KeyEvent.VK_V, Mod.MENU),
    PASTE_AS_COPY(KeyEvent.VK_V, Mod.MENU, Mod.SHIFT),
    CLEAR_CONTROL_POINTS(KeyEvent.VK_R, Mod.MENU, Mod.SHIFT);

    /**
     * The modifier keys a shortcut may use.
     */
    private enum Mod {
        MENU, SHIFT, ALT
    }

    private final KeyStroke keyStroke;
    private final String keystrokeString;

    /**
     * Modifier text follows the order of the arguments. For example, ALIGN on a non-Mac system
     * gets the mask CTRL_DOWN_MASK | SHIFT_DOWN_MASK and the text "Ctrl+Shift+A".
     */
    KeyboardShortcut(int keyCode, Mod... modifiers) {
        boolean mac = isMac();
        int mask = 0;
        StringBuilder text = new StringBuilder();
        for (Mod mod : modifiers) {
            switch (mod) {
                case MENU:
                    mask |= mac ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
                    text.append(mac ? "Meta+" : "Ctrl+");
                    break;
                case SHIFT:
                    mask |= InputEvent.SHIFT_DOWN_MASK;
                    text.append("Shift+");
                    break;
                case ALT:
                    mask |= InputEvent.ALT_DOWN_MASK;
                    text.append("Alt+");
                    break;
                default:
                    throw new AssertionError(mod);
            }
        }
        // This overload gives a key-pressed stroke, which is why isShortCut turns away release
        // strokes.
        this.keyStroke = KeyStroke.getKeyStroke(keyCode, mask);
        this.keystrokeString = text.append(keyText(keyCode)).toString();
    }

    /**
     * @return the key stroke that triggers this shortcut
     */
    public KeyStroke getKeyStroke() {
        return keyStroke;
    }

    /**
     * @return the shortcut as text for the user, e.g. "Ctrl+G" or "Meta+G"
     */
    public String getKeystrokeString() {
        return keystrokeString;
    }

    /**
     * @param ks a key stroke, e.g. from {@link KeyStroke#getKeyStrokeForEvent}
     * @return true if the key stroke triggers this shortcut
     */
    public boolean isShortCut(KeyStroke ks) {
        // Key code and modifiers must be equal, so an extra modifier that is held down prevents a
        // match. For example, Ctrl+Shift+V does not match PASTE but does match PASTE_AS_COPY. A
        // null stroke gives false.
        return ks != null
                && ks.getKeyCode() == keyStroke.getKeyCode()
                && ks.getModifiers() == keyStroke.getModifiers()
                && !ks.isOnKeyRelease();
    }

    private static boolean isMac() {
        // A missing property falls back to "" and counts as not Mac. Locale.ROOT keeps the
        // lowercasing free of locale-specific case rules.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }

    private static String keyText(int keyCode) {
        // Plus, minus and the four arrow keys get fixed characters. Every other key uses the AWT
        // key text, which may differ between platforms.
        switch (keyCode) {
            case KeyEvent.VK_PLUS:
                return "+";
            case KeyEvent.VK_MINUS:
                return "-";
            case KeyEvent.VK_UP:
                return "\u2191";
            case KeyEvent.VK_DOWN:
                return "\u2193";
            case KeyEvent.VK_LEFT:
                return "\u2190";
            case KeyEvent.VK_RIGHT:
                return "\u2192";
            default:
                return KeyEvent.getKeyText(keyCode);
        }
    }
}
