/*
 * Reads the fixed start of a blob entry: five 4-byte values, then the entry name. It records how
 * many bytes it used, so BlobDescriptor knows where the elements begin. Before version 5 the name
 * is 12 bytes wide. From version 5 a 4-byte length comes first.
 */
package town.dataserver.blobdecoder.descriptor;

import town.dataserver.tools.DataFormat;

public class BlobHeader extends DescriptorElementHeader
{
	private static final long serialVersionUID = -2688448257072242529L;

	/**
	 * The 32-byte default matches the pre-version-5 layout, 20 + 12. parse always replaces it with
	 * the real size.
	 */
	short headerSize = 32;
	private String entryName;
	
	public BlobHeader (byte[] buffer)
	{
		parse(buffer);
	}
	
	@Override
	public short getSize()
	{
		return this.headerSize;
	}
	
	public String getEntryName()
	{
		return this.entryName;
	}

	private void parse(byte[] buffer)
	{
		// save the block info 
		int pos = 0;
	   
		entrySize = DataFormat.getValueAsInt(buffer, pos);
		pos += 4;
		
		entryId = new String(buffer, pos, 4);
		pos += 4;
		
		entryVersion = DataFormat.getValueAsInt(buffer, pos);
		pos += 4;
		
		entryFixedLength = DataFormat.getValueAsInt(buffer, pos);
		pos += 4;
		
		entryTag = DataFormat.getValueAsInt(buffer, pos);
		pos += 4;
		
	   	// Blob version 5 includes a string size field
		
		int entryNameSize = DescriptorSizes.DEFAULT_ENTRY_NAME_SIZE;
		
		// For a version 5 entry with name length 10, the size works out to 20 + 4 + 10 = 34.
		if (entryVersion >= 5)
		{
			entryNameSize = DataFormat.getValueAsInt(buffer, pos);
			pos += 4;
		}
		
		// The name is not trimmed at NUL, unlike the element strings.
		this.entryName = new String(buffer, pos, entryNameSize);
		pos += entryNameSize;
		
		headerSize = (short) (pos);
	}
	
	@Override
	public String[] getFields()
	{
		String[] arr = {
			"entry Size         : " + entrySize,
			"entry Id           : " + entryId,
			"entry Version      : " + entryVersion,
			"entry Fixed Length : " + entryFixedLength,
			"entry Tag          : " + entryTag,
			"entry Name         : " + entryName
		};
		
		return arr;
	}
}
