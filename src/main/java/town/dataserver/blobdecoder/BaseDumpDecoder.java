package town.dataserver.blobdecoder;

import java.util.LinkedList;

/**
 * Base of the LTO dump decoders. It runs DumpDecoder's walk through hooks that
 * the decoders override: the page table, the dump init time, the frame list
 * (addDumpPageEntries), the trace (addFirstMatchingEntry) and the log sense pages.
 */
public abstract class BaseDumpDecoder extends DumpDecoder {

	BaseDumpDecoder(Blob b) {
		super(b);
	}

	/**
	 * The header runs first, so entryBaseOffset and dataOffsetAdjust are set before
	 * parseDumpInitTime reads anything.
	 */
	@Override
	void prepareBuffer(byte[] buffer) {
		parseHeader(buffer);
		parseDumpInitTime(buffer);
	}

	/** GLOB sections hold their entry table behind the 0x68 byte dump header. */
	protected void parseHeader(byte buffer[]) {
		entryBaseOffset = 0x68;
		dataOffsetAdjust = 44;
	}

	/**
	 * Empty here, so a decoder that does not override it reads no init time.
	 */
	void parseDumpInitTime(byte[] buffer) {
	}

	@Override
	void addDumpEntry(LinkedList list, byte[] data, int offset, int length, int id, int version) {
		addBlobEntry(list, data, offset, length, id, version);
	}

	@Override
	void decodeFrameList(LinkedList list, byte[] buffer, int start) {
		addDumpPageEntries(list, buffer, start);
	}

	@Override
	void buildSubListFromTrace(LinkedList list, byte[] buffer, int start) {
		addFirstMatchingEntry(list, buffer, start);
	}

	@Override
	void buildSubListFromLog(LinkedList list, byte[] buffer) {
		buildSubListFromLogSense(list, buffer);
	}

	void addFirstMatchingEntry(LinkedList list, byte[] buffer, int start) {
	}

	public void addDumpPageEntries(LinkedList list, byte[] buffer, int start) {
	}

	void buildSubListFromLogSense(LinkedList list, byte[] buffer) {
	}

	/**
	 * These three call super's versions by name because the overrides below route back here; an
	 * unqualified call would recurse without end. Subclasses change the table by overriding these.
	 */
	protected int getPageCount(byte[] buffer) {
		return super.countEntries(buffer);
	}

	protected int getPageOffset(byte[] buffer, int n) {
		return super.getEntryOffset(buffer, n);
	}

	protected int getPageLength(byte[] buffer, int n) {
		return super.getEntrySize(buffer, n);
	}

	/**
	 * DumpDecoder's walk reaches the page methods through these three overrides.
	 */
	@Override
	protected int countEntries(byte[] buffer) {
		return getPageCount(buffer);
	}

	@Override
	protected int getEntryOffset(byte[] buffer, int n) {
		return getPageOffset(buffer, n);
	}

	@Override
	protected int getEntrySize(byte[] buffer, int n) {
		return getPageLength(buffer, n);
	}
}
