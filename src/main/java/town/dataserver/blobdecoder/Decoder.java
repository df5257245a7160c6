/*
 * Shared base of the format decoders: a subclass turns a whole document into a list of Event
 * objects in buildEventListFromFile, and these helpers cover the steps they share. addBlobEntry
 * wraps a raw entry in a 12-byte header and matches it against the descriptor's elements for its
 * blob id, version and the blob's ACL keys. It then decodes the entry and puts it at the front of
 * the list. The VPD helpers walk named, length-prefixed entries and format their values through
 * formatMap. Progress and failures go into summaries, which buildSummaryEvent turns into one event
 * with an overall result.
 */
package town.dataserver.blobdecoder;

import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import town.dataserver.blobdecoder.descriptor.Descriptor;
import town.dataserver.blobdecoder.descriptor.DescriptorElement;
import town.dataserver.tools.AclKeyChecker;
import town.dataserver.tools.DataFormat;

public abstract class Decoder {

	/**
	 * Maps a VPD entry name to a format string for getVPDEntryValue; null after resetFormatMap.
	 */
	protected Map formatMap;
	/**
	 * Name read last by getVPDEntryName; getVPDEntryValue uses it as the format key, so the two
	 * must be called in that order.
	 */
	protected String vpdEntryName;
	protected Blob blob;
	/**
	 * DumpEntry records added by addSummary, in order of arrival.
	 */
	protected Vector summaries;
	public Descriptor descriptor;
	private int[] tagList;

	private BreakConditionList breakConditions;

	// length, blob id and blob version, 4 bytes each
	public static final int BLOB_ENTRY_HEADER_SIZE = 12;


	/**
	 * Needs blob.descriptor to be set, because the break conditions are built from it at once.
	 */
	Decoder(Blob blob){
		this.blob = blob;
		descriptor = this.blob.descriptor;
		breakConditions = new BreakConditionList(descriptor.getBreakConditionList());
		resetFormatMap();
		summaries = new Vector();
	}

	abstract LinkedList buildEventListFromFile(byte[] doc);

	void resetFormatMap() {
		formatMap = null;
	}

	Vector getSummaries() {
		return summaries;
	}

	public void addBlobEntry(LinkedList eventList, byte[] doc,
							  int descStart, int descLength, int blobId,
							  int blobVersion){
		int index      = 0;
		// Entry layout is total length, blob id, blob version, then descLength bytes from doc at
		// descStart. Copying stops at the end of doc and leaves the rest zero. Example: descLength
		// 20 gives a 32-byte entry whose first field is 32.
		byte[] entry = new byte[BLOB_ENTRY_HEADER_SIZE + descLength];
		DataFormat.setUnsignedLONG(BLOB_ENTRY_HEADER_SIZE + descLength, entry, index);
		index += 4;
		DataFormat.setUnsignedLONG(blobId, entry, index);
		index += 4;
		DataFormat.setUnsignedLONG(blobVersion, entry, index);
		for(int i = 0; (i < descLength)
			&& ( (descStart + i) < doc.length  ) ; i++)
		{
		    entry[BLOB_ENTRY_HEADER_SIZE + i] = doc[ descStart + i ];
		}
		LinkedList descList = findAllDescriptors(blobId, blobVersion);
		DescriptorElement element = null;
		Event event = null;
		// Placeholder unknown events are made only when ACL key 111 is in the blob's list and the
		// entry was not added as a decoded event.
		boolean addUnknown = true;
		if (AclKeyChecker.contains(111, blob.ACLKeyList)) {
			addUnknown = false;
		}
		if (!descList.isEmpty()) {
			try {
				event = new Event(this, blob.storeRawValues);
				event.storeEvent(entry, BLOB_ENTRY_HEADER_SIZE);
				if (descList.size()>0) {
					element = new ElementResolver(eventList, descriptor.getModelDescriptorList(),
												  descList, blob.ACLKeyList).resolveElement(event);
				}
				// The tree index is the list size before insertion, so it counts the entries
				// already added.
				event.setEventTreeIndex(eventList.size());
			} catch (Exception e) {
				// After this failure event or element stays null, so the entry falls through to
				// the unknown-event handling.
				addSummary(DumpEntry.LABEL_DECODING_BINARY, DumpEntry.STATUS_FAILED, "Entry " + Integer.toHexString(blobId) + " incomplete");
			}
			if ((event != null) && (element != null)) {
				event.setDescElement(element);
				decodeEvent(event);
                // For ids whose upper 16 bits are 0xD000, the event is dropped after decoding when
                // the four document bytes at offset 32 are all ones.
                if ((blobId & 0xffff0000L)==0xD0000000L) {
                	if (doc.length>36 && DataFormat.getValueAsIntMoto(doc, 32)==0xFFFFFFFF) {
                		addSummary(DumpEntry.LABEL_SKIP_EMPTY, DumpEntry.STATUS_PASSED, " "+event.getEventName());
                		return;
                	}
                }
				// addFirst leaves the list in reverse order of the calls.
				eventList.addFirst(event);
				addSummary(DumpEntry.LABEL_ADDING_EVENTLIST, DumpEntry.STATUS_PASSED, event.getEventName());
				addUnknown = true;
			}
		}
		if (addUnknown==false) {
			Event e = new Event(this, blob.storeRawValues);
			e.setEventName(">>> unknown event <<< ID : " + Integer.toHexString(blobId) +
						   " ver. : " + Integer.toHexString(blobVersion) + "  size : " + entry.length + " (x" + Integer.toHexString(entry.length - BLOB_ENTRY_HEADER_SIZE) + ")");
			e.setEventTreeIndex(eventList.size());
			eventList.addFirst(e);
		}
	}

