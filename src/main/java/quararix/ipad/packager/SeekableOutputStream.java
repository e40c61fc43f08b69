/*
 * Adapts a RandomAccessFile to OutputStream, so stream-based writers can write into the file while
 * callers can still read the file pointer and seek. Both write methods go straight to the file at
 * its current pointer. Closing the stream closes the file.
 */
package quararix.ipad.packager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 可定位输出流，以随机方式写入文件
 */
public class SeekableOutputStream extends OutputStream {
	private final RandomAccessFile file;

	public SeekableOutputStream(RandomAccessFile file) {
		this.file = file;
	}

	public void write(int b) throws IOException {
		file.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		file.write(b, off, len);
	}

	public void writeInt(int value) throws IOException {
		BitsUtil.writeInt(this, value);
	}

	public void writeLittleEndianInt(int value) throws IOException {
		BitsUtil.writeLittleEndianInt(this, value);
	}

	public long getFilePointer() throws IOException {
		return file.getFilePointer();
	}

	public void seek(long pos) throws IOException {
		file.seek(pos);
	}

	public RandomAccessFile getFile() {
		return file;
	}

	public void close() throws IOException {
		file.close();
	}
}
