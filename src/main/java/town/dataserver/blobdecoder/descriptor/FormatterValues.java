package town.dataserver.blobdecoder.descriptor;

import town.dataserver.tools.DataFormat;

/**
 * One value of a formatter (BVFF): u32 type (0 equal, 1 between, 2 any, 3 less,
 * 4 greater, 5 default), value and value2 (each a u32 length and the text),
 * u32 font style, u32 foreground and u32 background colour.
 * The defaults leave a value unformatted.
 */
public class FormatterValues
{
	private int type = 0;
	private String value = "";
	private String value2 = "";
	private int fontStyle = 0;
	private int foregroundColor = 0;
	private int backgroundColor = 0xFF;

	public int parse(byte[] buffer, int pos)
	{
		type = DataFormat.getValueAsInt(buffer, pos);
		int[] p = { pos + 4 };
		// Both strings always use the version 5 layout, a u32 length and the bytes, whatever the
		// descriptor's version.
		value = DescriptorElementHeader.readString(buffer, p, 5);
		value2 = DescriptorElementHeader.readString(buffer, p, 5);
		fontStyle = DataFormat.getValueAsInt(buffer, p[0]);
		foregroundColor = DataFormat.getValueAsInt(buffer, p[0] + 4);
		backgroundColor = DataFormat.getValueAsInt(buffer, p[0] + 8);
		// The three u32 after value2 take 12 bytes; the result is the position after this value.
		return p[0] + 12;
	}

	public int getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}

	public String getValue2()
	{
		return value2;
	}

	public int getFontStyle()
	{
		return fontStyle;
	}

	public int getForegroundColor()
	{
		return foregroundColor;
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}
}
