package town.dataserver.blobdecoder;

import java.util.Iterator;
import java.util.Vector;

import town.dataserver.tools.DataFormat;

/**
 * This table contains the values for the 27 slots, one of them is the Model Slot.
 * All values are stored as strings.
 */

public class SlotTable {
	/**
	 * Slot Names
	 */
	public static final int SLOT_0 = 0;
	/**
	 * There are 27 slots, indexes 0 to 26; index 9 is the model slot.
	 */
	public static final int SLOT_1 = 1;
	public static final int SLOT_2 = 2;
	public static final int SLOT_3 = 3;
	public static final int SLOT_4 = 4;
	public static final int SLOT_5 = 5;
	public static final int SLOT_6 = 6;
	public static final int SLOT_7 = 7;
	public static final int SLOT_8 = 8;
	public static final int MODEL = 9;
	public static final int SLOT_10 = 10;
	public static final int SLOT_11 = 11;
	public static final int SLOT_12 = 12;
	public static final int SLOT_13 = 13;
	public static final int SLOT_14 = 14;
	public static final int SLOT_15 = 15;
	public static final int SLOT_16 = 16;
	public static final int SLOT_17 = 17;
	public static final int SLOT_18 = 18;
	public static final int SLOT_19 = 19;
	public static final int SLOT_20 = 20;
	public static final int SLOT_21 = 21;
	public static final int SLOT_22 = 22;
	public static final int SLOT_23 = 23;
	public static final int SLOT_24 = 24;
	public static final int SLOT_25 = 25;
	public static final int SLOT_26 = 26;

	/**
	 * All values are stored as strings in a vector.
	 */
	Vector slots;

	/**
	 * The LENGTH_PREFIX_SIZE defines the length of the prefix that is added
	 * before the value. The prefix contains the length of the value.
	 */
	static final int LENGTH_PREFIX_SIZE = 4;

	/**
	 * This method converts the table into a byte array.
	 *
	 * @return the content of the slot table.
	 */
	byte[] toByteArray() {
		// Each slot takes a 4-byte length prefix plus one byte per character, and null slots are
		// written as empty. Example: 27 empty slots give 108 bytes, and one slot holding "AB"
		// raises that to 110.
		int dataLen = 0;

		for (Iterator i = slots.iterator(); i.hasNext(); ) {
			String s = (String) i.next();

			if (s != null) {

				dataLen += s.length();

			}

			dataLen += LENGTH_PREFIX_SIZE;

		}

		byte[] buffer = new byte[dataLen];
		int offset = 0;

		for (Iterator i = slots.iterator(); i.hasNext(); ) {
			String s = (String) i.next();

			if (s == null) {

				s = "";

			}

			DataFormat.setVarString(s, buffer, offset);
			offset += s.length();
			offset += LENGTH_PREFIX_SIZE;

		}

		return buffer;

	}

	/**
	 * Clear the table and all slots empty
	 */
	void clear() {
		slots = new Vector();
		// setSize fills all 27 positions with null, which is the empty-slot value.
		slots.setSize(27);

	}

	/**
	 * Set Slot value
	 *
	 * @param slot  slot number (0 - 26)
	 * @param value value for the new slot
	 */
	void setSlot(int slot, String value) {
		// The slot must be 0 to 26. Vector throws for any index outside that range.
		slots.setElementAt(value, slot);
	}

	/**
	 * Constructor
	 */
	SlotTable() {
		clear();
	}

}
