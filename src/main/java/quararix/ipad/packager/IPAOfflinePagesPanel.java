/*
 * Swing panel that edits which offline pages go into an iPad or iPhone app archive and rebuilds
 * the matching archive entries. While the archive is parsed, startEntry, write and endEntry keep
 * the config JSON in memory and copy the offline and screenshot zips into a local working
 * directory; endParse then turns the config's tabs into the editable page tree. Buttons add pages
 * from the connected server, download or refresh their bundles, mark pages for removal and reorder
 * siblings, recording each change as a treeState value in the page's JSON. When the archive is
 * rewritten, replace and getResult regenerate the config and both zips from the tree. The single
 * out field is the sink for whichever entry or download is current, and Connector notifications
 * rebuild the server page list.
 */
package quararix.ipad.packager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

public class IPAOfflinePagesPanel extends JPanel implements IPAParseListener, EntryReplacer, Observer {
    /**
     * Row height of both page trees; also the target height that screenshot thumbnails are scaled
     * to.
     */
    private static final int		ROW_HEIGHT = 32;
    /**
     * Key added to a page's JSON holding ADD, REMOVE or UPDATE. It drives the node colour, what
     * RemoveAction does next, and whether the page is kept in the rebuilt config and zips.
     */
    private static final String	TREE_STATE = "treeState";
    private static final Color	ADD_COLOR = new Color(0, 190, 0);
    private static final Color	REMOVE_COLOR = new Color(190, 0, 0);
    private static final Color	UPDATE_COLOR = new Color(190, 190, 0);
    
    /**
     * Selects the archive entry names, the tree root label, the device icon and whether
     * screenshots are handled.
     */
    private boolean					iPad;
    /**
     * Current sink. It is set by startEntry or replace for an archive entry, by the screenshot
     * download, and cleared by endEntry.
     */
    private OutputStream				out;
    private JTree					tree;
    private JCheckBox				updateCheckBox;
    /**
     * Working directory. It stays null until the first file entry reaches startEntry, and every
     * relative path below resolves against it.
     */
    private File					dir;
    /**
     * Config parsed from the QuararixConfig entry in endEntry; configToTreeModel reads its "tabs"
     * array.
     */
    private JSONObject				quararixConfig;
    /**
     * Tree of the pages being packaged, built in endParse. All edit actions and getResult work on
     * this model.
     */
    private DefaultTreeModel		configModel;
    /**
     * Server page hierarchy, rebuilt on every Connector notification and shown by AddPagesDialog.
     */
    private DefaultTreeModel		serverModel;
    private JTextPane				infoTextArea;
    private JButton					addBtn;
    private JButton					removeBtn;
    private JButton					refreshBtn;
    private JButton					upBtn;
    private JButton					downBtn;
    private JButton					browserBtn;
    
    /**
     * The checkbox sits at the top. Below it a one-row, two-column grid holds the page tree and
     * its buttons on the left and the log pane on the right. The checkbox listener refers to
     * buttons that initTree creates later, which works because the listener only runs after
     * construction.
     */
    public IPAOfflinePagesPanel(boolean iPad) {
		this.iPad = iPad;
		Connector.getInstance().addObserver(this);
		setLayout(new BorderLayout());
		
		initUpdatePanel();
		
		JPanel panel = new JPanel();
		add(panel, BorderLayout.CENTER);
		panel.setLayout(new GridLayout(1, 2));
		
		initTree(panel);
		initInfoPanel(panel);
    }
    
    /**
     * Builds the busy dialog that AddAction and RefreshAction show while a worker thread
     * downloads. It cannot be closed by the user. Callers start the worker before
     * setVisible(true), because a modal setVisible blocks until the worker hides the dialog
     * through invokeLater.
     */
    private JDialog initModalDialog() {
        JDialog dialog = new JDialog(getApp(), "下载离线包中");
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JLabel label = new JLabel("下载离线包中");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        dialog.getContentPane().add(label);
        
        Dimension dim = this.getToolkit().getScreenSize();
        int width = 300;
        int height = 200;
        // Centres a 300x200 window; on a 1920x1080 screen it lands at x=810, y=440.
        dialog.setBounds((dim.width - width) / 2, (dim.height - height) / 2, width, height);
        
        dialog.setModal(true);
        return dialog;
    }
	
