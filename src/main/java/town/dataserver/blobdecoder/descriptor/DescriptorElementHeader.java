package town.dataserver.blobdecoder.descriptor;

import town.dataserver.tools.DataFormat;
import town.dataserver.tools.StringUtil;

/**
 * The header that starts a descriptor record: u32 size, 4-letter id, u32 version,
 * u32 fixed length, u32 tag and a name (12 bytes; from version 5 on a u32 length and the bytes),
 * as BlobHeader reads it. The record's format version is its entry version.
 */
public class DescriptorElementHeader implements java.io.Serializable
{
	private static final long serialVersionUID = 4185731094731529604L;

	protected int entrySize;
	protected String entryId;
	protected int entryVersion;
	protected int entryFixedLength;
	protected int entryTag;
	protected int formatVersion;
	/**
	 * Bytes the header takes; subclasses that read more add to it, as MatchListHeader adds 4.
	 */
	protected short size = DescriptorSizes.ENTRY_HEADER_SIZE;

	public DescriptorElementHeader()
	{
	}

	public DescriptorElementHeader(byte[] buffer)
	{
		this(new BlobHeader(buffer));
		formatVersion = entryVersion;
	}

	public DescriptorElementHeader(DescriptorElementHeader h)
	{
		entrySize = h.entrySize;
		entryId = h.entryId;
		entryVersion = h.entryVersion;
		entryFixedLength = h.entryFixedLength;
		entryTag = h.entryTag;
		formatVersion = h.formatVersion;
		// size is copied as well, so a copy of a subclass header keeps the grown size.
		size = h.getSize();
	}

	public short getSize()
	{
		return size;
	}

	public int getEntrySize()
	{
		return entrySize;
	}

	public int getEntryTag()
	{
		return entryTag;
	}

	public String[] getFields()
	{
		String[] arr = {
			"entry Size         : " + entrySize,
			"entry Id           : " + entryId,
			"entry Version      : " + entryVersion,
			"entry Fixed Length : " + entryFixedLength,
			"entry Tag          : " + entryTag
		};
		return arr;
	}

	/**
	 * Reads the string at pos[0] and moves pos[0] past it: before format version 5
	 * DEFAULT_STRING_SIZE bytes, from 5 on a u32 length and the bytes. The text ends at a NUL.
	 */
	static String readString(byte[] buffer, int[] pos, int version)
	{
		int length = DescriptorSizes.DEFAULT_STRING_SIZE;
		// Before version 5 the string takes DEFAULT_STRING_SIZE bytes whatever its text. From
		// version 5 on, a length of 3 moves pos by 4 + 3 = 7.
		if (version >= 5)
		{
			length = DataFormat.getValueAsInt(buffer, pos[0]);
			pos[0] += DescriptorSizes.INT_SIZE;
		}
		// Decodes with the platform default charset. A length past the buffer end throws
		// IndexOutOfBoundsException.
		String s = StringUtil.truncateAtNul(new String(buffer, pos[0], length));
		// pos moves by the full length even when the text ends early at a NUL.
		pos[0] += length;
		return s;
	}
}
