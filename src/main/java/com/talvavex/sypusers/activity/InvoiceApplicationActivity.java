/*
 * Shows the signed-in user's invoice applications in a paged, pull-to-refresh list, along with the
 * amount still available for invoicing. On each start, userInfo fetches the available amount and
 * show fetches page 1. Both run on worker threads and report back through mHandler by message
 * code, so every view update happens on the main thread. Pull-down calls show again and pull-up
 * calls load for the next page. Each is allowed only while the refresh and load flags are true,
 * and the handler sets them after any reply. The workers share the page counter and the message
 * field with the handler.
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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.adapter.InvoiceApplicationAdapter;
import com.talvavex.sypusers.model.InvoiceApplication;
import com.talvavex.sypusers.support.BaseActivity;
import com.talvavex.sypusers.support.BaseRefreshListener;
import com.talvavex.sypusers.support.MyApplication;
import com.talvavex.sypusers.support.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的发票
 *
 */
public class InvoiceApplicationActivity extends BaseActivity implements View.OnClickListener, BaseRefreshListener{
	/**
	 * Backing list handed to the adapter; the handler replaces its contents on a first-page reply
	 * and appends to it on a later page.
	 */
	private List<InvoiceApplication> list=new ArrayList<InvoiceApplication>();
	private InvoiceApplicationAdapter adapter;
	private int pagecount;//总共页数
	private int page=1;//当前页
	private LinearLayout layout_no_record;//暂无记录
	private SQLiteDatabase db;
	private Typeface iconfont;
	private TextView tv_back;
	private ProgressDialog dialog;
	private ListView lv_show;
	private String message;//错误信息
	private TextView tv_invoice_application;
	private TextView tv_available_amount;//可发票金额
	private String invoice_amount;
	private PullToRefreshLayout refresh_view;
	/**
	 * Gates for pull-down and pull-up. Both start false, so a gesture before the first handler
	 * reply starts no request. refresh and loadMore clear them again, so a second gesture waits
	 * for the next reply.
	 */
	private boolean refresh=false;
	private boolean load=false;
	
	private MyApplication myApplication;
	
