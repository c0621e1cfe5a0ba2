/*
 * Resets a forgotten password in two steps: requesting an SMS code for a phone number, then
 * posting the number, code and new password to the server. Both requests run on worker threads and
 * report back through `mHandler`, using code 1 for a successful reset, 2 for a refused reset with
 * the server's `msg`, and 3 for an exception in either request. The phone number is captured when
 * the code is requested and is reused by the reset request.
 */
package com.talvavex.sypusers.activity;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.CheckInfoUtill;
import com.talvavex.sypusers.support.CountDownTimerUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class FrogotPasswordActivity extends BaseActivity implements View.OnClickListener{
	private Typeface iconfont;
	private TextView tv_back,tv_vcode;
	private EditText ed_phone,ed_vcode,ed_password;
	private Button btn_reset_password;
	private ProgressDialog dialog;
	/**
	 * `phone` is set each time the code view is tapped, even if the number then fails the checks;
	 * the reset sends this value, not the field's current text, so without any tap it is empty.
	 */
	private String phone="";
	private String message="";
	private String vcode="";
	private String password="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frogot_password);
		iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
		tv_back = (TextView) findViewById(R.id.tv_back);
		ed_phone=(EditText)findViewById(R.id.ed_phone);
		ed_vcode=(EditText)findViewById(R.id.ed_vcode);
		tv_vcode=(TextView)findViewById(R.id.tv_vcode);
		ed_password=(EditText)findViewById(R.id.ed_password);
		btn_reset_password=(Button)findViewById(R.id.btn_reset_password);
		tv_back.setTypeface(iconfont);
		tv_back.setOnClickListener(this);
		tv_vcode.setOnClickListener(this);
		btn_reset_password.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_vcode:
			phone=ed_phone.getText().toString();
			// The number must be non-empty, exactly 11 characters, and pass
			// `CheckInfoUtill.isMobileNO` before a code is requested.
			if("".equals(phone)){
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			}else if(phone.length()!=11){
				Toast.makeText(this, "手机号输入有误,请确认", Toast.LENGTH_SHORT).show();
			}else if(CheckInfoUtill.isMobileNO(phone)){
				// Runs a countdown on `tv_vcode` for 60000 ms in 1000 ms steps, started before the
				// SMS request is sent.
				CountDownTimerUtils mCountDownTimerUtils=new CountDownTimerUtils
						(tv_vcode, 60000L, 1000L);
				mCountDownTimerUtils.start();
				sendCode();
			}else{
				Toast.makeText(this, "手机号输入有误,请确认", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_reset_password:
			// The code and password are not checked locally; the server's reply decides the
			// outcome.
			vcode=ed_vcode.getText().toString();
			password=ed_password.getText().toString();
			forgetPassword();
			break;
		}
	}
	
	/**
     * 重置密码请求
     */
    private void forgetPassword() {
    	// The dialog is created only here, so cases 1 and 2 can rely on it, while case 3 may come
    	// from `sendCode` before any dialog exists.
    	dialog=ProgressDialog.show(this, null, "正在提交...");
    	new Thread(){
    		@Override
    		public void run() {
    			
    			OkHttpClient client = new OkHttpClient();
				// Form fields "mobile", "vcode" and "password" are posted to the recover endpoint.
				FormBody body = new FormBody.Builder()
						.add("mobile", phone)
						.add("vcode",vcode)
						.add("password",password)
						.build();
				Request request = new Request.Builder()
						.url("https://api.parking.example/recover")
						.post(body)
						.build();
				try {
					// This is a blocking call on the worker thread; network and JSON errors both
					// end as code 3.
					String msg = client.newCall(request).execute().body().string();
					JSONObject forgetPasswordObject =new JSONObject(msg);
					String status = forgetPasswordObject.getString("status");
					message = forgetPasswordObject.getString("msg");
					if ("true".equals(status)) {
						Message msg0=new Message();
						msg0.what=1;
						mHandler.sendMessage(msg0);
					}else{
						Message msg1=new Message();
						msg1.what=2;
						mHandler.sendMessage(msg1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg2=new Message();
					msg2.what=3;
    				mHandler.sendMessage(msg2);
				}
    		}
    	}.start();
    }
    
    /**
     * 发送短信请求
     */
    private void sendCode() {
    	
    	new Thread(){
    		@Override
    		public void run() {
    			OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder()
						.url("https://api.parking.example/sendsms?mobile=" + phone)
						.build();
				try {
					// The status is only logged, so a refused SMS request shows no message; only
					// an exception reaches the handler, as code 3.
					String msg = client.newCall(request).execute().body().string();
					JSONObject loginObject =new JSONObject(msg);
					String status = loginObject.getString("status");
					Log.d("status", status);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg2=new Message();
					msg2.what=3;
    				mHandler.sendMessage(msg2);
				}
    		}
    	}.start();
    }
    
    /**
     * Receives codes from both worker threads and runs on the main thread, so it can show toasts
     * and close the dialog.
     */
    private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(dialog.isShowing()){
                	dialog.dismiss();
                }
				Toast.makeText(FrogotPasswordActivity.this, "重置密码成功,请重新登录", Toast.LENGTH_SHORT).show();
				// After a successful reset this screen closes, returning to the previous one so
				// the user can log in again.
				finish();
				break;
			case 2:
				if(dialog.isShowing()){
                	dialog.dismiss();
                }
				Toast.makeText(FrogotPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(FrogotPasswordActivity.this, "网络异常，请查看网络连接", Toast.LENGTH_SHORT).show();
				// 发送验证码失败时可能还没有进度框
				if(dialog!=null&&dialog.isShowing()){
                	dialog.dismiss();
                }
				break;
			}
		}

	};
}
