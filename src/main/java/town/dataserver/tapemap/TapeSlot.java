/*
 * Holds one tape-map cell: per-entry flag, value and mark arrays, all sized by the constructor,
 * plus the row and column where the cell sits. TapeMap fills it while decoding, and readers query
 * it by entry index.
 */
package town.dataserver.tapemap;

import java.io.Serializable;

public class TapeSlot implements Serializable
{
	private static final long serialVersionUID = 7827590436877177731L;
	
	/**
	 * Each entry's flags are OR-ed together from the FLAG_BIT_ constants, so several can be set at
	 * once.
	 */
	private int flags[];
	private int values[];
	private boolean marked[];
	private int rowIndex;
	private int columnIndex;
	public static final int FLAG_NONE = 0;
	public static final int FLAG_BIT_1 = 1;
	public static final int FLAG_BIT_2 = 2;
	public static final int FLAG_BIT_4 = 4;
	public static final int FLAG_BIT_8 = 8;
	public static final int FLAG_BIT_16 = 16;
	public static final int FLAG_BIT_32 = 32;
	public static final int FLAG_BIT_64 = 64;
	public static final int FLAG_BIT_128 = 128;
	public static final int FLAG_BIT_256 = 256;
	public static final int FLAG_BIT_512 = 512;
	public static final int FLAG_BIT_1024 = 1024;
	public static final int FLAG_BIT_2048 = 2048;
	public static final int FLAG_BIT_4096 = 4096;

	/**
	 * size is the number of entries; every indexed accessor throws ArrayIndexOutOfBoundsException
	 * for an index outside 0 to size - 1.
	 */
	public TapeSlot(int size)
	{
		flags = new int[size];
		values = new int[size];
		marked = new boolean[size];
	}

	public int getFlags(int index)
	{
		return flags[index];
	}

	public int getValue(int index)
	{
		return values[index];
	}

	/**
	 * Adds without clearing, so flags already set stay set.
	 */
	public void addFlag(int index, int flag)
	{
		flags[index] |= flag;
	}

	public void setValue(int index, int value)
	{
		values[index] = value;
	}

	public void setRowIndex(int rowIndex)
	{
		this.rowIndex = rowIndex;
	}

	public int getRowIndex()
	{
		return rowIndex;
	}

	public void setMarked(int index, boolean marked)
	{
		this.marked[index] = marked;
	}

	public boolean isMarked(int index)
	{
		return marked[index];
	}

	public void setColumnIndex(int columnIndex)
	{
		this.columnIndex = columnIndex;
	}

	public int getColumnIndex()
	{
		return columnIndex;
	}

}
