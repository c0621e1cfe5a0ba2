/*
 * Builds an iOS-style dialog in chained calls: builder inflates the layout and creates the Dialog,
 * the setters fill the views it found, and show displays it. builder must therefore come first,
 * because every setter and show dereferences fields it assigns. Both buttons go through setButton,
 * which wraps the caller's listener so a tap also closes the dialog.
 */
package com.talvavex.sypusers.support;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvavex.sypusers.R;

/**
 * iOS-style dialog: a title, an optional message and up to two buttons. A button runs its
 * listener, then closes the dialog.
 */
public class AlertIosDialog {

    private final Context context;
    private Dialog dialog;
    private TextView txt_title, txt_msg;
    private Button btn_neg, btn_pos;

    public AlertIosDialog(Context context) {
        this.context = context;
    }

    public AlertIosDialog builder(int themeResId) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_alert_ios_dialog, null);
        txt_title = view.findViewById(R.id.txt_title);
        txt_msg = view.findViewById(R.id.txt_msg);
        btn_neg = view.findViewById(R.id.btn_neg);
        btn_pos = view.findViewById(R.id.btn_pos);
        // The theme decides the window's look; the same Dialog instance serves every show call.
        dialog = new Dialog(context, themeResId);
        dialog.setContentView(view);
        return this;
    }

    public AlertIosDialog setTitle(String title) {
        txt_title.setText(title);
        return this;
    }

    public AlertIosDialog setMsg(String msg) {
        txt_msg.setText(msg);
        // The message view becomes visible only once a message is set; the title has no such
        // switch.
        txt_msg.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertIosDialog setCancleOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public AlertIosDialog setPositiveButton(String text, View.OnClickListener listener) {
        return setButton(btn_pos, text, listener);
    }

    public AlertIosDialog setNegativeButton(String text, View.OnClickListener listener) {
        return setButton(btn_neg, text, listener);
    }

    private AlertIosDialog setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs before dismiss, so it still sees the dialog open.
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public void show() {
        dialog.show();
    }
}
