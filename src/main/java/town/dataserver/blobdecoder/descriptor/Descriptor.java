/*
 * Reads a descriptor file through BlobFile and cuts its bytes into size-prefixed blobs, each
 * tagged by a four-character type at byte offset 4. Each blob goes to a parser object, which is
 * kept in one of several lists or tag-keyed maps. A header blob is checked against the running
 * version string. Each element blob is followed by a field-list blob that is attached to it. When
 * every byte is consumed without an early stop, loaded is set and includeSubDescriptors splices
 * sub descriptor fields into the element field lists. The getters hand out the live collections
 * themselves.
 */
package town.dataserver.blobdecoder.descriptor;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

import town.version.Version;
import town.dataserver.blobdecoder.BlobFile;
import town.dataserver.tools.DataFormat;

public class Descriptor
{
	private DescriptorFileHeader fileHeader;
	/**
	 * Elements in file order; every lookup by ID or name returns the first match in this order.
	 */
	private LinkedList elements = new LinkedList();
	/**
	 * MatchListEntry objects keyed by their entry tag boxed as Integer; a later entry with the
	 * same tag replaces the earlier one.
	 */
	private HashMap matchList = new HashMap();
	/**
	 * FormatDescriptor objects keyed by entry tag, with the same replace-on-duplicate rule as
	 * matchList.
	 */
	private HashMap formatters = new HashMap();
	private LinkedList calculators = new LinkedList();
	private LinkedList modelDescriptors = new LinkedList();
	private LinkedList breakConditions = new LinkedList();
	/**
	 * FieldDescriptor objects from DBUS blobs, searched linearly by tag during expansion and by
	 * name on request.
	 */
	private LinkedList subDescriptors = new LinkedList();

	/**
	 * Becomes true only when the parse loop ends by reaching the end of the data; every early
	 * return leaves it false but keeps what was already parsed.
	 */
	private boolean loaded = false;

	public Descriptor( File file )
	{
		BlobFile bdf = new BlobFile( file );
		parseBlobs( bdf.loadFile() );
	}

	public Descriptor( File file, boolean formatDescriptor )
	{
		BlobFile bdf = new BlobFile( file );
		parseBlobs( bdf.loadFile() );
	}

