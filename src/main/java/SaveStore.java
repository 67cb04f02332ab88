import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the game's records in the phone's record store of the given name. Record ids start at 1.
 */
public final class SaveStore {
    private String storeName;

    public SaveStore(String name) {
        storeName = name;
    }

    /**
     * Returns the record's bytes, or null when the record or the store can't be read.
     */
    public byte[] loadData(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                return store.getRecord(id);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Replaces the record, or adds it when the store has not reached that id yet.
     */
    public void saveData(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                if (id < store.getNextRecordID()) {
                    store.setRecord(id, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            System.out.println("save error:" + e);
        }
    }

    public void writeRecord(int id, byte[] data) {
        saveData(id, data);
    }
}
