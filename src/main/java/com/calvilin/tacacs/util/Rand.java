package com.calvilin.tacacs.util;

import com.calvilin.tacacs.TAC;
import com.calvilin.tacacs.TACACSException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Random source: a Mersenne twister seeded from SecureRandom, whose
 * output is hashed, with adaptive reseeding from an entropy pool.
 */
public final class Rand {

	public static String Secure = TAC.toString("") ;

   	private static SecureRandom secureRandom;

    private static int reseedCount = 0;
	private static byte[] buffer ;
	private static int bufferPos = -1 ;
	private static EntropyPool pool ;

	public Rand() {
		try {
			Rand.start() ;
		}
		catch(Exception ex) { }
	}
	
	public static int nextUnsignedByte() {
		return Rand.nextInt() & 0x00ff ;
	}
	
	//------------------------------------------------------------------------------

	public static byte[] nextBytes(byte[] b) {
		EntropyPool.generateFor(pool, b) ;
		return b ;
	}
	
	//------------------------------------------------------------------------------
	
	public static byte[] nextBytes(byte[] b, int start, int length) {
		byte[] buf = new byte[length] ;
		EntropyPool.generateFor(pool, buf) ;
		System.arraycopy(buf, 0, b, start, length) ;
		Arrays.fill(buf, (byte)0) ;
		
		return b ;
	}
	
	public static String getVersion() {
		return Secure ;
	}

	//------------------------------------------------------------------------------

	public synchronized static void start() throws TACACSException {

		if (pool != null)
			return ;

		pool = new EntropyPool() ;
	}

	//------------------------------------------------------------------------------
	
	public static int nextInt() {

		// put the bytes into each byte of the int, in order
		byte[] bytes = new byte[4] ;
		bytes[0] = Rand.nextByte() ;
		bytes[1] = Rand.nextByte() ;
		bytes[2] = Rand.nextByte() ;
		bytes[3] = Rand.nextByte() ;
		int  p = bytes[0] << 24 ;
		p |= (bytes[1] & 0xff) << 16 ;
		p |= (bytes[2] & 0xff) << 8 ;
		p |= (bytes[3] & 0xff) ;
		return p ;
	}
	
	public synchronized static byte nextByte() {
		
		if (bufferPos < 0) {
			int bufLen = 128 ;	// buffer length
			if (buffer == null)
				buffer = new byte[bufLen] ;
				
			EntropyPool.generateFor(pool, buffer) ;
			bufferPos = bufLen - 1 ;
		}
		return buffer[bufferPos--] ;
	}
	
	//------------------------------------------------------------------------------

   	public static int nextInt(int n) {

		// error if it's out of bounds
		if(n <= 0) {
			throw new IllegalArgumentException(TAC.toString("")) ;
		}

		// if n is a power of 2, do it quickly
		if ((n & -n) == n) {
			return (int)((n * (long)nextPositiveInt()) >> 31);
		}

		int bits, val;
		do {
			bits = nextPositiveInt();
			val = bits % n;
		} while (bits - val + (n - 1) < 0);
		return val;
	}

	/**
	 * Returns a random <code>int</code> between 0 and Integer.MAX_VALUE.
 	 */

	private static int nextPositiveInt() {
	  	return (0x7fffffff & nextInt()) ;
	}

	/**
	 * Add the provided bytes to the entropy pool. Bytes will either be
	 * buffered or used to reseed the source as appropriate.
	 *
	 * @param b the byes to be incorporated
	 */

	public synchronized static void add(byte[] b) {
		pool.add(b) ;
	}

	/**
	 * Add the provided long value to the entropy pool. Bytes will either be
	 * buffered or used to reseed the source as appropriate.
	 *
	 * @param d the value to be incorporated
	 */

	public synchronized static void add(long d) {
		byte[] out = new byte[4] ;
		byte[] b = ByteIterator.toBytes(d) ;
		System.arraycopy(b, 0, out, 0, 4) ;			
		pool.add(out) ;
		
		// clean up the stack before leaving
		Arrays.fill(b, (byte)0) ;
		Arrays.fill(out, (byte)0) ;
	}

	/**
	 * Add the provided int value to the entropy pool. Bytes will either be
	 * buffered or used to reseed the source as appropriate.
	 *
	 * @param d the value to be incorporated
	 */

	public synchronized static void add(int d) {
		byte[] out = ByteIterator.toBytes(d) ;
		pool.add(out) ;
		
		// clean up the stack before leaving
		Arrays.fill(out, (byte)0) ;
	}
	
	//------------------------------------------------------------------------------
	// Methods for the SecureRandom source

	static SecureRandom getSecureRandom() {
		return secureRandom;
	}

	static SecureRandom setSecureRandom(SecureRandom secureRandom) {
		Rand.secureRandom = secureRandom;
		return Rand.secureRandom;
	}
	
	//------------------------------------------------------------------------------
	// Entropy Pool, used for adaptive reseeding
	//------------------------------------------------------------------------------
	
	private static final class EntropyPool {
     	
		//------------------------------------------------------------------------------
		
    	private MessageDigest hashDigest;
    	private MessageDigest poolDigest;
    	private MessageDigest outputDigest;
    	private byte[] pool ;
    	
		//------------------------------------------------------------------------------
		// Mersenne local vars
		
    	private Mersenne mersenne;
    	private long lastReseed;
    	
		//------------------------------------------------------------------------------
		// Locals
    	
    	private int poolLength;
    	private int totalAdded;
    	private boolean seeded;
    	private byte[] key;
    	private int digestLength;
	
