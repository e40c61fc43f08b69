/*
 * Holds the process-wide signing state: a list of RSA private keys, the certificate of the IPA
 * being re-signed, and the index of the key that matches it. Bundled PKCS#8 keys are loaded from
 * classpath resources when the class initialises. setCurrentCertificate then picks the first key
 * that pairs with the certificate. If none does, selectValidPrivateKey lets the user open
 * .p12/.pfx files until one does. Pairing is tested the same way in both places: a fixed message
 * signed with the key must verify under the certificate.
 */
package quararix.ipad.packager;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.filechooser.FileFilter;

public class SignKeys {

	/**
	 * Keys are only ever appended, so an index once chosen keeps pointing at the same key.
	 */
	private static List<PrivateKey> privateKeys;
	/**
	 * -1 means no key in privateKeys matches currentCertificate.
	 */
	private static int privateKeyIndex = -1;
	private static X509Certificate currentCertificate;

	static {
		// A missing resource is skipped, but a key that fails to parse makes the class fail to
		// initialise.
		try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			privateKeys = new ArrayList<PrivateKey>();
			InputStream keyStream = SignKeys.class
					.getResourceAsStream("quararix.key");
			if (keyStream != null) {
				addPrivateKey(kf, keyStream);
			}
			InputStream keyStream2 = SignKeys.class
					.getResourceAsStream("quararix_ent.key");
			if (keyStream2 != null) {
				addPrivateKey(kf, keyStream2);
			}
		} catch (Exception e1) {
			throw new IllegalArgumentException(e1);
		}
	}

	private static void addPrivateKey(KeyFactory kf, InputStream keyStream)
			throws IOException, InvalidKeySpecException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = keyStream.read(buffer)) > 0) {
			bout.write(buffer, 0, len);
		}
		keyStream.close();
		// The bytes must be an unencrypted PKCS#8 DER key, and the factory accepts RSA only.
		PKCS8EncodedKeySpec ekspec = new PKCS8EncodedKeySpec(bout.toByteArray());
		privateKeys.add(kf.generatePrivate(ekspec));
		keyStream.close();
	}

	/**
	 * Returns the current certificate only when one of its subject CN values equals uid, otherwise
	 * null; a certificate must already be set.
	 */
	public static X509Certificate getCertificate(String uid) {
		try {
			for (Rdn rdn : new LdapName(currentCertificate.getSubjectDN()
					.getName()).getRdns()) {
				if (rdn.getType().equals("CN")) {
					if (rdn.getValue().equals(uid)) {
						return currentCertificate;
					}
				}
			}
		} catch (InvalidNameException e) {
			throw new IllegalArgumentException(e);
		}
		return null;
	}

	public static PrivateKey getCurrentPrivateKey() {
		if (privateKeyIndex < 0) {
			return null;
		}
		return privateKeys.get(privateKeyIndex);
	}

	public static void setCurrentCertificate(X509Certificate cert) {
		currentCertificate = cert;
		setPrivateKeyIndex();
	}

	/**
	 * Resetting to -1 first means a match for an earlier certificate never carries over. Each key
	 * signs the same bytes with SHA1withRSA, and the certificate's public key verifies them; the
	 * first key that verifies wins.
	 */
	private static void setPrivateKeyIndex() {
		privateKeyIndex = -1;
		try {
			for (int i = 0; i < privateKeys.size(); i++) {
				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initSign(privateKeys.get(i));
				signature.update("Quararix".getBytes());
				Signature signature2 = Signature.getInstance("SHA1withRSA");
				signature2.initVerify(currentCertificate);
				signature2.update("Quararix".getBytes());
				if (signature2.verify(signature.sign())) {
					privateKeyIndex = i;
					break;
				}
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e);
		} catch (SignatureException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static X509Certificate getCurrentCertificate() {
		return currentCertificate;
	}

	private static JFileChooser chooser;

	/**
	 * Returns at once when a matching key is already known; otherwise the user is told and may
	 * keep choosing files.
	 */
	public static boolean selectValidPrivateKey(JDialog dialog) {
		if (privateKeyIndex >= 0) {
			return true;
		}

		JOptionPane.showMessageDialog(dialog,
				"没有找到匹配的密钥，请选择对应的密钥文件（*.p12、*.pfx）");

		if (chooser == null) {
			try {
				chooser = new JFileChooser(new File("."));
			} catch (Exception e1) {
				throw new IllegalArgumentException(e1);
			}
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter(new FileFilter() {
				public String getDescription() {
					return "个人信息交换文件";
				}

				public boolean accept(File f) {
					return f.isDirectory() || f.getName().endsWith(".p12")
							|| f.getName().endsWith(".pfx");
				}
			});
		}
		try {
			PackagerApp app = (PackagerApp) dialog.getParent();
			// Loops until a file yields a matching key or the chooser is cancelled; a file that
			// fails or does not match just reopens the chooser.
			while (privateKeyIndex < 0) {
				int ret = chooser.showOpenDialog(dialog);
				if (ret == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					initPrivateKey(dialog, app, file, null);
				} else {
					break;
				}
			}
		} catch (KeyStoreException e1) {
			throw new IllegalArgumentException(e1);
		}
		return privateKeyIndex >= 0;
	}

	/**
	 * With pswd null the user is prompted, and a wrong password (an IOException from load) asks
	 * again; with pswd given there is exactly one attempt.
	 */
	public static void initPrivateKey(Component parent, PackagerApp app, File file, String pswd)
			throws KeyStoreException {

		String type = "PKCS12";
		KeyStore ks = null;
		boolean loadSuccess = false;
		ks = KeyStore.getInstance(type);
		while (true) {
			char[] password = null;
			if (pswd != null) {
				password = pswd.toCharArray();
			} else {
				password = showInputPassword();
			}
			// Cancel, closing the prompt, or an empty password all end the attempt without a key.
			if (password == null || password.length == 0) {
				JOptionPane.showMessageDialog(parent, "必须输入证书密码（证书不允许没有密码）");
				break;
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				ks.load(fis, password);
				// Once the store has loaded, the loop ends after this pass even if reading or
				// checking the key then fails.
				loadSuccess = true;
				Enumeration<String> aliases = ks.aliases();
				// Only the first alias is used, so a file holding several entries is judged by its
				// first one.
				PrivateKey key = (PrivateKey) ks.getKey(aliases.nextElement(),
						password);
				Signature signature2 = Signature.getInstance("SHA1withRSA");
				signature2.initVerify(currentCertificate);
				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initSign(key);
				signature.update("Quararix".getBytes());
				signature2.update("Quararix".getBytes());
				if (signature2.verify(signature.sign())) {
					// The new key's index is the list size before it is added, e.g. 2 when both
					// bundled keys were loaded.
					privateKeyIndex = privateKeys.size();
					privateKeys.add(key);
				} else {
					JOptionPane.showMessageDialog(parent, "该密钥与IPA中的证书不匹配");
					break;
				}
			} catch (NoSuchAlgorithmException e) {
				app.showException(e);
			} catch (CertificateException e) {
				app.showException(e);
			} catch (IOException e) {
				app.showException("请确认密码是否正确", e);
			} catch (UnrecoverableKeyException e) {
				app.showException("请确认证书是否正确", e);
			} catch (InvalidKeyException e) {
				app.showException(e);
			} catch (SignatureException e) {
				app.showException(e);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					// ignore
				}
			}
			if (pswd != null) {
				break;
			}
			if (loadSuccess) {
				break;
			}
		}
	}

	/**
	 * Returns the typed characters on OK, possibly empty, and null on Cancel or when the prompt is
	 * closed.
	 */
	private static char[] showInputPassword() {
		JPasswordField passwordField = new JPasswordField();
		int returnValue = JOptionPane.showConfirmDialog(null, passwordField,
				"请输入证书的密码", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		if (returnValue == JOptionPane.OK_OPTION) {
			return passwordField.getPassword();
		}
		return null;
	}
}
