/*
 * Splits a dump with a fixed layout into blob entries. addDumpPageEntries cuts seven sub-pages at
 * constant offsets. buildSubListFromLogSense starts at byte 40 and uses the page codes listed in
 * the first log page to find each page header that follows. The page getters read a table at dump
 * start plus 0x40 with 8 bytes per page, and the header and first-entry hooks do nothing here.
 */
package town.dataserver.blobdecoder;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import town.dataserver.tools.DataFormat;

/**
 * Decoder for dumps whose sections lie at fixed offsets.
 */
public class FixedLayoutDumpDecoder extends BaseDumpDecoder {

	FixedLayoutDumpDecoder(Blob b, Vector summaries) {
		super(b);
		nameOffset = 0x182C;
		this.summaries = summaries;
	}

	FixedLayoutDumpDecoder(Blob b) {
		super(b);
		nameOffset = 0x182C;
	}

	protected void parseHeader(byte buffer[]) {
		// not used for this type
		return;
	}

	@Override
	void addFirstMatchingEntry(LinkedList subList, byte[] buffer, int dumpStart) {
		// not used for this type
		return;
	}

	@Override
	protected int getEntrySize(byte[] buffer, int offset) {
		return 0x1C;
	}

	@Override
	protected int getEntryIdAtIndex(byte[] buffer, int offset) {
		return 0;
	}

	@Override
	protected int getPageOffset(byte[] buffer, int offset) {
		int dumpStart = getDumpStartOffset(buffer);
		// Table slot i holds two 4-byte values, the page start relative to the dump start and then
		// its length; for i = 2 the start is read at dumpStart + 0x50 and rebased by adding
		// dumpStart.
		return dumpStart + DataFormat.getValueAsIntMoto(buffer, dumpStart + 0x40 + (offset * 8));
	}

	@Override
	protected int getPageLength(byte[] buffer, int offset) {
		int dumpStart = getDumpStartOffset(buffer);
		// Page 2's length comes from dumpStart + 0x54 and, unlike the start, is not rebased; the
		// count below is read at absolute offset 0x3C.
		return DataFormat.getValueAsIntMoto(buffer, (dumpStart + 0x40 + (offset * 8)) + 4);
	}

	@Override
	protected int getPageCount(byte[] buffer) {
		return DataFormat.getValueAsIntMoto(buffer, 0x3C);
	}

	@Override
	public void addDumpPageEntries(LinkedList subList, byte[] buffer, int bufferOffset) {
		// Each call passes start, byte length, entry type and sub-page id 0 to 6, so id 4 spans
		// bufferOffset + 1954 up to + 2332; a throw skips all later calls.
		try {
			// the sub-pages lie at fixed offsets from the start of the dump
			addBlobEntry(subList, buffer, bufferOffset + 40, 64, -1073610495, 0);
			addBlobEntry(subList, buffer, bufferOffset + 104, 440, -1073610495, 1);
			addBlobEntry(subList, buffer, bufferOffset + 552, 560, -1073610495, 2);
			addBlobEntry(subList, buffer, bufferOffset + 1576, 256, -1073610495, 3);
			addBlobEntry(subList, buffer, bufferOffset + 1954, 378, -1073610495, 4);
			addBlobEntry(subList, buffer, bufferOffset + 3112, 1024, -1073610495, 5);
			addBlobEntry(subList, buffer, bufferOffset + 4392, 256, -1073610495, 6);
		} catch (Exception e) {}
	}

	/**
	 * Adds parsed entries to the blob chunks.
	 **/
	@Override
	public void buildSubListFromLogSense(LinkedList subList, byte[] buffer) {
		try {
			int offset = 40;
			byte pageCode = 0;
			HashSet pageCodeSet = new HashSet();

			// Page 0x00, the supported-page list, must open the area; its length is the 2-byte
			// field at +2 plus the 4-byte header, and its bytes from 4 on become the expected
			// codes.
			if (buffer[offset] != 0) {
				return;
			}

			int blockSize = DataFormat.getValueAsShortMoto(buffer, offset + 2) + 4;
			addBlobEntry(subList, buffer, offset, blockSize, -805043967, pageCode);
			for (int i = 4; i < blockSize; ++i) {
				pageCodeSet.add(new Integer(buffer[offset + i]));
			}
			int first = offset + blockSize;

			// look for the ADI log page 0x11 within the next 10 bytes
			for (int i = 0; i < 10; i++) {
				// An ADI list header is a zero byte, a one-byte length of 1 to 5 three bytes on,
				// and code 0x11 at +5; its codes join the set and it is stored with id 256.
				if (buffer[first + i] == 0 && buffer[first + i + 3] <= 5 && buffer[first + i + 3] > 0 && buffer[first + 5 + i] == 0x11) {
					first += i;
					blockSize = buffer[first + 3] + 4;
					addBlobEntry(subList, buffer, first, blockSize, -805043967, 256);
					for (int j = 4; j < blockSize; ++j) {
						pageCodeSet.add(new Integer(buffer[first + j]));
					}
					first += blockSize;
					break;
				}
			}
			Vector pageCodeList = new Vector(pageCodeSet);
			Collections.sort(pageCodeList);

			// skip log page 0x00 at the start of the list
			int listIndex = 1;
			// Index 0, the lowest code, is skipped. The scan steps byte by byte to a header equal
			// to the expected code, or stops on a repeat of page 0x2E or 0x37 just read.
			while (listIndex < pageCodeList.size()) {
				int expectedPage = ((Integer) pageCodeList.get(listIndex)).intValue();
				do {
					if (buffer[first] == expectedPage) {
						listIndex++;
						break;
					}
					if ((pageCode == 0x2E || pageCode == 0x37) && buffer[first] == pageCode) {
						break;
					}
					first++;
				} while (first < buffer.length);
				pageCode = buffer[first];
				// For page 0x3C a length over 255 keeps its low byte (0x0120 gives 0x20, 36 bytes
				// with header); for 0x11 a length over 30 becomes 28. A page is stored only if it
				// ends before the buffer end.
				int sublistSize = DataFormat.getValueAsShortMoto(buffer, first + 2);
				if (pageCode == 0x3C && sublistSize > 255) {
					sublistSize &= 0xFF;
				}
				if (pageCode == 0x11 && sublistSize > 30) {
					sublistSize = 28;
				}
				sublistSize += 4;
				if (first + sublistSize < buffer.length) {
					addBlobEntry(subList, buffer, first, sublistSize, -805043967, pageCode);
				}
				first += sublistSize;
				// Ends at the highest listed code, at the buffer end, on a code of 0x3E or more,
				// or once every expected page is matched; an index past the buffer throws into the
				// empty catch.
				if (pageCode == ((Integer) pageCodeList.lastElement()).intValue() || first >= buffer.length || (pageCode & 0x3F) >= 0x3E
						|| listIndex >= pageCodeList.size()) {
					return;
				}
			}
		} catch (Exception e) {}
	}
}
