package ch.lordaro.mtel.selfcare.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Bitmap scaling helpers.
 */
public class BitmapUtils {

    /**
     * Scales src down, keeping its aspect ratio, so that neither side exceeds the system's
     * notification large-icon size. The result is sent as a PNG byte[] intent extra, so it must
     * stay small. A bitmap that already fits (or null) is returned as it is.
     */
    public static Bitmap scaleBitmapForNotificationBar(Context context, Bitmap src) {
        if (src == null || context == null) {
            return src;
        }
        int maxW = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int maxH = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        int w = src.getWidth();
        int h = src.getHeight();
        // Non-positive system sizes leave the bitmap unscaled.
        if (maxW <= 0 || maxH <= 0 || (w <= maxW && h <= maxH)) {
            return src;
        }
        // One factor for both sides keeps the aspect ratio. Example: 400x200 with a 128x128 limit
        // gives min(0.32, 0.64) = 0.32, so 128x64.
        float scale = Math.min((float) maxW / w, (float) maxH / h);
        // At least 1, so a very thin image is not rounded to a zero size, which createScaledBitmap
        // rejects.
        int newW = Math.max(1, Math.round(w * scale));
        int newH = Math.max(1, Math.round(h * scale));
        // A new bitmap is returned; src is not recycled and stays with the caller.
        return Bitmap.createScaledBitmap(src, newW, newH, true);
    }
}
