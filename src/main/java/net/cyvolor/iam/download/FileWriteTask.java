/*
 * Writes data carried by a download message into a file in the public Downloads directory on a
 * background thread, then reports the outcome as a toast. saveFile returns null on success or a
 * short code string on failure, and showResult maps those codes to messages, posting through the
 * UiThreadRunner when one was given. The name must resolve inside Downloads, an existing file of
 * that name is deleted first, and content is Base64-decoded or written as plain bytes.
 */
package net.cyvolor.iam.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.cyvolor.iam.extension.emulation.messaging.messages.download.DownloadDataMessage;
import net.cyvolor.iam.runtime.UiThreadRunner;

import org.xwalk.core.R;

/**
 * Task that writes a downloaded file to the filesystem.
 */
public class FileWriteTask extends AsyncTask<String, String, String> {

    private Context context;
    private UiThreadRunner callback;
    private String fileName;
    private String content;
    /**
     * Unboxed when writing, so a null value throws inside the try and ends as the Error code.
     */
    private Boolean base64Encoded;

    public FileWriteTask(DownloadDataMessage message, Context context, UiThreadRunner callback) {
        this.fileName = message.getFileName();
        this.base64Encoded = message.getBase64Encoded();
        this.content = message.getData();
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    @Override
    protected String doInBackground(String... args) {
        return saveFile(args);
    }

    protected String saveFile(String... args) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, fileName);
        // Same canonical-path check as a prefix test, e.g. ../../x returns Error before any file
        // is touched.
        if (!isInsideDirectory(dir, file)) {
            return "Error";
        }
        // A failed delete returns before the stream is opened, so the old file stays intact.
        if (file.exists() && !file.delete()) {
            return "CannotDeleteExistingFile";
        }
        OutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            if (base64Encoded) {
                // Malformed Base64 throws IllegalArgumentException, caught by the Throwable branch
                // as Error.
                byte[] fileBytes = Base64.decode(content, Base64.DEFAULT);
                fOut.write(fileBytes);
            } else {
                // Uses the platform default charset, which is UTF-8 on Android.
                fOut.write(content.getBytes());
            }
        } catch (IOException e) {
            Log.e("DownloadAnchorE", "Error closing file stream", e);
            return "ErrorWritingToFile";
        }
        catch (Throwable t) {
            Log.e("DownloadAnchorE", "General error downloading file", t);
            return "Error";
        } finally {
        	// Runs after every return once the stream was opened; a close failure is only logged
        	// and does not change the returned code.
        	try {
        		if(fOut != null) {
                    fOut.close();
                }
			} catch (IOException e) {
				Log.e("DownloadAnchorE", "Error closing output file stream", e);
			}
        }
        return null;
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    protected void showResult(String result) {
        if (result == null) {
            DownloadUtils.showToast(callback, context, context.getString(R.string.download_finished_toast) + fileName);
        } else {
            // Null is handled above because switching on a null String throws.
            switch (result) {
                case "CannotDeleteExistingFile":
                    DownloadUtils.showToast(callback, context, context.getString(net.serverdata.connectid.R.string.download_cannot_delete_existing_file_toast) + fileName);
                    break;
                case "ErrorWritingToFile":
                    DownloadUtils.showToast(callback, context, context.getString(net.serverdata.connectid.R.string.download_error_writing_file_toast) + fileName);
                    break;
                // Covers Error and any other code, appending it after the file name, e.g.
                // report.pdf Error.
                default:
                    DownloadUtils.showToast(callback, context, context.getString(net.serverdata.connectid.R.string.download_error_toast) + fileName + " " + result);
            }
        }
    }

}
