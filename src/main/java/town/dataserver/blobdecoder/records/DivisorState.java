/*
 * Holds the precomputed parameters for one divisor, plus the latest divideStep quotient and
 * remainder, shared between Divider's computeParams and divideStep.
 */
package town.dataserver.blobdecoder.records;

public class DivisorState
{
	public long divisor;
	public long shift;
	public long reciprocal;
	public long normalizedDivisor;
	
	// Result of 64-bit Divide in these
	public long quotient;
	public long remainder;
	
	final Divider owner;
	
	public DivisorState( Divider owner )
	{
		this.owner = owner;
		divisor = 0L;
		shift = 0L;
		reciprocal = 0L;
		normalizedDivisor = 0L;
		quotient = 0L;
		remainder = 0L;
	}
	
};
