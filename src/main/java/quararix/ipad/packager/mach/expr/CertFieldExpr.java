package quararix.ipad.packager.mach.expr;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;
import quararix.ipad.packager.Utility;

public class CertFieldExpr extends Expr {
	public CertFieldExpr(int op, SeekableInputStream stream) throws IOException {
		super(op);
		certSlot = stream.readInt();
		data = readData(stream);
		certOp = stream.readInt();
		data2 = readData(stream);
	}

	@Override
	public void save(SeekableOutputStream stream) throws IOException {
		super.save(stream);
		
		stream.writeInt(certSlot);
		writeData(stream, data);
		stream.writeInt(certOp);
		writeData(stream, data2);
	}

	private int certSlot;
	private byte[] data;
	private int certOp;
	private byte[] data2;

	@Override
	public int setIdentifier(String fullIdentifier, String certificateName) {
		int l = Utility.ceilDivisible(data2.length, 4);
		data2 = certificateName.getBytes();
		return Utility.ceilDivisible(data2.length, 4) - l;
	}
}
