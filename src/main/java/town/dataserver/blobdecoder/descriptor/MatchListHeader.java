package town.dataserver.blobdecoder.descriptor;

import town.dataserver.tools.DataFormat;

/**
 * The header of a match list (MLVA): a record header and u32 flags
 * (FLAG_BIT1 ACL enabled, FLAG_BIT2 formatting valid for all columns, FLAG_BIT4 string ACL match list).
 */
public class MatchListHeader extends DescriptorElementHeader
{
	private static final long serialVersionUID = -5177420214417406052L;

	private int flags;
	public boolean isStringACLMatchList;

	public MatchListHeader(byte[] buffer)
	{
		super(buffer);
		// The flags follow the base header; size grows by 4 so that later reads start after them.
		flags = DataFormat.getValueAsInt(buffer, size);
		size += DescriptorSizes.INT_SIZE;
		isStringACLMatchList = (flags & DescriptorSizes.FLAG_BIT4) != 0;
	}

	public boolean getAclEnabled()
	{
		return (flags & DescriptorSizes.FLAG_BIT1) != 0;
	}

	public boolean isFieldFormattingValidForAllColumns()
	{
		return (flags & DescriptorSizes.FLAG_BIT2) != 0;
	}
}
