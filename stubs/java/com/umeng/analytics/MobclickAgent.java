// Stand-in for Umeng analytics' MobclickAgent (not served here): nothing is collected.
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode { AUTO }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