	/**
	 * Receives worker results on the main thread: 1 first page, 2 server error, 3 request or parse
	 * failure, 4 past the last page, 5 next page, 6 available amount.
	 */
	private Handler mHandler=new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case 1://成功
				refresh_view.finishRefresh();
				list.clear();
				list.addAll((List<InvoiceApplication>)msg.obj);
				if(list.size()==0)
				{
					layout_no_record.setVisibility(View.VISIBLE);//暂无记录
				}else
				{
					layout_no_record.setVisibility(View.INVISIBLE);//隐藏暂无数据
					adapter=new InvoiceApplicationAdapter(InvoiceApplicationActivity.this,list);
					lv_show.setAdapter(adapter);
				}
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
				refresh=true;
				load=true;
				break;
			case 2://登录失效或返回错误信息
				//先关闭刷新框
				refresh_view.finishRefresh();
				refresh_view.finishLoadMore();
				// A msg equal to any of the four error strings is treated as an expired session;
				// any other text is shown as it is.
				if(getResources().getString(R.string.error1).equals(message)||getResources().getString(R.string.error2).equals(message)||getResources().getString(R.string.error3).equals(message)||getResources().getString(R.string.error4).equals(message))
				{
					Toast.makeText(InvoiceApplicationActivity.this,"登录失效,请重新登录",Toast.LENGTH_SHORT).show();
					db.execSQL("delete from cookie");//清空登录cookie
					Intent intent=new Intent(InvoiceApplicationActivity.this,LoginActivity.class);
					// Clearing the task and starting a new one leaves the login screen as the only
					// activity, so Back cannot return here.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}else
				{
					Toast.makeText(InvoiceApplicationActivity.this,message,Toast.LENGTH_SHORT).show();
				}
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
				refresh=true;
				load=true;
				break;
			case 3:
				refresh_view.finishRefresh();
				refresh_view.finishLoadMore();
				Toast.makeText(InvoiceApplicationActivity.this, "网络异常,请查看网络连接", Toast.LENGTH_SHORT).show();
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
				refresh=true;
				load=true;
				break;
			// Sent by load when the requested page exceeds maxpage; nothing is appended.
			case 4://数据全部加载完毕
				refresh_view.finishLoadMore();
				Toast.makeText(InvoiceApplicationActivity.this,"数据已经全部加载完毕",Toast.LENGTH_SHORT).show();
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
				refresh=true;
				load=true;
				break;
			case 5://加载更多
				refresh_view.finishLoadMore();
				list.addAll((List<InvoiceApplication>)msg.obj);
				// A later page can arrive while no adapter exists, when the first page was empty,
				// so one is created here before notifying.
				if(adapter==null)
				{
					adapter=new InvoiceApplicationAdapter(InvoiceApplicationActivity.this,list);
					lv_show.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
				if(dialog.isShowing())
				{
					dialog.dismiss();
				}
				refresh=true;
				load=true;
				break;
			// Sent by userInfo; only the amount label changes, but the gates are reopened like for
			// the other replies.
			case 6:
				tv_available_amount.setText("¥"+invoice_amount);
				refresh=true;
				load=true;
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
		setContentView(R.layout.activity_invoice_application);
		// Opens the app's local SYP.db; here it is used only to empty the cookie table when the
		// session has expired.
		db=openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
		iconfont=Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
		tv_back=(TextView)findViewById(R.id.tv_back);
		lv_show=(ListView)findViewById(R.id.lv_show);
		layout_no_record=(LinearLayout)findViewById(R.id.layout_no_record);
		tv_invoice_application=(TextView)findViewById(R.id.tv_invoice_application);
		tv_available_amount=(TextView)findViewById(R.id.tv_available_amount);
		myApplication=(MyApplication)getApplication();
		refresh_view=(PullToRefreshLayout)findViewById(R.id.refresh_view);
		tv_back.setTypeface(iconfont);
		tv_back.setOnClickListener(this);
		tv_invoice_application.setOnClickListener(this);
		refresh_view.setRefreshListener(this);
	}

	@Override
	protected void onStart() 
	{
		// Both requests repeat on every start, so returning from InvoiceDetailActivity reloads the
		// amount and page 1.
		userInfo();//获取个人信息接口
		show();
		super.onStart();
	}
	
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_invoice_application:
			Intent intent=new Intent();
			intent.setClass(this, InvoiceDetailActivity.class);
			// Passed as the raw server string, which InvoiceDetailActivity parses as a double, so
			// the userInfo reply must have arrived before this click.
			intent.putExtra("invoice_amount", invoice_amount);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fetches the user's profile with the stored session cookie and keeps data.invoice_amount as
	 * text, both for the label and for the detail screen.
	 */
	private void userInfo()
	{
		new Thread()
		{
			public void run() 
			{
				OkHttpClient client=new OkHttpClient();
				Request request=new Request.Builder()
				.url("https://api.backend.example/i/userinfo")
				.addHeader("cookie", myApplication.cookie)
				.build();
				okhttp3.Response response;
				try 
				{
					response = client.newCall(request).execute();
					String result=response.body().string();
					JSONObject resquest_root=new JSONObject(result);
					String status=resquest_root.getString("status");
					// Stored in the shared field before the status check so the handler can show
					// it or match it on code 2.
					message=resquest_root.getString("msg");
					if("true".equals(status))
					{
						JSONObject resquest_data=resquest_root.getJSONObject("data");
						invoice_amount=resquest_data.getString("invoice_amount");
						//读取响应成功发送消息
						Message msg=new Message();
						msg.what=6;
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
	
	/**
	 * 查询发票信息
	 */
	private void show()
	{
		// The dialog field is reassigned on each request; the handler dismisses whichever one is
		// current.
		dialog=ProgressDialog.show(this, null, "请稍候...");
		// Pull-down always restarts from page 1, so a later load continues from page 2.
		page=1;
		new Thread()
		{
			public void run() 
			{
				OkHttpClient client=new OkHttpClient();
				Request request=new Request.Builder()
				.url("https://api.backend.example/i/invoices?page="+page)
				.addHeader("cookie", myApplication.cookie)
				.build();
				okhttp3.Response response;
				try 
				{
					response = client.newCall(request).execute();
					String result=response.body().string();
					JSONObject resquest_root=new JSONObject(result);
					String status=resquest_root.getString("status");
					message=resquest_root.getString("msg");
					
					// optJSONObject yields null instead of throwing when data is absent; it is
					// only read on the success path.
					JSONObject resquest_data=resquest_root.optJSONObject("data");
					if("true".equals(status))
					{
						List<InvoiceApplication> rows=new ArrayList<InvoiceApplication>();
						JSONArray invoice_array=resquest_data.getJSONArray("invoice");
						for(int k=0;k<invoice_array.length();k++)
						{
							JSONObject invoice_data=(JSONObject)invoice_array.get(k);
							InvoiceApplication bean=new InvoiceApplication();
							// serial_number is not read from the response and is set to an empty
							// string.
							bean.serial_number="";
							bean.status=invoice_data.getString("status");
							bean.amount=invoice_data.getString("amount");
							bean.addressee=invoice_data.getString("addressee");
							bean.mobile=invoice_data.getString("mobile");
							bean.address=invoice_data.getString("address");
							bean.add_time=invoice_data.getString("add_time");
							bean.exp_com=invoice_data.getString("exp_com");
							bean.exp_sn=invoice_data.getString("exp_sn");
							rows.add(bean);
						}
						//读取响应成功发送消息
						Message msg=new Message();
						msg.what=1;
						msg.obj=rows;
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
	
	/**
	 * 加载更多
	 */
	private void load()
	{
		// Incremented before the request so the worker builds the URL for the next page; the
		// failure paths step it back so the same page is requested again.
		page++;
		dialog=ProgressDialog.show(this, null, "请稍候...");
		new Thread()
		{
			public void run() 
			{
				OkHttpClient client=new OkHttpClient();
				Request request=new Request.Builder()
				.url("https://api.backend.example/i/invoices?page="+page)
				.addHeader("cookie", myApplication.cookie)
				.build();
				okhttp3.Response response;
				try 
				{
					response = client.newCall(request).execute();
					String result=response.body().string();
					JSONObject resquest_root=new JSONObject(result);
					String status=resquest_root.getString("status");
					message=resquest_root.getString("msg");
					if("true".equals(status))
					{
						//获取页数
						JSONObject pages_data=resquest_root.getJSONObject("data");
						JSONObject pages_obj=pages_data.getJSONObject("pages");
						// maxpage is read from every reply. For example, with maxpage 3 and page
						// now 4, the reply is treated as the end and code 4 is sent.
						pagecount=pages_obj.getInt("maxpage");
						JSONArray invoice_array=pages_data.getJSONArray("invoice");
						if(page>pagecount)
						{
							//数据加载完毕
							Message msg=new Message();
							msg.what=4;
							mHandler.sendMessage(msg);
						}else
						{
							List<InvoiceApplication> rows=new ArrayList<InvoiceApplication>();
							for(int k=0;k<invoice_array.length();k++)
							{
								JSONObject invoice_data=(JSONObject)invoice_array.get(k);
								InvoiceApplication bean=new InvoiceApplication();
								bean.serial_number="";
								bean.status=invoice_data.getString("status");
								bean.amount=invoice_data.getString("amount");
								bean.addressee=invoice_data.getString("addressee");
								bean.mobile=invoice_data.getString("mobile");
								bean.address=invoice_data.getString("address");
								bean.add_time=invoice_data.getString("add_time");
								bean.exp_com=invoice_data.getString("exp_com");
								bean.exp_sn=invoice_data.getString("exp_sn");
								rows.add(bean);
							}
							//读取响应成功发送消息
							Message msg=new Message();
							msg.what=5;
							msg.obj=rows;
							mHandler.sendMessage(msg);
						}
					}else
					{
						// Undo the increment so the next pull-up asks for the same page.
						page--;
						Message msg=new Message();
						msg.what=2;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					page--;
					Message msg=new Message();
					msg.what=3;
					mHandler.sendMessage(msg);
				}
			}
		}.start();	
	}

	@Override
	public void refresh() 
	{
		// Starts a reload only if the last request has replied; either way both gates close until
		// the next reply.
		if(refresh==true)
		{
			show();
		}
		refresh=false;
		load=false;
	}

	@Override
	public void loadMore() 
	{
		// Same gating as refresh, here for fetching the next page.
		if(load==true)
		{
			load();
		}
		refresh=false;
		load=false;
	}

}
