/*
 * Drives the guide, login, register and password-reset screens against the Backend and checks what
 * each posts. The SMS code for a phone is read from the Backend's sms object once it appears
 * there, and then typed in as a user would. A stored session is checked both in the SYP.db cookie
 * table and in the app's cookie field.
 */
package com.talvavex.sypusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvavex.sypusers.activity.FrogotPasswordActivity;
import com.talvavex.sypusers.activity.GuideActivity;
import com.talvavex.sypusers.activity.LoginActivity;
import com.talvavex.sypusers.activity.ParkingActivity;
import com.talvavex.sypusers.activity.RegisterActivity;

import android.support.v4.view.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The guide, logging in, registering and resetting a password. */
public class StartTest extends AppTestSupport {

    /** Asks an SMS code for phone, then taps button with that code and password typed in. */
    private static void postWithTheSmsCode(Activity screen, String phone, String password, int button) throws Exception {
        // The phone must be typed before the code is asked, because the code is requested for the
        // phone in the field.
        type(screen, R.id.ed_phone, phone);
        tap(screen, R.id.tv_vcode);
        // The code becomes readable only once the Backend has recorded it under this phone.
        waitFor(() -> Backend.state().getJSONObject("sms").has(phone));
        type(screen, R.id.ed_vcode, Backend.state().getJSONObject("sms").getString(phone));
        type(screen, R.id.ed_password, password);
        tap(screen, button);
    }

