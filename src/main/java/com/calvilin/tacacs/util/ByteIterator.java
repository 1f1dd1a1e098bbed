/*
 * Reads values from a byte array at one moving position, which starts at 0 and is shared by every
 * read, move and seek. Packet parsers walk reply bodies with it, and dump renders a range as hex
 * lines for debug output.
 */
package com.calvilin.tacacs.util;

/**
 * A cursor over a byte array. Multi-byte values are read in network byte
 * order unless the iterator is created little-endian. A read past the end
 * throws ArrayIndexOutOfBoundsException.
 */
public final class ByteIterator {
	private byte[] data;
	private int pos;
	private boolean littleEndian;

	public ByteIterator(byte[] data, boolean littleEndian) {
		this.data = data;
		this.littleEndian = littleEndian;
	}

	public int readUnsignedByte() {
		return data[pos++] & 0xff;
	}

	public int readUnsignedShort() {
		int a = readUnsignedByte();
		int b = readUnsignedByte();
		// In the default network order, bytes 01 02 give 258; little-endian gives 513.
		return littleEndian ? (b << 8) | a : (a << 8) | b;
	}

	public short readShort() {
		return (short) readUnsignedShort();
	}

	public void read(byte[] b) {
		System.arraycopy(data, pos, b, 0, b.length);
		pos += b.length;
	}

	public int current() {
		return pos;
	}

	public void move(int n) {
		pos += n;
	}

	public void seek(int p) {
		pos = p;
	}

	// hex dump, 16 bytes a line: offset, bytes, printable characters
	public String dump(int offset, int length) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < length; i += 16) {
			int n = Math.min(16, length - i);
			if (i > 0)
				b.append('\n');
			// The offset column is the low 16 bits of i, relative to offset, shown as four hex
			// digits such as 0000.
			b.append(Util.toHexString(toBytes(i), 2, 2)).append("  ");
			for (int j = 0; j < 16; j++) {
				// A short last line is padded with three spaces per missing byte, so the character
				// column lines up.
				b.append(j < n ? Util.toHexString(data, offset + i + j, 1) + " " : "   ");
			}
			for (int j = 0; j < n; j++) {
				byte c = data[offset + i + j];
				b.append(isPrintable(c) ? (char) c : '.');
			}
		}
		return b.toString();
	}

	public static int toInt(byte[] b, int off) {
		// The first byte is left unmasked so its sign lands in bit 31; FF FF FF FE gives -2.
		return (b[off] << 24) | ((b[off + 1] & 0xff) << 16)
				| ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static byte[] toBytes(long d) {
		return Util.toBytes(d, 8);
	}

	public static byte[] toBytes(int d) {
		return Util.toBytes(d, 4);
	}

	public static boolean isPrintable(byte c) {
		return c >= 0x20 && c < 0x7f;
	}
}
