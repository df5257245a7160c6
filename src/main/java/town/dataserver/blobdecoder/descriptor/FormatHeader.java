/*
 * Reads a formatting entry header: size, ID, version and tag as 4-byte values, then a
 * length-prefixed name. It stores the bytes consumed as the header size that FormatDescriptor
 * starts from.
 */
package town.dataserver.blobdecoder.descriptor;

import town.dataserver.tools.DataFormat;
import town.dataserver.tools.StringUtil;

public class FormatHeader extends DescriptorElementHeader
{
	private static final long serialVersionUID = -1173275939238498134L;
	
	private short offset = 0;
	private String formattingDataName = "";
	
	public FormatHeader (byte[] buffer)
	{
		parse(buffer);
	}
	
	@Override
	public short getSize()
	{
		return this.offset;
	}
	
	public String getFormattingDataName()
	{
		return this.formattingDataName;
	}
	
	private void parse(byte[] buffer)
	{
		// save the block info 
		offset = 0;
	   
		entrySize = DataFormat.getValueAsInt(buffer, offset);
		offset += 4;
		
		entryId = new String(buffer, offset, 4);
		offset += 4;
		
		entryVersion = DataFormat.getValueAsInt(buffer, offset);
		offset += 4;
		
		entryTag = DataFormat.getValueAsInt(buffer, offset);
		offset += 4;

	   	int nameSize = DataFormat.getValueAsInt(buffer, offset);
	   	offset += 4;
		   	
	   	// A failure while decoding the name is swallowed, so the name stays empty. The cursor
	   	// still moves by nameSize.
	   	try 
		{
	   		this.formattingDataName = StringUtil.truncateAtNul(new String(buffer, offset, nameSize));
		}
		catch (Exception e) {}
		
		// For example, a name length of 12 gives a header size of 16 + 4 + 12 = 28.
		offset += nameSize;		
	}
	
	@Override
	public String[] getFields()
	{
		String[] arr = {
			"entry Size           : " + entrySize,
			"entry Id             : " + entryId,
			"entry Version        : " + entryVersion,
			"entry Fixed Length   : " + entryFixedLength,
			"entry Tag            : " + entryTag,
			"formatting Data Name : " + formattingDataName
		};
		
		return arr;
	}
}
