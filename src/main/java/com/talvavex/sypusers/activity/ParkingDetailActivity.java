/*
 * Shows the details of one parking lot and lets the user save it as a favourite or navigate to it.
 * onCreate binds the views, reads the lot id, name and coordinates from the launching Intent, then
 * calls showDetail. showDetail, collection and cancel_collection each run an HTTP call on their
 * own thread, store parsed values in the activity's fields and send a numbered message to
 * mHandler, which copies those fields into the views on the main thread. The navigation sheet
 * opens the Baidu or Gaode map app, or its store page. Both the back button and the back key
 * return position and the current is_collection to the caller.
 */
package com.talvavex.sypusers.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.adapter.CharingRulesAdapter;
import com.talvavex.sypusers.fragment.NearbyFragment;
import com.talvavex.sypusers.model.WeekRules;
import com.talvavex.sypusers.support.AsyncImageLoader;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.BottomSheetPop;
import com.talvavex.sypusers.support.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ParkingDetailActivity extends BaseActivity implements OnClickListener {
	private String collector_id;
	private String parking_name;
	private ImageView iv_image;
	private TextView tv_parking_name;
	private TextView tv_distance;
	private TextView tv_parking_form;
	private TextView tv_address;
	private TextView tv_total_parking_space;
	private TextView tv_free_parking_space;
	private LinearLayout layout_collection;
	private TextView tv_collection;
	private TextView tv_collection_text;
	private LinearLayout layout_navigation;
	private TextView tv_navigation;
	private TextView tv_back;
	private TextView tv_title;
	private Typeface iconfont;
	private String distance;
	private String parking_form;
	private String address;
	private String total_parking_space;
	private String free_parking_space;
	private BottomSheetPop mBottomSheetPop;
	private Button mBaiduBtn;
	private Button mGaodeBtn;
	private Button mCancelBtn;
	private View mapSheetView;
	/**
	 * Original destination from the Intent, in the coordinate system the extras use; the Gaode
	 * button sends these unchanged.
	 */
	private double Lat;
	private double Lng;
	private String parking_type;
	private String charging_type_name;
	private String start_toll_time;
	private String end_toll_time;
	private String free_time;
	private List<WeekRules> list = new ArrayList<WeekRules>();
	private List<String> ruleInfo = new ArrayList<String>();
	private ListView lv_show;
	private CharingRulesAdapter adapter;
	private TextView tv_charging_type_name;
	private TextView tv_charge_time;
	private TextView tv_free;
	private TextView tv_cap;
	private TextView tv_cap_price;
	private TextView tv_charge;
	private TextView tv_free_time;
	private String is_cap;
	private String cap_price;
	private LinearLayout layout_rule;
	private String lng;
	private String lat;
	private String unit;
	private String price;
	private String position;
	private String is_collection;
	private String message;
	private ProgressDialog dialog;
	private String img_url;
	/**
	 * Coordinates put into the Baidu URI; they start as the Intent values and are replaced by the
	 * converted point on each Baidu tap.
	 */
	private double NavigationLat;
	private double NavigationLng;
	private MyApplication myApplication;
	private SQLiteDatabase db;
	private TextView tv_out_free_time;

	/**
	 * Message codes shared by all three worker threads: 1 details with charging rules, 2 details
	 * without rules, 3 server returned status other than "true", 4 exception during the call or
	 * parsing, 5 favourite added, 6 favourite removed. Each case reads fields that the sending
	 * thread wrote before calling sendMessage.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				AsyncImageLoader load = new AsyncImageLoader();
				load.LoadImage("http://img.lotfinder.example/" + img_url,
						iv_image);
				tv_parking_name.setText(parking_name);
				tv_distance.setText(distance);
				tv_parking_form.setText(parking_form);
				tv_address.setText(address);
				tv_total_parking_space.setText(total_parking_space);
				tv_free_parking_space.setText(free_parking_space);
				// "0" means not a favourite and "1" means a favourite; any other value leaves both
				// labels unchanged.
				if ("0".equals(is_collection)) {
					tv_collection.setText(R.string.collection);
					tv_collection_text.setText("收藏");
				} else if ("1".equals(is_collection)) {
					tv_collection.setText(R.string.cancel_collection);
					tv_collection_text.setText("取消收藏");
				}
				// Code 1 is sent only when "rule" was a non-empty object, so charging_type_name,
				// the toll times, free_time, ruleInfo, is_cap and cap_price are already filled
				// here.
				if ("1".equals(parking_type)) {
					layout_rule.setVisibility(View.VISIBLE);
					tv_charging_type_name.setText(charging_type_name);
					// For example, start "08:00" and end "20:00" display as "(08:00 - 20:00)", and
					// a free_time of "15" becomes "15分钟以内免费".
					tv_charge_time.setText("(" + start_toll_time + " - "
							+ end_toll_time + ")");
					tv_free.setText(free_time + "分钟以内免费");
					// The adapter is built here, not in onCreate, because ruleInfo is replaced by
					// the parsed list only after the response arrives.
					adapter = new CharingRulesAdapter(
							ParkingDetailActivity.this, ruleInfo);
					lv_show.setAdapter(adapter);
					if ("1".equals(is_cap)) {
						tv_cap.setVisibility(View.VISIBLE);
						tv_cap.setText("封顶" + cap_price);
					} else {
						tv_cap.setVisibility(View.GONE);
					}
				}
				break;
			case 2:
				AsyncImageLoader load1 = new AsyncImageLoader();
				load1.LoadImage("http://img.lotfinder.example/" + img_url,
						iv_image);
				tv_parking_name.setText(parking_name);
				tv_distance.setText(distance);
				tv_parking_form.setText(parking_form);
				tv_address.setText(address);
				tv_total_parking_space.setText(total_parking_space);
				tv_free_parking_space.setText(free_parking_space);
				if ("0".equals(is_collection)) {
					tv_collection.setText(R.string.collection);
					tv_collection_text.setText("收藏");
				} else if ("1".equals(is_collection)) {
					tv_collection.setText(R.string.cancel_collection);
					tv_collection_text.setText("取消收藏");
				}
				// With no rules in the response, the rule panel is hidden whatever parking_type
				// says.
				layout_rule.setVisibility(View.GONE);
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case 3:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// A server message that equals any of the four error strings is treated as an
				// expired login. The stored cookie rows are deleted and LoginActivity starts with
				// NEW_TASK and CLEAR_TASK, which replaces the whole back stack. Any other message
				// is simply shown as a toast.
				if (getResources().getString(R.string.error1).equals(message)
						|| getResources().getString(R.string.error2).equals(
								message)
						|| getResources().getString(R.string.error3).equals(
								message)
						|| getResources().getString(R.string.error4).equals(
								message)) {
					Toast.makeText(ParkingDetailActivity.this, "登录失效,请重新登录",
							Toast.LENGTH_SHORT).show();
					db.execSQL("delete from cookie");
					Intent intent = new Intent(ParkingDetailActivity.this,
							LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} else {
					Toast.makeText(ParkingDetailActivity.this, message,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 4:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(ParkingDetailActivity.this, "网络异常,请查看网络连接",
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				// Updating is_collection here makes the next tap on layout_collection go the other
				// way, and it is the value the back handlers return to the caller.
				is_collection = "1";
				tv_collection.setText(R.string.cancel_collection);
				tv_collection_text.setText("取消收藏");
				break;
			case 6:
				is_collection = "0";
				tv_collection.setText(R.string.collection);
				tv_collection_text.setText("收藏");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parking_detail);
		// The database is only used in case 3, to clear the cookie table.
		db = openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
		iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
		// The sheet is inflated once; each navigation tap builds a new popup around this same
		// view, so its buttons are registered with this listener only once.
		mapSheetView = LayoutInflater.from(this).inflate(
				R.layout.map_navagation_sheet, null);
		mBaiduBtn = (Button) mapSheetView.findViewById(R.id.baidu_btn);
		mGaodeBtn = (Button) mapSheetView.findViewById(R.id.gaode_btn);
		mCancelBtn = (Button) mapSheetView.findViewById(R.id.cancel_btn2);
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		tv_parking_name = (TextView) findViewById(R.id.tv_parking_name);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		tv_parking_form = (TextView) findViewById(R.id.tv_parking_form);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_total_parking_space = (TextView) findViewById(R.id.tv_total_parking_space);
		tv_free_parking_space = (TextView) findViewById(R.id.tv_free_parking_space);
		tv_collection = (TextView) findViewById(R.id.tv_collection);
		tv_collection_text = (TextView) findViewById(R.id.tv_collection_text);
		tv_navigation = (TextView) findViewById(R.id.tv_navigation);
		layout_collection = (LinearLayout) findViewById(R.id.layout_collection);
		layout_navigation = (LinearLayout) findViewById(R.id.layout_navigation);
		lv_show = (ListView) findViewById(R.id.lv_show);
		tv_charging_type_name = (TextView) findViewById(R.id.tv_charging_type_name);
		tv_charge_time = (TextView) findViewById(R.id.tv_charge_time);
		tv_free = (TextView) findViewById(R.id.tv_free);
		tv_cap = (TextView) findViewById(R.id.tv_cap);
		layout_rule = (LinearLayout) findViewById(R.id.layout_rule);
		myApplication = (MyApplication) getApplication();
		tv_back.setTypeface(iconfont);
		tv_navigation.setTypeface(iconfont);
		tv_collection.setTypeface(iconfont);
		layout_navigation.setOnClickListener(this);
		layout_collection.setOnClickListener(this);
		tv_back.setOnClickListener(this);
		mBaiduBtn.setOnClickListener(this);
		mGaodeBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		Intent intent = getIntent();
		collector_id = intent.getStringExtra("collector_id");
		parking_name = intent.getStringExtra("parking_name");
		lng = intent.getStringExtra("lng");
		lat = intent.getStringExtra("lat");
		// Double.valueOf throws when the lat or lng extra is null or not numeric, so the caller
		// must pass both as numeric strings.
		NavigationLat = Double.valueOf(lat);
		NavigationLng = Double.valueOf(lng);
		position = intent.getStringExtra("position");
		Lat = Double.valueOf(lat);
		Lng = Double.valueOf(lng);
		tv_title.setText(parking_name);
		// Called last because the handler writes into the views bound above.
		showDetail();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			// The extras exist here because onCreate already read lat and lng from them. getExtras
			// returns a copy, so putExtras is needed to write the added keys back before
			// setResult.
			Intent intent = getIntent();
			Bundle bd = intent.getExtras();
			bd.putString("position", position);
			bd.putString("is_collection", is_collection);
			intent.putExtras(bd);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.layout_navigation:
			// The popup is rebuilt on every tap; the map buttons can only be tapped from a shown
			// popup, so mBottomSheetPop is set when their cases run.
			mBottomSheetPop = new BottomSheetPop(this);
			mBottomSheetPop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mBottomSheetPop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mBottomSheetPop.setContentView(mapSheetView);
			mBottomSheetPop.setBackgroundDrawable(new ColorDrawable(0));
			mBottomSheetPop.setOutsideTouchable(true);
			mBottomSheetPop.setFocusable(true);
			mBottomSheetPop.showAtLocation(getWindow().getDecorView(),
					Gravity.BOTTOM, 0, 0);
			break;
		case R.id.layout_collection:
			if ("0".equals(is_collection)) {
				collection();
			} else if ("1".equals(is_collection)) {
				cancel_collection();
			}
			break;
		case R.id.cancel_btn2:
			if (mBottomSheetPop != null) {
				mBottomSheetPop.dismiss();
			}
			break;
		case R.id.baidu_btn:
			// Baidu Maps expects its own coordinate system; convert the original point once
			double[] baiduPoint = NearbyFragment.gaoDeToBaidu(Lng, Lat);
			// The input is always the original Lat/Lng, never the previous result, so repeated
			// taps give the same converted point.
			NavigationLng = baiduPoint[0];
			NavigationLat = baiduPoint[1];
			if (isAvilible(this, "com.baidu.BaiduMap")) {
				Intent in;
				try {
					in = Intent.getIntent("intent://map/direction?"
							+ "destination=latlng:" + NavigationLat + ","
							+ NavigationLng + "|name:我的目的地"
							+ "&mode=driving&" + "&src=appname#Intent;"
							+ "scheme=bdapp;package=com.baidu.BaiduMap;end");
					startActivity(in);
				} catch (URISyntaxException e) {
					Log.e("intent", e.getMessage());
				}
			} else {
				Toast.makeText(this, "您尚未安装百度地图", Toast.LENGTH_LONG).show();
				Uri uri = Uri
						.parse("market://details?id=com.baidu.BaiduMap");
				Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
				if (intent2.resolveActivity(getPackageManager()) != null) {
					startActivity(intent2);
				}
			}
			mBottomSheetPop.dismiss();
			break;
		case R.id.gaode_btn:
			// Gaode receives the original Lat/Lng, with no conversion, in its navi URI.
			if (isAvilible(this, "com.autonavi.minimap")) {
				Intent intentGaode = new Intent();
				intentGaode.setAction("android.intent.action.VIEW");
				intentGaode.addCategory("android.intent.category.DEFAULT");
				Uri uriGaode = Uri
						.parse("androidamap://navi?sourceApplication=appname"
								+ "&poiname=fangheng" + "&lat=" + Lat + "&lon="
								+ Lng + "&dev=1" + "&style=2");
				intentGaode.setData(uriGaode);
				startActivity(intentGaode);
			} else {
				Toast.makeText(this, "您尚未安装高德地图", Toast.LENGTH_LONG).show();
				Uri uri = Uri
						.parse("market://details?id=com.autonavi.minimap");
				Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
				if (intent1.resolveActivity(getPackageManager()) != null) {
					startActivity(intent1);
				}
			}
			mBottomSheetPop.dismiss();
			break;
		}
	}

	private void showDetail() {
		// The dialog is created before the thread starts; handler cases 1 to 4 dismiss it.
		dialog = ProgressDialog.show(this, null, "请稍候...");
		new Thread() {
			public void run() {
				OkHttpClient client = new OkHttpClient();
				FormBody.Builder builder = new FormBody.Builder();
				RequestBody formBody = builder
						.add("lng", lng).add("lat", lat).build();
				Request request = new Request.Builder()
						.url("https://api.lotfinder.example/parking/spotinfo/"
								+ collector_id).post(formBody)
						.addHeader("cookie", myApplication.cookie).build();
				try {
					Response response = client.newCall(request).execute();
					String result = response.body().string();
					JSONObject parkingObj = new JSONObject(result);
					// getString throws when a key is missing. The catch block then sends code 4,
					// so a malformed response shows the network-error toast, not the server
					// message.
					String status = parkingObj.getString("status");
					message = parkingObj.getString("msg");
					if ("true".equals(status)) {
						JSONObject parkingObj2 = parkingObj
								.getJSONObject("data");
						parking_type = parkingObj2.getString("parking_type");
						img_url = parkingObj2.getString("img_url");
						parking_name = parkingObj2.getString("parking_name");
						distance = parkingObj2.getString("distance");
						parking_form = parkingObj2.getString("parking_form");
						address = parkingObj2.getString("address");
						total_parking_space = parkingObj2
								.getString("total_parking_space");
						free_parking_space = parkingObj2
								.getString("free_parking_space");
						is_collection = parkingObj2.getString("is_collection");
						// getString returns the JSON text of whatever "rule" holds, so an empty
						// array comes back as the literal "[]". Anything else is then read as an
						// object.
						String rules = parkingObj2.getString("rule");
						// an empty "rule" array means the lot has no charging rules
						if ("[]".equals(rules)) {
							Message msg = new Message();
							msg.what = 2;
							mHandler.sendMessage(msg);
						} else {
							JSONObject parkingObj3 = parkingObj2
									.getJSONObject("rule");
							charging_type_name = parkingObj3
									.getString("charging_type_name");
							free_time = parkingObj3.getString("free_time");
							start_toll_time = parkingObj3
									.getString("start_toll_time");
							end_toll_time = parkingObj3
									.getString("end_toll_time");
							String string1 = parkingObj3
									.getString("rule_info");
							Gson gson = new Gson();
							// rule_info is itself JSON text holding a string array. Gson turns it
							// into a List<String>, which replaces the initial empty list.
							ruleInfo = gson.fromJson(string1,
									new TypeToken<List<String>>() {
									}.getType());
							is_cap = parkingObj3.getString("is_cap");
							cap_price = parkingObj3.getString("cap_price");
							Message msg = new Message();
							msg.what = 1;
							mHandler.sendMessage(msg);
						}
					} else {
						Message msg = new Message();
						msg.what = 3;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 4;
					mHandler.sendMessage(msg);
				}
			};
		}.start();
	}

	/**
	 * Sends a GET with no body to add this lot to the favourites. Success sends code 5, a false
	 * status sends code 3 with the server's msg, and any exception sends code 4.
	 */
	private void collection() {
		new Thread() {
			public void run() {
				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder()
						.url("https://api.lotfinder.example/i/collection/add/"
								+ collector_id)
						.addHeader("cookie", myApplication.cookie).build();
				try {
					Response response = client.newCall(request).execute();
					String result = response.body().string();
					JSONObject obj = new JSONObject(result);
					String status = obj.getString("status");
					message = obj.getString("msg");
					if ("true".equals(status)) {
						Message msg = new Message();
						msg.what = 5;
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 3;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 4;
					mHandler.sendMessage(msg);
				}
			};
		}.start();
	}

	/**
	 * Mirrors collection against the delete endpoint; success sends code 6 so the handler switches
	 * the labels back.
	 */
	private void cancel_collection() {
		new Thread() {
			public void run() {
				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder()
						.url("https://api.lotfinder.example/i/collection/del/"
								+ collector_id)
						.addHeader("cookie", myApplication.cookie).build();
				try {
					Response response = client.newCall(request).execute();
					String result = response.body().string();
					JSONObject obj = new JSONObject(result);
					String status = obj.getString("status");
					message = obj.getString("msg");
					if ("true".equals(status)) {
						Message msg = new Message();
						msg.what = 6;
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 3;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 4;
					mHandler.sendMessage(msg);
				}
			};
		}.start();
	}

	/**
	 * Collects the names of all installed packages and checks for an exact match. A null package
	 * list leaves the name list empty, so the result is false.
	 */
	public static boolean isAvilible(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				pName.add(pinfo.get(i).packageName);
			}
		}
		return pName.contains(packageName);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, is intercepted. It returns the same
		// result as the back button; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = getIntent();
			Bundle bd = intent.getExtras();
			bd.putString("position", position);
			bd.putString("is_collection", is_collection);
			intent.putExtras(bd);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
