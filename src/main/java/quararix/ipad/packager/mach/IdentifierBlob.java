/*
 * Lets a blob take a new bundle identifier and certificate name.
 */
package quararix.ipad.packager.mach;

public interface IdentifierBlob
{
	public void setIdentifier(String fullIdentifier, String certificateName);
}
