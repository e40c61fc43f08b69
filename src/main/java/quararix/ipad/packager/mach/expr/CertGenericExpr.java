/*
 * Round-trips a generic certificate component node without changing it: a cert slot, a
 * length-prefixed padded data block, then an operation integer, read and written in that order.
 */
package quararix.ipad.packager.mach.expr;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;

public class CertGenericExpr extends Expr {

	public CertGenericExpr(int op, SeekableInputStream stream) throws IOException {
		super(op);
		certSlot = stream.readInt();
		data = readData(stream);
		certOp = stream.readInt();
	}

	@Override
	public void save(SeekableOutputStream stream) throws IOException {
		super.save(stream);

		stream.writeInt(certSlot);
		writeData(stream, data);
		stream.writeInt(certOp);
	}

	private int certSlot;
	private byte[] data;
	private int certOp;

}
