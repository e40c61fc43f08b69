/*
 * Passes written bytes on to the wrapped stream, when there is one, and feeds each byte into a
 * SHA-1 digest. A null stream makes this a digest-only sink.
 */
package quararix.ipad.packager;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class MessageDigestOutputStream extends FilterOutputStream {
	private MessageDigest messageDigest;
	private final String name;

	public MessageDigestOutputStream(String name, OutputStream out) {
		super(out);
		this.name = name;
		try {
			this.messageDigest = MessageDigest.getInstance("SHA1");
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void write(int b) throws IOException {
		if (out != null) {
			out.write(b);
		}
		messageDigest.update((byte) b);
	}

	public void write(byte[] bs, int off, int len) throws IOException {
		if (out != null) {
			out.write(bs, off, len);
		}
		messageDigest.update(bs, off, len);
	}

	public String getName() {
		return name;
	}

	/**
	 * MessageDigest.digest resets the digest, so call this or getDigestString only once, after all
	 * writes.
	 */
	public byte[] digest() {
		return messageDigest.digest();
	}

	public String getDigestString() {
		return Base64.getEncoder().encodeToString(digest());
	}
}
