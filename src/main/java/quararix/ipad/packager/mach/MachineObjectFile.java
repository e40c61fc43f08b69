/*
 * Holds one Mach-O image. load reads five entry ints giving cpu type, subtype, the image's offset
 * and size and its alignment, then loadCommands jumps to that offset to read the Mach-O header and
 * each load command, and restores the stream position afterwards. save mirrors this: it writes the
 * entry and then the header and commands at offset. setIdentifier and sign work through the
 * code-signature command, which must be the last command. setIdentifier also adds the signature's
 * size change to the preceding segment and to size.
 */
package quararix.ipad.packager.mach;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;

/**
 * 加载Mach-O文件头及其加载命令，可设置标识符并加签名
 *
 */
public class MachineObjectFile {
	private int cpuType;
	private int cpuSubType;
	int offset;
	int size;
	private int align;
	private int magic;
	private int fileType;
	private int numOfCommands;
	private int sizeOfCommands;
	private int flags;
	private int reserved;
	private List<MachLoadCommand> commands = new ArrayList<MachLoadCommand>();

	byte[] originalData;

	/**
	 * 加载
	 */
	public void load(SeekableInputStream input) throws IOException {
		// These entry fields use readInt, while the header fields read after seeking to offset use
		// readLittleEndianInt.
		cpuType = input.readInt();
		cpuSubType = input.readInt();
		offset = input.readInt();
		size = input.readInt();
		align = input.readInt();
		// 加载命令
		loadCommands(input);
	}

	/**
	 * 加载命令
	 * 
	 * @param input
	 * @throws IOException
	 */
	public void loadCommands(SeekableInputStream input) throws IOException {
		// The position is saved and restored so the caller keeps reading after the entry, not
		// after the commands.
		int pos = input.getOffset();
		input.setOffset(offset);
		magic = input.readInt();
		cpuType = input.readLittleEndianInt();
		cpuSubType = input.readLittleEndianInt();
		fileType = input.readLittleEndianInt();
		numOfCommands = input.readLittleEndianInt();
		sizeOfCommands = input.readLittleEndianInt();
		flags = input.readLittleEndianInt();

		// 0xcffaedfe is the 64-bit Mach-O magic read big-endian. Only that header carries the
		// extra word kept in reserved.
		if (magic == 0xcffaedfe) {
			reserved = input.readLittleEndianInt();
		}
		// Clearing first means a second call does not duplicate the commands.
		commands.clear();
		for (int i = 0; i < numOfCommands; ++i) {
			// Each create call reads one command from the current position, so the commands are
			// read back to back.
			MachLoadCommand cmd = MachLoadCommand.create(this, input);
			commands.add(cmd);
		}
		input.setOffset(pos);
	}

	/**
	 * 保存
	 */
	public void save(SeekableOutputStream output) throws IOException {
		output.writeInt(cpuType);
		output.writeInt(cpuSubType);
		output.writeInt(offset);
		output.writeInt(size);
		output.writeInt(align);
		// Seeking back after saveContent leaves the stream just after the entry for the next one.
		long pos = output.getFilePointer();
		output.seek(offset);
		saveContent(output);
		output.seek(pos);
	}

	public void saveContent(SeekableOutputStream output) throws IOException {
		output.writeInt(magic);
		output.writeLittleEndianInt(cpuType);
		output.writeLittleEndianInt(cpuSubType);
		output.writeLittleEndianInt(fileType);
		// The count and total command size are written as loaded, not recomputed from the list.
		output.writeLittleEndianInt(numOfCommands);
		output.writeLittleEndianInt(sizeOfCommands);
		output.writeLittleEndianInt(flags);

		if (magic == 0xcffaedfe) {
			output.writeLittleEndianInt(reserved);
		}

		for (MachLoadCommand cmd : commands) {
			cmd.save(output);
		}
	}

	/**
	 * 设置标识符
	 * 
	 * @param fullIdentifier
	 *            IPA包名
	 * @param certificateName
	 *            证书名称
	 */
	public void setIdentifier(String fullIdentifier, String certificateName) {
		// Holds the last segment seen before the signature, and that segment is the one that
		// grows.
		MachLoadCommandSegment segment = null;
		Iterator<MachLoadCommand> it = commands.iterator();
		while (it.hasNext()) {
			MachLoadCommand command = it.next();
			if (command instanceof MachLoadCommandSegment) {
				segment = (MachLoadCommandSegment) command;
			}

			if (command instanceof MachLoadCommandCodeSignature) {
				// Any command after the signature makes this throw before any size is changed.
				if (it.hasNext()) {
					throw new IllegalArgumentException("MachLoadCommandCodeSignature must be the last command");
				}
				MachLoadCommandCodeSignature sig = (MachLoadCommandCodeSignature) command;
				int sigBlockSize = sig.blobFileSize;
				sig.setIdentifier(fullIdentifier, certificateName);

				if (segment != null) {
					// Example: blobFileSize 1008 becoming 1024 adds 16 to this segment's fileSize
					// and 16 to size.
					segment.fileSize += sig.blobFileSize - sigBlockSize;
				}

				size += sig.blobFileSize - sigBlockSize;
			}
		}
	}

	/**
	 * 签名
	 * @param infoPlistHash
	 * @param codeResourcesHash
	 * @return
	 * @throws IOException
	 */
	public String sign(byte[] infoPlistHash, byte[] codeResourcesHash) throws IOException {
		// Returns an empty string when there is no signature command.
		Iterator<MachLoadCommand> it = commands.iterator();
		while (it.hasNext()) {
			MachLoadCommand command = it.next();
			if (command instanceof MachLoadCommandCodeSignature) {
				if (it.hasNext()) {
					throw new IllegalArgumentException("MachLoadCommandCodeSignature must be the last command");
				}

				return ((MachLoadCommandCodeSignature) command).sign(infoPlistHash, codeResourcesHash);
			}
		}
		return "";
	}
}
