package model;

/**
 * One launchable app: its label and package, as BaseUtils.getPackageByName matches a spoken name.
 */
public class AppEntry {
    public String label;
    public String packageName;
}
