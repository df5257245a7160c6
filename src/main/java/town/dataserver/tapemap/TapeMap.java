/*
 * Decodes a tape map from a decoded event into a grid of TapeSlot objects. parseEvent reads the
 * volume serial and the "Tape Map ID" header, which gives the entries per slot and the slot count.
 * It then calls one of three layout parsers, for 128, 256 or 384 slots. Each parser builds the
 * slot list, then walks the "W-Order n" elements: each hex value of group n covers one entry of 16
 * slots, one per row, and is split into a row-presence mask, a flag field and a value. Callers
 * read the results through the getters after parseEvent.
 */
package town.dataserver.tapemap;

import java.io.Serializable;
import java.util.ArrayList;

import town.dataserver.blobdecoder.Event;
import town.dataserver.blobdecoder.EventElement;

public class TapeMap implements Serializable
{
	private static final long serialVersionUID = 1813659612977140794L;
	
	 
	/**
	 * Filled by the layout parsers so that the slot for group y and row x sits at index y + x *
	 * (number of groups).
	 */
	private ArrayList<TapeSlot> slots = new ArrayList<TapeSlot>();
	
	private String volser;
	private int entryCount;
	private int slotCount;
	/**
	 * Maps column position to W-Order group number; a slot's column is the index that holds its
	 * group. Stays null until a layout parser runs.
	 */
	private int wOrder[];
	
	public void parseEvent(Event evt)
	{
		EventElement eventElement;
		eventElement = evt.getEventElementByName("VOL");
		if(eventElement != null)
			volser = eventElement.getValue(0);
		// A missing VOL element or an empty value falls back to the fixed placeholder.
		if(volser == null || volser.length() < 1)
			volser = "EMPTY VOLSER";

		
		eventElement = evt.getEventElementByName("Tape Map ID");
		// Cleared before the ID check, so a map with no ID or an unknown layout ends with no
		// slots.
		slots.clear();
		if(eventElement != null)
		{
			// low 16 bits: entries per slot, high bits: slot count in units of 32
			String tmp = eventElement.getValue(0).replace('h', ' ').trim();
			// Example: "00040008h" parses to 0x40008, giving entryCount 8 and slotCount 4 * 32 =
			// 128. A value that doesn't fit a signed int throws NumberFormatException out of this
			// method.
			entryCount = Integer.parseInt(tmp, 16) & 0xffff;
			slotCount = (Integer.parseInt(tmp, 16) >> 16) * 32;
			// Slot counts other than 128, 256 or 384 leave the slot list empty.
			if(slotCount > 0 && entryCount > 0)
				switch(slotCount)
				{
				case 128: 
					parseLayout128(evt);
					break;

				case 256: 
					parseLayout256(evt);
					break;

				case 384: 
					parseLayout384(evt);
					break;
				}
		}
		for(int x = 0; x < 128 && x < slots.size(); x++) {
			 if (slots.get(x).getFlags(0) == 0) {
				 return;
			 }
		}
	}
    
