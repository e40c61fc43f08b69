/*
 * Supplies archive content from a folder on disk. Its replace and getResult methods substitute
 * files that exist under the folder. Its append method adds the folder's remaining files as new
 * entries. The set of keys passed to replace must be complete before append runs; otherwise append
 * adds entries for names that were replaced. The signing hooks and write are no-ops.
 */
package quararix.ipad.packager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class DirectoryEntryReplacer implements EntryReplacer, EntryAppender {

	private final File dir;
	
	/**
	 * Every key seen by replace, checked by append to avoid emitting a name twice.
	 */
	private Set<String> files = new HashSet<String>();
	
	public DirectoryEntryReplacer(File dir) {
		this.dir = dir;
	}
	
	/**
	 * Records every key queried, even one with no file, so append() later skips that name. Returns
	 * true only when dir/key is a file, so a folder's own entry keeps its content.
	 */
	public boolean replace(String key) {
		files.add(key);
		File file = new File(dir, key);
		return file.isFile();
	}

	public void write(byte[] b, int off, int len) throws IOException {
	}

	/**
	 * Reads the whole file at dir/key; an I/O error becomes an unchecked IllegalArgumentException.
	 */
	public byte[] getResult(String key) {
		try {
			FileInputStream fis = new FileInputStream(new File(dir, key));
			byte[] bs = Utility.readFully(fis);
			fis.close();
			return bs;
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void startSign(IPASignature sign) {
	}

	public void beforeSign(IPASignature sign) {
	}

	public void afterSign(IPASignature sign) {
	}

	public void append(IPASignature sign) throws IOException {
		append(new StringBuilder(), dir, sign);
	}

	/**
	 * Recurses depth-first, building entry names relative to the root, e.g. root/a/b.png becomes
	 * "a/b.png". An empty or unreadable directory yields nothing.
	 */
	private void append(StringBuilder path, File dir, IPASignature sign) throws IOException {
		File[] files = dir.listFiles();
		if (files == null || files.length == 0) return;
		for (File file : files) {
			if (file.isFile()) {
				String name = path + file.getName();
				if (!this.files.contains(name)) {
					sign.putEntry(name);
					FileInputStream fis = new FileInputStream(file);
					sign.write(Utility.readFully(fis));
					fis.close();
					// 结束录入
					sign.endEntry(path + file.getName());
				}
			} else if (file.isDirectory()) {
				// Folders named CVS and everything inside them are skipped.
				if (file.getName().equals("CVS")) continue;
				path.append(file.getName()).append('/');
				append(path, file, sign);
				// Removes the "name/" just appended so the shared builder is back at the parent
				// prefix for the next sibling.
				path.setLength(path.length() - file.getName().length() - 1);
			}
		}
	}

}
