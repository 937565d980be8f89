/*
 * Copies an input stream to an output stream in 4096-byte chunks until end of stream, then
 * flushes. An IOException is logged with the given id and not rethrown. Neither stream is closed
 * here.
 */
package net.cyvolor.iam.extension.emulation.request.intercept;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Singleton;

@Singleton
public class StreamPipe {

	public void pipe(String id, InputStream in, OutputStream out) {
		try {
			byte buf[] = new byte[4096];

			for (int amount = in.read(buf); amount != -1; amount = in.read(buf)) {
				out.write(buf, 0, amount);
			}
			out.flush();
		} catch (IOException e) {
			Log.e("StreamPipe", "Unable to continue pipe [" + id + "]", e);
		}
	}

}
