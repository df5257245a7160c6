/*
 * Holds two public mutable ints; the no-argument constructor zeroes both.
 */
package town.dataserver.blobdecoder.records;

public class IntPair {
	public int first;
	public int second;

	public IntPair() {
		first = 0;
		second = 0;
	}

	public IntPair(int pFirst, int pSecond) {
		first = pFirst;
		second = pSecond;
	}
}
