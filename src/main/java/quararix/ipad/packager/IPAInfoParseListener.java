/*
 * Fills a Swing form from an IPA archive while a parser streams its entries through the
 * IPAParseListener callbacks. startEntry picks which entry names are captured. write appends their
 * bytes to one shared buffer. endEntry parses that buffer by entry name, sets fields and
 * checkboxes, and resets the buffer, so each entry must be ended before the next one's bytes
 * arrive. The provisioning profile supplies the entitlements, the signer name and the application
 * identifier; Info.plist, the settings plist and the other captured files set defaults; endParse
 * then fills the display name and unlocks the fields.
 */
package quararix.ipad.packager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.XMLPropertyListParser;

public class IPAInfoParseListener implements IPAParseListener{

	private final IPA ipa;
	private final JTextField identifierTextField; 
	private final JTextField displayTextField;
	private final JTextField supportEMailText;
	private final JTextField datetimeText;
	private final JTextField aboutText;
	private final JTextField signerText;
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
	 * Holds only the bytes of the entry now being captured, because each successful endEntry
	 * branch resets it.
	 */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	/**
	 * Static, so every instance shares the entitlements XML from the last provisioning profile
	 * that parsed.
	 */
	public static String entitlements;
	
	public IPAInfoParseListener(
			IPA ipa, 
			JTextField identifierTextField,
			JTextField displayTextField, 
			JTextField supportEMailText, 
			JTextField datetimeText,
			JTextField aboutText,
			JTextField versionText,
			JCheckBox includeFont,
			JCheckBox demoDefault,
			JTextField serverText1, 
			JTextField userName1, 
			JPasswordField password1,
			JTextField serverText2, 
			JTextField userName2, 
			JPasswordField password2,
			JTextField serverText3, 
			JTextField userName3, 
			JPasswordField password3,
			JCheckBox allowSavePassword, 
			JCheckBox includeGloss,
			JCheckBox showHomePage,
            JCheckBox showSecView,
            JTextField signerText,
            JCheckBox displayType,
            JCheckBox globalUpdate
			){
		this.ipa = ipa;
		this.identifierTextField = identifierTextField;
		this.displayTextField = displayTextField;
		this.supportEMailText = supportEMailText;
		this.datetimeText = datetimeText;
		this.aboutText = aboutText;
		this.versionText = versionText;
		this.includeFont = includeFont;
		this.demoDefault = demoDefault;
		this.serverText1 = serverText1;
		this.userName1 = userName1;
		this.password1 = password1;
		this.serverText2 = serverText2;
		this.userName2 = userName2;
		this.password2 = password2;
		this.serverText3 = serverText3;
		this.userName3 = userName3;
		this.password3 = password3;
		this.allowSavePassword = allowSavePassword;
        this.includeGloss = includeGloss;
        this.showHomePage = showHomePage;
        this.showSecView = showSecView;
        this.signerText = signerText;
        this.displayType = displayType;
        this.globalUpdate = globalUpdate;
	}
	
	@Override
	public boolean startEntry(String name) {
		// The font entry only toggles the checkbox; it is not in the accepted list below, so its
		// bytes are never buffered.
		if(name.equals("MSYH-BOLD.ttf")) {
			includeFont.setSelected(true);
			includeFont.setEnabled(true);
		}
		// Returning true routes the entry's bytes to write and later to endEntry; matching is
		// exact and case-sensitive on the full entry name.
		return "upgradeinfo.json".equals(name)||name.equals("embedded.mobileprovision") 
			   || name.equals("Settings.bundle/Root~ipad.plist")
			   || name.equals("Info.plist")
			   || name.equals("offline.zip")
               || name.equals("offline.zip.iPhone");	//$NON-NLS-1$
	}

	@Override
	public void write(byte[] buffer, int off, int len) throws IOException {
		out.write(buffer, off, len);
	}
	
