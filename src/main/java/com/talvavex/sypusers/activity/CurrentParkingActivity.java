/*
 * Shows the signed-in user's current parking records, fetched from the server, and reloads them on
 * pull-to-refresh or when an `ACTION_UPDATEUI` broadcast arrives. `parkingInfo` shows a progress
 * dialog, then sends an HTTP request with the application cookie on a worker thread, parses the
 * JSON into `CurrentParking` rows and posts a coded `Message` to `mHandler`. `mHandler` runs on
 * the main thread: it swaps the rows into `list`, binds a new adapter and starts a one-second
 * `Timer` that keeps asking the adapter to redraw. The `refresh` flag blocks pull-to-refresh from
 * starting a new request until the previous one has reached the handler. Tapping a row opens the
 * charging rules for its berth, and the service-phone view places a call once the `CALL_PHONE`
 * permission is granted.
 */
package com.talvavex.sypusers.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.adapter.CurrentParkingAdapter;
import com.talvavex.sypusers.model.CurrentParking;
import com.talvavex.sypusers.service.DemoIntentService;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.BaseRefreshListener;
import com.talvavex.sypusers.support.MyApplication;
import com.talvavex.sypusers.support.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentParkingActivity extends BaseActivity implements
		View.OnClickListener,BaseRefreshListener {

	/**
	 * The same list instance is handed to every adapter and read by the item click listener, so it
	 * is only cleared and refilled on the main thread, never replaced.
	 */
	private List<CurrentParking> list=new ArrayList<CurrentParking>();
	private SQLiteDatabase db;
	private Typeface iconfont;
	private TextView tv_back,tv_service_phone;
	private ListView lv_show;
	private LinearLayout layout_no_record;
	private ProgressDialog dialog;
	/**
	 * Written by the worker thread before it posts code 2, and read by the handler in that case.
	 */
	private String message;
	/**
	 * At most one timer should tick at a time: case 1 cancels the old one before scheduling a new
	 * one, and `refresh()` and `onDestroy` cancel it too.
	 */
	private Timer timer;
    private TimerTask timerTask;
    private CurrentParkingAdapter adapter;
	private MyApplication myApplication;
    private PullToRefreshLayout refresh_view;
	/**
	 * Starts false, so a pull made before the first load finishes does not send a second request;
	 * each handler result case sets it back to true.
	 */
	private boolean refresh=false;
	private static final int CALL_PHONE_REQUEST_CODE=1;
	/**
	 * Registered in `onCreate` and unregistered in `onDestroy`, so those two calls must stay
	 * paired.
	 */
	UpdateUIBroadcastReceiver broadcastReceiver;
	public static final String ACTION_UPDATEUI="action.updateUI";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_current_parking);
		// Same `SYP.db` as the other activities; here it is only used to wipe the cookie table
		// when the server reports an expired login.
		db = openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
		iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
		tv_back = (TextView) findViewById(R.id.tv_back);
		layout_no_record=(LinearLayout)findViewById(R.id.layout_no_record);
        refresh_view=(PullToRefreshLayout) findViewById(R.id.refresh_view);
		lv_show=(ListView) findViewById(R.id.lv_show);
		tv_service_phone=(TextView)findViewById(R.id.tv_service_phone);
		myApplication=(MyApplication)getApplication();
		tv_back.setTypeface(iconfont);
		tv_back.setOnClickListener(this);
        tv_service_phone.setOnClickListener(this);
        refresh_view.setRefreshListener(this);
        // Only pull-to-refresh is used; `loadMore` is left empty.
        refresh_view.setCanLoadMore(false);
		lv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes `list` directly, which works because the adapter is built
				// on that same list object.
				startActivity(new Intent(CurrentParkingActivity.this, ChargingRulesActivity.class)
						.putExtra("berth_number", list.get(position).berth_sn));
			}
		});
		parkingInfo();

		//注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_UPDATEUI);
		broadcastReceiver = new UpdateUIBroadcastReceiver();
		registerReceiver(broadcastReceiver, intentFilter);

		//启动服务
		Intent pushService = new Intent(this, DemoIntentService.class);
		startService(pushService);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_back:
			finish();
			break;
        case R.id.tv_service_phone:
        	// From API 23 (M), CALL_PHONE has to be granted at run time; on older versions the
        	// install-time grant is enough.
        	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
        		// Without the grant, the call is placed later in `onRequestPermissionsResult`,
        		// under `CALL_PHONE_REQUEST_CODE`.
        		if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            		requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, CALL_PHONE_REQUEST_CODE);//申请拨打电话权限
            	}else{
            		startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:555-0100")));
            	}
			}else{
				startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:555-0100")));
			}
            break;
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case CALL_PHONE_REQUEST_CODE:
                // Each loop pass overwrites `isDispose`, so only the last entry of `grantResults`
                // decides; an empty array, as in a cancelled request, leaves it false and shows
                // the toast.
                boolean isDispose = false;
                for (int i = 0; i < grantResults.length; i++) {
                    isDispose = grantResults[i] == PackageManager.PERMISSION_GRANTED ? true : false;
                }
                if (isDispose) { //已获得拨打电话权限
                    startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:555-0100")));
                } else {
                    Toast.makeText(this, "请求权限被拒绝", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	/**
	 * 停车信息
	 */
	private void parkingInfo() {
		// Prevents stacking a second dialog when a reload starts while one is still showing, for
		// example when a broadcast arrives during a load.
		if(dialog==null||!dialog.isShowing()){
			dialog=ProgressDialog.show(this, null, "请稍候...");
		}
        new Thread(){
        	public void run() {
        		OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder()
						.url("https://api.parking.example/parking/info")
						.addHeader("cookie", myApplication.cookie)
						.build();
				try {
					// This is a blocking call on the worker thread; any network or JSON error,
					// including a missing "status" or "msg" key, falls to the catch and becomes
					// code 3.
					String msg = client.newCall(request).execute().body().string();
					JSONObject parkingInfoObject =new JSONObject(msg);
					String status = parkingInfoObject.getString("status");
					message = parkingInfoObject.getString("msg");
					if ("true".equals(status)) {
						// The rows replace the list on the main thread, and only when status is
						// "true"; on failure the previous records stay in place.
						List<CurrentParking> rows = new ArrayList<CurrentParking>();
						JSONArray dataArray = parkingInfoObject.getJSONArray("data");
						for (int i=0;i<dataArray.length();i++) {
							CurrentParking parking = new CurrentParking();
							JSONObject dataObject = dataArray.getJSONObject(i);
							// Each key is optional; a missing key leaves that field of
							// `CurrentParking` at its default, but a non-numeric "parkingtime"
							// makes `getInt` throw and the whole load ends as code 3.
							if (dataObject.has("parking_img_url")) {
								parking.parking_img_url = dataObject.getString("parking_img_url");
							}
							if (dataObject.has("parking_lot_name")) {
								parking.parking_lot_name = dataObject.getString("parking_lot_name");
							}
							if (dataObject.has("berth_sn")) {
								parking.berth_sn = dataObject.getString("berth_sn");
							}
							if (dataObject.has("licence_plate")) {
								parking.licence_plate =  dataObject.getString("licence_plate");
							}
							if (dataObject.has("parking_lot_address")) {
								parking.parking_lot_address =  dataObject.getString("parking_lot_address");
							}
							if (dataObject.has("begined")) {
								parking.begined = dataObject.getString("begined");
							}
							if (dataObject.has("parkingtime")) {
								parking.parkingtime=dataObject.getInt("parkingtime");
							}
							if (dataObject.has("price")) {
								parking.price=dataObject.getString("price");
							}
							if (dataObject.has("day_price")) {
								parking.day_price=dataObject.getString("day_price");
							}
							if (dataObject.has("night_price")) {
								parking.night_price=dataObject.getString("night_price");
							}
							if (dataObject.has("type")) {
								parking.type=dataObject.getString("type");
							}
							if (dataObject.has("card_id")) {
								parking.card_id =  dataObject.getString("card_id");
							}
							rows.add(parking);
						}
						// Codes for `mHandler`: 1 carries the parsed rows in `obj`, 2 means status
						// was not "true" with the reason in `message`, 3 means an exception, and 4
						// is the timer tick.
						Message msg0=new Message();
						msg0.what= 1;
						msg0.obj= rows;
						mHandler.sendMessage(msg0);
					}else{
						Message msg1=new Message();
						msg1.what= 2;
						mHandler.sendMessage(msg1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg2=new Message();
					msg2.what= 3;
					mHandler.sendMessage(msg2);
				}
        	}
        }.start();
    }
	
	/**
	 * 创建handler对象
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The handler was created as a field while the activity was built on the main thread,
			// so these cases can touch views.
			switch (msg.what) {
			case 1:
				list.clear();
				list.addAll((List<CurrentParking>) msg.obj);
                // With no rows, only the empty-state layout is shown and no new timer is started.
                if(list.size()==0){
                	layout_no_record.setVisibility(View.VISIBLE);
                }else{
                	layout_no_record.setVisibility(View.GONE);
                	// A fresh adapter is bound on each successful load.
                	adapter=new CurrentParkingAdapter(CurrentParkingActivity.this, list, lv_show);
        			lv_show.setAdapter(adapter); 
        			timerTask = new TimerTask() {
        	            @Override
        	            public void run() {
        	                Message message = new Message();
        	                message.what = 4;
        	                mHandler.sendMessage(message);
        	            }
        	        };
        	        // 停止上一个计时器，避免重复计时
        	        if(timer!=null){
        	        	timer.cancel();
        	        }
        	        timer = new Timer();
        	        // Fires at once and then every 1000 ms; `TimerTask` runs on the timer's own
        	        // thread, so it only posts code 4, and the view update happens here on the
        	        // main thread.
        	        timer.schedule(timerTask, 0, 1000);
                }
                // `dialog` is non-null here because `parkingInfo` always creates or keeps one
                // before starting the request.
                if(dialog.isShowing()){
                	dialog.dismiss();
                }
                refresh_view.finishRefresh();
				refresh=true;
				break;
			case 2:
				if(dialog.isShowing()){
                	dialog.dismiss();
                }
				refresh_view.finishRefresh();
				// A match with any of the four error strings is treated as an expired session; any
				// other message is just shown as a toast.
				if(getResources().getString(R.string.error1).equals(message)||getResources().getString(R.string.error2).equals(message)
		    			||getResources().getString(R.string.error3).equals(message)||getResources().getString(R.string.error4).equals(message)){
					Toast.makeText(CurrentParkingActivity.this, "登录失效,请重新登录", Toast.LENGTH_SHORT).show();
		    		// Deletes every saved cookie row, so the stored login is dropped before the
		    		// login screen opens.
		    		db.execSQL("delete from cookie");
					Intent intent = new Intent(CurrentParkingActivity.this, LoginActivity.class);
					// `CLEAR_TASK` with `NEW_TASK` empties the back stack, so Back cannot return
					// to this screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
		    	}else{
		    		Toast.makeText(CurrentParkingActivity.this, message, Toast.LENGTH_SHORT).show();
		    	}
				refresh=true;
				break;
			case 3:
				Toast.makeText(CurrentParkingActivity.this, "连接超时,请查看网络连接", Toast.LENGTH_SHORT).show();
				if(dialog.isShowing()){
                	dialog.dismiss();
                }
				refresh_view.finishRefresh();
				refresh=true;
				break;
			case 4:
				// Redraws the rows once per second from the current `list`.
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
    public void loadMore() {

    }

	
	@Override
    public void refresh() {
		// Stops the ticking on every pull, then reloads only if the last request has finished. For
		// example, with two quick pulls the second sees `refresh` false and sends nothing.
		if(timer!=null){
        	timer.cancel();
        }
		if(refresh){
    		parkingInfo();
    	}
        refresh=false;
    }

    @Override
	protected void onDestroy() {
		// Stops the timer so its task does not keep posting to the handler after the activity is
		// gone.
		if(timer!=null){
        	timer.cancel();
        }
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Any broadcast with `ACTION_UPDATEUI` triggers a full reload through `parkingInfo`.
	 */
	private class UpdateUIBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			parkingInfo();
		}
	}
}
