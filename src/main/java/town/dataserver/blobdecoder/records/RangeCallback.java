/*
 * Single-method callback taking curTime, swID and curIntegralSwID; its bit and year constants are
 * implicitly public static final.
 */
package town.dataserver.blobdecoder.records;

public interface RangeCallback {

    int BIT_1 = 1;
    int BIT_2 = BIT_1 << 1;
    int BIT_4 = BIT_2 << 1;
    int BIT_8 = BIT_4 << 1;
    int BIT_16 = BIT_8 << 1;
    int BIT_32 = BIT_16 << 1;
    int BIT_64 = BIT_32 << 1;
    int SECONDS_PER_YEAR = 60 * 60 * 24 * 365;

    void onRange(long curTime, long swID, long curIntegralSwID);
}