	/**
	 * Linear scan that keeps every match in descriptor order; an element whose ACL key is not in
	 * the blob's list is left out even when id and version match.
	 */
	public LinkedList findAllDescriptors(int id, int version)
	{
		LinkedList aDescList = new LinkedList();
		DescriptorElement element;
		for(int i = 0; i < descriptor.getElementList().size(); i ++)
		{
			element = (DescriptorElement) descriptor.getElementList().get(i);
			int elementBlobId = element.getBlobId();
			int elementBlobVersion = element.getBlobVersion();
			int elementAclKey      = element.getACLKey();
			if((elementBlobId == id)
			&& (elementBlobVersion == version)
				&& true == (AclKeyChecker.contains(elementAclKey, blob.ACLKeyList))) {
				aDescList.add(element);
			}
		}
		return aDescList;
	}

	public void decodeEvent(Event e)
	{
			e.decodeEvent(tagList, breakConditions, descriptor.getMatchList(), descriptor.getFormatterMap(), blob.ACLKeyList);
	}

	/**
	 * Left-pads each trimmed "Time(nsec)" value with zeros to nine characters, e.g. "1234" becomes
	 * "000001234"; values of nine or more characters are left as stored.
	 */
	public static void adjustStringLength(LinkedList list)
	{
		if(list == null) {
			return;
		}
		String timeNanoStr;
		for(int i = 0; i < list.size(); i++) {
			Event event = (Event) list.get(i);
			EventElement timeNano = event.getEventElementByName("Time(nsec)");
			if(timeNano != null) {
				for(int ii = 0; ii < timeNano.getValuesListSize(); ii++) {
					timeNanoStr = timeNano.getValue(ii);
					timeNanoStr = timeNanoStr.trim();
					if(timeNanoStr.length() < 9) {
						while(timeNanoStr.length() < 9) {
							timeNanoStr = "0" + timeNanoStr;
						}
						EventElementData data = (EventElementData) timeNano.getValuesList().get(ii);
						data.setValue(timeNanoStr);
					}
				}
			}
		}
	}

	/**
	 * Do sorting with some specified criteria
	 * @param list
	 *        The list of events to be sorted
	 */
	public static void sortEventList(LinkedList list) {
		Event event;
		LinkedList criteria1 = new LinkedList();
		criteria1.add("PO(count)");
		criteria1.add("Time(sec)");
		criteria1.add("Time(nsec)");
		LinkedList criteria2 = new LinkedList();
		criteria2.add("Time(sec)");
		criteria2.add("Time(nsec)");
		LinkedList criteria3 = new LinkedList();
		criteria3.add("Time(sec)");
		LinkedList criteria4 = new LinkedList();
		criteria4.add("PO(count)");
		LinkedList criteria5 = new LinkedList();
		criteria5.add("Time");
		LinkedList criteria6 = new LinkedList();
		criteria6.add("Thread Count");
		LinkedList criteria7 = new LinkedList();
		criteria7.add("Time Stamp");
		if(list == null) {
			return;
		}
		// Each event is sorted by the first criteria set for which Event.sort reports true, from
		// PO count with seconds and nanoseconds down to single fields.
		for(int i = 0; i < list.size(); i++) {
			event = (Event) list.get(i); /* Get each event */
			if(event.sort(criteria1)) {
				continue;
			}
			if(event.sort(criteria2)) {
				continue;
			}
			if(event.sort(criteria3)) {
				continue;
			}
			if(event.sort(criteria4)) {
				continue;
			}
			if(event.sort(criteria5)) {
				continue;
			}
			if(event.sort(criteria6)) {
				continue;
			}
			if(event.sort(criteria7)) {
				continue;
			}
		}
	}

