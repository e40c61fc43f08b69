/*
 * Builds and runs the desktop window of a packaging tool for iOS app archives: a row of action
 * buttons and a server field above a tabbed pane holding app settings, image slots grouped by kind
 * and two offline-resource panels. Opening an archive registers the info listener, every image
 * slot's parse listener and both offline panels on a parser, parses the file on a worker thread
 * behind a modal wait dialog, then enables the actions and shows the signature check result. The
 * frame owns the shared IPA object and the replacers, which other actions reach through its
 * getters. A reflective dumper prints object trees as indented text.
 */
package quararix.ipad.packager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quararix.ipad.packager.mach.CodeDirectorySignatureBlob;

/**
 * Main window; the content pane uses a SpringLayout installed by initFrame, and the other init
 * methods cast to it.
 */
public class PackagerApp extends JFrame {
	/**
	 * Caps the height of the preview row in an image tab; the launch tab's tallest entry is 1536,
	 * so its previews are scaled to 500.
	 */
	private static final int MAX_IMAGE_HEIGHT = 500;
	/**
	 * Tab titles are matched by index to the rows of ipaImages; initIPAImage is called with
	 * ipaImages[i] for each i below tabs.length, so both arrays must keep the same length and
	 * order.
	 */
	final String[] tabs = new String[] { "桌面图标", "启动图片", "加载中图片", "主界面", "登录界面" };
	/**
	 * Each entry holds a caption, the archive entry name and the expected width and height; HTML
	 * captions render as several lines in a JLabel. The first entry of the last row is
	 * special-cased in initIPAPane as the login logo.
	 */
	final IPAImage[][] ipaImages = {
			new IPAImage[] {
					new IPAImage("<HTML>57×57<br>iPhone Non-Retina<br>(iOS 6.1 and Prior)", "logo_57.png", 57, 57),
					new IPAImage("<HTML>114×114<br>iPhone Retina<br>(iOS 6.1 and Prior)", "logo_114.png", 114, 114),
					new IPAImage("<html>120×120<br>iPhone Retina", "logo_120.png", 120, 120),
					new IPAImage("<html>72×72<br>iPad Non-Retina<br>(iOS 6.1 and Prior)", "logo_72.png", 72, 72),
					new IPAImage("<html>144×144<br>iPad Retina<br>(iOS 6.1 and Prior)", "logo_144.png", 144, 144),
					new IPAImage("<html>76×76<br>iPad Non-retina", "logo_76.png", 76, 76),
					new IPAImage("<html>152×152<br>iPad Retina", "logo_152.png", 152, 152),
					new IPAImage("<html>29×29<br>iPad Retina", "logo_29.png", 29, 29),
					new IPAImage("<html>58×58<br>iPad Retina", "logo_58.png", 58, 58) },
			new IPAImage[] { new IPAImage("iPhone Launch", "Default.png", 320, 480),
					new IPAImage("iPhone Retina Launch", "Default@2x.png", 640, 960),
					new IPAImage("iPhone 5 Launch", "Default-568h@2x.png", 640, 1136),
					new IPAImage("iPad Launch", "Default-Landscape~ipad.png", 1024, 768),
					new IPAImage("iPad Retina Launch", "Default-Landscape@2x~ipad.png", 2048, 1536) },
			new IPAImage[] { new IPAImage("iPhone Loading", "Loading~iphone.png", 320, 480),
					new IPAImage("iPad Loading", "Loading~ipad.png", 1024, 768) },
			new IPAImage[] { new IPAImage("iPad MainView", "MainView_Background.png", 1024, 768) },
			new IPAImage[] { new IPAImage("Login logo", "logo.png", 260, 95) } };

