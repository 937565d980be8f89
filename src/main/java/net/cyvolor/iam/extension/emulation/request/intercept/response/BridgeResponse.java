/*
 * Adapts a DeferredResponse to XWalk's response type. Each getter first runs the deferred
 * response, which executes only once, and then reads the value from its ResponseData. Running it
 * also fires the DeferredResponse listeners, so header edits made by filters are applied before
 * the first value is returned. The constructor reads the parent's private bridge field by
 * reflection and exposes it through getBridge.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.response;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceResponse;

public class BridgeResponse extends XWalkWebResourceResponse {

	// The private "bridge" field of XWalkWebResourceResponse, read reflectively.
	private static Field bridgeField;

	static {
		try {
			bridgeField = XWalkWebResourceResponse.class.getDeclaredField("bridge");
			bridgeField.setAccessible(true);
		} catch (NoSuchFieldException e) {
			// A missing field fails class initialisation, so the class cannot be used at all.
			throw new ExceptionInInitializerError(e);
		}
	}

	private final Object bridge;
	private final DeferredResponse delegate;

	public BridgeResponse(XWalkView view, DeferredResponse delegate) throws IllegalAccessException {
		super(view);
		// The field is read after super(view), so it holds whatever the parent constructor set.
		bridge = bridgeField.get(this);
		this.delegate = delegate;
	}

	public Object getBridge() {
		return bridge;
	}

	@Override
	public String getMimeType() {
		return loadDelegate().getMimeType();
	}

	@Override
	public String getEncoding() {
		return loadDelegate().getEncoding();
	}

	@Override
	public int getStatusCode() {
		return loadDelegate().getStatusCode();
	}

	@Override
	public String getReasonPhrase() {
		return loadDelegate().getReasonPhrase();
	}

	@Override
	public Map<String, String> getResponseHeaders() {
		return loadDelegate().getResponseHeaders();
	}

	@Override
	public InputStream getData() {
		return loadDelegate().getData();
	}

	private ResponseData loadDelegate() {
		// Running from every getter costs little after the first call, because
		// DeferredResponse.run is guarded by its done flag.
		delegate.run();
		return delegate.getResponse();
	}
}
