/*
 * A plain holder of license fields, all public and mutable; a new instance starts with empty
 * strings, level 10 and the constructor's features value.
 */
package app.authorize;

import java.io.Serializable;
import java.util.RandomAccess;

public class LicenseInfo implements Cloneable, Serializable, RandomAccess {
    public String name;
    public int level;
    public long features;
    public String mac;
    public String msg;

    public LicenseInfo() {
        name = "";
        level = 10;
        features = 0xFFFFFFFF;
        mac = "";
        msg = "";
    }
}
