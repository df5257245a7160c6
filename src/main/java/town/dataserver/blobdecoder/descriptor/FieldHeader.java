/*
 * Reads a field entry header. It holds size, ID, version, tag, a length-prefixed name and a type
 * value, and records the byte count it used as its size. No fixed-length value is read, so
 * entryFixedLength keeps its inherited value.
 */
package town.dataserver.blobdecoder.descriptor;

import town.dataserver.tools.DataFormat;
import town.dataserver.tools.StringUtil;

public class FieldHeader extends DescriptorElementHeader
{
	private static final long serialVersionUID = -1173275939238498134L;
	
	/**
	 * Serves as both the read cursor and the final header size. Compound assignment narrows each
	 * sum to short.
	 */
	private short offset = 0;
	private String entryName = "";
	public static int TYPE_SINGLE = 1;
	public static int TYPE_MULTI = 2;
	private int type = TYPE_SINGLE;
	
	
	public FieldHeader (byte[] buffer)
	{
		parse(buffer);
	}
	
	@Override
	public short getSize()
	{
		return this.offset;
	}
	
	public String getEntryName()
	{
		return this.entryName;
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
		   	
	   	// If the name cannot be built, the exception is discarded and entryName keeps its prior
	   	// value. The cursor still advances by nameSize.
	   	try 
		{
	   		this.entryName = StringUtil.truncateAtNul(new String(buffer, offset, nameSize));
		}
		catch (Exception e) {}
		
		offset += nameSize;
		
		// For example, a name length of 8 gives a header size of 16 + 4 + 8 + 4 = 32.
		this.type = DataFormat.getValueAsInt(buffer, offset);
		offset  += 4;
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
			"entry Name           : " + entryName,
			"entry type           : " + type
		};
		
		return arr;
	}

	public int getType() 
	{
		return this.type;
	}
}
