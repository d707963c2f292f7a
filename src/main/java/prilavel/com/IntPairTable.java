/*
 * Keeps a list of int key/value pairs in two parallel arrays, sorted by key and then by value, so
 * a binary search can find a pair or place a new one. insertPair asks findIndex for a position and
 * splices the pair into new copies of both arrays. removeAt splices one position out of both
 * arrays. keysToBytes and valuesToBytes write each array separately, and loadKeys and loadValues
 * read that layout back, so restoring a table takes both loads. Position i of one array belongs
 * with position i of the other, so the two must stay the same length.
 */
package prilavel.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class IntPairTable {

    /* INT PAIR */
    private int[] keys;
    /**
     * values[i] is the partner of keys[i]; insertPair and removeAt change both arrays at the same
     * index.
     */
    private int[] values;
    /**
     * Position reached by the last findIndex call: the matching index on a hit, or the insertion
     * point on a miss.
     */
    private int foundIndex;

    /* INSERT: new pairs are placed at their sorted position */
    public final boolean insertPair(int key, int val1) {
        // The key that is searched and stored is ByteUtil.mapKey(key), not the raw argument, so
        // getKeys returns mapped keys.
        int k = ByteUtil.mapKey(key);
        int v1 = val1;
        // findIndex returns -1 only when it finds this exact key and value pair; then nothing is
        // stored and false is returned. Otherwise the new pair goes to index target, which keeps
        // the pairs sorted for the binary search.
        int target = findIndex(k, v1);
        if (target != -1) {

            try {
                // Example: with keys [3, 5, 5], values [9, 1, 4], inserting (5, 2) gives target 2;
                // the tail from index 2 shifts right by one, which yields keys [3, 5, 5, 5] and
                // values [9, 1, 2, 4].
                int[] nk = new int[keys.length + 1];
                System.arraycopy(keys, 0, nk, 0, target);
                System.arraycopy(keys, target, nk, target + 1, keys.length - target);
                nk[target] = k;

                keys = nk;

                int[] nv = new int[values.length + 1];
                System.arraycopy(values, 0, nv, 0, target);
                System.arraycopy(values, target, nv, target + 1, values.length - target);
                nv[target] = v1;

                values = nv;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /* REMOVE */
    public final void removeAt(int index) {

        if (keys.length == 0) {
            return;
        }

        try {
            // Both arrays lose the entry at index, and everything after it moves one place left.
            // An index outside 0 to size-1 makes arraycopy throw before keys is replaced; the
            // exception is caught and printed, and the table is left as it was.
            int[] nk = new int[keys.length - 1];
            System.arraycopy(keys, 0, nk, 0, index);
            System.arraycopy(keys, index + 1, nk, index, keys.length - (index + 1));

            keys = nk;

            int[] nv = new int[values.length - 1];
            System.arraycopy(values, 0, nv, 0, index);
            System.arraycopy(values, index + 1, nv, index, values.length - (index + 1));

            values = nv;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* SERIALIZE KEYS */
    public final byte[] keysToBytes() {

        int count = keys.length;

        // Layout: a 4-byte big-endian count, then each key as a 4-byte int. For keys [7, 9] that
        // is 12 bytes. loadKeys reads the same layout.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);

        try {
            out.writeInt(count);

            for (int i = 0; i < count; i++) {
                out.writeInt(keys[i]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bout.toByteArray();
    }

    /* GETTERS */
    public final int[] getKeys() {
        // Returns the live array, not a copy. insertPair and removeAt swap in new arrays, so an
        // array fetched earlier does not show later changes.
        return keys;
    }

    /* SERIALIZE VALUES */
    public final byte[] valuesToBytes() {

        int count = values.length;

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);

        try {
            out.writeInt(count);

            for (int i = 0; i < count; i++) {
                out.writeInt(values[i]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bout.toByteArray();
    }

    /* GETTERS */
    public final int[] getValues() {
        return values;
    }

    /* LOAD KEYS */
    public final void loadKeys(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            keys = new int[0];
            return;
        }

        ByteArrayInputStream bin =
                new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(bin);

        try {
            // keys is replaced only after every entry has been read. Input that ends early throws
            // EOFException inside the try and leaves the old keys in place; loadValues works the
            // same way.
            int count = in.readInt();

            int[] table = new int[count];

            for (int i = 0; i < count; i++) {
                table[i] = in.readInt();
            }

            keys = table;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* LOAD VALUES */
    public final void loadValues(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            values = new int[0];
            return;
        }

        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(bin);

        try {
            int count = in.readInt();

            int[] table = new int[count];

            for (int i = 0; i < count; i++) {
                table[i] = in.readInt();
            }
            values = table;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* BINARY SEARCH */
    private int findIndex(int key, int value) {

        if (keys == null || keys.length == 0) {
            return 0;
        }

        // Pairs are ordered by key and then by value. On a miss, low ends at the first pair
        // greater than (key, value), which is the insertion point. An empty or unloaded table
        // gives 0.
        int low = 0;
        int high = keys.length - 1;

        while (low <= high) {

            int mid = (low + high) / 2;

            // An exact pair match returns -1, which insertPair treats as a duplicate; foundIndex
            // still records where the pair sits.
            if (key == keys[mid] && value == values[mid]) {
                foundIndex = mid;
                return -1;
            }

            if (key < keys[mid] || (key == keys[mid] && value < values[mid])) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }

        foundIndex = low;
        return foundIndex;
    }

    /* SIZE */
    public final int size() {
        return keys.length;
    }
}
