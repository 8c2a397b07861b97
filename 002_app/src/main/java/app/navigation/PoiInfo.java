package app.navigation;

/**
 * Plain data holder for one place result. Fields are public and unvalidated.
 */
public class PoiInfo {
    public String name;
    public String address;
    public String category;
    public double latitude;
    public double longitude;
    public double altitude;
    public double accuracy;
}
