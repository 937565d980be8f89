package net.cyvolor.iam.data.error;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

/**Utility to convert a Bundle object into a string and to convert the string back into a Bundle object.
 *
 */
public class BundleCodec {

  /**
   * Convert a bundle into a base64 encoded string
   * @param theBundle    The Bundle to convert
   * @return    Base64 encoded string representing the bundle parameter.
   */
  public static String encode(final Bundle theBundle) {
    final Parcel parcel = Parcel.obtain();
    // A null bundle throws here before any parcel is written.
    theBundle.writeToParcel(parcel, 0);

    final byte[] bytes = parcel.marshall();
    // The bytes are copied out by marshall, so the parcel can be recycled before encoding.
    parcel.recycle();

    return Base64.encodeToString(bytes,Base64.DEFAULT);
  }

  /**
   *  Convert a string into a bundle
   * @param    theData  Base64 encoded representation of a {@code android.os.Bundle}.
   * @return  Bundle object
   */
  public static Bundle decode(final String theData) {
    final byte[] bytes = Base64.decode(theData,Base64.DEFAULT);
    final Parcel parcel = Parcel.obtain();

    parcel.unmarshall(bytes, 0, bytes.length);
    // Unmarshalling leaves the position at the end, so it must be rewound before reading.
    parcel.setDataPosition(0);

    // The result is only readable by a compatible platform parcel format; a string that is not
    // valid Base64 throws during decoding.
    final Bundle bundle = new Bundle();
    bundle.readFromParcel(parcel);
    parcel.recycle();

    return bundle;
  }
}
