/*
 * Produces 32-bit pseudo-random ints with the Mersenne Twister. One of the setSeed overloads fills
 * a 624-word state array and leaves index at 624. Each nextInt call then tempers one word, and
 * when index reaches 624 it first regenerates all 624 words. Every constructor seeds, so nextInt
 * is never reached with a null state. nextBytes splits ints into big-endian bytes, and the
 * command-line main prints them through toHexString.
 */
package com.calvilin.tacacs.util;

import com.calvilin.tacacs.TAC;

//------------------------------------------------------------------------------
// Mersenne Twister pseudo-random number generator.
//------------------------------------------------------------------------------

public final class Mersenne
{
	/**
	 * Generator state; index is the next word to temper, and a value of 624 or more makes nextInt
	 * regenerate the whole array first.
	 */
	private int[] state;
	private int   index;
	/**
	 * Lets mag01[y & 1] XOR in the twist constant only when y's low bit is 1, without a branch.
	 */
	private int[] mag01;

	//------------------------------------------------------------------------------
	// Mersenne-Twister requires a seed
	//------------------------------------------------------------------------------

   	public Mersenne() {
        	// The long overload keeps only the low 32 bits of the millisecond clock.
        	setSeed(System.currentTimeMillis()) ;
	}

	public Mersenne(int s) {
        	setSeed(s) ;
	}

	public Mersenne(int[] s) {
        	setSeed(s) ;
	}

	public Mersenne(byte[] s) {
        	setSeed(s) ;
	}

	//------------------------------------------------------------------------------
	
	public synchronized void setSeed(long s)
	{
		// initialize the state
		state = new int[624] ;

		// set the mag01
		mag01 = new int[2] ;
		mag01[0] = 0 ;
		mag01[1] = 0x9908b0df ;

		state[0]	= (int)(s & 0xffffffff) ;
		// Ends with index at 624, so the first nextInt regenerates before tempering; int
		// arithmetic wraps modulo 2^32.
		for (index = 1; index < 624; index++)
		{
			state[index] = 1812433253 * (state[index-1] ^
					(state[index-1] >>> 30)) +
					index ;
			state[index] &= 0xffffffff ;
		}
	}

	// take a shot a turning an array seed into an int seed

	public synchronized void setSeed(byte[] s) {
		// Rounds up to whole ints: 10 bytes give 2 full words plus 1 partial, so 3 ints.
		int[] seed = new int[ s.length / 4 + (s.length % 4 > 0 ? 1 : 0) ] ;

		int pos = 0 ;
		for (int i = 0 ; i < s.length / 4 ; i++) {
			// No mask is needed on the top byte because shifting by 24 pushes its sign-extension
			// bits out.
			seed[i] = s[pos] << 24 ;
			seed[i] |= (s[pos + 1] & 0xff) << 16 ;
			seed[i] |= (s[pos + 2] & 0xff) << 8 ;
			seed[i] |= (s[pos + 3] & 0xff) ;
			pos += 4 ;
		}

		// pick up any slack
		int tmp = 0 ;
		// Cases fall through and right-align the leftovers: bytes 0x12,0x34 enter at case 2,
		// giving 0x1200, then case 1 adds 0x34 to make 0x1234.
		switch (s.length % 4) {
		case 4:	tmp |= s[pos++] << 24 ;
		case 3:	tmp |= (s[pos++] & 0xff) << 16 ;
		case 2:	tmp |= (s[pos++] & 0xff) << 8 ;
		case 1:	tmp |= (s[pos++] & 0xff) ;
			break ;
		case 0: break ;
		}

		if (s.length % 4 > 0) {
			seed[s.length / 4] = tmp ;
		}

		// An empty byte array becomes an empty int array, which the int[] overload rejects.
		setSeed(seed) ;
	}

	public synchronized void setSeed(int[] initKey)
	{
		if (initKey.length == 0) {
			throw new java.lang.IllegalArgumentException(TAC.toString("")) ;
		}

		// Resets the state from a fixed base, and sets index to 624, before the key is mixed in.
		initState(19650218) ;

		int  i     = 1;
		int  j     = 0;
		// Runs at least 624 steps so every state word is touched, and more when the key is longer
		// so every key word is used.
		int  limit = initKey.length > 624 ? initKey.length : 624 ;

		while (limit != 0) {
			state[i] =
			(state[i] ^ ((state[i-1] ^ (state[i-1] >>> 30)) * 1664525)) +
			initKey[j] + j;

			state[i] &= 0xffffffff ;
			i++ ;
			j++ ;
			// Slot 0 takes the last word and i restarts at 1, because each step reads state[i-1].
			if (i >= 624) {
				state[0] = state[623] ;
				i=1 ;
			}
			if (j >= initKey.length)
				j = 0 ;

			limit-- ;
		}

		// Continues from wherever the first pass left i and runs 623 more steps.
		for (limit = 624-1 ; limit != 0 ; limit--) {
			state[i] = 
			(state[i] ^ ((state[i-1] ^ (state[i-1] >>> 30)) * 1566083941)) - i ;
			state[i] &= 0xffffffff ;
			i++ ;
			if (i >= 624) {
				state[0] = state[623] ;
				i = 1 ;
			}
		}

		state[0] = 0x80000000 ; // MSB is 1; assuring non-zero initial array
	}

