/*
 * Describes one field in an element's field list: name, category, data type, length, ACL, validity
 * criterion and value, and tags pointing to match lists, formatters, break conditions, calculators
 * and sub descriptors. parse fills these from bytes at a given offset, using the layout chosen by
 * the format version given at construction. It returns the next offset, so a caller can read
 * fields back to back. Descriptor.includeSubDescriptors looks for data type 42 and
 * subDescriptorTag, and copies a field with the copy constructor when moving a break condition tag
 * onto it.
 */
package town.dataserver.blobdecoder.descriptor;

import town.dataserver.tools.DataFormat;

public class DescriptorElementField implements java.io.Serializable
{
	private static final long serialVersionUID = -550963980777386828L;

	private String  fieldName;
	private String  fieldCategory;
	private byte    fieldDataType;
	private int     fieldLength;
	private int     fieldACL;
	private byte    fieldValidCrit;
	private double  fieldValidValue;
	private int     fieldMatchListTag;
	private int     formattingTag;
	private int     breakConditionTag;
	private int		calculatorTag;
	private int		subDescriptorTag;

	/**
	 * Set once at construction; it selects the byte layout in parse and the line count in
	 * getFields.
	 */
	private int     formatVersion;
	
	/**
	 * parse never reads this; it changes only through its setter and the copy constructor.
	 */
	private boolean partOfVarDataSubDescriptor;

	public DescriptorElementField( int formatVersion )
	{
		this.formatVersion       = formatVersion;
		this.partOfVarDataSubDescriptor = false;
		this.fieldName           = "";
		this.fieldCategory       = "";
		this.fieldDataType       = 0;
		this.fieldLength         = 0;
		this.fieldACL            = 0;
		this.fieldValidCrit      = 0;
		this.fieldValidValue     = 0.0;
		this.fieldMatchListTag   = 0;
		this.formattingTag       = 0;
		this.breakConditionTag   = 0;
		this.calculatorTag       = 0;
		this.subDescriptorTag    = 0;
	}

	/**
	 * Builds a field in code rather than from bytes, with category "DEFAULT_", ACL 0x28 and all
	 * tags 0. The cast keeps only the low eight bits of type, so 300 becomes 44.
	 */
	public DescriptorElementField( int formatVersion, String name, int type, int length )
	{
		this.formatVersion       = formatVersion;
		this.partOfVarDataSubDescriptor = false;
		this.fieldName           = name;
		this.fieldCategory       = "DEFAULT_";
		this.fieldDataType       = (byte) type;
		this.fieldLength         = length;
		this.fieldACL            = 0x28;
		this.fieldValidCrit      = 0;
		this.fieldValidValue     = 0.0;
		this.fieldMatchListTag   = 0;
		this.formattingTag       = 0;
		this.breakConditionTag   = 0;
		this.calculatorTag       = 0;
		this.subDescriptorTag    = 0;
	}


	/**
	 * Copies every member one by one; string references are shared.
	 */
	public DescriptorElementField( DescriptorElementField f )
	{
		this.formatVersion       = f.formatVersion;
		this.partOfVarDataSubDescriptor = f.partOfVarDataSubDescriptor;
		this.fieldName           = f.fieldName;
		this.fieldCategory       = f.fieldCategory;
		this.fieldDataType       = f.fieldDataType;
		this.fieldLength         = f.fieldLength;
		this.fieldACL            = f.fieldACL;
		this.fieldValidCrit      = f.fieldValidCrit;
		this.fieldValidValue     = f.fieldValidValue;
		this.fieldMatchListTag   = f.fieldMatchListTag;
		this.formattingTag       = f.formattingTag;
		this.breakConditionTag   = f.breakConditionTag;
		this.calculatorTag       = f.calculatorTag;
		this.subDescriptorTag    = f.subDescriptorTag;
	}


	public String getFieldName()
	{
		return fieldName;
	}

	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	public String getFieldCategory()
	{
		return fieldCategory;
	}

	public void setFieldCategory(String fieldCategory)
	{
		this.fieldCategory = fieldCategory;
	}

	public byte getFieldDataType()
	{
		return fieldDataType;
	}

	public void setFieldDataType(byte fieldDataType)
	{
		this.fieldDataType = fieldDataType;
	}

	public int getFieldLength()
	{
		return fieldLength;
	}

	public void setFieldLength(int fieldLength)
	{
		this.fieldLength = fieldLength;
	}

	public boolean isPartOfVarDataSubDescriptor()
	{
		return partOfVarDataSubDescriptor;
	}

	public void setPartOfVarDataSubDescriptor(boolean partOfVarDataSubDescriptor)
	{
		this.partOfVarDataSubDescriptor = partOfVarDataSubDescriptor;
	}

	public int getFieldACL()
	{
		return fieldACL;
	}

	public void setFieldACL(int fieldACL)
	{
		this.fieldACL = fieldACL;
	}

	public byte getFieldValidCrit()
	{
		return fieldValidCrit;
	}

	public double getFieldValidValue()
	{
		return fieldValidValue;
	}

	public int getFieldMatchListTag()
	{
		return fieldMatchListTag;
	}

	public int getFormattingTag()
	{
		return formattingTag;
	}

	public int getBreakConditionTag()
	{
		return breakConditionTag;
	}

	public void setBreakConditionTag(int breakConditionTag)
	{
		this.breakConditionTag = breakConditionTag;
	}

	public int getCalculatorTag()
	{
		return calculatorTag;
	}

	public int getSubDescriptorTag()
	{
		return subDescriptorTag;
	}


