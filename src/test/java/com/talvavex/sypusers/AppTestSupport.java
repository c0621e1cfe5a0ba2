/*
 * Base for the Robolectric app tests: before each test it starts the Backend and reseeds it, and
 * after each it turns both payment switches off. Its helpers seed a signed-in session, start
 * screens through Robolectric, tap, type and read views, build pull gestures and search the
 * Backend's state. Most helpers end in waitFor, because the app answers on worker threads and its
 * results only reach the views when the main looper is idled.
 */
package com.talvavex.sypusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavex.sypusers.support.MyApplication;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Runs the app's screens against the backend replacement, reseeded for every test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static final String USER_A = "13800000001";
    protected static final String USER_B = "13800000002";

    @Before
    public void reseedBackend() throws Exception {
        Backend.start();
        Backend.reset();
    }

    @After
    public void payUnpaid() {
        // The switches are static, so without this a paid answer would carry over into later
        // tests.
        AlipayShadow.paid = false;
        WeChatShadow.paid = false;
    }

    protected static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Stores a seeded session the way LoginActivity stores one after a login. */
    protected static void signIn(String mobile) {
        SQLiteDatabase db = app().openOrCreateDatabase("SYP.db", 0, null);
        // The row and the application's cookie and mobile fields all carry the same
        // SID=seed-<mobile> cookie.
        db.execSQL("insert into cookie(cookie,first,username,version,isFirst) values(?,?,?,?,?)",
                new Object[]{"SID=seed-" + mobile, "true", mobile, app().version, "false"});
        db.close();
        app().cookie = "SID=seed-" + mobile;
        app().mobile = mobile;
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app(), screen));
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, while the worker threads talk to the backend. */
    protected static void waitFor(Condition condition) {
        // Wall-clock deadline of 10 seconds, checked after each failed test of the condition.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // An exception in the condition fails the test at once instead of being retried.
                throw new AssertionError(e);
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; latest toast: " + ShadowToast.getTextOfLatestToast());
            }
            try {
                // Sleeping 20 ms between rounds leaves the worker threads time to reach the
                // Backend and post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void waitForRows(ListView list, int rows) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
    }

    /** The next screen the activity opened, once it has opened one. */
    protected static Intent opened(Activity activity) {
        // peek leaves the intent in place while waiting; get then removes it, so successive calls
        // return the started screens in order.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void assertOpened(Activity activity, Class<?> screen) {
        assertEquals(screen.getName(), opened(activity).getComponent().getClassName());
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a button of the latest dialog. */
    protected static void tapDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
    }

    /** A finger pulling down (refresh) or up (load more) across the view, 8 px a move. */
    protected static void pull(ViewGroup view, boolean down) {
        ListView list = (ListView) view.getChildAt(0);
        // The list is moved to its first or last row, laid out over 100 ms of looper time, and
        // scrolled far down for an upward pull, so the layout's edge check sees it at the matching
        // end.
        list.setSelection(down ? 0 : list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.scrollListBy(down ? 0 : 100000);
        long t = SystemClock.uptimeMillis();
        float from = down ? 100 : 500, to = down ? 500 : 100;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
        for (int step = 1; step <= 50; step++) {
            // For an upward pull y runs from 500 to 100, so step 1 is at 492 and step 50 at 100:
            // 400 px in 8 px moves, well past three touch slops.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step, MotionEvent.ACTION_MOVE, 10, from + (to - from) * step / 50, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 51, MotionEvent.ACTION_UP, 10, to, 0));
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /** The first object of the backend's state list whose key holds value, or null. */
    protected static JSONObject find(String list, String key, String value) throws Exception {
        JSONArray all = Backend.state().getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            // getString throws when an entry lacks the key, so every entry before a match must
            // carry it.
            if (all.getJSONObject(i).getString(key).equals(value)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }
}
