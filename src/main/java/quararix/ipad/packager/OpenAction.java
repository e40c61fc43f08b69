/*
 * Lets the user pick a .ipa file and hands it to the enclosing window's openIPA.
 */
package quararix.ipad.packager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class OpenAction extends AbstractJFrameAction {
	private JFileChooser chooser;

	public OpenAction() {
		super("打开", Utility.getIcon("open.png"));
	}

	public void actionPerformed(ActionEvent e) {
		// The chooser is built once and reused, so later dialogs open in the last folder visited.
		// The first one starts from the canonical working directory.
		if (chooser == null) {
			try {
				chooser = new JFileChooser(new File(".").getCanonicalFile());
			}
			catch (IOException e1) {
				throw new IllegalArgumentException(e1);
			}
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter(new FileFilter() {
				public String getDescription() {
					return "Apple 设备应用程序文件";
				}

				public boolean accept(File f) {
					// Directories stay listed so they can be browsed; the suffix test is
					// case-sensitive.
					return f.isDirectory() || f.getName().endsWith(".ipa");
				}
			});

		}

		if (chooser.showOpenDialog(getPackagerApp(e)) == JFileChooser.APPROVE_OPTION) {
			getPackagerApp(e).openIPA(chooser.getSelectedFile());
		}
	}
}
