package town.dataserver.blobdecoder;

/**
 * The drive clock: turns a count of clock ticks into seconds and nanoseconds.
 */
public class DumpTimeBase {
	private long frequency = 300006007;
	private long seconds = 0;
	private long subseconds = 0;

	/** Sets the clock frequency in Hz. */
	public void configure(int frequency, boolean unused1, boolean unused2) {
		this.frequency = frequency;
	}

	/** Sets the unsigned tick count to convert. */
	public void setTimeValue(long ticks) {
		// Unsigned division, so a tick count with the top bit set is not taken as negative.
		seconds = Long.divideUnsigned(ticks, frequency);
		// The remainder is below frequency, so times 1e9 stays within a long. Example: 450000000
		// ticks at 400 MHz give 1 s and 125000000 ns.
		subseconds = Long.remainderUnsigned(ticks, frequency) * 1000000000L / frequency;
	}

	public long getSeconds() {
		return seconds;
	}

	/** The part of a second, in nanoseconds. */
	public long getSubseconds() {
		return subseconds;
	}
}
