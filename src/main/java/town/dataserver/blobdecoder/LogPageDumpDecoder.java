package town.dataserver.blobdecoder;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import town.dataserver.tools.DataFormat;

public class LogPageDumpDecoder extends BaseDumpDecoder {
	LogPageDumpDecoder(Blob pairId) {
		super(pairId);
		nameOffset = 0x004C;
	}

	LogPageDumpDecoder(Blob pairId, DumpDecoderSymbols symbols) {
		super(pairId);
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
				if (offset + length > buffer.length) {
					length = buffer.length - offset;
				}
				addBlobEntry(subList, buffer, offset, length, -1073544959, pageCode);
				if (pageCode == 0x10D) {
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
			int lastaxis = 0;
			HashSet pageLengthSet = new HashSet();

			if (buffer[dumpStart] != 0) return;

			int blockSize = DataFormat.getValueAsShortMoto(buffer, dumpStart + 2) + 4;
			addBlobEntry(subList, buffer, dumpStart, blockSize, -805043967, lastaxis);
			for (int i = 4; i < blockSize; ++i) {
				pageLengthSet.add(new Integer(buffer[dumpStart + i]));
			}
			int five = dumpStart + blockSize;

			// look for the ADI log page 0x11 within the next 10 bytes
			for (int i = 0; i < 10; i++) {
				if (buffer[five + i + 0] == 0 && buffer[five + i + 3] <= 5 && buffer[five + i + 3] > 0 && buffer[five + 5 + i] == 0x11) {
					five += i;
					blockSize = buffer[five + 3] + 4;
					addBlobEntry(subList, buffer, five, blockSize, -805043967, 0x100);
					for (int j = 4; j < blockSize; ++j) {
						pageLengthSet.add(new Integer(buffer[five + j]));
					}
					five += blockSize;
					break;
				}
			}
			pageLengthSet.add(new Integer(0x3E));

			Vector pageLengthList = new Vector(pageLengthSet);
			Collections.sort(pageLengthList);

			int listIndex = 1;
			while (listIndex < pageLengthList.size()) {
				int expectedPage = ((Integer) pageLengthList.get(listIndex)).intValue();
				do {
					int listPageLength = DataFormat.getValueAsShortMoto(buffer, five + 2);
					if ((buffer[five] & 0x3F) == expectedPage && !((expectedPage == 0x12 || expectedPage == 2) && listPageLength > 255)) {
						listIndex++;
						break;
					}
					if ((lastaxis == 0x2E || lastaxis == 0x37 || lastaxis == 6 || lastaxis == 0x17 || lastaxis == 0x33 || lastaxis == 0x34) &&
							(listPageLength < 512 || lastaxis == 0x37) && (buffer[five] & 0x3f) == lastaxis) {
						break;
					}
					five++;
				} while (five < buffer.length);
				lastaxis = (buffer[five] & 0x3f);
				int next = DataFormat.getValueAsShortMoto(buffer, five + 2);
				if (lastaxis == 0x3C && next > 255) {
					next &= 0x00FF;
				}
				next += 4;
				if (five + next < buffer.length) {
					buffer[five] &= 0x3F; // clear Reserved bits
					byte secondByte = (byte) (buffer[five + 1] & 0x00FF);
					if (lastaxis != 0x17 || secondByte != (byte) 0xFF) {
						addBlobEntry(subList, buffer, five, next, -805043967, lastaxis);
					}
				}
				five += next;
				if (lastaxis == ((Integer) pageLengthList.lastElement()).intValue() || five >= buffer.length || (lastaxis & 0x3F) >= 0x3F || listIndex >= pageLengthList.size()) {
					return;
				}
			}
		} catch (Exception e) {}
	}
}
