/*
 * Converts a pair of 32-bit words into whole seconds and milliseconds by shift-and-subtract
 * division, and renders second counts as day, hour, minute and second text. The constructor
 * computes everything once; the getters only return the stored results.
 */
package town.dataserver.blobdecoder.records;

import java.util.Calendar;

import town.dataserver.tools.DataFormat;
import town.dataserver.tools.StringUtil;

public class DumpTime {
	long seconds;
	long millis;
	long dumpIndex;
	static final int BIT_1 = 1;
	static final int BIT_2 = BIT_1 << 1;
	static final int BIT_4 = BIT_2 << 1;
    static final int BIT_8 = BIT_4 << 1;
    static final int BIT_16 = BIT_8 << 1;
    static final int BIT_32 = BIT_16 << 1;
    static final int BIT_64 = BIT_32 << 1;
    static final int SECONDS_PER_YEAR = 60 * 60 * 24 * 365;

    /**
     * upper is the high word and lower the low word of the dividend, which is divided by
     * 264000000. With upper 0 and lower 264000033 the quotient is 1 and the remainder 33, giving
     * seconds 1 and millis 33 / 33 * 125 = 125.
     */
    public DumpTime(int upper, int lower, int pDumpIndex) {

        dumpIndex = pDumpIndex;

        long remainder = upper;
        long division = lower & ~0;
        long root = 0;

        long testDiv;
        long scale = 0;

        {
            {    // scale the divisor up to the remainder
                // Starts at 33 quotient bits, one per bit of lower plus the first comparison; each
                // doubling of the divisor adds a bit and is counted in scale, until the divisor
                // reaches upper or leaves 31 bits.
                int numOfBits = 32 + 1;
                long initialDiv = 264000000L;
                while (((initialDiv < remainder)
                        && (0 == (initialDiv & ~0x7fffffffL)))) {    // no overflow
                    numOfBits++;
                    scale++;
                    initialDiv = (initialDiv << 1) & ~0;
                }

                if (0 != (testDiv = numOfBits)) {
                    // shift-and-subtract division, one quotient bit per step
                    while (true) {
                        if (remainder >= initialDiv) {
                            // insert a '1' in 'root'
                            root = ((root << 1) + 1) & ~0;
                            remainder -= initialDiv;
                            remainder = remainder & ~0;
                        } else {
                            root = root << 1;
                            root = root & ~0;
                        }
                        if (0 == --testDiv) {    // last quotient bit
                            break;
                        }
                        remainder = remainder & ~0;
                        remainder = (remainder << 1) & ~0;
                        // Shifts the next bit of lower, from bit 31 downward, into the remainder.
                        remainder |= (division >> (32 - 1)) & 1;
                        division = (division << 1) & ~0;
                    }
                }
            }
        }
        // Shifting by scale undoes the divisor doubling before the millisecond conversion.
        millis = (int) (((remainder >> scale) / 33) * 125);
        seconds = (int) root;
    }

    public long getSeconds() {
        return seconds;
    }

    public long getMillis() {
        return millis;
    }

    String formatTime(int mode) {
        String str = "";
        long s;
        long m;
        long h;
        long d;


        if (seconds >= SECONDS_PER_YEAR && seconds < ((Calendar.getInstance().get(Calendar.YEAR) - 1965) * SECONDS_PER_YEAR)) {
        }
        // For 90061 seconds this yields 1 day, 1 hour, 1 minute and 1 second.
        s = seconds % 60;
        m = (seconds / 60) % 60;
        h = ((seconds / 3600) % 24);
        d = (seconds / (60 * 60 * 24));

        str = Long.toString(d) + "d ";
        str = str + StringUtil.padLeft(Long.toString(h), 2, "0") + "h:";
        str = str + StringUtil.padLeft(Long.toString(m), 2, "0") + "m:";
        str = str + StringUtil.padLeft(Long.toString(s), 2, "0") + "s";

        return str;
    }
    
    
    public static String formatSeconds(long seconds) {
        String str = "";
        long s;
        long m;
        long h;
        long d;
        
        
        s = seconds % 60;
        m = (seconds / 60) % 60;
        h = ((seconds / 3600) % 24);
        d = (seconds / (60 * 60 * 24));
        
        // Day counts from 365 up to (current year - 1965) * 365 go to DataFormat as milliseconds
        // instead of being shown as duration text.
        if (d >= 365 && d < ((Calendar.getInstance().get(Calendar.YEAR) - 1965) * 365)){
            return DataFormat.calcTimeForMilliSeconds(seconds * 1000);
        }

        str = Long.toString(d) + "d ";
        str = str + StringUtil.padLeft(Long.toString(h), 2, "0") + "h:";
        str = str + StringUtil.padLeft(Long.toString(m), 2, "0") + "m:";
        str = str + StringUtil.padLeft(Long.toString(s), 2, "0") + "s";
        
        return str;
    }
}