	/**
	 * Reads the name length at docStart+4 and the name at docStart+8, appends the name and keeps
	 * it in vpdEntryName. It returns the bytes consumed, the length plus 8. On an exception the
	 * trace is printed and the length read so far still sets the return.
	 */
	public int getVPDEntryName(byte[] doc, int docStart, StringBuffer buf) {
        int entryLength = 0;
        try {
        	entryLength = DataFormat.getValueAsIntMoto(doc, docStart+4);
            String name = DataFormat.getFixedString( doc, docStart+8, entryLength );
            buf.append(name);
            vpdEntryName = buf.toString();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return entryLength + 8;
	}

	/**
	 * Walks entries from offset 40. Each has a 16-byte name header with the name length at +12,
	 * the name, then a value header with entry length at +4, element length at +12 and element
	 * count at +16. The next entry starts entryLength+12 bytes after that value header. The first
	 * entry whose trimmed name contains entryName returns count × length bytes, and any length
	 * reaching past the buffer returns null.
	 */
	byte[] extractEntryBytes( byte[] doc, String entryName ) {
		int index = 40; // start after headers
		while (index < doc.length) {
			if (index + 16 > doc.length) {
				return null;
			}
			int entryNameLength = DataFormat.getValueAsIntMoto(doc, index+12);
			if (entryNameLength < 0 || entryNameLength > doc.length - index - 16) {
				return null;
			}
			String name = new String( doc, index+16, entryNameLength ).trim();
			index += 16 + entryNameLength;
			if (index + 20 > doc.length) {
				return null;
			}
			int entryLength = DataFormat.getValueAsIntMoto(doc, index+4);
			int elementCount = DataFormat.getValueAsIntMoto(doc, index+16);
			int elementLength = DataFormat.getValueAsIntMoto(doc, index+12);
			if (entryLength < 0 || entryLength > doc.length - index - 12) {
				return null;
			}
			index += 12 + entryLength;
			if (name.indexOf(entryName) != -1) {
				// Data begins 20 bytes after the value header. Example: value header at 64 with
				// entryLength 28 puts the next entry at 104 and the data at 84; count 2 with
				// length 4 copies bytes 84 to 91.
				int dataStart = index - entryLength + 8;
				// Multiplied as long so a large count times length cannot wrap before the bounds
				// check.
				long dataLength = (long) elementCount * elementLength;
				if (elementCount < 0 || elementLength < 0 || dataLength > (long) doc.length - dataStart) {
					return null;
				}
				byte[] byteData = new byte[(int) dataLength];
				System.arraycopy(doc, dataStart, byteData, 0, (int) dataLength);
				return byteData;
			}
		}
		return null;
	}

	/**
	 * Uses the name stored by the preceding getVPDEntryName to pick a format; without one, only
	 * element lengths under 200 are appended, as binary. Returns entryLength plus 20. With
	 * formatMap still null, the exception is caught and printed and nothing is appended.
	 */
	public int getVPDEntryValue(byte[] doc, int entryStart, StringBuffer buf) {
		int entryLength = 0;
		try {
	        entryLength = DataFormat.getValueAsIntMoto(doc, entryStart+4);
	        int entryElementLength = DataFormat.getValueAsIntMoto(doc, entryStart+16);
	        int entryElementCount = DataFormat.getValueAsIntMoto(doc, entryStart+12);
			if (formatMap.containsKey(vpdEntryName)) {
				String format =  (String) ( formatMap.get(vpdEntryName) );
				appendFormattedValue( format, doc, entryStart + 20, entryElementLength*entryElementCount, buf );
			} else {
				if (entryElementLength < 200) {
					buf.append(DataFormat.getBINARY( doc, entryStart+20, entryElementLength ));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return entryLength + 20;
	}

	private void appendFormattedValue( String format, byte[] doc, int entryStart, int length, StringBuffer buf ) {
        int mask = 0;
        long timeSince1970 = 0;
		// The first keyword found wins, so a format containing both "Time" and "String" is shown
		// as a time; only "Time" uses the DumpDecoder base time, and "POH" uses zero.
		if (format.indexOf( "Time" )!=-1) {
			if (this instanceof DumpDecoder) {
				timeSince1970 = ((DumpDecoder)this).timeSince1970;
		    }
			buf.append(DataFormat.getValueAsLtoTime( doc, entryStart, timeSince1970 ));
        } else if (format.indexOf( "POH" )!=-1){
			buf.append(DataFormat.getValueAsLtoTime( doc, entryStart, 0 ));
        } else if (format.indexOf( "String" )!=-1){
			buf.append(DataFormat.getFixedString( doc, entryStart, length ));
        } else if (format.indexOf( "UINT" )!=-1) {
			buf.append(DataFormat.getMOTOVARINT(doc, entryStart, length ));
        } else if (format.indexOf( "VPD_Decode_LIBRARY_FEATURE_Map" )!=-1) {
        	StringBuffer builtBuffer = new StringBuffer();
			builtBuffer.append(DataFormat.getBINARY( doc, entryStart, length ));
			// The flags come from the five high bits of the first data byte, each after a '§'
			// separator; e.g. 0xC0 gives lun1_enable and multi_path_capable yes and the rest no.
			mask = DataFormat.getByteValueAsInt(doc[entryStart]);
			builtBuffer.append("§lun1_enable: ");
			if ((mask & 0x80) != 0x00) {
				builtBuffer.append("yes");
			} else {
				builtBuffer.append("no");
			}
			builtBuffer.append("§multi_path_capable: ");
			if ((mask & 0x40) != 0x00) {
				builtBuffer.append("yes");
			} else {
				builtBuffer.append("no");
			}
			builtBuffer.append("§as400_capable: ");
			if ((mask & 0x20) != 0x00) {
				builtBuffer.append("yes");
			} else {
				builtBuffer.append("no");
			}
			builtBuffer.append("§no_automation: ");
			if ((mask & 0x10) != 0x00) {
				builtBuffer.append("yes");
			} else {
				builtBuffer.append("no");
			}
			builtBuffer.append("§disable_auto_online: ");
			if ((mask & 0x08) != 0x00) {
				builtBuffer.append("yes");
			} else {
				builtBuffer.append("no");
			}
			buf.append(builtBuffer.toString());
        } else if (format.indexOf( "VPD_Decode_HEX_DUMP" )!=-1) {
        	buf.append(DataFormat.getHexDump( doc, entryStart, length ));
		} else if(length < 200) {
			buf.append(DataFormat.getBINARY( doc, entryStart, length ));
		}
	}

	/**
	 * Build a test result summary
	 * @param aName name of the processed item
	 * @param aType status
	 * @param aInfo description
	 */
	protected void addSummary(String aName, String aType, String aInfo) {
		// write into summary only if there are useful information
		if (aInfo != null && aName != null && aType != null) {
			summaries.add(new DumpEntry(aName, aType, aInfo));
			// Console echo happens only for dump decoders, and only while the static DEBUG flag is
			// on.
			if (this instanceof DumpDecoder && DumpDecoder.DEBUG) {
				System.out.println(String.format("Processing: %-25s Status: %-10s Info: %-30s", aName, aType, aInfo));
			}
		}
	}

	/**
	* Build a test result summary
	*/
	protected void buildSummaryEvent(LinkedList eventList) {
		EventElement name, type, info, result;
		// The overall result ranks failed above warning above passed. Once failed is set it stays,
		// a warning replaces only passed or nothing, and passed is taken only while nothing is
		// set. With no summaries the result is an empty string.
		String dumpParsingResult = "";
		Event summaryEvent = new Event(this);
		name = new EventElement("Event Type");
		type = new EventElement("Parsing Result");
		info = new EventElement("Description");
		summaryEvent.setEventName("ITDT Parsing Summary");
		result = new EventElement("Dump Parsing Result");
		summaryEvent.setRepeatOffset(1);
		for (int i=0; i<summaries.size(); i++) {
			name.addToList(((DumpEntry)summaries.get(i)).name);
			type.addToList(((DumpEntry)summaries.get(i)).kind);
			info.addToList(((DumpEntry)summaries.get(i)).info);
			if (((DumpEntry)summaries.get(i)).kind.contentEquals(DumpEntry.STATUS_FAILED)) {
				dumpParsingResult = DumpEntry.STATUS_FAILED;
			}
			if (((DumpEntry)summaries.get(i)).kind.contentEquals(DumpEntry.STATUS_WARNING)
					&&  (!dumpParsingResult.contentEquals(DumpEntry.STATUS_WARNING)
						&& !dumpParsingResult.contentEquals(DumpEntry.STATUS_FAILED))) {
				dumpParsingResult = DumpEntry.STATUS_WARNING;
			}
			if (((DumpEntry)summaries.get(i)).kind.contentEquals(DumpEntry.STATUS_PASSED) && dumpParsingResult.isEmpty() ) {
				dumpParsingResult = DumpEntry.STATUS_PASSED;
			}
		}
		result.addToList(dumpParsingResult);
		summaryEvent.addEventElement(result);
		summaryEvent.addEventElement(name);
		summaryEvent.addEventElement(type);
		summaryEvent.addEventElement(info);
		// Added with addFirst, so when called after all entries the summary event heads the list.
		eventList.addFirst(summaryEvent);
	}

}
