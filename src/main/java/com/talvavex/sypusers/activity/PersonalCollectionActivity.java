/*
 * Lists the user's saved parking places and opens a place's detail page when one is tapped. The
 * coordinates from the starting Intent are posted with the session cookie on every onStart, so the
 * list is fetched again each time the screen becomes visible. A worker thread parses each entry
 * into a ParkingAddress and hands the rows to mHandler in a Message. On success the handler
 * rebuilds the adapter. On failure it either clears the stored cookie and opens LoginActivity,
 * when the server message matches one of four error strings, or shows a toast.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.adapter.NearbyParkingAdapter;
import com.talvavex.sypusers.model.ParkingAddress;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收藏页
 * 
 *
 */
public class PersonalCollectionActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Typeface iconfont;
	private TextView tv_back;
	private ListView lv_show;
	/**
	 * The caller's coordinates as strings from the Intent extras; they are posted with the request
	 * and passed on to the detail page.
	 */
	private String lng,lat;
	private SQLiteDatabase db;
	private MyApplication myApplication;
	private List<ParkingAddress> list = new ArrayList<ParkingAddress>();
	private ProgressDialog dialog;
	private NearbyParkingAdapter adapter;
	/**
	 * Last server msg, written on the worker thread and read by handler case 2.
	 */
	private String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_collection);
		db = openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
		iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
		tv_back = (TextView) findViewById(R.id.tv_back);
		lv_show = (ListView) findViewById(R.id.lv_show);
		myApplication = (MyApplication) getApplication();
		tv_back.setTypeface(iconfont);
		tv_back.setOnClickListener(this);
		Intent intent = getIntent();
		lng = intent.getStringExtra("lng");
		lat = intent.getStringExtra("lat");
		lv_show.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_back) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fetching in onStart rather than onCreate reloads the list whenever the activity returns
		// to the foreground, for example after the detail page is closed.
		showCollection();
	}

	private void showCollection() {
		dialog = ProgressDialog.show(this, null,"请稍候...");
		new Thread() {
			public void run() {
				OkHttpClient client = new OkHttpClient();
				FormBody httpBody = new FormBody.Builder()
						.add("lng", lng)
						.add("lat", lat)
						.build();
				Request request = new Request.Builder()
						.url("https://api.lotservice.example/i/collection")
						.post(httpBody)
						.addHeader("cookie", myApplication.cookie)
						.build();
				try {
					Response response = client.newCall(request).execute();
					String string = response.body().string();
					JSONObject jsonObject = new JSONObject(string);
					String status = jsonObject.getString("status");
					message = jsonObject.getString("msg");
					// Here "data" is an array; optJSONArray gives null if it is absent, and it is
					// only iterated when status is "true".
					JSONArray jsonArray = jsonObject.optJSONArray("data");

					if ("true".equals(status)) {
						List<ParkingAddress> rows = new ArrayList<ParkingAddress>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject2 = (JSONObject) jsonArray
									.get(i);
							ParkingAddress address = new ParkingAddress();
							// Every entry gets the same icon string resource. The other fields
							// come from the JSON, and one missing key aborts the whole list as
							// what=3.
							address.icon = R.string.parking;
							address.collector_id = jsonObject2.getString("collector_id");
							address.parking_name = jsonObject2.getString("parking_name");
							address.distance = jsonObject2.getString("distance");
							address.parking_form = jsonObject2.getString("parking_form");
							address.address = jsonObject2.getString("address");
							address.total_parking_space = jsonObject2.getString("total_parking_space");
							address.free_parking_space = jsonObject2.getString("free_parking_space");
							address.lat = jsonObject2.getString("lat");
							address.lng = jsonObject2.getString("lng");
							
							
							rows.add(address);
						}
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
					// Any exception, from the network call or from parsing, becomes what=3, the
					// network-error toast.
					e.printStackTrace();
					Message message = new Message();
					message.what = 3;
					mHandler.sendMessage(message);

				}

			};
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread: 1 delivers rows, 2 a server failure, 3 an exception; each
			// case first dismisses the dialog started in showCollection.
			switch (msg.what) {
			case 1:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				list.clear();
				list.addAll((List<ParkingAddress>) msg.obj);
				// A new adapter is built on each success, so the shown list always matches the
				// latest fetch.
				adapter = new NearbyParkingAdapter(PersonalCollectionActivity.this, list);
				lv_show.setAdapter(adapter);
				break;

			case 2:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// msg is compared with four error string resources; a match is treated as an
				// expired login, and the stored cookie is deleted.
				if (getResources().getString(R.string.error1).equals(message)
						|| getResources().getString(R.string.error2).equals(
								message)
						|| getResources().getString(R.string.error3).equals(
								message)
						|| getResources().getString(R.string.error4).equals(
								message)) {
					Toast.makeText(PersonalCollectionActivity.this, "登录失效,请重新登录", Toast.LENGTH_SHORT)
							.show();
					db.execSQL("delete from cookie");
					// 跳转到登录页
					Intent intent = new Intent(PersonalCollectionActivity.this,
							LoginActivity.class);
					// CLEAR_TASK with NEW_TASK empties the task, so Back on the login page does
					// not return here.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					Toast.makeText(PersonalCollectionActivity.this, message, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case 3:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(PersonalCollectionActivity.this, "网络异常,请查看网络连接", Toast.LENGTH_SHORT).show();
				break;
		}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The detail page gets the caller's coordinates plus the tapped entry's collector_id and
		// parking_name; position indexes list, the same list the adapter displays.
		Intent intent = new Intent();
		intent.setClass(PersonalCollectionActivity.this, ParkingDetailActivity.class);
		intent.putExtra("lng", lng);
		intent.putExtra("lat", lat);
		intent.putExtra("collector_id", list.get(position).collector_id);
		intent.putExtra("parking_name", list.get(position).parking_name);
		startActivity(intent);
	}
}
