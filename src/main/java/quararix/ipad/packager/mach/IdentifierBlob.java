package quararix.ipad.packager.mach;

/**
 * Blobs that rewrite themselves for a new bundle identifier and certificate name, updating their
 * own length.
 */
public abstract interface IdentifierBlob
{
	public abstract void setIdentifier(String paramString1, String paramString2);
}