    @Test
    public void guideShowsStartOnLastPageOpensLoginAndPostsInstallLog() throws Exception {
        GuideActivity guide = start(GuideActivity.class);
        // Start stays hidden until the pager reaches index 2, the third page.
        assertEquals(View.GONE, guide.findViewById(R.id.btn_start).getVisibility());
        ((ViewPager) guide.findViewById(R.id.guide_vp)).setCurrentItem(2);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.btn_start).getVisibility());
        tap(guide, R.id.btn_start);
        assertOpened(guide, LoginActivity.class);
        assertTrue(guide.isFinishing());
        // The install log is posted in the background, so the test waits for exactly one entry.
        waitFor(() -> Backend.state().optJSONArray("installs").length() == 1);
        JSONObject log = Backend.state().getJSONArray("installs").getJSONObject(0);
        assertEquals("1.0.0", log.getString("soft_ver"));
        // Both fields are compared as strings, even for the os value.
        assertEquals("2", log.getString("os"));
    }

    @Test
    public void loginStoresTheSessionAndOpensParking() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.ed_account, USER_A);
        type(login, R.id.ed_password, "123456");
        tap(login, R.id.btn_login);
        assertOpened(login, ParkingActivity.class);
        Cursor row = app().openOrCreateDatabase("SYP.db", 0, null).rawQuery("SELECT cookie, username FROM cookie", null);
        assertTrue(row.moveToNext());
        // The stored cookie is a session id, and the same value is held in memory for later
        // requests.
        assertTrue(row.getString(0).startsWith("SID="));
        assertEquals(row.getString(0), app().cookie);
        assertEquals(USER_A, row.getString(1));
        row.close();
    }

    @Test
    public void wrongPasswordShowsTheServersMsgAndStays() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.ed_account, USER_A);
        type(login, R.id.ed_password, "wrong1");
        tap(login, R.id.btn_login);
        waitForToast("账号或密码错误");
        // No next screen is opened and the screen stays, so only the message is shown.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void storedSessionSkipsLogin() {
        // With a stored session, login opens parking at once and finishes, without a tap.
        signIn(USER_A);
        LoginActivity login = start(LoginActivity.class);
        assertOpened(login, ParkingActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerWithTheSmsCodeLogsInAndShowsTheNewUserCoupon() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        tap(login, R.id.btn_register);
        assertOpened(login, RegisterActivity.class);
        RegisterActivity register = start(RegisterActivity.class);
        postWithTheSmsCode(register, "13912345678", "secret9", R.id.btn_register);
        // The code button is disabled once a code has been asked for, during its countdown.
        assertFalse(register.findViewById(R.id.tv_vcode).isEnabled());
        Intent main = opened(register);
        assertTrue(register.isFinishing());

        // The new-user coupon popup appears only when the parking screen gains window focus, so
        // focus is given by hand.
        Robolectric.buildActivity(ParkingActivity.class, main).setup().windowFocusChanged(true);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup shows the coupon value, 10, which matches the value stored in the Backend.
        assertEquals("10", ((TextView) popup.getContentView().findViewById(R.id.textView3)).getText().toString());
        popup.getContentView().findViewById(R.id.iv_sure).performClick();
        assertFalse(popup.isShowing());
        JSONObject coupon = find("users", "mobile", "13912345678").getJSONArray("coupons").getJSONObject(0);
        assertEquals("10", coupon.getString("value"));
        // After the popup is confirmed, the Backend coupon has status "1".
        assertEquals("1", coupon.getString("status"));
        // Registering stores a session, so a fresh login screen goes straight to parking.
        assertOpened(start(LoginActivity.class), ParkingActivity.class);
    }

    @Test
    public void registeringATakenPhoneShowsTheServersMsgAndStoresNoSession() throws Exception {
        RegisterActivity register = start(RegisterActivity.class);
        postWithTheSmsCode(register, USER_A, "secret9", R.id.btn_register);
        waitForToast("该手机号已注册");
        assertFalse(register.isFinishing());
        // A refused registration leaves the in-memory cookie empty.
        assertEquals("", app().cookie);
    }

    @Test
    public void forgotPasswordResetsWithTheSmsCode() throws Exception {
        FrogotPasswordActivity forgot = start(FrogotPasswordActivity.class);
        postWithTheSmsCode(forgot, USER_A, "newpass", R.id.btn_reset_password);
        // The button's countdown text is checked while the reset request is in flight.
        assertTrue(text(forgot, R.id.tv_vcode).endsWith("秒后重新获取"));
        waitForToast("重置密码成功,请重新登录");
        assertTrue(forgot.isFinishing());
        // USER_A is the first entry in the Backend users array, so its password is read there.
        assertEquals("newpass", Backend.state().getJSONArray("users").getJSONObject(0).getString("password"));
    }

    @Test
    public void smsCodeIsAskedOnlyForAValidPhone() throws Exception {
        FrogotPasswordActivity forgot = start(FrogotPasswordActivity.class);
        // Three cases: an empty phone, a phone that is too short, and an 11-digit phone that
        // starts with 12.
        String[][] cases = {{"", "手机号不能为空"}, {"1380000", "手机号输入有误,请确认"}, {"12800000001", "手机号输入有误,请确认"}};
        for (String[] c : cases) {
            ShadowToast.reset();
            type(forgot, R.id.ed_phone, c[0]);
            tap(forgot, R.id.tv_vcode);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // The button stays enabled after each refusal, so no countdown has started.
            assertTrue(forgot.findViewById(R.id.tv_vcode).isEnabled());
        }
        // No code was recorded, so none of the three phones reached the Backend.
        assertEquals(0, Backend.state().getJSONObject("sms").length());
    }

    @Test
    public void wrongSmsCodeIsRefusedWithTheServersMsg() throws Exception {
        FrogotPasswordActivity forgot = start(FrogotPasswordActivity.class);
        type(forgot, R.id.ed_phone, USER_A);
        tap(forgot, R.id.tv_vcode);
        waitFor(() -> Backend.state().getJSONObject("sms").has(USER_A));
        // Types a code that surely differs from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        type(forgot, R.id.ed_vcode, "000000".equals(Backend.state().getJSONObject("sms").getString(USER_A)) ? "111111" : "000000");
        type(forgot, R.id.ed_password, "newpass");
        tap(forgot, R.id.btn_reset_password);
        waitForToast("验证码错误");
        assertFalse(forgot.isFinishing());
    }
}
