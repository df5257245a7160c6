package town.dataserver.blobdecoder.descriptor;

import java.util.LinkedList;

/**
 * MLVA: a match list, its header and the value records up to the record's size.
 */
public class MatchListEntry
{
	private MatchListHeader header;
	private LinkedList values = new LinkedList();

	public MatchListEntry(byte[] buffer)
	{
		header = new MatchListHeader(buffer);
		int[] pos = { header.getSize() };
		// Values run from the end of the header up to the record's entry size, and each one moves
		// pos[0] past itself.
		while (pos[0] < header.getEntrySize())
			values.add(new MatchListValues(buffer, pos, header.formatVersion));
	}

	public MatchListHeader getMatchListHeader()
	{
		return header;
	}

	public LinkedList getValuesList()
	{
		return values;
	}
}
