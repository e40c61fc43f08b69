/*
 * Receives an archive walk: startParse, then startEntry, write and endEntry for each entry, then
 * endParse.
 */
package quararix.ipad.packager;

import java.io.IOException;

public interface IPAParseListener {

	public void startParse();
	public boolean startEntry(String name);
	public void write(byte[] b, int off, int len) throws IOException;
	public void endEntry(String name);
	public void endParse();
	
}
