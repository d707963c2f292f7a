/*
 * Maps short keys, sorted ascending, to two ints each so they can be found by binary search.
 * keys[i] owns values[2i] and values[2i+1], and addPair and removePair keep values twice as long
 * as keys. findIndex returns -1 on a hit and otherwise the insertion point, and it leaves the
 * position in foundIndex. contains, removePair and getPair read foundIndex straight after a
 * search, so no other search may run in between. The keysToBytes/valuesToBytes and
 * loadKeys/loadValues methods save and restore each array separately.
 */
package prilavel.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ShortPairTable {

    /* ARRAYS */
    private short[] keys = new short[0];
    private int[] values = new int[0];
    /**
     * Set by each findIndex call: the matching index on a hit, the insertion point on a miss.
     */
    private int foundIndex;

    /* ============================================================
       INSERT
       ============================================================ */
    public final void addPair(short key, int val1, int val2) {
        // Keys are stored after passing through ByteUtil.mapKey and being cast back to short.
        short k = (short) ByteUtil.mapKey(key);
        int index = findIndex(k);

        // -1 means the key is already stored
        if (index == -1) {
            // Adding a key that already exists leaves its two values unchanged.
            return;
        }

        try {
            short[] nKeys = new short[keys.length + 1];

            System.arraycopy(keys, 0, nKeys, 0, index);
            System.arraycopy(keys, index, nKeys, index + 1, keys.length - index);
            nKeys[index] = k;

            keys = nKeys;

            // Example: with keys [10, 30] and values [a, b, c, d], adding 20 gives index 1 and
            // valIndex 2. The tail c, d shifts right two slots, which yields [a, b, val1, val2, c,
            // d].
            int[] nVals = new int[values.length + 2];

            int valIndex = index << 1;

            System.arraycopy(values, 0, nVals, 0, valIndex);
            System.arraycopy(values, valIndex, nVals, valIndex + 2, values.length - valIndex);

            nVals[valIndex] = val1;
            nVals[valIndex + 1] = val2;

            values = nVals;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ============================================================
       REMOVE
       ============================================================ */
    public final void removePair(short key) {
        short k = (short) ByteUtil.mapKey(key);

        if (!contains(k)) {
            return;
        }

        // Copied at once because the next search overwrites foundIndex.
        int removedIndex = foundIndex;

        if (keys.length == 0) {
            return;
        }

        try {
            short[] nKeys = new short[keys.length - 1];

            System.arraycopy(keys, 0, nKeys, 0, removedIndex);
            System.arraycopy(keys, removedIndex + 1, nKeys, removedIndex, keys.length - (removedIndex + 1));

            keys = nKeys;

            // Removing index i drops values 2i and 2i+1. For index 1 of [a, b, c, d, e, f] that
            // leaves [a, b, e, f].
            int[] nVals = new int[values.length - 2];

            int valIndex = removedIndex << 1;

            System.arraycopy(values, 0, nVals, 0, valIndex);
            System.arraycopy(values, valIndex + 2, nVals, valIndex, values.length - (valIndex + 2));

            values = nVals;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ============================================================
       EXISTS
       ============================================================ */
    public final boolean contains(short key) {
        key = (short) ByteUtil.mapKey(key);

        int idx = findIndex(key);

        return idx == -1;
    }

    /* ============================================================
       SERIALIZE KEYS
       ============================================================ */
    public final byte[] keysToBytes() {
        int count = keys.length;

        // Layout: a 4-byte big-endian count, then each key as a 2-byte short. loadKeys reads the
        // same layout.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            dos.writeInt(count);

            for (int i = 0; i < count; i++) {
                dos.writeShort(keys[i]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bos.toByteArray();
    }

    /* ============================================================
       SERIALIZE VALUES
       ============================================================ */
    public final byte[] valuesToBytes() {
        // The count is values.length, which is two per key. Each value is written with writeShort,
        // and loadValues reads them back with readShort into ints.
        int count = values.length;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            dos.writeInt(count);

            for (int i = 0; i < count; i++) {
                dos.writeShort(values[i]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bos.toByteArray();
    }

    /* ============================================================
       DESERIALIZE KEYS
       ============================================================ */
    public final void loadKeys(byte[] data) {

        if (data == null || data.length == 0) {
            keys = new short[0];
            return;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);

        try {
            int count = dis.readInt();

            short[] arr = new short[count];

            for (int i = 0; i < count; i++) {
                arr[i] = dis.readShort();
            }

            // Assigned only after a full read, so input that ends early keeps the previous keys.
            keys = arr;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ============================================================
       DESERIALIZE VALUES
       ============================================================ */
    public final void loadValues(byte[] data) {

        if (data == null || data.length == 0) {
            values = new int[0];
            return;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);

        try {
            int count = dis.readInt();

            int[] arr = new int[count];

            for (int i = 0; i < count; i++) {
                arr[i] = dis.readShort();
            }

            values = arr;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ============================================================
       GET
       ============================================================ */
    public final int[] getPair(short key) {
        // Returns {-1, -1} when the key is absent. Otherwise it returns the two values stored with
        // the key, found through the foundIndex that contains just set.
        int[] pair = {-1, -1};

        if (contains(key)) {
            int idx = foundIndex;

            pair[0] = values[idx << 1];
            pair[1] = values[(idx << 1) + 1];
        }

        return pair;
    }

    /* ============================================================
       SEARCH INDEX
       ============================================================ */
    private int findIndex(short key) {

        short[] arr = keys;

        if (arr == null || arr.length == 0) {
            return 0;
        }

        int low = 0;
        int high = arr.length - 1;

        // Plain key comparison. The shorts widen to int, so the ordering is signed: -5 sorts
        // before 3.
        while (low <= high) {
            int mid = (low + high) / 2;

            if (key == arr[mid]) {
                foundIndex = mid;
                return -1;
            }

            if (key < arr[mid]) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }

        // On a miss, low is the first slot holding a larger key, which is where addPair inserts.
        // An empty table gives 0.
        foundIndex = low;

        return foundIndex;
    }

}
