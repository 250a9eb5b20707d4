/*
 * Returns a new default WindowManager.LayoutParams each call, leaving every field to the caller.
 */
package com.quanovex.unirecord;

import android.view.WindowManager;

public class RecorderFakeUtils {

    /**
     * 悬浮窗的窗口参数；类型、格式、位置、标志和大小由 FloatingView 自己设置
     */
    public static WindowManager.LayoutParams getFakeRecorderWindowLayoutParams() {
        return new WindowManager.LayoutParams();
    }
}
