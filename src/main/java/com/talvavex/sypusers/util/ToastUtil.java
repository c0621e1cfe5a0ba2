package com.talvavex.sypusers.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void show(Context context, String info) {
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }

    /** For a place search that answered with an error code other than 1000. */
    public static void showerror(Context context, int rCode) {
        show(context, "搜索失败,错误码:" + rCode);
    }
}