	public static void main(String[] args) throws Exception {
		System.setProperty("awt.useSystemAAFontSettings", "on"); // 开启抗锯齿
		System.setProperty("swing.aatext", "true"); // 字体抗锯齿并字体优化
		// Forces "\n" as the line separator, so println output from print and showException uses
		// LF on every platform.
		System.setProperty("line.separator", "\n");
		// Any failure to load the look and feel, for example on a platform where that class is
		// absent, leaves the default look and feel in place.
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Throwable t) {
			// pass
		}
		// Font keys are gathered first and replaced in a second loop, so the defaults table is not
		// changed while its keys are being enumerated.
		UIDefaults defaults = UIManager.getDefaults();
		Enumeration keys = defaults.keys();
		Set<Object> fontKeys = new HashSet<Object>();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = defaults.get(key);
			if (value instanceof Font) {
				fontKeys.add(key);
			}
		}
		// One plain 14-point font is put under every key whose default value was a Font, giving
		// all Swing components the same typeface.
		Font font = new Font("微软雅黑", Font.PLAIN, 14);
		for (Object key : fontKeys) {
			defaults.put(key, font);
		}
		new PackagerApp().go();
	}

	/**
	 * Starts a dump with an empty indent and a fresh set of visited objects.
	 */
	protected static void print(PrintStream out, Object o) throws Exception {
		print(out, o, new StringBuilder(), new HashSet<Object>());
	}

	/**
	 * Walks the class and all its superclasses and prints each instance field as "name:value",
	 * indented by one tab per nesting level; the indent is a single shared StringBuilder that
	 * every branch grows and shrinks back around its recursion.
	 */
	private static void print(PrintStream out, Object o, StringBuilder blank, Set<Object> passedObjs) throws Exception {
		for (Class cl = o.getClass(); cl != null; cl = cl.getSuperclass()) {
			for (Field field : cl.getDeclaredFields()) {
				if ((field.getModifiers() & Modifier.STATIC) != 0 || (field.getModifiers() & Modifier.TRANSIENT) != 0)
					continue;
				// Static and transient fields, the data field of a code directory blob and any
				// field named originalData are left out of the dump.
				if (o instanceof CodeDirectorySignatureBlob) {
					if (field.getName().equals("data"))
						continue;
				}
				if (field.getName().equals("originalData"))
					continue;
				// Makes private fields readable so field.get works on them.
				field.setAccessible(true);
				Object obj = field.get(o);
				out.print(blank + field.getName() + ':');
				if (obj == null) {
					out.println("null");
				} else if (obj.getClass() == byte[].class) {
					// Byte arrays print their length and then unpadded hex values, so 0x0A appears
					// as "a"; a line break follows every tenth value unless it is the last, so 25
					// bytes print as lines of 10, 10 and 5.
					byte[] bytes = (byte[]) obj;
					out.println(bytes.length + ":[" + blank + "\t");
					for (int i = 0; i < bytes.length; i++) {
						out.print(Integer.toHexString(bytes[i] & 0xFF));
						if (i != bytes.length - 1) {
							out.print(' ');
							if (i % 10 == 9) {
								out.println(blank + "\t");
							}
						}
					}
					out.println();
					out.println(blank + "]");
				} else if (obj.getClass().getName().startsWith("quararix.") && passedObjs.add(obj)) {
					out.println();
					blank.append('\t');
					print(out, obj, blank, passedObjs);
					// Removes the tab added above so the next field prints at this object's level.
					blank.setLength(blank.length() - 1);
				} else if (obj instanceof List) {
					List list = (List) obj;
					out.println(list.size());
					blank.append('\t');
					for (int i = 0; i < list.size(); i++) {
						Object object = list.get(i);
						out.println(blank + ":" + i);
						blank.append('\t');
						print(out, object, blank, passedObjs);
						blank.setLength(blank.length() - 1);
					}
					blank.setLength(blank.length() - 1);
				} else if (obj.getClass().isArray()) {
					Object[] os = (Object[]) obj;
					out.println(os.length);
					for (int i = 0; i < os.length; i++) {
						Object object = os[i];
						out.println(blank + ":" + i);
						blank.append('\t');
						print(out, object, blank, passedObjs);
						blank.setLength(blank.length() - 1);
					}
				} else if (obj instanceof Integer && field.getName().equals("magic")) {
					out.println(Integer.toHexString((Integer) obj));
				} else {
					out.println(obj);
				}
			}
		}
	}

	/**
	 * Returns the file last handed to openIPABackground, or null before any archive is opened.
	 */
	public File getIPAFile() {
		return ipaFile;
	}

	public IPA getIPA() {
		return ipa;
	}

	/**
	 * Shared with the parser, the info listener and the info replacer, which all receive this same
	 * instance.
	 */
	private IPA ipa = new IPA();// IPA文件对象

	private IPAInfoReplacer ipaInfoReplacer;

	/**
	 * Collects the save and change actions of every image slot so openIPABackground can enable
	 * them after a successful parse.
	 */
	private List<AbstractJFrameAction> btnActions = new ArrayList<AbstractJFrameAction>();
	private JButton signBtn;
	private JButton batchBtn;
	private JLabel checkImage;
	private JTextField serverAddr;
	private JButton loginBtn;

	private File ipaFile;
	private IPAInfoParseListener ipaInfoParseListener;
	private IPAOfflinePagesPanel iPadOfflinePagePanel;
	private IPAOfflinePagesPanel iPhoneOfflinePagePanel;

	/**
	 * The order matters: initFrame installs the SpringLayout the next two methods cast to, and
	 * initButtons must run before initIPAPane because the tabbed pane is anchored below signBtn.
	 */
	private void go() {
		initFrame();
		initButtons();
		initIPAPane();
		setVisible(true);
	}

	private void initButtons() {
		JButton btnOpen = new JButton(new OpenAction());
		Container contentPane = this.getContentPane();
		contentPane.add(btnOpen);
		SpringLayout layout = (SpringLayout) contentPane.getLayout();
		layout.putConstraint(SpringLayout.WEST, btnOpen, 30, SpringLayout.WEST, contentPane);
		layout.putConstraint(SpringLayout.NORTH, btnOpen, 10, SpringLayout.NORTH, contentPane);

		batchBtn = new JButton(new BatchAction());
		contentPane.add(batchBtn);
		layout.putConstraint(SpringLayout.WEST, batchBtn, 30, SpringLayout.EAST, btnOpen);
		layout.putConstraint(SpringLayout.NORTH, batchBtn, 10, SpringLayout.NORTH, contentPane);

		signBtn = new JButton(new SignAction());
		contentPane.add(signBtn);
		layout.putConstraint(SpringLayout.WEST, signBtn, 30, SpringLayout.EAST, batchBtn);
		layout.putConstraint(SpringLayout.NORTH, signBtn, 10, SpringLayout.NORTH, contentPane);

		JLabel label = new JLabel("签名检验：");
		contentPane.add(label);
		// The label's west edge sits 50 px and its east edge 130 px right of signBtn, giving it a
		// fixed 80 px width.
		layout.putConstraint(SpringLayout.EAST, label, 130, SpringLayout.EAST, signBtn);
		layout.putConstraint(SpringLayout.WEST, label, 50, SpringLayout.EAST, signBtn);
		layout.putConstraint(SpringLayout.SOUTH, label, 0, SpringLayout.SOUTH, signBtn);
		layout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.NORTH, signBtn);
		// Starts without an icon; openIPABackground later sets the Ok or Wrong icon after a parse.
		checkImage = new JLabel((Icon) null);
		contentPane.add(checkImage);
		layout.putConstraint(SpringLayout.EAST, checkImage, 40, SpringLayout.EAST, label);
		layout.putConstraint(SpringLayout.WEST, checkImage, 5, SpringLayout.EAST, label);
		layout.putConstraint(SpringLayout.SOUTH, checkImage, 0, SpringLayout.SOUTH, signBtn);
		layout.putConstraint(SpringLayout.NORTH, checkImage, 0, SpringLayout.NORTH, signBtn);

		JLabel serverLbl = new JLabel("服务器：");
		contentPane.add(serverLbl);
		layout.putConstraint(SpringLayout.EAST, serverLbl, 130, SpringLayout.EAST, checkImage);
		layout.putConstraint(SpringLayout.WEST, serverLbl, 50, SpringLayout.EAST, checkImage);
		layout.putConstraint(SpringLayout.SOUTH, serverLbl, 0, SpringLayout.SOUTH, checkImage);
		layout.putConstraint(SpringLayout.NORTH, serverLbl, 0, SpringLayout.NORTH, checkImage);
		serverAddr = new JTextField("http://192.168.1.10:48080/quararix");
		contentPane.add(serverAddr);
		// The server field stretches to 100 px short of the right edge, leaving that strip for
		// loginBtn, whose west edge is 95 px from the edge.
		layout.putConstraint(SpringLayout.EAST, serverAddr, -100, SpringLayout.EAST, contentPane);
		layout.putConstraint(SpringLayout.WEST, serverAddr, 5, SpringLayout.EAST, serverLbl);
		layout.putConstraint(SpringLayout.SOUTH, serverAddr, 0, SpringLayout.SOUTH, serverLbl);
		layout.putConstraint(SpringLayout.NORTH, serverAddr, 0, SpringLayout.NORTH, serverLbl);
		// LoginAction receives the text field itself rather than its current text.
		loginBtn = new JButton(new LoginAction(serverAddr));
		contentPane.add(loginBtn);
		layout.putConstraint(SpringLayout.WEST, loginBtn, -95, SpringLayout.EAST, contentPane);
		// Fixes loginBtn between y 10 and y 43, so it is 33 px tall.
		layout.putConstraint(SpringLayout.SOUTH, loginBtn, 43, SpringLayout.NORTH, contentPane);
		layout.putConstraint(SpringLayout.NORTH, loginBtn, 10, SpringLayout.NORTH, contentPane);
	}

	/**
	 * Tabs are added as the info tab, then one image tab per entry of tabs, then the iPad and
	 * iPhone offline tabs.
	 */
	private void initIPAPane() {
		Container contentPane = this.getContentPane();
		SpringLayout layout = (SpringLayout) contentPane.getLayout();
		JTabbedPane tabbedPane = new JTabbedPane();
		contentPane.add(tabbedPane);
		layout.putConstraint(SpringLayout.EAST, tabbedPane, -10, SpringLayout.EAST, contentPane);
		layout.putConstraint(SpringLayout.WEST, tabbedPane, 10, SpringLayout.WEST, contentPane);
		layout.putConstraint(SpringLayout.SOUTH, tabbedPane, -10, SpringLayout.SOUTH, contentPane);
		layout.putConstraint(SpringLayout.NORTH, tabbedPane, 10, SpringLayout.SOUTH, signBtn);

		tabbedPane.addTab("应用信息", initInfoTab());

		for (int i = 0; i < tabs.length; i++) {
			tabbedPane.addTab(tabs[i], initIPAImage(ipaImages[i]));
		}
		// Must run after the tab loop, because getImage returns the label that createImagePanel
		// stored with setImage; the login logo slot then gets its own parse listener and replacer
		// bound to that label.
		IPAImage lastIPAImage = ipaImages[ipaImages.length - 1][0];
		JLabel iPadLoginLogo = lastIPAImage.getImage();
		lastIPAImage.setParseListener(new LoginLogoParseListener(iPadLoginLogo));
		lastIPAImage.setReplacer(new LoginLogoEntryReplacer(iPadLoginLogo));
		tabbedPane.addTab("iPad离线资源", initOfflineTab(true));
		tabbedPane.addTab("iPhone离线资源", initOfflineTab(false));
	}

	/**
	 * Keeps the created panel in a field so openIPABackground can register it with the parser and
	 * the getters can return it.
	 */
	private Component initOfflineTab(boolean isPad) {
		if (isPad)
			return iPadOfflinePagePanel = new IPAOfflinePagesPanel(isPad);
		else
			return iPhoneOfflinePagePanel = new IPAOfflinePagesPanel(isPad);
	}

	/**
	 * Stacks label and component rows with layoutInfoRow, most of them read-only or disabled, then
	 * hands the same components to the parse listener and the replacer so parsing fills them and
	 * repackaging reads them.
	 */
	private JScrollPane initInfoTab() {

		final JPanel contentPane = new JPanel();
		SpringLayout layout = new SpringLayout();
		contentPane.setLayout(layout);
		// Each row advances top by 40, so after the 24 rows top is 20 + 24 × 40 = 980, where the
		// change button is placed.
		int top = 20;
		JLabel identifierLabel = new JLabel("应用标识：");
		identifierTextField = new JTextField();
		identifierTextField.setEditable(false);
		identifierTextField.setBackground(Color.LIGHT_GRAY);
		top = layoutInfoRow(contentPane, identifierLabel, identifierTextField, top);
		JLabel displayNameLabel = new JLabel("应用显示名称：");
		displayTextField = new JTextField();
		displayTextField.setToolTipText("应该少于等于6个汉字");
		displayTextField.setEditable(false);
		top = layoutInfoRow(contentPane, displayNameLabel, displayTextField, top);
		JLabel supportEMailLabel = new JLabel("支持邮箱：");
		supportEMailText = new JTextField();
		supportEMailText.setEditable(false);
		top = layoutInfoRow(contentPane, supportEMailLabel, supportEMailText, top);
		JLabel aboutNameLabel = new JLabel("关于名称：");
		aboutText = new JTextField();
		aboutText.setEditable(false);
		top = layoutInfoRow(contentPane, aboutNameLabel, aboutText, top);
		JLabel versionLabel = new JLabel("版本信息：");
		versionText = new JTextField();
		versionText.setEditable(false);
		top = layoutInfoRow(contentPane, versionLabel, versionText, top);
		JLabel datetimeLabel = new JLabel("版本日期：");
		datetimeText = new JTextField();
		datetimeText.setEditable(false);
		top = layoutInfoRow(contentPane, datetimeLabel, datetimeText, top);
		final JLabel fontsLabel = new JLabel("包含字体：");
		includeFonts = new JCheckBox("是");
		includeFonts.setEnabled(false);
		top = layoutInfoRow(contentPane, fontsLabel, includeFonts, top);
		final JLabel offlineLabel = new JLabel("包含示例：");
		includeOffline = new JCheckBox("是");
		includeOffline.setEnabled(false);
		top = layoutInfoRow(contentPane, offlineLabel, includeOffline, top);

		JLabel serverLabel1 = new JLabel("服务器地址1：");
		serverText1 = new JTextField();
		serverText1.setEditable(false);
		top = layoutInfoRow(contentPane, serverLabel1, serverText1, top);
		JLabel usernameLabel1 = new JLabel("用户名1：");
		userName1 = new JTextField();
		userName1.setEditable(false);
		top = layoutInfoRow(contentPane, usernameLabel1, userName1, top);
		JLabel passwordLabel1 = new JLabel("密码1：");
		password1 = new JPasswordField();
		password1.setEditable(false);
		top = layoutInfoRow(contentPane, passwordLabel1, password1, top);
		JLabel serverLabel2 = new JLabel("服务器地址2：");
		serverText2 = new JTextField();
		serverText2.setEditable(false);
		top = layoutInfoRow(contentPane, serverLabel2, serverText2, top);
		JLabel usernameLabel2 = new JLabel("用户名2：");
		userName2 = new JTextField();
		userName2.setEditable(false);
		top = layoutInfoRow(contentPane, usernameLabel2, userName2, top);
		JLabel passwordLabel2 = new JLabel("密码2：");
		password2 = new JPasswordField();
		password2.setEditable(false);
		top = layoutInfoRow(contentPane, passwordLabel2, password2, top);
		JLabel serverLabel3 = new JLabel("服务器地址3：");
		serverText3 = new JTextField();
		serverText3.setEditable(false);
		top = layoutInfoRow(contentPane, serverLabel3, serverText3, top);
		JLabel usernameLabel3 = new JLabel("用户名3：");
		userName3 = new JTextField();
		userName3.setEditable(false);
		top = layoutInfoRow(contentPane, usernameLabel3, userName3, top);
		JLabel passwordLabel3 = new JLabel("密码3：");
		password3 = new JPasswordField();
		password3.setEditable(false);
		top = layoutInfoRow(contentPane, passwordLabel3, password3, top);
		JLabel allowSavePasswordLabel = new JLabel("允许保存密码：");
		allowSavePassword = new JCheckBox();
		// Toggling the checkbox enables or disables only password1; the second and third password
		// fields are not affected.
		allowSavePassword.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				password1.setEnabled(allowSavePassword.isSelected());
			}
		});
		allowSavePassword.setEnabled(false);
		top = layoutInfoRow(contentPane, allowSavePasswordLabel, allowSavePassword, top);
		JLabel includeGlossLabel = new JLabel("图标发光效果(iOS7不支持)：");
		includeGloss = new JCheckBox("是");
		includeGloss.setEnabled(false);
		top = layoutInfoRow(contentPane, includeGlossLabel, includeGloss, top);
		JLabel globalUpdateLabel = new JLabel("是否从app.vendor.example获取更新：");
		globalUpdate = new JCheckBox("是");
		globalUpdate.setEnabled(false);
		top = layoutInfoRow(contentPane, globalUpdateLabel, globalUpdate, top);
		JLabel displayTypeLabel = new JLabel("九宫格风格：");
		displayType = new JCheckBox("是");
		displayType.setEnabled(false);
		top = layoutInfoRow(contentPane, displayTypeLabel, displayType, top);
		JLabel showHomePageLabel = new JLabel("显示首页按钮：");
		showHomePage = new JCheckBox("是");
		showHomePage.setEnabled(false);
		top = layoutInfoRow(contentPane, showHomePageLabel, showHomePage, top);
		JLabel showSecViewLabel = new JLabel("面板显示三级菜单：");
		showSecView = new JCheckBox("是");
		showSecView.setEnabled(false);
		top = layoutInfoRow(contentPane, showSecViewLabel, showSecView, top);
		JLabel signerLabel = new JLabel("签名者：");
		signerText = new JTextField();
		signerText.setEditable(false);
		signerText.setEnabled(false);
		top = layoutInfoRow(contentPane, signerLabel, signerText, top);

		// Sits below the last row at the final top value and 165 px from the left edge.
		final JButton btnChange = new JButton(new ChangeIdentifierAction());
		contentPane.add(btnChange);
		layout.putConstraint(SpringLayout.NORTH, btnChange, top, SpringLayout.NORTH, contentPane);
		layout.putConstraint(SpringLayout.WEST, btnChange, 165, SpringLayout.WEST, contentPane);

		// The listener gets the same components as the replacer plus signerText, which only the
		// listener receives.
		ipaInfoParseListener = new IPAInfoParseListener(ipa, identifierTextField, displayTextField, supportEMailText,
				datetimeText, aboutText, versionText, includeFonts, includeOffline, serverText1, userName1, password1,
				serverText2, userName2, password2, serverText3, userName3, password3, allowSavePassword, includeGloss,
				showHomePage, showSecView, signerText, displayType, globalUpdate);
		ipaInfoReplacer = new IPAInfoReplacer(ipa, identifierTextField, displayTextField, supportEMailText,
				datetimeText, aboutText, versionText, includeFonts, includeOffline, serverText1, userName1, password1,
				serverText2, userName2, password2, serverText3, userName3, password3, allowSavePassword, includeGloss,
				showHomePage, showSecView, displayType, globalUpdate);

		// A preferred size is needed for the scroll pane to scroll: height is top plus the button
		// height plus 10, about 980 + button height + 10 here.
		contentPane.setPreferredSize(new Dimension(530 + (int) identifierTextField.getPreferredSize().getWidth() + 10,
				top + (int) btnChange.getPreferredSize().getHeight() + 10));
		return new JScrollPane(contentPane);
	}

	/**
	 * Package-private so other classes in this package can reach these components directly.
	 */
	JTextField displayTextField, supportEMailText, datetimeText, versionText, aboutText;
	JCheckBox includeFonts, includeOffline;
	JTextField serverText1, userName1;
	JPasswordField password1;
	JTextField serverText2, userName2;
	JPasswordField password2;
	JTextField serverText3, userName3;
	JPasswordField password3;
	JCheckBox allowSavePassword, includeGloss, showHomePage, showSecView, displayType, globalUpdate;

	private JTextField identifierTextField;
	private JTextField signerText;

	/**
	 * Row height and the gap between rows; the gap is also used between a label and its field.
	 */
	private static final int LABEL_HEIGHT = 30;
	private static final int LINE_INTERVAL = 10;

	/**
	 * Only the label's east edge is fixed, at x 250, so labels keep their preferred width and end
	 * right-aligned; the field starts 10 px right of the label and ends 350 px right of it, 340 px
	 * wide. The row spans top to top + 30 and the method returns top + 40, so a row at 20 leaves
	 * the next at 60.
	 */
	private int layoutInfoRow(final JPanel contentPane, final JLabel label, final JComponent textField, int top) {
		SpringLayout layout = (SpringLayout) contentPane.getLayout();
		final int LABEL_WIDTH = 250;
		final int TEXT_FIELD_WIDTH = 350;

		layout.putConstraint(SpringLayout.EAST, label, LABEL_WIDTH, SpringLayout.WEST, contentPane);
		layout.putConstraint(SpringLayout.SOUTH, label, top + LABEL_HEIGHT, SpringLayout.NORTH, contentPane);
		layout.putConstraint(SpringLayout.NORTH, label, top, SpringLayout.NORTH, contentPane);
		contentPane.add(label);

		layout.putConstraint(SpringLayout.EAST, textField, TEXT_FIELD_WIDTH, SpringLayout.EAST, label);
		layout.putConstraint(SpringLayout.WEST, textField, LINE_INTERVAL, SpringLayout.EAST, label);
		layout.putConstraint(SpringLayout.SOUTH, textField, top + LABEL_HEIGHT, SpringLayout.NORTH, contentPane);
		layout.putConstraint(SpringLayout.NORTH, textField, top, SpringLayout.NORTH, contentPane);
		contentPane.add(textField);

		return top + LABEL_HEIGHT + LINE_INTERVAL;
	}

	/**
	 * All slots sit in one grid row with 10 px internal padding and share one height, the tallest
	 * slot capped at MAX_IMAGE_HEIGHT; the icon tab uses 152, the launch tab 500.
	 */
	private JScrollPane initIPAImage(IPAImage[] ipaImages) {
		JPanel panel = new JPanel();
		GridBagLayout gbl_panel = new GridBagLayout();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.ipadx = 10;
		panel.setLayout(gbl_panel);
		int maxHeight = 0;
		for (IPAImage ipaImage : ipaImages) {
			maxHeight = Math.max(ipaImage.getHeight(), maxHeight);
		}
		maxHeight = Math.min(maxHeight, MAX_IMAGE_HEIGHT);
		for (IPAImage ipaImage : ipaImages) {
			panel.add(createImagePanel(ipaImage, maxHeight), gbc_panel);
		}
		return new JScrollPane(panel);
	}

	/**
	 * Builds one slot: a caption, a preview label with save and change buttons below it; ratio
	 * only ever shrinks, so a 2048 × 1536 slot with maxHeight 500 gets ratio 500/1536 and a
	 * preview 2048 × ratio, truncated, 666 px wide.
	 */
	private JPanel createImagePanel(IPAImage ipaImage, int maxHeight) {
		JPanel panel = new JPanel();
		GridBagLayout gbl_panel = new GridBagLayout();
		// Fixes the preview row at the shared height and the button row at 30 px, so slots of
		// different sizes line up in the tab.
		gbl_panel.rowHeights = new int[] { maxHeight, 30 };
		panel.setLayout(gbl_panel);
		int oriImageWidth = ipaImage.getWidth();
		int oriImageHeight = ipaImage.getHeight();
		double ratio = oriImageHeight <= maxHeight ? 1 : maxHeight * 1.0 / oriImageHeight;
		// A new 4-byte ABGR image is fully transparent, so an empty slot shows a blank area of the
		// scaled size.
		ImageIcon imageIcon = new ImageIcon(new BufferedImage((int) (oriImageWidth * ratio),
				(int) (oriImageHeight * ratio), BufferedImage.TYPE_4BYTE_ABGR));
		JLabel nameLabel = new JLabel(ipaImage.getCaption() + "：");
		nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
		nameLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		GridBagConstraints gbc_nameLabel = new GridBagConstraints();
		gbc_nameLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_nameLabel.weightx = 1;
		panel.add(nameLabel, gbc_nameLabel);

		// 贴图及按钮
		JLabel imageLabel = new JLabel();
		imageLabel.setIcon(imageIcon);
		imageLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		imageLabel.setVerticalTextPosition(SwingConstants.CENTER);
		// Stores the original size and scale ratio on the label so code holding only the label can
		// read them.
		imageLabel.putClientProperty("WIDTH", oriImageWidth);
		imageLabel.putClientProperty("HEIGHT", oriImageHeight);
		imageLabel.putClientProperty("RATIO", ratio);
		ipaImage.setJLabel(imageLabel);
		GridBagConstraints gbc_imagelabel = new GridBagConstraints();
		gbc_imagelabel.fill = GridBagConstraints.HORIZONTAL;
		// The preview spans two columns so the two buttons in row 1 can sit under it in columns 1
		// and 2.
		gbc_imagelabel.gridwidth = 2;
		gbc_imagelabel.weightx = 1;
		panel.add(imageLabel, gbc_imagelabel);
		SaveImageAction saveImageAction = new SaveImageAction(imageLabel);
		JButton saveButton = new JButton(saveImageAction);
		// Both actions of this slot join btnActions so they are enabled after an archive parses.
		btnActions.add(saveImageAction);
		GridBagConstraints gbc_saveButton = new GridBagConstraints();
		gbc_saveButton.anchor = GridBagConstraints.EAST;
		gbc_saveButton.weightx = 0.5;
		gbc_saveButton.gridx = 1;
		gbc_saveButton.gridy = 1;
		panel.add(saveButton, gbc_saveButton);
		ChangeImageAction changeImageAction = new ChangeImageAction(imageLabel);
		ipaImage.setImage(imageLabel);
		btnActions.add(changeImageAction);
		JButton changeButton = new JButton(changeImageAction);
		// GridBagLayout keeps its own copy of the constraints at add time, so reusing gbc_saveButton
		// here leaves saveButton in column 1.
		gbc_saveButton.anchor = GridBagConstraints.WEST;
		gbc_saveButton.weightx = 0.5;
		gbc_saveButton.gridx = 2;
		gbc_saveButton.gridy = 1;
		panel.add(changeButton, gbc_saveButton);
		return panel;
	}

	/**
	 * Sizes the frame to the usable screen area and maximizes it unless the OS name contains
	 * "mac".
	 */
	private void initFrame() {
		Toolkit toolkit = this.getToolkit();
		this.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		
		if (!System.getProperty("os.name").toLowerCase().contains("mac"))
			this.setExtendedState(JFrame.MAXIMIZED_BOTH);
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setTitle("iOS Packager");
		// Loads the window icon from the logo.png resource beside this class.
		this.setIconImage(toolkit.createImage(this.getClass().getResource("logo.png")));
		SpringLayout layout = new SpringLayout();
		// The layout later cast back by initButtons and initIPAPane.
		this.getContentPane().setLayout(layout);
	}
	
	/**
	 * The worker thread is started before the modal dialog is shown. setVisible(true) blocks this
	 * caller until the worker's finally block, which runs even if loading fails, has the event
	 * thread hide and dispose the dialog. Queued there, that runs only once the dialog shows, so a
	 * quick finish cannot leave it open.
	 */
	public void openIPA(final File ipaFile) {
		final JDialog waitingDialog = new JDialog(this, "加载中");
		// Closing is disabled so the wait dialog cannot be dismissed while loading runs.
		waitingDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		JLabel label = new JLabel("正在加载IPA文件");
		label.setHorizontalAlignment(SwingConstants.CENTER);
		waitingDialog.getContentPane().add(label);
		Dimension size = getToolkit().getScreenSize();
		int width = 300, height = 200;
		// Centers the 300 × 200 dialog on the screen.
		waitingDialog.setBounds((size.width- width)/2, (size.height - height)/2, width, height);
		waitingDialog.setModal(true);
		new Thread() {
			@Override
			public void run() {
				try {
					openIPABackground(ipaFile);
				} finally {
					SwingUtilities.invokeLater(() -> {
						waitingDialog.setVisible(false);
						waitingDialog.dispose();
					});
				}
			}
		}.start() ;
		waitingDialog.setVisible(true);
	}

	/**
	 * Listeners are registered before parse so they receive its events; the actions are enabled
	 * and the signature icon is set only if parse returns, while any exception goes to
	 * showException and leaves the buttons and icon unchanged.
	 */
	private void openIPABackground(File file) {
		ipaFile = file;
		try {
			IPAParser ipaParser = new IPAParser(ipa);

			// 注册监听器
			ipaParser.addListener(ipaInfoParseListener);
			// Adds the current parse listener of every slot, including the login logo listener
			// swapped in by initIPAPane.
			for (IPAImage[] images : ipaImages) {
				for (IPAImage image : images) {
					ipaParser.addListener(image.getParseListener());
				}
			}
			ipaParser.addListener(iPadOfflinePagePanel);
			ipaParser.addListener(iPhoneOfflinePagePanel);
			ipaParser.parse(file);
			for (AbstractJFrameAction btnAction : btnActions) {
				btnAction.setEnabled(true);
			}
			signBtn.getAction().setEnabled(true);
			batchBtn.getAction().setEnabled(true);
			loginBtn.getAction().setEnabled(true);
			if (ipaParser.getSignature().isSigningValid()) {
				checkImage.setIcon(Utility.getIcon("Ok.png"));
				checkImage.setToolTipText(null);
			} else {
				checkImage.setIcon(Utility.getIcon("Wrong.png"));
				checkImage.setToolTipText(ipaParser.getSignature().getSigningValidMessage());
			}
			// Records the identifier field's text as it stands after parsing, the baseline
			// isIdentifierChanged compares later text against.
			ipa.setFullIdentifier(identifierTextField.getText());
		} catch (Exception e) {
			showException(e);
		}
	}

	/**
	 * Prints the stack trace to standard error and shows the same trace in a dialog text area with
	 * 4-column tabs.
	 */
	protected void showException(Exception e) {
		e.printStackTrace();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(outputStream);
		e.printStackTrace(pw);
		pw.close();
		JTextArea textArea = new JTextArea(outputStream.toString());
		textArea.setTabSize(4);
		JOptionPane.showMessageDialog(this, textArea);
	}
	
	/**
	 * Same as above but with the message printed on the line before the trace.
	 */
	protected void showException(String message, Exception e) {
		e.printStackTrace();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(outputStream);
		pw.println(message);
		e.printStackTrace(pw);
		pw.close();
		JTextArea textArea = new JTextArea(outputStream.toString());
		textArea.setTabSize(4);
		JOptionPane.showMessageDialog(this, textArea);
	}

	/**
	 * Image editing is allowed only once the IPA object holds a non-null identifier.
	 */
	public boolean isImageEditable() {
		return ipa.getIdentifier() != null;
	}

	/**
	 * Reads the provisioning file into a byte array, lets the info listener refresh the fields
	 * from it, then hands the bytes to the replacer; if parsing throws, the replacer keeps its
	 * previous provision and the error is shown in a dialog.
	 */
	public void changeIdentifier(File provisionFile) {
		try {
			FileInputStream fileInputStream = new FileInputStream(provisionFile);
			byte[] mobileProvision = new byte[fileInputStream.available()];
			fileInputStream.read(mobileProvision);
			fileInputStream.close();
			ipaInfoParseListener.parseMobileProvision(mobileProvision);
			ipaInfoReplacer.setProvision(mobileProvision);
		} catch (IOException e) {
			showException(e);
		} catch (CertificateException e) {
			showException(e);
		} catch (InvalidNameException e) {
			showException(e);
		}
	}

	/**
	 * Returns the identifier as currently displayed, which changeIdentifier may have updated.
	 */
	public String getIdentifier() {
		return identifierTextField.getText();
	}

	/**
	 * Returns the signer text filled in by the info listener.
	 */
	public String getCertSubject() {
		return signerText.getText();
	}

	public IPAInfoReplacer getIPAInfoReplacer() {
		return ipaInfoReplacer;
	}

	public IPAOfflinePagesPanel getIPadOfflinePagesReplacer() {
		return iPadOfflinePagePanel;
	}

	public IPAOfflinePagesPanel getIPhoneOfflinePagesReplacer() {
		return iPhoneOfflinePagePanel;
	}

	public boolean isIdentifierChanged() {
		// ipa.getFullIdentifier()是原应用的标识；
		// identifierTextField.getText()是mobileprovision中的标识，如果修改过应用标识，则将会修该该字段。
		return !ipa.getFullIdentifier().equals(identifierTextField.getText());
	}

	/**
	 * Null until setBatchReplacer is called; this class only stores and returns it.
	 */
	private DirectoryEntryReplacer batchReplacer;

	public DirectoryEntryReplacer getBatchReplacer() {
		return batchReplacer;
	}

	public void setBatchReplacer(DirectoryEntryReplacer batchReplacer) {
		this.batchReplacer = batchReplacer;
	}

}
