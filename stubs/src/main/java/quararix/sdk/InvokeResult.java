/*
 * Stand-in for the portal server's client SDK (quararix.sdk), which cannot be had here: the
 * answer of ClientConnector.remoteInvoke.
 */
package quararix.sdk;

public class InvokeResult {
	private final boolean succeed;
	private final Object result;

	public InvokeResult(boolean succeed, Object result) {
		this.succeed = succeed;
		this.result = result;
	}

	public boolean isSucceed() {
		return succeed;
	}

	public Object getResult() {
		return result;
	}
}
