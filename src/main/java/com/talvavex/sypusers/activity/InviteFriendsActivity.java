/*
 * Shows the user's invite reward figures and lets them share an invite link to WeChat, either to a
 * chat or to Moments, from a popup at the bottom of the screen. onCreate registers with the WeChat
 * SDK and starts two threads: one fetches the invite info using the stored session cookie, and the
 * other downloads a thumbnail bitmap. The info thread writes user_id and the counts into fields,
 * then posts a code to mHandler, which updates the text views on the main thread or handles the
 * error. Sharing reads user_id and bitmap from those fields, so it uses whatever the threads have
 * stored by the time a share option is tapped.
 */
package com.talvavex.sypusers.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.GetImageByUrl;
import com.talvavex.sypusers.support.MyApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 邀请好友
 */
public class InviteFriendsActivity extends BaseActivity implements View.OnClickListener {
	private Typeface iconfont;
	private TextView tv_back, tv_coupon_amount, tv_coupon_amount_text, tv_invite_num, tv_amount;
	private Button btn_invite;
	private PopupWindow pop_show;
	private View pop_view;
	private SQLiteDatabase db;
	private MyApplication myApplication;
	/**
	 * Set by show's worker thread before it posts code 1; read on the main thread by mHandler and
	 * when building the share link.
	 */
	private int user_id, coupon_amount, invite_num, amount;
	private String message = "";
	private LinearLayout layout_share_chat, layout_share_friend;
	/**
	 * Filled by the download thread started in onCreate; it stays null until that finishes, and in
	 * that case getBitmap returns null and the share message carries no thumbnail bytes.
	 */
	private Bitmap bitmap = null;
	private GetImageByUrl getImageByUrl;
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private static IWXAPI mWxApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends);
		// The same database file whose cookie table mHandler clears when the server reports an
		// expired session.
		db = openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
		mWxApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
		mWxApi.registerApp(APP_ID);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated once here so its share buttons can get click listeners; initPop wraps this same
		// view in a new PopupWindow on each invite tap.
		pop_view = inflater.inflate(R.layout.activity_invite_friends_pop, null);
		layout_share_chat = (LinearLayout) pop_view.findViewById(R.id.layout_share_chat);
		layout_share_friend = (LinearLayout) pop_view.findViewById(R.id.layout_share_friend);
		myApplication = (MyApplication) getApplication();
		tv_coupon_amount = (TextView) findViewById(R.id.tv_coupon_amount);
		tv_coupon_amount_text = (TextView) findViewById(R.id.tv_coupon_amount_text);
		tv_invite_num = (TextView) findViewById(R.id.tv_invite_num);
		tv_amount = (TextView) findViewById(R.id.tv_amount);
		iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
		tv_back = (TextView) findViewById(R.id.tv_back);
		btn_invite = (Button) findViewById(R.id.btn_invite);
		tv_back.setTypeface(iconfont);
		tv_back.setOnClickListener(this);
		btn_invite.setOnClickListener(this);
		layout_share_chat.setOnClickListener(this);
		layout_share_friend.setOnClickListener(this);
		show();
		getImageByUrl = new GetImageByUrl();
		new Thread(new Runnable() {
			@Override
			public void run() {
				bitmap = getImageByUrl.getUrlImage("http://www.service.example/static/img/sharelogo.jpg");
			}
		}).start();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
			case R.id.btn_invite:
				initPop();
				break;
			case R.id.layout_share_chat:
				// pop_show is null until initPop first runs, hence the null check before closing
				// the popup and handing off to WeChat.
				if(pop_show != null && pop_show.isShowing()){
					pop_show.dismiss();
				}
				// Checks for the WeChat app first, so sendReq is only tried when the app is
				// installed; otherwise a toast asks the user to install it.
				if(isWXAppInstalledAndSupported()) {
					WXWebpageObject webpage = new WXWebpageObject();
					// The link carries user_id as show last stored it, so the invitee is tied to
					// this user.
					webpage.webpageUrl = "http://m.service.example/invite?inviter_id=" + user_id;
					//用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = "好友邀请你注册随意停";
					msg.description = "好友为你送来TA的专属邀请，注册即送1小时免费停车";
					msg.thumbData = getBitmap(bitmap);

					//构造一个Req
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.scene = SendMessageToWX.Req.WXSceneSession;//表示发送到聊天界面
					req.message = msg;
					// The current time in milliseconds serves as the transaction id that tells
					// this request apart from others.
					req.transaction = String.valueOf(System.currentTimeMillis());
					//调用api接口，发送数据到微信
					mWxApi.sendReq(req);
				} else {
					Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.layout_share_friend:
				if(pop_show != null && pop_show.isShowing()){
					pop_show.dismiss();
				}
				if(isWXAppInstalledAndSupported()) {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = "http://m.service.example/invite?inviter_id=" + user_id;
					//用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = "好友邀请你注册随意停";
					msg.description = "好友为你送来TA的专属邀请，注册即送1小时免费停车";
					msg.thumbData = getBitmap(bitmap);

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The payload is the same as in the chat branch; only the scene differs, so
					// this one posts to Moments.
					req.scene = SendMessageToWX.Req.WXSceneTimeline;//表示发送到朋友圈
					req.message = msg;
					req.transaction = String.valueOf(System.currentTimeMillis());
					mWxApi.sendReq(req);
				} else {
					Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	/**
	 * 图片压缩
	 */
	public byte[] getBitmap(Bitmap bitmap) {
		// Compresses the bitmap to JPEG at quality 40 in memory and returns the bytes; it returns
		// null when the bitmap is null or compression throws.
		ByteArrayOutputStream outputStream = null;
		byte[] buff = null;
		try {
			if (bitmap != null) {
				//定义输出流
				outputStream = new ByteArrayOutputStream();
				//把bitmap以40%质量压缩到输出流里
				bitmap.compress(Bitmap.CompressFormat.JPEG, 40, outputStream);
				outputStream.flush();
				outputStream.close();//关闭输出流
				// toByteArray still works after close, because closing a ByteArrayOutputStream has
				// no effect.
				buff = outputStream.toByteArray();//把输出流到转换到字节数组
				Log.d("d", "压缩后的大小=" + buff.length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buff;
	}

	private boolean isWXAppInstalledAndSupported() {
		// Builds a separate API object with no app id just for this check; mWxApi is left as it
		// was.
		IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
		msgApi.registerApp(APP_ID);
		boolean sIsWXAppInstalledAndSupported = msgApi.isWXAppInstalled();
		return sIsWXAppInstalledAndSupported;
	}

	private void initPop() {
		// Full width and content height, shown at the bottom of the window.
		pop_show = new PopupWindow(pop_view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable together with outside-touchable and focusable lets a tap outside
		// the popup, or Back, dismiss it.
		pop_show.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
		pop_show.setOutsideTouchable(true);
		pop_show.setFocusable(true);
		pop_show.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	private void show() {
		new Thread() {
			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient();
				String url = "https://api.service.example/i/inviteinfo";
				Request r = new Request.Builder()
						.url(url)
						.addHeader("cookie", myApplication.cookie)
						.build();
				try {
					Response res = client.newCall(r).execute();
					String string = res.body().string();
					JSONObject json = new JSONObject(string);
					String status = json.getString("status");
					message = json.getString("msg");
					// Status is compared as the string "true"; any other value goes to code 2,
					// carrying the server's msg.
					if ("true".equals(status)) {
						JSONObject data = json.getJSONObject("data");
						user_id = data.getInt("user_id");
						coupon_amount = data.getInt("coupon_amount");
						invite_num = data.getInt("invite_num");
						amount = data.getInt("amount");
						// All four fields are assigned before the message is sent, so the handler
						// reads them already set.
						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					// Any network, body or JSON error, including a missing field, ends as code 3.
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 3;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Created on the main thread while the activity is built, so handleMessage runs where views
	 * may be touched. Codes: 1 info loaded, 2 server refused, 3 request failed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					tv_coupon_amount.setText(coupon_amount + "");
					tv_coupon_amount_text.setText(coupon_amount + "");
					// For example, an invite_num of 5 is shown as "(5)".
					tv_invite_num.setText("(" + invite_num + ")");
					tv_amount.setText("(" + amount + ")");
					break;
				case 2:
					// When msg equals any of the four error strings, the session counts as
					// expired: the stored cookie rows are deleted and login opens in a new task
					// that clears this one, so Back cannot return here. Any other msg is just
					// shown as a toast.
					if (getResources().getString(R.string.error1).equals(message) ||
							getResources().getString(R.string.error2).equals(message) ||
							getResources().getString(R.string.error3).equals(message) ||
							getResources().getString(R.string.error4).equals(message)) {
						Toast.makeText(InviteFriendsActivity.this, "登录失效,请重新登录", Toast.LENGTH_SHORT).show();
						db.execSQL("delete from cookie");
						Intent intent = new Intent(InviteFriendsActivity.this, LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					} else {
						Toast.makeText(InviteFriendsActivity.this, message, Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
					Toast.makeText(InviteFriendsActivity.this, "网络异常,请查看网络连接", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
}
