/*
 * Keeps string settings in a Hashtable and mirrors them as one "key=value" record per key in a
 * named RecordStore. The constructor loads every record, get and put touch only the table, and
 * save rewrites the whole store. A put is lost unless save follows it.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings kept as key=value records in one RecordStore: loaded when created, written back by
 * save().
 */
public class Preferences {

    private String mRecordStoreName;
    private Hashtable mHashtable = new Hashtable();

    public Preferences(String recordStoreName) throws RecordStoreException {
        mRecordStoreName = recordStoreName;
        RecordStore rs = RecordStore.openRecordStore(mRecordStoreName, true);
        try {
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                // Decoded with the platform default charset, which matches the getBytes call in
                // save.
                String record = new String(re.nextRecord());
                // The split is at the first '=', so a value may contain '=' but a key must not.
                int equal = record.indexOf('=');
                mHashtable.put(record.substring(0, equal), record.substring(equal + 1));
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    // Returns "" for a key that was never saved.
    public String get(String key) {
        String value = (String) mHashtable.get(key);
        return value == null ? "" : value;
    }

    public void put(String key, String value) {
        mHashtable.put(key, value);
    }

    /**
     * Deleting every record before adding the current entries leaves the store holding exactly the
     * table, with no stale or duplicate keys.
     */
    public void save() throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(mRecordStoreName, true);
        try {
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            Enumeration keys = mHashtable.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                byte[] raw = (key + "=" + mHashtable.get(key)).getBytes();
                rs.addRecord(raw, 0, raw.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }
}
