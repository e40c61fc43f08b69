/*
 * Reads and writes the length-prefixed blobs of a code signature. create reads an 8-byte header of
 * magic and total length, picks a subclass by the magic, and lets that subclass's load read the
 * rest. The base load and save treat the body as opaque bytes, so a blob with an unlisted magic is
 * copied through unchanged. getBlobBytes serializes any blob through its own save, so callers hash
 * exactly the bytes that would be written.
 */
package quararix.ipad.packager.mach;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;
import quararix.ipad.packager.Utility;

public class Blob
{
	public static final int CSMAGIC_REQUIREMENT = 0xfade0c00;
	public static final int CSMAGIC_REQUIREMENTS_TABLE = 0xfade0c01;
	public static final int CSMAGIC_CODEDIRECTORY = 0xfade0c02;
	public static final int CSMAGIC_EMBEDDED_SIGNATURE = 0xfade0cc0;

	public static final int CSSLOT_CODEDIRECTORY = 0;

	int magic;
	int length;
	byte[] data;

	public static final int CSMAGIC_ENTITLEMENTS = 0xfade7171;
	public static final int CSMAGIC_CODEDIR_SIGNATURE = 0xfade0b01;

	/**
	 * The stream must be positioned at a blob header; afterwards it sits just past whatever the
	 * chosen subclass's load consumed.
	 */
	public static Blob create(SeekableInputStream stream) throws IOException
	{
		int magic = stream.readInt();
		int length = stream.readInt();
		Blob blob;

		switch (magic)
		{
		case Blob.CSMAGIC_CODEDIRECTORY:
			blob = new CodeDirectoryBlob();
			break;
		case Blob.CSMAGIC_REQUIREMENT:
			blob = new RequirementBlob();
			break;
		case Blob.CSMAGIC_REQUIREMENTS_TABLE:
			blob = new RequirementsBlob();
			break;
		case Blob.CSMAGIC_EMBEDDED_SIGNATURE:
			blob = new CodeSigningTableBlob();
			break;
		case Blob.CSMAGIC_ENTITLEMENTS:
			blob = new EntitlementsBlob();
			break;
		case Blob.CSMAGIC_CODEDIR_SIGNATURE:
			blob = new CodeDirectorySignatureBlob();
			break;
		default:
			blob = new Blob();
			break;
		}

		// magic and length are set before load because the base load sizes its buffer from length.
		blob.magic = magic;
		blob.length = length;
		blob.load(stream);

		return blob;
	}

	public void load(SeekableInputStream stream) throws IOException
	{
		// length counts the 8 header bytes, so the body is length - 8; a length of 20 gives a
		// 12-byte body, and a length under 8 makes the array size negative and throws.
		data = new byte[length - 8];
		stream.read(data);
	}

	public void save(SeekableOutputStream stream) throws IOException
	{
		stream.writeInt(magic);
		stream.writeInt(length);
		stream.write(data);
	}

	public static byte[] getBlobBytes(Blob blob) throws IOException
	{// 引用方需要靠计算该数据的 SHA1
		// The blob is written to a temporary file because save takes a SeekableOutputStream, which
		// here wraps a RandomAccessFile; the bytes are then read back whole and the file is
		// deleted.
		File tempFile = File.createTempFile("executable", ".new");
		RandomAccessFile randomAccessFile = new RandomAccessFile(tempFile, "rw");
		SeekableOutputStream blobOutputStream = new SeekableOutputStream(randomAccessFile);
		blob.save(blobOutputStream);
		blobOutputStream.close();

		FileInputStream fileInputStream = new FileInputStream(tempFile);
		byte[] blobData = Utility.readFully(fileInputStream);
		fileInputStream.close();
		tempFile.delete();

		return blobData;
	}
}
