/*
 * Lets the user start parking at a six-character berth number. On creation, on pull-to-refresh and
 * after a recharge, it fetches the user's unpaid parking records and lists them. Typing a full
 * berth number looks up a matching card, and the stop button posts the berth, card and coupon.
 * Each of the three requests runs on its own thread and reports to mHandler by code: 1 parked, 2
 * server refusal, 3 request or parse failure, 4 arrears rows, 5 cards. The coupon comes back from
 * a picker screen through onActivityResult.
 */
package com.talvavex.sypusers.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.adapter.ArrearsRecordAdapter;
import com.talvavex.sypusers.model.ArrearsRecord;
import com.talvavex.sypusers.model.WantStopCard;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.BaseRefreshListener;
import com.talvavex.sypusers.support.GridEditText;
import com.talvavex.sypusers.support.MyApplication;
import com.talvavex.sypusers.support.PullToRefreshLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我要停车界面
 */
public class WantStopActivity extends BaseActivity implements View.OnClickListener, BaseRefreshListener {
	private TextView tv_back, tv_card_sn, tv_parking_lot_name, tv_expiry, tv_right, tv_count, tv_select_coupon;
	private Typeface iconfont;
	private Button btn_stop;
	private GridEditText ed_berth_number;
	/**
	 * The berth number sent by stop(). It is set when the field reaches six characters and read
	 * again from the field on each stop click.
	 */
	private String berth_number = "";
	private ListView lv_show;
	private ArrearsRecordAdapter adapter;
	private LinearLayout layout_show, layout_month_card, layout_parking_coupon;
	/**
	 * Arrears rows backing lv_show. They change only in case 4 on the main thread, and an empty
	 * list lets parking go ahead without a card.
	 */
	private List<ArrearsRecord> list = new ArrayList<ArrearsRecord>();
	private PullToRefreshLayout refresh_view;
	private ProgressDialog dialog;
	private MyApplication myApplication;
	private String data = "";
	/**
	 * Cards matching the current berth. It is reset to empty on every text change and replaced
	 * only by a case 5 reply for that same berth.
	 */
	private List<WantStopCard> cardList = new ArrayList<WantStopCard>();
	private CheckBox cb_agree;
	/**
	 * An empty string is posted when no card is used.
	 */
	private String card_id = "";
	private String value = "";
	/**
	 * Posted as an empty string until the coupon picker returns a result.
	 */
	private String user_coupon_id = "";
	private String name = "";
	/**
	 * Overwritten with the server's msg by every request thread.
	 */
	private String message;
	private SQLiteDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_want_stop);
		iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
		// Opened here so that case 2 can empty its cookie table when the login has expired.
		db = openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
		tv_back = (TextView) findViewById(R.id.tv_back);
		btn_stop = (Button) findViewById(R.id.btn_stop);
		ed_berth_number = (GridEditText) findViewById(R.id.ed_berth_number);
		layout_show = (LinearLayout) findViewById(R.id.layout_show);
		lv_show = (ListView) findViewById(R.id.lv_show);
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		myApplication = (MyApplication) getApplication();
		layout_month_card = (LinearLayout) findViewById(R.id.layout_month_card);
		tv_card_sn = (TextView) findViewById(R.id.tv_card_sn);
		tv_parking_lot_name = (TextView) findViewById(R.id.tv_parking_lot_name);
		tv_expiry = (TextView) findViewById(R.id.tv_expiry);
		cb_agree = (CheckBox) findViewById(R.id.cb_agree);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_count = (TextView) findViewById(R.id.tv_count);
		tv_select_coupon = (TextView) findViewById(R.id.tv_select_coupon);
		layout_parking_coupon = (LinearLayout) findViewById(R.id.layout_parking_coupon);
		tv_back.setTypeface(iconfont);
		tv_right.setTypeface(iconfont);
		tv_back.setOnClickListener(this);
		btn_stop.setOnClickListener(this);
		layout_parking_coupon.setOnClickListener(this);
		refresh_view.setRefreshListener(this);
		// Only refresh does anything, so load-more is turned off.
		refresh_view.setCanLoadMore(false);
		// The watcher is attached after every view is found, because afterTextChanged touches
		// cb_agree and layout_month_card.
		ed_berth_number.addTextChangedListener(textWatcher);
		showArrears();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_back:
				finish();
				break;
			case R.id.btn_stop:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive() && getCurrentFocus() != null) {
					if (getCurrentFocus().getWindowToken() != null) {
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				// Parking is allowed when there are no arrears rows, or when a card matched the
				// berth. For example, two arrears rows and no matched card give the recharge toast
				// and no request.
				if ((list.size() == 0 && list != null) || (cardList.size() != 0 && cardList != null)) {
					// The number is read again from the field because berth_number may still hold
					// an earlier complete number after the text was shortened.
					berth_number = ed_berth_number.getText().toString();
					// The checkbox decides whether the first matched card is posted; unchecked
					// means parking without a card.
					if (cb_agree.isChecked()) {
						card_id = cardList.get(0).card_id;
					} else {
						card_id = "";
					}
					// For example, "A1234" has five characters, so it only raises a toast.
					if (berth_number.length() != 6) {
						Toast.makeText(WantStopActivity.this, "请输入完整的泊位号", Toast.LENGTH_SHORT).show();
					} else {
						stop();
					}

				} else {
					Toast.makeText(WantStopActivity.this, "请先充值缴费", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.layout_parking_coupon:
				Intent intent = new Intent();
				intent.setClass(WantStopActivity.this, SelectParkingCouponActivity.class);
				intent.putExtra("must", "must");
				// Request code 1 is matched by the coupon branch of onActivityResult.
				startActivityForResult(intent, 1);
				break;
			default:
				break;
		}
	}

	/**
	 * 设置ed的监听，当泊位号输满六位后显示相应的停车卡
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only a complete six-character berth number is looked up. Any other length hides the
			// card panel, so a card for an earlier number is not left on screen. Either way the
			// earlier number's card is dropped until a lookup for this one answers.
			cardList = new ArrayList<WantStopCard>();
			// Unchecking keeps a stop click from sending the card of the earlier number.
			cb_agree.setChecked(false);
			if (s.toString().length() == 6) {
				berth_number = ed_berth_number.getText().toString();
				showMonthCard();
			} else {
				layout_month_card.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * 获取输入泊位号后匹配的停车卡
	 */
	private void showMonthCard() {
		// The number is captured at lookup time, so both the request and the reply tag carry it
		// even if berth_number changes in the meantime.
		final String berth = berth_number;
		new Thread() {
			@Override
			public void run() {
				OkHttpClient okHttpClient = new OkHttpClient();
				FormBody body = new FormBody.Builder()
						.add("berth_sn", berth)
						.build();
				Request request = new Request.Builder()
						.url("https://api.stopapp.example/parking/getcard")
						.post(body)
						.addHeader("cookie", myApplication.cookie)
						.build();
				try {
					// execute() blocks, which is why this runs on a new thread. Any I/O or JSON
					// error goes to case 3.
					Response response = okHttpClient.newCall(request).execute();
					String result = response.body().string();
					JSONObject jsonObject = new JSONObject(result);
					// The reply must contain both status and msg; if either key is missing, a
					// JSONException leads to case 3.
					String status = jsonObject.getString("status");
					// message is one field written by all three request threads; case 2 shows
					// the msg that came with its own failure.
					message = jsonObject.getString("msg");
					if ("true".equals(status)) {
						data = jsonObject.getString("data");
						Gson gson = new Gson();
						Message msg = new Message();
						msg.what = 5;
						// The parsed list goes to case 5 with the berth it answers for, and
						// replaces cardList there.
						msg.obj = gson.fromJson(data, new TypeToken<List<WantStopCard>>() {
						}.getType());
						msg.getData().putString("berth", berth);
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 2;
						msg.obj = jsonObject.getString("msg");
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 3;
					mHandler.sendMessage(msg);
				}
			}
		}.start();

	}

	/**
	 * 停车操作
	 */
	private void stop() {
		// The dialog is shown before the thread starts. Case 1 closes it, and so do cases 2 and 3
		// when they find it showing.
		dialog = ProgressDialog.show(this, null, "请稍候...");
		new Thread() {

			public void run() {
				OkHttpClient okHttpClient = new OkHttpClient();
				FormBody body = new FormBody.Builder()
						.add("berth_sn", berth_number)
						.add("card_id", card_id)
						.add("user_coupon_id", user_coupon_id)
						.build();
				Request request = new Request.Builder()
						.url("https://api.stopapp.example/parking")
						.post(body)
						.addHeader("cookie", myApplication.cookie)
						.build();
				try {
					Response response = okHttpClient.newCall(request).execute();
					String result = response.body().string();
					JSONObject jsonObject = new JSONObject(result);
					String status = jsonObject.getString("status");
					message = jsonObject.getString("msg");
					if ("true".equals(status)) {
						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 2;
						msg.obj = jsonObject.getString("msg");
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 3;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * 获取欠费信息
	 */
	private void showArrears() {
		// A plain GET whose only parameter is the session cookie.
		new Thread() {
			public void run() {
				OkHttpClient okHttpClient = new OkHttpClient();
				Request request = new Request.Builder()
						.url("https://api.stopapp.example/i/arrears")
						.addHeader("cookie", myApplication.cookie)
						.build();
				try {
					Response response = okHttpClient.newCall(request).execute();
					String result = response.body().string();
					JSONObject jsonObject = new JSONObject(result);
					String status = jsonObject.getString("status");
					message = jsonObject.getString("msg");
					if ("true".equals(status)) {
						// Rows are built into a new list off the main thread and handed to case 4,
						// so list itself is touched only on the main thread.
						List<ArrearsRecord> rows = new ArrayList<ArrearsRecord>();
						JSONArray data = jsonObject.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject object = (JSONObject) data.get(i);
							ArrearsRecord record = new ArrearsRecord();
							record.payable_amount = object.getString("payable_amount");
							record.paid_amount = object.getString("paid_amount");
							// Server keys are mapped onto differently named fields, for example
							// parking_lot_name to address and parking_lot_address to location.
							// Every key is required, so one missing key fails the whole load with
							// case 3.
							record.address = object.getString("parking_lot_name");
							record.serial_number = object.getString("rec_sn");
							record.berth_number = object.getString("berth_sn");
							record.license_plate_number = object.getString("licence_plate");
							record.location = object.getString("parking_lot_address");
							record.begined = object.getString("begined");
							record.ended = object.getString("ended");
							record.type = object.getString("type");
							record.coupon_amount = object.getString("coupon_amount");
							rows.add(record);
						}
						Message msg = new Message();
						msg.what = 4;
						msg.obj = rows;
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 2;
						msg.obj = jsonObject.getString("msg");
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 3;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and every UI update from the worker threads passes through it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Code 1 is sent only by stop(), which has already created the dialog.
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive() && getCurrentFocus() != null) {
						if (getCurrentFocus().getWindowToken() != null) {
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
					Toast.makeText(WantStopActivity.this, "停车成功", Toast.LENGTH_SHORT).show();
					finish();
					break;
				case 2:
					message = (String) msg.obj;
					// Codes 2 and 3 can come from any of the three threads, so each one ends a
					// pending refresh and closes the dialog only if it exists and is showing.
					refresh_view.finishRefresh();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					// A message equal to one of four string resources is treated as an expired
					// login. The stored cookies are deleted and the login screen opens in a new,
					// cleared task. Any other message is simply shown.
					if (getResources().getString(R.string.error1).equals(message) || getResources().getString(R.string.error2).equals(message) || getResources().getString(R.string.error3).equals(message) || getResources().getString(R.string.error4).equals(message)) {
						Toast.makeText(WantStopActivity.this, "登录失效,请重新登录", Toast.LENGTH_SHORT).show();
						db.execSQL("delete from cookie");
						Intent in = new Intent(WantStopActivity.this, LoginActivity.class);
						in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(in);
					} else {
						Toast.makeText(WantStopActivity.this, message, Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
					refresh_view.finishRefresh();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					Toast.makeText(WantStopActivity.this, "网络异常,请查看网络连接", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					refresh_view.finishRefresh();
					// Clearing and refilling keeps the same list object that the stop check reads.
					list.clear();
					list.addAll((List<ArrearsRecord>) msg.obj);
					if (list.size() != 0 && list != null) {
						layout_show.setVisibility(View.VISIBLE);
						adapter = new ArrearsRecordAdapter(WantStopActivity.this, list);
						lv_show.setAdapter(adapter);
						adapter.setRechargePaymentListener(new ArrearsRecordAdapter.rechargePaymentListener() {
							@Override
							public void rechargePayment(int position) {
								Intent intent = new Intent();
								intent.setClass(WantStopActivity.this, QuickRechargeActivity.class);
								// Request code 0 makes onActivityResult reload the arrears when
								// this screen returns.
								startActivityForResult(intent, 0);
							}
						});
					} else if (list != null && list.size() == 0) {
						layout_show.setVisibility(View.GONE);
						// An empty adapter is still set, so rows from an earlier load disappear.
						adapter = new ArrearsRecordAdapter(WantStopActivity.this, list);
						lv_show.setAdapter(adapter);
					}
					break;
				case 5:
					// A late reply for a berth that is no longer entered is dropped.
					if (!ed_berth_number.getText().toString().equals(msg.getData().getString("berth"))) {
						break;
					}
					// Only the first card is displayed and used.
					cardList = (List<WantStopCard>) msg.obj;
					if (cardList.size() == 0 || cardList == null) {
						layout_month_card.setVisibility(View.GONE);
						cb_agree.setChecked(false);
					} else {
						layout_month_card.setVisibility(View.VISIBLE);
						tv_card_sn.setText(cardList.get(0).card_sn);
						tv_parking_lot_name.setText(cardList.get(0).parking_lot_name);
						tv_expiry.setText(cardList.get(0).expiry);
						card_id = cardList.get(0).card_id;
						// Checked by default, so stop sends this card unless the user unchecks the
						// box.
						cb_agree.setChecked(true);
					}
					break;
			}

		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Arrears are reloaded after recharge whatever the result code.
		if (requestCode == 0) {
			showArrears();
		} else if (requestCode == 1 && resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			value = b.getString("value");
			user_coupon_id = b.getString("user_coupon_id");
			name = b.getString("name");
			// A value of "0" shows the placeholder text. user_coupon_id is still stored from the
			// result in either case.
			if ("0".equals(value)) {
				tv_select_coupon.setText("请选择停车券");
				tv_count.setText("");
			} else {
				tv_select_coupon.setText(name);
				tv_count.setText("1张");
			}
		}
	}

	@Override
	public void refresh() {
		// A pull reloads only the arrears; the card lookup is not repeated.
		showArrears();
	}

	@Override
	public void loadMore() {

	}
}
