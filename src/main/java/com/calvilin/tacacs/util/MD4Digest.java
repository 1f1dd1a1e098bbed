package com.calvilin.tacacs.util;

import com.calvilin.tacacs.TAC;

import java.util.Arrays;

/**
 * Implements the MD4 message digest algorithm (RFC 1320).
 */
public class MD4Digest {

	private DigestState state;

	public MD4Digest() {
		state = new DigestState();
	}

	/**
	 * Resets the MD4 digest engine.
	 */
	public void reset() {
		state.reset();
	}

	/**
	 * MD4 Engine loader.<br>
	 * Feeds the whole of inputData into the MD4 engine.
	 *
	 * @param inputData A byte[] that will go through the MD4 engine.
	 */
	public void update(byte[] inputData) {
		update(inputData, inputData.length);
	}

	/**
	 * MD4 Engine loader.<br>
	 * This method pulls octets off of the inputData attribute until it reaches
	 * the length indicated.
	 *
	 * @param inputData A byte[] that will go through the MD4 engine.
	 * @param len       The number of octets to pull in.
	 */
	public void update(byte[] inputData, int len) {
		int blocks = 0, excess = 0, inputIdx = 0;
		final int BLOCK_SIZE = 64;

		excess = Math.abs((state.bufferOffset + len) % BLOCK_SIZE);
		blocks = (state.bufferOffset + len) / BLOCK_SIZE;

		while (blocks > 0) {
			int gap = BLOCK_SIZE - state.bufferOffset; // gap to next 64
														// boundary
			System.arraycopy(inputData, inputIdx, state.buffer,
					state.bufferOffset, gap);
			inputIdx += gap;
			state.bufferOffset += gap;

			if (state.bufferOffset == BLOCK_SIZE) {
				/*
				 * complete boundary reached.
				 */

				processBlock();
				/*
				 * reset buffer
				 */

				state.bufferOffset = 0;
				state.byteCount++;
			}

			blocks--;
		}

		if (excess > 0) {
			System.arraycopy(inputData, inputIdx, state.buffer,
					state.bufferOffset, excess - state.bufferOffset);
			state.bufferOffset = excess;
		}
	} // update

	/**
	 * Digest-ifies the data coming into the digest engine.<br>
	 * This is where the values in the hash[] are gathered and written in
	 * little-endian order to create the digest output.
	 *
	 * @return The MD4 digest. This is 128b, or 16 bytes, long.
	 */
	public byte[] digest() {
		padMessage();

		byte[] digest = new byte[16];

		int pos = 0;
		int temp = 0;

		for (int c = 0; c < 4; c++) {
			temp = state.hash[c];

			digest[pos++] = (byte) temp;
			digest[pos++] = (byte) (temp >>> 8);
			digest[pos++] = (byte) (temp >>> 16);
			digest[pos++] = (byte) (temp >>> 24);
		}

		/* clear the digest state */

		state.clear();
		state.finished = true;

		return digest;
	}

	// ///////////////////////////////////////////////////////////////////
	// //////////////////////// MD4 CORE PROCESS /////////////////////////
	// ///////////////////////////////////////////////////////////////////

	/*
	 * Appends the pad bits and the message bit length, then processes the
	 * final block(s).
	 */

	private final void padMessage() {
		final int BLOCK_SIZE = 64;
		int bitsInBuffer = 0;
		byte[] tempBuffer = new byte[BLOCK_SIZE * 2];

		bitsInBuffer = (state.byteCount << 6) + state.bufferOffset << 3;

		for (int i = 0; i < BLOCK_SIZE; i++) {
			tempBuffer[i] = (i < state.bufferOffset) ? state.buffer[i] : 0;
		}

		tempBuffer[state.bufferOffset] = (byte) 0x80;

		if (state.bufferOffset <= 55) {
			/*
			 * write the count to the last 8 bytes of the block and digest it.
			 */

			encodeLength(tempBuffer, 56, bitsInBuffer);
			System.arraycopy(tempBuffer, 0, state.buffer, 0, BLOCK_SIZE);
			processBlock();
		} else {
			/*
			 * No room left for the length in this block: process two blocks,
			 * with the bit length encoded at the end of the second one.
			 */

			encodeLength(tempBuffer, BLOCK_SIZE * 2 - 8, bitsInBuffer);
			System.arraycopy(tempBuffer, 0, state.buffer, 0, BLOCK_SIZE);
			processBlock();

			System.arraycopy(tempBuffer, BLOCK_SIZE, state.buffer, 0, BLOCK_SIZE);
			processBlock();
		}

		java.util.Arrays.fill(tempBuffer, (byte) 0);
	}

