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
     * The name includes statusText, so each value of it keeps a separate record store.
     */
    private final String storeName = new StringBuffer()
            .append("SettingDb")
            .append(AppConfig.statusText)
            .toString();

    // ==================== Public API ====================

    public SettingsStore()
    {
        try
        {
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
        // The field order here must match the read order in restoreSettings exactly. Changing
        // either side leaves existing records unreadable.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try
        {
            // Primary settings values
            out.writeByte(AppConfig.cursorIndex);
            out.writeByte(AppConfig.language);
            out.writeByte(AppConfig.menuState);
            out.writeByte(AppConfig.fontSize);
            out.writeByte(AppConfig.speed);
            out.writeByte(AppConfig.volume);
            out.writeByte(AppConfig.orientation);
            
            // Item levels array
            for (int i = 0; i < AppConfig.itemLevels.length; i++)
            {
                // Levels are stored as 16-bit values, so anything outside the short range does not
                // round-trip. The restore loop reads as many values as itemLevels currently holds.
                out.writeShort((short) AppConfig.itemLevels[i]);
            }
            
            // Flags and byte arrays
            out.writeBoolean(AppConfig.isBusy);
            out.writeByte(AppConfig.selectedTab);
            // Array lengths are written as shorts, so arrays longer than 32767 bytes do not
            // round-trip.
            out.writeShort((short) AppConfig.dataBuffer.length);
            out.write(AppConfig.dataBuffer);
            out.writeShort((short) AppConfig.dataCache.length);
            out.write(AppConfig.dataCache);
            out.writeShort((short) AppConfig.dataTemp.length);
            out.write(AppConfig.dataTemp);
            out.writeShort((short) AppConfig.dataStore.length);
            out.write(AppConfig.dataStore);
            out.writeShort((short) AppConfig.dataRaw.length);
            out.write(AppConfig.dataRaw);
            
            // Strings
            out.writeUTF(AppConfig.pathText);
            out.writeUTF(AppConfig.nameText);
        }
        catch (Exception e)
        {
            // After a failure the bytes written so far are still returned and saved.
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /**
     * Returns true when the store was empty, after adding a one-byte placeholder so that record 1
     * exists for setRecord. Also returns true when store access failed.
     */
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
        // On first run the current in-memory values become the stored defaults.
        if (ensureRecord())
        {
            // First run — save current values as defaults
            byte[] defaultData = serializeSettings();
            writeRecord(defaultData, 1);
        }
        else
        {
            byte[] data = readRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bais);
            try
            {
                AppConfig.cursorIndex = din.readByte();
                AppConfig.language = din.readByte();
                AppConfig.menuState = din.readByte();
                AppConfig.fontSize = din.readByte();
                AppConfig.speed = din.readByte();
                AppConfig.volume = din.readByte();
                AppConfig.orientation = din.readByte();
                
                for (int i = 0; i < AppConfig.itemLevels.length; i++)
                {
                    AppConfig.itemLevels[i] = din.readShort();
                }
                
                AppConfig.isBusy = din.readBoolean();
                AppConfig.selectedTab = din.readByte();
                
                // Each array is reallocated to the stored length, replacing the array held before
                // the read.
                din.read(AppConfig.dataBuffer = new byte[din.readShort()]);
                
                din.read(AppConfig.dataCache = new byte[din.readShort()]);
                
                din.read(AppConfig.dataTemp = new byte[din.readShort()]);
                
                din.read(AppConfig.dataStore = new byte[din.readShort()]);
                
                din.read(AppConfig.dataRaw = new byte[din.readShort()]);
                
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
        writeRecord(data, 1);
    }

    public final void closeStore()
    {
        try
        {
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
