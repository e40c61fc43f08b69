/*
 * Parses a requirement blob as a kind followed by an expression. save writes magic, length, kind
 * and the expression. setIdentifier adds the byte change that the expression reports to length, so
 * that enclosing blobs can track the size.
 */
package quararix.ipad.packager.mach;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;
import quararix.ipad.packager.mach.expr.Expr;

/**
 * 签名要求块,可设置其中表达式的标识符
 * 
 *
 */
public class RequirementBlob extends Blob implements IdentifierBlob {
	private int kind;
	private Expr expr;

	@Override
	public void load(SeekableInputStream input) throws IOException {
		kind = input.readInt();
		expr = Expr.create(input);
	}

	@Override
	public void save(SeekableOutputStream output) throws IOException {
		output.writeInt(magic);
		output.writeInt(length);
		output.writeInt(kind);
		expr.save(output);
	}

	@Override
	public void setIdentifier(String fullIdentifier, String certificateName) {
		length += expr.setIdentifier(fullIdentifier, certificateName);
	}
}
