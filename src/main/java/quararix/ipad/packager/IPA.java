/*
 * Describes one app inside an ipa archive. Archive paths are built from the app name and
 * executable name: for appName "Demo" the app folder is "Payload/Demo.app/", the executable is
 * "Payload/Demo.app/Demo", and the signature manifest is
 * "Payload/Demo.app/_CodeSignature/CodeResources".
 */
package quararix.ipad.packager;

public class IPA {
	
	public static final String PAYLOAD = "Payload/";
	
	private String appName;
	
	/**
	 * Static, so setFullIdentifier on any instance changes the value every IPA instance returns.
	 */
	public static String fullIdentifier;
	
	private String identifier;

	private String executable;

	private String displayName;
	
	public IPA() {
	}
	
	public IPA(String appName) {
		this.appName = appName;
		// The executable defaults to the app name until setExecutable overrides it.
		this.executable = appName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getAppPath() {
		return PAYLOAD + appName + ".app/";
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	public String getFullIdentifier() {
		return fullIdentifier;
	}
	
	public void setFullIdentifier(String fullIdentifier) {
		IPA.fullIdentifier = fullIdentifier;
	}
	
	public String getExecutablePath() {
		return getAppPath() + executable;
	}
	
	public String getExecutable() {
		return executable;
	}
	
	public void setExecutable(String executable) {
		this.executable = executable;
	}
	
	public String getCodeResourcesPath() {
		return getAppPath() + "_CodeSignature/CodeResources";
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
}
