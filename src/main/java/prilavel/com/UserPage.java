package prilavel.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Holds a sorted set of ids packed by ByteUtil.mapKey. values stays null until fromBytes runs, and
 * every other method needs it set.
 */
public final class UserPage {

    private int[] values;
    private int searchIndex;

    public UserPage() {
    }

    public final boolean add(int val) {
        int dataLen = ByteUtil.mapKey(val);
        int len = values.length - 1;
        int key = dataLen;
        int index = 0;
        int result = 0;
        int[] arr = values;
        // Keys are inserted at the index the search ends on, so they stay in ascending order.
        if (arr != null && arr.length != 0) {
            // Binary search; result is -1 when the key is already present.
            while (true) {
                if (index > len) {
                    searchIndex = index;
                    result = searchIndex;
                    break;
                }
                int mid = (index + len) / 2;
                if (key == arr[mid]) {
                    searchIndex = mid;
                    result = -1;
                    break;
                }
                if (key < arr[mid]) {
                    len = mid - 1;
                    continue;
                }
                index = mid + 1;
            }
        }
        int newIndex = result;
        // Any result other than -1 inserts the key there; an empty array skips the search and
        // takes its first key. Returns false for a duplicate.
        if (newIndex != -1) {
            int key2 = dataLen;
            int arrLen = values.length;
            int[] newArr = new int[arrLen + 1];
            try {
                int originalLen = arrLen;
                System.arraycopy(values, 0, newArr, 0, newIndex);
                System.arraycopy(values, newIndex, newArr, newIndex + 1, originalLen - newIndex);
                newArr[newIndex] = key2;
                values = newArr;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * pos must lie within 0..size-1. An out-of-range pos leaves values unchanged, and an empty
     * array is left as is.
     */
    public final void removeAt(int pos) {
        int index = pos;
        int len = values.length;
        int[] newArr;
        if (len != 0) {
            newArr = new int[len - 1];
            try {
                System.arraycopy(values, 0, newArr, 0, index);
                System.arraycopy(values, index + 1, newArr, index, len - (index + 1));
                values = newArr;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a big-endian count, then each value, e.g. {5} becomes 00 00 00 01 00 00 00 05.
     */
    public final byte[] toBytes() {
        int count = values.length;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(count);
            for (int i = 0; i < count; ++i) {
                dos.writeInt(values[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /**
     * Returns the internal array, not a copy.
     */
    public final int[] getValues() {
        return values;
    }

    /**
     * Null or empty input gives an empty set; truncated input leaves the previous values in place.
     */
    public final void fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            values = new int[0];
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            try {
                int size = dis.readInt();
                int[] arr = new int[size];
                for (int i = 0; i < size; ++i) {
                    arr[i] = dis.readInt();
                }
                values = arr;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final int size() {
        return values.length;
    }
}
