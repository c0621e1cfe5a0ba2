package com.talvavex.sypusers.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.activity.LoginActivity;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * When msg is one of the server's login-expired texts, drops the stored session, opens the
     * login screen on a cleared task and returns true.
     */
    public static boolean loginExpired(Activity activity, String msg) {
        for (int error : new int[]{R.string.error1, R.string.error2, R.string.error3, R.string.error4}) {
            if (activity.getString(error).equals(msg)) {
                Toast.makeText(activity, "登录失效,请重新登录", Toast.LENGTH_SHORT).show();
                activity.openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null).execSQL("delete from cookie");
                activity.startActivity(new Intent(activity, LoginActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
        }
        return false;
    }

    /**
     * Sends request on a worker thread. A reply whose status is "true" reaches handler as what,
     * with its data as text in obj; any other reply as 2 with its msg; a failure as 3.
     */
    public static void request(final Request request, final int what, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
                    if ("true".equals(jsonObject.getString("status"))) {
                        handler.obtainMessage(what, jsonObject.optString("data")).sendToTarget();
                    } else {
                        handler.obtainMessage(2, jsonObject.getString("msg")).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    /** Shows what request() reported as failed: the server's msg (2) or a network failure (3). */
    public static void showFailure(Activity activity, Message msg) {
        if (msg.what == 3) {
            Toast.makeText(activity, "网络异常,请查看网络连接", Toast.LENGTH_SHORT).show();
        } else if (!loginExpired(activity, (String) msg.obj)) {
            Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
        }
    }
}
