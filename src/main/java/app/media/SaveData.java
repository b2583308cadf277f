/*
 * Keeps game progress in one RMS record, id 1, holding two ints, level then planeType, written
 * with DataOutputStream. Each operation opens the store by name, works on record 1 and closes it
 * again. The constructor calls loadProgress, which adds the record with zeros when the store is
 * empty, so saveProgress has a record 1 to read first.
 */
package app.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SaveData {
    private String storeName = "bvbvbvb11"; 
    private RecordStore store;

    public SaveData() {
        loadProgress();
    }

    /**
     * Only a level at or above the stored one is written, so progress never goes back; planeType
     * is replaced along with it, so an equal level still overwrites the plane.
     */
    public void saveProgress(int level, int planeType) {
        try {
            openStore(storeName); 
            int[] arr = parseInts(store.getRecord(1)); 
            if (level >= arr[0]) {
                byte[] data = encodeInts(level, planeType); 
                store.setRecord(1, data, 0, data.length); 
                System.out.println("写入数据库====第" + level + "关"); 
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sits outside the try, so the store is closed after a failed read or write too.
        closeStore();  
    }

    public int[] loadProgress() {
        // Stays {0, 0} for a new store or when reading fails.
        int[] arr = new int[2];
        openStore(storeName);  
        try {
            int numRecords = store.getNumRecords(); 
            if (numRecords == 0) { 
                byte[] data = encodeInts(0, 0); 
                // In a new store the first added record gets id 1, the id the other methods read.
                store.addRecord(data, 0, data.length); 
            } else {
                arr = parseInts(store.getRecord(1)); 
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeStore(); 
        System.out.println("读出来的是第" + arr[0] + "关");

        return arr;
    }

    private void openStore(String storeName) {
        try {
            store = RecordStore.openRecordStore(storeName, true); 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeStore() {
        try {
            store.closeRecordStore();  
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads two big-endian ints; if the record is short, the values not read stay 0.
     */
    private int[] parseInts(byte[] data) {
        int[] arr = new int[2];
        DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data)); 
        try {
            arr[0] = dataStream.readInt(); 
            arr[1] = dataStream.readInt(); 
            dataStream.close();  
            dataStream = null;   
        } catch (Exception e) {
            e.printStackTrace(); 
        }
        return arr;  
    }

    /**
     * Writes i then j as 4 bytes each, 8 bytes in all, the layout parseInts reads.
     */
    private byte[] encodeInts(int i, int j) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            dataOut.writeInt(i);  
            dataOut.writeInt(j); 
        } catch (Exception e) {
            e.printStackTrace(); 
        }
        byte[] data = byteOut.toByteArray();
        try {
            dataOut.close();  
            byteOut.close();  
            dataOut = null;   
            byteOut = null;   
        } catch (Exception e) {
            e.printStackTrace(); 
        }

        return data;
    }

    /**
     * Reads size modified-UTF-8 strings as encodeStrings writes them; size must match the count
     * written, or the entries after the failing read stay null.
     */
    private String[] parseStrings(byte[] data, int size) {
        String[] strings = new String[size];
        DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(data));
        try {
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dataIn.readUTF();
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strings;
    }

    private byte[] encodeStrings(String[] strings) {
        ByteArrayOutputStream byteIn = new ByteArrayOutputStream();
        DataOutputStream dataIn = new DataOutputStream(byteIn);
        try {
            for (int i = 0; i < strings.length; i++) {
                dataIn.writeUTF(strings[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] data = byteIn.toByteArray();
        try {
            dataIn.close();
            byteIn.close();
            dataIn = null;
            byteIn = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }
}
