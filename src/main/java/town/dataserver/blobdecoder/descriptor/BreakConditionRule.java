package town.dataserver.blobdecoder.descriptor;

import town.dataserver.tools.DataFormat;

/**
 * The rule of a break condition: u8 type (0 stop, 1 range end, 2 counter, 3 compare,
 * 4 string, 5 validity), u8 inclusive, u32 count, u8 mode, u32 limit, u32 repeat count,
 * u32 offset, u8 compare op, u8 compare mode, the compare value, u8 check type,
 * u32 reference index and u32 resume offset.
 */
public class BreakConditionRule
{
	private int type;
	private boolean inclusive;
	private int count;
	private byte mode;
	private int limit;
	private int repeatCount;
	private int offset;
	private int compareOp;
	private int compareMode;
	private String compareValue;
	private int checkType;
	private int refIndex;
	private int resumeOffset;

	public BreakConditionRule(byte[] buffer, int pos, int version)
	{
		// Single bytes are read signed; the u32 fields sit at +2, +7, +11 and +15, with the mode
		// at +6.
		type = buffer[pos];
		inclusive = buffer[pos + 1] != 0;
		count = DataFormat.getValueAsInt(buffer, pos + 2);
		mode = buffer[pos + 6];
		limit = DataFormat.getValueAsInt(buffer, pos + 7);
		repeatCount = DataFormat.getValueAsInt(buffer, pos + 11);
		offset = DataFormat.getValueAsInt(buffer, pos + 15);
		compareOp = buffer[pos + 19];
		compareMode = buffer[pos + 20];
		// The compare value's length depends on the version. p carries the position past it, and
		// the fields after it are read relative to p[0].
		int[] p = { pos + 21 };
		compareValue = DescriptorElementHeader.readString(buffer, p, version);
		checkType = buffer[p[0]];
		// The check type is one byte, so the reference index starts at p[0] + 1 and the resume
		// offset at p[0] + 5.
		refIndex = DataFormat.getValueAsInt(buffer, p[0] + 1);
		resumeOffset = DataFormat.getValueAsInt(buffer, p[0] + 5);
	}

	public int getType()
	{
		return type;
	}

	public boolean isInclusive()
	{
		return inclusive;
	}

	public int getCount()
	{
		return count;
	}

	public byte getMode()
	{
		return mode;
	}

	public int getLimit()
	{
		return limit;
	}

	public int getRepeatCount()
	{
		return repeatCount;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getCompareOp()
	{
		return compareOp;
	}

	public int getCompareMode()
	{
		return compareMode;
	}

	public String getCompareValue()
	{
		return compareValue;
	}

	public int getCheckType()
	{
		return checkType;
	}

	public int getRefIndex()
	{
		return refIndex;
	}

	public int getResumeOffset()
	{
		return resumeOffset;
	}
}
