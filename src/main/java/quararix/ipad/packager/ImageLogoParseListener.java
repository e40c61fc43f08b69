/*
 * Waits for one named archive entry and buffers its bytes. When an entry ends, it converts them
 * with PNGConverter.normalized, stores the result as the label's "SRC" client property and shows
 * it as the label's icon, scaled by the label's "RATIO" factor through Lanczos unless that factor
 * is 1.
 */
package quararix.ipad.packager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ImageLogoParseListener implements IPAParseListener {
	private final String name;
	private final JLabel label;
	private ByteArrayOutputStream imageOut;
	public ImageLogoParseListener(String name, JLabel label) {
		this.name = name;
		this.label = label;
	}

	@Override
	public boolean startEntry(String name) {
		// Only the matching entry gets a fresh buffer; the returned flag reports the match.
		boolean b = this.name.equals(name);
		if(b) {
			imageOut = new ByteArrayOutputStream();
		}
		return b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		imageOut.write(b, off, len);
	}

	@Override
	public void endEntry(String name) {
		// Decoding and conversion failures, Errors included, are swallowed, and the label's icon
		// stays as it was.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PNGConverter.normalized(new ByteArrayInputStream(imageOut.toByteArray()), out);
			// The label must carry "RATIO" as a Double before parsing; a value of exactly 1 shows
			// the converted bytes unscaled.
			double ratio = (Double) label.getClientProperty("RATIO");
			byte[] data = out.toByteArray();
			label.putClientProperty("SRC", data);
			if(ratio == 1) {
				label.setIcon(new ImageIcon(data));
			}else{
				BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
				label.setIcon(new ImageIcon(Lanczos.resizeImage(src, ratio)));
			}
		} catch (Error e) {
		} catch (IOException e) {
		}catch (DataFormatException e) {
		}
	}

	@Override
	public void startParse() {
	}

	@Override
	public void endParse() {
	}
}
