package town.dataserver.blobdecoder;

/**
 * A span of an event's fields, start to end inclusive, decoded once or repeated
 * until the data ends. The type is that of the break rule that closed the range.
 */
public class RepeatRange implements java.io.Serializable {
	private static final long serialVersionUID = 2609417365217059613L;

	private int start;
	private int end;
	private boolean repeat;
	private boolean exclusive = false;
	private int type = 0;

	public RepeatRange(int start, int end, boolean repeat) {
		this.start = start;
		this.end = end;
		this.repeat = repeat;
	}

	public int getStart() {
		return start;
	}

	/** The last field of the range; an exclusive range ends before its break field. */
	public int getEnd() {
		// end is kept as given. Example: a range 2 to 5 marked exclusive reports end 4.
		return exclusive ? end - 1 : end;
	}

	/**
	 * An exclusive range still subtracts one from the new end when it is read.
	 */
	public void setEnd(int end) {
		this.end = end;
	}

	public boolean isRepeat() {
		return repeat;
	}

	/** The break field ends the range without being part of its repeated rows. */
	public void markExclusive() {
		exclusive = true;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
