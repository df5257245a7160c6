/*
 * Builds a FieldHeader and a list of fields from the same buffer. DescriptorElementFieldList does
 * the field parsing and hands back its list.
 */
package town.dataserver.blobdecoder.descriptor;

import java.util.LinkedList;

public class FieldDescriptor 
{
	private FieldHeader header = null;
	private LinkedList fields = new LinkedList();
	
	public FieldHeader getHeader()
	{
		return this.header;
	}
	
	public LinkedList getValuesList()
	{
		return this.fields;
	}

	public FieldDescriptor(byte[] buffer)
	{
		parse(buffer);
	}
	
	private void parse(byte[] buffer)
	{
		this.header = new FieldHeader(buffer);
		DescriptorElementFieldList fieldsParser = new DescriptorElementFieldList();
		// The field parser gets the whole buffer, not an offset past the header.
		fieldsParser.parseSUBD(buffer);
		
		fields.addAll(fieldsParser.getFieldList());
	}
}
