/*
 * Rewrites the PKCS#7 signature held in the blob body so that it matches the current signing key
 * and code directory. setIdentifier re-signs the existing authenticated attributes with the
 * current private key and puts the named certificate last in the chain. sign replaces the message
 * digest attribute with the SHA-1 of the serialized code directory, refreshes the signing time,
 * and re-signs when a private key is available. Both rebuild the PKCS#7 structure and reset data
 * and length, so the blob's size can change and the enclosing table must account for that.
 */
package quararix.ipad.packager.mach;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quararix.ipad.packager.SignKeys;
import quararix.ipad.packager.Utility;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.X500Name;

public class CodeDirectorySignatureBlob extends Blob implements IdentifierBlob
{
	public void setIdentifier(String fullIdentifier, String certificateName)
	{
		try
		{
			PKCS7 pkcsStream = new PKCS7(data);
			X509Certificate cert = SignKeys.getCertificate(certificateName);
			X509Certificate[] certs = pkcsStream.getCertificates();
			// Only the last certificate in the embedded chain is replaced; the earlier ones are
			// kept.
			certs[(certs.length - 1)] = cert;

			SignerInfo si = pkcsStream.getSignerInfos()[0];

			Signature sig = Signature.getInstance("SHA1withRSA");
			PrivateKey privateKey = SignKeys.getCurrentPrivateKey();

			sig.initSign(privateKey);
			// The signature covers the DER encoding of the authenticated attributes, not the
			// content itself.
			PKCS9Attributes atrs = new PKCS9Attributes(si.getAuthenticatedAttributes().getAttributes());
			sig.update(atrs.getDerEncoding());
			byte[] signatures = sig.sign();

			// The old signer's issuer name, algorithms and unauthenticated attributes are kept;
			// only the serial number and the signature bytes change.
			SignerInfo newSignInfo = new SignerInfo(si.getIssuerName(), cert.getSerialNumber(), si.getDigestAlgorithmId(),
				si.getAuthenticatedAttributes(), si.getDigestEncryptionAlgorithmId(), signatures,
				si.getUnauthenticatedAttributes());
			SignerInfo[] signinfos =
			{
				newSignInfo
			};

			pkcsStream = new PKCS7(pkcsStream.getDigestAlgorithmIds(), pkcsStream.getContentInfo(), certs, signinfos);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			pkcsStream.encodeSignedData(bas);
			data = bas.toByteArray();
			// length includes the 8 header bytes; the enclosing table uses the change in length to
			// move later entries.
			length = (8 + data.length);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public String sign(CodeDirectoryBlob cd) throws IOException
	{
		// The code directory is serialized through its own save, so the hash matches the bytes
		// that are written.
		byte[] cddata = Blob.getBlobBytes(cd);
		byte[] cddataHash = Utility.getSHA1Digest(cddata);

		PKCS7 pkcsStream = new PKCS7(data);
		String report = "";

		try
		{
			// A null result from verify adds a mismatch line; exceptions thrown by verify are
			// caught and leave the report unchanged.
			SignerInfo[] signers = pkcsStream.verify(cddata);
			if (signers == null)
			{
				// 比较签名与原签名的哈希
				report = report + "Hash not match<br>";
			}
		}
		catch (SignatureException e)
		{

		}
		catch (NoSuchAlgorithmException e)
		{
		}
		// Exactly one signer is required; otherwise an IllegalArgumentException ends the call.
		if ((pkcsStream.getSignerInfos() == null) || (pkcsStream.getSignerInfos().length != 1))
		{
			throw new IllegalArgumentException("pkcs7.getSignerInfos");
		}

		SignerInfo si = pkcsStream.getSignerInfos()[0];
		PKCS9Attribute[] attributes = si.getAuthenticatedAttributes().getAttributes();
		List<PKCS9Attribute> attrs = new ArrayList<PKCS9Attribute>();

		// Null attribute entries are dropped, and the rest are kept in order with the digest and
		// signing time replaced.
		for (int i = 0; i < attributes.length; i++)
		{
			PKCS9Attribute attribute = attributes[i];
			if (attribute != null)
			{
				if (attribute.getName().equals("MessageDigest"))
				{
					// CDHASH
					attributes[i] = new PKCS9Attribute(attribute.getOID(), cddataHash);
				}
				else if (attribute.getName().equals("SigningTime"))
				{
					// 改签名时间
					attributes[i] = new PKCS9Attribute(attribute.getOID(), new Date());
				}
				attrs.add(attributes[i]);
			}
		}

		PKCS9Attribute[] newAttributes = attrs.toArray(new PKCS9Attribute[attrs.size()]);

		PrivateKey privateKey = SignKeys.getCurrentPrivateKey();
		// With no current private key, data and length stay as loaded and only the report is
		// returned.
		if (privateKey != null)
		{
			X509Certificate newCert = SignKeys.getCurrentCertificate();
			X509Certificate[] certs = pkcsStream.getCertificates();
			certs[(certs.length - 1)] = newCert;
			try
			{
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initSign(privateKey);

				PKCS9Attributes newAtrs = new PKCS9Attributes(newAttributes);
				sig.update(newAtrs.getDerEncoding());
				byte[] signatures = sig.sign();

				// Here both the issuer and the serial number come from the new certificate; the
				// cast requires its issuer DN to be an X500Name.
				SignerInfo newSignInfo = new SignerInfo((X500Name) newCert.getIssuerDN(), newCert.getSerialNumber(),
					si.getDigestAlgorithmId(), newAtrs, si.getDigestEncryptionAlgorithmId(), signatures,
					si.getUnauthenticatedAttributes());

				SignerInfo[] signinfos =
				{
					newSignInfo
				};
				pkcsStream = new PKCS7(pkcsStream.getDigestAlgorithmIds(), pkcsStream.getContentInfo(), certs, signinfos);
				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				pkcsStream.encodeSignedData(bas);
				data = bas.toByteArray();
				length = (8 + data.length);
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException(e);
			}
		}

		return report;
	}
}
