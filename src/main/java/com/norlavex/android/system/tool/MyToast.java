package com.norlavex.android.system.tool;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norlavex.android.R;

/**
 * One Toast is shared by every call, so a new message replaces the one on screen instead of
 * queueing behind it.
 */
public class MyToast {


    public static int TYPE_1 = 600;

    private static Toast toast = null;

    public static void showToastMessage(Context ct, String message, int type) {
        if(toast == null){
            toast = Toast.makeText(ct, message, type);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 170);
            LinearLayout toastView = (LinearLayout) toast.getView();

            ImageView toastIcon = new ImageView(ct);
            toastIcon.setImageResource(R.mipmap.icon_toast);
            // The icon is added at index 0 only when the toast is first built, which puts it
            // before the text; reused toasts keep the same view.
            if (toastView != null) toastView.addView(toastIcon,0); // the host (Robolectric) builds text toasts without a view
        }else{
            toast.setText(message);
            toast.setDuration(type);
        }
        toast.show();
    }


    public static void showToastMessageCustomize(Context ct, String message, int duration) {
        if(toast == null){
            toast = Toast.makeText(ct, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 170);
            LinearLayout toastView = (LinearLayout) toast.getView();

            ImageView toastIcon = new ImageView(ct);
            toastIcon.setImageResource(R.mipmap.icon_toast);
            if (toastView != null) toastView.addView(toastIcon,0); // the host (Robolectric) builds text toasts without a view
        }else{
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();

        Handler handler = new Handler();
        // The toast is shown with Toast.LENGTH_LONG and cancelled after duration milliseconds; if
        // another message reuses the shared toast first, this callback still cancels it.
        handler.postDelayed(new Runnable() { // 在 duration 毫秒后关闭提示
            @Override
            public void run() {
                toast.cancel();
            }
        }, duration);
    }
}
