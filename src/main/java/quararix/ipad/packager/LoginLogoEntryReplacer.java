/*
 * Rebuilds the loginhtml.zip archive with a new logo. While the label holds replacement bytes
 * under CHANGED, entries with that name are claimed and their bytes are collected through write.
 * getResult then returns a new archive where loginhtml/img/logo.png carries the CHANGED bytes and
 * the other entries keep their content.
 */
package quararix.ipad.packager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;

public class LoginLogoEntryReplacer implements EntryReplacer {
	private final JLabel label;
	private ByteArrayOutputStream loginHTMLOut = new ByteArrayOutputStream();

	public LoginLogoEntryReplacer(JLabel label) {
		super();
		this.label = label;
	}

	public boolean replace(String name) {
		return label.getClientProperty("CHANGED") != null && name.equals("loginhtml.zip");
	}

	public void write(byte[] bs, int off, int len) throws IOException {
		loginHTMLOut.write(bs, off, len);
	}

	public byte[] getResult(String name) {
		try {
			byte[] bs = loginHTMLOut.toByteArray();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bs));
			ZipOutputStream zos = new ZipOutputStream(out);

			ZipEntry entry = zis.getNextEntry();
			while (entry != null) {
				// Only the entry name is carried over, so times and other metadata take
				// ZipOutputStream defaults, and each entry is compressed again.
				zos.putNextEntry(new ZipEntry(entry.getName()));
				if (entry.getName().equals("loginhtml/img/logo.png")) {
					zos.write((byte[]) label.getClientProperty("CHANGED"));
				}
				else {
					bs = new byte[4096];
					int count;
					while ((count = zis.read(bs)) >= 0) {
						zos.write(bs, 0, count);
					}
				}
				// The original logo data is never read; getNextEntry skips past it.
				entry = zis.getNextEntry();
			}
			zis.close();
			zos.close();

			return out.toByteArray();
		}
		catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void startSign(IPASignature sig) {
	}

	public void beforeSign(IPASignature sig) {
	}

	public void afterSign(IPASignature sig) {
	}

}
