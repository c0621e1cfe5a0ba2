/*
 * Robolectric tests of the account screens, each signing in a seeded user and then driving screens
 * by taps and typing. Robolectric does not launch the next screen itself, so a test takes the
 * intent a screen started with opened() and builds that screen with start(), moving through a flow
 * one screen at a time. Results are checked on the screens, in the latest toast, in the Backend's
 * state and in the cookie table of SYP.db.
 */
package com.talvavex.sypusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavex.sypusers.activity.AboutUsActivity;
import com.talvavex.sypusers.activity.AccountSecurityActivity;
import com.talvavex.sypusers.activity.AgreementActivity;
import com.talvavex.sypusers.activity.AgreementPrivacyActivity;
import com.talvavex.sypusers.activity.ChangePasswordActivity;
import com.talvavex.sypusers.activity.ExplainActivity;
import com.talvavex.sypusers.activity.HelpActivity;
import com.talvavex.sypusers.activity.InviteFriendsActivity;
import com.talvavex.sypusers.activity.LoginActivity;
import com.talvavex.sypusers.activity.NoSenseParkingActivity;
import com.talvavex.sypusers.activity.ParkingActivity;
import com.talvavex.sypusers.activity.ParkingCouponActivity;
import com.talvavex.sypusers.activity.ParkingDetailActivity;
import com.talvavex.sypusers.activity.PersonalCollectionActivity;
import com.talvavex.sypusers.activity.PrivacyActivity;
import com.talvavex.sypusers.activity.RefundInfoActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Account security, the agreement and help pages, invites, coupons, favourites and plates. */
public class AccountTest extends AppTestSupport {

