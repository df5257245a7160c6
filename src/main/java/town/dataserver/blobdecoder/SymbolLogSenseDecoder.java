package town.dataserver.blobdecoder;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Pattern;

import town.dataserver.tools.DataFormat;

/**
 * Decodes log sense data using the page list and page sizes from the symbols.
 */
public class SymbolLogSenseDecoder extends BaseDumpDecoder {
	SymbolLogSenseDecoder(Blob pairId) {
		super(pairId);
		nameOffset = 0x004C;
	}

	SymbolLogSenseDecoder(Blob pairId, DumpDecoderSymbols symbols, Vector summaries) {
		super(pairId);
		nameOffset = 0x004C;
		this.symbols = symbols;
		this.summaries = summaries;
	}

	/**
	 * Parses Dump Init Time from buffer.
	 *
	 * @param buffer Buffer.
	 */
	@Override
	void parseDumpInitTime(byte[] buffer) {
		timeSince1970 = DataFormat.getMOTOVARLONG(buffer, 0xFC, 4);

		// Same bound, in int arithmetic: for 2025, 60 * 31,536,000 = 1,892,160,000 seconds.
		if (timeSince1970 > (Calendar.getInstance().get(Calendar.YEAR) - 1965) * 365 * 24 * 60 * 60) {
			timeSince1970 = 0;
			addSummary(DumpEntry.LABEL_CHECKING_STRUCTURE, DumpEntry.STATUS_WARNING, "Dump Init Time not valid");
		}
		super.parseDumpInitTime(buffer);
	}

	/**
	 * Adds the first entry with page code 0x201 to the blob chunks.
	 *
	 * @param subList Linked List of the blob Chunks.
	 * @param buffer  Buffer.
	 * @param offset  where the main dump starts in BLOB
	 */
	@Override
	void addFirstMatchingEntry(LinkedList subList, byte[] buffer, int offset) {
		try {
			// Records start 0x28 after the dump start. Only the first 0x201 record is added.
			offset += 0x28;
			int length, pageCode, len;
			for (; ; ) {
				length = DataFormat.getValueAsShortMoto(buffer, offset);
				pageCode = DataFormat.getValueAsShortMoto(buffer, offset + 4);
				len = DataFormat.getValueAsShortMoto(buffer, offset + 12);
				if (pageCode == 0x201) {
					addBlobEntry(subList, buffer, offset, length, -1073544703, pageCode);
					break;
				} else offset += len;
				if (offset < buffer.length && length != 0 && len != 0) continue;
				break;
			}
		} catch (Exception e) {}
	}

	/**
	 * Adds parsed entries to the blob chunks.
	 *
	 * @param subList         Linked List of the blob Chunks.
	 * @param buffer          Buffer.
	 * @param bufferMainStart where the main dump starts in BLOB
	 */
	@Override
	public void addDumpPageEntries(LinkedList subList, byte[] buffer, int bufferMainStart) {
		try {
			int offset = bufferMainStart + 0x28;
			int length, pageCode, len;
			for (; ; ) {
				length = DataFormat.getValueAsShortMoto(buffer, offset);
				pageCode = DataFormat.getValueAsShortMoto(buffer, offset + 4);
				len = DataFormat.getValueAsShortMoto(buffer, offset + 12);
				if (offset + length > buffer.length) {
					length = buffer.length - offset;
				}
				addBlobEntry(subList, buffer, offset, length, -1073544959, pageCode);
				if (pageCode == 0x010D) {
					addBlobEntry(subList, buffer, offset, length, -1073610495, 4);
					// Section 7 starts 552 bytes into the 0x10D record and is given the full
					// record length.
					addBlobEntry(subList, buffer, offset + 552, length, -1073610495, 7);
				}
				offset += len;
				if (offset < buffer.length && length != 0 && len != 0) continue;
				break;
			}
		} catch (Exception e) {}
	}

