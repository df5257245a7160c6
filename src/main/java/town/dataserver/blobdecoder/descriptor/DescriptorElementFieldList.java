package town.dataserver.blobdecoder.descriptor;

import java.util.LinkedList;

/**
 * BDFL: the fields of the element before it, a record header and field records up to the
 * record's size. parseSUBD reads the fields of a sub-descriptor (DBUS) the same way.
 */
public class DescriptorElementFieldList implements java.io.Serializable
{
	private static final long serialVersionUID = 6410935826581924013L;

	private LinkedList fieldList = new LinkedList();

	public DescriptorElementFieldList()
	{
	}

	public DescriptorElementFieldList(byte[] buffer)
	{
		DescriptorElementHeader header = new DescriptorElementHeader(buffer);
		parseFields(buffer, header.getSize(), header.getEntrySize(), header.formatVersion, false);
	}

	/**
	 * A null list gives an empty one. Each field goes through DescriptorElementField's copy
	 * constructor.
	 */
	public DescriptorElementFieldList(DescriptorElementFieldList list)
	{
		if (list == null)
			return;
		for (int i = 0; i < list.fieldList.size(); i++)
			fieldList.add(new DescriptorElementField((DescriptorElementField) list.fieldList.get(i)));
	}

	public LinkedList getFieldList()
	{
		return fieldList;
	}

	public void parseSUBD(byte[] buffer)
	{
		FieldHeader header = new FieldHeader(buffer);
		// TYPE_MULTI marks every parsed field as part of a variable-data sub-descriptor.
		parseFields(buffer, header.getSize(), header.getEntrySize(), header.entryVersion,
				header.getType() == FieldHeader.TYPE_MULTI);
	}

	private void parseFields(byte[] buffer, int pos, int end, int version, boolean partOfVarData)
	{
		// Each parse returns the position after its field. It must advance, or this loop never
		// ends, and a field reaching past end is still added.
		while (pos < end)
		{
			DescriptorElementField field = new DescriptorElementField(version);
			pos = field.parse(buffer, pos);
			field.setPartOfVarDataSubDescriptor(partOfVarData);
			fieldList.add(field);
		}
	}
}
