package prilavel.com;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads items from resource files under /mth.da/1/. Each item id has an "info" index of per-chunk
 * item counts. Each chunk file holds a table of record offsets followed by the record data.
 */
public final class DataReader {

    private InputStream stream;
    private short[][] chunkSizes;
    private short index = 0;
    private int[] offsetArray;
    private int offsetPos = 0;

    public DataReader() {
        stream = null;
        // Every index is loaded at construction, and each item's total count is stored in
        // AppConfig.itemCounts at the same position.
        chunkSizes = new short[AppConfig.itemIds.length][];
        for (int i = 0; i < AppConfig.itemIds.length; ++i) {
            chunkSizes[i] = readIndexFile((new StringBuffer()).append("/mth.da/1/").append(AppConfig.itemIds[i]).append("/").toString());
            AppConfig.itemCounts[i] = sumShorts(chunkSizes[i]);
        }
    }

    /**
     * The total is a short, so it holds only while the chunk sizes add up to at most 32767.
     */
    private static short sumShorts(short[] arr) {
        short total = 0;
        for (int i = 0; i < arr.length; ++i) {
            total += arr[i];
        }
        return total;
    }

    /**
     * Reads path + "info" as consecutive 2-byte values, one per chunk, and ignores an odd trailing
     * byte. Returns null when the resource is missing or reading fails.
     */
    private short[] readIndexFile(String path) {
        short[] shorts;
        String indexPath = (new StringBuffer()).append(path).append("info").toString();
        try {
            InputStream stream = getClass().getResourceAsStream(indexPath);
            if (stream == null) {
                return null;
            }
            shorts = new short[(short) (stream.available() / 2)];
            byte[] b1 = new byte[2];
            for (int i = 0; i < shorts.length; ++i) {
                readFully(stream, b1);
                shorts[i] = ByteUtil.toShort(b1[0], b1[1]);
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            shorts = null;
        }
        return shorts;
    }

    // Maps an item number to its 1-based chunk number and its position inside that chunk.
    private static short[] locateEntry(int itemNumber, short[] counts) {
        // Example: counts {10, 20, 5} and item 25 give chunk 2, position 15. An item above the
        // total keeps chunk 1, with a position counted past the total. Item 0 or less gives a
        // position of 0 or less.
        short prefixSum = 0;
        short[] result = {1, 1};
        for (short i = 0; i < counts.length; ++i) {
            if (itemNumber <= counts[i] + prefixSum) {
                result[0] = (short) (i + 1);
                break;
            }
            prefixSum += counts[i];
        }
        result[1] = (short) (itemNumber - prefixSum);
        return result;
    }

    public final byte[] readSegment(int itemNumber) {
        byte[] emptyResult = {(byte) 0xdf};
        // chunkSizes is indexed by bookIndex - 11, so bookIndex must be at least 11. A position of
        // 0 or less returns the single-byte 0xdf marker.
        short[] location = locateEntry(itemNumber, chunkSizes[AppConfig.bookIndex - 11]);
        short chunkNum = location[0];
        short offset = location[1];
        if (offset <= 0 || chunkNum == -1) {
            return emptyResult;
        }
        String path = (new StringBuffer()).append("/mth.da/1/").append(AppConfig.bookIndex).append("/").append(chunkNum).toString();
        byte[] result = readRecord(offset, path);
        return result;
    }

    public final byte[] readEntry(int itemNumber, String basePath) {
        byte[] emptyResult = {(byte) 0xdf};
        String dataPath = basePath;
        // Without an index file, itemNumber is used directly as the record position in basePath
        // itself.
        short[] indexArray = readIndexFile(basePath);
        if (indexArray != null) {
            short[] location = locateEntry(itemNumber, indexArray);
            short chunkNum = location[0];
            itemNumber = location[1]; // reuse itemNumber as offset
            if (itemNumber <= 0 || chunkNum == -1) {
                return emptyResult;
            }
            dataPath = (new StringBuffer()).append(basePath).append(chunkNum).toString();
        }
        byte[] result = readRecord(itemNumber, dataPath);
        return result;
    }

    // File layout: record count (2 bytes), a table of 4-byte offsets, then the record data.
    private byte[] readRecord(int offset, String fullPath) {
        // Returns an empty array when the file is missing, the 0xdf marker for an out-of-range
        // position, and null when reading fails.
        byte[] result = new byte[0];
        byte[] emptyMarker = {(byte) 0xdf};
        try {
            InputStream stream = getClass().getResourceAsStream(fullPath);
            if (stream == null) {
                return result;
            }
            byte[] buf2 = new byte[2];
            readFully(stream, buf2);
            short recordCount = ByteUtil.toShort(buf2[0], buf2[1]);
            // Record k lies between table entries k-1 and k, so valid positions run from 1 to
            // recordCount - 1.
            if (offset > recordCount - 1 || offset <= 0) {
                stream.close();
                return emptyMarker;
            }
            int skipBytes = offset - 1;
            skipFully(stream, skipBytes << 2);
            byte[] buf4 = new byte[4];
            readFully(stream, buf4);
            int startOffset = ByteUtil.toInt(buf4);
            readFully(stream, buf4);
            int endOffset = ByteUtil.toInt(buf4);
            int length = endOffset - startOffset;
            // Data offsets count from the end of the table, so the remaining entries are skipped
            // too. Example: recordCount 5, offset 2, after reading entries 1 and 2, leaves 5 - 2 -
            // 1 = 2 entries (8 bytes) before the data.
            skipBytes = recordCount - offset - 1;
            skipFully(stream, startOffset + (skipBytes << 2));
            byte[] record = new byte[length];
            readFully(stream, record);
            stream.close();
            return record;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * skip may stop short of n (a buffered resource stream stops at the end of its buffer), so it
     * is repeated, reading a byte when it makes no progress.
     */
    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long k = in.skip(n);
            if (k <= 0) {
                if (in.read() < 0) {
                    return;
                }
                k = 1;
            }
            n -= k;
        }
    }

    /**
     * read may also stop short of the buffer (a jar's resource stream gives what it has inflated so
     * far), so it is repeated until the buffer is full or the stream ends.
     */
    private static void readFully(InputStream in, byte[] b) throws IOException {
        int n = 0;
        while (n < b.length) {
            int k = in.read(b, n, b.length - n);
            if (k < 0) {
                return;
            }
            n += k;
        }
    }

    /**
     * Chunk numbers start at 1, so 0 makes the next readChunk reopen its chunk file.
     */
    public final void resetIndex() {
        index = 0;
    }

    /**
     * Keeps the current chunk's stream open with its offset table cached. offsetPos tracks the
     * position in the data area. The stream only moves forward, so within one chunk items must be
     * requested in ascending order.
     */
    public final byte[] readChunk(int itemNumber) {
        byte[] emptyResult = new byte[0];
        byte[] errMarker = {(byte) 0xdf};
        short[] location = locateEntry(itemNumber, chunkSizes[AppConfig.bookIndex - 11]);
        short chunkIndex = location[0];
        short itemPosition = location[1];
        if (itemPosition <= 0 || chunkIndex == -1) {
            return errMarker;
        }
        if (chunkIndex != index) {
            index = chunkIndex;
            String path = (new StringBuffer()).append("/mth.da/1/").append(AppConfig.bookIndex).append("/").append(index).toString();
            try {
                // The last chunk's stream is done with.
                if (stream != null) {
                    stream.close();
                }
                stream = getClass().getResourceAsStream(path);
                if (stream == null) {
                    offsetArray = null;
                } else {
                    byte[] numBuf = new byte[2];
                    readFully(stream, numBuf);
                    short count = ByteUtil.toShort(numBuf[0], numBuf[1]);
                    offsetArray = new int[count];
                    byte[] offsetBuf = new byte[4];
                    for (int i = 0; i < count; ++i) {
                        readFully(stream, offsetBuf);
                        int value = ByteUtil.toInt(offsetBuf);
                        offsetArray[i] = value;
                    }
                    offsetPos = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A missing table or out-of-range position is caught here, and an empty array is returned.
        try {
            int startOffset = offsetArray[itemPosition - 1];
            int endOffset = offsetArray[itemPosition];
            int length = endOffset - startOffset;
            skipFully(stream, startOffset - offsetPos);
            emptyResult = new byte[length];
            readFully(stream, emptyResult);
            offsetPos = startOffset + length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emptyResult;
    }

    /**
     * Leaves index unchanged, so a later readChunk on the same chunk finds no table and returns an
     * empty array unless resetIndex runs first.
     */
    public final void clearOffsets() {
        offsetArray = null;
    }

    /**
     * Starts a readChunk pass over the volume in AppConfig.bookIndex (SearchIndexTask, once per
     * volume): the last volume's chunk stream and table are dropped, so the first readChunk opens
     * this volume's own chunk file even when its chunk number is the one read last.
     */
    public final void open() {
        close();
    }

    /**
     * Closes the chunk stream and forgets its offset table, position and chunk number.
     */
    public final void close() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stream = null;
        clearOffsets();
        resetIndex();
        offsetPos = 0;
    }
}
