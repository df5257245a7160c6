/*
 * Shared size constants for descriptor parsing. They hold single-bit flag masks, the byte widths
 * of primitive values, and the fixed string widths used when no length prefix is stored.
 */
package town.dataserver.blobdecoder.descriptor;

public class DescriptorSizes 
{
	public static final short FLAG_BIT1 = 1;
	public static final short FLAG_BIT2 = 2;
	public static final short FLAG_BIT4 = 4;
	public static final short FLAG_BIT8 = 8;

	public static final short INT_SIZE = 4;
	public static final short LONG_SIZE = 8;
	public static final short DOUBLE_SIZE = 8;
	
	public static final short DEFAULT_STRING_SIZE = 24;
	
	public static final short ENTRY_HEADER_SIZE = 36;
	public static final short DEFAULT_ENTRY_NAME_SIZE = 12;
}