	/**
	 * The size at the start of each blob counts its own four bytes, because the copy starts at
	 * dataPtr. For example, a blob of size 20 at offset 0 copies bytes 0 to 19, takes its type
	 * from bytes 4 to 7, and the next blob starts at 20.
	 */
	private void parseBlobs( byte[] dataBytes )
	{
		int blobSize = 0;
		int blobTypeLength = 4;
		int blobTypeOffset = 4;
		int subDescrBlobSize = 0;
		int i;
		int dataPtr = 0;
		int blobStartPtr = 0;

		String blobType;

		if ( dataBytes == null ) return;

		while ( dataPtr<dataBytes.length )
		{
			blobSize = DataFormat.getValueAsInt( dataBytes, dataPtr );

			// A negative size or one that runs past the end stops parsing. A size of 0 cannot loop
			// forever, because the type read below then fails.
			if ( blobSize < 0 || blobSize > dataBytes.length - dataPtr )
				return;

			byte[] blob = new byte[blobSize];
	
			for( i=0; i<blobSize; i++ )
			{
				blob[i] = dataBytes[dataPtr];
				dataPtr++;
			}
	
			try
			{
				// The catch turns a blob shorter than eight bytes into a null type, which ends
				// parsing.
				blobType = new String( blob, blobTypeOffset, blobTypeLength );
			}
			catch ( StringIndexOutOfBoundsException e )
			{
				blobType = null;
			}
	
			if ( blobType == null )
				return;

			if ( blobType.equalsIgnoreCase( "BDFH" ) )
			{
				fileHeader = new DescriptorFileHeader( blob );
				String townVersion = Version.getVersion();
				String descVersions = fileHeader.getDescTownVersions();
				// Accepted versions are whitespace-separated tokens. A token matches if it equals
				// the running version ignoring case, or is a lone "*", or is a prefix ending at
				// "*" (case-sensitive via startsWith). For example, "2.1*" accepts "2.1.4", while
				// a token starting with "*" plus more text only matches exactly.
				StringTokenizer tokens = new StringTokenizer( descVersions );
	
				boolean townVersionOK = false;
	
				while( tokens.hasMoreTokens() )
				{
					String current = tokens.nextToken();
	
					if( current.equalsIgnoreCase( townVersion ) )
					{
						townVersionOK = true;
					}
				
					int wildCard = current.indexOf( "*" );
					if( (wildCard > 0 && townVersion.startsWith( current.substring( 0, wildCard ) ) )
					|| current.equalsIgnoreCase( "*" ) )
					{
						townVersionOK = true;
					}
				}

				// On a mismatch, the remaining blobs are skipped and loaded stays false.
				if( townVersionOK == false )
				{
					System.out.println ( "Exit - version mismatch" );
					return;
				}
			}
			else if ( blobType.equalsIgnoreCase( "BDHD" ) )
			{
				// A BDHD blob must be directly followed by its field-list blob; that blob's size
				// is read straight from the next four bytes, before its type is known.
				DescriptorElement theElement = new DescriptorElement( blob );
				if ( dataBytes.length - dataPtr < 4 )
					return;

				subDescrBlobSize = DataFormat.getValueAsInt( dataBytes, dataPtr );

				// The following blob must hold at least its size and type, eight bytes, and fit in
				// the remaining data; otherwise parsing stops.
				if ( subDescrBlobSize < blobTypeOffset + blobTypeLength || subDescrBlobSize > dataBytes.length - dataPtr )
					return;

				byte[] sdesc = new byte[subDescrBlobSize];

				for ( i=0; i<subDescrBlobSize; i++ )
				{
					sdesc[i] = dataBytes[dataPtr];
					dataPtr++;
				}

				String subDesc = new String( sdesc, blobTypeOffset, blobTypeLength );

				// A following blob of any other type is still consumed, and the element is stored
				// with no field list attached.
				if ( subDesc.equalsIgnoreCase( "BDFL" ) )
					theElement.storeInElementFieldList( new DescriptorElementFieldList( sdesc ) );
	
				elements.add( elements.size(), theElement );
			}
			else if( blobType.equalsIgnoreCase( "MLVA" ) )
			{
				MatchListEntry theEntry = new MatchListEntry( blob );
				matchList.put( new Integer( theEntry.getMatchListHeader().getEntryTag() ), theEntry );
			}
			else if( blobType.equalsIgnoreCase( "BVMD" ) )
			{
				BlobDescriptor theDescriptor = new BlobDescriptor( blob );
				modelDescriptors.add( modelDescriptors.size(), theDescriptor );
			}
			else if( blobType.equalsIgnoreCase( "BVBC" ) )
			{
				BreakCondition theCondition = new BreakCondition( blob );
				breakConditions.add( breakConditions.size(), theCondition );
			}
			else if( blobType.equalsIgnoreCase( "BVCA" ) )
			{
				Calculator theCalculator = new Calculator( blob );
				calculators.add( calculators.size(), theCalculator );
			}
			else if( blobType.equalsIgnoreCase( "BVFF" ) )
			{
				FormatDescriptor theDescriptor = new FormatDescriptor( blob );
				formatters.put( new Integer( theDescriptor.getHeader().getEntryTag() ), theDescriptor );
			}
			else if( blobType.equalsIgnoreCase( "DBUS" ) )
			{
				FieldDescriptor theDescriptor = new FieldDescriptor( blob );
				subDescriptors.add( subDescriptors.size(), theDescriptor );
			}
		}
		loaded = true;

		// Expansion runs only after a complete parse, so every DBUS blob anywhere in the file is
		// available to it.
		includeSubDescriptors();
	}

	public boolean isLoaded()
	{
		return loaded;
	}


	/**
	 * For each element, every field with data type 42 is followed by the fields of the sub
	 * descriptor whose entry tag equals the field's sub descriptor tag. Multi-type sub descriptors
	 * keep the tag field; single-type ones drop it. A tag with no matching sub descriptor leaves
	 * the field as it is.
	 */
	public void includeSubDescriptors()
	{

		// for each element
		// go through the fields of the element
		// when a field has data type 42, include the fields of the sub descriptor
		// for the tag value after it
		// for single sub descriptors remove the field that holds the tag

		// first loop through all the elements
		for(int i=0;i<elements.size();i++)
		{
			// get hold of the element
			DescriptorElement theElement = ((DescriptorElement) elements.get(i));
			// Holds the number of fields just inserted, used to step j past them.
			int elementOffset = 0;

       		// loop through the fields of the element
			for( int j=0; j<theElement.getElementFieldList().getFieldList().size(); j++ )
			{
				DescriptorElementField theField = (DescriptorElementField) theElement.getElementFieldList().getFieldList().get(j);
				// The loop bound re-reads the list size on each pass, so it sees the inserted
				// fields.
				if( theField.getFieldDataType() == 42 )
				{
					int functionTag = theField.getSubDescriptorTag();
					FieldDescriptor theDescriptor = getSubDescriptorByFunctionTag( functionTag );
					if ( theDescriptor != null )
					{
						// insert the sub descriptor fields after the current field in one go
						theElement.getElementFieldList().getFieldList().addAll( j+1, theDescriptor.getValuesList() );

						// get the repeat offset number
						// if the field was inside the repeat offset add the number of fields to the
						// repeat offset as well
						if ( j < theElement.getRepeatOffset() && theElement.getRepeatOffset() != 255 )
						{
							// For example, with repeat offset 5 and a tag field at j=2, a
							// three-field single sub descriptor inserts 3 and removes 1, giving 7;
							// a multi one gives 8. A repeat offset of 255 is never shifted.
							if ( theDescriptor.getHeader().getType() == FieldHeader.TYPE_MULTI )
								theElement.setRepeatOffset( theElement.getRepeatOffset() + theDescriptor.getValuesList().size() );
							else
								theElement.setRepeatOffset( theElement.getRepeatOffset() + theDescriptor.getValuesList().size() - 1 );
						}

						if ( theDescriptor.getHeader().getType() == FieldHeader.TYPE_SINGLE )
						{
							// remove the field that contains the tag for the subdescriptor
							theElement.getElementFieldList().getFieldList().remove( j );
							// Trace for the single case: the tag at 2 is removed, the inserted
							// fields sit at 2 to 4, and j becomes 1 then 4 after the skip. In the
							// multi case, the fields sit at 3 to 5 and j ends at 5. Either way,
							// inserted fields are not rescanned for type 42.
							j--;
						}

						elementOffset = theDescriptor.getValuesList().size();

						j+=elementOffset;

						// The tag field's break condition tag moves onto the last inserted field.
						// A new copy replaces that list entry, so the object taken from the sub
						// descriptor's list is not changed.
						if ( theField.getBreakConditionTag() != 0 )
						{
							DescriptorElementField temp = new DescriptorElementField( (DescriptorElementField) theElement.getElementFieldList().getFieldList().get( j ) );
							temp.setBreakConditionTag( theField.getBreakConditionTag() );
							theElement.getElementFieldList().getFieldList().set( j, temp );
							theField.setBreakConditionTag( 0 );
						}
					}
				}
			}
		}

	}




