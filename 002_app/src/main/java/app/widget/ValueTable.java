package app.widget;

/**
 * Folder styles of the launcher, in tab order: phone control, set-up checks, demo, input method,
 * default apps, recognition language, advanced switches, about.
 */
public abstract class ValueTable {
    public static int[] values = {13, 9, 6, 12, 8, 7, 10, 11};
}
