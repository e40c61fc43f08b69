/*
 * Rewrites selected entries of an app package as they pass through, using the values of Swing form
 * controls read at rewrite time. replace decides from an entry name whether the entry is taken
 * over and records that name; write collects the entry's bytes into one shared buffer; getResult
 * turns those bytes into new content for the recorded entry. The entries handled are the bundled
 * fonts and demo archives, upgradeinfo.json, Info.plist, the provisioning profile, the
 * entitlements file and the two Settings.bundle Root plists. A profile given through setProvision
 * replaces the packaged one, and append adds it when the archive had none; startSign clears the
 * flag that tracks this.
 */
package quararix.ipad.packager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.XMLPropertyListParser;

public class IPAInfoReplacer implements EntryReplacer, EntryAppender {
	
	private final JTextField identifierTextField;
	private final JTextField displayTextField;
	/**
	 * Shared by all entries: replace resets it whenever it takes an entry, so each entry must be
	 * written in full before the next replace call.
	 */
	private ByteArrayOutputStream out=new ByteArrayOutputStream();
	private final JTextField supportEMailText;
	private final JTextField datetimeText;
	private final JTextField aboutText;
	private final JTextField versionText;
	private final JCheckBox includeFont;
	private final JCheckBox demoDefault;
	private final JTextField serverText1;
	private final JTextField userName1;
	private final JPasswordField password1;
	private final JTextField serverText2;
	private final JTextField userName2;
	private final JPasswordField password2;
	private final JTextField serverText3;
	private final JTextField userName3;
	private final JPasswordField password3;
	private final JCheckBox allowSavePassword;
	private final JCheckBox includeGloss;
	private final JCheckBox showHomePage;
	private final JCheckBox showSecView;
	private final JCheckBox displayType;
	private final JCheckBox globalUpdate;
	
	/**
	 * When non-null, this profile replaces any packaged embedded.mobileprovision and is appended
	 * if the archive had none.
	 */
	private byte[] provision;
	
	/**
	 * getResult mostly works from this name rather than its argument, so replace must be called
	 * for an entry before getResult.
	 */
	private String currentName;
	/**
	 * Set once getResult has served the profile entry; append reads it to avoid adding a second
	 * copy.
	 */
	private boolean embedded;
	
	public IPAInfoReplacer(IPA ipa,JTextField identifierTextField, JTextField displayTextField, JTextField supportEMailText,
			JTextField datetimeText, JTextField aboutText, JTextField versionText,JCheckBox includeFont,JCheckBox demoDefault,
			JTextField serverText1,JTextField userName1,JPasswordField password1,
			JTextField serverText2,JTextField userName2,JPasswordField password2,
			JTextField serverText3,JTextField userName3,JPasswordField password3,
			JCheckBox allowSavePassword,JCheckBox includeGloss,JCheckBox showHomePage,JCheckBox showSecView,JCheckBox displayType,JCheckBox globalUpdate) {
		this.identifierTextField=identifierTextField;
		this.displayTextField=displayTextField;
		this.supportEMailText=supportEMailText;
		this.datetimeText=datetimeText;
		this.aboutText=aboutText;
		this.versionText=versionText;
		this.includeFont=includeFont;
		this.demoDefault=demoDefault;
		this.serverText1=serverText1;
		this.userName1=userName1;
		this.password1=password1;
		this.serverText2=serverText2;
		this.userName2=userName2;
		this.password2=password2;
		this.serverText3=serverText3;
		this.userName3=userName3;
		this.password3=password3;
		this.allowSavePassword=allowSavePassword;
		this.includeGloss=includeGloss;
		this.showHomePage=showHomePage;
		this.showSecView=showSecView;
		this.displayType=displayType;
		this.globalUpdate=globalUpdate;
	}

