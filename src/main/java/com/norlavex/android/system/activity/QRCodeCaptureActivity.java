package com.norlavex.android.system.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 *
 * QR-Code Scanning Activity
 * Used for Scanning QRCode
 *
 */
public class QRCodeCaptureActivity extends CaptureActivity {
}
