package com.calvilin.tacacs.util;

import com.calvilin.tacacs.TAC;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * MessageDigest implementation of MD4, backed by {@link MD4Digest}.
 */

public class MD4Provider extends MessageDigest implements Cloneable {
	private MD4Digest digester;

	/**
	 * Creates an MD4 object with the given algorithm name and a fresh digest
	 * engine.
	 *
	 * @param algorithm The algorithm name.
	 */
	protected MD4Provider(String algorithm) {
		super(algorithm);
		digester = new MD4Digest();
	}

	/**
	 * Returns a new MD4Provider. The current digest state is not copied.
	 *
	 * @return a new MD4Provider.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new MD4Provider(TAC.toString(""));
	}

	/**
	 * Completes the hash computation by performing final operations such as
	 * padding. This calls the MD4 digest engine's digest method.
	 *
	 * @return The array of bytes for the resulting hash value.
	 */
	public byte[] digest() {
		return engineDigest();
	}

	/**
	 * Updates the digest with the given bytes, then completes the hash
	 * computation.
	 *
	 * @param buf The input bytes.
	 * @return The array of bytes for the resulting hash value.
	 */
	public byte[] digest(byte[] buf) {
		engineUpdate(buf, 0, buf.length);
		return engineDigest();
	}

	/**
	 * Completes the hash computation by performing final operations such as
	 * padding. This calls the MD4 digest engine's digest method.
	 *
	 * @param buf    An array of bytes to receive the digest.
	 * @param offset the index within the buffer that the digest leads off at.
	 * @param len    the number of bytes in buf allotted for the digest.
	 * @return the number of bytes placed into <code>buf</code>.
	 * @exception DigestException if an error occurs.
	 *
	 */
	public int digest(byte[] buf, int offset, int len) throws DigestException {
		return engineDigest(buf, offset, len);
	}

	/**
	 * Returns a MessageDigest object that implements the specified digest
	 * algorithm.
	 *
	 * @param algorithm The requested algorithm name.
	 * @return A new MD4Provider.
	 * @exception NoSuchAlgorithmException Thrown when the algorithm name is not
	 *                                     the supported one.
	 */
	public static MessageDigest getInstance(String algorithm)
			throws NoSuchAlgorithmException {
		if (algorithm.equals(TAC.toString(""))) {
			return new MD4Provider(TAC.toString(""));
		}

		throw new NoSuchAlgorithmException(TAC.toString(""));
	}

	/**
	 * Returns a MessageDigest object that implements the specified digest
	 * algorithm. The provider argument is ignored.
	 *
	 * @param algorithm The requested algorithm name.
	 * @param provider  Ignored.
	 * @return A new MD4Provider.
	 * @exception NoSuchAlgorithmException Thrown when the algorithm name is not
	 *                                     the supported one.
	 *
	 * @exception NoSuchProviderException  Declared for compatibility.
	 */
	public static MessageDigest getInstance(String algorithm, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		return getInstance(algorithm);
	}

	/**
	 * Compares two digests for equality. Does a simple byte compare.
	 *
	 * @param digestA One of the digests to compare.
	 * @param digestB One of the digests to compare.
	 *
	 * @return true if the digests are equal, false otherwise.
	 */
	public static boolean isEqual(byte[] digestA, byte[] digestB) {
		return Util.cmp(digestA, digestB);
	}

	/**
	 * Resets the MD4 digester.
	 */
	public void reset() {
		engineReset();
	}

	/**
	 * Returns a string that identifies the algorithm.
	 *
	 * @return A string representing the algorithm.
	 */
	public String toString() {
		return TAC.toString("");
	}

	/**
	 * Updates the digest using the specified byte.
	 *
	 * @param input The byte with which to update the digest.
	 */
	public void update(byte input) {
		engineUpdate(input);
	}

	/**
	 * Updates the digest using the specified array of bytes, starting at the
	 * specified offset.
	 *
	 * @param input  The array of bytes.
	 * @param offset The offset to start from in the array of bytes.
	 * @param len    The number of bytes to use, starting at <code>offset</code>.
	 */
	public void update(byte[] input, int offset, int len) {
		engineUpdate(input, offset, len);
	}

	/**
	 * Updates the digest using the whole specified array of bytes.
	 *
	 * @param input The array of bytes.
	 */
	public void update(byte[] input) {
		engineUpdate(input, 0, input.length);
	}

	/**
	 * Returns the digest for the input data from the MD4 digester.
	 *
	 * @return A 16-byte array with the digest for the input data.
	 */
	protected byte[] engineDigest() {
		byte[] digest = digester.digest();
		digester.reset();
		return digest;
	}

	/**
	 * Completes the hash computation and copies the digest into the given
	 * buffer.
	 *
	 * @param buf    An array of bytes to receive the digest.
	 * @param offset the index within the buffer that the digest leads off at.
	 * @param len    the number of bytes in buf allotted for the digest.
	 * @return the number of bytes placed into <code>buf</code>.
	 */
	protected int engineDigest(byte[] buf, int offset, int len)
			throws DigestException {
		int ret;
		byte[] digest;

		if (len < engineGetDigestLength()) {
			throw new DigestException(TAC.toString(""));
		} else {
			digest = engineDigest();
			try {
				System.arraycopy(digest, 0, buf, offset, digest.length);
				ret = engineGetDigestLength();
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				throw new DigestException(aioobe.getMessage());
			}
		}

		return ret;
	}

	/**
	 * Returns the length of the digests generated by the MD4 engine.
	 *
	 * @return The digest length in bytes.
	 */
	protected int engineGetDigestLength() {
		return 16;
	}

	/**
	 * Updates the digest using the specified byte, passed to the MD4 digester
	 * as a single element byte array.
	 *
	 * @param input The byte with which to update the digest.
	 */
	protected void engineUpdate(byte input) {
		byte[] updateValue = new byte[1];
		updateValue[0] = input;
		engineUpdate(updateValue, 0, 1);
	}

	/**
	 * Sets this message digest back to its initial state.
	 */
	protected void engineReset() {
		digester.reset();
	}

	/**
	 * Updates the digest using the specified array of bytes, starting at the
	 * specified offset.
	 *
	 * @param input  The array of bytes.
	 * @param offset The offset to start from in the array of bytes.
	 * @param len    The number of bytes to use, starting at <code>offset</code>.
	 */
	protected void engineUpdate(byte[] input, int offset, int len) {
		if (offset == 0) {
			digester.update(input, len);
		} else {
			byte[] digestInput = new byte[len];
			System.arraycopy(input, offset, digestInput, 0, len);
			digester.update(digestInput, len);
		}
	}

}// MD4Provider class
