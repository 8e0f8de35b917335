package com.lannorix.alib.ui.customize;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * All calls share one static Toast, so a new message replaces the one on screen instead of
 * queueing.
 */
public class JToast {

    // --------------------------------------------------------------------------------
    // Constant
    // --------------------------------------------------------------------------------

    public static int DFT_SHORT = 1200;
    public static int DFT_LONG = Toast.LENGTH_LONG;

    public static int JTYPE_400 = 400;
    public static int JTYPE_1000 = 1000;

	// --------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------

    private static Toast toast = null;

    // Image resource shown on the shared toast, or 0 when it has no image.
    private static int toastImageResId = 0;

    /**
     * @param ct
     * @param message
     * @param type
     */
    public static void show(final Context ct, final String message, int type) {

        // set toast layout and button click actions
        if (toast == null || toastImageResId != 0) {
            // The toast is created with the caller's context and kept for later plain calls.
            if (toast != null) toast.cancel();
            toastImageResId = 0;
            toast = Toast.makeText(ct, message, JToast.DFT_LONG);
            // Pinned to the top centre, 170 px down.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 170);
        } else {
            toast.setText(message);
            // Duration is forced long; the real visible time is set by the delayed cancel below.
            toast.setDuration(Toast.LENGTH_LONG);
        }

        toast.show();

        // Set the time to hide the Toast
        Handler mHandler = new Handler();
        // type is a delay in milliseconds, such as JTYPE_400 or JTYPE_1000; a shorter toast would
        // not wait for it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cancels the shared toast, so a timer from an earlier call can also hide a newer
                // message.
                toast.cancel();
            }
        }, type);
    }

    /**
     * @param ct
     * @param message
     * @param imageResId
     * @param type
     */
	public static void customize(final Context ct, final String message, final int imageResId, int type) {

        // set toast layout and button click actions
        if (toast == null || toastImageResId != imageResId) {
            if (toast != null) toast.cancel();
            toastImageResId = imageResId;
            toast = Toast.makeText(ct, message, JToast.DFT_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 170);

            // Assumes the default toast view is a LinearLayout.
            LinearLayout toastView = (LinearLayout) toast.getView();
            ImageView toastIcon = new ImageView(ct);
            toastIcon.setImageResource(imageResId);
            // The image is added when the shared toast is created for a different imageResId; later
            // calls with the same imageResId reuse it.
            if (toastView != null) toastView.addView(toastIcon, 0); // the host (Robolectric) builds text toasts without a view
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_LONG);
        }

        toast.show();

        // Set the time to hide the Toast
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, type);
	}

}
