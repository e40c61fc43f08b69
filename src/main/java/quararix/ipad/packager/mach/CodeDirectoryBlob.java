/*
 * Parses, edits and re-hashes a code directory. load reads the fixed header fields, one or two
 * null-terminated strings and the concatenated hash slots; save writes them back and patches the
 * length word at the end. setIdentifier swaps the identifier and shifts the stored offsets and
 * length that depend on it. sign overwrites every slot hash that differs from a freshly computed
 * one and returns a report of the mismatches. setOffset must be called before sign so that code
 * pages can be read from the owning file's data.
 */
package quararix.ipad.packager.mach;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;
import quararix.ipad.packager.Utility;

@SuppressWarnings("unused")
public class CodeDirectoryBlob extends Blob implements IdentifierBlob
{
	/**
	 * Special slot numbers: slot n's hash sits n slots before the first code-page hash, so slot 1
	 * is the one next to it.
	 */
	public static final int cdEntitlementSlot = 5;
	public static final int cdApplicationSlot = 4;
	public static final int cdResourceDirSlot = 3;
	public static final int cdRequirementsSlot = 2;
	public static final int cdInfoSlot = 1;

	private int version;
	private int flags;
	private int hashIndex;
	private int idIndex;
	private int specialSlotCount;
	private int codeSlotCount;
	private int mainImageSignatureLimit;
	private byte bytesPerHash;
	private byte hashType;
	private byte spare1;
	private byte logPageSize;
	private int spare2;
	private int scatterCount;
	private int idPrefixIndex;
	private String identifier;
	private String identifierPrefix;
	private byte[] hashes;

	/**
	 * These two are not serialized; setOffset sets them and only sign reads them.
	 */
	private transient MachineObjectFile machineObjectFile;
	private transient int blobFileOffset;

	public void load(SeekableInputStream stream) throws IOException
	{
		// posSig is just past the 8-byte header, so posSig - 8 is the blob start and posSig - 8 +
		// idIndex is where the identifier begins.
		int posSig = stream.getOffset();
		version = stream.readInt();
		flags = stream.readInt();
		hashIndex = stream.readInt();
		idIndex = stream.readInt();
		specialSlotCount = stream.readInt();
		codeSlotCount = stream.readInt();
		mainImageSignatureLimit = stream.readInt();
		bytesPerHash = stream.readByte();
		hashType = stream.readByte();
		spare1 = stream.readByte();
		logPageSize = stream.readByte();
		spare2 = stream.readInt();
		scatterCount = stream.readInt();
		// If the identifier does not begin right after scatterCount, the header has one more word,
		// which is read as the prefix offset.
		if (stream.getOffset() != posSig - 8 + idIndex)
		{
			idPrefixIndex = stream.readInt();
		}
		identifier = stream.readNullString();
		// idPrefixIndex stays 0 when that word is absent, so no prefix string is read.
		if (idPrefixIndex > 0)
		{
			identifierPrefix = stream.readNullString();
		}

		// Special and code slots are read together, for example 5 special and 100 code slots at 20
		// bytes give 2100 bytes; hashIndex is not used to seek, so the hashes are taken to follow
		// the strings directly.
		hashes = new byte[(specialSlotCount + codeSlotCount) * bytesPerHash];
		stream.read(hashes);
	}

	public void save(SeekableOutputStream stream) throws IOException
	{
		stream.writeInt(Blob.CSMAGIC_CODEDIRECTORY);
		// pos marks the length word, which is written as a placeholder first and rewritten once
		// the real size is known.
		long pos = stream.getFilePointer();
		stream.writeInt(length);
		stream.writeInt(version);
		stream.writeInt(flags);
		stream.writeInt(hashIndex);
		stream.writeInt(idIndex);
		stream.writeInt(specialSlotCount);
		stream.writeInt(codeSlotCount);
		stream.writeInt(mainImageSignatureLimit);
		stream.write(bytesPerHash);
		stream.write(hashType);
		stream.write(spare1);
		stream.write(logPageSize);
		stream.writeInt(spare2);
		stream.writeInt(scatterCount);
		if (idPrefixIndex > 0)
		{
			stream.writeInt(idPrefixIndex);
		}
		// getBytes uses the platform default charset, and the trailing zero mirrors the
		// readNullString used by load.
		stream.write(identifier.getBytes());
		stream.write(0);

		if ((idPrefixIndex > 0) && (identifierPrefix != null))
		{
			stream.write(identifierPrefix.getBytes());
			stream.write(0);
		}

		stream.write(hashes);

		long newpos = stream.getFilePointer();
		// pos is 4 bytes into the blob, so adding 4 brings the magic into the total size.
		int len = (int) (newpos - pos + 4);

		// The stream returns to the end after patching so that later writes continue past this
		// blob.
		stream.seek(pos);
		stream.writeInt(len);
		stream.seek(newpos);
	}