	/**
	 * Logs one page's download in the info pane and returns whether it succeeded. Only leaf pages
	 * fetch their own bundle; a non-leaf page counts as succeeded unless an exception occurs. On
	 * iPad the page's screenshot is fetched as well.
	 */
	public boolean downloadOffline(String pageId, String pageName, boolean isLeaf) {
		ClientConnector clientConnector = Connector.getInstance().getClientConnector();
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// System.err is redirected into baos for the duration, so stack traces printed during the
		// download can be appended to the log on failure; the finally block restores the original
		// stream.
		PrintStream stderr = System.err;
		PrintStream ps = new PrintStream(baos);
		System.setErr(ps);
		try {
			StyledDocument doc = infoTextArea.getStyledDocument();
			doc.insertString(doc.getLength(), "开始下载 ", null);
			SimpleAttributeSet attrs = new SimpleAttributeSet();
			StyleConstants.setForeground(attrs, Color.BLUE);
			StyleConstants.setBold(attrs, true);
			doc.insertString(doc.getLength(), pageName, attrs);

			boolean succeed = true;
			if (isLeaf) {
				succeed = downloadOffline(pageId, new HashSet<String>());
			}

			if (iPad) {
				// The screenshot is written to a ".new" file first. An empty response keeps the
				// previous screenshot, and a non-empty one replaces it.
				File file = new File(dir, "screenshot/" + pageId), newFile = new File(dir, "screenshot/" + pageId + ".new");
				out = new FileOutputStream(newFile);
				clientConnector.download("/vision/ScreenShotServlet", "type=download&pageId=" + pageId, out);
				out.close();
				if (newFile.length() == 0) {
					newFile.delete();
				} else {
					file.delete();
					newFile.renameTo(file);
				}
			}

			if (succeed) {
				doc.insertString(doc.getLength(), " 成功\r\n", null);
			} else {
				// Closing ps flushes what was printed to stderr into baos before it is shown in
				// red.
				ps.close();
				attrs = new SimpleAttributeSet();
				StyleConstants.setForeground(attrs, Color.RED);
				doc.insertString(doc.getLength(), " 失败\r\n" + baos.toString(), attrs);
			}
			return succeed;
		} catch (Exception e) {
			e.printStackTrace();
			
			ps.close();
			SimpleAttributeSet attrs = new SimpleAttributeSet();
			StyleConstants.setBold(attrs, true);
			StyledDocument doc = infoTextArea.getStyledDocument();
			try {
				doc.insertString(doc.getLength(), baos.toString() + "\r\n", attrs);
			} catch (BadLocationException e1) {
			}
			return false;
		} finally {
			System.setErr(stderr);
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			// Moves the caret to the end so the log pane scrolls to the newest line.
			infoTextArea.setCaretPosition(infoTextArea.getStyledDocument().getLength());
		}
    }
    
