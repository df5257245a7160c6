/*
 * Decodes a formatting entry. First comes a FormatHeader. For version 5 only, a block of settings
 * follows: size field, prefix, suffix, enabled flag and flags. After that, FormatterValues records
 * are read back to back until the header's entry size is reached.
 */
package town.dataserver.blobdecoder.descriptor;

import java.util.LinkedList;

import town.dataserver.tools.DataFormat;

public class FormatDescriptor 
{
	private FormatHeader header = null;
	private String prefix = "";
	private String suffix = "";
	/**
	 * Keeps the default 5 unless the entry version is exactly 5.
	 */
	private int sizeField = 5;
	private boolean enabled = false;
	private int flags = 0;
	private LinkedList values = new LinkedList();
	
	public String getPrefix()
	{
		return this.prefix;
	}
	
	public String getSuffix()
	{
		return this.suffix;
	}
	
	public int getSizeField()
	{
		return this.sizeField;
	}
	
	public boolean isEnabled()
	{
		return this.enabled;
	}
	
	public int getFlags()
	{
		return this.flags;
	}

	public FormatHeader getHeader()
	{
		return this.header;
	}
	
	public LinkedList getValuesList()
	{
		return this.values;
	}

	public FormatDescriptor(byte[] buffer)
	{
		parse(buffer);
	}
	
	private void parse(byte[] buffer)
	{
		int pos = 0;
		
		this.header = new FormatHeader(buffer);
		pos += header.getSize();

		// The test is for exactly 5, so versions 4 and 6 both skip the settings block and go
		// straight to the values.
		if (header.entryVersion == 5)
		{
			this.sizeField = DataFormat.getValueAsInt(buffer, pos);
			pos += DescriptorSizes.INT_SIZE;
			
			int prefixSize = DataFormat.getValueAsInt(buffer, pos);
			pos += DescriptorSizes.INT_SIZE;					
			this.prefix = new String(buffer, pos, prefixSize);
			pos += prefixSize;			
			
			int suffixSize = DataFormat.getValueAsInt(buffer, pos);
			pos += DescriptorSizes.INT_SIZE;
			this.suffix = new String(buffer, pos, suffixSize);
			pos += suffixSize;

			// Only a positive stored value sets enabled. Zero or a negative value leaves it false.
			if (DataFormat.getValueAsInt(buffer, pos) > 0) this.enabled = true;
			pos += DescriptorSizes.INT_SIZE;
			
			this.flags = DataFormat.getValueAsInt(buffer, pos);
			pos += DescriptorSizes.INT_SIZE;
		}
		
		// the rest of the entry holds the formatter values
		while (pos < header.getEntrySize())
		{
			FormatterValues formatterValues = new FormatterValues();
			pos = formatterValues.parse(buffer, pos);
			
			values.add(values.size(), formatterValues);
		}		
	}
}
