// Stand-in for the uni-app / Weex host's WXSDKInstance (not served by any registry):
// the page instance that the host hands each module; only getContext() is called.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
