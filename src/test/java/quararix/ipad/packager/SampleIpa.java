/*
 * Builds in memory every entry of a sample .ipa, then writes them as a zip. entries() adds the
 * plists, profile, images, zips and config files first. It then adds a CodeResources list hashing
 * those files. Last comes a small Mach-O executable whose embedded signature hashes CodeResources,
 * Info.plist, the requirements, the entitlements and its own two code pages, CMS-signed with KEY.
 * The byte helpers write big-endian ints, pad strings and concatenate parts to build that
 * signature.
 */
package quararix.ipad.packager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/** Builds the tests' sample .ipa (Payload/Demo.app), signed so that the program's own check passes. */
public class SampleIpa {
	/**
	 * CN is also written into the requirement expression, so the certificate subject and the
	 * requirement agree.
	 */
	public static final String APP = "Payload/Demo.app/", CN = "iPhone Distribution: Demo Team";
	/**
	 * KEY and CERT are created once per class load and shared by every test, so a p12 built from
	 * them matches the certificate the sample was signed with.
	 */
	public static final KeyPair KEY = keyPair();
	public static final X509Certificate CERT = certificate(KEY, CN);

	/**
	 * Creates a fresh 2048-bit RSA pair on each call; checked exceptions become
	 * IllegalStateException so the method can initialise a static field.
	 */
	static KeyPair keyPair() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The certificate is self-signed, with the same name as issuer and subject and signed by its
	 * own private key; the serial comes from System.nanoTime, so two certificates made in one run
	 * differ.
	 */
	static X509Certificate certificate(KeyPair key, String cn) {
		try {
			org.bouncycastle.asn1.x500.X500Name name = new org.bouncycastle.asn1.x500.X500Name("CN=" + cn + ",O=Demo");
			return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
					BigInteger.valueOf(System.nanoTime()), new Date(0), new Date(4102444800000L), name, key.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stores one private-key entry under the alias "key" with a single-certificate chain; one
	 * password protects both the entry and the store.
	 */
	public static void writeP12(File file, KeyPair key, X509Certificate cert, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("key", key.getPrivate(), password.toCharArray(), new X509Certificate[] { cert });
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, password.toCharArray());
		}
	}

	/** Without a team-identifier key, as some profiles have. */
	static NSDictionary entitlements(String team, String id) {
		// The application identifier is the team and id joined by a dot, so TEAM and
		// com.example.demo give TEAM.com.example.demo.
		NSDictionary e = new NSDictionary();
		e.put("application-identifier", team + "." + id);
		return e;
	}

	/** A provisioning profile: a few signature bytes around the profile's plist. */
	public static byte[] profile(String team, String id, X509Certificate cert) throws Exception {
		// The team is the only identifier prefix, and cert's DER encoding is the only developer
		// certificate listed.
		NSDictionary p = new NSDictionary();
		p.put("ApplicationIdentifierPrefix", new NSArray(new com.dd.plist.NSString(team)));
		p.put("DeveloperCertificates", new NSArray(new NSData(cert.getEncoded())));
		p.put("Entitlements", entitlements(team, id));
		// The XML plist sits between a four-byte prefix and two zero bytes; only the plist text
		// carries content.
		return concat(new byte[] { 0x30, (byte) 0x80, 6, 9 }, utf8(p.toXMLPropertyList()), new byte[] { 0, 0 });
	}

