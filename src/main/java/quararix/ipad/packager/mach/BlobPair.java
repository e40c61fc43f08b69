/*
 * One table entry: a slot key, the blob's position in the table, and the blob.
 */
package quararix.ipad.packager.mach;

public class BlobPair
{
	int key;
	int valueIndex;
	Blob blob;

	public BlobPair(int key, int valueIndex, Blob blob)
	{
		this.key = key;
		this.valueIndex = valueIndex;
		this.blob = blob;
	}
}
