/*
 * Drives the parking screens under Robolectric against the Backend, whose JSON state the tests
 * read to check what each screen posted and edit to change what it will answer. When one screen
 * opens another, the test starts the second screen by hand from the Intent the first one opened,
 * and hands the result back with receiveResult. Some tests type or pull while holding the Backend
 * class lock, then idle the main looper, so that a reply lands at a moment the test chooses.
 */
package com.talvavex.sypusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavex.sypusers.activity.AccountDetailsActivity;
import com.talvavex.sypusers.activity.ChargingRulesActivity;
import com.talvavex.sypusers.activity.CurrentParkingActivity;
import com.talvavex.sypusers.activity.InvoiceApplicationActivity;
import com.talvavex.sypusers.activity.LoginActivity;
import com.talvavex.sypusers.activity.NoSenseParkingActivity;
import com.talvavex.sypusers.activity.ParkingCouponActivity;
import com.talvavex.sypusers.activity.ParkingRecordActivity;
import com.talvavex.sypusers.activity.PersonalCollectionActivity;
import com.talvavex.sypusers.activity.QuickRechargeActivity;
import com.talvavex.sypusers.activity.SelectParkingCouponActivity;
import com.talvavex.sypusers.activity.WantStopActivity;
import com.talvavex.sypusers.service.DemoIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Want to stop, current parking, parking records and charging rules. */
public class ParkingTest extends AppTestSupport {

    /**
     * Returns the first Backend parking row whose berth_sn matches; a berth with no parking gives
     * null, as the arrears test asserts.
     */
    private static JSONObject parkingAt(String berth) throws Exception {
        return find("parkings", "berth_sn", berth);
    }

