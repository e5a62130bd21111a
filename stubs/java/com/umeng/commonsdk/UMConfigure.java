// Stand-in for Umeng analytics' UMConfigure (not served here): nothing is sent, the start is
// only logged.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init " + channel);
    }

    public static void setProcessEvent(boolean enable) {
    }
}
