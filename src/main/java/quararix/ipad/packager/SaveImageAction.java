/*
 * Saves the label's image as a PNG file chosen by the user, preferring the replacement bytes under
 * CHANGED over the original under SRC. A new chooser is built on each call. Its approveSelection
 * adds the same .png suffix as the save code, so the file confirmed for overwrite is the file
 * written. Errors while writing go to the enclosing PackagerApp's showException.
 */
package quararix.ipad.packager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class SaveImageAction extends AbstractJFrameAction {
	private final JLabel label;

	public SaveImageAction(JLabel label) {
		super("保存", Utility.getIcon("Save.png"));
		this.label = label;
		// Starts disabled; nothing in this class enables it.
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		// Without SRC there is nothing to save, even if CHANGED is set.
		if (label.getClientProperty("SRC") == null) {
			return;
		}

		JFileChooser chooser;
		try {
			chooser = new JFileChooser(new File(".").getCanonicalFile()) {
				@Override
				public void approveSelection() {
					// Asks before overwriting; any answer but Yes, including closing the prompt,
					// keeps the chooser open. The file checked is the one written, with the
					// extension that is added below when the name has none.
					File file = getSelectedFile();
					if (file.getName().indexOf('.') == -1) {
						file = new File(file.getParentFile(), file.getName() + ".png");
					}
					if (file.exists() && getDialogType() == SAVE_DIALOG) {
						int result = JOptionPane.showConfirmDialog(this, "The file exists, overwrite?",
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
		}
		catch (IOException e1) {
			throw new IllegalArgumentException(e1);
		}
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.addChoosableFileFilter(new FileFilter() {
			public String getDescription() {
				return "PNG 图片";
			}

			public boolean accept(File f) {
				return f.isDirectory() || f.getName().endsWith(".png");
			}
		});
		if (chooser.showSaveDialog(label) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		String name = file.getName();
		// A name with no dot gets .png, so logo becomes logo.png, while logo.v2 is written as
		// typed.
		if (name.indexOf('.') == -1) {
			name += ".png";
			file = new File(file.getParentFile(), name);
		}
		try (FileOutputStream fos = new FileOutputStream(file)) {
			byte[] bs = (byte[]) label.getClientProperty("CHANGED");
			if (bs == null) {
				bs = (byte[]) label.getClientProperty("SRC");
			}
			fos.write(bs);
		}
		catch (FileNotFoundException e1) {
			getPackagerApp(label).showException(e1);
		}
		catch (IOException e1) {
			getPackagerApp(label).showException(e1);
		}
	}

	@Override
	protected PackagerApp getPackagerApp(Component c) {
		// Walks up the parent chain from the given component and returns null when no PackagerApp
		// encloses it.
		while (c != null) {
			if (c instanceof PackagerApp)
				return (PackagerApp) c;
			c = c.getParent();
		}
		return null;
	}

}
