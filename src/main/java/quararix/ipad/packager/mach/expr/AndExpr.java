/*
 * A two-child AND node. The constructor reads both subexpressions recursively through create, save
 * writes the opcode and then both children, and setIdentifier passes its arguments to each child.
 */
package quararix.ipad.packager.mach.expr;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;

public class AndExpr extends Expr {
	public AndExpr(SeekableInputStream stream) throws IOException {
		super(opAnd);
		left = create(stream);
		right = create(stream);
	}

	@Override
	public void save(SeekableOutputStream stream) throws IOException {
		super.save(stream);
		left.save(stream);
		right.save(stream);
	}

	@Override
	public int setIdentifier(String fullIdentifier, String certificateName) {
		// Adds up both children's changes in padded size, so the caller gets the total byte growth
		// of this subtree.
		int diff = 0;
		
		diff += left.setIdentifier(fullIdentifier, certificateName);
		diff += right.setIdentifier(fullIdentifier, certificateName);
		return diff;
	}

	private Expr left;
	private Expr right;
}
