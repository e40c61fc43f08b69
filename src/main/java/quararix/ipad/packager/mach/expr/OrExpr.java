/*
 * Reads two subexpressions in order through create and saves them after the opcode in the same
 * order. It does not override setIdentifier, so it reports 0.
 */
package quararix.ipad.packager.mach.expr;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;

public class OrExpr extends Expr {

	public OrExpr(SeekableInputStream stream) throws IOException {
		super(opOr);
		left = create(stream);
		right = create(stream);
	}

	@Override
	public void save(SeekableOutputStream stream) throws IOException {
		super.save(stream);
		left.save(stream);
		right.save(stream);
	}

	private Expr left;
	private Expr right;
}
