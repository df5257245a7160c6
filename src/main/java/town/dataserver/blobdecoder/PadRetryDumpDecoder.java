/*
 * Splits a dump into blob entries for a layout whose page chain starts 0x6A bytes into the dump
 * and whose init time sits at 0xFC. Log sense data is decoded twice. One pass uses a
 * SymbolLogSenseDecoder driven by the symbol list. The other uses decodeWithPadBytes, which allows
 * up to 10 stray bytes before each page header and retries with 400 if it fails. The result with
 * more entries is kept, ties going to the symbol pass, and only that pass's messages are appended
 * to the original summaries vector.
 */
package town.dataserver.blobdecoder;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;

import town.dataserver.tools.DataFormat;

public class PadRetryDumpDecoder extends BaseDumpDecoder {
	/**
	 * Bytes the pad decoder may try as page header starts before giving up on the first pass;
	 * retryPadBytes is the limit for the retry.
	 */
	static final int defaultPadBytes = 10;
	static final int retryPadBytes = 400;

	PadRetryDumpDecoder(Blob b) {
		super(b);
		nameOffset = 0x0070;
	}

	PadRetryDumpDecoder(Blob b, DumpDecoderSymbols symbols, Vector summaries) {
		super(b);
		nameOffset = 0x0070;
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
		if (DumpDecoder.DEBUG)
			System.out.println("\nDump Time Init" + DataFormat.getValueAsTimeSince1970(buffer, 0xF6, 0L) + " " + getClass().getName());
		timeSince1970 = DataFormat.getMOTOVARLONG(buffer, 0xFC, 4);

		// Rejects times later than (current year − 1965) years of 365 days after 1970, about five
		// years past now; 365L keeps the product in long arithmetic.
		if (timeSince1970 > (Calendar.getInstance().get(Calendar.YEAR) - 1965) * 365L * 24 * 60 * 60) {
			timeSince1970 = 0;
			addSummary(DumpEntry.LABEL_CHECKING_STRUCTURE, DumpEntry.STATUS_WARNING, "Dump Init Time not valid");
		}
		super.parseDumpInitTime(buffer);
	}

