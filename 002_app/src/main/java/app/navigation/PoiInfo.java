/*
 * Plain data holder for one point of interest: identifier, name, address, position and entry
 * position.
 */
package app.navigation;

public class PoiInfo {
    public String poiId;
    public String name;
    public String address;
    public double latitude;
    public double longitude;
    public double entryLatitude;
    public double entryLongitude;
}
