package town.dataserver.blobdecoder.descriptor;

import town.dataserver.tools.DataFormat;

/**
 * One value of a match list: u8 entry type, u32 value, u32 mask, u8 ACL key,
 * u32 formatting tag and the description.
 */
public class MatchListValues
{
	private byte entryType;
	private int value;
	private int valueMask;
	private int acl;
	private int fieldFormattingTag;
	private String valueDescription;

	public MatchListValues(byte[] buffer, int[] pos, int version)
	{
		entryType = buffer[pos[0]];
		value = DataFormat.getValueAsInt(buffer, pos[0] + 1);
		valueMask = DataFormat.getValueAsInt(buffer, pos[0] + 5);
		// acl is read unsigned (0 to 255), while entryType stays a signed byte.
		acl = DataFormat.getByteValueAsInt(buffer[pos[0] + 9]);
		fieldFormattingTag = DataFormat.getValueAsInt(buffer, pos[0] + 10);
		// The fixed part is 1 + 4 + 4 + 1 + 4 = 14 bytes. The description then moves pos[0] on, so
		// the caller's position ends after this value.
		pos[0] += 14;
		valueDescription = DescriptorElementHeader.readString(buffer, pos, version);
	}

	public byte getEntryType()
	{
		return entryType;
	}

	public int getValue()
	{
		return value;
	}

	public int getValueMask()
	{
		return valueMask;
	}

	public int getAcl()
	{
		return acl;
	}

	public int getFieldFormattingTag()
	{
		return fieldFormattingTag;
	}

	public String getValueDescription()
	{
		return valueDescription;
	}
}
