package collections;

/**
 * 优化 map 的存储空间。本质上是主动垃圾回收的二分查找
 */
public class IntObjectMap implements Cloneable {
    /**
     * Marker stored in values[] for a removed key. It is compared by identity: getOrDefault treats
     * it as absent, compact() drops it, and insert() reuses its slot.
     */
    private static final Object DELETED = new Object();
    private boolean gcPending = false;
    private int[] keys;
    private Object[] values;
    private int count;

    /**
     * Creates a new map containing no mappings.
     */
    public IntObjectMap() {
        this(10);
    }

    /**
     * Creates a new map containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.  If you supply an initial capacity of 0, the
     * map will be initialized with a light-weight representation
     * not requiring any additional array allocations.
     */
    public IntObjectMap(int initialCapacity) {
        if (initialCapacity == 0) {
            keys = ArrayUtils.EMPTY_INTS;
            values = ArrayUtils.EMPTY_OBJECTS;
        } else {
            initialCapacity = ArrayUtils.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }

    /**
     * Slides live entries left in place, so keys stay in ascending order. Vacated slots are nulled
     * so their objects can be collected. For example, values [a, DELETED, b] with count 3 becomes
     * [a, b, null] with count 2.
     */
    private void compact() {
        int n = count;
        int[] keys = this.keys;
        Object[] values = this.values;
        int o = 0;
        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                o++;
            }
        }
        gcPending = false;
        count = o;
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public void put(int key, Object value) {
        int oc = count;
        // Fast path: a key above the current last key can be appended with no search and no
        // shifting. Ascending order still holds.
        if (oc == 0 || key > keys[oc - 1]) {
            // Compacts only when the arrays are full, so freed slots are reclaimed before the
            // arrays grow.
            if (gcPending && oc >= keys.length) {
                compact();
            }

            if (count >= keys.length) {
                // New capacity comes from idealIntArraySize(count + 1). The old arrays are copied
                // whole, so slots past count come along unchanged.
                int n = ArrayUtils.idealIntArraySize(count + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);
                keys = nkeys;
                values = nvalues;
            }

            keys[count] = key;
            values[count] = value;
            count++;
            return;
        }

        // The key is not above the last key, so it is either already present or must go in the
        // middle.
        insert(key, value);
    }

    /**
     * Removes all key-value mappings from this map.
     */
    public void clear() {
        int n = count;
        Object[] values = this.values;

        // Values are nulled so the map stops holding them. Keys are left as they are because count
        // = 0 hides them.
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        count = 0;
        gcPending = false;
    }

    @Override
    public IntObjectMap clone() {
        IntObjectMap clone = null;
        try {
            clone = (IntObjectMap) super.clone();
            // The clone gets its own arrays, so puts on either map don't change the other. The
            // value objects themselves are shared.
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        return clone;
    }

    public Object get(int key) {
        return getOrDefault(key, null);
    }

    /**
     * Gets the value mapped from the specified key, or the specified value
     * if no such mapping has been made.
     */
    public Object getOrDefault(int key, Object valueIfKeyNotFound) {
        // The search covers only the first count keys. A negative result means the key is absent.
        int i = ArrayUtils.binarySearch(keys, count, key);
        if (i < 0 || values[i] == DELETED) {
            return valueIfKeyNotFound;
        } else {
            return values[i];
        }

    }

    /**
     * Returns the index at which the specified value (compared by identity)
     * is stored, or -1 if the value is not mapped.
     */
    public int indexOfValue(Object value) {
        // Compacts first so the returned index lines up with keyAt/valueAt. Values are compared
        // with ==, and the first match wins.
        if (gcPending) {
            compact();
        }

        for (int i = 0; i < count; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the key from the <code>index</code>th key-value mapping that this
     * map stores.
     *
     * <p>The keys corresponding to indices in ascending order are guaranteed to
     * be in ascending order, e.g., <code>keyAt(0)</code> will return the
     * smallest key and <code>keyAt(size()-1)</code> will return the largest
     * key.</p>
     */
    public int keyAt(int index) {
        // Compacts first so indices count only live entries.
        if (gcPending) {
            compact();
        }

        return keys[index];
    }

    /**
     * Inserts or replaces the mapping for the specified key, keeping the
     * keys in ascending order.
     */
    public void insert(int key, Object value) {
        int i = ArrayUtils.binarySearch(keys, count, key);
        if (i >= 0) {
            values[i] = value;
        } else {
            // Complement of the negative search result is the insertion point, as used below.
            i = ~i;
            // The new key falls between the neighbours of a deleted slot, so writing into it keeps
            // the order with no shift.
            if (i < count && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            if (gcPending && count >= keys.length) {
                compact();
                // Compaction moves entries, so the insertion point must be searched again.
                i = ~ArrayUtils.binarySearch(keys, count, key);
            }

            if (count >= keys.length) {
                int n = ArrayUtils.idealIntArraySize(count + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);
                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail right by one to open slot i. There is nothing to move when i ==
            // count.
            if (count - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, count - i);
                System.arraycopy(values, i, values, i + 1, count - i);
            }
            keys[i] = key;
            values[i] = value;
            count++;
        }
    }

    /**
     * Returns the number of key-value mappings that this map
     * currently stores.
     */
    public int size() {
        if (gcPending) {
            compact();
        }

        return count;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * map stores.
     *
     * <p>The values corresponding to indices in ascending order are guaranteed
     * to be associated with keys in ascending order, e.g.,
     * <code>valueAt(0)</code> will return the value associated with the
     * smallest key and <code>valueAt(size()-1)</code> will return the value
     * associated with the largest key.</p>
     */
    public Object valueAt(int index) {
        if (gcPending) {
            compact();
        }

        return values[index];
    }

    @Override
    public String toString() {
        if (size() <= 0) {
            return "{}";
        }

        // Sizes the buffer at 28 chars per entry. size() above has already compacted, so count is
        // current here.
        StringBuilder buffer = new StringBuilder(count * 28);
        buffer.append('{');
        for (int i=0; i<count; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // A map that contains itself would otherwise recurse without end.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
