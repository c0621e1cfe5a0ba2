/*
 * Lets the user request an invoice for an amount no larger than the available amount passed in by
 * InvoiceApplicationActivity. onCreate parses that amount from the intent, onClick checks the
 * entered text, and apply posts the form on a worker thread with the session cookie. The reply
 * comes back through mHandler. Success closes the screen, a session error clears the stored cookie
 * and opens login, and other errors are shown as toasts.
 */
package com.talvavex.sypusers.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.MyApplication;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * 填写发票
 *
 */
public class InvoiceDetailActivity extends BaseActivity implements View.OnClickListener{
	private SQLiteDatabase db;
	private Typeface iconfont;
	private TextView tv_back;
	private String message;//错误信息
	private EditText ed_amount;
	/**
	 * Form fields posted by apply; they start as empty strings, and only amount is filled in here,
	 * from the input.
	 */
	private String rise="";
	private String amount="";
	private String addressee="";
	private String mobile="";
	private String address="";
	private String duty_paragraph="";
	private Button btn_apply;
	/**
	 * Upper bound for the entered amount, parsed once from the intent extra.
	 */
	private double invoice_amount;//可开发票金额
	
	private MyApplication myApplication;
	
	private Handler mHandler=new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			// Closing returns to the list screen, whose onStart fetches the amount and list again.
			case 1:
				Toast.makeText(InvoiceDetailActivity.this, "申请成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 2://登录失效或返回错误信息
				// Same session test as the list screen: a msg equal to any of the four error
				// strings clears cookies and restarts at login.
				if(getResources().getString(R.string.error1).equals(message)||getResources().getString(R.string.error2).equals(message)||getResources().getString(R.string.error3).equals(message)||getResources().getString(R.string.error4).equals(message))
				{
					Toast.makeText(InvoiceDetailActivity.this,"登录失效,请重新登录",Toast.LENGTH_SHORT).show();
					db.execSQL("delete from cookie");//清空登录cookie
					Intent intent=new Intent(InvoiceDetailActivity.this,LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}else
				{
					Toast.makeText(InvoiceDetailActivity.this,message,Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				Toast.makeText(InvoiceDetailActivity.this, "连接超时,请查看网络连接", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice_detail);
		db=openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
		iconfont=Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
		tv_back=(TextView)findViewById(R.id.tv_back);
		ed_amount=(EditText)findViewById(R.id.ed_amount);
		btn_apply=(Button)findViewById(R.id.btn_apply);
		myApplication=(MyApplication)getApplication();
		tv_back.setTypeface(iconfont);
		tv_back.setOnClickListener(this);
		btn_apply.setOnClickListener(this);
		// The extra must be present and numeric, since Double.valueOf throws otherwise.
		invoice_amount=Double.valueOf(getIntent().getStringExtra("invoice_amount"));
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.tv_back:
			this.finish();
			break;
		case R.id.btn_apply:
			amount=ed_amount.getText().toString();
			// Empty input is rejected before it reaches Double.valueOf. An amount equal to the
			// limit passes: with 100 available, 100 and 100.00 are accepted and 100.01 is
			// rejected.
			if("".equals(amount))
			{
				Toast.makeText(this, "发票金额不能为空", Toast.LENGTH_SHORT).show();
			}else if(invoice_amount<Double.valueOf(amount))
			{
				Toast.makeText(this, "申请金额不能超过发票金额", Toast.LENGTH_SHORT).show();
			}else
			{
				apply();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 申请发票
	 */
	private void apply()
	{
		// Runs off the main thread because execute blocks; results reach mHandler as code 1, 2 or
		// 3.
		new Thread()
		{
			public void run() 
			{
				OkHttpClient client=new OkHttpClient();
				FormBody formBody=new FormBody.Builder()
				.add("rise",rise)
				.add("amount", amount)
				.add("addressee", addressee)
				.add("mobile", mobile)
				.add("address", address)
				.add("duty_paragraph", duty_paragraph)
				.build();
				Request request=new Request.Builder()
				.url("https://api.backend.example/i/applyinvoice")
				.post(formBody)
				.addHeader("cookie", myApplication.cookie)
				.build();
				okhttp3.Response response;
				try 
				{
					response = client.newCall(request).execute();
					String result=response.body().string();
					JSONObject resquest_root=new JSONObject(result);
					String status=resquest_root.getString("status");
					// Saved to the shared field before the status check so case 2 can match or
					// show it.
					message=resquest_root.getString("msg");
					if("true".equals(status))
					{//读取响应成功发送消息
						Message msg=new Message();
						msg.what=1;
						mHandler.sendMessage(msg);
					}else
					{
						Message msg=new Message();
						msg.what=2;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg=new Message();
					msg.what=3;
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
}
