/*
 * Turns a byte buffer into a BlobHeader and an ordered list of BlobElement records. Parsing starts
 * right after the header and reads elements back to back until the offset reaches the header's
 * entry size.
 */
package town.dataserver.blobdecoder.descriptor;

import java.util.LinkedList;

public class BlobDescriptor 
{
	private BlobHeader header = null;
	private LinkedList values = new LinkedList();
	
	public BlobHeader getHeader()
	{
		return this.header;
	}
	
	public LinkedList getValuesList()
	{
		return this.values;
	}

	public BlobDescriptor(byte[] buffer)
	{
		parse(buffer);
	}
	
	private void parse(byte[] buffer)
	{
		int pos = 0;
		
		this.header = new BlobHeader(buffer);

		pos += header.getSize(); 
		
		// Each parse call returns the offset just past its element, so the loop only stops once an
		// element ends at or beyond the entry size.
		while (pos < header.getEntrySize())
		{
			BlobElement blobElement = new BlobElement(); 
			pos = blobElement.parse(buffer, pos, header.entryVersion);
			
			values.add(values.size(), blobElement);
		}
	}
}
