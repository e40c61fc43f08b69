/*
 * Applies identifier changes and signing across the entries of a signature table, keeping each
 * entry's offset and the table's total length consistent as blobs grow or shrink. sign finds the
 * code directory, requirements, entitlements and directory signature entries. It signs the
 * directory first and the signature second, because the signature hashes the finished directory.
 */
package quararix.ipad.packager.mach;

import java.io.IOException;

public class CodeSigningTableBlob extends TableBlob implements IdentifierBlob
{
	public void setIdentifier(String fullIdentifier, String certificateName)
	{
		int offset = 0;
		// offset accumulates the size change of earlier entries; if the first entry grows by 6
		// bytes, every later valueIndex rises by 6.
		for (BlobPair bp : items)
		{
			bp.valueIndex += offset;
			int l = bp.blob.length;
			((IdentifierBlob) bp.blob).setIdentifier(fullIdentifier, certificateName);
			offset += bp.blob.length - l;
		}
		BlobPair p = items.get(items.size() - 1);
		// The table is taken to end where its last listed entry ends.
		length = (p.valueIndex + p.blob.length);
	}

	public String sign(byte[] infoPlistHash, byte[] codeResourcesHash) throws IOException
	{
		CodeDirectoryBlob cd = null;
		RequirementsBlob requirements = null;
		EntitlementsBlob entitlements = null;
		CodeDirectorySignatureBlob cdSignature = null;
		for (BlobPair bp : items)
		{
			if ((bp.blob instanceof CodeDirectoryBlob))
			{
				cd = (CodeDirectoryBlob) bp.blob;
			}
			else if ((bp.blob instanceof RequirementsBlob))
			{
				requirements = (RequirementsBlob) bp.blob;
			}
			else if ((bp.blob instanceof EntitlementsBlob))
			{
				entitlements = (EntitlementsBlob) bp.blob;
			}
			else if ((bp.blob instanceof CodeDirectorySignatureBlob))
			{
				cdSignature = (CodeDirectorySignatureBlob) bp.blob;
			}
		}

		// The directory is signed first so that the signature blob's digest covers its updated
		// hashes.
		String result = cd.sign(infoPlistHash, requirements, codeResourcesHash, entitlements);

		int len = cdSignature.length;

		result = result + cdSignature.sign(cd);

		// Only the signature blob's size change is added, since the directory's sign rewrites
		// hashes in place without changing its length.
		length += cdSignature.length - len;

		return result;
	}

	public void setOffset(MachineObjectFile machineObjectFile, int blobFileOffset)
	{
		for (BlobPair bp : items)
		{
			if ((bp.blob instanceof CodeDirectoryBlob))
			{
				((CodeDirectoryBlob) bp.blob).setOffset(machineObjectFile, blobFileOffset);
			}
		}
	}
}
