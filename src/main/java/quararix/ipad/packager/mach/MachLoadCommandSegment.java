/*
 * Parses and writes a segment load command. load reads the fixed fields after command and size as
 * 4-byte little-endian ints, then one Section per section count, each of which also loads its own
 * file data. save writes the same layout back and has each section write its data. fileSize is
 * package-visible so MachineObjectFile can grow it when the signature changes size.
 */
package quararix.ipad.packager.mach;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;

/**
 * 段加载命令,包含其中的Section
 * 
 *
 */
public class MachLoadCommandSegment extends MachLoadCommand {
	private byte[] segmentName;
	private int virtualAddress;
	private int virtualSize;
	private int fileOffset;
	int fileSize;
	private int maxProt;
	private int initProt;
	private int flags;
	private List<Section> sections = new ArrayList<Section>();

	/**
	 * 加载
	 */
	@Override
	public void load(SeekableInputStream input) throws IOException {
		segmentName = new byte[16];
		input.read(segmentName);
		virtualAddress = input.readLittleEndianInt();
		virtualSize = input.readLittleEndianInt();
		fileOffset = input.readLittleEndianInt();
		fileSize = input.readLittleEndianInt();
		maxProt = input.readLittleEndianInt();
		initProt = input.readLittleEndianInt();
		// The count is not kept; save writes sections.size() instead.
		int nsects = input.readLittleEndianInt();
		flags = input.readLittleEndianInt();

		for (int i = 0; i < nsects; ++i) {
			// Each section gets machFileOffset so it can turn its own data offset into a stream
			// position.
			Section section = new Section(machFileOffset);
			section.read(input);
			sections.add(section);
		}
	}

	
	@Override
	public void save(SeekableOutputStream output) throws IOException {
		output.writeLittleEndianInt(command);
		output.writeLittleEndianInt(size);
		output.write(segmentName);
		output.writeLittleEndianInt(virtualAddress);
		output.writeLittleEndianInt(virtualSize);
		output.writeLittleEndianInt(fileOffset);
		output.writeLittleEndianInt(fileSize);
		output.writeLittleEndianInt(maxProt);
		output.writeLittleEndianInt(initProt);
		output.writeLittleEndianInt(sections.size());
		output.writeLittleEndianInt(flags);

		for (Section section : sections) {
			section.save(output);
		}
	}
}