	/*
	 * encode the length in little-endian layout
	 */

	private static void encodeLength(byte[] buffer, int idx, int value) {
		buffer[idx] = (byte) (value & 0xff);
		buffer[idx + 1] = (byte) ((value >> 8) & 0xff);
		buffer[idx + 2] = (byte) ((value >> 16) & 0xff);
		buffer[idx + 3] = (byte) ((value >> 24) & 0xff);
	}

	// runtime constants
	private static final int S11 = 3;
	private static final int S12 = 7;
	private static final int S13 = 11;
	private static final int S14 = 19;
	private static final int S21 = 3;
	private static final int S22 = 5;
	private static final int S23 = 9;
	private static final int S24 = 13;
	private static final int S31 = 3;
	private static final int S32 = 9;
	private static final int S33 = 11;
	private static final int S34 = 15;

	/*
	 * General rotator method
	 */
	private static int rotateLeft(int x, int n) {
		if (n == 0) {
			return x;
		} else {
			return (x << n) | (x >> (32 - n) & (Integer.MAX_VALUE >> 31 - n));
		}
	}

	private static int fFunction(int x, int y, int z) {
		return (x & y) | ((~x) & z);
	}

	private static int gFunction(int x, int y, int z) {
		return (x & y) | (x & z) | (y & z);
	}

	private static int hFunction(int x, int y, int z) {
		return x ^ y ^ z;
	}

	private static int round1Step(int[] X, int a, int b, int c, int d, int k,
			int s) {
		a += fFunction(b, c, d) + X[k];
		return rotateLeft(a, s);
	}

	private static int round2Step(int[] X, int a, int b, int c, int d, int k,
			int s) {
		a += gFunction(b, c, d) + X[k] + 0x5a827999;
		return rotateLeft(a, s);
	}

	private static int round3Step(int[] X, int a, int b, int c, int d, int k,
			int s) {
		a += hFunction(b, c, d) + X[k] + 0x6ed9eba1;
		return rotateLeft(a, s);
	}

