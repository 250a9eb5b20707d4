/*
 * Scales bitmaps to a given height or width, keeping aspect ratio, and converts dp to pixels.
 */
package com.quanovex.videocrop;

import android.content.Context;
import android.graphics.Bitmap;

public class DensityUtil {

    /**
     * 按高度等比缩放图片
     */
    public static Bitmap setBitmapHeightSize(Bitmap bitmap, int height) {
        // For example, 400x200 scaled to height 50 gives width 100; the floor of 1 keeps width
        // above zero.
        int width = Math.max(1, Math.round((float) bitmap.getWidth() / bitmap.getHeight() * height));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 按宽度等比缩放图片
     */
    public static Bitmap setBitmapWidthSize(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() / bitmap.getWidth() * width));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 is 4.5, giving 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