	/**
	 * Handles 8 groups by 16 rows. Each value of a group holds a presence mask in bits 16 and up,
	 * a flag byte in bits 8-15 and a value byte in bits 0-7.
	 */
	public void parseLayout128(Event evt)
	{
		EventElement eventElement = evt.getEventElementByName("Tape Map ID");
		// column position of each W-Order group
		wOrder = new int[8];
		wOrder[0] = 1;
		wOrder[1] = 5;
		wOrder[2] = 2;
		wOrder[3] = 6;
		wOrder[4] = 3;
		wOrder[5] = 7;
		wOrder[6] = 0;
		wOrder[7] = 4;
		// Slots are created empty first because the group loop fills them by computed index, not
		// in list order.
		for(int x = 0; x < slotCount; x++)
		{
			TapeSlot slot = new TapeSlot(entryCount);
			slots.add(slot);
		}

		// Any exception, such as a missing W-Order element or a non-hex value, stops the whole
		// layout; slots already filled keep their data and the rest stay zero.
		try
		{
			for(int y = 0; y < 8; y++)
			{
				eventElement = evt.getEventElementByName("W-Order " + y);
				for(int z = 0; z < entryCount; z++)
				{
					String s = eventElement.getValue(z).replace('h', ' ').trim();
					long lVal = Long.parseLong(s, 16);
					// one presence bit per row, highest bit first
					int status = (int)(lVal >> 16);
					// An all-zero mask is read as every row present.
					if(status == 0)
						status = 65535;
					for(int x = 0; x < 16; x++)
					{
						// Example: group 3, row 2 is slot 3 + 2 * 8 = 19.
						int w = y + x * 8;
						slots.get(w).setRowIndex(x);
						int col;
						// Finds the position of y in wOrder; for group 0 that is index 6, so its
						// slots get column 6.
						for(col = 0; col < wOrder.length && wOrder[col] != y; col++);
						slots.get(w).setColumnIndex(col);
						slots.get(w).setMarked(z, false);
						int nib1 = (int)(lVal >> 8 & 255L);
						int nib0 = (int)(lVal & 255L);
						// Bit 15 of the shifted mask belongs to row x; absent rows only get
						// FLAG_BIT_2.
						if((status & 32768) == 32768)
						{
							// Flag byte bits map in reverse order: bit 0 gives FLAG_BIT_512, up to
							// bit 7 giving FLAG_BIT_4.
							if((nib1 & 1) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_512);
							if((nib1 & 2) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_256);
							if((nib1 & 4) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_128);
							if((nib1 & 8) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_64);
							if((nib1 & 0x10) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_32);
							if((nib1 & 0x20) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_16);
							if((nib1 & 0x40) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_8);
							if((nib1 & 0x80) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_4);
							// With no flag bits set, the value byte picks one flag; 192 is tested
							// before the general check for both top bits, so only other values
							// with both top bits set get FLAG_BIT_2048.
							if(nib1 == 0)
								if(nib0 == 255)
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_1);
								}
								else
								if(nib0 == 128)
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_2);
								}
								else
								if(nib0 == 192)
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_4096);
								}
								else
								if((nib0 & 0xc0) == 192)
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_2048);
								} else
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_1024);
								}
							// Only when the raw mask was zero is an entry marked, and only if its
							// flags came out as something other than exactly FLAG_BIT_1 or
							// FLAG_BIT_2.
							if((int)(lVal >> 16) == 0)
							{
								int flags = slots.get(w).getFlags(z);
								if(flags != 2 && flags != 1)
									slots.get(w).setMarked(z, true);
							}
						} else
						{
							slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_2);
						}
						// Example: "80000040h" gives mask 0x8000, flag byte 0 and value 0x40; row
						// 0 gets FLAG_BIT_1024, rows 1 to 15 get FLAG_BIT_2, and all 16 rows store
						// 0x40.
						slots.get(w).setValue(z, nib0);
						// Shifts the next row's bit into bit 15, and the mask keeps it at 16 bits.
						status = status << 1 & 0xffff;
					}

				}

			}

		}
		catch(Exception e) { }
	}
	
	/**
	 * Handles 16 groups by 16 rows. Each value is left-padded to 16 hex digits: the first 8 give
	 * the presence mask (low 16 bits) and the value byte (bits 16-23), and the last 8 give the
	 * flag byte in their top byte.
	 */
	public void parseLayout256(Event evt)
	{
		EventElement eventElement = evt.getEventElementByName("Tape Map ID");
		// column position of each W-Order group
		wOrder = new int[16];
		wOrder[0] = 2;
		wOrder[1] = 10;
		wOrder[2] = 4;
		wOrder[3] = 12;
		wOrder[4] = 6;
		wOrder[5] = 14;
		wOrder[6] = 0;
		wOrder[7] = 8;
		wOrder[8] = 3;
		wOrder[9] = 11;
		wOrder[10] = 5;
		wOrder[11] = 13;
		wOrder[12] = 7;
		wOrder[13] = 15;
		wOrder[14] = 1;
		wOrder[15] = 9;
		for(int x = 0; x < slotCount; x++)
		{
			TapeSlot slot = new TapeSlot(entryCount);
			slots.add(slot);
		}

		// The try sits inside the group loop, so a failure drops only the rest of that group and
		// parsing goes on with the next.
		for(int y = 0; y < 16; y++)
			try
			{
				eventElement = evt.getEventElementByName("W-Order " + y);
				String lowHex = "";
				String highHex = "";
				for(int z = 0; z < entryCount; z++)
				{
					String s = eventElement.getValue(z).replace('h', ' ').trim();
					while(s.length() < 16) 
						s = "0"+s;
					highHex = s.substring(0, 8);
					lowHex = s.substring(8, 16);
					long lVal = Long.parseLong(lowHex, 16);
					int nib3 = (int)(lVal >> 24 & 255L);
					// lVal now holds the high half, which the zero-mask check further down relies
					// on.
					lVal = Long.parseLong(highHex, 16);
					int nib1 = (int)(lVal >> 16 & 255L);
					// one presence bit per row, highest bit first
					int nib0 = (int)(lVal & 65535L);
					if(nib0 == 0)
						nib0 = 65535;
					for(int x = 0; x < 16; x++)
					{
						// Example: group 5, row 3 is slot 5 + 3 * 16 = 53.
						int w = y + x * 16;
						slots.get(w).setRowIndex(x);
						int col;
						for(col = 0; col < wOrder.length && wOrder[col] != y; col++);
						slots.get(w).setColumnIndex(col);
						slots.get(w).setMarked(z, false);
						if((nib0 & 32768) == 32768)
						{
							if((nib3 & 1) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_512);
							if((nib3 & 2) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_256);
							if((nib3 & 4) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_128);
							if((nib3 & 8) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_64);
							if((nib3 & 0x10) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_32);
							if((nib3 & 0x20) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_16);
							if((nib3 & 0x40) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_8);
							if((nib3 & 0x80) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_4);
							if(nib3 == 0)
								if(nib1 == 255)
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_1);
								}
								else
								if(nib1 == 128)
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_2);
								}
								else
								if(nib1 == 192)
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_4096);
								}
								else
								if((nib1 & 0xc0) == 192)
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_2048);
								} else
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_1024);
								}
							if((int)(lVal & 65535L) == 0)
							{
								int flags = slots.get(w).getFlags(z);
								if(flags != 2 && flags != 1)
									slots.get(w).setMarked(z, true);
							}
						} else
						{
							slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_2);
						}
						// Example: "00FF800001000000" gives mask 0x8000, value 0xFF and flag byte
						// 0x01; row 0 gets FLAG_BIT_512 only, since a nonzero flag byte skips the
						// value test, and rows 1 to 15 get FLAG_BIT_2.
						slots.get(w).setValue(z, nib1);
						nib0 = nib0 << 1 & 65535;
					}

				}

			}
			catch(Exception e) { }
	}
    
	/**
	 * Same decoding as the 256 layout, with 24 groups of 16 rows and slot index y + x * 24.
	 */
	public void parseLayout384(Event evt)
	{
		EventElement eventElement = evt.getEventElementByName("Tape Map ID");
		// column position of each W-Order group
		wOrder = new int[24];
		// With this table group 11 lands in column 0 and group 0 in column 22.
		wOrder[0] = 11;
		wOrder[1] = 23;
		wOrder[2] = 10;
		wOrder[3] = 22;
		wOrder[4] = 9;
		wOrder[5] = 21;
		wOrder[6] = 8;
		wOrder[7] = 20;
		wOrder[8] = 7;
		wOrder[9] = 19;
		wOrder[10] = 6;
		wOrder[11] = 18;
		wOrder[12] = 5;
		wOrder[13] = 17;
		wOrder[14] = 4;
		wOrder[15] = 16;
		wOrder[16] = 3;
		wOrder[17] = 15;
		wOrder[18] = 2;
		wOrder[19] = 14;
		wOrder[20] = 1;
		wOrder[21] = 13;
		wOrder[22] = 0;
		wOrder[23] = 12;
		for(int x = 0; x < slotCount; x++)
		{
			TapeSlot slot = new TapeSlot(entryCount);
			slots.add(slot);
		}

		for(int y = 0; y < 24; y++)
			try
			{
				eventElement = evt.getEventElementByName("W-Order " + y);
				String lowHex = "";
				String highHex = "";
				for(int z = 0; z < entryCount; z++)
				{
					String s = eventElement.getValue(z).replace('h', ' ').trim();
					while(s.length() < 16) 
						s = "0"+s;
					highHex = s.substring(0, 8);
					lowHex = s.substring(8, 16);
					long lVal = Long.parseLong(lowHex, 16);
					int nib3 = (int)(lVal >> 24 & 255L);
					lVal = Long.parseLong(highHex, 16);
					int nib1 = (int)(lVal >> 16 & 255L);
					// one presence bit per row, highest bit first
					int nib0 = (int)(lVal & 65535L);
					if(nib0 == 0)
						nib0 = 65535;
					for(int x = 0; x < 16; x++)
					{
						int w = y + x * 24;
						slots.get(w).setRowIndex(x);
						int col;
						for(col = 0; col < wOrder.length && wOrder[col] != y; col++);
						slots.get(w).setColumnIndex(col);
						slots.get(w).setMarked(z, false);
						if((nib0 & 32768) == 32768)
						{
							if((nib3 & 1) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_512);
							if((nib3 & 2) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_256);
							if((nib3 & 4) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_128);
							if((nib3 & 8) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_64);
							if((nib3 & 0x10) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_32);
							if((nib3 & 0x20) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_16);
							if((nib3 & 0x40) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_8);
							if((nib3 & 0x80) != 0)
								slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_4);
							if(nib3 == 0)
								if(nib1 == 255)
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_1);
								}
								else
								if(nib1 == 128)
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_2);
								}
								else
								if(nib1 == 192)
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_4096);
								}
								else
								if((nib1 & 0xc0) == 192)
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_2048);
								} else
								{
									slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_1024);
								}
							if((int)(lVal & 65535L) == 0)
							{
								int flags = slots.get(w).getFlags(z);
								if(flags != 2 && flags != 1)
									slots.get(w).setMarked(z, true);
							}
						} else
						{
							slots.get(w).addFlag(z, TapeSlot.FLAG_BIT_2);
						}
						slots.get(w).setValue(z, nib1);
						nib0 = nib0 << 1 & 65535;
					}

				}

			}
			catch(Exception e) { }
	}

	
	/**
	 * Valid indexes run from 0 to one less than the number of slots built; with no layout parsed,
	 * any index throws IndexOutOfBoundsException.
	 */
	public TapeSlot getSlot(int slot)
	{
		return slots.get(slot);
	}

	/**
	 * After parseEvent this is never null or empty.
	 */
	public String getVolser()
	{
		return volser;
	}

	public int getEntryCount()
	{
		return entryCount;
	}

	/**
	 * Derived from the ID header even when no layout matched, so it can differ from the number of
	 * slots actually built.
	 */
	public int getSlotCount()
	{
		return slotCount;
	}

	/**
	 * Returns the field itself, not a copy; null before any layout parser runs.
	 */
	public int[] getWOrder()
	{
		return wOrder;
	}



}
