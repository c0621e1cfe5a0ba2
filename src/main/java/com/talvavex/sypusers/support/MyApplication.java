/*
 * Loads the stored session at start: reads the app's version name, creates the cookie table in
 * SYP.db if needed, and copies the first row's cookie and username into cookie and mobile.
 * BaseActivity.loginExpired deletes from that same table to end a session.
 */
package com.talvavex.sypusers.support;

import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the session shared by every screen. cookie and cid are posted as they are, so they are
 * never null.
 */
public class MyApplication extends Application {

    public String cookie = "";
    public String cid = "";//推送客户端id
    public String mobile = "";
    public String source = "official";//安装渠道
    public String version = "";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SQLiteDatabase db = openOrCreateDatabase("SYP.db", MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS cookie(cookie TEXT, first TEXT, username TEXT, version TEXT, isFirst TEXT)");
        Cursor cursor = db.rawQuery("SELECT cookie, username FROM cookie", null);
        // A missing row or a null cookie leaves both at their empty defaults; a row with a cookie
        // but a null username sets mobile to null.
        if (cursor.moveToNext() && cursor.getString(0) != null) {
            cookie = cursor.getString(0);
            mobile = cursor.getString(1);
        }
        cursor.close();
        db.close();
    }
}
