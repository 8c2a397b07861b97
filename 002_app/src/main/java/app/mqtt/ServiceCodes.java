/*
 * Holds two public, non-final static code strings that any caller can read or reassign.
 */
package app.mqtt;

public abstract class ServiceCodes {
    public static String PRIMARY_CODE = "1001";
    public static String SECONDARY_CODE = "1002";
}
