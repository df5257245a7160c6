/*
 * Holds one element definition decoded from a BDHD blob: its header, id, version, name, repeat
 * offset, ACL key, control field settings, model and formatting tags, a decode-and-hide flag, and
 * the field list that Descriptor attaches afterwards. parse reads these in a fixed order whose
 * layout depends on the header's format version, and getFields turns them into labelled text
 * lines. The copy constructor duplicates the header and the field list through their own copy
 * constructors, while the strings are shared.
 */
package town.dataserver.blobdecoder.descriptor;

import town.dataserver.tools.DataFormat;

public class DescriptorElement implements java.io.Serializable
{
	private static final long serialVersionUID = -70391171134226145L;

	private DescriptorElementHeader elementHeader;
	private int blobId;
	private int blobVersion;
	private String blobElementName;
	/**
	 * Read from one byte. Descriptor adds inserted field counts to it unless it equals 255.
	 */
	private int repeatOffset;
	private int aclKey;
	private String primaryBEField;
	private String controlFieldCompare;
	private int controlFieldActive; // 0 = inactive, 1 = active, 2 = active & hide in output
	public static final int CONTROLFIELD_INACTIVE = 0;
	public static final int CONTROLFIELD_ACTIVE = 1;
	public static final int CONTROLFIELD_ACTIVE_AND_HIDE = 2;
	private int modelTag;
	private int formattingTag;
	private boolean decodeAndHide;
	private DescriptorElementFieldList elementFieldList;

	public DescriptorElement( DescriptorElement d )
	{
		elementHeader = new DescriptorElementHeader( d.getElementHeader() );
		blobId = d.blobId;
		blobVersion = d.blobVersion;
		blobElementName = d.blobElementName;
		repeatOffset = d.repeatOffset;
		aclKey = d.aclKey;
		primaryBEField = d.primaryBEField;
		controlFieldCompare = d.controlFieldCompare;
		controlFieldActive = d.controlFieldActive;
		modelTag = d.modelTag;
		formattingTag = d.formattingTag;
		decodeAndHide = d.decodeAndHide;
		elementFieldList = new DescriptorElementFieldList( d.getElementFieldList() );
	}


	public DescriptorElement( byte[] blobBytes )
	{
		parse( blobBytes );
	}



	public int getBlobId()
	{
		return blobId;
	}


	public int getBlobVersion()
	{
		return blobVersion;
	}


	public String getBlobElementName()
	{
		return blobElementName;
	}


	public int getRepeatOffset()
	{
		return repeatOffset;
	}


	/**
	 * Returns the value just stored.
	 */
	public int setRepeatOffset( int r )
	{
		repeatOffset = r;
		return repeatOffset;
	}


	public int getACLKey()
	{
		return aclKey;
	}


	public String getPrimaryBEField()
	{
		return primaryBEField;
	}

	/**
	 * Returns the same field as getPrimaryBEField; the control field name is stored in
	 * primaryBEField.
	 */
	public String getControlFieldName()
	{
		return  primaryBEField;
	}

	public String getControlFieldCompare()
	{
		return  controlFieldCompare;
	}

	public int getControlFieldActive()
	{
		return  controlFieldActive;
	}


	public int getModelTag()
	{
		return modelTag;
	}


	/*==========================================================================
	    Returns the formatterTag associated with this blob
  	==========================================================================*/
	public int getFormattingTag()
	{
		return formattingTag;
	}


	public DescriptorElementHeader getElementHeader()
	{
		return elementHeader;
	}
	
	public boolean getDecodeAndHide( )
	{
		return decodeAndHide;
	}


	public DescriptorElementFieldList getElementFieldList()
	{
		return elementFieldList;
	}


	/**
	 * The passed list replaces whatever was held before, so afterwards the element holds exactly
	 * that list.
	 */
	public void storeInElementFieldList( DescriptorElementFieldList list )
	{
		if ( elementFieldList == null )
			elementFieldList = new DescriptorElementFieldList();
		elementFieldList = list;
	}






