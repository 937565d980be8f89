/*
 * Builds a system DownloadManager request on a background thread and enqueues it back on the main
 * thread. createRequest targets the public Downloads directory, refuses names that resolve outside
 * it and deletes an older file of the same name; startDownload shows an error toast for a null
 * request, or registers a completion receiver and enqueues. The receiver matches broadcasts
 * against the id that enqueue returned, shows a finished toast and unregisters itself.
 */
package net.cyvolor.iam.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.cyvolor.iam.state.ApplicationManager;

import org.xwalk.core.R;

/**
 * Task that enqueues a download with the system download manager.
 */
public class EnqueueDownloadTask extends AsyncTask<Void, DownloadManager.Request, DownloadManager.Request> {

    private Context context;
    /**
     * Set from enqueue once the receiver is registered; each completion broadcast is compared with
     * it.
     */
    private long downloadId;
    private String fileName;
    private String url;
    private String userAgent;

    public EnqueueDownloadTask(String filename, String url, String userAgent, Context context) {
        this.fileName = filename;
        this.url = url;
        this.userAgent = userAgent;
        this.context = context;
    }

    @Override
    protected void onPostExecute(DownloadManager.Request request) {
        startDownload(request);
    }

    @Override
    protected DownloadManager.Request doInBackground(Void... args) {
        return createRequest(args);
    }

    protected DownloadManager.Request createRequest(Void... args) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, fileName);
        // E.g. a fileName of ../x.apk resolves to the parent of Downloads and fails the check; the
        // null return becomes an error toast in startDownload.
        if (!isInsideDirectory(dir, file)) {
            Log.e("StandardDownloadE", "File name " + fileName + " does not resolve inside directory " + dir.getPath());
            return null;
        }
        DownloadManager.Request request = new DownloadManager.Request(DownloadUtils.parseUri(url));
        request.setTitle(fileName);
        request.setDescription(url);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.addRequestHeader("User-Agent", userAgent);
        // Sends the app's cookies for this URL so the download is made with the same session as
        // the page.
        request.addRequestHeader("Cookie", ApplicationManager.getInstance().getCookieManager().getCookie(url));

        // Delete the file if it already exists
        if (file.exists() && !file.delete()) {
            // A failed delete only logs; the request is still returned.
            Log.i("StandardDownloadE", "Cannot delete existing file " + fileName + " in directory " + dir.getPath() + ", a new file will be created");
        }
        return request;
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as DownloadsOther from passing the
            // prefix test, and rejects an empty name that resolves to the directory itself; an
            // IOException counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    protected void startDownload(DownloadManager.Request request) {
        if (request == null) {
            DownloadUtils.showToast(null, context, context.getString(net.serverdata.connectid.R.string.download_error_toast) + fileName);
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast comes for every completed download: only this one's shows its toast.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
                    // Here context is onReceive's parameter, which shadows the task's field.
                    DownloadUtils.showToast(null, context, context.getString(R.string.download_finished_toast) + fileName);
                    EnqueueDownloadTask.this.context.unregisterReceiver(this);
                }
            }
        };
        // Registering before enqueue leaves no gap for a missed completion; onReceive runs on the
        // main thread, so it cannot run before this method returns and downloadId is set.
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = dm.enqueue(request);
    }

}