	/**
	 * Adds the entries with page code 0x201 to the blob chunks.
	 *
	 * @param subList Linked List of the blob Chunks.
	 * @param buffer  Buffer.
	 * @param offset  where the main dump starts in BLOB
	 */
	@Override
	void addFirstMatchingEntry(LinkedList subList, byte[] buffer, int offset) {
		try {
			// Every page 0x201 in the chain is added, not only the first; the walk ends on leaving
			// the buffer or on a zero length or stride.
			offset += 0x006A;
			int length, pageCode, len;
			for (; ; ) {
				length = DataFormat.getValueAsShortMoto(buffer, offset);
				pageCode = DataFormat.getValueAsShortMoto(buffer, offset + 4);
				len = DataFormat.getValueAsShortMoto(buffer, offset + 12);
				if (pageCode == 0x201) addBlobEntry(subList, buffer, offset, length, -1073544703, pageCode);
				offset += len;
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
			int offset = bufferMainStart + 0x006A;

			int length, pageCode, len;
			for (; ; ) {
				length = DataFormat.getValueAsShortMoto(buffer, offset);
				pageCode = DataFormat.getValueAsShortMoto(buffer, offset + 4);
				len = DataFormat.getValueAsShortMoto(buffer, offset + 12);
				if (offset + length > buffer.length) {
					length = buffer.length - offset;
				}
				addBlobEntry(subList, buffer, offset, length, -1073544959, pageCode);
				// Page 0x10D also yields entry 4 at the page's own start and entry 7 542 bytes
				// further on, both given the page's full length.
				if (pageCode == 0x010D) {
					addBlobEntry(subList, buffer, offset, length, -1073610495, 4);
					addBlobEntry(subList, buffer, offset + 542, length, -1073610495, 7);
				}
				offset += len;
				if (offset < buffer.length && length != 0 && len != 0) continue;
				break;
			}
		} catch (Exception e) {}
	}

	@Override
	void buildSubListFromLogSense(LinkedList subList, byte[] buffer) {
		DumpDecoderSymbols symbolK3 = getSymbols();
		Vector summariesOrg = getSummaries();

		// do the decoding based on the LSL using the Symbol file
		summaries = new Vector();
		// summaries was just replaced with a fresh vector, so each pass's messages stay apart from
		// the caller's; the symbol decoder gets its own vector and a copy of subList.
		SymbolLogSenseDecoder symbolDecoder = new SymbolLogSenseDecoder(blob, symbolK3, new Vector());
		LinkedList subListSymbol = new LinkedList(subList);
		symbolDecoder.buildSubListFromLogSense(subListSymbol, buffer);

		// do the decoding based on the LSL with pad byte handling
		LinkedList subListPad = new LinkedList(subList);
		// On failure the pad pass reruns with 400 bytes on a new copy, and its messages replace
		// the first pass's. Its entries replace subListPad only if it succeeds, otherwise the
		// partial first-pass list stays.
		if (!decodeWithPadBytes(subListPad, buffer, defaultPadBytes)) {
			LinkedList subListRetry = new LinkedList(subList);
			summaries = new Vector();
			addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_WARNING, "  Log Sense decoding with Pad Bytes " + defaultPadBytes +
					"failed");
			// do a retry
			if (decodeWithPadBytes(subListRetry, buffer, retryPadBytes)) {
				System.err.println("buildSubListFromLogSenseLTO5 with retry with " + retryPadBytes + " Pad bytes");
				addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_PASSED, "  Log Sense decoding retry with " + retryPadBytes + " Pad Bytes passes");
				subListPad.clear();
				subListPad.addAll(subListRetry);
			} else {
				addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_FAILED, "  Log Sense decoding retry with " + retryPadBytes + " Pad Bytes failed");
			}
		}

		// compare decoders
		if (subListSymbol == null || subListSymbol.size() == 0) {
			subList.clear();
			subList.addAll(subListPad);
			summariesOrg.addAll(summaries);
		} else if (subListPad == null || subListPad.size() == 0) {
			subList.clear();
			subList.addAll(subListSymbol);
			summariesOrg.addAll(symbolDecoder.getSummaries());
			summariesOrg.add(new DumpEntry(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_WARNING, " Log Sense using alternate decoder " + subListSymbol.size() + " vs. 0"));
		} else {
			// Both copies began with the entries already in subList, so comparing sizes compares
			// what each pass added; on equal counts the symbol result wins and a warning names
			// both counts.
			if (subListSymbol.size() >= subListPad.size()) {
				subList.clear();
				subList.addAll(subListSymbol);
				summariesOrg.add(new DumpEntry(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_WARNING, " Log Sense using alternate decoder " + subListSymbol.size() + " vs. " + subListPad.size()));
				summariesOrg.addAll(symbolDecoder.getSummaries());
			} else {
				subList.clear();
				subList.addAll(subListPad);
				summariesOrg.addAll(summaries);
			}
		}
		// The original vector, now holding the chosen pass's messages, becomes summaries again.
		summaries = summariesOrg;
	}

	/**
	 * Returns true only when every page after index 0 of the sorted expected list was matched. A
	 * missing page, an early buffer end or a thrown exception leaves first short and yields false.
	 */
	boolean decodeWithPadBytes(LinkedList subList, byte[] buffer, int padBytes) {
		int first = 1; // position of the next expected page in pageCodeList
		Integer key;
		Vector pageCodeList = null;

		// Matching a page in this set does not advance first, so the same code can match the next
		// header too and repeated pages of that code are all stored.
		HashSet noPayLoadLength = new HashSet();
		noPayLoadLength.add(new Integer(0x06));
		noPayLoadLength.add(new Integer(0x17));
		noPayLoadLength.add(new Integer(0x2E));
		noPayLoadLength.add(new Integer(0x33));
		noPayLoadLength.add(new Integer(0x34));
		noPayLoadLength.add(new Integer(0x37));
		noPayLoadLength.add(new Integer(0x38));
		noPayLoadLength.add(new Integer(0x39));
		noPayLoadLength.add(new Integer(0x3B));
		noPayLoadLength.add(new Integer(0x3C));

		// Pages in this set may be stepped over when the header found belongs to a later expected
		// page.
		HashSet largePagesPayLoadLength = new HashSet();
		largePagesPayLoadLength.add(new Integer(0x14));
		largePagesPayLoadLength.add(new Integer(0x17));
		largePagesPayLoadLength.add(new Integer(0x2E));
		largePagesPayLoadLength.add(new Integer(0x37));
		largePagesPayLoadLength.add(new Integer(0x3A));

		try {
			int offset = 40;
			int pageCodeListPosition = 0;
			HashSet pageCodeSet = new HashSet();

			// Page 0x00, the supported-page list, must sit at byte 40. Its codes, plus those of an
			// ADI list found within 10 bytes after it, form the expected set.
			if (buffer[offset] != 0) return false;

			int lpLength = DataFormat.getValueAsShortMoto(buffer, offset + 2) + 4;
			addBlobEntry(subList, buffer, offset, lpLength, -805043967, pageCodeListPosition);
			for (int i = 4; i < lpLength; ++i) {
				pageCodeSet.add(new Integer(buffer[offset + i]));
			}
			int last = offset + lpLength;

			// look for the ADI log page within the next 10 bytes
			for (int i = 0; i < 10; ++i) {
				if (buffer[last + i + 0] == 0 && buffer[last + i + 3] <= 5 && buffer[last + i + 3] > 0 && buffer[last + 5 + i] == 0x11) { // ADI LOG-PAGE
					last += i;
					lpLength = buffer[last + 3] + 4; // 4= header size
					addBlobEntry(subList, buffer, last, lpLength, -805043967, 256);
					for (int j = 4; j < lpLength; ++j) {
						pageCodeSet.add(new Integer(buffer[last + j]));
					}
					last += lpLength;
					break;
				}
			}

			// 0x3A and 0x3E are always expected, whether listed or not.
			key = new Integer(0x3A);
			if (!pageCodeSet.contains(key)) {
				pageCodeSet.add(key);
			}
			key = new Integer(0x3E);
			pageCodeSet.add(key);

			/** get pages as defined in LSL */
			pageCodeList = new Vector(pageCodeSet);
			Collections.sort(pageCodeList);

			int length; // Log Page Length;
			for (; last < buffer.length && first < pageCodeList.size(); last += length) {
				int expectedLogPageCode = ((Integer) pageCodeList.get(first)).intValue();
				boolean noPayLoad = noPayLoadLength.contains(new Integer(expectedLogPageCode));
				boolean largePage = largePagesPayLoadLength.contains(new Integer(expectedLogPageCode));
				boolean endPageFound = false;

				// find entry within the next padBytes bytes
				for (int loopCounter = 0; loopCounter < padBytes && last < buffer.length; last++, loopCounter++) {
					// Each of up to padBytes positions is tried as a header whose low six bits
					// must be a nonzero listed code; a 0x3E header also satisfies an expected
					// 0x3C.
					pageCodeListPosition = buffer[last] & 0x3f;

					// check for occurrences of the page in the LogPageList from the current point
					if (pageCodeListPosition != 0 && pageCodeList.contains(new Integer(pageCodeListPosition))) {
						// found
						if (expectedLogPageCode == pageCodeListPosition || (expectedLogPageCode == 0x3C && pageCodeListPosition == 0x3E)) {
							endPageFound = true;
							if (!noPayLoad) {
								first++;
							}
							break;
						}
						// other possible next page
						if (largePage || noPayLoad) {
							// When the expected page is large or has no payload length, later
							// expected pages are tried in order while they are large pages.
							// Example: expecting 0x14 with 0x17 and 0x18 next, a found 0x18 passes
							// over 0x17, matches, and first moves past 0x18.
							for (int newPos = first + 1; newPos < pageCodeList.size() && !endPageFound; newPos++) {
								int foundItem = ((Integer) pageCodeList.get(newPos)).intValue();
								if (pageCodeListPosition == foundItem || (foundItem == 0x3C && pageCodeListPosition == 0x3E)) {
									endPageFound = true;
									// find next startable entry from here
									if (noPayLoadLength.contains(new Integer(foundItem))) {
										first = newPos;
									} else {
										first = newPos + 1;
									}
									break;
								}
								if (!largePagesPayLoadLength.contains(new Integer(foundItem))) {
									break;
								}
							}
						}
					}
					if (endPageFound) {
						break;
					}
				}
				// No header within padBytes ends the decode with a warning, and since first stays
				// below the list size the result is false.
				if (!endPageFound) {
					addSummary(DumpEntry.LABEL_ADDING_EVENTLIST, DumpEntry.STATUS_WARNING, "corrupted Log Sense Data missing data for Page: 0x" + Integer.toHexString(expectedLogPageCode));
					System.err.println("corrupted Log Sense Data missing data for Page: 0x" + Integer.toHexString(expectedLogPageCode));
					break;
				}
				// all relevant entries for the log page are read, use them
				buffer[last] &= 0x3F; // clear Reserved bits
				// The header byte had its top two bits cleared in the caller's buffer. The length
				// is the 2-byte field at +2 plus the 4-byte header, and the loop step moves last
				// past it.
				int subPageCode = buffer[last + 1] & 0x3F;
				length = DataFormat.getValueAsShortMoto(buffer, last + 2);
				length += 4;

				// A 0x3E page with sub-page 0x3C is stored with id 0x3E * 256 + 0x3C = 15932, and
				// only when it has data beyond its header.
				if (pageCodeListPosition == 0x3E && subPageCode == 0x3C) {
					if (length > 4) {
						addBlobEntry(subList, buffer, last, length, -805043967, pageCodeListPosition * 256 + subPageCode);
					}
				} else {
					addBlobEntry(subList, buffer, last, length, -805043967, pageCodeListPosition);
				}
			}
		} catch (Exception e) {}
		return pageCodeList != null && first == pageCodeList.size();
	}

	/**
	 * Builds the sub list from the mode sense data.
	 *
	 * @param subList Subchunk list.
	 * @param buffer  Buffer.
	 */
	@Override
	public void buildSubListFromModeSense(LinkedList subList, byte[] buffer) {
		buildSubListFromModeSenseByUsingDDS(subList, buffer);
	}

}
