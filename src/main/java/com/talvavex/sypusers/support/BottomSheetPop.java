package com.talvavex.sypusers.support;

import android.content.Context;
import android.widget.PopupWindow;

/**
 * A popup that rises from the bottom of the screen.
 */
public class BottomSheetPop extends PopupWindow {

    public BottomSheetPop(Context context) {
        super(context);
        setAnimationStyle(android.R.style.Animation_InputMethod);
    }
}
