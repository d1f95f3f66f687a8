/*
 * Wraps one RMS record store opened by name and keeps two record layouts in it: a score is an int
 * time, a UTF name and an int difficulty, and an area is three ints for rows, columns and mines.
 * Read methods return at most a boolean and put what they decode into the instance fields, so
 * callers read playerName, playerTime, rows and similar fields right after the call. Each
 * IOException and RecordStoreException is printed and swallowed, and the caller closes the store
 * with close() when finished.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Stores and reads best times and mine area settings in a record store
public class MinesData {
	private RecordStore currentStore = null;
	/**
	 * Output fields of readScore and readLastScore.
	 */
	int playerDifficulty = 0;
	String playerName = null;
	int playerTime = 0;
	/**
	 * Output fields of readRecordsArea.
	 */
	int rows = 0;
	int cols = 0;
	int numMines = 0;
	/**
	 * Names of the two stores: one for best times, one for the board size.
	 */
	static String BESTTIMES_STORE = "minesbesttimes";
	static String MINEAREA_STORE = "minearea";

	public MinesData(String rmsStoreName) {

		try {
			// Passing true creates the store when it does not exist yet.
			currentStore = RecordStore.openRecordStore(rmsStoreName, true);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
		}
	}

	/**
	 * A recordID of 0 appends a new record; any other ID overwrites that record. The write order
	 * (time, name, difficulty) must match the reads below.
	 */
	public void writeScore(int recordID, int playerDifficulty, String playerName, int playerTime) {
		ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteOS);

		try {
			dataStream.writeInt(playerTime);
			dataStream.writeUTF(playerName);
			dataStream.writeInt(playerDifficulty);
			dataStream.close();
			byte[] info = byteOS.toByteArray();
			if (recordID != 0)
				currentStore.setRecord(recordID, info, 0, info.length);
			else
				currentStore.addRecord(info, 0, info.length);
		} catch (IOException ioe) {
			System.out.println(ioe);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
		}
	}

	/**
	 * A playerDifficulty of -1 matches any record. The fields are overwritten even when the
	 * difficulty does not match and false is returned, and a missing ID ends in the
	 * RecordStoreException branch with false.
	 */
	public boolean readScore(int recordID, int playerDifficulty) {
		byte[] data = null;

		try {
			data = currentStore.getRecord(recordID);

			// If obtained record from record store
			ByteArrayInputStream byteIS = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteIS);
			this.playerTime = dataStream.readInt();
			this.playerName = dataStream.readUTF();
			this.playerDifficulty = dataStream.readInt();

			if (playerDifficulty == this.playerDifficulty || playerDifficulty == -1) {
				dataStream.close();
				return true;
			}

		} catch (EOFException eofe) {
			System.out.println(eofe);
		} catch (IOException ioe) {
			System.out.println(ioe);
		} catch (RecordStoreException rse) { // If no more records to read
			System.out.println(rse);
		}

		return false;
	}

	public boolean readLastScore(int playerDifficulty) {
		byte[] data = null;

		try {
			int size = getNumScores();

			// Walks IDs down from the record count and returns on the first record of the wanted
			// difficulty, which is the highest ID. The walk stops when getRecord returns null or
			// throws, for example at ID 0.
			for (int i = size; currentStore.getRecord(i) != null; i--) {
				data = currentStore.getRecord(i);
				// If obtained record from record store
				ByteArrayInputStream byteIS = new ByteArrayInputStream(data);
				DataInputStream dataStream = new DataInputStream(byteIS);
				this.playerTime = dataStream.readInt();
				this.playerName = dataStream.readUTF();
				this.playerDifficulty = dataStream.readInt();

				if (playerDifficulty == this.playerDifficulty) {
					return true;
				}

			}
		} catch (EOFException eofe) {
			System.out.println(eofe);
		} catch (IOException ioe) {
			System.out.println(ioe);
		} catch (RecordStoreException rse) { // If no more records to read
			System.out.println(rse);
		}

		return false;
	}

	public int getNumScores() {
		try {
			// This is the number of records, not the highest record ID.
			return currentStore.getNumRecords();
		} catch (RecordStoreException rse) {
			System.out.println(rse);
		}

		return 0;
	}

	// Writes the default beginner area (9x9, 10 mines) when the store is empty
	public void insertDefaultRecordsArea() {
		// Because it uses the record count, this only adds the default to an empty store.
		if (getNumScores() == 0) {
			writeRecordsArea(0, 9, 9, 10);
		}
	}

	/**
	 * Same ID rule as writeScore: 0 appends, anything else overwrites.
	 */
	public void writeRecordsArea(int areaID, int numRows, int numCols, int numBombs) {
		ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteOS);

		try {
			dataStream.writeInt(numRows);
			dataStream.writeInt(numCols);
			dataStream.writeInt(numBombs);
			dataStream.close();
			byte[] info = byteOS.toByteArray();
			if (areaID == 0)
				currentStore.addRecord(info, 0, info.length);
			else
				currentStore.setRecord(areaID, info, 0, info.length);
		} catch (IOException ioe) {
			System.out.println(ioe);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
		}
	}

	/**
	 * If the read fails, rows, cols and numMines keep their earlier values.
	 */
	public void readRecordsArea(int areaID) {
		byte[] data = null;
		try {
			data = currentStore.getRecord(areaID);

			// If obtained record from record store
			ByteArrayInputStream byteIS = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteIS);
			this.rows = dataStream.readInt();
			this.cols = dataStream.readInt();
			this.numMines = dataStream.readInt();
			dataStream.close();

		} catch (EOFException eofe) {
			System.out.println(eofe);
		} catch (IOException ioe) {
			System.out.println(ioe);
		} catch (RecordStoreException rse) { // If no more records to read
			System.out.println(rse);
		}

	}

	public void close() {
		try {
			currentStore.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.out.println(rse);
		}
	}
}