	/**
	 * Reads the header first, then fields at a running offset, and returns the offset after the
	 * last byte read; the constructor ignores that result.
	 */
	private int parse( byte[] blobBytes )
	{
		int dataOffset = 0;

		elementHeader = new DescriptorElementHeader( blobBytes );

		// move the pointer passed the element
		dataOffset += elementHeader.getSize();

		blobId = DataFormat.getValueAsInt( blobBytes, dataOffset );

		dataOffset += 4;

		blobVersion = DataFormat.getValueAsInt( blobBytes, dataOffset );

		dataOffset += 4;

		// from format version 5 on, strings are preceded with their length
		int dataLength = DescriptorSizes.DEFAULT_STRING_SIZE;

		// From version 5 on, a four-byte length comes before the name, so a name of 3 bytes takes
		// 7. Earlier versions use a fixed DEFAULT_STRING_SIZE bytes with no prefix.
		if ( elementHeader.formatVersion >= 5 )
		{
			dataLength = DataFormat.getValueAsInt( blobBytes, dataOffset );
			dataOffset += 4;
		}

		// get the blob element name
		blobElementName = new String( blobBytes, dataOffset, dataLength );

		dataOffset += dataLength;

		repeatOffset = DataFormat.getByteValueAsInt( blobBytes[dataOffset] );

		dataOffset++;

		aclKey = DataFormat.getByteValueAsInt( blobBytes[dataOffset] );

		dataOffset++;

		// length of control field name
		dataLength = DescriptorSizes.DEFAULT_STRING_SIZE;

		if ( elementHeader.formatVersion >= 5 )
		{
			dataLength = DataFormat.getValueAsInt( blobBytes, dataOffset );
			dataOffset += 4;
		}

		// control field name
		primaryBEField = new String( blobBytes, dataOffset, dataLength );

		dataOffset += dataLength;

		// if this is a version 4 layout get the additional information
		if ( elementHeader.formatVersion >= 4 )
		{
			// get the desired text for the control field
			dataLength = 12;

			if ( elementHeader.formatVersion >= 5 )
			{
				dataLength = DataFormat.getValueAsInt( blobBytes, dataOffset );
				dataOffset += 4;
			}

			controlFieldCompare = new String( blobBytes, dataOffset, dataLength );

			dataOffset += dataLength;

			// 0 = control field is inactive
			// 1 = control field is active
			// 2 = Controlfield is active and should be hidden in output
			controlFieldActive = DataFormat.getByteValueAsInt( blobBytes[dataOffset] );

			dataOffset += 1;

			// Before version 4, this block is skipped, so controlFieldCompare stays null and the
			// control-active value and both tags stay 0.
			modelTag = DataFormat.getValueAsInt( blobBytes, dataOffset );

			dataOffset += 4;

			formattingTag = DataFormat.getValueAsInt( blobBytes, dataOffset );

			dataOffset += 4;
		}
		
		// Version 6 adds one byte, and any nonzero value sets decodeAndHide.
		if ( elementHeader.formatVersion >= 6 )
		{
			int i = DataFormat.getByteValueAsInt( blobBytes[dataOffset] );
			
			if ( i != 0 )
				decodeAndHide = true;
			else
				decodeAndHide = false;
			
			dataOffset++;
		}

		// return the address of the next element
		return dataOffset;
	}



	/**
	 * Yields 10 lines for format version 4 and later and 6 otherwise; decodeAndHide is not among
	 * them.
	 */
	public String[] getFields()
	{
		String[] nullS = null;
		String[] fieldString;
		int fieldNumber=0;

		if ( elementHeader.formatVersion >= 4  )
			fieldString = new String[10];
		else
			fieldString = new String[6];

		fieldString[fieldNumber++] = "Blob Id               : " + blobId;
		fieldString[fieldNumber++] = "Blob Version          : " + blobVersion;
		fieldString[fieldNumber++] = "Blob Element Name     : " + blobElementName;
		fieldString[fieldNumber++] = "RepeatOffset          : " + repeatOffset;
		fieldString[fieldNumber++] = "ACL Key               : " + aclKey;
		fieldString[fieldNumber++] = "Control Field Name    : " + primaryBEField;

		if ( elementHeader.formatVersion >= 4  )
		{
			fieldString[fieldNumber++] = "Control Field Compare : " +  controlFieldCompare;
			fieldString[fieldNumber++] = "Control Field Active  : " +  controlFieldActive;
			fieldString[fieldNumber++] = "Model Tag             : " + modelTag;
			fieldString[fieldNumber++] = "Formatting Tag        : " + formattingTag;
		}

		return fieldString;
	}
}
