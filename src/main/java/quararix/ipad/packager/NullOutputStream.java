/*
 * Discards every write without looking at its arguments, so even a null array or bad offsets raise
 * nothing.
 */
package quararix.ipad.packager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 模拟Linux下的/dev/null设备，该类的行为是写入的数据都不进行保存
 */
public class NullOutputStream extends OutputStream {
	public void write(int b) throws IOException {
	}

	public void write(byte[] b, int off, int len) throws IOException {
	}

	public void write(byte[] b) throws IOException {
	}
}
