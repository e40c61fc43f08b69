/*
 * Reads and writes one section header. The section's file bytes, found at offset plus
 * machFileOffset, are loaded and rewritten too, and the stream position is restored so header
 * parsing continues where it left off. Zero-fill sections hold no data in the file and are skipped
 * on both paths.
 */
package quararix.ipad.packager.mach;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;

/**
 * 加载保存Section块
 * 
 *
 */
public class Section {
	/**
	 * Section types compared against the low byte of flags.
	 */
	private static final int S_GB_ZEROFILL = 0xc;
	private static final int S_ZEROFILL = 0x1;
	private int machFileOffset;
	private int addr;
	private int flags;
	private int offset;
	private int size;
	private int logAlignment;
	private int numRelocations;
	private int relocationOffset;
	private int reserved1;
	private int reserved2;
	private byte[] sectionName;
	private byte[] sectionData;
	private byte[] segmentName;

	public Section(int machFileOffset) {
		this.machFileOffset = machFileOffset;
	}

	public void read(SeekableInputStream input) throws IOException {
		sectionName = new byte[0x10];
		input.read(sectionName);

		segmentName = new byte[0x10];
		input.read(segmentName);

		addr = input.readLittleEndianInt();
		size = input.readLittleEndianInt();
		offset = input.readLittleEndianInt();
		logAlignment = input.readLittleEndianInt();
		relocationOffset = input.readLittleEndianInt();
		numRelocations = input.readLittleEndianInt();
		flags = input.readLittleEndianInt();
		reserved1 = input.readLittleEndianInt();
		reserved2 = input.readLittleEndianInt();

		// Example: flags 0x8000000C gives type 0xC, which is treated as zero-fill.
		int sectionType = (flags & 0xff);

		// 零填充的Section在文件中没有数据
		if (sectionType == S_ZEROFILL || sectionType == S_GB_ZEROFILL) {
			sectionData = null;
		} else {
			// The read happens at the data's own position, and returning afterwards keeps the
			// header sequence intact.
			int pos = input.getOffset();
			input.setOffset(offset + machFileOffset);
			sectionData = new byte[size];
			input.read(sectionData);
			input.setOffset(pos);
		}
	}

	public void save(SeekableOutputStream output) throws IOException {
		output.write(sectionName);
		output.write(segmentName);
		output.writeLittleEndianInt(addr);
		output.writeLittleEndianInt(size);
		output.writeLittleEndianInt(offset);
		output.writeLittleEndianInt(logAlignment);
		output.writeLittleEndianInt(relocationOffset);
		output.writeLittleEndianInt(numRelocations);
		output.writeLittleEndianInt(flags);
		output.writeLittleEndianInt(reserved1);
		output.writeLittleEndianInt(reserved2);

		// Sections with null or empty data write only their header, so zero-fill file space is
		// left unchanged.
		if (sectionData != null && sectionData.length > 0) {
			long pos = output.getFilePointer();
			output.seek(offset + machFileOffset);
			output.write(sectionData);
			output.seek(pos);
		}
	}
}
