/*
 * Reads and rewrites the code-signature load command. load takes the blob's offset and size, jumps
 * to that offset plus machFileOffset to parse the signing table blob, then returns to the saved
 * position so the caller can keep reading commands. save writes the command fields, zeroes the old
 * signature area, writes the blob there and seeks back. setIdentifier grows blobFileSize by the
 * blob's length change, rounded up to 16, and MachineObjectFile reads blobFileSize before and
 * after to resize the segment and image.
 */
package quararix.ipad.packager.mach;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;
import quararix.ipad.packager.Utility;

/**
 * 代码签名类
 * 
 *
 */
public class MachLoadCommandCodeSignature extends MachLoadCommand {
	private transient MachineObjectFile machineObjectFile;
	private int blobFileOffset;
	int blobFileSize;
	private CodeSigningTableBlob codeSigningTableBlob;

	public MachLoadCommandCodeSignature(MachineObjectFile machineObjectFile) {
		this.machineObjectFile = machineObjectFile;
	}

	/**
	 * 加载
	 */
	@Override
	public void load(SeekableInputStream input) throws IOException {
		blobFileOffset = input.readLittleEndianInt();
		blobFileSize = input.readLittleEndianInt();
		int pos = input.getOffset();
		// The stored offset is added to machFileOffset to give the stream position of the blob.
		input.setOffset(blobFileOffset + machFileOffset);
		// 加载签名块
		codeSigningTableBlob = (CodeSigningTableBlob) Blob.create(input);
		codeSigningTableBlob.setOffset(machineObjectFile, blobFileOffset);
		input.setOffset(pos);
	}

	/**
	 * 保存
	 */
	@Override
	public void save(SeekableOutputStream output) throws IOException {
		output.writeLittleEndianInt(command);
		output.writeLittleEndianInt(size);
		output.writeLittleEndianInt(blobFileOffset);
		output.writeLittleEndianInt(blobFileSize);
		long pos = output.getFilePointer();
		output.seek(blobFileOffset + machFileOffset);
		// 先按blobFileSize将签名区域清零
		output.write(new byte[blobFileSize]);
		output.seek(blobFileOffset + machFileOffset);
		// 保存签名块
		codeSigningTableBlob.save(output);
		output.seek(pos);
	}

	/**
	 * 设置 标识
	 * 
	 * @param fullIdentifier
	 *            IPA包名
	 * @param certificateName
	 *            证书名称
	 */
	public void setIdentifier(String fullIdentifier, String certificateName) {
		// Example: length 1000 becomes 1010 and blobFileSize 1008 becomes 1018, which rounds up to
		// 1024.
		int oldSize = codeSigningTableBlob.length;
		// 设置identifier为IPA包名
		codeSigningTableBlob.setIdentifier(fullIdentifier, certificateName);
		// 重新计算块的大小
		blobFileSize += codeSigningTableBlob.length - oldSize;
		// 块大小按16字节对齐
		blobFileSize = Utility.ceilDivisible(blobFileSize, 0x10);
	}

	public String sign(byte[] infoPlistHash, byte[] codeResourcesHash) throws IOException {
		return codeSigningTableBlob.sign(infoPlistHash, codeResourcesHash);
	}
}
