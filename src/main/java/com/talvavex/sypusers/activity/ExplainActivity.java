/*
 * Explains the feature and, when the use button is tapped, clears the "first" flag stored in the
 * local cookie table and opens `NoSenseParkingActivity`.
 */
package com.talvavex.sypusers.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.support.BaseActivity;

public class ExplainActivity extends BaseActivity implements View.OnClickListener{
	private SQLiteDatabase db;
	private Typeface iconfont;
	private TextView tv_back;
	private Button btn_use;
	private String isFirst;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explain);
		db = openOrCreateDatabase("SYP.db", Context.MODE_PRIVATE, null);
		iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
		tv_back = (TextView) findViewById(R.id.tv_back);
		btn_use=(Button)findViewById(R.id.btn_use);
		tv_back.setTypeface(iconfont);
		tv_back.setOnClickListener(this);
		btn_use.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_back:
			finish();
			break;
			
		case R.id.btn_use:
			// Only the first cookie row is read; if the table is empty, nothing happens and the
			// screen stays open.
			Cursor cursor = db.rawQuery("SELECT * FROM cookie",null);
	        if(cursor.moveToNext()){
	        	isFirst=cursor.getString(cursor.getColumnIndex("first"));
	        	if("true".equals(isFirst)){
		    		// The update has no `WHERE` clause, so every cookie row gets `first` set to
		    		// "false"; both branches then open the same screen and finish.
		    		db.execSQL("update cookie set first=?", new Object[]{"false"});
		    		Intent intent = new Intent();
					intent.setClass(ExplainActivity.this, NoSenseParkingActivity.class);
					startActivity(intent);
					finish();
		    	}else{
		    		Intent intent=new Intent();
		    		intent.setClass(ExplainActivity.this, NoSenseParkingActivity.class);
		    		startActivity(intent);
		    		finish();
		    	}
	        }
	        // The cursor is closed whether or not a row was found.
	        cursor.close();
			break;
		}
	}
}
