/*
 * Loads one blob file, picks a decoder from text markers in its header, and keeps the list of
 * events that decoder builds so callers can look events up by name, tree index or blob id and
 * version. The constructors only record the file name, descriptor, ACL key list and raw-value
 * flag. open() must run before any lookup, because until then the event list is null. The chosen
 * decoder gets a reference back to this Blob and reads its descriptor, ACL keys and
 * storeRawValues. decodeEvent later forwards to that same decoder.
 */
package town.dataserver.blobdecoder;

import java.io.Serializable;
import java.util.LinkedList;

import town.dataserver.blobdecoder.descriptor.Descriptor;
import town.dataserver.tools.DataFormat;

public class Blob implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled by open() from the decoder's result; null until then, which the lookups treat as
	 * nothing found.
	 */
	private LinkedList events;
	Decoder decoder = null;
    public String blobFileName;
    public int[] ACLKeyList;
    public Descriptor descriptor;
    public boolean debug = false;

    /**
     * Set in open() from four bytes at offset 272, only when the document is longer than 276
     * bytes; otherwise it keeps its previous value.
     */
    public long frequency;

    private String requestIdent;

    public boolean storeRawValues = false;

	/**
	 * Set only by an open() call that produced a non-empty event list.
	 */
	private boolean loaded = false;

	public Blob(Descriptor descriptor, int[] aclKeyList, boolean storeRaw) {
		this.descriptor = descriptor;
		this.ACLKeyList = aclKeyList;
		this.storeRawValues = storeRaw;
	}

	public void finish() {
		try {
			finalize();
		} catch (Throwable tr) {
		}
	}

	public Blob(String fileName, Descriptor descriptor, int[] aclKeyList, boolean storeRaw) {
		if (blobFileName == null) {
			this.blobFileName = fileName;
			this.descriptor = descriptor;
			this.ACLKeyList = aclKeyList;
			this.storeRawValues = storeRaw;
		}
	}

    public void setRequestIdent(String reqIdent) {
    	requestIdent = reqIdent;
    }

    public String getRequestIdent() {
    	return requestIdent;
    }

    /**
     * Returns 0 when a decoder produced a non-empty event list, and 1 when the file could not be
     * read or no events came out.
     */
    public int open() {
		BlobFile blobFile = new BlobFile(blobFileName);
		byte[] doc = blobFile.loadFile();
		if (doc == null) {
			return 1;
		}
		String linkLevel = "";
		try {
			byte[] linkLevelBytes = BaseDumpDecoder.getLinkLevel(doc);
			linkLevel = new String(linkLevelBytes);
			String ecLevel = "";
			byte[] ecBytes = BaseDumpDecoder.getEcLevel(doc);
			if (ecBytes != null) {
				ecLevel = new String(ecBytes);
			}
			if (doc!=null && doc.length>276) {
				frequency = DataFormat.getMOTOVARLONG(doc, 272, 4);
			}
			// Tests run in order and the first that holds wins: link-level prefixes, then the
			// first one or two link-level bytes, and only when none of those match, substrings of
			// the EC level; CartridgeMemoryDecoder takes everything else.
			if (linkLevel.startsWith("NO DUMPFILE")){
				decoder = null;
			} else if (linkLevel.startsWith("D3I0")) {
				decoder = new J1ABlobDecoder(this);
			} else if (linkLevel.startsWith("D3I1")) {
				decoder = new E05BlobDecoder(this);
			} else if (linkLevel.startsWith("D3I2")) {
				decoder = new E06BlobDecoder(this);
			} else if (linkLevel.startsWith("D3I3")) {
				decoder = new VpdBlobDecoder(this);
			} else if (linkLevel.startsWith("D3I4")) {
				decoder = new FibreBlobDecoder(this);
			} else if ((linkLevelBytes[0] == 't' && linkLevelBytes[1] == 'j') ||
					   (linkLevelBytes[0] == 'm' && (linkLevelBytes[1] == 'h' || linkLevelBytes[1] == 'f' || linkLevelBytes[1] == 'c'))) {
				decoder = new DumpDecoder3580Gen7(this);
			} else if (linkLevelBytes[0] == 't'){
				decoder = new DumpDecoder3580Gen6(this);
			} else if (linkLevelBytes[0] == 'p'){
				decoder = new PadRetryDumpDecoder(this);
			} else if (linkLevelBytes[0] == 'd' || linkLevelBytes[0] == 'c' || linkLevelBytes[0] == 'p') {
				decoder = new SymbolLogSenseDecoder(this);
			} else if (linkLevelBytes[0] == 'r') {
				decoder = new LogPageDumpDecoder(this);
			} else if (linkLevelBytes[0] == 'e') {
				if (linkLevelBytes[1] == 'e' || linkLevelBytes[1] == 'm') {
					decoder = new LogPageDumpDecoder(this);
				} else {
					decoder = new FixedLayoutDumpDecoder(this);
				}
			} else if (ecLevel.contains("mc07")) {
				decoder = new DumpDecoder3580Gen7(this);
			} else if (ecLevel.contains("turmc") || ecLevel.contains("mc06")) {
				decoder = new DumpDecoder3580Gen6(this);
			} else if (ecLevel.contains("peamc")) {
				decoder = new PadRetryDumpDecoder(this);
			} else if (ecLevel.contains("diamc")) {
				decoder = new SymbolLogSenseDecoder(this);
			} else if (ecLevel.contains("rubmc")) {
				decoder = new LogPageDumpDecoder(this);
			} else if (ecLevel.contains("ememc")) {
				decoder = new FixedLayoutDumpDecoder(this);
			} else {
				decoder = new CartridgeMemoryDecoder(this);
			}
		} catch (Exception e) {
		}
		// Reached with a null decoder for a "NO DUMPFILE" link level, or when an exception was
		// thrown before any decoder was assigned, so VPD decoding is the fallback.
		if (decoder==null) {
			decoder = new VpdDecoder(this);
		}
		if (decoder!=null) {
			if (decoder instanceof DumpDecoder) {
				// DEBUG is static, so this setting applies to every DumpDecoder, not only to this
				// blob's.
				DumpDecoder.DEBUG = debug;
			}
			events = decoder.buildEventListFromFile(doc);
		}
		if (events==null || events.isEmpty()) {
			return 1;
		}
		loaded = true;
		return 0;
	}

	public Event getEventByEndOfName(String name) {
		return getEventByEndOfName(events, name);
	}

	/**
	 * Returns the first event in list order whose trimmed name ends with the trimmed argument,
	 * ignoring case; for example "Error Log" matches " log". A null list or no match gives null.
	 */
	public static Event getEventByEndOfName(LinkedList eventList, String name) {
		if (eventList==null) {
			return null;
		}
		for (int i=0; i<eventList.size(); i++) {
			Event e = (Event)eventList.get(i);
			if (e.getEventName().trim().toLowerCase().endsWith(name.trim().toLowerCase())) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The array has one slot per list entry, and slots for entries whose class is a subclass of
	 * Event stay null; a null list yields null.
	 */
	public String[] getEventNames(LinkedList eventList) {
		String[] sList = null;
		Event eventToSearch = null;
		if (eventList!=null) {
			sList = new String[eventList.size()];
			for (int i=0; i<eventList.size(); i++) {
				if (((Event)eventList.get(i)).getClass().equals(Event.class)) {
					eventToSearch = ((Event)eventList.get(i));
					sList[i] = eventToSearch.getEventName();
				}
			}
		}
		return sList;
	}

	private Event findEventByNameAndTreeIndex(String name, int treeIndex) {
		Event e;
		if (events==null) {
			return null;
		}
		for (int i=0; i<events.size(); i++) {
			e = (Event)events.get(i);
			if (e.getEventName().trim().equalsIgnoreCase(name.trim()) &&
				(e.getEventTreeIndex()==treeIndex)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * occurence is 1-based while tree indices are 0-based, so occurence 1 finds tree index 0;
	 * events without a descriptor element are skipped.
	 */
	public Event getEventByIdAndVersion(int blobId, int blobVersion, int occurence){
		Event e;
		if (events==null) {
			return null;
		}
		for (int i=0; i<events.size(); i++) {
			e = (Event)events.get(i);
			if (e.getDescElement()!=null && e.getBlobID()==blobId && e.getBlobVersion()==blobVersion && e.getEventTreeIndex()==occurence-1) {
				return e;
			}
		}
		return null;
	}

	public Event getEventByNameAndIndex(String eventFullPath, int indexInList, String listName, int indexOfListItem, String itemName) {
		// Only the list name "event" (any case) is handled, by exact name and tree index; the
		// other arguments are ignored.
		if (listName.equalsIgnoreCase("event")) {
			return(findEventByNameAndTreeIndex(eventFullPath, indexInList));
		}
		return null;
	}

	/**
	 * An event matches when its trimmed name equals the trimmed argument ignoring case, or starts
	 * with it with case kept, so "Error" picks up "Error Log" but "error" does not. Returns null,
	 * not an empty list, before open().
	 */
	public LinkedList getAllEventsOfType(String name) {
		int ii=0;
		Event e;
		LinkedList list = new LinkedList();
		if (events==null) {
			System.err.println("EventList is not loaded so far!");
			return null;
		}
		for (int i=0; i<events.size(); i++) {
			e = (Event)events.get(i);
			if (e.getEventName().trim().equalsIgnoreCase(name.trim()) ||
				e.getEventName().trim().startsWith(name.trim())) {
				list.add(ii,e);
				ii++;
			}
		}
		return list;
	}

	/**
	 * Exact name match only, ignoring case and surrounding spaces; matches keep list order, and
	 * the result is null before open().
	 */
	public LinkedList getAllEventsOfName(String name) {
		int ii=0;
		Event e;
		LinkedList list = new LinkedList();
		if (events==null) {
			System.err.println("EventList is not loaded so far!");
			return null;
		}
		for (int i=0; i<events.size(); i++) {
			e = (Event)events.get(i);
			if (e.getEventName().trim().equalsIgnoreCase(name.trim())) {
				list.add(ii,e);
				ii++;
			}
		}
		return list;
	}

	/**
	 * Reports the loaded flag only for this blob's own file name, compared ignoring case.
	 */
	public boolean isLoaded(String blobName) {
		if (blobFileName!=null &&
			blobName.equalsIgnoreCase(blobFileName)) {
			return loaded;
		}
		return false;
	}

	public LinkedList getEventList() {
		return events;
	}

	/**
	 * Does nothing when open() has not chosen a decoder.
	 */
	public void decodeEvent(Event e) {
		if (decoder != null) {
			decoder.decodeEvent(e);
		}
	}
}
