/*
 * Drives the packager window end to end through WindowDriver, using a sample .ipa from SampleIpa.
 * Each test opens a file, edits images, fields or the identifier, and packages the result. It then
 * unzips the output and asserts on its entries. openSample sets the shared d and source fields, so
 * it must run before any test that reads them. Most outputs are reopened so that the window checks
 * the re-signed file again.
 */
package quararix.ipad.packager;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

public class EditTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	WindowDriver d;
	File source;

	void openSample() throws Exception {
		d = new WindowDriver();
		source = SampleIpa.write(SampleIpa.entries(), tmp.newFile("demo.ipa"));
		d.open(source);
	}

	/**
	 * Wraps a key and certificate in a PKCS12 file under the password "secret", which the tests
	 * then enter or mistype on purpose.
	 */
	File p12(java.security.KeyPair key, java.security.cert.X509Certificate cert) throws Exception {
		File f = tmp.newFile();
		SampleIpa.writeP12(f, key, cert, "secret");
		return f;
	}


	/**
	 * Keys drop the first APP.length() characters, so Payload/Demo.app/Info.plist becomes
	 * Info.plist; every entry's bytes are read fully into memory.
	 */
	static Map<String, byte[]> read(File ipa) throws Exception {
		Map<String, byte[]> m = new HashMap<String, byte[]>();
		try (ZipFile zip = new ZipFile(ipa)) {
			for (ZipEntry e : java.util.Collections.list(zip.entries()))
				m.put(e.getName().substring(SampleIpa.APP.length()), zip.getInputStream(e).readAllBytes());
		}
		return m;
	}

	static String text(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}

	@Test
	public void saveWritesThePictureAddingPng() throws Exception {
		openSample();
		JLabel label = OpenTest.image(d.app, "Default.png");
		// Creating launch.png first makes choosing "launch" hit the overwrite prompt, which shows
		// that .png was appended to the chosen name.
		Files.write(new File(tmp.getRoot(), "launch.png").toPath(), new byte[1]);
		d.click(d.button(label.getParent(), "保存"));
		File target = new File(tmp.getRoot(), "launch");
		d.choose(target);
		assertEquals("The file exists, overwrite?", d.answer(0));
		d.idle();
		// The saved file must equal the image's SRC bytes exactly, not a re-encoded copy.
		assertArrayEquals((byte[]) label.getClientProperty("SRC"), Files.readAllBytes(new File(tmp.getRoot(), "launch.png").toPath()));
	}

	@Test
	public void editAndPackageWritesAReSignedIpa() throws Exception {
		openSample();
		JLabel label = OpenTest.image(d.app, "logo_114.png");
		File wrong = tmp.newFile("wrong.png"), right = tmp.newFile("right.png");
		// A 50 × 50 picture is refused with a size message and leaves CHANGED unset; only the 114
		// × 114 one is accepted.
		Files.write(wrong.toPath(), SampleIpa.png(50, 50, Color.BLACK));
		Files.write(right.toPath(), SampleIpa.png(114, 114, Color.CYAN));
		d.click(d.button(label.getParent(), "修改"));
		d.choose(wrong);
		assertEquals("Size should be 114 * 114", d.answer(0));
		assertNull(label.getClientProperty("CHANGED"));
		d.click(d.button(label.getParent(), "修改"));
		d.choose(right);
		d.idle();
		assertNotNull(label.getClientProperty("CHANGED"));
		// The options are changed on the event thread, and each change is checked in the packaged
		// output below.
		SwingUtilities.invokeAndWait(() -> {
			d.app.displayTextField.setText("新名");
			d.app.includeFonts.setSelected(false);
			d.app.includeOffline.setSelected(false);
			d.app.allowSavePassword.setSelected(false);
			d.app.includeGloss.setSelected(true);
			d.app.globalUpdate.setSelected(false);
		});

		d.click("打包");
		// Choosing the source itself first passes the overwrite prompt, then is refused because
		// source and target are the same file.
		d.choose(source);
		assertEquals("The file exists, overwrite?", d.answer(0));
		assertEquals("来源与目标是同一个文件", d.answer(0));
		File target = new File(tmp.getRoot(), "out.ipa");
		d.click("打包");
		d.choose(target);
		// A wrong p12 password brings up a text area asking to confirm the password; givePassword
		// then retries with the right one.
		d.giveKey(p12(SampleIpa.KEY, SampleIpa.CERT), "wrong");
		assertTrue(((JTextArea) d.answer(0)).getText().startsWith("请确认密码是否正确"));
		d.givePassword("secret");
		d.idle();

		Map<String, byte[]> out = read(target);
		NSDictionary info = (NSDictionary) PropertyListParser.parse(out.get("Info.plist"));
		assertEquals("新名", info.get("CFBundleDisplayName").toString());
		// Ticking includeGloss removes UIPrerenderedIcon from the primary icon dictionary.
		assertNull(((NSDictionary) ((NSDictionary) info.get("CFBundleIcons")).get("CFBundlePrimaryIcon")).get("UIPrerenderedIcon"));
		assertFalse(out.containsKey("MSYH-BOLD.ttf"));
		// 22 bytes is a zip with no entries, only its end-of-central-directory record, so leaving
		// offline pages out still writes an empty offline.zip.
		assertEquals(22, out.get("offline.zip").length);
		assertEquals("{\"type\":\"private\"}", text(out.get("upgradeinfo.json")));
		// With allowSavePassword off, the password rows are stripped from the settings plist.
		assertFalse(text(out.get("Settings.bundle/Root~ipad.plist")).contains("Password1"));
		assertFalse(text(out.get("Settings.bundle/Root~ipad.plist")).contains("<string>Demo</string>"));
		assertArrayEquals(Files.readAllBytes(right.toPath()), out.get("logo_114.png"));

		// Reopening reads the options back from the packaged file, so they must have been written
		// into it.
		d.open(target);
		assertNull(OpenTest.checkImage(d.app).getToolTipText());
		assertEquals("新名", d.app.displayTextField.getText());
		assertFalse(d.app.allowSavePassword.isSelected());
	}

	@Test
	public void openingAnotherAppPackagesItUnderItsOwnFolder() throws Exception {
		openSample();
		Map<String, byte[]> other = new java.util.LinkedHashMap<String, byte[]>();
		for (Map.Entry<String, byte[]> e : SampleIpa.entries().entrySet())
			other.put(e.getKey().replace("Demo.app/", "Other.app/"), e.getValue());
		d.open(SampleIpa.write(other, tmp.newFile("other.ipa")));
		File target = new File(tmp.getRoot(), "out.ipa");
		d.click("打包");
		d.choose(target);
		d.giveKey(p12(SampleIpa.KEY, SampleIpa.CERT), "secret");
		d.idle();
		try (ZipFile zip = new ZipFile(target)) {
			assertNotNull(zip.getEntry("Payload/Other.app/Info.plist"));
			// Every entry, folders included, must stay under Other.app rather than being renamed
			// to the sample's folder.
			for (ZipEntry e : java.util.Collections.list(zip.entries()))
				assertTrue(e.getName(), e.getName().startsWith("Payload/Other.app/"));
		}
		d.open(target);
		assertNull(OpenTest.checkImage(d.app).getToolTipText());
	}

	@Test
	public void changeIdentifierRefusesAnOtherKeyAndReSignsForTheNewProfile() throws Exception {
		d = new WindowDriver();
		// While no ipa is open, the button only warns.
		d.click("更换ID");
		assertEquals("Open a ipa first", d.answer(0));
		source = SampleIpa.write(SampleIpa.entries(), tmp.newFile("demo.ipa"));
		d.open(source);
		File profile = tmp.newFile("other.mobileprovision");
		// The profile has a new team and bundle id but the same certificate as the sample.
		Files.write(profile.toPath(), SampleIpa.profile("TEAM2", "com.example.other", SampleIpa.CERT));
		d.click("更换ID");
		d.choose(profile);
		d.idle();
		// The identifier is the team and the id joined by a dot.
		assertEquals("TEAM2.com.example.other", d.app.getIdentifier());

		File target = new File(tmp.getRoot(), "other.ipa");
		d.click("打包");
		d.choose(target);
		java.security.KeyPair otherKey = SampleIpa.keyPair();
		// A key whose certificate differs from the IPA's is refused before anything is written, as
		// target.exists confirms; the right p12 is then chosen and its password given.
		d.giveKey(p12(otherKey, SampleIpa.certificate(otherKey, "Other")), "secret");
		assertEquals("该密钥与IPA中的证书不匹配", d.answer(0));
		assertFalse(target.exists());
		d.choose(p12(SampleIpa.KEY, SampleIpa.CERT));
		d.givePassword("secret");
		d.idle();

		Map<String, byte[]> out = read(target);
		// The chosen profile must be copied byte for byte into embedded.mobileprovision.
		assertArrayEquals(Files.readAllBytes(profile.toPath()), out.get("embedded.mobileprovision"));
		NSDictionary info = (NSDictionary) PropertyListParser.parse(out.get("Info.plist"));
		assertEquals("com.example.other", info.get("CFBundleIdentifier").toString());
		assertTrue(text(out.get("archived-expanded-entitlements.xcent")).contains("TEAM2.com.example.other"));
		assertTrue(text(out.get("Demo")).contains("com.example.other"));
		// the code directory's hash offset follows the longer identifier and team ID to page 0's hash
		java.nio.ByteBuffer demo = java.nio.ByteBuffer.wrap(out.get("Demo"));
		// Ints are read big-endian, the ByteBuffer default. SIG + 16 holds the code directory's
		// offset inside the superblob, which is 44 in SampleIpa's layout. Byte 16 of the directory
		// holds its hash offset: 52 + 18 + 6 + 100 = 176 for com.example.other and TEAM2, against
		// 174 before the change.
		int cd = SampleIpa.SIG + demo.getInt(SampleIpa.SIG + 16), hashes = cd + demo.getInt(cd + 16);
		// Page 0's hash must be the SHA-1 of the rewritten file's first 4096 bytes, which shows
		// the signature was recomputed after the binary changed.
		assertArrayEquals(SampleIpa.sha1(java.util.Arrays.copyOf(demo.array(), 4096)), java.util.Arrays.copyOfRange(demo.array(), hashes, hashes + 20));
		d.open(target);
		assertNull(OpenTest.checkImage(d.app).getToolTipText());
		assertEquals("TEAM2.com.example.other", d.app.getIdentifier());
	}

	@Test
	public void batchSetsFieldsEntriesAndKey() throws Exception {
		d = new WindowDriver();
		Map<String, byte[]> entries = SampleIpa.entries();
		// A private upgradeinfo.json in the source lets the test see globalUpdate true switch it
		// to global.
		entries.put(SampleIpa.APP + "upgradeinfo.json", "{\"type\":\"private\"}".getBytes());
		d.open(SampleIpa.write(entries, tmp.newFile("private.ipa")));
		File dir = tmp.newFolder("batch");
		new File(dir, "replace").mkdir();
		Files.write(new File(dir, "replace/Default.png").toPath(), SampleIpa.png(320, 480, Color.PINK));
		Files.write(new File(dir, "replace/extra.txt").toPath(), "extra".getBytes());
		new File(dir, "replace/en.lproj").mkdir();
		Files.write(new File(dir, "replace/en.lproj/InfoPlist.strings").toPath(), "\"CFBundleName\" = \"Batch\";".getBytes());
		Files.write(new File(dir, "my.mobileprovision").toPath(), SampleIpa.profile("TEAM", "com.example.demo", SampleIpa.CERT));
		SampleIpa.writeP12(new File(dir, "key.p12"), SampleIpa.KEY, SampleIpa.CERT, "secret");
		File json = new File(dir, "batch.json");
		// The file names in the JSON are relative to its folder. The p12 and its password also
		// come from the JSON, so packaging below asks for no key.
		Files.write(json.toPath(), ("{\"displayText\":\"批量\",\"supportEMail\":\"b@example.com\",\"showHomePage\":true,"
				+ "\"entryReplaceDirectory\":\"replace\",\"mobileprovision\":\"my.mobileprovision\",\"p12\":\"key.p12\","
				+ "\"p12.password\":\"secret\",\"globalUpdate\":true}").getBytes(StandardCharsets.UTF_8));
		d.click("批量替换");
		d.choose(json);
		d.idle();
		assertEquals("批量", d.app.displayTextField.getText());
		assertEquals("b@example.com", d.app.supportEMailText.getText());
		assertTrue(d.app.showHomePage.isSelected());

		File target = new File(tmp.getRoot(), "batch.ipa");
		d.click("打包");
		d.choose(target);
		d.idle();
		Map<String, byte[]> out = read(target);
		// Files in the replace folder overwrite or add entries at the same relative paths,
		// including nested folders.
		assertArrayEquals(Files.readAllBytes(new File(dir, "replace/Default.png").toPath()), out.get("Default.png"));
		assertEquals("extra", text(out.get("extra.txt")));
		assertEquals("\"CFBundleName\" = \"Batch\";", text(out.get("en.lproj/InfoPlist.strings")));
		assertTrue(text(out.get("Settings.bundle/Root~ipad.plist")).contains("b@example.com"));
		assertEquals("{\"type\":\"global\"}", text(out.get("upgradeinfo.json")));
		d.open(target);
		assertNull(OpenTest.checkImage(d.app).getToolTipText());
	}
}
