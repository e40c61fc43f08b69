/*
 * Pulls the logo out of a loginhtml.zip entry for display. startEntry claims that entry and write
 * buffers its bytes. endEntry opens the buffer as a ZIP and converts loginhtml/img/logo.png with
 * PNGConverter.normalized. It keeps the result on the label as SRC and shows it as the label's
 * icon, scaled by the label's RATIO property.
 */
package quararix.ipad.packager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class LoginLogoParseListener implements IPAParseListener {
	private final JLabel label;
	private ByteArrayOutputStream loginHtmlOut = new ByteArrayOutputStream();

	public LoginLogoParseListener(JLabel label) {
		super();
		this.label = label;
	}

	public boolean startEntry(String name) {
		return name.equals("loginhtml.zip");
	}

	public void write(byte[] data, int offset, int len) throws IOException {
		loginHtmlOut.write(data, offset, len);
	}

	/**
	 * The name is not checked: the work is done on whatever write has buffered. Read errors and
	 * format errors are swallowed, which leaves the label as it was.
	 */
	public void endEntry(String name) {
		try {
			byte[] bs = loginHtmlOut.toByteArray();
			ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bs));
			ZipEntry entry = zis.getNextEntry();
			while (entry != null) {
				if (entry.getName().equals("loginhtml/img/logo.png")) {
					bs = Utility.readFully(zis);
					zis.close();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					PNGConverter.normalized(new ByteArrayInputStream(bs), out);
					// RATIO must already be set on the label, because unboxing a missing value
					// throws NullPointerException.
					double ratio = (Double) label.getClientProperty("RATIO");
					bs = out.toByteArray();
					label.putClientProperty("SRC", bs);
					if (ratio == 1) {
						label.setIcon(new ImageIcon(bs));
					}
					else {
						BufferedImage image = ImageIO.read(new ByteArrayInputStream(bs));
						label.setIcon(new ImageIcon(Lanczos.resizeImage(image, ratio)));
					}
					break;
				}
				entry = zis.getNextEntry();
			}
		}
		catch (IOException e) {
		}
		catch (DataFormatException e) {
		}
	}

	public void startParse() {
	}

	public void endParse() {
	}

}
