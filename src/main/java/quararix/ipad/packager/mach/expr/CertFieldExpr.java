/*
 * Reads a certificate-field node as a cert slot, a field-name block, a match operation and a
 * match-value block. It saves them in that order after the opcode, and setIdentifier can replace
 * the match value.
 */
package quararix.ipad.packager.mach.expr;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;
import quararix.ipad.packager.Utility;

public class CertFieldExpr extends Expr {
	public CertFieldExpr(int op, SeekableInputStream stream) throws IOException {
		super(op);
		certSlot = stream.readInt();
		fieldName = readData(stream);
		certOp = stream.readInt();
		matchValue = readData(stream);
	}

	@Override
	public void save(SeekableOutputStream stream) throws IOException {
		super.save(stream);
		
		stream.writeInt(certSlot);
		writeData(stream, fieldName);
		stream.writeInt(certOp);
		writeData(stream, matchValue);
	}

	private int certSlot;
	private byte[] fieldName;
	private int certOp;
	private byte[] matchValue;

	@Override
	public int setIdentifier(String fullIdentifier, String certificateName) {
		// Returns the change in padded length: an old 5-byte value pads to 8, and a new 10-byte
		// name pads to 12, giving 4; getBytes uses the platform default charset.
		int l = Utility.ceilDivisible(matchValue.length, 4);
		matchValue = certificateName.getBytes();
		return Utility.ceilDivisible(matchValue.length, 4) - l;
	}
}
