/*
 * Reads one descriptor element from a byte buffer at a given offset and returns the offset just
 * past it. The entry version sets the layout. Below 5, the three strings have a fixed width of 24
 * bytes. From 5 on, each string has a 4-byte length in front of it. From 6 on, a second link byte
 * follows the first. The getters and getFields only expose the stored values.
 */
package town.dataserver.blobdecoder.descriptor;

import town.dataserver.tools.DataFormat;
import town.dataserver.tools.StringUtil;

public class BlobElement 
{
	private String elementName;      		// blob_el_name
	private int elementId;           		// blob_el_ID
	private int elementVersion;         	// blob_el_version
	private int elementNumber;      		// blob_el_number
	private String fieldName;        		// field_name
	private int fieldNumber;         		// field_number
	private String comparePattern; 			// compare_pattern 
	/**
	 * linkExtra is reset to 0 on each parse, so it stays 0 for versions below 6.
	 */
	private byte link;                		// link | followed by extra byte if version > 5
	private byte linkExtra;
	
	// ASCII control codes
	public static final char NUL = '\000';  // Null char
	public static final char SOH = '\001'; 	// Start of Heading
	public static final char STX = '\002';  // Start of Text
	public static final char ETX = '\003';  // End of Text
	public static final char EOT = '\004';  // End of Transmission
	public static final char ENQ = '\005';  // Enquiry
	
	/**
	 * The caller must pass the offset of the element's first byte. The return value is where the
	 * next element begins. For example, a version 4 element takes 24+4+4+2+24+2+24+1 = 85 bytes,
	 * so offset 32 returns 117.
	 */
	public int parse(byte[] buffer, int offset, int version)
	{
		linkExtra = 0;
		
		int pos = offset;
		int elementNameSize = DescriptorSizes.DEFAULT_STRING_SIZE;
		
		// Version 5 or later uses the stored length in place of the 24-byte default. A length that
		// runs past the buffer makes the String constructor throw.
		if (version >= 5)
		{
			elementNameSize = DataFormat.getValueAsInt(buffer, pos);
			pos += 4;
		}
		
		// The bytes are decoded with the platform default charset, then passed through
		// StringUtil.truncateAtNul. The cursor still advances by the full declared width.
		this.elementName = StringUtil.truncateAtNul(new String(buffer, pos, elementNameSize));
	   	pos += elementNameSize;
	   	   	
	    this.elementId = DataFormat.getValueAsInt(buffer, pos);
	    pos += 4;
	    this.elementVersion = DataFormat.getValueAsInt(buffer, pos);
	    pos += 4;
		   	
	    // The element number and the field number are 2-byte values, unlike the 4-byte ID and
	    // version.
	    this.elementNumber = DataFormat.getShortValueAsInt(buffer, pos);
	    pos += 2; 
		   	  	
	   	int fieldNameSize = DescriptorSizes.DEFAULT_STRING_SIZE;
		   	
	   	if (version >= 5)
	   	{
	   		fieldNameSize = DataFormat.getValueAsInt(buffer, pos);
	   		pos += 4;
	   	}
		   	   	
	   	this.fieldName = StringUtil.truncateAtNul(new String(buffer, pos, fieldNameSize));
	   	pos += fieldNameSize;
		   	
	   	this.fieldNumber = DataFormat.getShortValueAsInt(buffer, pos);
	   	pos += 2;
		
	   	int comparePatternSize = DescriptorSizes.DEFAULT_STRING_SIZE;
		   	
	   	if (version >= 5)
	   	{
	   		comparePatternSize = DataFormat.getValueAsInt(buffer, pos);
	   		pos += 4;
	   	}
		
	   	this.comparePattern = StringUtil.truncateAtNul(new String(buffer, pos, comparePatternSize));
	   	pos += comparePatternSize;
		   	
	   	// The link byte is always present. The extra byte is read only when version is 6 or more.
	   	this.link = buffer[pos];
	   	pos++;
		
		if (version >= 6)
	   	{
	   		this.linkExtra = buffer[pos];
	   		pos++;
	   	}
	   	
	   	return pos;
	}
	
	public String getBlobElementName()
	{
		return this.elementName;
	}
	
	public int getElementId()
	{
		return this.elementId;
	}
	
	public int getElementVersion()
	{
		return this.elementVersion;
	}
	
	public int getElementNumber()
	{
		return this.elementNumber;
	}
	
	public String getFieldName()
	{
		return this.fieldName;
	}
	
	public int getFieldNumber()
	{
		return this.fieldNumber;
	}
	
	public String getComparePattern()
	{
		return this.comparePattern;
	}
	
	public byte getLink()
	{
		return this.link;
	}
	
	public byte getLinkExtra()
	{
		return this.linkExtra;
	}
	
	/**
	 * Builds one labelled line per stored value, in field order, for display.
	 */
	public String[] getFields()
	{
		String[] arr = {
			"blob element name    : " + elementName,       	   		
			"blob element ID      : " + elementId,         		
			"blob element version : " + elementVersion,    	
			"blob element number  : " + elementNumber,       		
			"field name           : " + fieldName,        		
			"field number         : " + fieldNumber,         		
			"compare pattern      : " + comparePattern,   		
			"link                 : " + link			   
		};
		
		return arr;
	}
}
