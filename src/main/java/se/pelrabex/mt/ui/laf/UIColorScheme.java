package se.pelrabex.mt.ui.laf;

import java.awt.Color;

/**
 * The colors of the Pelrabex look and feel, shared by all custom components.
 */
public final class UIColorScheme {

    /** Dark shade of the main (blue) color. */
    public static final Color MAIN_COLOR_DARK = new Color(0x1F4E79);

    /** Medium shade of the main (blue) color. */
    public static final Color MAIN_COLOR_MEDIUM = new Color(0x3A7BBF);

    /** Text color. */
    public static final Color PELRABEX_TEXT_COLOR = new Color(0x333333);

    /** Light gray, used for inactive elements. */
    public static final Color PELRABEX_GRAY_LIGHT = new Color(0xC8C8C8);

    /** Border color of panels and lists. */
    public static final Color PELRABEX_BORDER_COLOR = new Color(0xB4B4B4);

    /** Border color of undecorated windows such as the splash screen. */
    public static final Color PELRABEX_WINDOW_BORDER = new Color(0x8C8C8C);

    /** Background of selected or hovered items. */
    public static final Color PELRABEX_SELECTION = new Color(0xD6E6F5);

    /** Accent (outline) of selected items. */
    public static final Color PELRABEX_SELECTION_ACCENT = new Color(0x3C7DC4);

    /** Light green, used for information. */
    public static final Color PELRABEX_GREEN_LIGHT = new Color(0xCDE8BE);

    /** Light orange, used for warnings. */
    public static final Color PELRABEX_ORANGE_LIGHT = new Color(0xFCDDB8);

    /** The orange brand color. */
    public static final Color PELRABEX_ORANGE_MEDIUM = new Color(0xF08C00);

    /** Red, used for errors. */
    public static final Color PELRABEX_RED = new Color(0xD93B2B);

    /** Header of a default dashboard panel. */
    public static final Color DASHBOARD_DEFAULT_HEADER = new Color(0xF2F2F2);

    /** Border of a default dashboard panel. */
    public static final Color DASHBOARD_DEFAULT_BORDER = new Color(0xD0D0D0);

    /** Header of a green dashboard panel. */
    public static final Color DASHBOARD_GREEN_HEADER = new Color(0xE3F2DA);

    /** Border of a green dashboard panel. */
    public static final Color DASHBOARD_GREEN_BORDER = new Color(0x8CC46E);

    /** Header of an orange dashboard panel. */
    public static final Color DASHBOARD_ORANGE_HEADER = new Color(0xFDEBD3);

    /** Border of an orange dashboard panel. */
    public static final Color DASHBOARD_ORANGE_BORDER = new Color(0xF0A848);

    /** Header of a purple dashboard panel. */
    public static final Color DASHBOARD_PURPLE_HEADER = new Color(0xECE3F3);

    /** Border of a purple dashboard panel. */
    public static final Color DASHBOARD_PURPLE_BORDER = new Color(0xA689C4);

    private UIColorScheme() {
    }
}
