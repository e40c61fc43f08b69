package quararix.ipad.packager.mach.expr;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;

/**
 * Holds a trusted-certificate node whose only operand is a cert slot integer. It is read after the
 * opcode that create has already taken, and save writes it after the opcode.
 */
public class TrustedCertExpr extends Expr {

	public TrustedCertExpr(SeekableInputStream stream) {
		super(opTrustedCert);
		certSlot = stream.readInt();
	}
	
	@Override
	public void save(SeekableOutputStream stream) throws IOException {
		super.save(stream);
		stream.writeInt(certSlot);
	}

	private int certSlot;

}
