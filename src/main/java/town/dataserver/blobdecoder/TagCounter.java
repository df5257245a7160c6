package town.dataserver.blobdecoder;

/**
 * <p/>
 * Tag counters keep track how often a specific element
 * needs to be counted before a given entrytag applies.
 * E.g. if an entry is tagged on the 3rd occurence of a value then
 * this counter would be initialized with count = 3
 */
public class TagCounter {

    public final static byte TYPE_1 = 1;
    public final static byte TYPE_2 = 2;
    public final static byte TYPE_3 = 3;

    private int tag;
    private int limit;
    private byte type;
    /**
     * The counter starts at 1, so a limit of 3 returns true on the third call. Once the limit is
     * reached, further calls keep returning true without advancing.
     */
    private int counter = 1;

    /**
     * @param tag   The entrytag
     * @param count The count how often an element may occur before the tag is added
     * @param type  The counter type
     */
    public TagCounter(int tag, int count, byte type) {
        this.tag = tag;
        this.limit = count;
        this.type = type;
    }

    /**
     * Creates a counter whose limit is raw_size * chh + chl; the type stays 0
     *
     * @param tag      The entrytag
     * @param raw_size The raw data size
     * @param chh      multiplier of the raw data size
     * @param chl      value added to the product
     */
    public TagCounter(int tag, int raw_size, int chh, int chl) {
        // Example: raw_size 10, chh 2 and chl 4 give a limit of 24. This is computed in int
        // arithmetic.
        this.limit = raw_size * chh + chl;
        this.tag = tag;
    }

    /**
     * Lets the counter advance by one and returns true if the
     * counting limit is reached
     *
     * @return true if the counting limit is reached false otherwise
     */
    public boolean advanceUntilLimit() {
        // A limit below 1 is not reached by counting up from 1, so such a counter keeps returning
        // false.
        if (counter == limit) {
            return true;
        } else {
            ++counter;
            return false;
        }
    }

    /**
     * Returns the entrytag of this counter
     */
    public int getTag() {
        return tag;
    }

    /**
     * Returns the type of the counter.
     */
    public byte getType() {
        return type;
    }
}
