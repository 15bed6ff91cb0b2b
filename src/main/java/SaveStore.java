import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveStore
{
	private RecordStore store = null;
	private int position = 0;
	private boolean writing = false;
	public byte[] buffer = null;

	public void close() {
		try {
			// The record is added only here, so data is lost unless close is called. The store is
			// closed even when the add fails.
			try {
				if (writing) {
					store.addRecord(buffer, 0, buffer.length);
				}
			} finally {
				store.closeRecordStore();
			}
			store = null;
		} catch (RecordStoreException ignored) {}
		buffer = null;
	}

	/**
	 * Writing deletes the old store so the single record added on close becomes record 1. Reading
	 * opens without create and fails if none exists or it holds no record.
	 */
	public boolean open(String name, boolean write) {
		try {
			if (write)
				RecordStore.deleteRecordStore(name);
		} catch (Exception ignored) {}

		writing = write;
		try {
			store = RecordStore.openRecordStore(name, write);
			position = 0;
		} catch (RecordStoreException e) {
			return false;
		}

		if (write) {
			// Holds 25 ints at most. Loadout writes 6, and all 100 bytes are stored.
			buffer = new byte[100];
		} else {
			try {
				buffer = store.getRecord(1);
			} catch (RecordStoreException e) {
				close();
				return false;
			}
		}
		return true;
	}

	// Values are stored as little-endian 32-bit integers.
	public int readInt() {
		int value = (buffer[position] & 0xFF)
			+ ((buffer[position + 1] & 0xFF) << 8)
			+ ((buffer[position + 2] & 0xFF) << 16)
			+ ((buffer[position + 3] & 0xFF) << 24);
		position += 4;
		return value;
	}

	public void writeInt(int value) {
		buffer[position] = (byte)(value & 0xFF);
		buffer[position + 1] = (byte)((value >> 8) & 0xFF);
		buffer[position + 2] = (byte)((value >> 16) & 0xFF);
		buffer[position + 3] = (byte)((value >> 24) & 0xFF);
		position += 4;
	}
}