    	//------------------------------------------------------------------------------
		
		EntropyPool() throws TACACSException {

	    	if (getSecureRandom() == null)
	    		setSecureRandom(new SecureRandom()) ;
	    	
	    	byte[] sysEntropy = getSecureRandom().generateSeed(48) ;
    		mersenne = new Mersenne(sysEntropy) ;
    		
    		// Build our digests
    		try {
				hashDigest = MessageDigest.getInstance(TAC.toString("")) ;
				poolDigest = MessageDigest.getInstance(TAC.toString("")) ;
				outputDigest = MessageDigest.getInstance(TAC.toString("")) ;

    		}
    		catch(NoSuchAlgorithmException ex1) {
    			try {
    				hashDigest = MessageDigest.getInstance(TAC.toString("")) ;
    				poolDigest = MessageDigest.getInstance(TAC.toString("")) ;
    				outputDigest = MessageDigest.getInstance(TAC.toString("")) ;
        		}
    			catch(NoSuchAlgorithmException ex2)
    			{
    				try {
    					hashDigest = MD4Provider.getInstance(TAC.toString("")) ;
    					poolDigest = MD4Provider.getInstance(TAC.toString("")) ;
    					outputDigest = MD4Provider.getInstance(TAC.toString("")) ;
        			}
    	    		catch(NoSuchAlgorithmException ex3)
        			{
        				return ; // failure
        			}
    			}
    		}

    		pool = new byte[256] ;
    		poolLength = 0 ;
    		seeded = false ;
    		digestLength = hashDigest.getDigestLength();
		}

		//------------------------------------------------------------------------------
    	
		private final void reseed() {
			byte[] seed = null ;
		
			if (isSeeded()) {
				// Reseed
				if (poolLength > 0) {
					poolDigest.update(pool) ;
					poolLength = 0 ;
				}
				
				seeded = false ;
				seed = poolDigest.digest() ;	// this resets poolDigest
			}
			else if (key == null)
				return ;	// wait 
			else {
				seed = new byte[digestLength] ;
				System.arraycopy(key, 0, seed, 0, digestLength) ;
			}
		
			lastReseed = System.currentTimeMillis() ;
			
			// Set up our intermediate message 
			byte[] buf = ByteIterator.toBytes(lastReseed) ;
			byte[] intermediate = new byte[digestLength + 4] ;
			System.arraycopy(seed, 0, intermediate, 0, digestLength) ;
			System.arraycopy(buf, 0, intermediate, digestLength, 4) ;
			mersenne.setSeed(bytesToInts(intermediate)) ;
		}

		//------------------------------------------------------------------------------
		
		private final synchronized void generate(byte[] output) {

			reseed() ;
			
			// don't have a key?  Set a key.
			if (key == null)
				key = new byte[digestLength] ;
		
			// Generate the specified raw output
			int i, e, count = (output.length + digestLength /* <- increase randomness */) ;
			byte[] bitBuf = new byte[digestLength * 6] ;
			int limit = count / digestLength, slack = count % digestLength ;
			byte[] m = new byte[0] ;
			
			// Start the work!
			outputDigest.reset() ;
		 
			for (i = 0, e = 0 ; i < limit ; i++) {
				mersenne.nextBytes(bitBuf) ;
				if (m.length > 0)
					outputDigest.update(m) ;
				
				Arrays.fill(m, (byte)0) ;
				m = outputDigest.digest(bitBuf) ;
				
				if (i == 0) {
					System.arraycopy(m, 0, key, 0, digestLength) ;
			 	
					// Don't use any randomness from the bits used for the key
				}
				else {
					System.arraycopy(m, 0, output, e, digestLength) ;
					e += digestLength ;
				}
				outputDigest.reset() ;
			}
		
			mersenne.nextBytes(bitBuf) ;
			outputDigest.update(m) ;
			Arrays.fill(m, (byte)0) ;
			m = outputDigest.digest(bitBuf) ;
			System.arraycopy(m, 0, output, e, slack) ;
		
			// clean up memory
			Arrays.fill(m, (byte)0) ;
			Arrays.fill(bitBuf, (byte)0) ;
		}
	    	
		private final int[] bytesToInts(byte[] seed) {
			int i, e ;
			int[] ints = new int[seed.length / 4] ;
			for (i = 0, e = 0 ; i < ints.length ; i++, e += 4) {
				ints[i] = seed[e] << 24 ;
				ints[i] |= (seed[e + 1] & 0xff) << 16 ;
				ints[i] |= (seed[e + 2] & 0xff) << 8 ;
				ints[i] |= (seed[e + 3] & 0xff) ;
			}
		
			return ints ;
		}

		public synchronized void add(byte[] b) {
			int lenB = b.length ;

			// add a new previously-unseen random entity to the pool
			byte[] in = new byte[lenB + 1] ;
			System.arraycopy(b, 0, in, 1, lenB) ;
			in[0] = (byte)lenB ;

			totalAdded += lenB ;

			if (poolLength + lenB >= 256) {
				// "sweep" into pool
				if (poolLength > 0)
					poolDigest.update(pool, 0, poolLength) ;
				poolDigest.update(in) ;
				poolLength = 0 ;
				seeded = true ;
			}
			else {
				// place into pool
				System.arraycopy(in, 0, pool, poolLength, in.length) ;
				poolLength += in.length ;
				seeded = (totalAdded >= 32) ;
			}
		}

		final boolean isSeeded() {
			return seeded ;
		}
	         
		static void generateFor(EntropyPool pool, byte[] buffer) {
			pool.generate(buffer) ;
		}
	}//inner class
}
