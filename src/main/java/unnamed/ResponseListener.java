/*
 * Callbacks that a request listener implements: one for a reply, one for a status.
 */
package unnamed;

public abstract class ResponseListener {
	public abstract void onResponse(int requestId, String response, byte[] data);
	public abstract void onStatus(int status);
}
