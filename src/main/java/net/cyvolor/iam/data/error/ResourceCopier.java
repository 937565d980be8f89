/*
 * Streams a raw Android resource into a file, copying in 1024-byte chunks. The target is either an
 * explicit path or a name in the app's private files area via openFileOutput. Copy failures are
 * logged and not rethrown. Only a null destination raises a RuntimeException.
 */
package net.cyvolor.iam.data.error;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.cyvolor.iam.state.ApplicationManager;

/**Utility class to copy resources
 *
 */
public class ResourceCopier {

  /**
   * Copy a resource from the raw resources section to a local file system location
   * @param resourceId
   * @param outputFileSettings
   */
  public void copyRawResourceToFile(final int resourceId, final File outputFileSettings) {
    InputStream is = null;
    OutputStream fos = null;
    if(outputFileSettings != null) {
      // Missing parent directories are created first. The mkdirs result is not checked, so a
      // failure shows up as an exception from FileOutputStream, which is caught below.
      outputFileSettings.getParentFile().mkdirs();
      try {
        fos = new FileOutputStream(outputFileSettings);

        is = ApplicationManager.getContext().getResources().openRawResource(resourceId);
        final byte[] data = new byte[1024];
        int size = 0;
        // read returns -1 at end of stream. Each write uses the chunk's actual size, so a final
        // partial buffer adds no stale bytes.
        while((size = is.read(data)) >0 ) {
          fos.write(data, 0, size);
        }
      } catch(final Throwable e) {
        Log.e(ResourceCopier.class.getSimpleName(), "Unable to copy the settings from resources to settings storage", e);
      } finally {
        if(is != null) {
          try { is.close(); } catch(final Exception ignored) {}
        }
        if(fos != null) {
          try { fos.close(); } catch(final Exception ignored) {}
        }
      }
    } else {
      Log.e(ResourceCopier.class.getSimpleName(), "outputSettings is missing, cannot copy settings from resources to settings location");
      throw new RuntimeException("outputSettings is missing, cannot copy settings from resources to settings location");
    }
  }

  /**
   * Copy a resource from the raw resources section to the normal internal area
   * @param resourceId
   * @param destinationFileName
   * @param mode
   */
  public void copyRawResourceToStorage(final int resourceId, final String destinationFileName, final int mode){
    InputStream is =  null;
    OutputStream fos =  null;
    if(destinationFileName != null) {
      try {
        // mode goes to openFileOutput. With Context.MODE_PRIVATE, as ConnectionHelper passes, the
        // file is written under the app's files directory and replaces any existing content.
        fos = ApplicationManager.getContext().openFileOutput(destinationFileName,mode);

        is = ApplicationManager.getContext().getResources().openRawResource(resourceId);
        final byte[] data = new byte[1024];
        int size = 0;
        while((size = is.read(data))>0) {
          fos.write(data,0,size);
        }
      } catch(final Throwable e) {
        Log.e(ResourceCopier.class.getSimpleName(), "Unable to copy the resource to local storage", e);
      } finally {
        if(is != null) {
          try { is.close(); } catch(final Exception ignored) {}
        }
        if(fos !=  null) {
          try { fos.close(); } catch(final Exception ignored) {}
        }
      }
    } else {
      Log.e(ResourceCopier.class.getSimpleName(), "destinationFileName is missing, cannot copy file from resources");
      throw new RuntimeException("destinationFileName is missing, cannot copy file from resources");
    }
  }
}
