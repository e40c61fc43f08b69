/*
 * Wraps one subexpression read recursively by create, and save writes the opcode and then the
 * child. setIdentifier is not overridden, so it returns 0 without visiting the child.
 */
package quararix.ipad.packager.mach.expr;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;

public class NotExpr extends Expr {

	public NotExpr(SeekableInputStream stream) throws IOException {
		super(opNot);
		expr = create(stream);
		
	}

	@Override
	public void save(SeekableOutputStream stream) throws IOException {
		super.save(stream);
		expr.save(stream);
	}

	private Expr expr;
}