    /**
     * Pages already in visited are skipped, so pages whose relation files list each other are
     * downloaded once.
     */
    private boolean downloadOffline(String pageId, Set<String> visited) throws FileNotFoundException, IOException {
    	boolean succeed = true;
    	if (!visited.add(pageId)) {
    		return succeed;
    	}
		// The bundle is saved as offline/<id>.zip and then extracted beside it into offline/<id>/.
		File file = new File(dir, "offline/" + pageId + ".zip");
		file.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(file)) {
			Connector.getInstance().getClientConnector().download("/vision/downloadOffline", "pageId=" + pageId, fos);
		}
		// An empty download is treated as failure and the empty zip is removed.
		if (file.length() == 0) {
			file.delete();
			succeed = false;
		} else {
			unzip("offline/" + pageId + ".zip", "offline/" + pageId);
			// pagerelation.json holds a JSON array of related page ids. Each one is downloaded
			// through the same visited set. The &= keeps going after a failure but leaves the
			// overall result false.
			File relationFile = new File(dir, "offline/" + pageId + "/pagerelation.json");
			if (relationFile.exists()) {
				// The whole file is read with a single read call into a buffer sized from its
				// length.
				byte[] bytes = new byte[(int) relationFile.length()];
				try (FileInputStream fis = new FileInputStream(relationFile)) {
					fis.read(bytes);
				}
				JSONArray pageIds = JSONArray.fromString(new String(bytes, "UTF-8"));
				for (int i = 0; i < pageIds.length(); i++) {
					succeed &= downloadOffline(pageIds.getString(i), visited);
				}
			}
		}
		return succeed;
	}

	/**
	 * Removes both the extracted directory and the downloaded zip of one page. After this,
	 * getResult takes the page from the original archive again, if that archive has it.
	 */
	public void deleteOffline(String pageId) {
		File file = new File(dir, "offline/" + pageId);
		if (file.exists()) {
			delete(file);
		}
		file = new File(dir, "offline/" + pageId + ".zip");
		file.delete();
	}

	/**
	 * The checkbox gates editing. When it is checked, add and refresh also need a live connection
	 * and a loaded config, while remove, up and down only need the checkbox. Unchecking disables
	 * all five; the browse button is never gated.
	 */
	void initUpdatePanel() {
		updateCheckBox = new JCheckBox("更新安装包");
		updateCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (updateCheckBox.isSelected()) {
					boolean enabled = Connector.getInstance().isConnected() & configModel != null;
					addBtn.getAction().setEnabled(enabled);
					refreshBtn.getAction().setEnabled(enabled);
					removeBtn.getAction().setEnabled(true);
					upBtn.getAction().setEnabled(true);
					downBtn.getAction().setEnabled(true);
				} else {
					addBtn.getAction().setEnabled(false);
					refreshBtn.getAction().setEnabled(false);
					removeBtn.getAction().setEnabled(false);
					upBtn.getAction().setEnabled(false);
					downBtn.getAction().setEnabled(false);
				}
			}
		});
		add(updateCheckBox, BorderLayout.NORTH);
	}

	/**
	 * The initial model is a lone root labelled with the device until endParse installs the config
	 * tree. Every action except browse starts disabled.
	 */
	void initTree(JPanel panel) {
		tree = new JTree();
		
		JPanel treePanel = new JPanel();
		treePanel.setLayout(new BorderLayout());
		panel.add(treePanel);
		
		JScrollPane scrollPane = new JScrollPane(tree);
		treePanel.add(scrollPane, BorderLayout.CENTER);
		tree.setRowHeight(ROW_HEIGHT);
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(iPad ? "iPad" : "iPhone");
		tree.setModel(new DefaultTreeModel(rootNode));
		tree.setCellRenderer(new OfflineTreeCellRenderer());
		
		JPanel buttonPanel = new JPanel();
		treePanel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setLayout(new FlowLayout());
		addBtn = new JButton(new AddAction());
		buttonPanel.add(addBtn);
		refreshBtn = new JButton(new RefreshAction());
		buttonPanel.add(refreshBtn);
		removeBtn = new JButton(new RemoveAction());
		buttonPanel.add(removeBtn);
		upBtn = new JButton(new UpAction());
		buttonPanel.add(upBtn);
		downBtn = new JButton(new DownAction());
		buttonPanel.add(downBtn);
		browserBtn = new JButton(new BrowserAction());
		buttonPanel.add(browserBtn);
	}

	void initInfoPanel(JPanel panel) {
		infoTextArea = new JTextPane();
		panel.add(new JScrollPane(infoTextArea));
	}

	/**
	 * Claims only the entries this device cares about. The iPad uses the plain names plus
	 * screenshot.zip; the iPhone uses the ".iPhone" variants and has no screenshot entry. The
	 * config is buffered in memory, and the others are streamed into the working directory under
	 * their entry name.
	 */
	public boolean startEntry(String entryName) {
		boolean succeed = false;
		if (iPad) {
			succeed = entryName.equals("offline.zip") || entryName.equals("QuararixConfig.json")
					|| entryName.equals("screenshot.zip");
		} else {
			succeed = entryName.equals("offline.zip.iPhone") || entryName.equals("QuararixConfig.json.iPhone");
		}
		if (succeed) {
			if (entryName.startsWith("QuararixConfig.json")) {
				out = new ByteArrayOutputStream();
			} else {
				try {
					// The working directory is created on the first file entry and emptied, so
					// files from an earlier run do not leak into the rebuilt zips.
					if (dir == null) {
						dir = new File("OfflinePages." + (iPad ? "iPad" : "iPhone"));
						dir.mkdir();
						File[] files = dir.listFiles();
						if (files != null) {
							for (File f : files) {
								delete(f);
							}
						}
					}
					File file = new File(dir, entryName);
					out = new FileOutputStream(file);
				} catch (IOException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
		return succeed;
	}

	/**
	 * Deletes depth-first; listFiles returns null for a plain file, so recursion stops there.
	 */
	private void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}

	/**
	 * Forwards entry bytes to the sink opened by startEntry or replace; it needs one of those to
	 * have returned true first.
	 */
	public void write(byte[] buf, int off, int len) throws IOException {
		out.write(buf, off, len);
	}

	/**
	 * Finishes the current entry. The config bytes are decoded as UTF-8 and parsed. screenshot.zip
	 * is extracted into the working directory root, which is where its screenshot/ entries end up.
	 * The offline zip stays packed until a page needs it.
	 */
	public void endEntry(String entryName) {
		if (out != null) {
			try {
				out.close();
				if (entryName.startsWith("QuararixConfig.json")) {
					quararixConfig = JSONObject.fromBean(((ByteArrayOutputStream) out).toString("UTF-8"));
				} else if (entryName.equals("screenshot.zip")) {
					unzip(entryName, "");
				}
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
			out = null;
		}
	}

	private void unzip(String src, String dest) {
		unzip(src, dest, "");
	}
	
	/**
	 * Extracts entries of the zip at dir/src whose names start with prefix into dir/dest. An empty
	 * prefix extracts everything.
	 */
	private void unzip(String src, String dest, String prefix) {
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(dir, src)))) {
			ZipEntry entry;
			File dirFile = new File(dir, dest);
			String basePath = dirFile.getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			byte[] data = new byte[4096];
			while ((entry = zis.getNextEntry()) != null) {
				if (!entry.getName().startsWith(prefix)) {
					zis.closeEntry();
					continue;
				}
				File file = new File(dirFile, entry.getName());
				String filePath = file.getCanonicalPath();
				// Each target is resolved to a canonical path and must be dest itself or lie under
				// it. For example, an entry named "../x" resolves outside dest and aborts the
				// whole extraction with an IOException, which is rethrown as
				// IllegalArgumentException.
				if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
				// Names ending in "/" are directory entries and carry no data.
				if (entry.getName().endsWith("/")) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (FileOutputStream fos = new FileOutputStream(file)) {
					int count;
					while ((count = zis.read(data)) >= 0) {
						fos.write(data, 0, count);
					}
				}
				zis.closeEntry();
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Each tab object, with its nested "children" arrays, becomes a subtree under a fixed root
	 * label; the JSON objects themselves are the node user objects.
	 */
	private DefaultTreeModel configToTreeModel() {
		JSONArray tabs = quararixConfig.getJSONArray("tabs");
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("页面");
		for (int i = 0; i < tabs.length(); i++) {
			root.add(tabToNode(tabs.getJSONObject(i)));
		}
		return new DefaultTreeModel(root);
	}

	/**
	 * The client type is sent to the server before any page is listed. When disconnected, the
	 * model is just an empty root.
	 */
	private DefaultTreeModel initServerPages() {
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("页面");
		if (Connector.getInstance().isConnected()) {
			Connector.getInstance().getClientConnector().remoteInvoke("IPadPortalModule", "setClientType", new String[] { iPad ? "ipad" : "iphone" });
			initSubPages(rootNode, "", 0);
		}
		return new DefaultTreeModel(rootNode);
	}

	/**
	 * Fetches children of page id, where the empty id means top level. Recursion continues while
	 * depth is at most 2. The top-level call at depth 0 therefore reaches calls at depths 1, 2 and
	 * 3, which loads four levels of pages. A failed call leaves that node without children.
	 */
	private void initSubPages(DefaultMutableTreeNode parentNode, String id, int depth) {
		InvokeResult result = Connector.getInstance().getClientConnector()
				.remoteInvoke("IPadPortalModule", "getSubPages", new Object[] { id });
		if (result.isSucceed()) {
			JSONArray pages = (JSONArray) result.getResult();
			for (int i = 0; i < pages.length(); i++) {
				JSONObject json = pages.getJSONObject(i);
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(json);
				parentNode.add(node);
				if (depth <= 2) {
					initSubPages(node, json.getString("id"), depth + 1);
				}
			}
		}
	}

	private MutableTreeNode tabToNode(JSONObject tab) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(tab);
		JSONArray children = tab.optJSONArray("children");
		if (children != null) {
			for (int i = 0; i < children.length(); i++) {
				node.add(tabToNode(children.getJSONObject(i)));
			}
		}
		return node;
	}

	public void startParse() {
	}

	/**
	 * If no config entry was seen, configModel keeps its previous value and the tree shows that.
	 * Up and down are not enabled here; only the checkbox enables them.
	 */
	public void endParse() {
		if (quararixConfig != null) {
			configModel = configToTreeModel();
		}
		tree.setModel(configModel);
		if (Connector.getInstance().isConnected()) {
			addBtn.getAction().setEnabled(true);
			removeBtn.getAction().setEnabled(true);
			refreshBtn.getAction().setEnabled(true);
		}
	}

	/**
	 * arg is the Boolean connection state sent by Connector. The server tree is rebuilt on every
	 * notification, whatever the checkbox state.
	 */
	public void update(Observable o, Object arg) {
		try {
			serverModel = initServerPages();
			if (updateCheckBox.isSelected()) {
				boolean enabled = (Boolean) arg & configModel != null;
				addBtn.getAction().setEnabled(enabled);
				refreshBtn.getAction().setEnabled(enabled);
			}
		} catch (Exception e) {
			getApp().showException(e);
		}
	}
	
	PackagerApp getApp() {
		// Relies on the panel sitting exactly five containers below the PackagerApp window; other
		// nesting fails with a cast or null-pointer exception.
		return (PackagerApp) getParent().getParent().getParent().getParent().getParent();
	}
	
	/**
	 * Stored in the page JSON under TREE_STATE and read back by name through valueOf.
	 */
	private enum TreeState {ADD, REMOVE, UPDATE}; 
	
	/**
	 * Renders JSON nodes by their "alias", coloured by treeState, with a screenshot thumbnail when
	 * one exists. Other nodes, such as the root labels, get the device icon.
	 */
	private class OfflineTreeCellRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			if (node.getUserObject() instanceof JSONObject) {
				JSONObject json = (JSONObject) node.getUserObject();
				Component comp = super.getTreeCellRendererComponent(tree, json
						.getString("alias"), selected, expanded, leaf, row,
						hasFocus);
				TreeState treeState = json.has(TREE_STATE) ? TreeState.valueOf(json.getString(TREE_STATE)) : null;
				if (treeState != null) {
					switch (treeState) {
					case ADD:
						setForeground(ADD_COLOR);
						break;
					case REMOVE:
						setForeground(REMOVE_COLOR);
						break;
					case UPDATE:
						setForeground(UPDATE_COLOR);
						break;
					}
				}
				
				try {
					// Thumbnails are cached as PNG under screenshot/resize/<id>. When no cache
					// exists, the screenshot is scaled so its height becomes ROW_HEIGHT; a
					// 640-pixel-high image gives a ratio of 32/640 = 0.05. Any read failure just
					// leaves the node without an icon.
					File resize = new File(dir, "screenshot/resize/" + json.getString("id"));
					Image image = null;
					if (!resize.exists()) {
						File file = new File(dir, "screenshot/" + json.getString("id"));
						if (file.exists()) {
							BufferedImage bufferedImage = ImageIO.read(file);
							if (bufferedImage != null) {
								double ratio = (double) ROW_HEIGHT / bufferedImage.getHeight();
								bufferedImage = Lanczos.resizeImage(bufferedImage, ratio);
								resize.getParentFile().mkdirs();
								ImageIO.write(bufferedImage, "PNG", resize);
								image = bufferedImage;
							}
						}
					} else {
						image = ImageIO.read(resize);
					}
					if (image != null) {
						setIcon(new ImageIcon(image));
					} else {
						setIcon(null);
					}
				} catch (IOException e) {
					setIcon(null);
				}
				return comp;
			} else {
				Component comp = super.getTreeCellRendererComponent(tree, value,
						selected, expanded, leaf, row, hasFocus);
				Toolkit toolkit = getToolkit();
				setIcon(new ImageIcon(toolkit.createImage(getClass().getResource(iPad ? "iPad.png" : "iPhone.png"))));
				return comp;
			}
		}
	}
	
	/**
	 * Modal picker over serverModel. The constructor blocks in setVisible(true) until OK hides it.
	 * adds stays null if the dialog is closed another way, and becomes an empty array when OK is
	 * pressed with nothing selected.
	 */
	private class AddPagesDialog extends JDialog {
		private JSONObject[] adds;
		
		private AddPagesDialog() {
			JTree pagesTree = new JTree();
			pagesTree.setRowHeight(ROW_HEIGHT);
			pagesTree.setModel(serverModel);
			add(new JScrollPane(pagesTree), BorderLayout.CENTER);
			
			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			
			JButton addButton = new JButton("确定");
			final JCheckBox childrenBox = new JCheckBox("同时添加子页面");
			childrenBox.setSelected(true);
			panel.add(childrenBox);
			addButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					TreePath[] paths = pagesTree.getSelectionPaths();
					if (paths == null) {
						paths = new TreePath[0];
					}
					adds = new JSONObject[paths.length];
					for (int i = 0; i < paths.length; i++) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
						JSONObject json = (JSONObject) node.getUserObject();
						adds[i] = json;
						if (childrenBox.isSelected()) {
							// With the children option on, each chosen page's JSON gets a
							// "children" array built recursively from the server tree. This edits
							// the server model's own JSON objects, and addChildren later walks
							// those arrays.
							initJSONs(node, json);
						}
					}
					
					setVisible(false);
				}

				private void initJSONs(DefaultMutableTreeNode node, JSONObject json) {
					JSONArray jsonArray = new JSONArray();
					Enumeration children = node.children();
					while (children.hasMoreElements()) {
						DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
						JSONObject childJson = (JSONObject) child.getUserObject();
						initJSONs(child, childJson);
						jsonArray.put(childJson);
					}
					json.put("children", jsonArray);
				}
			});
			panel.add(addButton);
			
			add(panel, BorderLayout.SOUTH);
			
			pagesTree.setCellRenderer(new OfflineTreeCellRenderer());
			
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Image image = toolkit.createImage(getClass().getResource("logo.png"));
			((Frame) getOwner()).setIconImage(image);
			setTitle("添加页面");
			
			Dimension dim = toolkit.getScreenSize();
			int width = 1000;
			int height = 600;
			setBounds((dim.width - width) / 2, (dim.height - height) / 2, width, height);

			setModal(true);
			setVisible(true);
		}
	}

	@SuppressWarnings("serial")
	private class BrowserAction extends AbstractAction {
		public BrowserAction() {
			super("浏览", Utility.getIcon("browser.png"));
		}

		/**
		 * For each selected page, extracts its folder from the packaged offline zip when no local
		 * copy exists, then passes index.html to "cmd /c". That makes the Windows shell open it
		 * with the associated program.
		 */
		public void actionPerformed(ActionEvent evt) {
			TreePath[] paths = tree.getSelectionPaths();
			if (paths == null) {
				return;
			}
			
			try {
				for (TreePath path : paths) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
					if (node.getUserObject() instanceof JSONObject) {
						JSONObject json = (JSONObject) node.getUserObject();
						File file = new File(dir, "offline/" + json.getString("id") + "/index.html");
						if (!file.exists() && new File(dir, iPad ? "offline.zip" : "offline.zip.iPhone").exists()) {
							unzip(iPad ? "offline.zip" : "offline.zip.iPhone", "", "offline/" + json.getString("id") + "/");
						}
						
						// 打开默认网页浏览器
						Runtime.getRuntime().exec("cmd /c \"" + file.getCanonicalPath() + "\"");
					}
				}
			} catch (IOException e) {
				getApp().showException(e);
			}
		}
	}

	@SuppressWarnings("serial")
	private class DownAction extends AbstractAction {
		public DownAction() {
			super("下移", Utility.getIcon("down.png"));
			setEnabled(false);
		}

		/**
		 * Moves a block of siblings one place down. The TreeMap keys are negated child indices, so
		 * iteration starts at the highest index. Nothing happens if the highest selected node is
		 * already last.
		 */
		public void actionPerformed(ActionEvent evt) {
			try {
				TreePath[] paths = tree.getSelectionPaths();
				if (paths == null || paths.length == 0) {
					return;
				}

				TreePath rootPath = new TreePath(configModel.getRoot());
				Enumeration expandedDescendants = tree.getExpandedDescendants(rootPath);
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) paths[0].getLastPathComponent()).getParent();
				Map<Integer, DefaultMutableTreeNode> nodes = new TreeMap<Integer, DefaultMutableTreeNode>();
				for (int i = 0; i < paths.length; i++) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
					if (node.getParent() != parent) {
						JOptionPane.showMessageDialog(getApp(), "必须选定同一个父节点下的页面");
						return;
					}
					nodes.put(-parent.getIndex(node), node);
				}

				int index = parent.getChildCount() - 1;
				if (nodes.keySet().iterator().next() == -index) {
					return;
				}
				
				for (Map.Entry<Integer, DefaultMutableTreeNode> entry : nodes.entrySet()) {
					// Each node goes to the smaller of its old index plus one and the previous
					// target, and insert detaches it first. With five children where 1 and 2 are
					// selected, node 2 goes to 3, giving 0,1,3,2,4; node 1 then goes to 2, giving
					// 0,3,1,2,4.
					index = Math.min(index, -entry.getKey() + 1);
					parent.insert(entry.getValue(), index);
				}
				// reload collapses the tree, so the expanded paths captured beforehand are
				// reopened and the selection restored.
				configModel.reload();
				while (expandedDescendants.hasMoreElements()) {
					tree.expandPath((TreePath) expandedDescendants.nextElement());
				}
				tree.setSelectionPaths(paths);
			} catch (Exception e) {
				getApp().showException(e);
			}
		}
	}

	@SuppressWarnings("serial")
	private class UpAction extends AbstractAction {
		public UpAction() {
			super("上移", Utility.getIcon("up.png"));
			setEnabled(false);
		}

		/**
		 * Mirror of DownAction. Keys are plain indices, iterated ascending, and nothing happens if
		 * index 0 is selected.
		 */
		public void actionPerformed(ActionEvent evt) {
			try {
				TreePath[] paths = tree.getSelectionPaths();
				if (paths == null || paths.length == 0) {
					return;
				}

				TreePath rootPath = new TreePath(configModel.getRoot());
				Enumeration expandedDescendants = tree.getExpandedDescendants(rootPath);
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) paths[0].getLastPathComponent()).getParent();
				Map<Integer, DefaultMutableTreeNode> nodes = new TreeMap<Integer, DefaultMutableTreeNode>();
				for (int i = 0; i < paths.length; i++) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
					if (node.getParent() != parent) {
						JOptionPane.showMessageDialog(getApp(), "必须选定同一个父节点下的页面");
						return;
					}
					nodes.put(parent.getIndex(node), node);
				}

				int index = 0;
				if (nodes.keySet().iterator().next() == 0) {
					return;
				}
				
				for (Map.Entry<Integer, DefaultMutableTreeNode> entry : nodes.entrySet()) {
					// With five children where 2 and 3 are selected, node 2 goes to max(0,1)=1,
					// giving 0,2,1,3,4; node 3 then goes to max(1,2)=2, giving 0,2,3,1,4.
					index = Math.max(index, entry.getKey() - 1);
					parent.insert(entry.getValue(), index);
				}
				configModel.reload();
				while (expandedDescendants.hasMoreElements()) {
					tree.expandPath((TreePath) expandedDescendants.nextElement());
				}
				tree.setSelectionPaths(paths);
			} catch (Exception e) {
				getApp().showException(e);
			}
		}
	}

	@SuppressWarnings("serial")
	private class AddAction extends AbstractAction {
		public AddAction() {
			super("添加", Utility.getIcon("add.png"));
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent evt) {
			try {
				TreePath[] paths = tree.getSelectionPaths();
				// Exactly one target node is needed. getSelectionPaths returns null rather than an
				// empty array when nothing is selected.
				if (paths == null || paths.length > 1) {
					JOptionPane.showMessageDialog(IPAOfflinePagesPanel.this, "必须选定一个节点后再添加");
					return;
				}
				JSONObject[] adds = new AddPagesDialog().adds;
				if (adds != null) {
					final JDialog dialog = initModalDialog();
					Thread thread = new Thread() {
						public void run() {
							try {
								TreePath rootPath = new TreePath(configModel.getRoot());
								Enumeration expandedDescendants = tree.getExpandedDescendants(rootPath);
								DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[0].getLastPathComponent();
								// Ids already packaged, including related pages and pages marked
								// REMOVE, are collected first. A chosen page with such an id is
								// skipped together with its children.
								Set<String> exists = new HashSet<String>();
								getOfflinePages(exists, false);
								addChildren(node, adds, exists);
								configModel.reload();
								while (expandedDescendants.hasMoreElements()) {
									tree.expandPath((TreePath) expandedDescendants.nextElement());
								}
							} catch (Exception e) {
								getApp().showException(e);
							} finally {
								SwingUtilities.invokeLater(() -> {
									dialog.setVisible(false);
									dialog.dispose();
								});
							}
						}
						
						// Children are attached before the parent downloads, so child.isLeaf()
						// reflects the final shape and only true leaves fetch a bundle. A page is
						// marked ADD only when its download succeeds.
						private void addChildren(DefaultMutableTreeNode node, Object[] adds, Set<String> exists) {
							for (Object obj : adds) {
								JSONObject json = (JSONObject) obj;
								if (exists.contains(json.getString("id"))) {
									continue;
								}
								DefaultMutableTreeNode child = new DefaultMutableTreeNode(json);
								node.add(child);
								JSONArray children = json.optJSONArray("children");
								if (children != null) {
									addChildren(child, children.toArray(), exists);
								}
								if (downloadOffline(json.getString("id"), json.getString("alias"), child.isLeaf())) {
									json.put(TREE_STATE, TreeState.ADD);
								}
							}
						}
					};
					thread.start();
					dialog.setVisible(true);
				}
			} catch (Exception e) {
				getApp().showException(e);
			}
		}
	}

	@SuppressWarnings("serial")
	private class RemoveAction extends AbstractAction {
		public RemoveAction() {
			super("删除", Utility.getIcon("remove.png"));
			setEnabled(false);
		}

		/**
		 * Applies deleteOfflineNode to each selected page. The model is reloaded only when a node
		 * left the tree; otherwise a repaint is enough to show the new colours.
		 */
		public void actionPerformed(ActionEvent evt) {
			try {
				TreePath[] paths = tree.getSelectionPaths();
				if (paths == null) {
					return;
				}

				TreePath rootPath = new TreePath(configModel.getRoot());
				Enumeration expandedDescendants = tree.getExpandedDescendants(rootPath);
				boolean reload = false;
				for (TreePath path : paths) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
					if (node.getUserObject() instanceof JSONObject) {
						reload |= deleteOfflineNode(node);
					}
				}
				if (reload) {
					configModel.reload();
					while (expandedDescendants.hasMoreElements()) {
						tree.expandPath((TreePath) expandedDescendants.nextElement());
					}
				} else {
					tree.repaint();
				}
			} catch (Exception e) {
				getApp().showException(e);
			}
		}

		/**
		 * Works children first, and deletes local files for every node it visits. ADD nodes are
		 * taken out of the tree. UPDATE drops back to the packaged version, and REMOVE is undone.
		 * Any other node is marked REMOVE, which excludes it and its subtree from the rebuilt
		 * config and zips.
		 */
		private boolean deleteOfflineNode(DefaultMutableTreeNode node) {
			boolean reload = false;
			Enumeration children = node.children();
			while (children.hasMoreElements()) {
				reload |= deleteOfflineNode((DefaultMutableTreeNode) children.nextElement());
			}

			JSONObject json = (JSONObject) node.getUserObject();
			TreeState treeState = json.has(TREE_STATE) ? TreeState.valueOf(json.getString(TREE_STATE)) : null;
			deleteOffline(json.getString("id"));
			if (treeState == TreeState.ADD) {
				node.removeFromParent();
				reload = true;
			} else if (treeState == TreeState.UPDATE) {
				json.remove(TREE_STATE);
			} else if (treeState == TreeState.REMOVE) {
				json.remove(TREE_STATE);
			} else {
				json.put(TREE_STATE, TreeState.REMOVE);
			}
			return reload;
		}
	}

	@SuppressWarnings("serial")
	private class RefreshAction extends AbstractAction {
		public RefreshAction() {
			super("更新", Utility.getIcon("refresh.png"));
			setEnabled(false);
		}

		/**
		 * On a worker thread, each selected page's local copy is deleted and downloaded again;
		 * success marks it UPDATE. After a failed download no local copy remains, so the rebuilt
		 * zip falls back to the archive's own copy.
		 */
		public void actionPerformed(ActionEvent evt) {
			try {
				final TreePath[] paths = tree.getSelectionPaths();
				if (paths == null) {
					return;
				}
				
				final JDialog dialog = initModalDialog();

				Thread t = new Thread() {
					public void run() {
						try {
							for (TreePath path : paths) {
								DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
								JSONObject json = (JSONObject) node.getUserObject();
								deleteOffline(json.getString("id"));
								if (downloadOffline(json.getString("id"), json.getString("alias"), node.isLeaf())) {
									json.put(TREE_STATE, TreeState.UPDATE);
								}
							}
							tree.repaint();
						} catch (Exception e) {
							getApp().showException(e);
						} finally {
							SwingUtilities.invokeLater(() -> {
								dialog.setVisible(false);
								dialog.dispose();
							});
						}
					}
				};
				t.start();
				dialog.setVisible(true);
			} catch (Exception e) {
				getApp().showException(e);
			}
		}
	}

	/**
	 * The three signing callbacks do nothing here.
	 */
	public void startSign(IPASignature sign) {
	}

	public void beforeSign(IPASignature sign) {
	}

	public void afterSign(IPASignature sign) {
	}

	/**
	 * Takes over the same entries that startEntry accepts, but only while the update checkbox is
	 * checked. Incoming bytes go to a throwaway buffer, because getResult builds the new content
	 * from the tree.
	 */
	public boolean replace(String entryName) {
		if (!updateCheckBox.isSelected()) {
			return false;
		}

		boolean succeed = false;
		if (iPad) {
			succeed = entryName.equals("offline.zip") || entryName.equals("QuararixConfig.json")
					|| entryName.equals("screenshot.zip");
		} else {
			succeed = entryName.equals("offline.zip.iPhone") || entryName.equals("QuararixConfig.json.iPhone");
		}
		if (succeed) {
			out = new ByteArrayOutputStream();
		}
		return succeed;
	}

	/**
	 * Produces the replacement bytes for a claimed entry and null for any other name. The
	 * "offline.zip" test also matches "offline.zip.iPhone".
	 */
	public byte[] getResult(String entryName) {
		if (entryName.startsWith("QuararixConfig.json")) {
			Enumeration children = ((DefaultMutableTreeNode) configModel.getRoot()).children();
			JSONObject json = new JSONObject();
			JSONArray tabs = new JSONArray();
			while (children.hasMoreElements()) {
				// Top-level tabs marked REMOVE yield null and are dropped.
				JSONObject tab = generateJSON((DefaultMutableTreeNode) children.nextElement());
				if (tab != null) {
					tabs.put(tab);
				}
			}
			json.put("tabs", tabs);
			try {
				return json.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(e);
			}
		} else if (entryName.startsWith("offline.zip")) {
			try {
				ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(dir, iPad ? "offline.zip" : "offline.zip.iPhone")));
				return generateZip(zis, "offline/", true);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		} else if (entryName.equals("screenshot.zip")) {
			try {
				ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(dir, "screenshot.zip")));
				return generateZip(zis, "screenshot/", false);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return null;
	}

	/**
	 * Rebuilds a zip that holds only pages still in the tree and their related pages. Entries of
	 * the original zip under prefix are copied unless a local copy at dir/prefix+id exists; local
	 * copies are then added. checkHtml selects per-page directories for offline bundles and plain
	 * per-page files for screenshots.
	 */
	private byte[] generateZip(ZipInputStream zis, String prefix, boolean checkHtml) throws FileNotFoundException, IOException {
		Set<String> pageIds = new HashSet<String>();
		getOfflinePages(pageIds, true);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		byte[] data = new byte[4096];
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			String name = entry.getName();
			if (!name.startsWith(prefix)) {
				continue;
			}
			// The page id is the text after the prefix up to the next slash, or to the end.
			// "offline/abc/index.html" gives "abc", and "screenshot/abc" gives "abc".
			int sepIndex = name.indexOf('/', prefix.length() + 1);
			if (sepIndex < 0) {
				sepIndex = name.length();
			}
			String pageId = name.substring(prefix.length(), sepIndex);
			if (!pageIds.contains(pageId) || new File(dir, prefix + pageId).exists()) {
				continue;
			}
			
			zos.putNextEntry(new ZipEntry(name));

			int count;
			while ((count = zis.read(data)) >= 0) {
				zos.write(data, 0, count);
			}
			zos.closeEntry();
		}
		zis.close();
		
		File[] files = new File(dir, prefix).listFiles();
		if (files != null) {
			// Only directories named by a kept id are added. This leaves out the downloaded
			// <id>.zip files.
			if (checkHtml) {
				for (File file : files) {
					if (file.isDirectory() && pageIds.contains(file.getName())) {
						zip(zos, prefix, file);
					}
				}
			} else {
				for (File file : files) {
					// Only files named by a kept id are added, so the resize cache directory is
					// left out.
					if (file.isFile() && pageIds.contains(file.getName())) {
						zos.putNextEntry(new ZipEntry(prefix + file.getName()));
						FileInputStream fis = new FileInputStream(file);
						int count;
						while ((count = fis.read(data)) >= 0) {
							zos.write(data, 0, count);
						}
						fis.close();
						zos.closeEntry();
					}
				}
			}
		}
		
		zos.close();
		return baos.toByteArray();
	}

	/**
	 * Adds a directory entry and then, recursively, every file beneath file, with names relative
	 * to the zip root, such as offline/<id>/....
	 */
	private void zip(ZipOutputStream zos, String prefix, File file) throws IOException {
		prefix += file.getName() + "/";
		zos.putNextEntry(new ZipEntry(prefix));
		zos.closeEntry();
		File[] files = file.listFiles();
		if (files != null) {
			byte[] data = new byte[4096];
			for (File f : files) {
				if (f.isDirectory()) {
					zip(zos, prefix, f);
				} else {
					zos.putNextEntry(new ZipEntry(prefix + f.getName()));
					FileInputStream fis = new FileInputStream(f);
					int count;
					while ((count = fis.read(data)) >= 0) {
						zos.write(data, 0, count);
					}
					fis.close();
					zos.closeEntry();
				}
			}
		}
	}

	/**
	 * Collects the id of every node in the config tree, plus every id listed in that page's
	 * pagerelation.json. With treeStateCheck, a node marked REMOVE and its whole subtree are
	 * skipped.
	 */
	private void getOfflinePages(Set<String> pageIds, boolean treeStateCheck) {
		Enumeration children = ((DefaultMutableTreeNode) configModel.getRoot()).children();
		while (children.hasMoreElements()) {
			getOfflinePages(pageIds, (DefaultMutableTreeNode) children.nextElement(), treeStateCheck);
		}
	}

	private void getOfflinePages(Set<String> pageIds, DefaultMutableTreeNode node, boolean treeStateCheck) {
		JSONObject json = (JSONObject) node.getUserObject();
		if (treeStateCheck && TreeState.REMOVE.name().equals(json.opt(TREE_STATE))) {
			return;
		}

		pageIds.add(json.getString("id"));
		File file = new File(dir, "offline/" + json.getString("id") + "/pagerelation.json");
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				byte[] bytes = new byte[(int) file.length()];
				fis.read(bytes);
				fis.close();
				JSONArray pages = JSONArray.fromString(new String(bytes, "UTF-8"));
				for (int i = 0; i < pages.length(); i++) {
					pageIds.add(pages.getString(i));
				}
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}

		Enumeration children = node.children();
		while (children.hasMoreElements()) {
			getOfflinePages(pageIds, (DefaultMutableTreeNode) children.nextElement(), treeStateCheck);
		}
	}

	/**
	 * Returns null for a page marked REMOVE. Otherwise it copies only id, name, customImage and
	 * alias, and rebuilds children recursively. hasChild comes from the tree, so a node whose
	 * children are all marked REMOVE still reports true with an empty children array.
	 */
	private JSONObject generateJSON(DefaultMutableTreeNode node) {
		JSONObject json = (JSONObject) node.getUserObject();
		if (TreeState.REMOVE.name().equals(json.opt(TREE_STATE))) {
			return null;
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", json.getString("id"));
		jsonObject.put("name", json.getString("name"));
		jsonObject.put("customImage", json.getString("customImage"));
		jsonObject.put("alias", json.getString("alias"));
		jsonObject.put("hasChild", !node.isLeaf());
		JSONArray jsonArray = new JSONArray();
		Enumeration children = node.children();
		while (children.hasMoreElements()) {
			JSONObject childJson = generateJSON((DefaultMutableTreeNode) children.nextElement());
			if (childJson != null) {
				jsonArray.put(childJson);
			}
		}
		jsonObject.put("children", jsonArray);
		return jsonObject;
	}


}
