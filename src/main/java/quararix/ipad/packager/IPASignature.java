/*
 * Collects the entries of an app bundle through the parse callbacks startParse, startEntry, write,
 * endEntry and endParse. For each resource it opens a zip entry and feeds the bytes to a digesting
 * stream that is also given the zip, while the CodeResources file and the main executable are held
 * in memory. When parsing ends, performSign compares the held CodeResources with the recorded
 * digests, writes either the original or a rebuilt one, and signs the executable with the
 * Info.plist digest and the SHA-1 of that CodeResources. The fields out and currentName track a
 * single open entry, so entries must arrive one after another. With a null zip nothing is written,
 * but the check and the signing still run.
 */
package quararix.ipad.packager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;

import quararix.ipad.packager.mach.Executable;

public class IPASignature implements IPAParseListener {
	private final IPA ipa;
	/**
	 * Keyed by path relative to the app directory and sorted by that path, so the generated plist
	 * lists files in a fixed order; values are base64 digest strings, as the Info.plist one is
	 * decoded at signing.
	 */
	private Map<String, String> codeResourcesMap = new TreeMap<String, String>();
	private ZipOutputStream zip;
	private OutputStream out;
	private String currentName;
	/**
	 * Bytes of the main executable; each rewrite in performSign replaces them, and they reach the
	 * zip only at the very end.
	 */
	private byte[] executables;
	private byte[] codeResources;
	/**
	 * Set by performSign; signingValidMessage collects one HTML line for each problem found.
	 */
	private boolean signingValid;
	private String signingValidMessage;
	private String identifier;
	private String certSubject;

	public IPASignature(IPA ipa, ZipOutputStream zip) {
		this.ipa = ipa;
		this.zip = zip;
	}

