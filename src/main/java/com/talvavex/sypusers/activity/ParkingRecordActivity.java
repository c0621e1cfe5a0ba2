/*
 * Shows the user's parking records as a paged list with pull-down refresh and pull-up loading,
 * using the session cookie held in MyApplication. showRecord fetches page 1 and loadRecord fetches
 * the next page on a background thread. Each parses the JSON reply into ParkingRecord objects and
 * posts a Message to mHandler, which updates the list, the adapter and the empty-state layout on
 * the UI thread. The refresh and load flags gate the PullToRefreshLayout callbacks, so a new
 * request starts only after the handler has dealt with the previous one. Both fetches share the
 * page counter, which loadRecord winds back when its request fails.
 */
package com.talvavex.sypusers.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.adapter.ParkingRecordAdapter;
import com.talvavex.sypusers.model.ParkingRecord;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.BaseRefreshListener;
import com.talvavex.sypusers.support.MyApplication;
import com.talvavex.sypusers.support.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 停车记录页类
 * 
 *
 */
public class ParkingRecordActivity extends BaseActivity implements
		View.OnClickListener, BaseRefreshListener {

	private Typeface iconfont;
	private TextView tv_back;
	private MyApplication myApplication;
	private ListView lv_show;
	/**
	 * Backing list for ParkingRecordAdapter; handler case 1 replaces its contents and case 5
	 * appends to it, so every adapter built here works over this same list instance.
	 */
	private List<ParkingRecord> list = new ArrayList<ParkingRecord>();
	/**
	 * Local database opened in onCreate; here it is used only to clear the cookie table when the
	 * server reports an expired login.
	 */
	private SQLiteDatabase db;
	/**
	 * Last "msg" text from the server, written by the worker thread before it posts a Message and
	 * read by handler case 2 to choose between the login-expired path and a plain toast.
	 */
	private String message;
	private ProgressDialog dialog;
	private ParkingRecordAdapter adapter;
	/**
	 * Page number sent in the request: showRecord resets it to 1, and loadRecord increments it
	 * before sending and decrements it again if the request throws or the status is not "true".
	 */
	private int page = 1;
	/**
	 * Highest page number ("maxpage") from the latest loadRecord reply; a requested page above it
	 * means all data is already loaded.
	 */
	private int pagecount;
	private PullToRefreshLayout refresh_view;
	private LinearLayout layout_no_record;
	/**
	 * Both flags start false, so refresh() and loadMore() do nothing until the first showRecord
	 * result is handled; every handler case sets both back to true.
	 */
	private boolean refresh = false;// 标志位，是否下拉刷新
	private boolean load = false;// 标志位，是否上拉加载

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parking_record);
		iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
		db = openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
		tv_back = (TextView) findViewById(R.id.tv_back);
		lv_show = (ListView) findViewById(R.id.lv_show);
		layout_no_record = (LinearLayout) findViewById(R.id.layout_no_record);
		refresh_view = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		myApplication = (MyApplication) getApplication();

		tv_back.setTypeface(iconfont);
		tv_back.setOnClickListener(this);
		refresh_view.setRefreshListener(this);
		// Loads the first page at once; the flags stay false until its result arrives, so pull
		// gestures made before then start no request.
		showRecord();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tv_back){
			// Hides the soft keyboard before closing, but only when an input method is active and
			// a focused view still has a window token.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			if (imm.isActive()&&getCurrentFocus()!=null){  
				if (getCurrentFocus().getWindowToken()!=null) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS); 
				}

			}
			finish();
		}
	}
	
	/**
	 * 重新加载第一页停车记录
	 */
	private void showRecord() {
		// Resetting to page 1 makes a pull-down refresh replace the list rather than append to it.
		page = 1;
		// The dialog is dismissed by whichever handler case the worker thread posts.
		dialog = ProgressDialog.show(this, null,"请稍候...");
		// Network and parsing run off the UI thread; results go back only through mHandler, never
		// by touching views here.
		new Thread() {
			public void run() {
				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder()
						.url("https://api.lotservice.example/i/record?page="+page)
						.addHeader("cookie", myApplication.cookie)
						.build();
				try {
					Response response = client.newCall(request).execute();
					String string = response.body().string();
					JSONObject jsonobject = new JSONObject(string);
					// optJSONObject returns null when "data" is absent; it is only dereferenced
					// when status is "true".
					JSONObject jsonObject1 = jsonobject.optJSONObject("data");
					String status = jsonobject.getString("status");
					message = jsonobject.getString("msg");
					// Any status other than the string "true" posts what=2; a missing "status" or
					// "msg" key throws and ends as what=3.
					if ("true".equals(status)) {
						List<ParkingRecord> rows = new ArrayList<ParkingRecord>();
						JSONArray jsonArray1 = jsonObject1
								.getJSONArray("records");
						// Every field is read with getString, so a single missing key aborts the
						// whole page as what=3 instead of skipping that record.
						for (int i = 0; i < jsonArray1.length(); i++) {
							JSONObject jsonObject2 = (JSONObject) jsonArray1
									.get(i);
							ParkingRecord record = new ParkingRecord();
							record.parking_img_url = jsonObject2
									.getString("parking_img_url");
							record.parking_lot_name = jsonObject2
									.getString("parking_lot_name");
							record.berth_sn = jsonObject2.getString("berth_sn");
							record.licence_plate = jsonObject2
									.getString("licence_plate");
							record.parking_lot_address = jsonObject2
									.getString("parking_lot_address");
							record.begined = jsonObject2.getString("begined");
							record.ended = jsonObject2.getString("ended");
							record.paid_amount = jsonObject2
									.getString("paid_amount");
							record.type = jsonObject2.getString("type");
							record.payable_amount = jsonObject2
									.getString("payable_amount");
							record.card_id = jsonObject2.getString("card_id");
							record.coupon_amount = jsonObject2
									.getString("coupon_amount");
							record.discount = jsonObject2
									.getString("discount");
							record.orig_amount = jsonObject2
									.getString("orig_amount");
							record.day_amount = jsonObject2
									.getString("day_amount");
							record.night_amount = jsonObject2
									.getString("night_amount");

							rows.add(record);
						}
						// what=1 carries the parsed rows; the handler replaces the shown list with
						// them.
						Message message = new Message();
						message.what = 1;
						message.obj = rows;
						mHandler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = 2;
						mHandler.sendMessage(message);
					}
				} catch (Exception e) {
					// Any exception, from the network call or from JSON parsing, is reported as
					// what=3, the network-error toast.
					e.printStackTrace();
					Message message = new Message();
					message.what = 3;
					mHandler.sendMessage(message);
				}

			};
		}.start();
	}

	/**
	 * Fetches the next page for pull-up loading. For example, with page at 2 the request asks for
	 * page 3; if the reply's maxpage is 2, then 3 > 2 and what=4 is posted instead of any rows.
	 */
	private void loadRecord() {
		// 上拉加载之后,页码自增
		page += 1;
		dialog = ProgressDialog.show(this, null,"请稍候...");
		// 请求接口数据
		new Thread() {
			public void run() {
				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder()
						.url("https://api.lotservice.example/i/record?page="+page)
						.addHeader("cookie", myApplication.cookie)
						.build();
				try {
					Response response = client.newCall(request).execute();
					String object = response.body().string();
					JSONObject jsonObject = new JSONObject(object);
					String status = jsonObject.getString("status");
					message = jsonObject.getString("msg");
					JSONObject jsonObject2 = jsonObject.optJSONObject("data");
					if ("true".equals(status)) {
						// 获取总页数
						JSONObject jsonObject3 = jsonObject2
								.getJSONObject("pages");
						// maxpage is read from data.pages and is required on this path only;
						// showRecord never reads it.
						pagecount = jsonObject3.getInt("maxpage");

						JSONArray jsonArray1 = jsonObject2
								.getJSONArray("records");
						// 当前页码超过总页数时，提示数据已全部加载
						if (page > pagecount) {
							Message message = new Message();
							message.what = 4;
							mHandler.sendMessage(message);
						} else {
							List<ParkingRecord> rows = new ArrayList<ParkingRecord>();
							for (int i1 = 0; i1 < jsonArray1.length(); i1++) {
								JSONObject jsonObject4 = (JSONObject) jsonArray1
										.get(i1);
								ParkingRecord record = new ParkingRecord();
								record.parking_img_url = jsonObject4
										.getString("parking_img_url");
								record.parking_lot_name = jsonObject4
										.getString("parking_lot_name");
								record.berth_sn = jsonObject4
										.getString("berth_sn");
								record.licence_plate = jsonObject4
										.getString("licence_plate");
								record.parking_lot_address = jsonObject4
										.getString("parking_lot_address");
								record.begined = jsonObject4
										.getString("begined");
								record.ended = jsonObject4
										.getString("ended");
								record.paid_amount = jsonObject4
										.getString("paid_amount");
								record.type = jsonObject4.getString("type");
								record.payable_amount = jsonObject4
										.getString("payable_amount");
								record.card_id = jsonObject4
										.getString("card_id");
								record.coupon_amount = jsonObject4
										.getString("coupon_amount");
								record.discount = jsonObject4
										.getString("discount");
								record.orig_amount = jsonObject4
										.getString("orig_amount");
								record.day_amount = jsonObject4
										.getString("day_amount");
								record.night_amount = jsonObject4
										.getString("night_amount");

								rows.add(record);
							}
							Message message = new Message();
							// what=5 makes the handler append these rows instead of replacing the
							// list.
							message.what = 5;
							message.obj = rows;
							mHandler.sendMessage(message);
						}
					} else {
						// Undoing the increment lets the next pull-up request the same page again.
						page -= 1;
						Message message = new Message();
						message.what = 2;
						mHandler.sendMessage(message);
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Same rollback after an exception, so a failed network call does not skip a
					// page.
					page -= 1;
					Message message = new Message();
					message.what = 3;
					mHandler.sendMessage(message);
				}
			};
		}.start();
	}

	/**
	 * Handler处理
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		// Runs on the main thread, because the Handler is created by the activity's field
		// initialiser there. It dispatches on what: 1 first page, 2 server failure, 3 exception, 4
		// no more pages, 5 next page. Each case dismisses the dialog, ends the pull animation and
		// re-arms both flags.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 停车记录查询成功
			case 1:
				refresh_view.finishRefresh();
				// Clearing before addAll makes a refresh replace the shown records.
				list.clear();
				list.addAll((List<ParkingRecord>) msg.obj);
				// 有停车记录时，显示ListView
				if (list.size() == 0) {
					layout_no_record.setVisibility(View.VISIBLE);
					
				} else {
					layout_no_record.setVisibility(View.INVISIBLE);
					adapter = new ParkingRecordAdapter(ParkingRecordActivity.this, list, lv_show);
					lv_show.setAdapter(adapter);
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				
				refresh = true;
				load = true;
				break;

			// 停车记录查询失败
			case 2:
				refresh_view.finishRefresh();
				refresh_view.finishLoadMore();
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// msg is compared with four error string resources; a match is treated as an
				// expired login.
				if (getResources().getString(R.string.error1).equals(message)
						|| getResources().getString(R.string.error2).equals(
								message)
						|| getResources().getString(R.string.error3).equals(
								message)
						|| getResources().getString(R.string.error4).equals(
								message)) {
					Toast.makeText(ParkingRecordActivity.this, "登录失效,请重新登录", Toast.LENGTH_SHORT)
							.show();
					// Deleting the cookie table drops the saved login before LoginActivity opens.
					db.execSQL("delete from cookie");
					// 跳转到登录页
					Intent intent = new Intent(ParkingRecordActivity.this,
							LoginActivity.class);
					// CLEAR_TASK with NEW_TASK removes this and every other activity in the task,
					// so Back on the login page does not return here.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
									| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					
				} else {
					// Any other failure shows the server's msg text as it is.
					Toast.makeText(ParkingRecordActivity.this, message, Toast.LENGTH_SHORT)
							.show();
				}
				refresh = true;
				load = true;
				break;
			// 网络异常，请求失败
			case 3:
				refresh_view.finishRefresh();
				refresh_view.finishLoadMore();
				Toast.makeText(ParkingRecordActivity.this, "网络异常,请查看网络连接",
						Toast.LENGTH_SHORT).show();
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				refresh = true;
				load = true;
				break;

			// 全部数据加载完毕
			case 4:
				// Only finishLoadMore is needed, since only loadRecord posts what=4.
				refresh_view.finishLoadMore();
				Toast.makeText(ParkingRecordActivity.this, "数据已经全部加载完毕",
						Toast.LENGTH_SHORT).show();
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				refresh = true;
				load = true;
				break;
			case 5:
				refresh_view.finishLoadMore();
				list.addAll((List<ParkingRecord>) msg.obj);
				// The adapter is still null here if the first page was empty, so one is created
				// over the list before notifying.
				if (adapter == null) {
					adapter = new ParkingRecordAdapter(ParkingRecordActivity.this, list, lv_show);
					lv_show.setAdapter(adapter);
				}
				// notifyDataSetChanged makes the existing adapter show the appended rows.
				adapter.notifyDataSetChanged();
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				refresh = true;
				load = true;
				break;
			}
		}

	};

	@Override
	public void refresh() {
		// A refresh starts only when the previous request has been handled. Both flags are then
		// cleared whether or not a request started, and stay cleared until the handler sets them
		// again.
		if (refresh) {
			showRecord();
		}
		refresh = false;
		load = false;
	}

	@Override
	public void loadMore() {
		// Same gating as refresh(), so while either request is pending, neither pull gesture
		// starts another.
		if (load) {
			loadRecord();
		}
		refresh = false;
		load = false;
	}
}
