package town.dataserver.blobdecoder;

/**
 * DumpEntry describes one line of the dump report with name, kind and info text.
 */

public class DumpEntry {

	/**
	 * Constants to define the event status and the report labels.
	 */
	static String STATUS_PASSED = "PASSED";
	static String STATUS_WARNING = "WARNING";
	static String STATUS_FAILED = "FAILED";

	static String LABEL_CHECKING_STRUCTURE = "Checking Dump structure";
	static String LABEL_ADDING_EVENTLIST = "Adding to Eventlist";
	static String LABEL_DECODING_BINARY = "Decoding Binary Data";
	static String LABEL_DUMP_TIME = "Dump Time";
	static String LABEL_SKIP_EMPTY = "Skip empty entry";

	/**
	 * The name of the entry
	 */
	String name;

	/**
	 * The type of the entry
	 */
	String kind;

	/**
	 * Additional information text.
	 */
	String info;

	/**
	 * Constructor
	 *
	 * @param pName the event name
	 * @param pKind the event type
	 * @param pInfo the information text
	 */
	public DumpEntry(String pName, String pKind, String pInfo) {
		// All three arguments must be non-null, since trim() is called on each. Blanks are
		// stripped so the padded report columns line up.
		name = pName.trim();
		kind = pKind.trim();
		info = pInfo.trim();
	}

	/**
	 * Get the event name
	 *
	 * @return event the name of the event
	 */
	String getName() {
		return name;
	}

	/**
	 * Get the event type.
	 *
	 * @return the event type
	 */
	public String getKind() {
		return kind;
	}

	/**
	 * Get the event type.
	 *
	 * @return the event type
	 */
	public String getKindText() {
		return kind;
	}

	/**
	 * Convert the entry as table line.
	 *
	 * @return the table line.
	 */
	@Override
	public String toString() {
		// The name is padded to 30 columns and the kind to 10. Longer values are not cut and push
		// the later columns right.
		return String.format("%-30s %-10s %s ", name, kind, info);
	}

}
