/*
 * Holds an identifier node's string operand. setIdentifier rewrites it from a full identifier and
 * reports the change in padded size.
 */
package quararix.ipad.packager.mach.expr;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;
import quararix.ipad.packager.Utility;

public class IdentifierExpr extends Expr {

	public IdentifierExpr(SeekableInputStream stream) throws IOException {
		super(opIdent);
		data = readData(stream);
	}

	@Override
	public void save(SeekableOutputStream stream) throws IOException {
		super.save(stream);
		writeData(stream, data);
	}

	@Override
	public int setIdentifier(String fullIdentifier, String certificateName) {
		int l = Utility.ceilDivisible(data.length, 4);
		// Keeps what follows the first dot, so "ABC.com.app" gives "com.app" (7 bytes, padded to
		// 8); with no dot, indexOf gives -1 and the whole string stays.
		data = fullIdentifier.substring(fullIdentifier.indexOf('.') + 1).getBytes();
		return Utility.ceilDivisible(data.length, 4) - l;
	}

	private byte[] data;
}