	@Override
	public void endEntry(String name) {
		try{
			if(name.equals("embedded.mobileprovision")){
				parseMobileProvision(out.toByteArray());
				out.reset();
			}
			else if(name.equals("offline.zip") || name.equals("offline.zip.iPhone")) {
				// Only an offline archive larger than 22 bytes ticks and enables the demo box; a
				// smaller one leaves the box as it was.
				if(out.size() > 22){
					demoDefault.setEnabled(true);
					demoDefault.setSelected(true);
				}
				out.reset();
			}
			else if("upgradeinfo.json".equals(name)){
				byte[] bytes = out.toByteArray();
				// Decoded with the platform default charset, and any occurrence of the substring
				// counts, so the box always reflects this entry alone.
				if(new String(bytes).indexOf("global")!=-1) {
					globalUpdate.setSelected(true);
				}else {
					globalUpdate.setSelected(false);
				}
				
				out.reset();
			}
			//Info.plist prerendered
			else if(name.equals("Info.plist")){
				// Info.plist is read in either property list format, unlike the settings plist below.
				NSDictionary dict = (NSDictionary)PropertyListParser.parse(out.toByteArray());
				// CFBundleIcons is optional; when it is absent the gloss checkbox is neither
				// changed nor enabled.
				NSDictionary dict2 = (NSDictionary)dict.get("CFBundleIcons");
				if(dict2 != null){
					// Once CFBundleIcons exists, CFBundlePrimaryIcon is required; a missing one
					// throws and leaves through the catch below.
					NSDictionary dict3 = (NSDictionary)dict2.get("CFBundlePrimaryIcon");
					// The flag is inverted: a prerendered icon turns gloss off, while a missing or
					// false flag turns it on.
					if(dict3.get("UIPrerenderedIcon") != null && ((NSNumber)dict3.get("UIPrerenderedIcon")).boolValue()){
						includeGloss.setSelected(false);
					}else{
						includeGloss.setSelected(true);
					}
					includeGloss.setEnabled(true);
				}
				out.reset();
			}
			//Settings.bundle/Root~ipad.plist default values
			else{
				// Reached only for Settings.bundle/Root~ipad.plist, since startEntry accepts six
				// names and the other five are handled above; this one must be XML.
				NSDictionary dict = (NSDictionary)XMLPropertyListParser.parse(out.toByteArray());
				NSArray array = (NSArray)dict.get("PreferenceSpecifiers");
				
				supportEMailText.setText(getDefaultValue(array.getArray(), "Support"));
				datetimeText.setText(getDefaultValue(array.getArray(), "BuildTime"));
				// The About text comes from the last specifier's Title; an empty specifier array
				// would fail here with an index of -1.
				NSDictionary dict1 = (NSDictionary)array.getArray()[array.getArray().length-1];
	            if (dict1.containsKey("Title")) {
	            	aboutText.setText(dict1.get("Title").toString());
	            }
				versionText.setText(getDefaultValue(array.getArray(), "Version"));
				String defaultSrv = getDefaultValue(array.getArray(), "ServerIndex");
				// An enabled demo box means a non-empty offline archive was already seen, and that
				// result wins. Otherwise ServerIndex decides: with "Demo" the box is ticked and
				// enabled; with any other value, or none, it is cleared and stays disabled.
				if(!demoDefault.isEnabled()){
					demoDefault.setSelected(defaultSrv.equals("Demo"));
					if(demoDefault.isSelected()){
						demoDefault.setEnabled(true);
					}
				}
				
				String showSecThumView = getDefaultValue(array.getArray(), "showSecThumView");
				// Missing keys give "" from getDefaultValue, so an absent setting clears the box
				// rather than throwing.
				showSecView.setSelected(showSecThumView.equals("true"));
				
				String showHomeButton = getDefaultValue(array.getArray(), "showHomeButton");
				showHomePage.setSelected(showHomeButton.equals("true"));
				
				String displayTypeValue = getDefaultValue(array.getArray(), "DisplayType");
				displayType.setSelected(displayTypeValue.equals("GridIcon"));
				
				serverText1.setText(getDefaultValue(array.getArray(), "Server1"));
				userName1.setText(getDefaultValue(array.getArray(), "UserName1"));
				password1.setText(getDefaultValue(array.getArray(), "Password1"));
				
				serverText2.setText(getDefaultValue(array.getArray(), "Server2"));
				userName2.setText(getDefaultValue(array.getArray(), "UserName2"));
				password2.setText(getDefaultValue(array.getArray(), "Password2"));
				
				serverText3.setText(getDefaultValue(array.getArray(), "Server3"));
				userName3.setText(getDefaultValue(array.getArray(), "UserName3"));
				password3.setText(getDefaultValue(array.getArray(), "Password3"));
				
				// Saving passwords is allowed exactly when a specifier keyed Password1 exists,
				// whatever its default value.
				allowSavePassword.setSelected(false);
				for(NSObject nsObject : array.getArray()) {
					if(nsObject instanceof NSDictionary) {
						NSDictionary nsDictionary = (NSDictionary)nsObject;
						NSObject keyObject = nsDictionary.get("Key");
						if(keyObject instanceof NSString) {
							NSString keyString = (NSString)keyObject;
							
							if(keyString.getContent().equals("Password1")) {
								allowSavePassword.setSelected(true);
							}
							
						}
					}
				}
				
				out.reset();
			}
		}catch(Exception ex){
			// Every parse failure surfaces as an unchecked IllegalArgumentException wrapping the
			// cause, and the buffer is not reset.
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Scans the specifiers in order and returns the string form of the first DefaultValue whose
	 * Key matches. It returns "" when no key matches or the match has no DefaultValue, so callers
	 * can use equals without a null check.
	 */
	private String getDefaultValue(NSObject[] array, String key)
	{
    	for(NSObject obj:array)  {
    		if(obj instanceof NSDictionary){
    			NSDictionary dict = (NSDictionary)obj;
    			NSObject obj2 = dict.get("Key");
    			if((obj2 instanceof NSString) && ((NSString)obj2).getContent().equals(key))
    			{
    				NSObject defaultValue = dict.get("DefaultValue");
    				return defaultValue == null ? "" : defaultValue.toString();
    			}
    		}
    	}
    	return "";
	}
	
    public void  parseMobileProvision (byte[] data) throws CertificateException, InvalidNameException{
		try{
			// The profile wraps an XML plist in binary data, so the slice runs from "<?xml"
			// through the end of "</plist>". For example, with "<?xml" at 60 and "</plist>" at
			// 900, the length is 900 + 8 - 60 = 848, covering bytes 60 to 907.
			int index = indexOf(data, "<?xml", 0);
			byte[] plist = new byte[indexOf(data, "</plist>", index) + "</plist>".length() - index];
			System.arraycopy(data, index, plist, 0, plist.length);
			NSDictionary keys = (NSDictionary)PropertyListParser.parse(plist);	
			keys = (NSDictionary)keys.get("Entitlements");
			// Only the Entitlements dictionary is kept, re-serialized as XML text.
			entitlements = keys.toXMLPropertyList();
		
		}catch(Exception ex){
			throw new IllegalArgumentException(ex);
		}
		
		byte[] APPLICATION_IDENTIFIER_PREFIX = "ApplicationIdentifierPrefix".getBytes();
		byte[] APPLICATION_IDENTIFIER = "application-identifier".getBytes();
		byte[] dataBegin = "<string>".getBytes();
		byte[] dataEnd = "</string>".getBytes();
		byte[] certificate = "DeveloperCertificates".getBytes();
		byte[] certificateBegin = "<data>".getBytes();
		byte[] certificateEnd = "</data>".getBytes();
		int start = 0;
		start = Utility.indexOfArray(data, APPLICATION_IDENTIFIER_PREFIX, start);
		start = Utility.indexOfArray(data, dataBegin, start);
		int end = Utility.indexOfArray(data, dataEnd, start + dataBegin.length);
		// The certificate search restarts at offset 0 and takes the first <data> block after
		// DeveloperCertificates, which is the first certificate's Base64 text.
		start = Utility.indexOfArray(data, certificate, 0);
		start = Utility.indexOfArray(data, certificateBegin, start) + certificateBegin.length;
		end = Utility.indexOfArray(data, certificateEnd, start);
		String certStr = new String(data, start, end - start).trim();
		// Tabs from the plist indentation are stripped, and PEM header and footer lines are added
		// so CertificateFactory accepts the Base64 body as an X.509 certificate.
		certStr = certStr.replace("\t", "");
		certStr = "-----BEGIN CERTIFICATE-----\r\n" + certStr + "\r\n"
				+ "-----END CERTIFICATE-----\r\n";
		byte[] certBytes = certStr.getBytes();
		
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		X509Certificate x509Certificate = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(certBytes));
		
		// The subject DN is parsed as an LDAP name; the first CN in getRdns order becomes the
		// signer text, and with no CN the field is left unchanged.
		LdapName ln = new LdapName(x509Certificate.getSubjectDN().getName());
		for(Rdn rdn: ln.getRdns()) {
			if (rdn.getType().equals("CN")) {
				signerText.setText(rdn.getValue().toString());
				break;
			}
		}
		
	    // The parsed certificate is handed to SignKeys after the signer text is set.
	    SignKeys.setCurrentCertificate(x509Certificate);
		
		// Searched from the start of the profile; the first <string> after the key gives the
		// identifier, used untrimmed.
		start = Utility.indexOfArray(data, APPLICATION_IDENTIFIER, 0);
		start = Utility.indexOfArray(data, dataBegin, start) + dataBegin.length;
		end = Utility.indexOfArray(data, dataEnd, start);
		identifierTextField.setText(new String(data, start, end - start));
	}
    
   	/**
   	 * Naive byte search returning the first index at or after offset where the pattern, encoded
   	 * with the default charset, matches. When nothing matches it returns 0, the start of the data,
   	 * rather than -1.
   	 */
   	private int indexOf(byte[] data, String string, int offset){
		byte[] pattern = string.getBytes();
		boolean find;
		for(int i=offset; i<data.length; i++){
			find = true;
			for(int j=0; j<pattern.length; j++){
				if(data[i + j] != pattern[j]){
					find = false;
					break;
				}
			}
			if(find){
				return i;
			}
		}
		return 0;
	}
	
	@Override
	public void startParse() {
		
	}

	@Override
	public void endParse() {
		// Runs after all entries, so the fields become editable only once every captured file has
		// filled its defaults.
		displayTextField.setText(ipa.getDisplayName());
				
		displayTextField.setEditable(true);
		supportEMailText.setEditable(true);
		aboutText.setEditable(true);
		datetimeText.setEditable(true);
		versionText.setEditable(true);
		
		serverText1.setEditable(true);
		userName1.setEditable(true);
		password1.setEditable(true);
		serverText2.setEditable(true);
		userName2.setEditable(true);
		password2.setEditable(true);
		serverText3.setEditable(true);
		userName3.setEditable(true);
		password3.setEditable(true);
		
		allowSavePassword.setEnabled(true);
		showSecView.setEnabled(true);
		showHomePage.setEnabled(true);
		displayType.setEnabled(true);
		globalUpdate.setEnabled(true);
	}
}