    /**
     * Taps the my tab and idles the main looper so the fragment switch runs. Returns the view of
     * the first fragment that is not hidden, or null when every fragment is hidden.
     */
    private static View myTab(ParkingActivity parking) {
        tap(parking, R.id.layout_my);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : parking.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f.getView();
            }
        }
        return null;
    }

    /**
     * True while the Backend still holds a user with this mobile; the unsubscribe test reads it
     * before and after deleting an account.
     */
    private static boolean hasUser(String mobile) throws Exception {
        return find("users", "mobile", mobile) != null;
    }

    /**
     * Opens account security with the balance extra the my tab would pass, so a test picks the
     * branch by the balance string alone.
     */
    private static AccountSecurityActivity security(String balance) {
        return start(AccountSecurityActivity.class, new Intent(app(), AccountSecurityActivity.class).putExtra("balance", balance));
    }

    @Test
    public void myTabOpensAccountSecurityWhichLogsOut() throws Exception {
        signIn(USER_A);
        ParkingActivity parking = start(ParkingActivity.class);
        View my = myTab(parking);
        // The my tab shows USER_A's seeded balance with a ¥ sign, while the extra it passes to
        // account security carries only the number.
        waitFor(() -> "¥50.00".equals(((TextView) my.findViewById(R.id.tv_balance)).getText().toString()));
        my.findViewById(R.id.tv_security).performClick();
        Intent intent = opened(parking);
        assertEquals("50.00", intent.getStringExtra("balance"));
        AccountSecurityActivity screen = start(AccountSecurityActivity.class, intent);
        assertEquals(USER_A, text(screen, R.id.tv_mobile));
        tap(screen, R.id.btn_sign_out);
        tapDialog(R.id.btn_pos);
        Intent login = opened(screen);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // assertEquals on the whole flag set means no flag other than these two may be present.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        // Signing out must empty the cookie table, including the row signIn inserted, and the
        // Backend must drop the session keyed by that cookie.
        Cursor rows = app().openOrCreateDatabase("SYP.db", 0, null).rawQuery("SELECT * FROM cookie", null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertFalse(Backend.state().getJSONObject("sessions").has("SID=seed-" + USER_A));
    }

    @Test
    public void unsubscribeAsksForARefundAccountOnlyWithABalanceLeft() throws Exception {
        // Three accounts cover three balances: a negative one is refused with a toast, zero goes
        // through a confirmation dialog, and a positive one first asks where to refund.
        signIn("13800000003");
        tap(security("-5.0"), R.id.tv_sign_out);
        // Read without waiting, so the refusal toast must be shown during the tap itself.
        assertEquals("当前账户已欠费，请先充值后再注销", ShadowToast.getTextOfLatestToast());

        signIn(USER_B);
        AccountSecurityActivity zero = security("0.00");
        tap(zero, R.id.tv_sign_out);
        tapDialog(R.id.btn_pos);
        waitForToast("注销成功");
        assertFalse(hasUser(USER_B));

        signIn("13800000004");
        AccountSecurityActivity positive = security("25.5");
        tap(positive, R.id.tv_sign_out);
        // A positive balance opens the refund screen instead of a dialog, showing the balance
        // string as given with a ¥ sign.
        RefundInfoActivity refund = start(RefundInfoActivity.class, opened(positive));
        assertEquals("¥25.5", text(refund, R.id.tv_balance));
        tap(refund, R.id.btn_refund);
        // With both fields empty the refund is refused and the account stays.
        waitForToast("请填写退款渠道和账号");
        assertTrue(hasUser("13800000004"));
        type(refund, R.id.ed_channel, "支付宝");
        type(refund, R.id.ed_account, "13800000004");
        tap(refund, R.id.btn_refund);
        // The refund screen closes itself once the deletion has gone through.
        waitFor(() -> refund.isFinishing());
        assertFalse(hasUser("13800000004"));
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        signIn(USER_A);
        AccountSecurityActivity screen = security("50.00");
        tap(screen, R.id.tv_change_password);
        ChangePasswordActivity change = start(ChangePasswordActivity.class, opened(screen));
        type(change, R.id.ed_old_password, "654321");
        type(change, R.id.ed_new_password, "abc12345");
        tap(change, R.id.btn_change_password);
        waitForToast("原密码错误");
        // Only the old password is retyped the second time; the new field keeps abc12345.
        type(change, R.id.ed_old_password, "123456");
        tap(change, R.id.btn_change_password);
        waitForToast("密码修改成功");
        assertTrue(change.isFinishing());
        // Index 0 of users is taken to be USER_A, whose stored password must now be the new one.
        assertEquals("abc12345", Backend.state().getJSONArray("users").getJSONObject(0).getString("password"));
    }

    @Test
    public void agreementPrivacyHelpAndAboutPagesOpen() {
        signIn(USER_A);
        AgreementPrivacyActivity pages = start(AgreementPrivacyActivity.class);
        tap(pages, R.id.fl_agreement);
        AgreementActivity agreement = start(AgreementActivity.class, opened(pages));
        // Each web page must load exactly this URL.
        assertEquals("http://m.service.example/agreement", shadowOf((WebView) agreement.findViewById(R.id.wv_detail)).getLastLoadedUrl());
        // The same pages screen is tapped twice; each opened() call takes the next screen it
        // started.
        tap(pages, R.id.fl_privacy);
        PrivacyActivity privacy = start(PrivacyActivity.class, opened(pages));
        assertEquals("http://m.service.example/privacy", shadowOf((WebView) privacy.findViewById(R.id.wv_detail)).getLastLoadedUrl());

        ParkingActivity parking = start(ParkingActivity.class);
        View my = myTab(parking);
        my.findViewById(R.id.tv_help).performClick();
        HelpActivity help = start(HelpActivity.class, opened(parking));
        assertEquals("http://m.service.example/help", shadowOf((WebView) help.findViewById(R.id.wv_detail)).getLastLoadedUrl());
        my.findViewById(R.id.tv_agreement).performClick();
        assertOpened(parking, AgreementPrivacyActivity.class);
        my.findViewById(R.id.tv_about).performClick();
        AboutUsActivity about = start(AboutUsActivity.class, opened(parking));
        tap(about, R.id.tv_back);
        assertTrue(about.isFinishing());
    }

    @Test
    public void inviteShowsCountsAndSharesToAWeChatChat() {
        signIn(USER_A);
        InviteFriendsActivity screen = start(InviteFriendsActivity.class);
        // The invite count and reward load from the Backend and are shown in parentheses.
        waitFor(() -> "(3)".equals(text(screen, R.id.tv_invite_num)));
        assertEquals("(15)", text(screen, R.id.tv_amount));
        tap(screen, R.id.btn_invite);
        View sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // SENT records each request sent through the WeChat API, so its size before the tap is the
        // index of the share request.
        int shared = WXAPIFactory.SENT.size();
        sheet.findViewById(R.id.layout_share_chat).performClick();
        waitFor(() -> WXAPIFactory.SENT.size() == shared + 1);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(shared);
        // The share goes to a chat session, not the timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("http://m.service.example/invite?inviter_id=1001", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    @Test
    public void couponsListValidAndPageInvalidOnes() {
        signIn(USER_A);
        ParkingCouponActivity screen = start(ParkingCouponActivity.class);
        // The valid tab shows 3 coupons first.
        waitForRows(screen.findViewById(R.id.lv_show), 3);
        tap(screen, R.id.layout_invalid);
        shadowOf(Looper.getMainLooper()).idle();
        View invalid = null;
        // The loop keeps the last fragment that is not hidden, which after the tap is the
        // invalid-coupon tab.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            invalid = f.isHidden() ? invalid : f.getView();
        }
        ListView list = invalid.findViewById(R.id.lv_show);
        // The first load shows 10 invalid coupons, one upward pull adds 2 more for 12, and a
        // further pull finds none left and shows the all-loaded toast.
        waitForRows(list, 10);
        pull((android.view.ViewGroup) invalid.findViewById(R.id.refresh_view), false);
        waitForRows(list, 12);
        pull((android.view.ViewGroup) invalid.findViewById(R.id.refresh_view), false);
        waitForToast("数据已经全部加载完毕");
    }

    @Test
    public void favouritesOpenALotsDetailWithRulesAndNavigation() {
        signIn(USER_A);
        ParkingActivity parking = start(ParkingActivity.class);
        View my = myTab(parking);
        my.findViewById(R.id.tv_collection).performClick();
        // Without location permission and a known position, the favourites tap shows a toast and
        // opens nothing, checked at once.
        assertEquals("无法获取当前位置,请开启定位", ShadowToast.getTextOfLatestToast());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.78);
        here.setLongitude(119.95);
        // Grants fine location and gives the location manager a last known GPS fix, after which
        // the same tap opens the favourites screen.
        shadowOf((LocationManager) app().getSystemService(Activity.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        my.findViewById(R.id.tv_collection).performClick();
        PersonalCollectionActivity favourites = start(PersonalCollectionActivity.class, opened(parking));
        ListView list = favourites.findViewById(R.id.lv_show);
        // Two favourites load; tapping the first opens its lot detail.
        waitForRows(list, 2);
        list.performItemClick(list, 0, 0);
        ParkingDetailActivity detail = start(ParkingDetailActivity.class, opened(favourites));
        waitFor(() -> "人民公园停车场".equals(text(detail, R.id.tv_parking_name)));
        // The detail shows the rule block with its cap and free-time text, and 3 rows in its list.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_rule).getVisibility());
        assertEquals("封顶20", text(detail, R.id.tv_cap));
        assertEquals("15分钟以内免费", text(detail, R.id.tv_free));
        assertEquals(3, ((ListView) detail.findViewById(R.id.lv_show)).getAdapter().getCount());
        tap(detail, R.id.layout_navigation);
        View sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        sheet.findViewById(R.id.gaode_btn).performClick();
        // Choosing the first map option when that app is absent shows a toast and closes the
        // sheet.
        assertEquals("您尚未安装高德地图", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void noSenseParkingListsPlatesToEditAndDelete() throws Exception {
        signIn(USER_A);
        ExplainActivity explain = start(ExplainActivity.class);
        tap(explain, R.id.btn_use);
        assertOpened(explain, NoSenseParkingActivity.class);
        // Using the explainer changes the first column of the cookie row from the true written by
        // signIn to false.
        Cursor row = app().openOrCreateDatabase("SYP.db", 0, null).rawQuery("SELECT first FROM cookie", null);
        row.moveToNext();
        assertEquals("false", row.getString(0));
        row.close();

        NoSenseParkingActivity screen = start(NoSenseParkingActivity.class);
        ListView list = screen.findViewById(R.id.lv_show);
        waitForRows(list, 2);
        // getView builds a fresh row for position 1; its delete button still acts on that entry,
        // leaving 1 row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.tv_delete).performClick();
        waitForRows(list, 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_edit).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("苏DB1234");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "苏DB1234".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_license_plate)).getText().toString()));
        // After the edit the row shows the new plate and the status 身份审核中.
        assertEquals("身份审核中", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_status)).getText().toString());
    }
}
