/*
 * Computes MS-CHAP version 1 responses to an 8 byte challenge. The LM and NT methods each reduce
 * the password to a 16 byte hash. challengeResponse pads that hash to 21 bytes and uses each 7
 * byte third as a DES key over the challenge. des widens a 7 byte key into the 8 byte form the JCE
 * cipher takes. No state is kept between calls.
 */
package com.calvilin.tacacs;

import com.calvilin.tacacs.util.MD4Digest;
import com.calvilin.tacacs.util.Rand;
import com.calvilin.tacacs.util.Util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * MS-CHAP version 1 (RFC 2433) challenge responses.
 */
public final class MSChap {

	public MSChap() {
	}

	/**
	 * @return an 8 byte random challenge.
	 */
	public static byte[] createChallenge() {
		new Rand();
		return Rand.nextBytes(new byte[8]);
	}

	/**
	 * @return the identifier that follows the given one.
	 */
	public byte getIdent(byte ident) {
		// Wraps within a byte: 127 is followed by -128.
		return (byte) (ident + 1);
	}

	/**
	 * LAN Manager response: the upper-cased password, padded with zeros to
	 * 14 bytes, hashed by DES of a fixed text under each 7-byte half.
	 */
	public byte[] LmChallengeResponse(byte[] challenge, byte[] password) throws TACACSException {
		// Passwords longer than 14 bytes are cut, and shorter ones stay zero padded; only a to z
		// are upper-cased, and other bytes pass unchanged.
		byte[] pw = new byte[14];
		for (int i = 0; i < pw.length && i < password.length; i++) {
			byte c = password[i];
			pw[i] = (c >= 'a' && c <= 'z') ? (byte) (c - 32) : c;
		}
		byte[] magic = Util.toASCII(TAC.toString("58S B   ~"));
		byte[] hash = new byte[16];
		// The fixed text is encrypted once under bytes 0 to 6 and once under bytes 7 to 13, giving
		// the two halves of the hash.
		System.arraycopy(des(magic, pw, 0), 0, hash, 0, 8);
		System.arraycopy(des(magic, pw, 7), 0, hash, 8, 8);
		return challengeResponse(challenge, hash);
	}

	/**
	 * NT response: the MD4 hash of the password in UTF-16LE.
	 *
	 * @param passwordIsHash the password is already the 16 byte NT hash.
	 */
	public byte[] NtChallengeResponse(byte[] challenge, byte[] password, boolean passwordIsHash) throws TACACSException {
		byte[] hash = password;
		if (!passwordIsHash) {
			// Each password byte becomes a code unit with a zero high byte, so ab becomes 61 00 62
			// 00.
			byte[] unicode = new byte[password.length * 2];
			for (int i = 0; i < password.length; i++) {
				unicode[2 * i] = password[i];
			}
			MD4Digest md4 = new MD4Digest();
			md4.update(unicode);
			hash = md4.digest();
		}
		return challengeResponse(challenge, hash);
	}

	// the 16 byte hash padded to 21, DES of the challenge under each third
	private byte[] challengeResponse(byte[] challenge, byte[] hash) throws TACACSException {
		// Bytes 16 to 20 stay zero, so the third key is the last five hash bytes followed by two
		// zeros.
		byte[] keys = new byte[21];
		System.arraycopy(hash, 0, keys, 0, 16);
		byte[] response = new byte[24];
		for (int i = 0; i < 3; i++) {
			// The challenge must hold at least 8 bytes, and each key yields 8 of the 24 response
			// bytes.
			System.arraycopy(des(challenge, keys, 7 * i), 0, response, 8 * i, 8);
		}
		return response;
	}

	// DES of 8 bytes under the 7 byte key at key[off], spread over 8 bytes
	private byte[] des(byte[] clear, byte[] key, int off) throws TACACSException {
		long bits = 0;
		for (int i = 0; i < 7; i++) {
			bits = (bits << 8) | (key[off + i] & 0xff);
		}
		byte[] desKey = new byte[8];
		for (int i = 0; i < 8; i++) {
			// Each output byte takes the next 7 of the 56 key bits, highest first, shifted left so
			// its low bit is zero; the shift is 49 for the first byte and 0 for the last.
			desKey[i] = (byte) (((bits >>> (49 - 7 * i)) & 0x7f) << 1);
		}
		try {
			Cipher cipher = Cipher.getInstance(TAC.toString("::S.G@F*HhXhnoeci~"));
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, TAC.toString("::S~")));
			return cipher.doFinal(clear, 0, 8);
		} catch (Exception e) {
			// Cipher lookup and encryption failures are rethrown as TACACSException carrying the
			// original message.
			throw new TACACSException(e.getMessage());
		}
	}
}
