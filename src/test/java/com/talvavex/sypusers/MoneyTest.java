/*
 * Robolectric tests of the paying screens: each test picks a lot, tier or amount and a pay way,
 * submits, and then reads the newest entry of the Backend's orders. Payments fail unless a test
 * sets AlipayShadow.paid or WeChatShadow.paid, so most tests expect the failure toast and check
 * the order that was recorded anyway. Results of picker screens are handed back with
 * receiveResult, and WeChat results arrive by starting WXPayEntryActivity from the intent the
 * screen opened.
 */
package com.talvavex.sypusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.talvavex.sypusers.activity.AccountDetailsActivity;
import com.talvavex.sypusers.activity.BuyMonthCardSearchActivity;
import com.talvavex.sypusers.activity.InvoiceApplicationActivity;
import com.talvavex.sypusers.activity.InvoiceDetailActivity;
import com.talvavex.sypusers.activity.MonthCardActivity;
import com.talvavex.sypusers.activity.MonthCardRulesActivity;
import com.talvavex.sypusers.activity.MyMonthCardActivity;
import com.talvavex.sypusers.activity.ParkingCouponActivity;
import com.talvavex.sypusers.activity.QuickRechargeActivity;
import com.talvavex.sypusers.activity.SelectParkActivity;
import com.talvavex.sypusers.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/** Month cards, quick recharge, account details and invoices; paying. */
public class MoneyTest extends AppTestSupport {

