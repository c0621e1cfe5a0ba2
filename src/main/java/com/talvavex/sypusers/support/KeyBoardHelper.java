/*
 * On every global layout of the decor view, compares the bottom of the visible frame with the
 * screen height and reports changes in the resulting keyboard height to one listener. onCreate and
 * onDestory add and remove the layout listener and must be called in pairs.
 */
package com.talvavex.sypusers.support;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the window's visible frame and reports the soft keyboard opening and closing, with
 * its height in pixels.
 */
public class KeyBoardHelper {

    private final Activity activity;
    private final int screenHeight;
    /**
     * Last height seen, 0 when closed; it is updated even while no listener is set, so a listener
     * added later only hears later changes.
     */
    private int keyBoardHeight;
    private OnKeyBoardStatusChangeListener onKeyBoardStatusChangeListener;

    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            getDecorView().getWindowVisibleDisplayFrame(rect);
            // For a 1920 px screen, a visible frame ending at 1100 gives 820; one ending at 1800
            // gives 120, which is below 480 and so becomes 0.
            int height = screenHeight - rect.bottom;
            // A few hundred pixels may belong to the navigation bar; less than a quarter of the
            // screen is no keyboard.
            if (height < screenHeight / 4) {
                height = 0;
            }
            if (height != keyBoardHeight && onKeyBoardStatusChangeListener != null) {
                // Resizing an open keyboard, say from 820 to 900, fires OnKeyBoardPop again;
                // closing passes the height the keyboard had before it closed.
                if (height > 0) {
                    onKeyBoardStatusChangeListener.OnKeyBoardPop(height);
                } else {
                    onKeyBoardStatusChangeListener.OnKeyBoardClose(keyBoardHeight);
                }
            }
            keyBoardHeight = height;
        }
    };

    public KeyBoardHelper(Activity activity) {
        this.activity = activity;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
    }

    public void onCreate() {
        getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public void onDestory() {
        getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public void setOnKeyBoardStatusChangeListener(OnKeyBoardStatusChangeListener onKeyBoardStatusChangeListener) {
        this.onKeyBoardStatusChangeListener = onKeyBoardStatusChangeListener;
    }

    private View getDecorView() {
        return activity.getWindow().getDecorView();
    }

    public interface OnKeyBoardStatusChangeListener {
        void OnKeyBoardPop(int keyBoardheight);

        void OnKeyBoardClose(int oldKeyBoardheight);
    }
}