	/**
	 * MD4 core engine.
	 */
	private final void processBlock() {
		state.bufferToWords(); /*
								 * prepares the words[] attribute from the
								 * current block
								 */

		int[] x = state.words;

		int a = state.hash[0];
		int b = state.hash[1];
		int c = state.hash[2];
		int d = state.hash[3];

		a = round1Step(x, a, b, c, d, 0, S11);
		d = round1Step(x, d, a, b, c, 1, S12);
		c = round1Step(x, c, d, a, b, 2, S13);
		b = round1Step(x, b, c, d, a, 3, S14);

		a = round1Step(x, a, b, c, d, 4, S11);
		d = round1Step(x, d, a, b, c, 5, S12);
		c = round1Step(x, c, d, a, b, 6, S13);
		b = round1Step(x, b, c, d, a, 7, S14);

		a = round1Step(x, a, b, c, d, 8, S11);
		d = round1Step(x, d, a, b, c, 9, S12);
		c = round1Step(x, c, d, a, b, 10, S13);
		b = round1Step(x, b, c, d, a, 11, S14);

		a = round1Step(x, a, b, c, d, 12, S11);
		d = round1Step(x, d, a, b, c, 13, S12);
		c = round1Step(x, c, d, a, b, 14, S13);
		b = round1Step(x, b, c, d, a, 15, S14);

		a = round2Step(x, a, b, c, d, 0, S21);
		d = round2Step(x, d, a, b, c, 4, S22);
		c = round2Step(x, c, d, a, b, 8, S23);
		b = round2Step(x, b, c, d, a, 12, S24);

		a = round2Step(x, a, b, c, d, 1, S21);
		d = round2Step(x, d, a, b, c, 5, S22);
		c = round2Step(x, c, d, a, b, 9, S23);
		b = round2Step(x, b, c, d, a, 13, S24);

		a = round2Step(x, a, b, c, d, 2, S21);
		d = round2Step(x, d, a, b, c, 6, S22);
		c = round2Step(x, c, d, a, b, 10, S23);
		b = round2Step(x, b, c, d, a, 14, S24);

		a = round2Step(x, a, b, c, d, 3, S21);
		d = round2Step(x, d, a, b, c, 7, S22);
		c = round2Step(x, c, d, a, b, 11, S23);
		b = round2Step(x, b, c, d, a, 15, S24);

		a = round3Step(x, a, b, c, d, 0, S31);
		d = round3Step(x, d, a, b, c, 8, S32);
		c = round3Step(x, c, d, a, b, 4, S33);
		b = round3Step(x, b, c, d, a, 12, S34);

		a = round3Step(x, a, b, c, d, 2, S31);
		d = round3Step(x, d, a, b, c, 10, S32);
		c = round3Step(x, c, d, a, b, 6, S33);
		b = round3Step(x, b, c, d, a, 14, S34);

		a = round3Step(x, a, b, c, d, 1, S31);
		d = round3Step(x, d, a, b, c, 9, S32);
		c = round3Step(x, c, d, a, b, 5, S33);
		b = round3Step(x, b, c, d, a, 13, S34);

		a = round3Step(x, a, b, c, d, 3, S31);
		d = round3Step(x, d, a, b, c, 11, S32);
		c = round3Step(x, c, d, a, b, 7, S33);
		b = round3Step(x, b, c, d, a, 15, S34);

		state.hash[0] += a;
		state.hash[1] += b;
		state.hash[2] += c;
		state.hash[3] += d;
	}// processBlock method

	private class DigestState {
		int[] hash;
		byte[] buffer;
		int[] words;
		int bufferOffset;
		int byteCount;
		boolean finished;

		DigestState() {
			reset();
		}

		/**
		 * When this is called the initial values are set for <code>
		 * bufferOffset, hash[]</code> and
		 * <code>byteCount</code>, and the buffers are cleared.
		 */
		final void reset() {
			if (buffer == null) {
				buffer = new byte[64];
			} else {
				java.util.Arrays.fill(buffer, (byte) 0);
			}

			if (words == null) {
				words = new int[16];
			} else {
				java.util.Arrays.fill(words, 0);
			}

			if (hash == null) {
				this.hash = new int[4];
			}

			hash[0] = 0x67452301;
			hash[1] = 0xefcdab89;
			hash[2] = 0x98badcfe;
			hash[3] = 0x10325476;
			bufferOffset = 0;
			byteCount = 0;
			finished = false;
		}

		/**
		 * This method constructs 32-bit little-endian integers from the
		 * 64-byte buffer.<br>
		 * These values are loaded into the words[] array for processing
		 * in the rounds.
		 */
		final void bufferToWords() {
			int wordPtr = 0;

			for (int i = 0; i < 16; i++) {
				int a = (buffer[wordPtr + 3] & 0xff) << 24;
				int b = (buffer[wordPtr + 2] & 0xff) << 16;
				int c = (buffer[wordPtr + 1] & 0xff) << 8;
				int d = (buffer[wordPtr + 0] & 0xff);
				words[i] = a | b | c | d;
				wordPtr += 4;
			}
		}

		final void clear() {
			Arrays.fill(buffer, (byte) 0);
			Arrays.fill(hash, 0);
			Arrays.fill(words, 0);
			this.bufferOffset = 0;
		}

		public String toString() {
			String ret = TAC.toString("");
			ret += TAC.toString("");
			for (int i = 0; i < hash.length; i++) {
				ret = ret + hash[i] + " ";
			}
			ret += TAC.toString("");
			for (int i = 0; i < words.length; i++) {
				ret = ret + words[i] + " ";
			}
			ret += TAC.toString("");
			ret = ret + bufferOffset + " ";
			ret += TAC.toString("");
			ret += finished;
			return ret;
		}

	}// DigestState

}// class MD4Digest