	public static byte[] png(int w, int h, Color color) throws Exception {
		// Every pixel gets the same ARGB colour before standard PNG encoding, so png(114, 114,
		// BLUE) is a 114 × 114 image.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Apple's CgBI form: a CgBI chunk, BGRA pixels and raw deflate. */
	static byte[] cgbiPng(int w, int h, Color c) {
		// Each row is one zero filter byte plus four bytes per pixel, so a 57 × 57 image needs 57
		// × (1 + 4 × 57) = 13053 bytes.
		ByteBuffer raw = ByteBuffer.allocate(h * (1 + 4 * w));
		for (int y = 0; y < h; y++) {
			raw.put((byte) 0);
			// Pixels are written blue, green, red, then alpha 255.
			for (int x = 0; x < w; x++)
				raw.put((byte) c.getBlue()).put((byte) c.getGreen()).put((byte) c.getRed()).put((byte) 255);
		}
		// nowrap true makes raw deflate output, with no zlib header or checksum.
		Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		d.setInput(raw.array());
		d.finish();
		// A single deflate call must fit all output; 64 bytes over the raw size leaves room for a
		// one-colour image, and the returned count trims buf.
		byte[] buf = new byte[raw.capacity() + 64];
		byte[] idat = java.util.Arrays.copyOf(buf, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The standard eight-byte PNG signature comes first, then the CgBI chunk goes ahead of
		// IHDR.
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "CgBI", new byte[] { 0x50, 0, 0x20, 6 });
		// IHDR's 13 bytes are width, height, bit depth 8 and colour type 6, and the last three
		// zero bytes come from allocate.
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 6).array());
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		// The CRC covers type and data but not the length; the length and CRC are big-endian
		// through ByteBuffer's default order.
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(type.getBytes());
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/**
	 * Arguments alternate entry name and bytes and are written in the order given; an odd count
	 * throws ArrayIndexOutOfBoundsException after the last name's entry is opened.
	 */
	public static byte[] zip(Object... nameThenBytes) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bout)) {
			for (int i = 0; i < nameThenBytes.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) nameThenBytes[i]));
				zip.write((byte[]) nameThenBytes[i + 1]);
			}
		}
		return bout.toByteArray();
	}

	/**
	 * Every row is typed as a text field, including the boolean ones and the server index row.
	 */
	static NSDictionary row(String key, Object value) {
		NSDictionary d = new NSDictionary();
		d.put("Type", "PSTextFieldSpecifier");
		d.put("Key", key);
		d.put("DefaultValue", value);
		return d;
	}

	static NSDictionary group(String title) {
		NSDictionary d = new NSDictionary();
		d.put("Type", "PSGroupSpecifier");
		d.put("Title", title);
		return d;
	}

	static byte[] settings() {
		// The index row gets parallel Titles and Values arrays, two entries each.
		NSDictionary index = row("ServerIndex", "Server1");
		index.put("Titles", new NSArray(new com.dd.plist.NSString("服务器1"), new com.dd.plist.NSString("服务器2")));
		index.put("Values", new NSArray(new com.dd.plist.NSString("Server1"), new com.dd.plist.NSString("Server2")));
		NSDictionary plist = new NSDictionary();
		// Three numbered groups each hold server, user name and password rows; EditTest checks
		// that the password rows disappear and that the support row takes the batch value.
		plist.put("PreferenceSpecifiers", new NSArray(group("1"), row("Server1", "http://s1"), row("UserName1", "u1"),
				row("Password1", "p1"), group("2"), row("Server2", "http://s2"), row("UserName2", "u2"),
				row("Password2", "p2"), group("3"), row("Server3", "http://s3"), row("UserName3", "u3"),
				row("Password3", "p3"), index, row("Support", "help@example.com"), row("BuildTime", "2014-01-01"),
				row("Version", "1.0"), row("showSecThumView", true), row("showHomeButton", false),
				row("DisplayType", "GridIcon"), group("关于演示")));
		return utf8(plist.toXMLPropertyList());
	}

	/** The sample's entries, by their names in the .ipa, in order; folders have their own, as in real .ipa files. */
	public static Map<String, byte[]> entries() throws Exception {
		// LinkedHashMap keeps insertion order, which write keeps as the zip order, so folders come
		// before their contents.
		Map<String, byte[]> e = new LinkedHashMap<String, byte[]>();
		e.put("Payload/", new byte[0]);
		e.put(APP, new byte[0]);
		NSDictionary info = new NSDictionary();
		info.put("CFBundleExecutable", "Demo");
		info.put("CFBundleIdentifier", "com.example.demo");
		info.put("CFBundleDisplayName", "演示");
		NSDictionary primary = new NSDictionary();
		primary.put("UIPrerenderedIcon", true);
		NSDictionary icons = new NSDictionary();
		icons.put("CFBundlePrimaryIcon", primary);
		info.put("CFBundleIcons", icons);
		// Info.plist is binary, while the other plists are XML text.
		e.put(APP + "Info.plist", BinaryPropertyListWriter.writeToArray(info));
		e.put(APP + "Settings.bundle/Root~ipad.plist", settings());
		e.put(APP + "embedded.mobileprovision", profile("TEAM", "com.example.demo", CERT));
		e.put(APP + "archived-expanded-entitlements.xcent", utf8(entitlements("TEAM", "com.example.demo").toXMLPropertyList()));
		// logo_57 is in CgBI form and logo_114 is a standard PNG, so both encodings are present.
		e.put(APP + "logo_57.png", cgbiPng(57, 57, Color.RED));
		e.put(APP + "logo_114.png", png(114, 114, Color.BLUE));
		e.put(APP + "Default.png", png(320, 480, Color.GREEN));
		e.put(APP + "MainView_Background.png", png(1024, 768, Color.ORANGE));
		e.put(APP + "loginhtml.zip", zip("loginhtml/index.html", utf8("<html></html>"), "loginhtml/img/logo.png", png(260, 95, Color.MAGENTA)));
		e.put(APP + "QuararixConfig.json", utf8("{\"tabs\":[{\"id\":\"p1\",\"name\":\"首页\",\"alias\":\"首页\",\"customImage\":\"\",\"children\":"
				+ "[{\"id\":\"p2\",\"name\":\"新闻\",\"alias\":\"新闻\",\"customImage\":\"\",\"children\":[]}]}]}"));
		// offline.zip and screenshot.zip hold only page p2, which QuararixConfig.json lists under
		// p1.
		e.put(APP + "offline.zip", zip("offline/p2/index.html", utf8("<html>p2</html>")));
		e.put(APP + "screenshot.zip", zip("screenshot/p2", png(48, 64, Color.GRAY)));
		e.put(APP + "upgradeinfo.json", utf8("{\"type\":\"global\"}"));
		e.put(APP + "MSYH-BOLD.ttf", new byte[] { 0, 1, 0, 0 });
		e.put(APP + "en.lproj/", new byte[0]);
		e.put(APP + "en.lproj/InfoPlist.strings", utf8("\"CFBundleName\" = \"Demo\";"));
		// Hashes every non-folder entry added so far, keyed relative to APP; CodeResources and
		// Demo are added afterwards, so neither is listed.
		NSDictionary files = new NSDictionary();
		for (Map.Entry<String, byte[]> f : e.entrySet())
			if (!f.getKey().endsWith("/"))
				files.put(f.getKey().substring(APP.length()), new NSData(sha1(f.getValue())));
		NSDictionary resources = new NSDictionary();
		resources.put("files", files);
		e.put(APP + "_CodeSignature/CodeResources", utf8(resources.toXMLPropertyList()));
		// The executable is built last because its signature hashes CodeResources and Info.plist,
		// which must already be final.
		e.put(APP + "Demo", executable(e));
		return e;
	}

	public static File write(Map<String, byte[]> entries, File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(zip(entries.entrySet().stream().flatMap(x -> java.util.stream.Stream.of(x.getKey(), x.getValue())).toArray()));
		}
		return file;
	}

	/**
	 * SIG is 8192: the signature starts there, and the bytes before it form two 4096-byte code
	 * pages. Filler bytes start at TEXT, which is 256.
	 */
	static final int SIG = 0x2000, TEXT = 0x100;

	/** A 32-bit little-endian Mach-O whose LC_CODE_SIGNATURE, last, signs two code pages. */
	static byte[] executable(Map<String, byte[]> e) throws Exception {
		byte[] req = requirements();
		// The entitlements blob wraps the same plist as archived-expanded-entitlements.xcent.
		byte[] ent = blob(0xfade7171, utf8(entitlements("TEAM", "com.example.demo").toXMLPropertyList()));
		// Five special-slot hashes in this order, the second all zeros; codeDirectory writes them
		// before the page hashes.
		byte[][] special = { sha1(ent), new byte[20], sha1(e.get(APP + "_CodeSignature/CodeResources")), sha1(req),
				sha1(e.get(APP + "Info.plist")) };
		// This first pass over a zero image only measures the signature so the buffer can be
		// sized; arraycopy later copies exactly this many bytes from the second pass.
		int size = superBlob(codeDirectory(special, new byte[SIG]), req, ent).length;
		ByteBuffer b = ByteBuffer.allocate(SIG + size).order(ByteOrder.LITTLE_ENDIAN);
		// The header is seven little-endian ints and declares 3 load commands totalling 124 + 56 +
		// 16 = 196 bytes. The commands therefore end at 28 + 196 = 224, below TEXT.
		b.putInt(0xfeedface).putInt(12).putInt(9).putInt(2).putInt(3).putInt(124 + 56 + 16).putInt(0);
		// The __TEXT segment maps file offsets 0 to SIG, covering the header and both code pages.
		b.putInt(1).putInt(124).put(name("__TEXT")).putInt(0x1000).putInt(SIG).putInt(0).putInt(SIG).putInt(5).putInt(5).putInt(1).putInt(0);
		// Its single section spans file offsets TEXT to SIG.
		b.put(name("__text")).put(name("__TEXT")).putInt(0x1000 + TEXT).putInt(SIG - TEXT).putInt(TEXT).putInt(2).putInt(0).putInt(0)
				.putInt(0x80000400).putInt(0).putInt(0);
		// __LINKEDIT covers exactly the signature bytes that start at SIG.
		b.putInt(1).putInt(56).put(name("__LINKEDIT")).putInt(0x1000 + SIG).putInt(0x1000).putInt(SIG).putInt(size).putInt(1).putInt(1).putInt(0).putInt(0);
		// Command 29, 16 bytes long, gives the signature's file offset SIG and its size.
		b.putInt(29).putInt(16).putInt(SIG).putInt(size);
		// Absolute puts fill offsets 256 to 8191 with a repeating pattern and leave the load
		// commands at 0 to 223 untouched.
		for (int i = TEXT; i < SIG; i++)
			b.put(i, (byte) (i * 7));
		byte[] out = b.array();
		// The second pass hashes the finished pages below SIG; the signature lies outside them, so
		// copying it in leaves those hashes valid.
		byte[] sig = superBlob(codeDirectory(special, out), req, ent);
		System.arraycopy(sig, 0, out, SIG, size);
		return out;
	}

	static byte[] superBlob(byte[] cd, byte[] req, byte[] ent) throws Exception {
		// The CMS signature covers only the code directory.
		byte[] cms = blob(0xfade0b01, cms(cd));
		ByteBuffer b = ByteBuffer.allocate(12 + 32 + cd.length + req.length + ent.length + cms.length);
		// The 12-byte header holds magic, total length and an entry count of 4.
		b.putInt(0xfade0cc0).putInt(b.capacity()).putInt(4);
		// Blobs start after the header and four 8-byte index entries: 12 + 32 = 44.
		int off = 44;
		int[] keys = { 0, 2, 5, 0x10000 };
		byte[][] blobs = { cd, req, ent, cms };
		// Each index entry pairs a slot type with its blob's offset, and off grows by each blob's
		// length; a 214-byte code directory puts the requirements at 44 + 214 = 258.
		for (int i = 0; i < 4; off += blobs[i++].length)
			b.putInt(keys[i]).putInt(off);
		for (byte[] x : blobs)
			b.put(x);
		return b.array();
	}

	/** With the team ID after the identifier. */
	static byte[] codeDirectory(byte[][] special, byte[] image) throws Exception {
		// The strings are null-terminated, 17 and 5 bytes long.
		byte[] id = utf8("com.example.demo\0"), team = utf8("TEAM\0");
		// A 52-byte fixed part, the two strings, then seven 20-byte hashes: 52 + 17 + 5 + 140 =
		// 214 bytes.
		ByteBuffer b = ByteBuffer.allocate(52 + id.length + team.length + 20 * 7);
		// The hash offset at byte 16 skips the strings and the five 20-byte special slots, 52 + 22
		// + 100 = 174, where page 0's hash lies. The identifier offset is 52 and the team offset,
		// written last, is 52 + 17 = 69. The byte 12 matches the 4096-byte pages of the loop
		// below, as 2^12.
		b.putInt(0xfade0c02).putInt(b.capacity()).putInt(0x20200).putInt(0).putInt(52 + id.length + team.length + 100).putInt(52)
				.putInt(5).putInt(2).putInt(SIG).put((byte) 20).put((byte) 1).put((byte) 0).put((byte) 12).putInt(0).putInt(0)
				.putInt(52 + id.length).put(id).put(team);
		for (byte[] h : special)
			b.put(h);
		// For SIG 8192 this makes two pages, each hashing exactly 4096 bytes of image.
		for (int page = 0; page < SIG; page += 4096)
			b.put(sha1(java.util.Arrays.copyOfRange(image, page, page + 4096)));
		return b.array();
	}

	static byte[] requirements() {
		// identifier "com.example.demo" and (false or certificate leaf[subject.CN] = CN)
		byte[] expr = concat(ints(6, 2), data("com.example.demo"), ints(7, 0, 11, 0), data("subject.CN"), ints(1), data(CN));
		// The requirement gets a 12-byte header of magic, total length and 1, then the expression.
		byte[] req = concat(ints(0xfade0c00, 12 + expr.length, 1), expr);
		// The requirements set has a 20-byte header with one entry, whose offset of 20 points just
		// past that header.
		return concat(ints(0xfade0c01, 20 + req.length, 1, 3, 20), req);
	}

	static byte[] cms(byte[] cd) throws Exception {
		// The signed attributes are content type, signing time and the code directory's SHA-1; the
		// RSA signature is computed over their DER encoding.
		PKCS9Attributes attrs = new PKCS9Attributes(new PKCS9Attribute[] {
				new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
				new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, new Date()),
				new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, sha1(cd)) });
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(KEY.getPrivate());
		s.update(attrs.getDerEncoding());
		// The signer is named by CERT's issuer and serial, which for this self-signed certificate
		// equal its subject and serial.
		SignerInfo si = new SignerInfo((X500Name) CERT.getIssuerDN(), CERT.getSerialNumber(), AlgorithmId.get("SHA1"), attrs,
				AlgorithmId.get("RSA"), s.sign(), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ContentInfo with null content makes detached signed data, so the code directory is bound
		// only through the digest attribute.
		new PKCS7(new AlgorithmId[] { AlgorithmId.get("SHA1") }, new ContentInfo(ContentInfo.DATA_OID, null),
				new X509Certificate[] { CERT }, new SignerInfo[] { si }).encodeSignedData(out);
		return out.toByteArray();
	}

	static byte[] blob(int magic, byte[] data) {
		// Magic, then a total length that includes the 8-byte header, then the data.
		return concat(ints(magic, 8 + data.length), data);
	}

	static byte[] data(String s) {
		// A length prefix, then the bytes zero-padded to a multiple of four: "subject.CN" has 10
		// bytes, padded to 12, 16 bytes in all.
		byte[] d = utf8(s);
		return concat(ints(d.length), java.util.Arrays.copyOf(d, (d.length + 3) / 4 * 4));
	}

	static byte[] ints(int... values) {
		// Big-endian, ByteBuffer's default order.
		ByteBuffer b = ByteBuffer.allocate(4 * values.length);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	static byte[] name(String s) {
		// Pads or cuts the name to 16 bytes, so "__TEXT" is followed by ten zero bytes.
		return java.util.Arrays.copyOf(utf8(s), 16);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}

	public static byte[] sha1(byte[] b) throws Exception {
		return MessageDigest.getInstance("SHA1").digest(b);
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