	/**
	 * Closes the previous entry first, so its digest is recorded before the next one starts. Names
	 * not already under the app path get it prefixed. Directories and the empty name go to a
	 * NullOutputStream, so they get no digest and no zip entry. CodeResources and the main
	 * executable are only buffered here, because generateCodeResources and performSign write
	 * those zip entries themselves.
	 */
	public void putEntry(String name) throws IOException {
		closeCurrentEntry();
		if (!name.startsWith(ipa.getAppPath())) {
			name = ipa.getAppPath() + name;
		}
		if (name.endsWith("/") || name.equals("")) {
			out = new NullOutputStream();
		} else if (ipa.getCodeResourcesPath().equals(name) || ipa.getExecutablePath().equals(name)) {
			out = new ByteArrayOutputStream();
			currentName = name;
		} else {
			out = new MessageDigestOutputStream(name.substring(ipa.getAppPath().length()), zip);
			if (zip != null) {
				ZipEntry entry = new ZipEntry(name);
				zip.putNextEntry(entry);
			}
		}
	}
	/**
	 * Both the buffered branch and the digest branch set out to null, so when endEntry and then
	 * the next putEntry both call this, the same entry is not recorded twice.
	 */
	private void closeCurrentEntry() throws IOException {
		if(zip != null) {
			zip.closeEntry();
		}
		if (out != null && !(out instanceof NullOutputStream)) {
			if (out instanceof ByteArrayOutputStream) {
				// The remembered name tells the two buffers apart, since CodeResources and the
				// executable both use a ByteArrayOutputStream.
				if (ipa.getCodeResourcesPath().equals(currentName)) {
					codeResources = ((ByteArrayOutputStream) out).toByteArray();
				} else {
					executables = ((ByteArrayOutputStream) out).toByteArray();
				}
				out = null;
				currentName = null;
			} else {
				MessageDigestOutputStream out = ((MessageDigestOutputStream) this.out);
				// Names here are relative, so the executable is matched by ipa.getExecutable()
				// rather than its full path; neither it nor ResourceRules.plist is ever listed in
				// codeResourcesMap.
				if (!(out.getName().equals("ResourceRules.plist") || out.getName().equals(ipa.getExecutable()))) {
					codeResourcesMap.put(out.getName(), out.getDigestString());
				}
				this.out = null;
			}
		}
	}
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Bytes that arrive while no entry is open, as after endEntry, are dropped.
		if (out != null) {
			out.write(b, off, len);
		}
	}

	/**
	 * Order matters: the last entry is closed first so its digest counts, the check sets
	 * signingValid before generateCodeResources reads it, and the executable entry is written
	 * after CodeResources, as the last one in the zip.
	 */
	public void performSign() throws IOException {
		try {
			closeCurrentEntry();
			signingValid = true;
			// Starting with "<html>" lets the "<br>"-separated problem lines show as HTML text.
			signingValidMessage = "<html>";
			checkCodeResourcesValid();
			byte[] digest = generateCodeResources();
			// The second pass hashes the pages that the first pass rewrote.
			for (int count = 0; count < 2; count++) {
				Executable executable = new Executable();
				executable.load(new SeekableInputStream(executables));
				// With an identifier set, the executable is rewritten with it before signing, so
				// the signature is computed over the changed bytes.
				if(identifier != null) {
					executable.setIdentifier(identifier, certSubject);
					executables = writeExecutable(executable);
				}
				String infoDigestString = codeResourcesMap.get("Info.plist");
				// The MIME decoder skips line breaks that a base64 digest string may contain.
				String message = executable.sign(Base64.getMimeDecoder().decode(infoDigestString), digest);
				// A nonempty message from sign on either pass marks signing invalid and is
				// appended.
				if(message != null && message.length() != 0) {
					signingValid = false;
					signingValidMessage += message;
				}
				executables = writeExecutable(executable);
			}
			if (zip != null) {
				zip.putNextEntry(new ZipEntry(ipa.getExecutablePath()));
				zip.write(executables);
				zip.closeEntry();
			}
		} catch (Exception e) {
			// Every failure, checked or not, leaves as an IllegalArgumentException that wraps the
			// cause.
			throw new IllegalArgumentException(e);
		}
	}
	/**
	 * Executable.save needs a seekable target, so the bytes go through a temporary file opened as
	 * a RandomAccessFile, are read back whole, and the file is then deleted.
	 */
	private byte[] writeExecutable(Executable executable) throws IOException, FileNotFoundException {
		File file = File.createTempFile("executable", ".new");
		SeekableOutputStream sout = new SeekableOutputStream(new RandomAccessFile(file, "rw"));
		executable.save(sout);
		sout.close();
		FileInputStream in = new FileInputStream(file);
		byte[] buffer = Utility.readFully(in);
		in.close();
		file.delete();
		return buffer;
	}
	/**
	 * Example: with recorded names a, b and Info.plist and a "files" dictionary holding a and c, a
	 * is compared by its base64 text, c is reported as missing and b as added, while Info.plist is
	 * never reported as added. A missing CodeResources marks the bundle invalid without any
	 * parsing.
	 */
	private void checkCodeResourcesValid() {
		if(codeResources == null) {
			signingValid = false;
			signingValidMessage += "No CodeResources<br>";
			return;
		}
		try{
			NSDictionary plist = (NSDictionary) XMLPropertyListParser.parse(codeResources);
			NSDictionary files = (NSDictionary)plist.get("files");
			Map<String, String> tempMap = new TreeMap<String, String>(codeResourcesMap);// 临时的，用于移除已检查
			for(Map.Entry<String, NSObject> entry : files.getHashMap().entrySet()) {
				String digest = tempMap.remove(entry.getKey());
				NSData base64Digest;
				// An entry in "files" is either bare data or a dictionary whose "hash" key holds
				// the data.
				if(entry.getValue() instanceof NSData) {
					base64Digest = (NSData) entry.getValue();
				} else {
					base64Digest = (NSData) ((NSDictionary) entry.getValue()).get("hash");
				}
				if(digest == null) {// 文件缺失
					signingValid = false;
					signingValidMessage += entry.getKey() + " miss.<br>";
				} else {
					// The comparison is on base64 text, not on decoded bytes.
					if(!base64Digest.getBase64EncodedData().equals(digest)) {
						signingValid = false;
						signingValidMessage += entry.getKey() + " should be " + digest 
								+ " but " + base64Digest.getBase64EncodedData() + " found.<br>";
					}
				}
			}
			tempMap.remove("Info.plist");
			if(tempMap.size() > 0) {// 文件增加
				signingValid = false;
				for(String name : tempMap.keySet()) {
					signingValidMessage += name + " added.<br>";
				}
			}
		}catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	/**
	 * When the check passed, the original bytes are written unchanged; otherwise a new plist is
	 * built from codeResourcesMap. Either way the SHA-1 returned covers exactly the bytes placed
	 * in the entry opened here, and performSign passes it to sign.
	 */
	private byte[] generateCodeResources() throws Exception {
		if(zip != null) {
			ZipEntry entry = new ZipEntry(ipa.getCodeResourcesPath());
			zip.putNextEntry(entry);
		}
		if(signingValid) {
			if(zip != null) {
				zip.write(codeResources);
			}
			MessageDigest sha1Digest = MessageDigest.getInstance("SHA1");
			sha1Digest.update(codeResources);
			return sha1Digest.digest();
		}
		String text = codeResources == null ? "" : new String(codeResources, "UTF-8");
		// If the rules key is absent, the inner indexOf gives -1, and the search then starts at 0.
		// A ".*" key found after a tab-indented rules key selects the older layout with only
		// "files"; otherwise "files", "files2", "rules" and "rules2" are written, as they are when
		// there is no CodeResources.
		int index = text.indexOf("<key>.*</key>", text.indexOf("	<key>rules</key>"));
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(bout);
		if(index > 0) {
			writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
					"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
					"<plist version=\"1.0\">\n" +
					"<dict>\n" +
					"	<key>files</key>\n" +
					"	<dict>\n");
			// This older "files" list leaves out Info.plist, ResourceRules.plist and the
			// executable.
			for(Map.Entry<String, String> entry : codeResourcesMap.entrySet()) {
				if(entry.getKey().equals("Info.plist") 
						|| entry.getKey().equals("ResourceRules.plist") 
						|| entry.getKey().equals(ipa.getExecutable())) {
					continue;
				}
				writer.print("		<key>");
				writer.print(escapeXml(entry.getKey()));
				writer.print("</key>\n		<data>\n		");
				writer.print(entry.getValue());
				writer.print("\n		</data>\n");
			}
			writer.print("	</dict>\n" +
					"	<key>rules</key>\n" +
					"	<dict>\n" +
					"		<key>.*</key>\n" +
					"		<true/>\n" +
					"		<key>Info.plist</key>\n" +
					"		<dict>\n" +
					"			<key>omit</key>\n" +
					"			<true/>\n" +
					"			<key>weight</key>\n" +
					"			<real>10</real>\n" +
					"		</dict>\n" +
					"		<key>ResourceRules.plist</key>\n" +
					"		<dict>\n" +
					"			<key>omit</key>\n" +
					"			<true/>\n" +
					"			<key>weight</key>\n" +
					"			<real>100</real>\n" +
					"		</dict>\n" +
					"	</dict>\n" +
					"</dict>\n" +
					"</plist>\n");
		} else {
			writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
					"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
					"<plist version=\"1.0\">\n" +
					"<dict>\n");
			writer.print("	<key>files</key>\n");
			writer.print("	<dict>\n");
			// Unlike files2 below, this list keeps Info.plist and PkgInfo; both lists skip
			// ResourceRules.plist and the executable.
			for(Map.Entry<String, String> entry : codeResourcesMap.entrySet()) {
				if(entry.getKey().equals("ResourceRules.plist") 
						|| entry.getKey().equals(ipa.getExecutable())) {
					continue;
				}
				writer.print("		<key>");
				writer.print(escapeXml(entry.getKey()));
				writer.print("</key>\n		<data>\n		");
				writer.print(entry.getValue());
				writer.print("\n		</data>\n");
			}
			writer.print("	</dict>\n");
			writer.print("	<key>files2</key>\n");
			writer.print("	<dict>\n");
			for(Map.Entry<String, String> entry : codeResourcesMap.entrySet()) {
				if(entry.getKey().equals("Info.plist") 
						|| entry.getKey().equals("PkgInfo") 
						|| entry.getKey().equals("ResourceRules.plist") 
						|| entry.getKey().equals(ipa.getExecutable())) {
					continue;
				}
				writer.print("		<key>");
				writer.print(escapeXml(entry.getKey()));
				writer.print("</key>\n		<data>\n		");
				writer.print(entry.getValue());
				writer.print("\n		</data>\n");
			}
			writer.print("	</dict>\n");
			writer.print("	<key>rules</key>\n" +
					"	<dict>\n" +
					"		<key>^</key>\n" +
					"		<true/>\n" +
					"		<key>^.*\\.lproj/</key>\n" +
					"		<dict>\n" +
					"			<key>optional</key>\n" +
					"			<true/>\n" +
					"			<key>weight</key>\n" +
					"			<real>1000</real>\n" +
					"		</dict>\n" +
					"		<key>^.*\\.lproj/locversion.plist$</key>\n" +
					"		<dict>\n" +
					"			<key>omit</key>\n" +
					"			<true/>\n" +
					"			<key>weight</key>\n" +
					"			<real>1100</real>\n" +
					"		</dict>\n" +
					"		<key>^version.plist$</key>\n" +
					"		<true/>\n" +
					"	</dict>\n");
			writer.print("	<key>rules2</key>\n" +
					"	<dict>\n" +
					"		<key>.*\\.dSYM($|/)</key>\n" +
					"		<dict>\n" +
					"			<key>weight</key>\n" +
					"			<real>11</real>\n" +
					"		</dict>\n" +
					"		<key>^</key>\n" +
					"		<dict>\n" +
					"			<key>weight</key>\n" +
					"			<real>20</real>\n" +
					"		</dict>\n" +
					"		<key>^(.*/)?\\.DS_Store$</key>\n" +
					"		<dict>\n" +
					"			<key>omit</key>\n" +
					"			<true/>\n" +
					"			<key>weight</key>\n" +
					"			<real>2000</real>\n" +
					"		</dict>\n" +
					"		<key>^(Frameworks|SharedFrameworks|PlugIns|Plug-ins|XPCServices|Helpers|MacOS|Library/(Automator|Spotlight|LoginItems))/</key>\n" +
					"		<dict>\n" +
					"			<key>nested</key>\n" +
					"			<true/>\n" +
					"			<key>weight</key>\n" +
					"			<real>10</real>\n" +
					"		</dict>\n" +
					"		<key>^.*</key>\n" +
					"		<true/>\n" +
					"		<key>^.*\\.lproj/</key>\n" +
					"		<dict>\n" +
					"			<key>optional</key>\n" +
					"			<true/>\n" +
					"			<key>weight</key>\n" +
					"			<real>1000</real>\n" +
					"		</dict>\n" +
					"		<key>^.*\\.lproj/locversion.plist$</key>\n" +
					"		<dict>\n" +
					"			<key>omit</key>\n" +
					"			<true/>\n" +
					"			<key>weight</key>\n" +
					"			<real>1100</real>\n" +
					"		</dict>\n" +
					"		<key>^Info\\.plist$</key>\n" +
					"		<dict>\n" +
					"			<key>omit</key>\n" +
					"			<true/>\n" +
					"			<key>weight</key>\n" +
					"			<real>20</real>\n" +
					"		</dict>\n" +
					"		<key>^PkgInfo$</key>\n" +
					"		<dict>\n" +
					"			<key>omit</key>\n" +
					"			<true/>\n" +
					"			<key>weight</key>\n" +
					"			<real>20</real>\n" +
					"		</dict>\n" +
					"		<key>^[^/]+$</key>\n" +
					"		<dict>\n" +
					"			<key>nested</key>\n" +
					"			<true/>\n" +
					"			<key>weight</key>\n" +
					"			<real>10</real>\n" +
					"		</dict>\n" +
					"		<key>^embedded\\.provisionprofile$</key>\n" +
					"		<dict>\n" +
					"			<key>weight</key>\n" +
					"			<real>20</real>\n" +
					"		</dict>\n" +
					"		<key>^version\\.plist$</key>\n" +
					"		<dict>\n" +
					"			<key>weight</key>\n" +
					"			<real>20</real>\n" +
					"		</dict>\n" +
					"	</dict>\n");
			writer.print("</dict>\n</plist>\n");
		}
		writer.flush();
		writer.close();
		byte[] data = bout.toByteArray();
		// There is no closeEntry here; the putNextEntry for the executable in performSign ends
		// this entry.
		if(zip != null) {
			zip.write(data);
		}
		MessageDigest sha1Digest = MessageDigest.getInstance("SHA1");
		sha1Digest.update(data);
		return sha1Digest.digest();
	}

	/**
	 * File names go into the plist as XML text, so '&', '<' and '>' are escaped.
	 */
	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public boolean isSigningValid() {
		return signingValid;
	}

	public String getSigningValidMessage() {
		return signingValidMessage;
	}
	/**
	 * Names from the parser are relative, so the app path is prefixed before putEntry; the result
	 * is false only for names ending in ResourceRules.plist.
	 */
	@Override
	public boolean startEntry(String name) {
		try {
			putEntry(ipa.getAppPath() + name);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return !name.endsWith("ResourceRules.plist");
	}

	@Override
	public void endEntry(String name) {
		try {
			closeCurrentEntry();
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
	@Override
	public void startParse() {
		// Clearing lets one instance parse again without keeping old digests or bytes.
		codeResourcesMap.clear();
		codeResources = null;
		executables = null;
	}
	@Override
	public void endParse() {
		try {
			performSign();
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Takes effect only when set before performSign runs, since the signing passes read it.
	 */
	public void setIdentifier(String identifier, String certSubject) {
		this.identifier = identifier;
		this.certSubject = certSubject;
	}
}
