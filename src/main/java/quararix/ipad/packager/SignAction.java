/*
 * Runs the save-and-sign command. It asks for a target .ipa path and refuses the source file
 * itself. It then rewrites the app's loaded IPA into that path on a worker thread while a modal
 * progress dialog blocks the window. Each zip entry passes through a prioritized list of
 * EntryReplacer objects taken from the app, and any of them may claim, rewrite or drop it.
 * Unclaimed entries go through IPASignature unchanged. After that the replacers get append,
 * beforeSign and afterSign hooks around performSign, in that order, before both streams close.
 */
package quararix.ipad.packager;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class SignAction extends AbstractJFrameAction {

	/**
	 * Starts disabled, so it cannot fire until something calls setEnabled(true).
	 */
	public SignAction() {
		super("打包", Utility.getIcon("pen.png"));
		this.setEnabled(false);
	}

	private JFileChooser chooser;

	public void actionPerformed(ActionEvent e) {
		final PackagerApp app = getPackagerApp(e);
		// Built once and kept, so later saves reopen in the last folder used.
		if (chooser == null) {
			try {
				chooser = new JFileChooser(new File(".").getCanonicalFile()) {
					// The overwrite question is asked about the name as it will be saved: "build"
					// becomes "build.ipa" first, while "build.v2" keeps its name because it
					// already has a dot. Answering no, or closing the question, leaves the chooser
					// open.
					public void approveSelection() {
						File file = this.getSelectedFile();
						String fname = file.getName();
						if (fname.indexOf('.') == -1) {
							fname += ".ipa";
							file = new File(file.getParentFile(), fname);
						}
						if (file.exists() && getDialogType() == SAVE_DIALOG) {
							int result = JOptionPane.showConfirmDialog(this,
									"The file exists, overwrite?",
									"Existing file", JOptionPane.YES_NO_OPTION);

							switch (result) {
							case JOptionPane.YES_OPTION:
								super.approveSelection();
								return;
							default:
								return;
							}
						}
						super.approveSelection();
					}
				};
			} catch (IOException e1) {
				throw new IllegalArgumentException(e1);
			}
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter(new FileFilter() {
				public String getDescription() {
					return "Apple 设备应用程序文件";
				}

				public boolean accept(File f) {
					return f.isDirectory() || f.getName().endsWith(".ipa");
				}
			});
		}

		int ret = chooser.showSaveDialog(app);
		if (ret != JFileChooser.APPROVE_OPTION) {
			return;
		}
		// getSelectedFile still returns the name as typed, so the same .ipa suffix rule is applied
		// again here.
		File file = chooser.getSelectedFile();
		String fname = file.getName();
		if (fname.indexOf('.') == -1) {
			fname += ".ipa";
			file = new File(file.getParentFile(), fname);
		}

		// Canonical paths catch the same file reached through different relative or linked paths;
		// writing onto the source would truncate it while it is still being read.
		try {
			if (file.getCanonicalPath().equals(
					app.getIPAFile().getCanonicalPath())) {
				JOptionPane.showMessageDialog(app, "来源与目标是同一个文件");
				return;
			}
		} catch (IOException e1) {
			app.showException(e1);
			return;
		}

		final File targetFile = file;
		final JDialog dialog = new JDialog(app, "生成IPA中");
		// The user cannot close the dialog; it goes away only when the worker's finally block
		// hides it.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JLabel label = new JLabel("正在生成IPA文件");
		label.setHorizontalAlignment(JLabel.CENTER);
		dialog.getContentPane().add(label);

		Toolkit tk = app.getToolkit();
		Dimension size = tk.getScreenSize();
		int width = 300;
		int height = 200;
		// Centres a 300x200 box, e.g. on a 1920x1080 screen at x = 810, y = 440.
		dialog.setBounds((size.width - width) / 2, (size.height - height) / 2,
				width, height);
		dialog.setModal(true);

		Thread thread = new Thread() {
			public void run() {
				try {
					signIPA(dialog, app, targetFile);
				} catch (Exception e) {
					app.showException(e);
				} finally {
					// Queued on the event thread, so it runs once the dialog shows, however soon
					// the worker ends.
					SwingUtilities.invokeLater(() -> {
						dialog.setVisible(false);
						dialog.dispose();
					});
				}
			}
		};
		// The worker must start before setVisible(true), because showing a modal dialog does not
		// return until it is hidden.
		thread.start();

		dialog.setVisible(true);
	}

	private boolean signIPA(JDialog dialog, final PackagerApp app,
			File targetFile) throws IOException {
		return signIPA(dialog, app, app.getIPAFile(), targetFile);
	}

	private boolean signIPA(JDialog dialog, final PackagerApp app,
			File sourceFile, File targetFile) throws IOException {
		// The key check comes before the output stream is opened, so cancelling the key prompt
		// leaves no empty or truncated target file.
		if (!SignKeys.selectValidPrivateKey(dialog)) {
			return false;
		}
		IPA ipa = app.getIPA();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
				targetFile));

		IPASignature sign = new IPASignature(ipa, out);
		sign.setIdentifier(app.getIdentifier(), app.getCertSubject());

		ZipInputStream in = new ZipInputStream(new FileInputStream(sourceFile));

		// Order is priority: the first replacer whose replace() accepts an entry consumes it, so
		// the batch replacer beats the image replacers, which beat the page and info replacers.
		List<EntryReplacer> replacers = new ArrayList<EntryReplacer>();
		if (app.getBatchReplacer() != null) {
			replacers.add(app.getBatchReplacer());
		}
		for (IPAImage[] images : app.ipaImages) {
			for (IPAImage image : images) {
				replacers.add(image.getReplacer());
			}
		}
		replacers.add(app.getIPadOfflinePagesReplacer());
		replacers.add(app.getIPhoneOfflinePagesReplacer());
		replacers.add(app.getIPAInfoReplacer());
		for (EntryReplacer replacer : replacers) {
			replacer.startSign(sign);
		}
		ZipEntry zipEntry = in.getNextEntry();
		byte[] buffer = new byte[4096 * 10];
		while (zipEntry != null) {
			String name = zipEntry.getName();
			// Entries no longer than the app path are not copied at all. The prefix is cut by
			// length alone, so with an app path of "Payload/A.app/" the entry
			// "Payload/A.app/Info.plist" is seen as "Info.plist".
			if (name.length() > ipa.getAppPath().length()) {
				String subEntry = name.substring(ipa.getAppPath().length());
				boolean processed = false;
				for (EntryReplacer replacer : replacers) {
					if (replacer.replace(subEntry)) {
						int len;
						while ((len = in.read(buffer)) >= 0) {
							replacer.write(buffer, 0, len);
						}
						// A null result drops the entry from the output entirely.
						byte[] newContents = replacer.getResult(subEntry);
						if (newContents != null) {
							sign.putEntry(name);
							sign.write(newContents);
							sign.endEntry(name);
						}
						processed = true;
						break;
					}
				}
				if (!processed) {
					sign.putEntry(name);
					int len;
					while ((len = in.read(buffer)) >= 0) {
						sign.write(buffer, 0, len);
					}
				}
			}
			zipEntry = in.getNextEntry();
		}
		// append...
		for (EntryReplacer replacer : replacers) {
			// Appenders add new entries only after every source entry has been written.
			if (replacer instanceof EntryAppender) {
				((EntryAppender) replacer).append(sign);
			}
		}
		// before sign...
		for (EntryReplacer replacer : replacers) {
			replacer.beforeSign(sign);
		}
		sign.performSign();
		// after sign...
		for (EntryReplacer replacer : replacers) {
			replacer.afterSign(sign);
		}
		// finish
		in.close();
		// The output is closed last, so nothing is finalised until the afterSign hooks have run.
		out.close();
		return true;
	}
}
