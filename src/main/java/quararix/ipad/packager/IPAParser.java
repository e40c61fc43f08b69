/*
 * Walks the app entries of a zip archive and hands each one to the registered listeners, which
 * choose per entry whether to receive its bytes. The parser is itself the first listener and reads
 * Info.plist into the IPA's executable, display name and identifier; an IPASignature is registered
 * second, and any further listeners follow.
 */
package quararix.ipad.packager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

public class IPAParser implements IPAParseListener {
	private IPA ipa;
	private List<IPAParseListener> listeners = new ArrayList<IPAParseListener>();
	private IPASignature signature;
	
	public IPAParser(IPA ipa){
		this.ipa=ipa;
		listeners.add(this);
		signature=new IPASignature(ipa, null);
		listeners.add(signature);
	}
	public void addListener(IPAParseListener listener){
		listeners.add(listener);
	}
	public IPA getIPA() {
		return ipa;
	}
	public IPASignature getSignature() {
		return signature;
	}

	/**
	 * Only entries whose path contains ".app/" are offered, and their names are cut to the part
	 * after it: "Payload/Foo.app/Settings.bundle/Root~ipad.plist" becomes
	 * "Settings.bundle/Root~ipad.plist".
	 */
	public void parse(File appFile) throws Exception {
		ZipInputStream in = new ZipInputStream(new FileInputStream(appFile));
		
		List<IPAParseListener> matched = new ArrayList<IPAParseListener>();
		ZipEntry entry;
		// One 40 KiB buffer is reused for every read, so listeners must copy what write hands them
		// before returning.
		byte[] buf = new byte[1024*40];
		int len, index;
		for(IPAParseListener listener:listeners){
			listener.startParse();
		}
		
		while ((entry = in.getNextEntry()) != null) {
			String name = entry.getName();
			index = name.indexOf(".app/");
			if (index < 0)
				continue;
			// The app name comes from the first matching entry of each parse.
			if(ipa.getAppName()==null) {
				// For "Payload/Foo.app/Info.plist", begin is 7 and index is 11, which gives "Foo".
				int begin=name.indexOf('/');
				ipa.setAppName(name.substring(begin+1, index));
			}
			name = name.substring(index + ".app/".length());
			matched.clear();
			boolean match=false;
			for (IPAParseListener listener : listeners) {
				if(listener.startEntry(name)){
					match = true;
					matched.add(listener);
				}
			}
			if (match) {
				// read returns -1 at the end of the current entry; entries that no listener wanted
				// are skipped by the next getNextEntry call.
				while ((len = in.read(buf)) >= 0) {
					for (IPAParseListener listener : matched) {
						listener.write(buf, 0, len);
					}
				}
			}
			for (IPAParseListener listener : matched) {
				listener.endEntry(name);
			}	
		}
		for(IPAParseListener listener:listeners){
			listener.endParse();
		}
		in.close();
	}
	ByteArrayOutputStream infoPlist;
	@Override
	public boolean startEntry(String name) {
		// Matches any name beginning with Info.plist and starts a fresh buffer for each match.
		boolean match=name.startsWith("Info.plist");
		if(match){
			infoPlist=new ByteArrayOutputStream();
		}
		return match;
	}
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		infoPlist.write(b, off, len);
	}
	
	@Override
	public void endEntry(String name) {
		try {
			NSDictionary plist=(NSDictionary) PropertyListParser.parse(infoPlist.toByteArray());
			// CFBundleExecutable and CFBundleIdentifier must be present, or toString on the
			// missing value fails and is rethrown as IllegalArgumentException; the display name is
			// optional.
			ipa.setExecutable(plist.get("CFBundleExecutable").toString());
			if(plist.get("CFBundleDisplayName")!=null){
				ipa.setDisplayName(plist.get("CFBundleDisplayName").toString());
			}
			ipa.setIdentifier(plist.get("CFBundleIdentifier").toString());
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		infoPlist=null;
	}

	/**
	 * Clears the app name so that the next parse takes it from its own first entry.
	 */
	public void startParse() {
		ipa.setAppName(null);
	}
	@Override
	public void endParse() {
		
	}
	
}
