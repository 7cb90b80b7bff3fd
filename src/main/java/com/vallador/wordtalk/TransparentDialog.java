package com.vallador.wordtalk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Loading indicator: a spinner centred on a transparent window. dismiss and cancel may be called
 * from worker threads (OkHttp callbacks); Dialog then posts the dismissal to the thread that
 * created the dialog.
 */
public class TransparentDialog extends Dialog {

    public TransparentDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(new ProgressBar(context), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
