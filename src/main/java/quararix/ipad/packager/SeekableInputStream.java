/*
 * Holds a whole stream in one byte array and reads it through a movable offset. It has helpers for
 * 4-byte ints, one of them little-endian, and for zero-terminated strings.
 */
package quararix.ipad.packager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 可定位输入流，以随机方式访问内存中的字节
 */
public class SeekableInputStream extends InputStream {
	private byte[] buffer;
	private int offset;

	public SeekableInputStream(InputStream is) throws IOException {
		super();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		buffer = new byte[4096];
		int count;
		while ((count = is.read(buffer)) >= 0) {
			baos.write(buffer, 0, count);
		}
		buffer = baos.toByteArray();
	}

	public SeekableInputStream(byte[] buffer) {
		super();
		// The array is kept, not copied, and getData returns that same array.
		this.buffer = buffer;
	}

	public byte[] getData() {
		return this.buffer;
	}

	public int read() throws IOException {
		// Returns the byte as a signed value from -128 to 127. Past the end, the array access
		// throws instead of returning -1.
		return buffer[offset++];
	}

	public byte readByte() throws IOException {
		return (byte) read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// Clamps the length to the bytes left, so at the end this returns 0.
		len = Math.min(len, buffer.length - offset);
		System.arraycopy(buffer, offset, b, off, len);
		offset += len;
		return len;
	}

	public int readInt() {
		int v = BitsUtil.getInt(buffer, offset);
		offset += 4;
		return v;
	}

	public int readLittleEndianInt() {
		int v = BitsUtil.getLittleEndianInt(buffer, offset);
		offset += 4;
		return v;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Decodes up to the next zero byte with the default charset and moves past that byte. For
	 * example, a, b, 0 at offset 0 gives "ab" and offset 3. With no zero byte it returns null and
	 * keeps the offset.
	 */
	public String readNullString() {
		for (int i = offset; i < buffer.length; i++) {
			if (buffer[i] == 0) {
				String str = new String(buffer, offset, i - offset);
				offset = i + 1;
				return str;
			}
		}
		return null;
	}
}
