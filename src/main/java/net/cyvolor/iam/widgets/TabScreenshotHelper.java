/*
 * Makes tab-switcher thumbnails: captureScreenshot draws a view scaled to a fixed width, and
 * getDefaultScreenshot lazily builds one white bitmap at the full thumbnail size for tabs with no
 * capture.
 */
package net.cyvolor.iam.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * Makes the small tab previews that the tab switcher shows.
 */
public class TabScreenshotHelper {
    private final int thumbnailWidth;
    private final int thumbnailHeight;
    private Bitmap defaultScreenshot;

    public TabScreenshotHelper(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in density-independent units; at density 2 a thumbnail is 240 by 360 pixels.
        thumbnailWidth = (int) (120 * density);
        thumbnailHeight = (int) (180 * density);
    }

    /**
     * Draws the view scaled down to the thumbnail width; null while the view has no size.
     */
    public Bitmap captureScreenshot(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        // The height keeps the view's aspect ratio: a 1080 by 1920 view at width 240 gives scale
        // 0.222 and height 426, and never less than 1.
        float scale = (float) thumbnailWidth / width;
        Bitmap bitmap = Bitmap.createBitmap(thumbnailWidth, Math.max(1, (int) (height * scale)),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        view.draw(canvas);
        return bitmap;
    }

    public Bitmap getDefaultScreenshot() {
        // Created on the first call; every later call returns the same instance.
        if (defaultScreenshot == null) {
            defaultScreenshot = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
            defaultScreenshot.eraseColor(Color.WHITE);
        }
        return defaultScreenshot;
    }
}
