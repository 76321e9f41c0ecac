import javax.microedition.rms.RecordStore;

/**
 * Record stores of String records.
 */
public class RS{
	
	public static RecordStore open(String name) throws Exception{
		return RecordStore.openRecordStore(name, true);
	}
	/**
	 * Record id as a String; "" where the store has no such record, or the record is empty
	 * (getRecord then gives null).
	 */
	public static String getrecord(RecordStore store, int id){
		try{
			return new String(store.getRecord(id));
		}catch(Exception e){
			return "";
		}
	}
	public static int addrecord(RecordStore store, String text) throws Exception{
		byte[] b = text.getBytes();
		return store.addRecord(b, 0, b.length);
	}
	public static void close(RecordStore store) throws Exception{
		store.closeRecordStore();
	}
	/**
	 * Deletes the store; a missing store is no error.
	 */
	public static void delete(String name){
		try{
			RecordStore.deleteRecordStore(name);
		}catch(Exception e){}
	}
}
