package model;

/**
 * A launchable app: its label and its package.
 */
public class AppEntry {
    public String label;
    public String packageName;
}