    /**
     * Returns the view of the first fragment that is not hidden, or null if all are hidden.
     */
    private static View tab(MonthCardActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f.getView();
            }
        }
        return null;
    }

    /**
     * The newest order, as the last element of orders; getJSONObject throws if the list is empty.
     */
    private static JSONObject lastOrder() throws Exception {
        JSONArray orders = Backend.state().getJSONArray("orders");
        return orders.getJSONObject(orders.length() - 1);
    }

    /**
     * Ticks the box directly instead of clicking it.
     */
    private static void check(View screen, int id) {
        ((CheckBox) screen.findViewById(id)).setChecked(true);
    }

    @Test
    public void buyAMonthCardForALotFoundNearAPlace() throws Exception {
        signIn(USER_A);
        MonthCardActivity monthCard = start(MonthCardActivity.class);
        View buy = tab(monthCard);
        buy.findViewById(R.id.tv_select_park).performClick();
        Intent selectRequest = opened(monthCard);
        SelectParkActivity select = start(SelectParkActivity.class, selectRequest);
        ListView lots = select.findViewById(R.id.lv_show);
        // The lot picker starts with 3 lots.
        waitForRows(lots, 3);

        tap(select, R.id.tv_search);
        Intent searchRequest = opened(select);
        BuyMonthCardSearchActivity search = start(BuyMonthCardSearchActivity.class, searchRequest);
        type(search, R.id.ed_search, "南大街");
        ListView places = search.findViewById(R.id.lv_show);
        waitForRows(places, 1);
        places.performItemClick(places, 0, 0);
        // Picking a place returns its coordinates as strings.
        assertEquals("119.9502", shadowOf(search).getResultIntent().getStringExtra("lng"));
        // Keeps the first adapter, because the list gets a new adapter for the place rather than
        // new rows in the old one.
        Object before = lots.getAdapter();
        shadowOf(select).receiveResult(searchRequest, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitFor(() -> lots.getAdapter() != before);
        // Rows read as the lot name, two spaces, then the monthly price.
        assertEquals("南大街地下停车场  300元/月", lots.getAdapter().getItem(0));
        lots.performItemClick(lots, 0, 0);
        // The lot the picker returned is passed back to the month card screen by hand.
        shadowOf(monthCard).receiveResult(selectRequest, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        assertEquals("南大街地下停车场", ((android.widget.TextView) buy.findViewById(R.id.tv_park_name)).getText().toString());
        // Three months at 300 a month shows 900.
        assertEquals("900元", ((android.widget.TextView) buy.findViewById(R.id.tv_three_month)).getText().toString());
        buy.findViewById(R.id.layout_three_month).performClick();
        check(buy, R.id.cb_alipay);
        check(buy, R.id.cb_agree);
        buy.findViewById(R.id.btn_buy_month_card).performClick();
        // Alipay is not paid, so the buy fails, yet an order of kind card_buy for 900 was stored.
        waitForToast("购买失败");
        assertEquals("card_buy", lastOrder().getString("kind"));
        assertEquals("900", lastOrder().getString("amount"));

        buy.findViewById(R.id.tv_agreement).performClick();
        MonthCardRulesActivity rules = start(MonthCardRulesActivity.class, opened(monthCard));
        // The rules page lists 12 rules.
        assertEquals(12, ((ListView) rules.findViewById(R.id.lv_show)).getAdapter().getCount());
    }

    @Test
    public void rechargeAMonthCardAndListMyCards() throws Exception {
        signIn(USER_A);
        MonthCardActivity monthCard = start(MonthCardActivity.class);
        tap(monthCard, R.id.layout_recharge_payment);
        // Idles so the switch to the recharge tab takes effect before tab() looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        View recharge = tab(monthCard);
        waitForRows(recharge.findViewById(R.id.lv_show), 1);
        recharge.findViewById(R.id.tv_six_month).performClick();
        check(recharge, R.id.cb_alipay);
        recharge.findViewById(R.id.btn_recharge_payment).performClick();
        waitForToast("充值失败");
        // Six months of the one listed card cost 1200, and the order names that card.
        assertEquals("MC2026001", lastOrder().getString("card_sn"));
        assertEquals("1200", lastOrder().getString("amount"));

        MyMonthCardActivity mine = start(MyMonthCardActivity.class);
        ListView cards = mine.findViewById(R.id.lv_show);
        waitForRows(cards, 1);
        // The card list builds its row with getView and shows the same card number.
        assertEquals("MC2026001", ((android.widget.TextView) cards.getAdapter().getView(0, null, cards).findViewById(R.id.tv_card_sn)).getText().toString());
    }

    @Test
    public void quickRechargeShowsTiersAndBalanceAndPaysByAlipay() throws Exception {
        signIn(USER_A);
        QuickRechargeActivity screen = start(QuickRechargeActivity.class);
        // Waits until both the balance and the tier labels have loaded; no 30 coupon label is
        // shown.
        waitFor(() -> "¥50.00".equals(text(screen, R.id.tv_balance)) && "500".equals(text(screen, R.id.tv_500)));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_30_coupon).getVisibility());
        tap(screen, R.id.layout_100);
        assertEquals("100", text(screen, R.id.tv_money));
        ((CheckBox) screen.findViewById(R.id.cb_alipay)).setChecked(true);
        tap(screen, R.id.btn_quick_recharge);
        waitForToast("充值失败");
        assertEquals("100", lastOrder().getString("amount"));
        // pay_way 1 is Alipay here and 2 is WeChat further down.
        assertEquals("1", lastOrder().getString("pay_way"));
    }

    @Test
    public void payAnswersUnpaidUnlessTheTestPays() throws Exception {
        signIn(USER_A);
        QuickRechargeActivity screen = start(QuickRechargeActivity.class);
        waitFor(() -> "300".equals(text(screen, R.id.tv_300)));
        tap(screen, R.id.layout_300);
        ((CheckBox) screen.findViewById(R.id.cb_weChat)).setChecked(true);
        tap(screen, R.id.btn_quick_recharge);
        // The WeChat path opens WXPayEntryActivity; started unpaid, it shows the failure toast,
        // and the balance stays at ¥50.00.
        start(WXPayEntryActivity.class, opened(screen));
        waitForToast("支付失败");
        assertEquals("2", lastOrder().getString("pay_way"));
        assertEquals("¥50.00", text(screen, R.id.tv_balance));

        AlipayShadow.paid = true;
        ((CheckBox) screen.findViewById(R.id.cb_alipay)).setChecked(true);
        tap(screen, R.id.btn_quick_recharge);
        // With the Alipay switch on, the same recharge succeeds.
        waitForToast("充值成功");

        WeChatShadow.paid = true;
        MonthCardActivity monthCard = start(MonthCardActivity.class);
        View buy = tab(monthCard);
        buy.findViewById(R.id.tv_select_park).performClick();
        // A lot result is made by hand: lot 1 at 200 a month, so one year costs 2400.
        shadowOf(monthCard).receiveResult(opened(monthCard), Activity.RESULT_OK, new Intent().putExtra("parking_lot_id", "1")
                .putExtra("parking_name", "人民公园停车场").putExtra("card_month_amount", "200"));
        buy.findViewById(R.id.layout_one_year).performClick();
        check(buy, R.id.cb_weChat);
        check(buy, R.id.cb_agree);
        buy.findViewById(R.id.btn_buy_month_card).performClick();
        start(WXPayEntryActivity.class, opened(monthCard));
        // Paid WeChat makes WXPayEntryActivity broadcast action.updateUI, and the month card
        // screen then opens my month cards.
        assertOpened(monthCard, MyMonthCardActivity.class);
        assertEquals("2400", lastOrder().getString("amount"));
    }

    @Test
    public void accountDetailsPageRechargeAndPaymentRecords() throws Exception {
        signIn(USER_A);
        AccountDetailsActivity screen = start(AccountDetailsActivity.class);
        ListView recharges = screen.findViewById(R.id.lv_show);
        // Recharges load 10 rows first, and an upward pull adds 2 for 12.
        waitForRows(recharges, 10);
        pull((android.view.ViewGroup) screen.findViewById(R.id.refresh_view), false);
        waitForRows(recharges, 12);
        tap(screen, R.id.layout_parking);
        shadowOf(Looper.getMainLooper()).idle();
        ListView payments = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Keeps the list of the last fragment that is not hidden, which after the tap holds
            // the payment records.
            payments = f.isHidden() ? payments : f.getView().findViewById(R.id.lv_show);
        }
        waitForRows(payments, 10);
        assertTrue(payments != recharges);

        JSONObject user = find("users", "mobile", USER_A);
        // Removing the user's recharges makes the next load fail with 服务器错误; putting them back and
        // pulling up again brings the new screen's list to 2 rows.
        Object all = user.remove("recharges");
        AccountDetailsActivity failed = start(AccountDetailsActivity.class);
        waitForToast("服务器错误");
        user.put("recharges", all);
        pull((android.view.ViewGroup) failed.findViewById(R.id.refresh_view), false);
        waitForRows(failed.findViewById(R.id.lv_show), 2);
    }

    @Test
    public void leavingMidRequestDropsTheLateReplyAndStopsTheReceivers() throws Exception {
        signIn("13999999999");
        List<ActivityController<?>> screens = new ArrayList<>();
        // Holds the Backend class lock while every screen is built, sends its requests and is
        // destroyed, so requests that wait on that lock can only be answered after their screens
        // are gone.
        synchronized (Backend.class) {
            ActivityController<MonthCardActivity> monthCard = Robolectric.buildActivity(MonthCardActivity.class).setup();
            View buy = tab(monthCard.get());
            buy.findViewById(R.id.tv_select_park).performClick();
            shadowOf(monthCard.get()).receiveResult(opened(monthCard.get()), Activity.RESULT_OK, new Intent().putExtra("parking_lot_id", "1")
                    .putExtra("parking_name", "人民公园停车场").putExtra("card_month_amount", "200"));
            // This screen submits a one-month Alipay buy and then switches to the recharge tab;
            // the details screen switches to payment records; the coupon screen is only built.
            buy.findViewById(R.id.layout_one_month).performClick();
            check(buy, R.id.cb_alipay);
            check(buy, R.id.cb_agree);
            buy.findViewById(R.id.btn_buy_month_card).performClick();
            tap(monthCard.get(), R.id.layout_recharge_payment);
            screens.add(monthCard);
            ActivityController<AccountDetailsActivity> details = Robolectric.buildActivity(AccountDetailsActivity.class).setup();
            tap(details.get(), R.id.layout_parking);
            screens.add(details);
            screens.add(Robolectric.buildActivity(ParkingCouponActivity.class).setup());
            shadowOf(Looper.getMainLooper()).idle();
            for (ActivityController<?> screen : screens) {
                // Each screen is taken through pause, stop and destroy while the lock is still
                // held.
                screen.pause().stop().destroy();
            }
        }
        // Waits until no live thread has a class under com.talvavex, so the app's worker threads
        // have all ended.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("com.talvavex")));
        shadowOf(Looper.getMainLooper()).idle();
        // No receiver for action.updateUI may remain registered once every screen is destroyed.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("action.updateUI")).isEmpty());
    }

    @Test
    public void invoicesShowTheAvailableAmountAndApply() throws Exception {
        signIn(USER_A);
        InvoiceApplicationActivity screen = start(InvoiceApplicationActivity.class);
        ListView list = screen.findViewById(R.id.lv_show);
        waitForRows(list, 10);
        // The available invoice amount loads as ¥120.
        waitFor(() -> "¥120".equals(text(screen, R.id.tv_available_amount)));
        tap(screen, R.id.tv_invoice_application);
        InvoiceDetailActivity apply = start(InvoiceDetailActivity.class, opened(screen));
        type(apply, R.id.ed_amount, "130");
        tap(apply, R.id.btn_apply);
        // 130 is over 120, so the refusal toast appears during the tap.
        assertEquals("申请金额不能超过发票金额", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        type(apply, R.id.ed_amount, "20.5");
        tap(apply, R.id.btn_apply);
        waitForToast("申请成功");
        assertTrue(apply.isFinishing());
        // 120 − 20.5 leaves 99.5 for users entry 0, taken to be USER_A, whose invoices now number
        // 12.
        assertEquals("99.5", Backend.state().getJSONArray("users").getJSONObject(0).getString("invoice_amount"));
        assertEquals(12, Backend.state().getJSONArray("users").getJSONObject(0).getJSONArray("invoices").length());
    }
}
