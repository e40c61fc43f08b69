/*
 * Updates the identifier of the first table item, read as a RequirementBlob, and adds its length
 * change to this table.
 */
package quararix.ipad.packager.mach;

/**
 * 设置RequirementBlob的ID
 * 
 *
 */
public class RequirementsBlob extends TableBlob implements IdentifierBlob {

	@Override
	public void setIdentifier(String fullIdentifier, String certificateName) {
		RequirementBlob req = (RequirementBlob) items.get(0).blob;
		int oldLength = req.length;
		req.setIdentifier(fullIdentifier, certificateName);
		length += req.length - oldLength;
	}
}
