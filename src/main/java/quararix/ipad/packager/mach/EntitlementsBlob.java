package quararix.ipad.packager.mach;

import java.io.IOException;

import quararix.ipad.packager.IPA;
import quararix.ipad.packager.IPAInfoParseListener;
import quararix.ipad.packager.SeekableInputStream;

public class EntitlementsBlob extends Blob implements IdentifierBlob
{
	String entitlementsText;

	public void load(SeekableInputStream stream) throws IOException
	{
		super.load(stream);
		entitlementsText = new String(data);
	}

	/**
	 * Text that differs from IPAInfoParseListener.entitlements is replaced by it. Otherwise
	 * IPA.fullIdentifier is swapped for the new identifier, and the team identifier, where its key
	 * is present, for the part before the first '.'.
	 */
	public void setIdentifier(String fullIdentifier, String certificateName)
	{
		if (!entitlementsText.equals(IPAInfoParseListener.entitlements))
		{
			entitlementsText = IPAInfoParseListener.entitlements;
		}
		else
		{
			entitlementsText = entitlementsText.replace(IPA.fullIdentifier, fullIdentifier);

			String key = "<key>com.apple.developer.team-identifier</key>";
			int p = entitlementsText.indexOf(key);
			// Without the key there is no team ID to swap.
			if (p >= 0)
			{
				String startTag = "<string>";

				int s = entitlementsText.indexOf(startTag, p) + startTag.length();
				String endTag = "</string>";
				int e = entitlementsText.indexOf(endTag, s);

				String oldID = entitlementsText.substring(s, e);
				int idx = fullIdentifier.indexOf('.');

				// Every occurrence of the old team ID is replaced, not only the one under the key.
				entitlementsText = entitlementsText.replace(oldID, fullIdentifier.subSequence(0, idx));
			}
		}

		data = entitlementsText.getBytes();
		// length includes the 8 header bytes.
		length = (8 + data.length);
	}
}
