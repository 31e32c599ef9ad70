/*
 * Reads the system display metrics, not an activity's; dp2px rounds to nearest, e.g. 10 dp at
 * density 1.5 gives 15 px.
 */
package cn.brimetec.chat.moment.third.utils;

import android.content.res.Resources;

public class ScreenUtils {
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
