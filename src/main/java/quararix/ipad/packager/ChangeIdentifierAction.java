/*
 * Lets the user pick a .mobileprovision file and passes it to PackagerApp.changeIdentifier. The
 * action first checks that an ipa has been opened; otherwise it shows a prompt and stops. The file
 * chooser is built on first use and kept for later invocations.
 */
package quararix.ipad.packager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class ChangeIdentifierAction extends AbstractJFrameAction {

  private JFileChooser chooser;

  public ChangeIdentifierAction() {
    super("更换ID", Utility.getIcon("provisioning-profile.png"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    PackagerApp packagerApp = getPackagerApp(e);
    // Refuses to run until the app reports an opened ipa, so changeIdentifier is never reached
    // without one.
    if (!packagerApp.isImageEditable()) {
      JOptionPane.showMessageDialog(packagerApp, "Open a ipa first");
      return;
    }
    if (chooser == null) {
      try {
        chooser = new JFileChooser(new File(".").getCanonicalFile());
      } catch (IOException ex) {
        throw new IllegalArgumentException(ex);
      }
      chooser.setAcceptAllFileFilterUsed(false);
      chooser.addChoosableFileFilter(new FileFilter() {
        @Override
        public String getDescription() {
          return "Provision概要文件";
        }
        @Override
        public boolean accept(File f) {
          return f.isDirectory() || f.getName().endsWith(".mobileprovision");
        }
      });
    }
    // Cancelling the dialog changes nothing.
    if (chooser.showOpenDialog(packagerApp) == JFileChooser.APPROVE_OPTION) {
      packagerApp.changeIdentifier(chooser.getSelectedFile());
    }
  }

}