	/**
	 * Returns true when the entry's content is to be rewritten; every true branch first empties
	 * the buffer so that only this entry's bytes are collected. The profile entry is taken only
	 * when a replacement profile has been set.
	 */
	public boolean replace(String name) {
		this.currentName=name;
		
		// With fonts excluded, the two font files are taken so that their content can be withheld,
		// since getResult returns null for them.
		if(!this.includeFont.isSelected() && (name.equals("MSYH-BOLD.ttf") || name.equals("MSYH.ttf"))){
			out.reset();
			return true;
		}

		if(!this.demoDefault.isSelected() && (this.currentName.equals("offline.zip") || this.currentName.equals("offline.zip.iPhone") || this.currentName.equals("screenshot.zip"))){
			out.reset();			
			return true;
		}

		if("upgradeinfo.json".equals(this.currentName)){
			out.reset();			
			return true;
		}

		if(name.equals("Info.plist")){
			out.reset();			
			return true;
		}
		if(provision!=null && name.equals("embedded.mobileprovision")){
			out.reset();
			return true;
		}
		if(name.equals("Settings.bundle/Root~ipad.plist") || name.equals("Settings.bundle/Root~iphone.plist")){
			out.reset();
			return true;
		}
		if(name.equals("archived-expanded-entitlements.xcent")){
			out.reset();
			return true;
		}
		// Any other name keeps its original content.
		return false;
	}