    /** Waits until a reply's message is queued on the main thread, and leaves it unhandled. */
    private static void waitForReply() throws InterruptedException {
        // Polls every 20 ms for at most 10000 ms, which is about 500 polls. It returns quietly on
        // timeout, so a missing reply shows up later as a failed assertion rather than here.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * The arrears list shares lv_show with other screens; waiting for exactly arrears rows makes
     * sure the start-up reply has been shown before the test goes on.
     */
    private static WantStopActivity wantStop(int arrears) {
        WantStopActivity screen = start(WantStopActivity.class);
        waitForRows(screen.findViewById(R.id.lv_show), arrears);
        return screen;
    }

    /**
     * The month-card block ends up VISIBLE when the berth has a card for this user and GONE
     * otherwise. Waiting for the expected value makes sure the berth lookup reply has arrived.
     */
    private static void enterBerth(WantStopActivity screen, String berth, int cardShown) {
        type(screen, R.id.ed_berth_number, berth);
        waitFor(() -> screen.findViewById(R.id.layout_month_card).getVisibility() == cardShown);
    }

    /** Picks a coupon on the coupon screen the way the user does, and hands the choice back. */
    private static void chooseCoupon(WantStopActivity screen, int row) {
        // The coupon screen is started here from the Intent the tap opened, because Robolectric
        // does not start it by itself.
        tap(screen, R.id.layout_parking_coupon);
        Intent request = opened(screen);
        SelectParkingCouponActivity coupons = start(SelectParkingCouponActivity.class, request);
        ListView list = coupons.findViewById(R.id.lv_show);
        // The coupon list shows three coupons for these users; row indexes count from 0 within
        // them.
        waitForRows(list, 3);
        // A negative row stands for the no-coupon choice.
        if (row < 0) {
            tap(coupons, R.id.tv_no_coupon);
        } else {
            list.performItemClick(list, row, row);
        }
        // Delivers the coupon screen's result to the request that opened it, as the system would
        // when the coupon screen finishes.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
    }

    @Test
    public void wantStopWithAMonthCardAndACouponStartsParking() throws Exception {
        // USER_A has no arrears, a month card on berth 100002 and coupons, so parking should go
        // through with both card and coupon.
        signIn(USER_A);
        WantStopActivity screen = wantStop(0);
        enterBerth(screen, "100002", View.VISIBLE);
        assertEquals("MC2026001", text(screen, R.id.tv_card_sn));
        // The agree box is checked by default, so the stop can be posted without tapping it.
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_agree)).isChecked());
        chooseCoupon(screen, 0);
        assertEquals("3元停车券", text(screen, R.id.tv_select_coupon));
        assertEquals("1张", text(screen, R.id.tv_count));
        tap(screen, R.id.btn_stop);
        waitForToast("停车成功");
        assertTrue(screen.isFinishing());
        // The posted card_id 81 and user_coupon_id 500 are the ids of USER_A's card and first
        // coupon in the Backend state.
        assertEquals("81", parkingAt("100002").getString("card_id"));
        assertEquals("500", parkingAt("100002").getString("user_coupon_id"));
    }

    @Test
    public void noCouponChoiceResetsTheLabelAndPostsNone() throws Exception {
        signIn(USER_A);
        WantStopActivity screen = wantStop(0);
        enterBerth(screen, "300002", View.GONE);
        // Picking coupon 1 first and then no coupon checks that the second choice clears the first
        // one rather than keeping it.
        chooseCoupon(screen, 1);
        chooseCoupon(screen, -1);
        assertEquals("请选择停车券", text(screen, R.id.tv_select_coupon));
        assertEquals("", text(screen, R.id.tv_count));
        tap(screen, R.id.btn_stop);
        waitForToast("停车成功");
        // No coupon is posted as an empty id, and berth 300002 has no card, so its card_id is "0".
        assertEquals("", parkingAt("300002").getString("user_coupon_id"));
        assertEquals("0", parkingAt("300002").getString("card_id"));
    }

    @Test
    public void berthNumberIsSixCharacters() {
        signIn(USER_A);
        WantStopActivity screen = wantStop(0);
        // Seven characters are typed but only six are kept, so the field has a length limit of
        // six.
        type(screen, R.id.ed_berth_number, "1000021");
        assertEquals("100002", text(screen, R.id.ed_berth_number));
        // Five characters are accepted by the field but refused when the stop is tapped, so the
        // check runs on submit.
        type(screen, R.id.ed_berth_number, "10000");
        tap(screen, R.id.btn_stop);
        assertEquals("请输入完整的泊位号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void arrearsBlockParkingUnlessAMonthCardMatches() throws Exception {
        signIn(USER_B);
        // USER_B has one arrears row, which must load before the berth is typed.
        WantStopActivity screen = wantStop(1);
        ListView arrears = screen.findViewById(R.id.lv_show);
        // Builds row 0 straight from the adapter so its views can be read and clicked without a
        // layout pass.
        View row = arrears.getAdapter().getView(0, null, arrears);
        assertEquals("¥6.1", ((TextView) row.findViewById(R.id.tv_arrears)).getText().toString());
        row.findViewById(R.id.tv_recharge).performClick();
        assertOpened(screen, QuickRechargeActivity.class);

        // Berth 100003 has no card for USER_B, so the arrears still block parking and no parking
        // row is stored.
        enterBerth(screen, "100003", View.GONE);
        tap(screen, R.id.btn_stop);
        assertEquals("请先充值缴费", ShadowToast.getTextOfLatestToast());
        assertEquals(null, parkingAt("100003"));

        // The lookup for 200002 answers only after the berth has been cut to 20000.
        synchronized (Backend.class) {
            type(screen, R.id.ed_berth_number, "200002");
            type(screen, R.id.ed_berth_number, "20000");
        }
        // Waits for the late 200002 reply to be queued, then runs it. The stop that follows must
        // still be refused, because 20000 is what the field holds when the reply arrives.
        waitForReply();
        shadowOf(Looper.getMainLooper()).idle();
        tap(screen, R.id.btn_stop);
        assertEquals("请先充值缴费", ShadowToast.getTextOfLatestToast());
        // Typing the full berth again brings its card into view; a matching card lets parking go
        // ahead despite the arrears, with card 82 posted.
        enterBerth(screen, "200002", View.VISIBLE);
        tap(screen, R.id.btn_stop);
        waitForToast("停车成功");
        assertEquals("82", parkingAt("200002").getString("card_id"));
    }

    @Test
    public void currentParkingRunsTimeAndRefreshesOnPullAndPush() throws Exception {
        // USER_A starts with a single running parking on berth 100001.
        signIn(USER_A);
        CurrentParkingActivity screen = start(CurrentParkingActivity.class);
        ListView list = screen.findViewById(R.id.lv_show);
        waitForRows(list, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("100001", ((TextView) row.findViewById(R.id.tv_berth_number)).getText().toString());
        // Only the start of the duration is checked, because the seconds after it keep running.
        assertTrue(((TextView) row.findViewById(R.id.tv_current_parking_length)).getText().toString().startsWith("01时30分"));
        assertEquals("¥4.00", ((TextView) row.findViewById(R.id.tv_incurred_expenses)).getText().toString());
        assertEquals("¥2.00", ((TextView) row.findViewById(R.id.tv_day_price)).getText().toString());

        // Copies the 100001 row through its JSON text, so the copy gets its own berth without
        // changing the original, and adds it as a second parking.
        Backend.state().getJSONArray("parkings").put(new JSONObject(parkingAt("100001").toString()).put("berth_sn", "100004"));
        // A pull-down refresh must reload the list and show the added row.
        pull(screen.findViewById(R.id.refresh_view), true);
        waitForRows(list, 2);

        Backend.state().getJSONArray("parkings").put(new JSONObject(parkingAt("100001").toString()).put("berth_sn", "200003"));
        // A push payload delivered through the intent service must also reload the list, this time
        // to three rows.
        Robolectric.buildService(DemoIntentService.class, new Intent().putExtra("payload", "parking started")).create().startCommand(0, 1);
        waitForRows(list, 3);

        // Both ended-parking pushes are handled while the Backend lock is held, so they are
        // processed before any reply arrives. Afterwards the test waits until no dialog shown in
        // the test is still showing.
        synchronized (Backend.class) {
            for (int push = 0; push < 2; push++) {
                Robolectric.buildService(DemoIntentService.class, new Intent().putExtra("payload", "parking ended")).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void servicePhoneIsCalledOnceAllowed() {
        signIn(USER_A);
        CurrentParkingActivity screen = start(CurrentParkingActivity.class);
        tap(screen, R.id.tv_service_phone);
        // The first tap only asks for CALL_PHONE, since the permission is not granted yet.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // After the grant, the same tap places the call with the service number.
        tap(screen, R.id.tv_service_phone);
        Intent call = opened(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());
    }

    @Test
    public void chargingRulesOfARowListEachWeekdayOnce() {
        signIn(USER_A);
        CurrentParkingActivity parking = start(CurrentParkingActivity.class);
        ListView rows = parking.findViewById(R.id.lv_show);
        waitForRows(rows, 1);
        // Clicking row 0 must pass that row's berth number to the charging rules screen.
        rows.performItemClick(rows, 0, 0);
        Intent intent = opened(parking);
        assertEquals("100001", intent.getStringExtra("berth_number"));
        // A controller is kept so the screen can be taken through a stop and restart later.
        ActivityController<ChargingRulesActivity> controller = Robolectric.buildActivity(ChargingRulesActivity.class, intent).setup();
        ListView rules = controller.get().findViewById(R.id.lv_show);
        // Seven rows, one per weekday; the first row is Monday's rule.
        waitForRows(rules, 7);
        assertEquals("20元", text(controller.get(), R.id.tv_cap));
        assertEquals("周一 08:00-20:00 2.00元/小时 免费15分钟", rules.getAdapter().getItem(0));
        // The current adapter is remembered so the test can tell when the restart has loaded a new
        // one.
        Object shown = rules.getAdapter();
        controller.pause().stop().restart().start().resume();
        waitFor(() -> rules.getAdapter() != shown);
        // After the reload the list still has seven rows, so a reload replaces the rows and does
        // not append to them.
        assertEquals(7, rules.getAdapter().getCount());
    }

    @Test
    public void recordsPageUpToTheLastPage() throws Exception {
        signIn(USER_A);
        ParkingRecordActivity screen = start(ParkingRecordActivity.class);
        ListView list = screen.findViewById(R.id.lv_show);
        // A page holds ten records; USER_A has 23 in total, so pages load 10, 20, then 23.
        waitForRows(list, 10);
        JSONObject user = find("users", "mobile", USER_A);
        // Removing the records field makes the Backend answer the next page with an error. Putting
        // it back afterwards lets the same page load on the next pull.
        Object records = user.remove("records");
        pull(screen.findViewById(R.id.refresh_view), false);
        waitForToast("服务器错误");
        user.put("records", records);
        pull(screen.findViewById(R.id.refresh_view), false);
        waitForRows(list, 20);
        pull(screen.findViewById(R.id.refresh_view), false);
        waitForRows(list, 23);
        // A pull past the last page loads nothing more and leaves the count at 23.
        pull(screen.findViewById(R.id.refresh_view), false);
        waitForToast("数据已经全部加载完毕");
        assertEquals(23, list.getAdapter().getCount());

        // The refreshed page reaches the shown list only with the message that tells the list.
        synchronized (Backend.class) {
            // The pull-down refresh goes back to page one, so the list is expected to drop back to
            // ten rows.
            pull(screen.findViewById(R.id.refresh_view), true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The refreshed page is sent but not yet handled; the layout pass below and waitForRows
        // let it reach the list.
        waitForReply();
        // A layout pass of its own, as the list gets when the screen around it changes size.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
        waitForRows(list, 10);
    }

    @Test
    public void expiredSessionDropsTheCookieAndOpensLoginOnAClearedTask() {
        // Each of these screens calls the Backend when it starts. The same lng and lat extras are
        // given to every screen.
        Class<?>[] screens = {ParkingRecordActivity.class, WantStopActivity.class, NoSenseParkingActivity.class,
                PersonalCollectionActivity.class, InvoiceApplicationActivity.class, AccountDetailsActivity.class, ParkingCouponActivity.class};
        for (Class<?> screen : screens) {
            // Signing in with this number gives a session the Backend answers as expired.
            signIn("13999999999");
            // The toast is reset on every pass so each screen's own toast is the one checked.
            ShadowToast.reset();
            @SuppressWarnings("unchecked")
            Activity activity = start((Class<Activity>) screen, new Intent(app(), screen).putExtra("lng", "119.95").putExtra("lat", "31.78"));
            Intent login = opened(activity);
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // The flags must be exactly these two, so the screens behind are cleared and login
            // opens as a new task.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
            assertEquals("登录失效,请重新登录", ShadowToast.getTextOfLatestToast());
            // An empty cookie table shows the stored session was deleted, not just ignored.
            Cursor rows = app().openOrCreateDatabase("SYP.db", 0, null).rawQuery("SELECT * FROM cookie", null);
            assertEquals(0, rows.getCount());
            rows.close();
        }
    }
}
