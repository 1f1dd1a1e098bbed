package com.calvilin.tacacs.util;

import com.calvilin.tacacs.TAC;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * Factory for MD5 MessageDigest instances. Returns null when the algorithm
 * is not available.
 */
public class MD5Digest {

	// an md5 digest has a fixed size (16 octets)
	public static final int DIGEST_LENGTH = 16;

	public static MessageDigest get() {
		try {
			return MessageDigest.getInstance(TAC.toString("3;5~"));
		} catch (NoSuchAlgorithmException e) {
			System.err.println(TAC.toString(""));
			return null;
		}
	}

	public static MessageDigest get(Provider p) {
		try {
			return MessageDigest.getInstance(TAC.toString("3;5~"), p);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

}