	public void setIdentifier(String fullIdentifier, String certificateName)
	{
		// Text before the first '.' becomes the prefix and the rest becomes the identifier;
		// "ABCDE.com.x.app" gives prefix "ABCDE" and identifier "com.x.app".
		int idx = fullIdentifier.indexOf('.');
		int prefixDeltaLen = 0;
		if (identifierPrefix != null)
		{
			// This is the new prefix length minus the old one, computed before the prefix is
			// replaced.
			prefixDeltaLen = idx - identifierPrefix.length();
			identifierPrefix = fullIdentifier.substring(0, idx);
		}
		String newIdentifier = fullIdentifier.substring(idx + 1);

		// Replacing a 12-character identifier with a 9-character one gives -3.
		int deltaLen = newIdentifier.length() - identifier.length();

		// hashIndex and idPrefixIndex lie past the identifier and shift by its length change;
		// idIndex lies before it and stays. The prefix is written before the hashes, so hashIndex
		// and length also shift by the prefix's length change.
		hashIndex += deltaLen + prefixDeltaLen;
		length += deltaLen + prefixDeltaLen;
		if (idPrefixIndex > 0)
		{
			idPrefixIndex += deltaLen;
		}

		identifier = newIdentifier;
	}

	public String sign(
		byte[] infoPlistHash,
		RequirementsBlob requirements,
		byte[] codeResourcesHash,
		EntitlementsBlob entitlements) throws IOException
	{
		String report = "";
		// Each check rewrites its slot on a mismatch, so one call both reports and repairs; the
		// report gains one line for each slot that changed.
		if (!signSlot(infoPlistHash, cdInfoSlot))
		{
			report = report + "Info.plist hash not valid<br>";
		}

		// The requirements slot holds the SHA-1 of the serialized requirements blob.
		byte[] rhash = Utility.getSHA1Digest(Blob.getBlobBytes(requirements));
		if (!signSlot(rhash, cdRequirementsSlot))
		{
			report = report + "Requirements hash not valid<br>";
		}

		if (!signSlot(codeResourcesHash, cdResourceDirSlot))
		{
			report = report + "codeResources hash not valid<br>";
		}

		// The application slot is expected to be all zeros; if it is not, bytesPerHash zeros are
		// written into it.
		if (!signSlot(new byte[bytesPerHash], cdApplicationSlot))
		{
			report = report + "Not Zero<br>";
		}

		// Without entitlements, the entitlement slot is left as it was loaded.
		if (entitlements != null)
		{
			byte[] ehash = Utility.getSHA1Digest(Blob.getBlobBytes(entitlements));
			if (!signSlot(ehash, cdEntitlementSlot))
			{
				report = report + "Entitlement hash not valid<br>";
			}
		}
		// For example, a logPageSize of 12 gives 4096-byte pages.
		int pageSize = (int) Math.pow(2, logPageSize);

		// blobFileOffset is the number of bytes to hash, starting at the owning file's offset in
		// originalData; the last page may be shorter, so 10000 bytes with 4096-byte pages hash as
		// pieces of 4096, 4096 and 1808.
		int len = blobFileOffset;
		try
		{
			int offset = machineObjectFile.offset;
			// 代码页的哈希紧跟在特殊 slot 之后
			int slotID = specialSlotCount * bytesPerHash;
			boolean signed = true;
			for (; len > 0; len -= pageSize)
			{
				int mlen = Math.min(len, pageSize);
				byte[] resData = new byte[mlen];
				System.arraycopy(machineObjectFile.originalData, offset, resData, 0, mlen);
				offset += mlen;

				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(resData);
				byte[] dgs = md.digest();
				// Each page compares and copies dgs.length bytes, so code slots are expected to be
				// 20 bytes, the SHA-1 digest size.
				for (int index = 0; index < dgs.length; index++)
				{
					if (dgs[index] != hashes[(index + slotID)])
					{
						signed = false;
						hashes[(index + slotID)] = dgs[index];
					}
				}
				slotID += bytesPerHash;
			}

			if (!signed)
			{// 代码段的哈希出错。
				report = report + "Code hash not valid<br>";
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException(e);
		}

		return report;
	}

	private boolean signSlot(byte[] hash, int which)
	{// 校验特殊 slot 中的哈希，不一致时以新哈希覆盖
		boolean signed = true;
		// Special slots are indexed back from the code slots; with 5 special slots and 20-byte
		// hashes, slot 2 starts at (5 - 2) * 20 = 60.
		int slotID = (specialSlotCount - which) * bytesPerHash;
		// A slot number above specialSlotCount is not present in this directory and counts as
		// valid, with nothing written.
		if (slotID < 0)
		{
			return true;
		}

		for (int i = 0; i < hash.length; i++)
		{
			if (hash[i] != hashes[(i + slotID)])
			{
				signed = false;
				hashes[(i + slotID)] = hash[i];
			}
		}
		return signed;
	}

	/**
	 * This must be called before sign, which reads the code pages through these two fields.
	 */
	public void setOffset(MachineObjectFile machineObjectFile, int blobFileOffset)
	{
		this.machineObjectFile = machineObjectFile;
		this.blobFileOffset = blobFileOffset;
	}
}
