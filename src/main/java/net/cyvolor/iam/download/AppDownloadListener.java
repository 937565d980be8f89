package net.cyvolor.iam.download;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import net.serverdata.connectid.R;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.xwalk.core.XWalkDownloadListener;

/**
 * Handles download requests coming from the web view.
 */
public class AppDownloadListener extends XWalkDownloadListener {

    /** Used for logging. */
    private static final String TAG = AppDownloadListener.class.getSimpleName();

    private final Context context;

    public AppDownloadListener(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Chooses a file name, first from the URL, then from the Content-Disposition header if one is
     * given, and hands http-style URLs to the system download manager.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long size) {
        Log.i(TAG, String.format("url = %s\n userAgent = %s\n contentDisposition = %s\n mimetype = %s\n contentLength = %d", url, userAgent, contentDisposition, mimetype, size));

        // Attempt to get the filename for the download as we need to write the file to the appropriate directory on the filesystem
        String filename = DownloadUtils.getFileName(url);
        // The header's filename parameter overrides the name taken from the URL; only the first
        // header element is searched.
        if ((null != contentDisposition) && (contentDisposition.toLowerCase().contains("filename"))) {
            BasicHeader headerContentDisposition = new BasicHeader("content-disposition", contentDisposition);
            HeaderElement[] elements = headerContentDisposition.getElements();
            NameValuePair headerNameValuePair = null;
            if (elements.length > 0) {
                headerNameValuePair = elements[0].getParameterByName("filename");
            }
            if (headerNameValuePair != null) {
                filename = headerNameValuePair.getValue();
            }
        }

        if (DownloadUtils.hasWritePermission(context)) {

            // If the download is not a supported scheme then we cant handle it (Eg 'blob' files are created from JS)
            if (url.toLowerCase().startsWith("blob") || url.toLowerCase().startsWith("data")) {
                Log.e(TAG, "Standard Android downloader cannot download URL of type " + url);
                Toast.makeText(context, context.getString(R.string.download_cannot_download_toast), Toast.LENGTH_SHORT).show();

            } else {
                // If we don't have a valid filename then we need to let the user know
                if (filename != null && !filename.isEmpty()) {
                    DownloadUtils.showToast(null, context, context.getString(R.string.download_file_toast) + filename);
                    EnqueueDownloadTask enqueueTask = new EnqueueDownloadTask(filename, url, userAgent, context);
                    enqueueTask.execute();
                } else {
                    Log.e(TAG, "Standard Android downloader cannot establish filename from download URL " + url);
                    DownloadUtils.showToast(null, context, context.getString(R.string.download_missing_filename_toast));
                }
            }
        } else {
            // The permission is asked for at run time; the next download can then go ahead.
            if (context instanceof Activity) {
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
            DownloadUtils.showToast(null, context, context.getString(R.string.download_missing_write_permission_toast));
        }
    }
}
