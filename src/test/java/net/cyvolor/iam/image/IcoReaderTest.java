/*
 * Assembles ICO files byte by byte in the format's little-endian layout and checks that IcoReader
 * decodes both a paletted BMP entry and a PNG entry from one file. ico writes the header, a
 * directory of sixteen-byte entries, then the images in the same order, while bmp builds an icon
 * DIB whose AND mask makes one pixel transparent.
 */
package net.cyvolor.iam.image;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcoReaderTest {

    /** An ICO file holding the given images, each a PNG or a BMP DIB. */
    public static byte[] ico(byte[]... images) {
        // The header takes 6 bytes and each directory entry 16, so with two images the first image
        // starts at 38.
        int offset = 6 + 16 * images.length;
        int size = offset;
        for (byte[] image : images) {
            size += image.length;
        }
        ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // Reserved zero, type 1 for icons, then the image count.
        out.putShort((short) 0).putShort((short) 1).putShort((short) images.length);
        for (byte[] image : images) {
            // The first int zeroes width, height, colour count and the reserved byte; then planes
            // 1, 32 bits, the data length and its offset. With bmp() first (64 bytes at 38), the
            // PNG entry's offset is 102.
            out.putInt(0).putShort((short) 1).putShort((short) 32).putInt(image.length).putInt(offset);
            offset += image.length;
        }
        for (byte[] image : images) {
            out.put(image);
        }
        return out.array();
    }

    public static byte[] png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A square bitmap of the given side, encoded as PNG at full quality.
        Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A 2x2 BMP, 4 bits a pixel, two palette colours: red, blue / blue, transparent. */
    static byte[] bmp() {
        // A 40-byte info header, two 4-byte palette entries, then two rows of pixels and two rows
        // of mask, each padded to 4 bytes.
        ByteBuffer out = ByteBuffer.allocate(40 + 8 + 8 + 8).order(ByteOrder.LITTLE_ENDIAN);
        // Height 4 is twice the image height because an icon DIB stacks the colour rows and the
        // AND mask; 4 bits a pixel, no compression, 2 palette colours used.
        out.putInt(40).putInt(2).putInt(4).putShort((short) 1).putShort((short) 4)
                .putInt(0).putInt(0).putInt(0).putInt(0).putInt(2).putInt(0);
        out.putInt(0x00ff0000).putInt(0x000000ff);          // palette: red, blue
        // The high nibble is the left pixel, so the bottom row reads blue, red and the top row
        // red, blue, matching the checks at y 1 and y 0.
        out.putInt(0x10).putInt(0x01);                      // rows bottom-up: [1,0], [0,1]
        // 0x40 sets the second bit of the bottom mask row, so pixel (1,1), red by colour, comes
        // out transparent.
        out.putInt(0x40).putInt(0);                         // AND mask: bottom row's second pixel
        return out.array();
    }

    @Test
    public void readsPngAndBmpEntries() throws Exception {
        byte[] data = ico(bmp(), png(4));
        // Entries come back in directory order, so the BMP is read first and the 4-pixel PNG
        // second.
        IcoReader.IconSet set = new IcoReader(data, 0, data.length).read();

        Bitmap bmp = set.bitmaps.next();
        assertEquals(2, bmp.getWidth());
        assertEquals(2, bmp.getHeight());
        assertEquals(Color.RED, bmp.getPixel(0, 0));
        assertEquals(Color.BLUE, bmp.getPixel(1, 0));
        assertEquals(Color.BLUE, bmp.getPixel(0, 1));
        assertEquals(Color.TRANSPARENT, bmp.getPixel(1, 1));
        assertEquals(4, set.bitmaps.next().getWidth());
    }
}
