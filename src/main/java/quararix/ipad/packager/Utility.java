/*
 * Small shared helpers for icon loading, byte-array search, SHA-1 hashing, rounding up to a
 * multiple, and reading a stream to its end.
 */
package quararix.ipad.packager;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Utility {

	public static Icon getIcon(String resource) {
		// The name is resolved relative to AbstractJFrameAction's package.
		URL url = AbstractJFrameAction.class.getResource(resource);
		Image img = Toolkit.getDefaultToolkit().createImage(url);
		return new ImageIcon(img);
	}

	/**
	 * 在字节数组中查找子数组第一次出现的索引
	 * 
	 * @param source
	 *            源字节数组
	 * @param subArray
	 *            子数组
	 * @param offset
	 *            查找偏移量
	 * @return 子数组第一次出现的索引，如果未找到返回-1
	 */
	public static int indexOfArray(byte[] source, byte[] subArray, int offset) {
		// Tries every start position in turn; an empty subArray matches at offset itself.
		for (int i = offset; i <= source.length - subArray.length; i++) {
			boolean found = true;
			for (int j = 0; j < subArray.length; j++) {
				if (source[i + j] != subArray[j]) {
					found = false;
					break;
				}
			}
			if (found) {
				return i;
			}
		}
		return -1;
	}

	public static byte[] getSHA1Digest(byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			digest.update(bytes);
			// An SHA-1 digest is always 20 bytes.
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static int ceilDivisible(int num, int divisible) {
		// Requires divisible to be a power of two; - binds tighter than &, so 5 and 4 give 5 + (-5
		// & 3) = 5 + 3 = 8, while 8 and 4 give 8.
		return num + (-num & divisible - 1);
	}

	public static byte[] readFully(InputStream is) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int r;
		// Reads until end of stream and leaves the stream open for the caller to close.
		while ((r = is.read(buffer)) >= 0) {
			bout.write(buffer, 0, r);
		}
		return bout.toByteArray();
	}
}
