/*
 * Checks the main screen's four tabs, the update check, back-to-exit, nearby lots and messages.
 * The tabs are fragments, and the test finds the visible one by scanning the fragment manager for
 * a fragment of the wanted class that is not hidden. The update check is steered by the updateDay
 * saved in the title preferences and by the version in the Backend state. Rows are read straight
 * from the list adapters, and clicks open Intents that are started by hand.
 */
package com.talvavex.sypusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavex.sypusers.activity.MessageDetailActivity;
import com.talvavex.sypusers.activity.ParkingActivity;
import com.talvavex.sypusers.activity.ParkingDetailActivity;
import com.talvavex.sypusers.fragment.MessageFragment;
import com.talvavex.sypusers.fragment.MyFragment;
import com.talvavex.sypusers.fragment.NearbyFragment;
import com.talvavex.sypusers.fragment.ParkingFragment;
import com.talvavex.sypusers.model.NewMessage;
import com.talvavex.sypusers.model.ParkingAddress;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The four tabs (update check, exit), nearby lots and messages. */
public class TabsTest extends AppTestSupport {

    /**
     * Returns the first fragment of the given class that is not hidden, or null if there is none.
     */
    private static Fragment shown(ParkingActivity parking, Class<?> tab) {
        for (Fragment f : parking.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f) && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    private static void saveUpdateDay(String day) {
        app().getSharedPreferences("title", 0).edit().putString("updateDay", day).commit();
    }

    private static String today(long plusDays) {
        // 86400000 ms is one day, so today(1) is tomorrow's date and today(-3) is three days ago,
        // in yyyy-MM-dd form in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + plusDays * 86400000L));
    }

    @Test
    public void tabsSwitchFragmentsAndBackTwiceExits() {
        signIn(USER_A);
        ParkingActivity parking = start(ParkingActivity.class);
        assertTrue(shown(parking, ParkingFragment.class) != null);
        int[][] tabs = {{R.id.layout_nearby, R.id.tv_nearby_text}, {R.id.layout_msg, R.id.tv_msg_text}, {R.id.layout_my, R.id.tv_my_text}};
        Class<?>[] fragments = {NearbyFragment.class, MessageFragment.class, MyFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            tap(parking, tabs[i][0]);
            // The fragment switch is posted, so the looper is idled before checking.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown(parking, fragments[i]) != null);
            // Each tap must hide the parking fragment as well as show the chosen one.
            assertNull(shown(parking, ParkingFragment.class));
            assertEquals(parking.getResources().getColor(R.color.main_color), ((TextView) parking.findViewById(tabs[i][1])).getCurrentTextColor());
        }

        // The first back only shows a toast and does not finish the screen.
        parking.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(parking.isFinishing());
        SecurityManager before = System.getSecurityManager();
        // The manager allows every permission, so the old one can be put back, and turns any
        // System.exit into a SecurityException that the test can catch.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            parking.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Reached only if the second back returns without calling System.exit.
            throw new AssertionError("a second back did not exit");
        } catch (SecurityException exited) {
            assertTrue(parking.isFinishing());
        } finally {
            // Restores the previous manager so later tests can exit normally.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void updateDialogOnTheSavedDayPostponesToTomorrow() {
        signIn(USER_A);
        // With today saved as the update day and a newer version on the Backend, the update dialog
        // appears.
        saveUpdateDay(today(0));
        start(ParkingActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1.修复已知问题\n2.优化停车体验", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg)).getText().toString());
        // The negative button moves the saved day to tomorrow.
        tapDialog(R.id.btn_neg);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(today(1), app().getSharedPreferences("title", 0).getString("updateDay", ""));
    }

    @Test
    public void updateCheckWaitsForTheSavedDayAndANewVersion() throws Exception {
        signIn(USER_A);
        saveUpdateDay(today(1));
        start(ParkingActivity.class);
        // Gives the version check time to answer, then runs what it queued; no dialog may appear
        // when the saved day is tomorrow.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        saveUpdateDay(today(-3));
        // Making the Backend version equal to the app's version keeps the dialog away even when
        // the saved day is three days past.
        Backend.state().getJSONObject("version").put("version", app().version);
        start(ParkingActivity.class);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void nearbyListsLotsNearestFirstAndOpensADetail() {
        signIn(USER_A);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.7715);
        here.setLongitude(119.9560);
        // This position is the first lot's position, so its distance reads 0.0km and it sorts
        // first.
        shadowOf((LocationManager) app().getSystemService(Activity.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ParkingActivity parking = start(ParkingActivity.class);
        tap(parking, R.id.layout_nearby);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shown(parking, NearbyFragment.class).getView().findViewById(R.id.lv_show);
        waitForRows(list, 3);
        ParkingAddress nearest = (ParkingAddress) list.getAdapter().getItem(0);
        assertEquals("局前街路侧泊位", nearest.parking_name);
        assertEquals("0.0km", nearest.distance);

        list.performItemClick(list, 1, 1);
        Intent detail = opened(parking);
        assertEquals(ParkingDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail Intent carries row 1's longitude as a string.
        assertEquals("119.956", detail.getStringExtra("lng"));
        ParkingDetailActivity screen = start(ParkingDetailActivity.class, detail);
        // Row 1 starts out as a saved lot; the tap changes the label and the saved state.
        waitFor(() -> "取消收藏".equals(text(screen, R.id.tv_collection_text)));
        tap(screen, R.id.layout_collection);
        waitFor(() -> "收藏".equals(text(screen, R.id.tv_collection_text)));
        tap(screen, R.id.tv_back);
        // Handing back the detail's result updates the row, so is_collection of row 1 becomes "0".
        shadowOf(parking).receiveResult(detail, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("0", ((ParkingAddress) list.getAdapter().getItem(1)).is_collection);
    }

    @Test
    public void messagesShowNewestFirstAndOpenTheirPage() {
        signIn(USER_A);
        ParkingActivity parking = start(ParkingActivity.class);
        tap(parking, R.id.layout_msg);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shown(parking, MessageFragment.class).getView().findViewById(R.id.lv_show);
        waitForRows(list, 2);
        // Row 0 has the latest add_time, so messages are listed newest first.
        assertEquals("2026-12-10 09:00:00", ((NewMessage) list.getAdapter().getItem(0)).add_time);
        list.performItemClick(list, 1, 1);
        Intent message = opened(parking);
        assertEquals("http://m.service.example/message/1", message.getStringExtra("url"));
        MessageDetailActivity page = start(MessageDetailActivity.class, message);
        // The detail page loads the message URL passed in the Intent into its WebView.
        assertEquals("http://m.service.example/message/1", shadowOf((WebView) page.findViewById(R.id.wv_detail)).getLastLoadedUrl());
    }
}
