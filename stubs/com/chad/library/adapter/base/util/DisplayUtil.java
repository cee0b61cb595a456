// Stand-in for BaseRecyclerViewAdapterHelper 2.x: dp to px conversion.
package com.chad.library.adapter.base.util;

import android.content.Context;

public final class DisplayUtil {
    private DisplayUtil() {
    }

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
