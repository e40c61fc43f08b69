/*
 * Describes one replaceable image in an ipa: a caption, the archive entry name and the required
 * pixel size. It can also hold the parse listener that reads the image and the replacer that
 * writes it back. Both are built for the same entry by setJLabel.
 */
package quararix.ipad.packager;

import javax.swing.JLabel;

public class IPAImage {

	private final String caption;
	
	private final String entryName;
	
	private final int width, height;
	
	private JLabel image;
	
	private IPAParseListener listener;
	
	private EntryReplacer replacer;
	
	public IPAImage(String caption, String entryName, int width, int height) {
		this.caption = caption;
		this.entryName = entryName;
		this.width = width;
		this.height = height;
	}

	public String getCaption() {
		return caption;
	}

	public String getEntryName() {
		return entryName;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public IPAParseListener getParseListener() {
		return listener;
	}
	
	public void setParseListener(IPAParseListener listener) {
		this.listener = listener;
	}

	public EntryReplacer getReplacer() {
		return replacer;
	}
	
	public void setReplacer(EntryReplacer replacer) {
		this.replacer = replacer;
	}
	
	/**
	 * Builds the listener and replacer around the given label but does not store it in the image
	 * field, which only setImage sets.
	 */
	public void setJLabel(JLabel image) {
		listener = new ImageLogoParseListener(entryName, image);
		replacer = new ImageReplacer(entryName, image);
	}

	public JLabel getImage() {
		return image;
	}

	public void setImage(JLabel image) {
		this.image = image;
	}
	
}
