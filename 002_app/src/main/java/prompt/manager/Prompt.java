/*
 * Mutable record for one prompt entry: every text field starts empty, category starts at 0 and
 * priority at 10.
 */
package prompt.manager;

import java.io.Serializable;
import java.util.RandomAccess;

public class Prompt implements Cloneable, Serializable, RandomAccess {
    public String name = "";
    public String msg = "";
    public String type = "";
    public String language = "";
    public long category = 0;
    public int priority = 10;
    public String bornTime = "";
    public String invalidTime = "";
}
