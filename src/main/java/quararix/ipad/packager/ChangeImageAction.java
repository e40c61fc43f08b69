/*
 * Replaces the picture shown in one image label with a PNG chosen by the user. The replacement is
 * accepted only when its pixel size matches the size recorded on the label. The original file
 * bytes are stored on the label for later use. The label shows a preview that may be rescaled. The
 * action requires an opened ipa and starts disabled.
 */
package quararix.ipad.packager;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class ChangeImageAction extends AbstractJFrameAction {

  /**
   * Carries the expected size and display ratio as client properties and receives the new bytes.
   */
  private final JLabel label;

  /**
   * Static, so every image action shares one chooser and its last folder.
   */
  private static JFileChooser chooser;

  public ChangeImageAction(JLabel label) {
    super("修改", Utility.getIcon("open.png"));
    this.label = label;
    setEnabled(false);
  }

  public void actionPerformed(ActionEvent e) {
    PackagerApp packagerApp = getPackagerApp(e);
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
        public String getDescription() {
          return "PNG 图片";
        }
        public boolean accept(File f) {
          return f.isDirectory() || f.getName().endsWith(".png");
        }
      });
    }
    if (chooser.showOpenDialog(packagerApp) == JFileChooser.APPROVE_OPTION) {
      try {
        changeImage(packagerApp, chooser.getSelectedFile());
      } catch (FileNotFoundException ex) {
        packagerApp.showException(ex);
      } catch (IOException ex) {
        packagerApp.showException(ex);
      }
    }
  }

  /**
   * Requires the label's WIDTH and HEIGHT client properties to be Integers and RATIO to be a
   * Double; a missing one fails on unboxing with NullPointerException.
   */
  void changeImage(PackagerApp packagerApp, File file) throws FileNotFoundException, IOException {
    FileInputStream in = new FileInputStream(file);
    byte[] bytes = new byte[in.available()];
    in.read(bytes);
    in.close();

    ImageIcon icon = new ImageIcon(bytes);
    int width = (Integer) label.getClientProperty("WIDTH");
    int height = (Integer) label.getClientProperty("HEIGHT");
    // Size is checked on the raw image before scaling, e.g. a 57 by 57 slot accepts only a 57 by
    // 57 file.
    if (icon.getIconWidth() == width && icon.getIconHeight() == height) {
      double ratio = (Double) label.getClientProperty("RATIO");
      // With a ratio other than 1.0 only the on-screen preview is resized through
      // Lanczos.resizeImage; the stored bytes stay at full size.
      if (ratio != 1.0) {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        image = Lanczos.resizeImage(image, ratio);
        icon = new ImageIcon(image);
      }
      // CHANGED keeps the unscaled file bytes for later use.
      label.putClientProperty("CHANGED", bytes);
      label.setIcon(icon);
      return;
    }
    // A size mismatch leaves the label unchanged and reports the required dimensions.
    JOptionPane.showMessageDialog(packagerApp, "Size should be " + width + " * " + height);
  }

}
