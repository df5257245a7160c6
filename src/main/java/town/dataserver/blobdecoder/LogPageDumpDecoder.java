/*
 * Turns a dump's chained page headers and its log sense area into blob entries. Each page header
 * holds its length at +0, its code at +4 and the distance to the next header at +12.
 * addFirstMatchingEntry stops at the first page 0x201, while addDumpPageEntries stores every page.
 * buildSubListFromLogSense reads the supported-page list at byte 40 and then finds each listed
 * page in ascending code order.
 */
package town.dataserver.blobdecoder;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import town.dataserver.tools.DataFormat;

public class LogPageDumpDecoder extends BaseDumpDecoder {
	LogPageDumpDecoder(Blob b) {
		super(b);
		nameOffset = 0x004C;
	}

	LogPageDumpDecoder(Blob b, DumpDecoderSymbols symbols) {
		super(b);
		nameOffset = 0x004C;
		this.symbols = symbols;
	}

	@Override
	void addFirstMatchingEntry(LinkedList subList, byte[] buffer, int dumpStart) {
		try {
			int offset = dumpStart + 0x28;
			int length, pageCode, pageLen;
			for (;;) {
				length = DataFormat.getValueAsShortMoto(buffer, offset); // page length
				pageCode = DataFormat.getValueAsShortMoto(buffer, offset + 4); // page code
				pageLen = DataFormat.getValueAsShortMoto(buffer, offset + 12); // distance to the next page
				if (pageCode != 0x201) {
					offset += pageLen;
				}else
				{
					addBlobEntry(subList, buffer, offset, length, -1073544703, pageCode);
					break;
				}
				// A zero length or zero stride would revisit the same header forever, so either
				// one ends the walk, as does leaving the buffer.
				if (offset < buffer.length && length != 0 && pageLen != 0) {
					continue;
				}
				break;
			}
		} catch (Exception e) {}
	}

	/** Adds parsed entries to the blob chunks. */
	@Override
	public void addDumpPageEntries(LinkedList subList, byte[] buffer, int dumpStart) {
		try {
			int offset = dumpStart + 0x28;
			int length, pageCode, pageLen;
			for (;;) {
				length = DataFormat.getValueAsShortMoto(buffer, offset); // page length
				pageCode = DataFormat.getValueAsShortMoto(buffer, offset + 4); // page code
				pageLen = DataFormat.getValueAsShortMoto(buffer, offset + 12); // distance to the next page
				// A page running past the buffer is cut to end exactly at buffer.length.
				if (offset + length > buffer.length) {
					length = buffer.length - offset;
				}
				addBlobEntry(subList, buffer, offset, length, -1073544959, pageCode);
				if (pageCode == 0x10D) {
					// Page 0x10D also yields sub-entry 4 starting 166 bytes in, so a 500-byte page
					// gives a 334-byte sub-entry.
					addBlobEntry(subList, buffer, offset + 164 + 2, length - 164 - 2, -1073610495, 4);
				}
				offset += pageLen;
				if (offset < buffer.length && length != 0 && pageLen != 0) continue;
				break;
			}
		} catch (Exception e) {}
	}

	@Override
	public void buildSubListFromLogSense(LinkedList subList, byte[] buffer) {
		try {
			int dumpStart = 0x28;
			int pageCode = 0;
			HashSet pageCodeSet = new HashSet();

			if (buffer[dumpStart] != 0) return;

			int blockSize = DataFormat.getValueAsShortMoto(buffer, dumpStart + 2) + 4;
			addBlobEntry(subList, buffer, dumpStart, blockSize, -805043967, pageCode);
			for (int i = 4; i < blockSize; ++i) {
				pageCodeSet.add(new Integer(buffer[dumpStart + i]));
			}
			int offset = dumpStart + blockSize;

			// look for the ADI log page 0x11 within the next 10 bytes
			for (int i = 0; i < 10; i++) {
				if (buffer[offset + i + 0] == 0 && buffer[offset + i + 3] <= 5 && buffer[offset + i + 3] > 0 && buffer[offset + 5 + i] == 0x11) {
					offset += i;
					blockSize = buffer[offset + 3] + 4;
					addBlobEntry(subList, buffer, offset, blockSize, -805043967, 0x100);
					for (int j = 4; j < blockSize; ++j) {
						pageCodeSet.add(new Integer(buffer[offset + j]));
					}
					offset += blockSize;
					break;
				}
			}
			// 0x3E is added whether or not the supported list names it, so a page 0x3E is always
			// searched for.
			pageCodeSet.add(new Integer(0x3E));

			Vector pageCodeList = new Vector(pageCodeSet);
			Collections.sort(pageCodeList);

			int listIndex = 1;
			while (listIndex < pageCodeList.size()) {
				int expectedPage = ((Integer) pageCodeList.get(listIndex)).intValue();
				// Headers match on their low six bits, but a 0x12 or 0x02 header with a length
				// over 255 is passed over. Right after page 0x2E, 0x37, 0x06, 0x17, 0x33 or 0x34,
				// a repeat of that code also stops the scan: for 0x37 at any length, for the
				// others only under 512.
				do {
					int listPageLength = DataFormat.getValueAsShortMoto(buffer, offset + 2);
					if ((buffer[offset] & 0x3F) == expectedPage && !((expectedPage == 0x12 || expectedPage == 2) && listPageLength > 255)) {
						listIndex++;
						break;
					}
					if ((pageCode == 0x2E || pageCode == 0x37 || pageCode == 6 || pageCode == 0x17 || pageCode == 0x33 || pageCode == 0x34) &&
							(listPageLength < 512 || pageCode == 0x37) && (buffer[offset] & 0x3f) == pageCode) {
						break;
					}
					offset++;
				} while (offset < buffer.length);
				pageCode = (buffer[offset] & 0x3f);
				int next = DataFormat.getValueAsShortMoto(buffer, offset + 2);
				// Page 0x3C keeps only the low length byte when the field exceeds 255.
				if (pageCode == 0x3C && next > 255) {
					next &= 0x00FF;
				}
				next += 4;
				if (offset + next < buffer.length) {
					// The top two bits are cleared in the caller's buffer itself; a page 0x17
					// whose second byte is 0xFF is not stored.
					buffer[offset] &= 0x3F; // clear Reserved bits
					byte secondByte = (byte) (buffer[offset + 1] & 0x00FF);
					if (pageCode != 0x17 || secondByte != (byte) 0xFF) {
						addBlobEntry(subList, buffer, offset, next, -805043967, pageCode);
					}
				}
				offset += next;
				// Since pageCode is already masked, the code test ends only on 0x3F; the walk also
				// ends at the highest listed code, at the buffer end, or once every expected page
				// is matched.
				if (pageCode == ((Integer) pageCodeList.lastElement()).intValue() || offset >= buffer.length || (pageCode & 0x3F) >= 0x3F || listIndex >= pageCodeList.size()) {
					return;
				}
			}
		} catch (Exception e) {}
	}
}
