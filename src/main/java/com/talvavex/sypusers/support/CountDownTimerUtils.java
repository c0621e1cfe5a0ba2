/*
 * Disables a TextView and shows the whole seconds left on each tick, then restores the text it had
 * at construction and enables it again.
 */
package com.talvavex.sypusers.support;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Counts the seconds down on a code button, which stays disabled until the end.
 */
public class CountDownTimerUtils extends CountDownTimer {

    private final TextView mTextView;
    /**
     * Captured at construction, so a text set on the view later is overwritten by onFinish.
     */
    private final CharSequence text;

    public CountDownTimerUtils(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        mTextView = textView;
        text = textView.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setEnabled(false);
        // Integer division drops the fraction: 59400 ms left shows 59.
        mTextView.setText(millisUntilFinished / 1000 + "秒后重新获取");
    }

    @Override
    public void onFinish() {
        mTextView.setText(text);
        mTextView.setEnabled(true);
    }
}
