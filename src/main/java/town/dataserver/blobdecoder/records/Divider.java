/*
 * Keeps one DivisorState. configure picks a divisor and threshold from driveType, and
 * computeParams derives a bit count, a reciprocal and a normalized divisor for it. divide joins
 * two 32-bit halves into one dividend and runs divideStep to get the quotient. It then multiplies
 * the remainder by 10^9, runs divideStep again, and stores that second quotient as remainder. Each
 * divide call overwrites the public fields quotient and remainder.
 */
package town.dataserver.blobdecoder.records;

/*
    Divides 64-bit values by the divisor selected in configure(),
    using a precomputed reciprocal and a normalized divisor.
*/
public class Divider
{
	private final static boolean debug = false;

	public long quotient;
	public long remainder;

	private long divisor;
	private long threshold;
	private DivisorState state = new DivisorState(this);

	private static long BILLION = 1000000000;

	private static long WORD_BITS = 0x20;
	private static long WORD_BASE = (1L << WORD_BITS);

	/**
	 * high and low split a value into its upper and lower 32-bit words, each masked to 32 bits.
	 */
	private long high( long n ) { return ( ( n >> WORD_BITS ) & ( 0xFFFFFFFFL ) ); }
	private long low( long n ) { return ( n & ( 0xFFFFFFFFL ) ); }
	private long shiftLeft( long n, long bits ) { return n << bits; }
	private long shiftRight( long n, long bits ) { return n >> bits; }
	/**
	 * For a value held in 32 bits, gives -1 when bit 31 is set and 0 otherwise; callers mask this
	 * to 0 or 0xFFFFFFFF.
	 */
	private long signMask( long n ) { return -shiftRight( n, WORD_BITS-1 ); }
	private long maskLow( long n, long mask ) { return ( n & mask & 0xFFFFFFFFL ); }

	public Divider( int driveType, long frequency )
	{
		configure( driveType, frequency );
	}

	public void configure( int driveType, long frequency )
	{
		// The default branch sets only the divisor, so the threshold keeps whatever value it had
		// before.
		switch( driveType )
		{
		case 0:
		case 1:
		case 2:
			threshold = 11000000;
			divisor    = 264000000;
			break;
		case 3:
			threshold = 12500000;
			divisor    = 300000000;
			break;
		case 4:
			threshold = 50000000;
			divisor    = 310000000;
			break;
		case 5:
			threshold = 50000000;
			divisor    = 400000000;
			break;
		default:
			divisor = 300000000;
			break;
		}

		computeParams( state, divisor );
	}

	public void divide( long factorHigh, long factorLow )
	{
		// The high part is shifted into the upper word, so (1, 5) becomes 2^32+5. A factorLow
		// outside 0 to 2^32-1 would spill into the high word.
		factorHigh = (( factorHigh << 32 ) + factorLow );
		divideStep( state, factorHigh );
		quotient = state.quotient;
		// the remainder is scaled by 10^9 and divided again
		factorHigh = ( state.remainder * BILLION );
		divideStep( state, factorHigh );
		remainder = state.quotient;
	}

	void computeParams( DivisorState ptr, long divisor )
	{
		long l = 1;
		long d = divisor;

		// l ends as the bit length of the divisor. For 300000000, which lies between 2^28 and
		// 2^29, l is 29 and d becomes 2^29.
		while ( d >= 2 ) { d >>= 1; l++; }

		d = 1;
		for ( long p = l; p > 0; p-- ) { d <<= 1; }

		long m = ( ( WORD_BASE * (d-divisor) ) - 1 ) / divisor;

		ptr.divisor = divisor;
		ptr.shift = l;
		ptr.reciprocal = m;
		// Shifting by 32-l puts the divisor's top bit at bit 31; for 300000000 that is a shift of
		// 3, giving 2400000000.
		ptr.normalizedDivisor = shiftLeft( divisor, ( WORD_BITS-l ) );

		if ( debug ) System.out.println("d="+ptr.divisor+" m="+ptr.reciprocal+
			" dnorm="+ptr.normalizedDivisor+" N="+WORD_BITS+" l="+ptr.shift+" 2^N="+
			Long.toHexString( WORD_BASE ) + " 2^l="+ Long.toHexString( d ) );
	}

	/**
	 * Divides a two-word dividend by the one-word divisor using the precomputed reciprocal: it
	 * estimates q1 with a multiply, then corrects it once, and writes the quotient and remainder
	 * into ptr.
	 */
	void divideStep( DivisorState ptr, long dividend )
	{
		long divisor    	= ptr.divisor;
		long l          	= ptr.shift;
		long m          	= ptr.reciprocal;
		long dnorm  	= ptr.normalizedDivisor;
		long n2         	= shiftLeft( high(dividend), WORD_BITS-l )
												+ shiftRight( low(dividend), l );

		if ( debug ) System.out.println(
			"n=" + dividend +
			" DIV64_SLL(DIV64_HI(n), DIV64_N - l)=" + shiftLeft( high(dividend), WORD_BITS-l ) + " DIV64_HI(n)=" + high(dividend) +
			" DIV64_SRL(DIV64_LO(n), l)=" + shiftRight( low(dividend), l ) + " DIV64_LO(n)=" + low(dividend) );
		long n10   		= 0xFFFFFFFFL & shiftLeft( low(dividend), WORD_BITS-l );
		long n1    		= 0xFFFFFFFFL & signMask( n10 );
		long nadj   		= 0xFFFFFFFFL & ( n10 + maskLow( n1, ( dnorm - WORD_BASE ) ) );
		long q1    		= 0xFFFFFFFFL & ( n2  + high( ( 0xFFFFFFFFL & m ) * ( 0xFFFFFFFFL & (n2-n1) ) + nadj ) );

		// r becomes dividend minus (q1+1) times the divisor.
		long r  	= dividend - WORD_BASE*divisor;
		r   	= r + ( WORD_BASE-1-q1 )*divisor;

		// When r is negative, its high word is all ones, so q falls back to q1 and the divisor is
		// added back into the low word; otherwise q is q1+1.
		long q		= 0xFFFFFFFFL & (( high(r) - (WORD_BASE-1-q1) ) + WORD_BASE );
		r	= 0xFFFFFFFFL & ( low(r) + maskLow(( divisor-WORD_BASE ), high(r)));

		if( debug ) System.out.println(
			"n=" + dividend + " n2=" + n2 + " n10=" + n10 + " n1=" + n1 +
			" nadj=" + nadj + " q1=" + q1 + " q=" + q + " r=" + r );

		// Result of 64-bit Divide in "quotient" and "remainder"
		ptr.quotient  = q;
		ptr.remainder = r;
	}
}
