/*
 * Lists two entries, agreement and privacy, and each opens its own web page screen with a fixed
 * address passed in the "url" extra. The back control finishes the activity. The icon font is
 * applied to the back control and to both entry icons so that their text renders as glyphs.
 */
package com.talvavex.sypusers.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.support.BaseActivity;

/**
 * 协议与隐私
 */
public class AgreementPrivacyActivity extends BaseActivity implements View.OnClickListener{

    /***************************************页面各控件***************************************/
    //标题栏
    private TextView tv_back;
    private TextView tv_agreement_icon;
    private TextView tv_privacy_icon;
    /**
     * Held as plain View because the code only attaches click listeners to these containers.
     */
    private View fl_agreement;
    private View fl_privacy;

    //字体库
    private Typeface iconfont;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_privacy);

        //引入字体库
        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");

        //标题栏
        tv_back = (TextView)findViewById(R.id.tv_back);
        fl_agreement = findViewById(R.id.fl_agreement);
        tv_agreement_icon = (TextView)findViewById(R.id.tv_agreement_icon);
        fl_privacy = findViewById(R.id.fl_privacy);
        tv_privacy_icon = (TextView)findViewById(R.id.tv_privacy_icon);

        tv_back.setTypeface(iconfont);
        tv_agreement_icon.setTypeface(iconfont);
        tv_privacy_icon.setTypeface(iconfont);

        //监听设置
        tv_back.setOnClickListener(this);
        fl_agreement.setOnClickListener(this);
        fl_privacy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){

        switch(v.getId()){

            // The agreement entry opens AgreementActivity, which loads the passed address into its
            // WebView.
            case R.id.fl_agreement:

                Intent intent_agreement = new Intent();
                intent_agreement.setClass(AgreementPrivacyActivity.this, AgreementActivity.class);
                intent_agreement.putExtra("url", "http://m.service.example/agreement");
                startActivity(intent_agreement);

                break;

            // Uses the same "url" extra key as the agreement entry but targets PrivacyActivity.
            case R.id.fl_privacy:

                Intent intent_privacy = new Intent();
                intent_privacy.setClass(AgreementPrivacyActivity.this, PrivacyActivity.class);
                intent_privacy.putExtra("url", "http://m.service.example/privacy");
                startActivity(intent_privacy);

                break;

            case R.id.tv_back:
                finish();
                break;
        }
    }
}
