/*
 * Holds a CodeDirectory-hash node whose only operand is a length-prefixed block padded to 4 bytes;
 * save writes it back unchanged.
 */
package quararix.ipad.packager.mach.expr;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;

public class CDHashExpr extends Expr {

	public CDHashExpr(SeekableInputStream stream) throws IOException {
		super(opCDHash);
		data = readData(stream);
	}

	@Override
	public void save(SeekableOutputStream stream) throws IOException {
		super.save(stream);

		writeData(stream, data);
	}

	private byte[] data;
}
