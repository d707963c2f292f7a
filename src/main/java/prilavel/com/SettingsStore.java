/*
 * Keeps every AppConfig setting in one record, record 1, of a record store named after
 * storeNameSuffix. restoreSettings seeds that record from the current values when the store is
 * empty; otherwise it reads the record back into AppConfig. saveSettings overwrites the record
 * with the current values. serializeSettings and the reads in restoreSettings share one fixed
 * field order, which is the whole record format: bytes, one short per lastPages entry, a flag and
 * a level, five length-prefixed byte arrays and two strings. Each helper catches and prints its
 * own exceptions.
 */
package prilavel.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Persists and restores application settings to/from RMS.
 */
public final class SettingsStore
{
    private RecordStore store;
    /**
     * The name includes storeNameSuffix, so each value of it keeps a separate record store.
     */
    private final String storeName = new StringBuffer()
            .append("SettingDb")
            .append(AppConfig.storeNameSuffix)
            .toString();

    // ==================== Public API ====================

    public SettingsStore()
    {
        try
        {
            // Passing true creates the store if it is missing; if opening fails, store stays null
            // and each helper catches the resulting exception.
            store = RecordStore.openRecordStore(storeName, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // ==================== Record helpers ====================

    private static byte[] serializeSettings()
    {
        // Writing to an in-memory buffer lets the whole record be stored with one setRecord call.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try
        {
            // Primary settings values
            out.writeByte(AppConfig.fontFace);
            out.writeByte(AppConfig.fontSizeIndex);
            out.writeByte(AppConfig.menuState);
            out.writeByte(AppConfig.firstLaunch);
            out.writeByte(AppConfig.autoPlaySeconds);
            out.writeByte(AppConfig.volume);
            out.writeByte(AppConfig.orientation);
            
            // Last page read in each volume
            for (int i = 0; i < AppConfig.lastPages.length; i++)
            {
                // The restore loop reads as many values as lastPages currently holds.
                out.writeShort(AppConfig.lastPages[i]);
            }
            
            // Flags and byte arrays
            out.writeBoolean(AppConfig.backlightSupported);
            out.writeByte(AppConfig.backlightLevel);
            // Each byte array is written as a 16-bit length and then its bytes, so the restore
            // side can size a new array before reading.
            out.writeShort((short) AppConfig.reminderKeys.length);
            out.write(AppConfig.reminderKeys);
            out.writeShort((short) AppConfig.reminderValues.length);
            out.write(AppConfig.reminderValues);
            out.writeShort((short) AppConfig.highlightKeys.length);
            out.write(AppConfig.highlightKeys);
            out.writeShort((short) AppConfig.highlightValues.length);
            out.write(AppConfig.highlightValues);
            out.writeShort((short) AppConfig.userPages.length);
            out.write(AppConfig.userPages);
            
            // Strings
            out.writeUTF(AppConfig.pathText);
            // writeUTF stores a two-byte length followed by modified UTF-8, which readUTF in
            // restoreSettings reads back.
            out.writeUTF(AppConfig.nameText);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // If a write throws, the bytes written before it are still returned.
        return baos.toByteArray();
    }

    private boolean ensureRecord()
    {
        boolean initialized = false;
        try
        {
            int recordCount = store.getNumRecords();
            if (recordCount == 0)
            {
                initialized = true;
                byte[] emptyRecord = new byte[1];
                emptyRecord[0] = 0;
                // The first record added to a new store gets id 1, so this placeholder becomes the
                // record that writeRecord and readRecord address.
                store.addRecord(emptyRecord, 0, emptyRecord.length);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            initialized = true;
        }
        return initialized;
    }

    private boolean writeRecord(byte[] data, int recordId)
    {
        boolean success = true;
        try
        {
            // setRecord replaces the whole record, so the stored length follows the new data.
            store.setRecord(recordId, data, 0, data.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    private byte[] readRecord(int recordId)
    {
        byte[] data = null;
        try
        {
            data = store.getRecord(recordId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return data;
    }

    // ==================== Public operations ====================

    public final void restoreSettings()
    {
        // ensureRecord also returns true when the store could not be queried, so that case too
        // writes the current values instead of reading.
        if (ensureRecord())
        {
            // First run — save current values as defaults
            byte[] defaultData = serializeSettings();
            writeRecord(defaultData, 1);
        }
        else
        {
            // Reads must match the order and types in serializeSettings exactly; one mismatch
            // shifts every later field.
            byte[] data = readRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bais);
            try
            {
                AppConfig.fontFace = din.readByte();
                AppConfig.fontSizeIndex = din.readByte();
                AppConfig.menuState = din.readByte();
                AppConfig.firstLaunch = din.readByte();
                AppConfig.autoPlaySeconds = din.readByte();
                AppConfig.volume = din.readByte();
                AppConfig.orientation = din.readByte();
                
                // Saving and restoring with different lastPages lengths misaligns every field
                // after this loop.
                for (int i = 0; i < AppConfig.lastPages.length; i++)
                {
                    AppConfig.lastPages[i] = din.readShort();
                }
                
                AppConfig.backlightSupported = din.readBoolean();
                AppConfig.backlightLevel = din.readByte();
                
                // Each array is replaced by a new one sized from the stored length and then filled
                // from the stream.
                din.read(AppConfig.reminderKeys = new byte[din.readShort()]);
                
                din.read(AppConfig.reminderValues = new byte[din.readShort()]);
                
                din.read(AppConfig.highlightKeys = new byte[din.readShort()]);
                
                din.read(AppConfig.highlightValues = new byte[din.readShort()]);
                
                din.read(AppConfig.userPages = new byte[din.readShort()]);
                
                AppConfig.pathText = din.readUTF();
                AppConfig.nameText = din.readUTF();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void saveSettings()
    {
        byte[] data = serializeSettings();
        // Depends on record 1 existing, which restoreSettings ensures; otherwise setRecord throws
        // and writeRecord only prints the error.
        writeRecord(data, 1);
    }

    public final void closeStore()
    {
        try
        {
            // After closing, store calls throw RecordStoreNotOpenException, which the helpers
            // catch and print.
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
