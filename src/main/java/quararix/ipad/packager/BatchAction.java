/*
 * Applies a user-chosen JSON settings file to the PackagerApp form in one step. Each recognised
 * key is copied into its field, checkbox or setter. Keys that are absent leave the current value
 * untouched. Relative file paths inside the JSON are resolved against the JSON file's own folder.
 * Any failure during reading or applying is reported through PackagerApp.showException rather than
 * propagated.
 */
package quararix.ipad.packager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import net.sf.json.JSONObject;

public class BatchAction extends AbstractJFrameAction {

  /**
   * Created lazily on the first action and then reused, so the dialog remembers the last folder
   * browsed.
   */
  private JFileChooser chooser;

  public BatchAction() {
    super("批量替换", Utility.getIcon("images.png"));
    // Starts disabled; the action stays inert until other code enables it.
    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (chooser == null) {
      try {
        // The chooser opens in the canonical form of the working directory; failing to resolve it
        // aborts the action with an unchecked exception.
        chooser = new JFileChooser(new File(".").getCanonicalFile());
      } catch (IOException ex) {
        throw new IllegalArgumentException(ex);
      }
      chooser.setAcceptAllFileFilterUsed(false);
      chooser.addChoosableFileFilter(new FileFilter() {
        @Override
        public String getDescription() {
          return "替换的资源";
        }
        @Override
        public boolean accept(File f) {
          return f.isDirectory() || f.getName().endsWith(".json");
        }
      });
    }
    // Resolved before the dialog so the dialog is parented to the owning window and errors can be
    // shown there.
    PackagerApp packagerApp = getPackagerApp(e);
    try {
      if (chooser.showOpenDialog(packagerApp) == JFileChooser.APPROVE_OPTION) {
        File file = chooser.getSelectedFile();
        FileInputStream in = new FileInputStream(file);
        byte[] bytes = Utility.readFully(in);
        in.close();
        // The whole file is decoded as UTF-8 before parsing, so non-ASCII text values survive
        // intact.
        JSONObject jsonObject = JSONObject.fromString(new String(bytes, "UTF-8"));
        if (jsonObject.has("displayText")) {
          packagerApp.displayTextField.setText(jsonObject.getString("displayText"));
        }
        if (jsonObject.has("supportEMail")) {
          packagerApp.supportEMailText.setText(jsonObject.getString("supportEMail"));
        }
        if (jsonObject.has("aboutText")) {
          packagerApp.aboutText.setText(jsonObject.getString("aboutText"));
        }
        if (jsonObject.has("versionText")) {
          packagerApp.versionText.setText(jsonObject.getString("versionText"));
        }
        if (jsonObject.has("datetimeText")) {
          packagerApp.datetimeText.setText(jsonObject.getString("datetimeText"));
        }
        // Runs after the datetimeText key, so "updateDatetime": true replaces any explicit
        // datetimeText with the current time, e.g. "2024-01-31 09:05:00" format.
        if (jsonObject.has("updateDatetime") && jsonObject.getBoolean("updateDatetime")) {
          packagerApp.datetimeText.setText((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
        }
        if (jsonObject.has("includeFonts")) {
          packagerApp.includeFonts.setSelected(jsonObject.getBoolean("includeFonts"));
        }
        if(jsonObject.has("includeOffline")){
            packagerApp.includeOffline.setSelected(jsonObject.getBoolean("includeOffline"));
        }
        if (jsonObject.has("server1")) {
          packagerApp.serverText1.setText(jsonObject.getString("server1"));
        }
        if (jsonObject.has("userName1")) {
          packagerApp.userName1.setText(jsonObject.getString("userName1"));
        }
        if (jsonObject.has("password1")) {
          // The password value is copied into the form field exactly as written in the JSON.
          packagerApp.password1.setText(jsonObject.getString("password1"));
        }
        if (jsonObject.has("allowSavePassword")) {
          packagerApp.allowSavePassword.setSelected(jsonObject.getBoolean("allowSavePassword"));
        }
        if (jsonObject.has("includeGloss")) {
          packagerApp.includeGloss.setSelected(jsonObject.getBoolean("includeGloss"));
        }
        if (jsonObject.has("showHomePage")) {
          packagerApp.showHomePage.setSelected(jsonObject.getBoolean("showHomePage"));
        }
        if (jsonObject.has("showSecView")) {
          packagerApp.showSecView.setSelected(jsonObject.getBoolean("showSecView"));
        }
        
        if (jsonObject.has("displayType")) {
          packagerApp.displayType.setSelected(jsonObject.getBoolean("displayType"));
        }
        if(jsonObject.has("globalUpdate")) {
        	packagerApp.globalUpdate.setSelected(jsonObject.getBoolean("globalUpdate"));
        }
        if (jsonObject.has("entryReplaceDirectory")) {
          String directoryPath = jsonObject.getString("entryReplaceDirectory");
          DirectoryEntryReplacer directoryEntryReplacer = null;
          // A path counts as absolute if it starts with "/" or contains ":" (for example
          // "C:\\res"); "res" instead becomes the "res" folder next to the JSON file.
          if (directoryPath.startsWith("/") || directoryPath.contains(":")) // 绝对路径
            directoryEntryReplacer = new DirectoryEntryReplacer(new File(directoryPath));
          else // 相对路径
            directoryEntryReplacer = new DirectoryEntryReplacer(new File(file.getParentFile(), directoryPath));
          // The replacer is handed to the app, which decides when and how it is applied.
          packagerApp.setBatchReplacer(directoryEntryReplacer);
        }
        if (jsonObject.has("mobileprovision")) {
          String mobileprovisionPath = jsonObject.getString("mobileprovision");
          // The same absolute/relative rule applies here; the resolved profile goes straight to
          // changeIdentifier.
          if (mobileprovisionPath.startsWith("/") || mobileprovisionPath.contains(":")) // 绝对路径
            packagerApp.changeIdentifier(new File(mobileprovisionPath));
          else // 相对路径
            packagerApp.changeIdentifier(new File(file.getParentFile(), mobileprovisionPath));
        }
        if (jsonObject.has("p12")) {
          String p12Path = jsonObject.getString("p12");
          // Stays null when "p12.password" is absent, and initPrivateKey is then called with a
          // null password.
          String password = null;
          if (jsonObject.has("p12.password")) {
            password = jsonObject.getString("p12.password");
          }
          // Processed after mobileprovision, so the profile change is already applied when the key
          // is loaded.
          if (p12Path.startsWith("/") || p12Path.contains(":")) // 绝对路径
            SignKeys.initPrivateKey(packagerApp, packagerApp, new File(p12Path), password);
          else // 相对路径
            SignKeys.initPrivateKey(packagerApp, packagerApp, new File(file.getParentFile(), p12Path), password);
        }
      }
    } catch (Exception ex) {
      packagerApp.showException(ex);
    }
  }

}
