/*
 * Plain message record with public fields. playCount starts at 0 and lets MessageQueue cap how
 * often a message is replayed.
 */
package messages;

import java.io.Serializable;
import java.util.RandomAccess;

public class Message2 implements Cloneable, Serializable, RandomAccess {
    public String name = "";
    public String value = "";
    public int type = 0;
    public int priority = 10;
    public String bornTime = "";
    public String invalidTime = "";
    public int playCount = 0;
    public boolean forcePlay = false;

}
