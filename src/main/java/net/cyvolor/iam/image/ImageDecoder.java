package net.cyvolor.iam.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**Specialised image decoder to handle ICO files.
 *
 */
public class ImageDecoder
    extends BaseImageDecoder {

  /**
   * Constructor
   * @param loggingEnabled
   */
  public ImageDecoder(final boolean loggingEnabled) {
    super(loggingEnabled);
  }

  /**
   * Decode an image based on an image info. Images and streams could be in different file formats (e.g. icons)
   */
  @Override
  public Bitmap decode(final ImageDecodingInfo imageDecodingInfo) throws IOException {
    Bitmap result = null;
    final String uri = imageDecodingInfo.getOriginalImageUri();
    // Only URIs whose last dot is followed by ".ico" take the icon path; a dot at index 0 or no
    // dot at all falls through to the standard decoder.
    if(!TextUtils.isEmpty(uri) && uri.lastIndexOf('.') > 0 && uri.substring(uri.lastIndexOf('.')).startsWith(".ico")) {
      final InputStream imageStream = getImageStream(imageDecodingInfo);
      // A missing stream returns null at once and never reaches the standard decoder.
      if(imageStream == null) {
        L.e("No stream for image [%s]", imageDecodingInfo.getImageKey());
        return result;
      }

      try {
        // Read the bytes from the stream into a buffer
        final byte[] data = IOUtils.toByteArray(imageStream);

        // Convert the image into ICO objects
        final IcoReader reader = new IcoReader(data,0,data.length);
        // The whole stream is buffered in memory before parsing, so very large files cost their
        // full size in heap.
        final IcoReader.IconSet list = reader.read();

        // Find the icon with the largest image
        Bitmap largest = null;
        if(list != null && list.bitmaps != null) {
          if(list.bitmaps.hasNext()) {
            do {
              final Bitmap converted = list.bitmaps.next();
              // The widest bitmap wins; a null first entry is replaced by the next non-null one,
              // and on equal widths the earlier entry is kept.
              if(largest == null || converted != null && converted.getWidth() > largest.getWidth()) {
                largest = converted;
              }
            } while(list.bitmaps.hasNext());

            result = largest;
          }
        }
      } finally {
        // The stream is closed even when reading or parsing throws, and such exceptions propagate
        // instead of falling back.
        IoUtils.closeSilently(imageStream);
      }

      // Fall back to the standard decoder when no icon could be read
      if(result != null) {
        return result;
      }
    }

    // Reached for non-icon URIs and for icon files that yielded no bitmap.
    return super.decode(imageDecodingInfo);
  }
}
