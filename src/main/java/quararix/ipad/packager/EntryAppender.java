/*
 * Contract for components that add extra entries to an archive being written through IPASignature.
 */
package quararix.ipad.packager;

import java.io.IOException;

public interface EntryAppender {

	/**
	 * 增加一些些文件
	 */
	public void append(IPASignature sign) throws IOException;
	
}
