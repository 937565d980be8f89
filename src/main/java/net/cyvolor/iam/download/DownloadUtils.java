package net.cyvolor.iam.download;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.Callable;

import net.cyvolor.iam.runtime.UiThreadRunner;

public class DownloadUtils {

    /** TAG for debug messages. */
    private static final String TAG = DownloadUtils.class.getSimpleName();

    public static Uri parseUri(String url){
        // Turns form-encoded '+' into "%20" so spaces survive Uri parsing; a literal plus sign in
        // the URL is changed as well.
        String correctedUrl = url.replace("+", "%20");
        return Uri.parse(correctedUrl);
    }

    /**
     * Returns the decoded last path segment without any query string, or null when there is no
     * '/'. Example: "a/b%20c.pdf?x=1" gives "b c.pdf". A URL ending in '/' gives an empty string.
     */
    public static String getFileName(String contentUrl) {
        String filename = null;
        int filenameIndex = contentUrl.lastIndexOf("/");
        if (filenameIndex != -1) {
            filename = Uri.decode(contentUrl.substring(filenameIndex + 1));
            // The query is cut after decoding, so an encoded "%3F" in the name also truncates it.
            int qm = filename.indexOf("?");
            if (qm != -1) {
                filename = filename.substring(0, qm);
            }
        }
        return filename;
    }

    /**
     * Find out if the browser has write permission to save the downloaded file to the filesystem.
     */
    public static boolean hasWritePermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This method will show a toast message to the user.
     * If the input callback reference is null, then the method assumes that
     * it is being called on the UI thread, otherwise it uses the given
     * callback to post the Toast onto the UI thread where looper exception will not occur.
     * @param runner  Instance of UiThreadRunner
     * @param context  Context used to display the message
     * @param message   The message to display
     */
    public static void showToast(final UiThreadRunner runner, final Context context, final String message) {
        if (runner != null) {
            try {
                runner.callOnUiThread(new Callable<Void>() {
                    @Override
                    public Void call() {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        return null;
                    }
                });
            }
            catch(Exception e) {
                Log.e(TAG, "Error raising toast to UI thread", e);
            }
        } else {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

}
