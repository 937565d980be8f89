/*
 * Hooks the XWalk view's resource loading so that each request is either left to the default
 * loader, served from app assets, or run through a chain of request filters whose deferred result
 * is wrapped for XWalk. A fresh RequestChain is taken from the provider for each request. Any
 * failure becomes a 404 response, and its cause is kept in lastError until a later load error for
 * an http URL logs and clears it. Progress changes of the active tab are forwarded to the
 * activity.
 */
package net.cyvolor.iam.extension.emulation.request.intercept;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Provider;

import net.cyvolor.iam.data.AssetUtils;
import net.cyvolor.iam.data.UrlUtils;
import net.cyvolor.iam.data.network.BridgeResponseFactory;
import net.cyvolor.iam.extension.emulation.request.intercept.resource.UploadAwareWebRequest;
import net.cyvolor.iam.extension.emulation.request.intercept.response.DeferredResponse;
import net.cyvolor.iam.state.ApplicationManager;
import net.cyvolor.iam.state.TabManager;
import net.cyvolor.iam.tab.TabView;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public class InterceptResourceClient extends XWalkResourceClient {

	/**
	 * A Provider rather than one chain, because an InterceptorChain walks its filters with a
	 * one-pass iterator and so can serve only a single request.
	 */
	private final Provider<RequestChain> chain;
	private final BridgeResponseFactory bridgeResponseFactory;
	/**
	 * Cause of the last failed interception, shared between shouldInterceptLoadRequest, which sets
	 * it, and onReceivedLoadError, which logs and clears it.
	 */
	private Throwable lastError;
	private Provider<XWalkWebResourceResponse> responseProvider;

	@Inject
	public InterceptResourceClient(XWalkView client, Provider<RequestChain> chain, Provider<XWalkWebResourceResponse> responseProvider, BridgeResponseFactory bridgeResponseFactory) {
		super(client);
		// The client registers itself on the view it is built for, so injecting it is enough to
		// install it.
		client.setResourceClient(this);
		this.chain = chain;
		this.responseProvider = responseProvider;
		this.bridgeResponseFactory = bridgeResponseFactory;
	}

	@Override
	public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
		// Header names are joined into one lowercase string such as "[accept, range]". The check
		// below therefore ignores case, and it also matches any header name that merely contains
		// "range".
		String headers = Arrays.toString(request.getRequestHeaders().keySet().toArray()).toLowerCase();

		if (headers.contains("range") || headers.contains("if-range")) {
			// Requests with range headers are left to the default loader.
			return null;
		}

		XWalkWebResourceResponse response = null;
		RequestChain chain = this.chain.get();
		try {
			String uri = request.getUrl().toString();
			// Everything after the last marker is taken as an asset path, so these URLs never
			// reach the filter chain.
			if (uri.contains("**LOCAL**")) {
				return loadLocal(view, uri);
			}

			UploadAwareWebRequest req = new UploadAwareWebRequest(request, view);
			// A null result means no filter produced a response, and returning null lets XWalk
			// load the URL normally.
			DeferredResponse deferredResponse = chain.proceed(req);
			if (deferredResponse != null) {
				response = bridgeResponseFactory.createResponse(deferredResponse);
			}
		} catch (Throwable e) {
			// Every throwable becomes a 404 here rather than propagating into XWalk, including the
			// IllegalArgumentException from loadLocal for a path that leaves the asset root.
			response = responseProvider.get();
			response.setStatusCodeAndReasonPhrase(404, "ERR_FILE_NOT_FOUND");
			Log.e("RequestInterceptor", "Error intercepting request.", e);
			lastError = e;
		}

		return response;
	}

	@Override
	public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
		// Only failing URLs starting with http log and clear lastError; other failures leave it
		// for a later one.
		if (failingUrl.startsWith("http")) {
			Log.e("RequestInterceptor", "Received WebResource error", lastError);
			lastError = null;
		}
	}

	@Override
	public void onProgressChanged(XWalkView client, int progressInPercent) {
		ApplicationManager ac = ApplicationManager.getInstance();
		TabManager tm = ac.getTabManager();
		// Only the active tab drives the progress display; progress from other tabs is ignored.
		if (client instanceof TabView && client == tm.getActiveTab()) {
			ac.getActivity().updateTabProgress((TabView) client, progressInPercent);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
		return false;
	}

	protected XWalkWebResourceResponse loadLocal(XWalkView view, String uri) throws UnsupportedEncodingException {
		XWalkWebResourceResponse response = responseProvider.get();
		String type = UrlUtils.guessMimeTypeFromName(uri);
		response.setMimeType(type);
		String normalized = uri.substring(uri.lastIndexOf("**LOCAL**")).replace("**LOCAL**", "");
		if (escapesAssetRoot(normalized) || escapesAssetRoot(Uri.decode(normalized))) {
			throw new IllegalArgumentException("Asset path outside of asset root: " + normalized);
		}

		// Text-like types are read as text and re-encoded as UTF-8. A null type and every other
		// type are read as raw bytes.
		if (type != null &&
				(type.startsWith("text") || type.equals("text/css") || type.equals("application/javascript") ||
						type.equals("application/xhtml+xml"))
				) {

			String output = AssetUtils.readTextAsset(view.getContext(), normalized);
			response.setData(new ByteArrayInputStream(output.getBytes("UTF-8")));
			response.setEncoding("utf-8");
		} else {
			response.setData(new ByteArrayInputStream(AssetUtils.readBytesAsset(view.getContext(), normalized)));
		}
		response.setStatusCodeAndReasonPhrase(200, "OK");
		return response;
	}

	/**
	 * Tracks directory depth across segments, with backslashes treated as slashes and empty or "."
	 * segments ignored. For "a/../../b" the depth goes 1, 0, then -1, so the method returns true
	 * at the second "..". The path "a/b/../c" never drops below zero.
	 */
	private static boolean escapesAssetRoot(String path) {
		int depth = 0;
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.equals("..")) {
				if (--depth < 0) {
					return true;
				}
			} else if (!segment.isEmpty() && !segment.equals(".")) {
				depth++;
			}
		}
		return false;
	}
}
