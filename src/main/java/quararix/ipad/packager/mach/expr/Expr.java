package quararix.ipad.packager.mach.expr;

import java.io.IOException;

import quararix.ipad.packager.SeekableInputStream;
import quararix.ipad.packager.SeekableOutputStream;
import quararix.ipad.packager.Utility;

public class Expr {
	public static final int opFalse = 0;					 // unconditionally false
	public static final int opTrue = 1;						 // unconditionally true
	public static final int opIdent = 2;					 // match canonical code [string]
	public static final int opAppleAnchor = 3;				 // signed by Apple
	public static final int opAnchorHash = 4;				 // match anchor [cert slot, hash]
	public static final int opInfoKeyValue = 5;				 // *legacy* - use opInfoKeyField
	public static final int opAnd = 6;						 // binary prefix expr AND expr
	public static final int opOr = 7;						 // binary prefix expr OR expr
	public static final int opCDHash = 8;					 // match hash of CodeDirectory directly [cd hash]
	public static final int opNot = 9;						 // logical inverse
	public static final int opInfoKeyField = 10;					 // Info.plist key field [string]
	public static final int opCertField = 11;				 // entry in cert [cert slot, field name, [match suffix]]
	public static final int opTrustedCert = 12;				 // require trust settings to approve one particular cert [cert slot]
	public static final int opTrustedCerts = 13;			 // require trust settings to approve the cert chain
	public static final int opCertGeneric = 14;				 // cert component [cert slot, oid, match suffix]
	public static final int opAppleGenericAnchor = 15;		 // signed by Apple or an Apple anchored partner
	public static final int opEntitlementField = 16;		 // entitlement dictionary field [string]
	
	
	  static public Expr create(SeekableInputStream stream) throws IOException {
		int op = stream.readInt();
		
		switch (op) {
		case opAnd:
			return new AndExpr(stream);
		case opOr:
			return new OrExpr(stream);
		case opAnchorHash:
			return new AnchorHashExpr(stream);
		case opNot:
			return new NotExpr(stream);
		case opIdent:
			return new IdentifierExpr(stream);
		case opTrustedCert:
			 return new TrustedCertExpr(stream);
		case opCDHash:
			return new CDHashExpr(stream);
		case opInfoKeyField:
			return new InfoKeyFieldExpr(stream);
		case opInfoKeyValue:
			return new InfoKeyValueExpr(stream);
		case opCertField:
			return new CertFieldExpr(op, stream);
		case opCertGeneric:
			return new CertGenericExpr(op, stream);
		case opEntitlementField:
			 return new EntitlementFieldExpr(stream);
		case opFalse:
		case opTrue:
		default:
			return new Expr(op);
		}
	}
	
	
	public Expr(int op) {
		this.op = op;
	}
	
	// reads a length-prefixed block, skipping padding up to a 4-byte boundary
	protected byte[] readData(SeekableInputStream stream) throws IOException {
		int len = stream.readInt();
		byte[] re = new byte[len];
		
		stream.read(re);
		int padding = Utility.ceilDivisible(len, 4) - len;
		while (padding-- > 0) {
			stream.read();
		}
		return re;
	}
	
	// writes a length-prefixed block, zero-padded to a 4-byte boundary
	protected void writeData(SeekableOutputStream stream, byte[] data) throws IOException {
		stream.writeInt(data.length);
		stream.write(data);
		
		int padding = Utility.ceilDivisible(data.length, 4) - data.length;
		while (padding-- > 0) {
			stream.write(0);
		}
	}
	public int setIdentifier(String fullIdentifier, String certificateName) {
		return 0;
	}

	public void save(SeekableOutputStream stream) throws IOException {
		stream.writeInt(op);
	}
	
	
	protected int op;
}