	// initState is an internal method from the initialization section

	private final void initState (int s)
	{
		state = new int[624] ;
		state[0] = s & 0xffffffff ;
		for (index=1; index<624; index++)
		{
			state[index] = 69069 * state[index-1] ;
		}

		mag01 = new int[2] ;
		mag01[0] = 0 ;
		mag01[1] = 0x9908b0df ;
	}

	//------------------------------------------------------------------------------

	public int nextInt()
	{
   		int y ;

   		if (index >= 624) // generate N words at one time
   		{
      			int k ;

      			// The first 227 words (624 - 397) read state[k + 397], which has not yet been
      			// regenerated in this pass.
      			for (k = 0; k < 227; k++) {
				y = (state[k] & 0x80000000) | 
				    (state[k + 1] & 0x7fffffff) ;
         			state[k] = state[k + 397] ^ (y >>> 1) ^ mag01[y & 1] ;
			}
      			// From here k + 397 wraps past the end, so it reads state[k - 227], which this
      			// pass has already regenerated.
      			for ( ; k < 623; k++) {
				y = (state[k] & 0x80000000) |
			            (state[k + 1] & 0x7fffffff) ;
         			state[k] = state[k - 227] ^ (y >>> 1) ^ mag01[y & 1] ;
			}
      			y = (state[623] & 0x80000000) | (state[0] & 0x7fffffff) ;
      			state[623] = state[396] ^ (y >>> 1) ^ mag01[y & 1] ;

      			index = 0 ;
   		}

   		y = state[index++] ;
   		y ^= y >>> 11 ;
   		y ^= (y << 7)  & 0x9d2c5680 ;
   		y ^= (y << 15) & 0xefc60000 ;
   		y ^= y >>> 18 ;

   		return y ;
	}

	//------------------------------------------------------------------------------
	// Fill the buffer with random bytes
	//------------------------------------------------------------------------------

	public void nextBytes(byte[] buf) {
		// use integer representation of the byte array
		int i, e ;

		// Writes the high byte first, and e advances by 4 for each int.
		for (i = 0, e = 0 ; i < buf.length / 4 ; i++) {
			int tmp = nextInt() ;
			buf[e++] = (byte)(tmp >>> 24) ;
			buf[e++] = (byte)(tmp >>> 16) ;
			buf[e++] = (byte)(tmp >>> 8) ;
			buf[e++] = (byte)(tmp) ;
		}

		// pick up any slack
		if (buf.length % 4 > 0) {
			int tmp = nextInt() ;

			// Leftover bytes take the low-order bytes of one extra int: with 6 bytes, case 2
			// writes tmp >>> 8 and tmp.
			switch (buf.length % 4) {
			case 4:	buf[e++] = (byte)(tmp >>> 24) ;
			case 3:	buf[e++] = (byte)(tmp >>> 16) ;
			case 2:	buf[e++] = (byte)(tmp >>> 8) ;
			case 1:	buf[e++] = (byte)(tmp) ;
				break ;
			case 0:	break ;
			}
		}
	}

	//------------------------------------------------------------------------------
	// public static void main(...) is used to test this algorithm
	//------------------------------------------------------------------------------

   	public static void main(String args[]) {

		int count = 0 ;

      		if (args.length != 1)
		{
			System.err.println(TAC.toString(""));
			System.exit(1);
		}

		try {
			// A negative count is accepted here and fails when the array is created below.
			count = Integer.parseInt(args[0]);
		}
		catch (NumberFormatException ex)
		{
			System.err.println(TAC.toString(""));
			System.exit(1);
		}

		Mersenne mers = new Mersenne();	

		byte[] buffer = new byte[count] ;	// the buffer for our content
		for (int i = 0; i < buffer.length; i++) {
			mers.nextBytes(buffer) ;		// fill buffer with random byte values
		}

		// Create a more readable entity
		String readable = Mersenne.toHexString(buffer) ;

		// Output the results
		System.out.println(buffer.length + " " + readable) ;
   	}

	//------------------------------------------------------------------------------
	// Just a helper method for generating a verbose output of the random sequence
	//------------------------------------------------------------------------------

	public static String toHexString(byte[] id) {
		final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8',  '9', 
				'A', 'B', 'C', 'D', 'E', 'F' };

		StringBuffer buf = new StringBuffer() ;
		for (int i = 0, l = id.length ; i < l ; i++) {
			// The byte is sign-extended before the shift, and the mask keeps one nibble: 0xAB
			// gives "AB".
			buf.append(HEX[(id[i] >>> 4) & 0x0f]).append(HEX[id[i] & 0x0f]) ;
		}
		return buf.toString() ;
	}
}
