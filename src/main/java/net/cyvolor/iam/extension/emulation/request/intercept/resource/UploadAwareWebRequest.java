/*
 * Wraps a web resource request together with the view that issued it. Each standard accessor
 * delegates to the wrapped request and returns null or false when no request was given. The two
 * extra accessors read from the view only when it is a TabView, which is how HttpResourceFetcher
 * gets the tab's file uploader.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.resource;

import android.net.Uri;

import java.io.InputStream;
import java.util.Map;

import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;

import net.cyvolor.iam.tab.TabView;
import net.cyvolor.iam.upload.FileUploader;

public class UploadAwareWebRequest implements XWalkWebResourceRequest {

    private XWalkWebResourceRequest request;
    private XWalkView view;

    public UploadAwareWebRequest(XWalkWebResourceRequest request, XWalkView view) {
        this.request = request;
        this.view = view;
    }

    @Override
    public Uri getUrl() {
        return request != null
                ? request.getUrl() : null;
    }

    @Override
    public boolean isForMainFrame() {
        return request != null
                ? request.isForMainFrame() : false;
    }

    @Override
    public boolean hasGesture() {
        return request != null
                ? request.hasGesture() : false;
    }

    @Override
    public String getMethod() {
        return request != null
                ? request.getMethod() : null;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return request != null
                ? request.getRequestHeaders() : null;
    }

    @Override
    public InputStream getData() {
        return request != null
                ? request.getData() : null;
    }

    /**
     * Returns false for any view that is not a TabView; otherwise returns the tab's isSkipHistory
     * flag.
     */
    public boolean isFromBackgroundPage() {
        return view instanceof TabView
                ? ((TabView) view).isSkipHistory() : false;
    }

    /**
     * Returns null for any view that is not a TabView, and HttpResourceFetcher then skips upload
     * detection.
     */
    public FileUploader getFileUploader() {
        return view instanceof TabView
                ? ((TabView) view).getFileUploader() : null;
    }

}
