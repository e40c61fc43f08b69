/*
 * Parses and re-emits an anchor-hash node. It holds a cert slot integer, then a length-prefixed
 * hash block padded to 4 bytes, written in the order the constructor reads them.
 */
package quararix.ipad.packager.mach.expr;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;

public class AnchorHashExpr extends Expr {

	public AnchorHashExpr(SeekableInputStream stream) throws IOException {
		super(opAnchorHash);
		certSlot = stream.readInt();
		data = readData(stream);
	}

	@Override
	public void save(SeekableOutputStream stream) throws IOException {
		super.save(stream);

		stream.writeInt(certSlot);
		writeData(stream, data);
	}

	private int certSlot;
	private byte[] data;
}