	public DescriptorFileHeader getFileHeader()
	{
		return fileHeader;
	}


	/**
	 * Returns the first element whose id and version both match, or null.
	 */
	public DescriptorElement getDescriptorElementByID( int ID, int version )
	{
		DescriptorElement theElement = null;

		for( int i=0; i<elements.size(); i++ )
		{
			theElement = (DescriptorElement) elements.get(i);
			if ( theElement.getBlobId() == ID && theElement.getBlobVersion() == version )
				return theElement;
		}

		return null;
	}



	/**
	 * Searches the elements of d, not of this descriptor. Names are trimmed and upper-cased before
	 * a prefix test, so name must be upper case to match; for example, "ABC" matches an element
	 * named " abcdef ".
	 */
	public DescriptorElement getDescriptorElementByName( Descriptor d, String name )
	{
		DescriptorElement theElement = null;

		for ( int i=0; i<d.elements.size(); i++ )
		{
			theElement = (DescriptorElement) d.elements.get(i);
			if ( theElement.getBlobElementName().trim().toUpperCase().startsWith( name ) )
				return theElement;
		}
		return null;
	}


	public DescriptorElement getDescriptorElementByName( String name )
	{
		DescriptorElement theElement = null;

		for( int i=0; i<elements.size(); i++ )
		{
			theElement = (DescriptorElement) elements.get(i);
			if ( theElement.getBlobElementName().trim().toUpperCase().startsWith( name ) )
				return theElement;
		}
		return null;
	}


	/**
	 * Uses the same prefix rule as getDescriptorElementByName and returns every match in file
	 * order, or an empty list.
	 */
	public LinkedList getAllDescriptorElementsByName( String name )
	{
		LinkedList returnList = new LinkedList();
		DescriptorElement theElement = null;

		for ( int i=0; i<elements.size(); i++ )
		{
			theElement = (DescriptorElement) elements.get(i);
			if ( theElement.getBlobElementName().trim().toUpperCase().startsWith( name ) )
				returnList.add( theElement );
		}
		return returnList;
	}


	public LinkedList getElementList()
	{
		return elements;
	}


	public HashMap getMatchList()
	{
		return matchList;
	}


	public HashMap getFormatterMap()
	{
		return formatters;
	}


	public LinkedList getCalculatorList()
	{
		return calculators;
	}


	public LinkedList getModelDescriptorList()
	{
		return modelDescriptors;
	}


	public LinkedList getBreakConditionList()
	{
		return breakConditions;
	}


	/**
	 * Returns the first sub descriptor with this entry tag, or null; includeSubDescriptors relies
	 * on the null result to leave a field unexpanded.
	 */
	public FieldDescriptor getSubDescriptorByFunctionTag( int tag )
	{
		for( int i=0; i<subDescriptors.size(); i++ )
		{
			if( (( (FieldDescriptor) subDescriptors.get(i) )).getHeader().getEntryTag() == tag )
				return (FieldDescriptor) subDescriptors.get(i);
		}
		return null;
	}


	/**
	 * Uses an exact, case-sensitive name comparison, unlike the prefix match used for elements.
	 */
	public FieldDescriptor getSubDescriptorByName( String name )
	{
		for( int i=0; i<subDescriptors.size(); i++ )
		{
			if( (( (FieldDescriptor) subDescriptors.get(i) )).getHeader().getEntryName().compareTo( name ) == 0 )
				return (FieldDescriptor) subDescriptors.get(i);
		}
		return null;
	}
}