	/**
	 * Layout: name (length-prefixed from version 5), an 8-byte category, then 1 byte type, 4
	 * length, 1 ACL, 1 criterion, 4 valid value and 4 match list tag. Version 4 adds three 4-byte
	 * tags, and version 5 adds the sub descriptor tag. For example, a version 5 field named "AB"
	 * takes 45 bytes, so parse(bytes, 10) returns 55.
	 */
	public int parse( byte[] elementFieldBytes, int dataOffset )
	{
		//---- name of the field
		int dataLength = DescriptorSizes.DEFAULT_STRING_SIZE;

		if ( formatVersion >= 5 )
		{
			dataLength = DataFormat.getValueAsInt( elementFieldBytes, dataOffset );
			dataOffset += 4;
		}

		fieldName = new String( elementFieldBytes, dataOffset, dataLength );
		dataOffset += dataLength;

		//---- category of the field
		dataLength = 8;

		fieldCategory = new String( elementFieldBytes, dataOffset, dataLength );
		dataOffset += dataLength;

		//---- datatype of the field
		dataLength = 1;

		// Kept as a signed byte; Descriptor compares it with 42 to find sub descriptor references.
		fieldDataType = elementFieldBytes[dataOffset];
		dataOffset += dataLength;

		//---- length of the field
		dataLength = 4;

		fieldLength = DataFormat.getValueAsInt( elementFieldBytes, dataOffset );
		dataOffset += dataLength;

		//---- ACL of the field
		dataLength = 1;

		// ACL goes through getByteValueAsInt, while the type and criterion bytes are stored raw.
		fieldACL = DataFormat.getByteValueAsInt( elementFieldBytes[dataOffset] );
		dataOffset += dataLength;

		//---- criteria for valid values
		dataLength = 1;

		fieldValidCrit = elementFieldBytes[dataOffset];
		dataOffset += dataLength;

		//---- valid value for field
		dataLength = 4;

		// The offset advances by four after the double is read, so the valid value occupies four
		// bytes in the layout.
		fieldValidValue = DataFormat.getValueAsDouble( elementFieldBytes, dataOffset );
		dataOffset += dataLength;

		//---- MatchList entry tag
		dataLength = 4;

		fieldMatchListTag = DataFormat.getValueAsInt( elementFieldBytes, dataOffset );
		dataOffset += dataLength;


		// format version 4 and later
		if ( formatVersion >= 4 )
		{
			//---- formatting tag
			dataLength = 4;

			formattingTag = DataFormat.getValueAsInt( elementFieldBytes, dataOffset );
			dataOffset += dataLength;

			//---- break condition tag
			dataLength = 4;

			breakConditionTag = DataFormat.getValueAsInt( elementFieldBytes, dataOffset );
			dataOffset += dataLength;

			//---- Calculator tag
			dataLength = 4;

			calculatorTag = DataFormat.getValueAsInt( elementFieldBytes, dataOffset );
			dataOffset += dataLength;

		}

		if ( formatVersion >= 5 )
		{
			//---- subdescriptor tag
			dataLength = 4;

			subDescriptorTag = DataFormat.getValueAsInt( elementFieldBytes, dataOffset );
			dataOffset += dataLength;
		}

		return dataOffset;
	}






	/**
	 * Always yields the eight base lines, whatever the format version, with labels padded one
	 * column narrower than in getFields.
	 */
	public String[] getFields_v3()
	{
		int numberOfFields = 8;

		String[] fieldString = new String[numberOfFields];

		int fieldNumber=0;

		fieldString[fieldNumber++] = "field name          : " + fieldName;
		fieldString[fieldNumber++] = "field category      : " + fieldCategory;
		fieldString[fieldNumber++] = "field data type     : " + fieldDataType;
		fieldString[fieldNumber++] = "field length        : " + fieldLength;
		fieldString[fieldNumber++] = "field ACL           : " + fieldACL;
		fieldString[fieldNumber++] = "field valid crit    : " + fieldValidCrit;
		fieldString[fieldNumber++] = "field valid value   : " + fieldValidValue;
		fieldString[fieldNumber++] = "field matchlist tag : " + fieldMatchListTag;

		return fieldString;
	}





	public String[] getFields()
	{
		String[] nullS = null;
		int numberOfFields;
		String[] fieldString;

		// Capping at 5 gives version 6 and later the same 12 lines as version 5. For example,
		// version 7 gives 12, version 4 gives 11, and version 3 gives 8.
		switch ( Math.min( formatVersion, 5 ) )
		{
		case 5:
			numberOfFields = 12;
			break;
		case 4:
			numberOfFields = 11;
			break;
		default:
			numberOfFields = 8;
			break;
		}

		fieldString = new String[numberOfFields];
		int fieldNumber=0;

		fieldString[fieldNumber++] = "field name           : " + fieldName;
		fieldString[fieldNumber++] = "field category       : " + fieldCategory;
		fieldString[fieldNumber++] = "field data type      : " + fieldDataType;
		fieldString[fieldNumber++] = "field length         : " + fieldLength;
		fieldString[fieldNumber++] = "field ACL            : " + fieldACL;
		fieldString[fieldNumber++] = "field valid crit     : " + fieldValidCrit;
		fieldString[fieldNumber++] = "field valid value    : " + fieldValidValue;
		fieldString[fieldNumber++] = "field matchlist tag  : " + fieldMatchListTag;

		if ( formatVersion >= 4  )
		{
			fieldString[fieldNumber++] = "field formatting tag : " + formattingTag;
			fieldString[fieldNumber++] = "break condition tag  : " + breakConditionTag;
			fieldString[fieldNumber++] = "calculator tag       : " + calculatorTag;
		}

		if ( formatVersion >= 5  )
		{
			fieldString[fieldNumber++] = "subdescriptor tag : " + subDescriptorTag;
		}

		return fieldString;
	}
}
