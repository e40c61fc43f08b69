/*
 * Loads an executable either as a FAT container of several object files or as a single object
 * file, and passes identifier changes and signing to each object file in turn. save first writes
 * the original bytes unchanged and then rewrites the parsed parts on top of them, so unparsed
 * regions survive as they were. All object files share the same originalData array, which is where
 * code pages are hashed from.
 */
package quararix.ipad.packager.mach;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;

public class Executable
{
	private byte[] originalData;// 文件的二进制。

	private int magic;
	private int numOfMachineObjectFile;
	private MachineObjectFile[] machineObjectFiles;

	public void load(SeekableInputStream stream) throws IOException
	{
		// originalData is taken before any reads, so each object file can later read pages from
		// the full file.
		originalData = stream.getData();

		magic = stream.readInt();
		if (magic == 0xCAFEBABE)
		{// FAT 格式，包含多个架构
			numOfMachineObjectFile = stream.readInt();
			machineObjectFiles = new MachineObjectFile[numOfMachineObjectFile];
			for (int i = 0; i < numOfMachineObjectFile; i++)
			{
				machineObjectFiles[i] = new MachineObjectFile();
				machineObjectFiles[i].load(stream);
				machineObjectFiles[i].originalData = originalData;
			}
		}
		else if (magic == 0xCEFAEDFE)
		{// 单一架构（小端序 Mach-O）
			numOfMachineObjectFile = 1;
			machineObjectFiles = new MachineObjectFile[numOfMachineObjectFile];
			for (int i = 0; i < numOfMachineObjectFile; i++)
			{
				machineObjectFiles[i] = new MachineObjectFile();
				machineObjectFiles[i].loadCommands(stream);
				machineObjectFiles[i].originalData = originalData;
			}
		}
	}

	public void save(SeekableOutputStream stream) throws IOException
	{
		// The unchanged file is written first, then the stream is rewound so that parsed parts
		// overwrite their own ranges.
		stream.write(originalData);
		stream.seek(0);

		if (magic == 0xCAFEBABE)
		{
			stream.writeInt(magic);
			stream.writeInt(numOfMachineObjectFile);

			int fileSize = 0;
			for (MachineObjectFile mfile : machineObjectFiles)
			{
				mfile.save(stream);
				// fileSize ends up as the end of the last object file in header order, and the
				// file is truncated to that length.
				fileSize = mfile.offset + mfile.size;
			}
			stream.getFile().setLength(fileSize);
		}
		else if (magic == 0xCEFAEDFE)
		{
			// Here only the single object file's content is written over the copy.
			machineObjectFiles[0].saveContent(stream);
		}
	}

	public void setIdentifier(String fullIdentifier, String certificateName)
	{
		for (MachineObjectFile f : machineObjectFiles)
		{
			f.setIdentifier(fullIdentifier, certificateName);
		}
	}

	/**
	 * The object files' reports are concatenated in order.
	 */
	public String sign(byte[] infoPlistHash, byte[] codeResourcesHash) throws IOException
	{
		String result = "";
		for (MachineObjectFile f : machineObjectFiles)
		{
			result += f.sign(infoPlistHash, codeResourcesHash);
		}
		return result;
	}
}
