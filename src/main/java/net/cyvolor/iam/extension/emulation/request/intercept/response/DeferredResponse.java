/*
 * Wraps ResponseData whose work runs lazily. run executes it at most once under this object's
 * lock, then publishes the result, so listeners added before or after that point all see the
 * finished response.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.response;

public class DeferredResponse {

	private final Signal<ResponseData> listeners = new Signal<>();

	private boolean done = false;

	private final ResponseData response;

	public DeferredResponse(ResponseData response) {
		this.response = response;
	}

	public Signal<ResponseData> getListeners() {
		return listeners;
	}

	synchronized void run() {
		if (!done) {
			response.run();
			listeners.publish(response);
			done = true;
		}
	}

	ResponseData getResponse() {
		return response;
	}
}