	/**
	 * Adds the log pages listed in the symbols to the blob chunks.
	 *
	 * @param subList Linked List of the blob Chunks.
	 * @param buffer  Buffer.
	 */
	@Override
	void buildSubListFromLogSense(LinkedList subList, byte[] buffer) {
		// list[0] is skipped. Each remaining item holds whitespace-separated tokens, and the
		// second is the page size including the 4-byte header.
		try {
			if (symbols == null) symbols = getSymbols();
			// get list of Log Pages
			String[] list = symbols.getValuesForKey("KEY1=_kSTALOG");
			if (list != null && list.length > 0) {
				int offset = 40;
				int length; // Log Page Length;
				int pageCode; // Log Page Code;
				int supported_page; // Log Sub Page Code

				if (buffer[offset] != 0) return;

				for (int i = 1; i < list.length && offset < buffer.length; i++) {
					String listItem = list[i];
					if (listItem == null) break;

					String[] split = Pattern.compile("[\\s]+").split(listItem); // delimiter: 1 or more than one space
					// A missing or non-numeric size throws, and the catch ends the whole parse.
					Integer lpLength = Integer.valueOf(split[1]);

					// Items starting with "-1" and ending with "-T" add nothing, but the offset
					// still advances by their size.
					if (!listItem.endsWith("-T") || !listItem.startsWith("-1")) {
						pageCode = buffer[offset] & 0x3f;
						supported_page = buffer[offset + 1] & 0x3f;

						// Scans forward byte by byte until the 2-byte length plus 4 equals the
						// listed size.
						if ((listItem.indexOf("LOG_SUPPORTED_LOG_PAGES") == -1) && (pageCode == 0)) {
							do {
								offset++;
								length = DataFormat.getValueAsShortMoto(buffer, offset + 2);
								if (length + 4 == lpLength.intValue()) break;
							} while (offset + 2 < buffer.length);
						}

						length = DataFormat.getValueAsShortMoto(buffer, offset + 2);
						// When the reported length exceeds the listed size, the listed size minus
						// 4 is used. If that would be 4 or less, parsing stops.
						if (length > lpLength.intValue()) {
							String errorStr = "Log Sense part of Dump corrupted" +
											  " of page:" + Integer.toHexString(pageCode) +
											  " - reportedSize:" + length +
											  " Actual length:" + lpLength;
							if (lpLength.intValue() > 4) {
								length = lpLength.intValue() - 4;
								errorStr += " data recovered with actual length";
								addSummary(DumpEntry.LABEL_ADDING_EVENTLIST, DumpEntry.STATUS_WARNING, errorStr);
								System.err.println(errorStr);
							} else {
								errorStr += " parsing ended";
								addSummary(DumpEntry.LABEL_ADDING_EVENTLIST, DumpEntry.STATUS_FAILED, errorStr);
								System.err.println(errorStr);
								break;
							}
						}
						// Changes the caller's buffer in place.
						buffer[offset] &= 0x3F; // clear Reserved bits

						// skip the volume statistics page
						if (listItem.indexOf("LOG_VOLUME_STATISTICS_FF") == -1) {
							if (listItem.indexOf("LOG_SUPPORTED_LOG_PAGES_ADI") != -1) {
								// ADI Log Supported Pages
								addBlobEntry(subList, buffer, offset, length + 4, -805043967, 256);
							} else if (pageCode != 18 && pageCode != 19 && (i <= 1 || pageCode != 0)) {
								if (pageCode == 62 && supported_page == 60) {
									// Page 62 with subpage 60 is recorded as 62 * 256 + 60 =
									// 15932.
									addBlobEntry(subList, buffer, offset, length + 4, -805043967, pageCode * 256 + supported_page);
								} else {
									addBlobEntry(subList, buffer, offset, length + 4, -805043967, pageCode);
								}
							}
						}
					}
					// Positions follow the listed sizes, not the lengths reported in the buffer.
					offset += lpLength.intValue();
				}
			}
		} catch (Exception e) {}
		// Cleared after every call, including ones passed to the constructor, so the next call
		// reloads them through getSymbols.
		symbols = null;
	}
}
