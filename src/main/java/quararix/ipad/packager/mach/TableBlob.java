/*
 * Parses a table blob as a count, then that many key and index pairs, then that many sub-blobs
 * read back to back; the stored indices are not used to seek. save writes the header and the
 * pairs, writes each sub-blob while recording its offset from the table start, rewrites the pairs
 * with those offsets and returns to the end.
 */
package quararix.ipad.packager.mach;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;

public class TableBlob extends Blob {

	List<BlobPair> items = new ArrayList<BlobPair>();

	@Override
	public void load(SeekableInputStream input) throws IOException {
		int count = input.readInt();

		for (int i = 0; i < count; ++i) {
			int keyType = input.readInt();
			int index = input.readInt();
			// The blob stays null until the second loop fills it in item order.
			items.add(new BlobPair(keyType, index, null));
		}

		for (int i = 0; i < count; ++i) {
			Blob blob = Blob.create(input);
			items.get(i).blob = blob;
		}
	}

	/**
	 * 保存表头、各项索引与子块,子块写完后回填各项相对于表头的偏移
	 */
	@Override
	public void save(SeekableOutputStream output) throws IOException {
		long off = output.getFilePointer();
		output.writeInt(magic);
		// length is written as held; it is not recomputed from the sub-blobs.
		output.writeInt(length);
		output.writeInt(items.size());
		long off2 = output.getFilePointer();

		for (BlobPair blobPair : items) {
			output.writeInt(blobPair.key);
			output.writeInt(blobPair.valueIndex);
		}

		for (BlobPair blobPair : items) {
			// Example: with two items the header takes 12 bytes and the pairs take 16, so the
			// first sub-blob is recorded at offset 28.
			blobPair.valueIndex = (int) (output.getFilePointer() - off);
			blobPair.blob.save(output);
		}

		long end = output.getFilePointer();
		output.seek(off2);

		for (BlobPair blobPair : items) {
			output.writeInt(blobPair.key);
			output.writeInt(blobPair.valueIndex);
		}

		output.seek(end);
	}
}
