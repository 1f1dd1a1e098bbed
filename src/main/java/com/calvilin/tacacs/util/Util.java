package com.calvilin.tacacs.util;

import com.calvilin.tacacs.TAC;

import java.io.UnsupportedEncodingException;

public final class Util {

    //------------------------------------------------------------------------------

    private static final char[] HEX_DIGITS = new char[] {
	'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    } ;

    // cast a string into ASCII

    public static byte[] toASCII(String s) {
		try {
			return s.getBytes(TAC.toString("")) ;
		}
		catch (UnsupportedEncodingException ex) {
			return s.getBytes() ;
		}
    }

    // cast ASCII into a string

    public static String toASCII(byte[] b) {
		try {
			return new String(b, TAC.toString("")) ;
		}
		catch (UnsupportedEncodingException ex) {
			return new String(b) ;
		}
    }

    //------------------------------------------------------------------------------

    // dump out the byte array in Hex format as "50DA0041" and so on

    public static String toHexString(byte[] b) {
		StringBuffer buf = new StringBuffer() ;
		for (int i = 0, l = b.length; i < l ; i++) {
		    buf.append(HEX_DIGITS[(b[i] >>> 4) & 0x0f]).append(HEX_DIGITS[b[i] & 0x0f]) ;
		}

		return buf.toString() ;
    }

    // shoret version for displaying partial info

    public static String toHexString(byte[] b, int start, int count) {

		StringBuffer buf = new StringBuffer() ;
		for(int i = start, l = b.length, j = 0; i < l && j < count ; i++, j++) {
		    buf.append(HEX_DIGITS[(b[i] >>> 4) & 0x0f]).append(HEX_DIGITS[b[i] & 0x0f]) ;
		}

		return buf.toString() ;
    }

    //------------------------------------------------------------------------------

    // compare two byte arrays fully (for hashes and encryption keys)
	// starts at zero index

    public static boolean cmp(byte[] n, byte[] t) {

		// returns false if the size or content are not the same
		if (n == null || t == null) {
		    return false ;
		}
	
		int sn = n.length ;
		if(sn != t.length) {
		    return false ;
		}

		for (int i = 0; i < sn; i++) {
		    if(n[i] != t[i]) {
				return false ;
		    }
		}
	
		return true ;
    }

    // use to compare "chunks" of byte arrays for parts of hashes and encryption keys
    // that are offset from zero index

    public static boolean cmp(byte[] n, int nPtr, byte[] t, int tPtr, int consider) {

		if (n == null || t == null) {
		    return false ;
		}

		try { 
		    for (int i = 0; i < consider; i++) {
				if(n[nPtr++] != t[tPtr++]) {
				    return false ;
				}
		    }
	
		    return true ;
		}
		catch (ArrayIndexOutOfBoundsException ex) {
		    return false ;
		}
    }

    //------------------------------------------------------------------------------
    // true if every byte in the range is printable ASCII
    //------------------------------------------------------------------------------

    public static boolean isPrintableASCII(byte[] b, int offset, int len) {
		int i = offset ;
		int top = (len + offset) ;

		while(i < top && ByteIterator.isPrintable(b[i])) {
		    i++ ;
		}

		return (i == top) ;
    }

    //------------------------------------------------------------------------------
    // returns null unless the length is 2, 3, 4 or 8
    //------------------------------------------------------------------------------

    public static final byte[] toBytes(long d, int len) {

		int i = 0 ;
		int tlen = 0 ;
		byte[] bytes = null ;
	
		switch(len) {
			case 8:
				tlen = 8 ;
				bytes = new byte[tlen] ;
				bytes[i++] = (byte)(d >>> 56) ;
				bytes[i++] = (byte)(d >>> 48) ;
				bytes[i++] = (byte)(d >>> 40) ;
				bytes[i++] = (byte)(d >>> 32) ;
			case 4:
				if(len == 4) {
					tlen = 4 ;
					bytes = new byte[tlen] ;
				}
				bytes[i++] = (byte)(d >>> 24) ;
			case 3:
				if(len == 3) {
					tlen = 3 ;
					bytes = new byte[tlen] ;
				}
				bytes[i++] = (byte)(d >>> 16) ;
			case 2:
				if(len == 2) {
					tlen = 2 ;
					bytes = new byte[tlen] ;
				}
				bytes[i++] = (byte)(d >>> 8) ;
				bytes[i++] = (byte)d ;
			break ;
		 
			default:
				return null ;
		}
		return bytes ;
    }
}
