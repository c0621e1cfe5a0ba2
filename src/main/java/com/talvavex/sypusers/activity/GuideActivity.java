/*
 * Shows a swipeable, portrait-only guide of three full-screen images, with a row of dots marking
 * the current page. A start button appears only on the last page; it opens LoginActivity and
 * closes the guide. onCreate builds the pages before the dots, because the dot row is sized from
 * the page list. It also starts one background form POST that carries the app's version and
 * source, both taken from MyApplication, and keeps the reply's msg in a field.
 */
package com.talvavex.sypusers.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvavex.sypusers.R;
import com.talvavex.sypusers.adapter.GuidePageAdapter;
import com.talvavex.sypusers.support.MyApplication;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 引导页
 */
public class GuideActivity extends AppCompatActivity implements View.OnClickListener, android.support.v4.view.ViewPager.OnPageChangeListener{

    /**
     * Page images in display order; the length of this array sets the page count and which page
     * counts as the last one.
     */
    private int[] mIcons = {R.drawable.guide_1, R.drawable.guide_2,
            R.drawable.guide_3};
    private ViewPager guide_vp;//引导图
    private Button btn_start;//开始按钮
    /**
     * Filled by initViewPager and handed to the adapter; initPoint reads its size, so it must be
     * filled before initPoint runs.
     */
    private List<View> mImageList = new ArrayList<View>();
    private ImageView iv_point;//小圆点
    private ViewGroup vg;//装小圆点的容器
    private ImageView[] ivPointArray;//小圆点数组
    private MyApplication myApplication;
    /**
     * soft_ver and source are copied from MyApplication in onCreate before submit starts its
     * thread, which reads them when building the form.
     */
    private String soft_ver="",source="",os_sn="",os_ver="";
    /**
     * Sent unchanged as the "os" form field.
     */
    private String os="2";
    private String message="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        guide_vp=(ViewPager) findViewById(R.id.guide_vp);
        btn_start=(Button) findViewById(R.id.btn_start);
        myApplication=(MyApplication) getApplication();
        btn_start.setOnClickListener(this);
        initViewPager();
        initPoint();
        soft_ver=myApplication.version;
        source=myApplication.source;
        // Runs after soft_ver and source are set; the network work happens on its own thread, so
        // onCreate returns without waiting for a reply.
        submit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                Intent intent = new Intent();
                intent.setClass(GuideActivity.this, LoginActivity.class);
                startActivity(intent);
                // finish removes the guide from the back stack, so pressing Back on the login
                // screen does not return here.
                finish();
                break;
        }
    }

    //设置小圆点
    private void initPoint() {
        // 获取小圆点的容器
        vg = (ViewGroup) findViewById(R.id.guide_ll_point);
        // One dot per page: with three images both the array and the loop below have length 3.
        ivPointArray = new ImageView[mImageList.size()];
        int mImagesize = mImageList.size();
        // Sizes are in pixels: 30x30 dots, with a 15 px right margin as spacing between them.
        LinearLayout.LayoutParams  pointerParams = new LinearLayout.LayoutParams(30, 30);
        pointerParams.setMargins(0, 0, 15, 0);
        for (int i = 0; i < mImagesize; i++) {
            // 创建小圆点
            iv_point = new ImageView(GuideActivity.this);
            iv_point.setLayoutParams(pointerParams);
            ivPointArray[i] = iv_point;
            // Page 0 is shown first, so its dot starts filled and the rest start empty.
            if (i == 0) {// 设置第一个圆点选中状态
                iv_point.setBackgroundResource(R.drawable.full_point);
            } else {// 其余圆点
                iv_point.setBackgroundResource(R.drawable.empty_point);
            }
            vg.addView(ivPointArray[i]);// 添加圆点
        }
    }

    //初始化viewPager，
    private void initViewPager() {
        // Each image fills the whole ViewPager page.
        LinearLayout.LayoutParams  guideParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int mImagesize=mIcons.length;
        for (int i = 0; i < mImagesize; i++) {
            ImageView iv=new ImageView(this);
            iv.setLayoutParams(guideParams);//设置图片的宽、高
            iv.setBackgroundResource(mIcons[i]);
            mImageList.add(iv);
        }
        guide_vp.setAdapter(new GuidePageAdapter(mImageList));
        // Registers this activity so that onPageSelected keeps the dots and the start button in
        // step with the page.
        guide_vp.setOnPageChangeListener(this);
    }//初始化ViewPager
    @Override
    public void onPageScrollStateChanged(int arg0) {

    }
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }
    //页面选中
    @Override
    public void onPageSelected(int pos) {
        int size=mIcons.length;
        for (int i = 0; i < size; i++) {
            // The selected dot is set filled and every other index is set empty, so exactly one
            // dot is filled once the loop ends.
            ivPointArray[pos].setBackgroundResource(R.drawable.full_point);//当前页点亮
            if (pos != i) {
                ivPointArray[i].setBackgroundResource(R.drawable.empty_point);
            }
        }

        // With three images the button shows only at pos 2, and hides again if the user swipes
        // back to an earlier page.
        if (pos == mIcons.length - 1) {
            btn_start.setVisibility(View.VISIBLE);//显示按钮
        } else {
            btn_start.setVisibility(View.GONE);
        }
    }

    private void submit(){
        new Thread() {
            public void run() {
                OkHttpClient client = new OkHttpClient();
                String url="http://api.service.example/installlog";
                FormBody body=new FormBody.Builder()
                        .add("soft_ver",soft_ver)
                        .add("source",source)
                        .add("os_sn",os_sn)
                        .add("os_ver",os_ver)
                        .add("os",os)
                        .build();
                Request r = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                try {
                    // A blocking call, allowed here because it runs on this worker thread and not
                    // on the UI thread.
                    Response res = client.newCall(r).execute();
                    String string = res.body().string();
                    JSONObject jo = new JSONObject(string);
                    String status = jo.getString("status");
                    message = jo.getString("msg");


                } catch (Exception e) {
                    // Any network, body or JSON failure is only logged; the guide pages and button
                    // work the same without a reply.
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
