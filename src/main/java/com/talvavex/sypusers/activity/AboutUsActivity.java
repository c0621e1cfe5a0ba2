/*
 * Shows a static about screen whose only behaviour is a back control drawn with an icon font
 * loaded from the app's assets. Tapping that control finishes the activity.
 */
package com.talvavex.sypusers.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.support.BaseActivity;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener{

    private TextView tv_back;
    private Typeface iconfont;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        // The icon font lets the back control's text render as a glyph instead of plain
        // characters.
        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");

        tv_back = (TextView)findViewById(R.id.tv_back);

        tv_back.setTypeface(iconfont);

        tv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){

        switch(v.getId()){

            case R.id.tv_back:
                finish();
                break;
        }
    }
}
