/*
 * Holds the app-wide light or dark choice. applyTheme records the night mode the screens are to
 * use, with the values of UiModeManager: 1 for light (MODE_NIGHT_NO) and 2 for dark
 * (MODE_NIGHT_YES).
 */
package app.event;

public final class ThemeManager {
    /**
     * The night mode last applied: 1 light, 2 dark, or -1 (follow the system) before the first
     * call.
     */
    public static volatile int nightMode = -1;

    /** Sets the night mode for the app: 1 light, 2 dark. */
    public static void applyTheme(int mode) {
        nightMode = mode;
    }
}
