/*
 * Tests the window's login and offline page editing against a local HTTP server that serves a data
 * folder built in startPortal. That folder holds users, page trees for iPad and iPhone, offline
 * page zips and one screenshot. Helpers find tree nodes by their JSON id, select them on the event
 * thread, press buttons in the offline pages panel, and read node colours and the root order. The
 * test treats these as the visible state of each page after add, update, delete and move. The
 * edited pages are then packaged, and the output's config and zips are checked.
 */
package quararix.ipad.packager;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONObject;
import quararix.sdk.PortalStandIn;

public class PortalTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	WindowDriver d;
	JTree tree;

	/**
	 * Builds one page object that uses the id as name and alias and splices the children in as raw
	 * JSON text; for example, page("p1", page("p3", "")) nests p3 under p1.
	 */
	static String page(String id, String children) {
		return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"alias\":\"" + id + "\",\"customImage\":\"\",\"children\":[" + children + "]}";
	}

	void write(File data, String path, byte[] bytes) throws Exception {
		File f = new File(data, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	/** Starts the stand-in server and a window pointed at it. */
	HttpServer startPortal() throws Exception {
		File data = tmp.newFolder("data");
		write(data, "users.properties", "admin=manager\n".getBytes());
		// The iPad tree is p1 with child p3, plus p5 at the top level; the iPhone tree is empty.
		write(data, "ipad/pages.json", ("[" + page("p1", page("p3", "")) + "," + page("p5", "") + "]").getBytes(StandardCharsets.UTF_8));
		write(data, "iphone/pages.json", "[]".getBytes());
		// p3 and p4 list each other in pagerelation.json, so fetching p3 also needs p4 and the
		// cycle has to stop; only p3 gets a screenshot.
		write(data, "offline/p3.zip", SampleIpa.zip("index.html", "p3".getBytes(), "pagerelation.json", "[\"p4\"]".getBytes()));
		write(data, "offline/p4.zip", SampleIpa.zip("index.html", "p4".getBytes(), "pagerelation.json", "[\"p3\"]".getBytes()));
		write(data, "offline/p5.zip", SampleIpa.zip("index.html", "p5".getBytes()));
		write(data, "screenshot/p3", SampleIpa.png(48, 64, Color.BLUE));
		// Binding port 0 picks a free port, and the socket is closed again so the server can bind
		// that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		HttpServer server = PortalStandIn.start(port, data);
		d = new WindowDriver();
		SwingUtilities.invokeAndWait(() -> serverAddr().setText("http://127.0.0.1:" + port + "/quararix"));
		return server;
	}

	int port;

	JTextField serverAddr() {
		return WindowDriver.find(d.app.getContentPane(), JTextField.class, t -> t.getText().startsWith("http://")).get(0);
	}

	void login(String password) throws Exception {
		d.click("登录");
		// Fills the dialog's first password field and presses 确定.
		d.answer(p -> true, p -> WindowDriver.find(p, JPasswordField.class, f -> true).get(0).setText(password), "确定");
	}

	DefaultMutableTreeNode node(String id) {
		// Depth-first search for the node whose JSONObject user object has this id; nodes with any
		// other user object are skipped, and null means no match.
		for (Object n : Collections.list(((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration())) {
			Object o = ((DefaultMutableTreeNode) n).getUserObject();
			if (o instanceof JSONObject && ((JSONObject) o).getString("id").equals(id))
				return (DefaultMutableTreeNode) n;
		}
		return null;
	}

	void select(JTree t, DefaultMutableTreeNode... nodes) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			List<TreePath> paths = new ArrayList<TreePath>();
			for (DefaultMutableTreeNode n : nodes)
				paths.add(new TreePath(n.getPath()));
			t.setSelectionPaths(paths.toArray(new TreePath[0]));
		});
	}

	void act(String button, DefaultMutableTreeNode... nodes) throws Exception {
		select(tree, nodes);
		d.click(d.button(d.app.getIPadOfflinePagesReplacer(), button));
		Thread.sleep(200);
		d.idle();
	}

	Color color(String id) {
		// Renders the node as an unselected, collapsed leaf at row 0, only to read its foreground
		// colour.
		return tree.getCellRenderer().getTreeCellRendererComponent(tree, node(id), false, false, true, 0, false).getForeground();
	}

	String order() {
		List<String> ids = new ArrayList<String>();
		// Lists only the root's direct children, in tree order.
		for (Object n : Collections.list(((DefaultMutableTreeNode) tree.getModel().getRoot()).children()))
			ids.add(((JSONObject) ((DefaultMutableTreeNode) n).getUserObject()).getString("id"));
		return String.join(",", ids);
	}

	@Test
	public void loginIsRefusedThenAcceptedAndLogoutUnlocks() throws Exception {
		HttpServer server = startPortal();
		login("bad");
		assertEquals("登录失败", d.answer(0));
		login("manager");
		d.idle();
		assertTrue(Connector.getInstance().isConnected());
		// While connected, the address field is locked; 注销 unlocks it and enables 登录 again.
		assertFalse(serverAddr().isEnabled());
		d.click("注销");
		d.idle();
		assertFalse(Connector.getInstance().isConnected());
		assertTrue(serverAddr().isEnabled());
		assertTrue(d.button(d.app, "登录").isEnabled());
		server.stop(0);
	}

	@Test
	public void offlinePagesAreEditedAndPackaged() throws Exception {
		HttpServer server = startPortal();
		login("manager");
		d.idle();
		d.open(SampleIpa.write(SampleIpa.entries(), tmp.newFile("demo.ipa")));
		tree = WindowDriver.find(d.app.getIPadOfflinePagesReplacer(), JTree.class, t -> true).get(0);
		// Pages are unpacked under OfflinePages.iPad, relative to the working directory.
		File pages = new File("OfflinePages.iPad");

		// 浏览 unpacks the page from offline.zip
		act("浏览", node("p2"));
		assertEquals("<html>p2</html>", new String(Files.readAllBytes(new File(pages, "offline/p2/index.html").toPath()), StandardCharsets.UTF_8));
		// No handle on offline.zip or screenshot.zip may stay open after browsing.
		assertEquals(0, openFiles("offline.zip") + openFiles("screenshot.zip"));

		d.click(WindowDriver.find(d.app.getIPadOfflinePagesReplacer(), JCheckBox.class, c -> true).get(0));
		d.idle();
		// Selecting the root makes the chosen pages go in at the top level.
		select(tree, (DefaultMutableTreeNode) tree.getModel().getRoot());
		d.click(d.button(d.app.getIPadOfflinePagesReplacer(), "添加"));
		JTree serverTree = d.dialogWith(JTree.class);
		DefaultMutableTreeNode serverRoot = (DefaultMutableTreeNode) serverTree.getModel().getRoot();
		// p1, already in the .ipa, with its child p3, as 同时添加子页面 (ticked) also reaches it
		DefaultMutableTreeNode p1 = (DefaultMutableTreeNode) serverRoot.getChildAt(0);
		select(serverTree, p1, (DefaultMutableTreeNode) p1.getChildAt(0), (DefaultMutableTreeNode) serverRoot.getChildAt(1));
		AbstractButton ok = d.button(SwingUtilities.getRootPane(serverTree), "确定");
		d.click(ok);
		Thread.sleep(300);
		d.idle();
		// p1 is already present, so it is not added again and keeps its single child p2; p3 and p5
		// join the top level after it.
		assertEquals("p1,p3,p5", order());
		assertEquals(1, node("p1").getChildCount());
		// Added pages show green, and the related page p4 and p3's screenshot are fetched as well.
		assertEquals(new Color(0, 190, 0), color("p3"));
		assertTrue(new File(pages, "offline/p4/index.html").exists());
		assertTrue(new File(pages, "screenshot/p3").exists());

		act("更新", node("p1"));
		// An updated page shows yellow. Deleting p2, which came from the IPA, only marks it red,
		// while deleting p5, which was added here, removes it from the tree.
		assertEquals(new Color(190, 190, 0), color("p1"));
		act("删除", node("p2"));
		assertEquals(new Color(190, 0, 0), color("p2"));
		act("删除", node("p5"));
		assertEquals("p1,p3", order());

		// 上移 and 下移 swap neighbours; p3 is moved up once more so it is first when packaged.
		act("上移", node("p3"));
		assertEquals("p3,p1", order());
		act("下移", node("p3"));
		assertEquals("p1,p3", order());
		act("上移", node("p3"));
		// p3 at the top and p2 under p1 have different parents, so they cannot be moved together.
		select(tree, node("p3"), node("p2"));
		d.click(d.button(d.app.getIPadOfflinePagesReplacer(), "上移"));
		assertEquals("必须选定同一个父节点下的页面", d.answer(0));

		File target = new File(tmp.getRoot(), "out.ipa");
		d.click("打包");
		d.choose(target);
		File p12 = tmp.newFile("key.p12");
		SampleIpa.writeP12(p12, SampleIpa.KEY, SampleIpa.CERT, "secret");
		d.giveKey(p12, "secret");
		Thread.sleep(300);
		d.idle();

		Map<String, byte[]> out = EditTest.read(target);
		JSONObject config = JSONObject.fromString(new String(out.get("QuararixConfig.json"), StandardCharsets.UTF_8));
		// p3 comes first, and p1 has no children because p2 was deleted.
		assertEquals("p3", config.getJSONArray("tabs").getJSONObject(0).getString("id"));
		assertEquals(0, config.getJSONArray("tabs").getJSONObject(1).getJSONArray("children").length());
		// offline.zip keeps only p3 and p4, with their folder entries; p2 and p5 are gone.
		assertEquals("[offline/p3/, offline/p3/index.html, offline/p3/pagerelation.json, offline/p4/, offline/p4/index.html, offline/p4/pagerelation.json]", names(out.get("offline.zip")).toString());
		assertEquals("[screenshot/p3]", names(out.get("screenshot.zip")).toString());
		server.stop(0);
	}

	/** How many of this JVM's open files end with the name. */
	static long openFiles(String name) throws Exception {
		// Reads /proc/self/fd, so it works only where that directory exists; a link that cannot be
		// read counts as not matching.
		try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().endsWith(name);
				} catch (java.io.IOException e) {
					return false;
				}
			}).count();
		}
	}

	static List<String> names(byte[] zip) throws Exception {
		// Entry names are sorted, so the comparisons do not depend on the order they were written.
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				names.add(e.getName());
		}
		Collections.sort(names);
		return names;
	}
}
