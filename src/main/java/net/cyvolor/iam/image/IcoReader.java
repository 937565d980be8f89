/*
 * Decodes every image of an ICO byte range into bitmaps. The constructor slices the range into a
 * little-endian buffer, so every offset, including those stored in the directory, counts from the
 * start of the range. read checks the header, walks the directory and calls readImage for each
 * entry, turning any out-of-range read into an IOException. readImage passes embedded PNG data to
 * BitmapFactory and otherwise unpacks the bitmap rows itself.
 */
package net.cyvolor.iam.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the images of an ICO file: the directory (6-byte header, 16-byte entries), each entry
 * being a PNG or a BMP DIB with doubled height, its colours followed by an AND mask.
 */
public class IcoReader {
    private final ByteBuffer data;

    public IcoReader(byte[] data, int offset, int length) {
        this.data = ByteBuffer.wrap(data, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    public IconSet read() throws IOException {
        try {
            if (data.getShort(0) != 0 || data.getShort(2) != 1) {
                throw new IOException("Not an ICO file");
            }
            // The count is unsigned 16-bit; the mask keeps values above 32767 from turning
            // negative.
            int count = data.getShort(4) & 0xffff;
            List<Bitmap> bitmaps = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Entry i starts at 6 + 16 * i, so entry 2 is at 38; its byte size is at +8 and
                // its image offset at +12.
                int entry = 6 + 16 * i;
                bitmaps.add(readImage(data.getInt(entry + 12), data.getInt(entry + 8)));
            }
            IconSet set = new IconSet();
            set.bitmaps = bitmaps.iterator();
            return set;
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Truncated ICO file", e);
        }
    }

    private Bitmap readImage(int offset, int size) {
        if (data.getInt(offset) == 0x474e5089) { // "\x89PNG"
            return BitmapFactory.decodeByteArray(data.array(), data.arrayOffset() + offset, size);
        }
        int width = data.getInt(offset + 4);
        // The stored height covers both the colours and the mask, so it is halved: 64 becomes 32.
        int height = data.getInt(offset + 8) / 2;
        int bits = data.getShort(offset + 14);
        int colours = data.getInt(offset + 32);
        // A zero palette count means a full palette for 8 bits or fewer, for example 16 colours at
        // 4 bits.
        if (colours == 0 && bits <= 8) {
            colours = 1 << bits;
        }
        // The palette follows the DIB header, whose first field is the header's own size.
        int palette = offset + data.getInt(offset);
        int pixels = palette + 4 * colours;
        // Rows are padded to 4 bytes: width 10 at 4 bits is 40 bits, rounded up to 64 bits, which
        // is 8 bytes.
        int stride = (width * bits + 31) / 32 * 4;
        int mask = pixels + stride * height;
        int maskStride = (width + 31) / 32 * 4;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Rows are stored bottom-up, so output row y reads stored row height - 1 - y; the mask
            // is stored the same way.
            int row = pixels + stride * (height - 1 - y);
            int maskRow = mask + maskStride * (height - 1 - y);
            for (int x = 0; x < width; x++) {
                int colour;
                if (bits == 32) {
                    colour = data.getInt(row + 4 * x);
                } else if (bits == 24) {
                    // The little-endian short supplies the two low bytes and the third byte fills
                    // bits 16 to 23; alpha is forced opaque.
                    colour = 0xff000000 | (data.getShort(row + 3 * x) & 0xffff) | (data.get(row + 3 * x + 2) & 0xff) << 16;
                } else {
                    int bit = x * bits;
                    // Indexed pixels are packed high bits first: at 4 bits, x = 3 gives bit 12,
                    // byte 1 and a shift of 8 - 4 - 4 = 0, which is the low nibble.
                    int index = (data.get(row + bit / 8) >> (8 - bits - bit % 8)) & ((1 << bits) - 1);
                    colour = 0xff000000 | data.getInt(palette + 4 * index) & 0xffffff;
                }
                // A set mask bit makes the pixel fully transparent; 32-bit images keep their own
                // alpha and skip the mask.
                if (bits != 32 && (data.get(maskRow + x / 8) >> (7 - x % 8) & 1) != 0) {
                    colour = 0;
                }
                argb[y * width + x] = colour;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    public static class IconSet {
        public Iterator<Bitmap> bitmaps;
    }
}
