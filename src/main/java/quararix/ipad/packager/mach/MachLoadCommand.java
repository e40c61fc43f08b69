/*
 * Reads and writes the load commands of an object file. create reads each command's little-endian
 * type and size, picks a subclass by the type with its high bit cleared, and lets that subclass's
 * load read the remainder. Commands of an unlisted type keep their body as raw bytes, and save
 * writes them back unchanged. Each command also records the owning file's offset.
 */
package quararix.ipad.packager.mach;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;

public class MachLoadCommand
{
	public static final int LC_SEGMENT = 1;
	public static final int LC_SYMTAB = 2;
	public static final int LC_DYSYMTAB = 11;
	public static final int LC_THREAD = 4;
	public static final int LC_UNIXTHREAD = 5;
	public static final int LC_UUID = 27;
	public static final int LC_LOAD_DYLIB = 12;
	public static final int LC_ID_DYLIB = 13;
	public static final int LC_LOAD_WEAK_DYLIB = 24;
	public static final int LC_LOAD_DYLINKER = 14;
	public static final int LC_ID_DYLINKER = 15;
	public static final int LC_DYLD_INFO = 34;// 这是 Loader Information。
	public static final int LC_CODE_SIGNATURE = 29;
	public static final int LC_ENCRYPTION_INFO = 33;

	/**
	 * This is the owning object file's offset in the whole file, copied from it in create.
	 */
	int machFileOffset;
	int command;
	int size;
	byte[] data;

	public static MachLoadCommand create(MachineObjectFile mo, SeekableInputStream stream) throws IOException
	{
		int cmd = stream.readLittleEndianInt();
		int size = stream.readLittleEndianInt();
		MachLoadCommand command;
		// Masking drops the top bit so that a command with that bit set reaches the same case as
		// one without it; the unmasked value is still stored and written back.
		switch (cmd & 0x7FFFFFFF)
		{
		case LC_SYMTAB:
			command = new MachLoadCommandSymbolTable();
			break;
		case LC_DYSYMTAB:
			command = new MachLoadCommandDynamicSymbolTable();
			break;
		case LC_THREAD:
		case LC_UNIXTHREAD:
			command = new MachLoadCommandMainThreadInfo();
			break;
		case LC_SEGMENT:
			command = new MachLoadCommandSegment();
			break;
		case LC_UUID:
			command = new MachLoadCommandUUID();
			break;
		case LC_LOAD_DYLIB:
		case LC_ID_DYLIB:
		case LC_LOAD_WEAK_DYLIB:
			command = new MachLoadCommandDylib();
			break;
		case LC_ID_DYLINKER:
		case LC_LOAD_DYLINKER:
			command = new MachLoadCommandDynamicLinkerName();
			break;
		case LC_DYLD_INFO:
			command = new MachLoadCommandDynamicLoaderInfo();
			break;
		case LC_CODE_SIGNATURE:
			// Only the code signature command receives the owning object file when it is
			// constructed.
			command = new MachLoadCommandCodeSignature(mo);
			break;
		case LC_ENCRYPTION_INFO:
			command = new MachLoadCommandEncryptedSegmentInfo();
			break;
		default:
			command = new MachLoadCommand();
			break;
		}

		// These fields are set before load because the base load sizes its buffer from size.
		command.machFileOffset = mo.offset;
		command.command = cmd;
		command.size = size;
		command.load(stream);

		return command;
	}

	public void load(SeekableInputStream stream) throws IOException
	{
		// size includes the 8 bytes of type and size, so a 24-byte command keeps a 16-byte body.
		data = new byte[size - 8];
		stream.read(data);
	}

	public void save(SeekableOutputStream stream) throws IOException
	{
		stream.writeLittleEndianInt(command);
		stream.writeLittleEndianInt(size);
		stream.write(data);
	}
}
