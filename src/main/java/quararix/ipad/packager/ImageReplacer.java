/*
 * Replaces one named entry with the bytes held in the label's "CHANGED" client property, and only
 * once such bytes exist; the entry's own bytes are ignored and the signing hooks do nothing.
 */
package quararix.ipad.packager;

import javax.swing.JLabel;

public class ImageReplacer implements EntryReplacer {
	private final String name;
	private final JLabel label;
	ImageReplacer(String name, JLabel label) {
		this.name = name;
		this.label = label;
	}
	
	@Override
	public boolean replace(String name) {
		// A matching name alone is not enough: until "CHANGED" is set, the entry is left as it is.
		byte[] data = (byte[]) label.getClientProperty("CHANGED");
		return data != null && this.name.equals(name);
	}

	@Override
	public void write(byte[] b, int off, int len) {
	}

	@Override
	public byte[] getResult(String name) {
		return (byte[]) label.getClientProperty("CHANGED");
	}

	@Override
	public void startSign(IPASignature signature) {
	}

	@Override
	public void beforeSign(IPASignature signature) {
	}

	@Override
	public void afterSign(IPASignature signature) {
	}
}