	public void write(byte[] b, int off, int len) {
		out.write(b, off, len);
	}
	/**
	 * Builds the new bytes for the entry named by the last replace call. Any checked failure from
	 * parsing or encoding is rethrown as IllegalArgumentException.
	 */
	public byte[] getResult(String name) {
		try {

			if(!this.includeFont.isSelected() && (this.currentName.equals("MSYH-BOLD.ttf") || name.equals("MSYH.ttf"))){
				return null;
			}

			if(!this.demoDefault.isSelected() && (this.currentName.equals("offline.zip") || this.currentName.equals("offline.zip.iPhone") || this.currentName.equals("screenshot.zip"))){
				// an empty zip archive (end of central directory record only)
				return new byte[] { 0x50, 0x4b, 0x05, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
			}
			// Swaps every occurrence of one word for the other across the whole text without
			// parsing the JSON: with global update checked, "private" becomes "global" everywhere.
			if("upgradeinfo.json".equals(this.currentName)){
				String content = out.toString("UTF-8");
				if(this.globalUpdate.isSelected()){
					content=content.replace("private","global");
				}else{
					content=content.replace("global","private");
				}
				return content.getBytes("UTF-8");
			}
			if(this.currentName.equals("Info.plist")){
				// Info.plist is read as a binary or XML plist and written back binary. A
				// non-dictionary root fails the cast and surfaces as IllegalArgumentException.
				NSDictionary plist = (NSDictionary) PropertyListParser.parse(out.toByteArray());
				NSDictionary icons = (NSDictionary) plist.get("CFBundleIcons");
				// An unchecked gloss box sets UIPrerenderedIcon true on the primary icon, and a
				// checked one removes the key.
				if(icons!=null){
					NSDictionary iconFile = (NSDictionary) icons.get("CFBundlePrimaryIcon");
					if(this.includeGloss.isSelected()){
						iconFile.remove("UIPrerenderedIcon");
					}else{
						iconFile.put("UIPrerenderedIcon", true);
					}
				}
				// The iPad icon dictionary gets the same treatment, independently of the generic
				// one.
				NSDictionary iconsIpad = (NSDictionary)plist.get("CFBundleIcons~ipad");
				if(iconsIpad!=null){
					NSDictionary iconFile = (NSDictionary) iconsIpad.get("CFBundlePrimaryIcon");
					if(this.includeGloss.isSelected()){
						iconFile.remove("UIPrerenderedIcon");
					}else{
						iconFile.put("UIPrerenderedIcon", true);
					}
				}
				plist.put("CFBundleDisplayName", this.displayTextField.getText());
				String id = this.identifierTextField.getText();
				// Drops everything up to and including the first dot: "ABCDE12345.com.example.app"
				// becomes "com.example.app". With no dot, indexOf gives -1 and the whole text is
				// kept.
				id = id.substring(id.indexOf('.')+1);
				plist.put("CFBundleIdentifier", id);
				// Every URL type entry gets the same stripped identifier as its name.
				NSArray types=(NSArray) plist.get("CFBundleURLTypes");
				if(types!=null){
					for (int i = 0; i < types.getArray().length; i++) {
						NSDictionary type =(NSDictionary) types.getArray()[i];
						type.put("CFBundleURLName", id);
					}
				}
				return BinaryPropertyListWriter.writeToArray(plist);
			}
			// Marks the profile as present in the archive so that append does not add it again.
			if(this.currentName.equals("embedded.mobileprovision")){
				this.embedded=true;
				return provision;
			}
			// Only the first <string> element is located, and then every occurrence of its text in
			// the file is replaced by the full identifier field text, prefix included; with
			// "ABC.com.old" first, each "ABC.com.old" becomes the typed identifier.
			if(this.currentName.equals("archived-expanded-entitlements.xcent")){
				String content = out.toString("UTF-8");
				int begin=content.indexOf("<string>");
				int end=content.indexOf("</string>");
				content=content.substring(begin+"<string>".length(),end);
				content = out.toString("UTF-8").replace(content, this.identifierTextField.getText());
				return content.getBytes("UTF-8");
			}
			// The remaining entries taken by replace are the two Settings.bundle Root plists,
			// parsed here as XML and edited through their PreferenceSpecifiers array.
			NSDictionary plist = (NSDictionary) XMLPropertyListParser.parse(out.toByteArray());
			NSArray array = (NSArray) plist.get("PreferenceSpecifiers");
			NSObject[] objects=array.getArray();
			boolean hasPasswords=false;
			// A Password1 specifier at position 3 shows that the password fields are already
			// present.
			if(this.allowSavePassword.isSelected()){
				hasPasswords=false;
				NSDictionary passwordDict=(NSDictionary) objects[3];
				if(passwordDict.get("Key").toString().equals("Password1")){
					hasPasswords=true;
				}
				if(!hasPasswords){
					// insert a password field after each group of three server entries
					NSObject[] newArray = new NSObject[objects.length+3];
					int index=0;
					for (int i = 0,j=1; j <= 3; j++) {
						for (int k = 0; k < 3; k++) {
							newArray[index++]=objects[i++];
						}
						NSDictionary passwordInfoDict = new NSDictionary();
						passwordInfoDict.put("DefaultValue", "");
						passwordInfoDict.put("IsSecure", true);
						passwordInfoDict.put("Key", "Password"+j);
						passwordInfoDict.put("Title", "密码");
						passwordInfoDict.put("Type", "PSTextFieldSpecifier");
						newArray[index++] = passwordInfoDict;
					}
	
					for (int i = 9; i < objects.length;) {
						newArray[index++]=objects[i++];
					}
					objects=newArray;
					// The new array has to be put back, because the plist still holds the old one.
					plist.put("PreferenceSpecifiers", new NSArray(objects));
				}
			}else{
				NSDictionary passwordDict=(NSDictionary) objects[3];
				hasPasswords=false;
				if(passwordDict.get("Key")!=null && passwordDict.get("Key").toString().equals("Password1")){
					hasPasswords=true;
				}
				if(hasPasswords){
					// Removes the password specifiers at 11, 7 and 3, highest first so that each
					// removal leaves the lower positions in place; objects is then re-read from
					// the shortened array.
					array.remove(11);
					array.remove(7);
					array.remove(3);
					objects=array.getArray();
					
				}
			}
			
			// These updates change the specifier dictionaries themselves, so they show up in the
			// plist when it is written.
			setDefaultValue(objects,"Support",this.supportEMailText.getText());
			setDefaultValue(objects,"BuildTime",this.datetimeText.getText());
			// The last specifier is treated as the about entry; its Title is replaced only if it
			// already has one.
			NSDictionary aboutInfoDict=(NSDictionary) objects[objects.length-1];
			if(aboutInfoDict.containsKey("Title")){
				aboutInfoDict.put("Title", this.aboutText.getText());
			}
			setDefaultValue(objects,"Version",this.versionText.getText());
			boolean demo=this.demoDefault.isSelected();
			// ServerIndex defaults to Demo when the demo data is kept, and otherwise to Server1.
			setDefaultValue(objects,"ServerIndex",demo?"Demo":"Server1");
			aboutInfoDict=null;
			// Finds the first ServerIndex specifier again to edit its choice lists; aboutInfoDict
			// is reused to hold it.
			for (NSObject nsObject : objects) {
				if(nsObject instanceof NSDictionary){
					NSDictionary infoDict = (NSDictionary) nsObject;
					NSObject nsObjectValue=infoDict.get("Key");
					if(nsObjectValue instanceof NSString){
						NSString nsString=(NSString)nsObjectValue;
						if(nsString.getContent().equals("ServerIndex")){
							aboutInfoDict=infoDict;
							break;
						}
					}
				}
			}
			if(aboutInfoDict!=null){
				NSObject[] objectsTitle=((NSArray)aboutInfoDict.get("Titles")).getArray();
				NSObject[] objectsValue=((NSArray)aboutInfoDict.get("Values")).getArray();
				// With demo on, a Demo choice titled 示例 is appended unless it is already last, so
				// Values [Server1, Server2, Server3] become [Server1, Server2, Server3, Demo].
				// With demo off, a trailing Demo is dropped from both lists. Titles is copied
				// using the Values length, so the two lists must be the same size.
				if(demo){
					if(!((NSString)objectsValue[objectsValue.length-1]).getContent().equals("Demo")){
						NSArray newValue=new NSArray(objectsValue.length+1);
						NSArray newTitle=new NSArray(objectsValue.length+1);
						for (int i = 0; i < objectsValue.length; i++) {
							newValue.setValue(i, objectsValue[i]);
							newTitle.setValue(i, objectsTitle[i]);
						}
						newValue.setValue(objectsValue.length, new NSString("Demo"));
						newTitle.setValue(objectsValue.length, new NSString("示例"));
						aboutInfoDict.put("Titles", newTitle);
						aboutInfoDict.put("Values", newValue);
					}
				}else{
					if(((NSString)objectsValue[objectsValue.length-1]).getContent().equals("Demo")){
						((NSArray)aboutInfoDict.get("Titles")).remove(((NSArray)aboutInfoDict.get("Titles")).count()-1);
						((NSArray)aboutInfoDict.get("Values")).remove(((NSArray)aboutInfoDict.get("Values")).count()-1);
					}
				}
			}
			
			setDefaultValue(objects,"Server1",this.serverText1.getText());
			setDefaultValue(objects,"UserName1",this.userName1.getText());
			setDefaultValue(objects,"Password1",this.password1.getText());
			
			setDefaultValue(objects,"Server2",this.serverText2.getText());
			setDefaultValue(objects,"UserName2",this.userName2.getText());
			setDefaultValue(objects,"Password2",this.password2.getText());
			
			setDefaultValue(objects,"Server3",this.serverText3.getText());
			setDefaultValue(objects,"UserName3",this.userName3.getText());
			setDefaultValue(objects,"Password3",this.password3.getText());
			
			
			// Only the iPad settings plist gets these display options; the checkbox states are
			// stored as plist booleans.
			if(currentName.contains("ipad")){
				setDefaultValue(objects,"showSecThumView",this.showSecView.isSelected());
				setDefaultValue(objects, "showHomeButton",this.showHomePage.isSelected());
				setDefaultValue(objects, "DisplayType",this.displayType.isSelected()?"GridIcon":"Thumb");
			}
			
			// The edited settings are written back as XML.
			return plist.toXMLPropertyList().getBytes("UTF-8");
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}

	}
	
	/**
	 * Sets DefaultValue on every specifier dictionary whose Key equals key, not just the first. A
	 * value that is not a String must be a Boolean or the cast fails; with no match the plist is
	 * left unchanged.
	 */
	private void setDefaultValue(NSObject[] objects,String key, Object value){
		for (NSObject nsObject : objects) {
			if((nsObject instanceof NSDictionary)){
				NSDictionary keyObjectInfo = (NSDictionary)nsObject;
				NSObject keyObject=keyObjectInfo.get("Key");
				if(keyObject instanceof NSString && ((NSString)keyObject).getContent().equals(key)){
					if(value instanceof String){
						keyObjectInfo.put("DefaultValue",value);
					}else{
						keyObjectInfo.put("DefaultValue",((Boolean)value).booleanValue());
					}
				}
			}
		}
	}
	
	/**
	 * Must be set before the archive is processed for replace to take over the packaged profile;
	 * null keeps the packaged one.
	 */
	public void setProvision(byte[] provision) {
		this.provision = provision;
	}

	/**
	 * Adds the profile as a new entry only when one was set and no embedded.mobileprovision entry
	 * has been served since the last startSign.
	 */
	public void append(IPASignature signature) throws IOException {
		if(!embedded && this.provision!=null){
			signature.startEntry("embedded.mobileprovision");
			signature.write(provision);
			signature.endEntry("embedded.mobileprovision");
		}
	}
	/**
	 * Clears the flag so that each signing run decides afresh whether append is needed.
	 */
	public void startSign(IPASignature signature) {
		this.embedded=false;
	}
	public void beforeSign(IPASignature signature) {
		
	}
	public void afterSign(IPASignature signature) {
		
	}
}
