/*
 * Static helpers for UI and data chores: scaling a bitmap and saving a picked image as PNG,
 * copying text to the clipboard, hiding the soft keyboard, splitting an int into two 4-digit hex
 * halves, building an ARGB color from a JSON object, and turning a timestamp string into a display
 * label. The class holds no state, and only savePickedImage calls another helper: it scales
 * through getResizedBitmap before compressing.
 */
package com.norlavex.android.system.tool;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Tool {

    /**
     * Scales so the longer side becomes maxSize and keeps the aspect ratio; e.g. 4000x3000 with
     * maxSize 1000 gives ratio 1.333, width 1000 and height 750. Images smaller than maxSize are
     * scaled up too.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        // A square image (ratio exactly 1) takes the else branch, so both sides become maxSize.
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Writes the picked image into the file as a PNG resized to maxSize, for a picker that
     * ignored the crop extras and returned only the image's address.
     */
    public static void savePickedImage(Context ct, Uri picked, File file, int maxSize) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Loads the full bitmap through the content resolver, scales it and writes it; PNG is
            // lossless, so the quality 100 is ignored.
            getResizedBitmap(MediaStore.Images.Media.getBitmap(ct.getContentResolver(), picked), maxSize)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            // A failed read or write is only logged, and the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * 复制到粘贴板
     */
    public static void setClipboard(Context ct, String text) {
        // Below API level 11 only the text-only android.text.ClipboardManager exists; from 11 on,
        // the content ClipboardManager takes a ClipData labelled "Copied Text".
        if (Build.VERSION.SDK_INT < 11) {
            ClipboardManager clipboard = (ClipboardManager)
                    ct.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    ct.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }


    public static void closeSoftKeyboard(Context ct, View v) {
        // A null view does nothing, since the window token comes from the view.
        if (v != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) ct.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Left-pads the hex form to 8 digits and returns the high 4; e.g. 0x1A2B gives "00001a2b" and
     * so "0000". Negative ids already have 8 digits, so -1 gives "ffff".
     */
    public static String getIntegerHexLeft(int id) {
        String hex = Integer.toHexString(id);
        while (hex.length() < 8) {
            hex = "0" + hex;
        }
        return hex.substring(0, 4);
    }

    /**
     * Same padding, returning the low 4 digits: 0x1A2B gives "1a2b".
     */
    public static String getIntegerHexRight(int id) {
        String hex = Integer.toHexString(id);
        while (hex.length() < 8) {
            hex = "0" + hex;
        }
        return hex.substring(hex.length() - 4, hex.length());
    }

    /**
     * Reads 0 to 255 channels and an alpha fraction; e.g. alpha 0.5 becomes (int) 127.5 = 127. If
     * any read throws, the result stays -1, which as ARGB is opaque white.
     */
    public static int decodeColor(JSimpleJSONObject color) {
        int red = -1, green = -1, bleue = -1, alpha = 0;
        int argb = -1;
        try {

            red = color.getInteger("red", -1);
            green = color.getInteger("green", -1);
            bleue = color.getInteger("blue", -1);
            alpha = (int) (color.getFloat("alpha", 0) * 255);
            argb = Color.argb(alpha, red, green, bleue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return argb;
    }

    /**
     * <pre>
     * 将 yyyy-MM-dd HH:mm:ss 格式的时间串转换为显示用的文字，解析失败时原样返回。
     *
     * case1: 60秒以内 => message_channel_room_time_1
     * case2: 10分钟以内 => X + message_channel_room_time_2
     * case3: 不同年 => yyyy-MM-dd HH:mm:ss 格式串
     * case4: 同年不同月 => MM-dd HH:mm:ss 格式串
     * case5: 同一天 => HH:mm:ss 格式串
     * case6: 日差为1 => message_channel_room_time_4 + " " + HH:mm:ss 格式串
     * case7: 日差为2 => message_channel_room_time_5 + " " + HH:mm:ss 格式串
     * case8: 其它 => MM-dd HH:mm:ss 格式串
     * </pre>
     */
    public static String parseUpdateDate(Context ct, String dateTime) {
        String time = dateTime;
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date date = df.parse(dateTime);
            Date now = new Date();
            long tsDate = date.getTime() / 1000L;
            long tsNow = now.getTime() / 1000L;

            // df1 to df3 compare year, year-month and full date of the two instants as strings;
            // df7 extracts the day of month.
            DateFormat df1 = new SimpleDateFormat("yyyy", Locale.CHINA);
            DateFormat df2 = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
            DateFormat df3 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

            DateFormat df4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            DateFormat df5 = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
            DateFormat df6 = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
            DateFormat df7 = new SimpleDateFormat("dd", Locale.CHINA);


            //秒级
            if ((tsNow - tsDate) <= 60) {
                time = ct.getString(R.string.message_channel_room_time_1);
            } else if ((tsNow - tsDate) <= (60 * 10)) { // 10分钟以内则显示
                // Integer division truncates, so 599 seconds gives 9; since this branch starts
                // above 60 seconds, minute runs from 1 to 10.
                long minute = (tsNow - tsDate) / 60;
                time = minute + ct.getString(R.string.message_channel_room_time_2);
            } else {
                if (!df1.format(date).equals(df1.format(now))) {
                    time = df4.format(date);
                } else if (!df2.format(date).equals(df2.format(now))) {
                    time = df5.format(date);
                } else if (df3.format(date).equals(df3.format(now))) {
                    time = df6.format(date);
                } else {
                    // Reached only within the same year and month but on another day, so the
                    // day-of-month difference is the calendar gap; e.g. a date on the 12th with
                    // now on the 14th gives 2.
                    int dateDay = Integer.parseInt(df7.format(date));
                    int nowDay = Integer.parseInt(df7.format(now));
                    if (nowDay - dateDay == 1) {
                        time = ct.getString(R.string.message_channel_room_time_4) + " " + df6.format(date);
                    } else if (nowDay - dateDay == 2) {
                        time = ct.getString(R.string.message_channel_room_time_5) + " " + df6.format(date);
                    } else {
                        time = df5.format(date);
                    }
                }
            }
        } catch (Exception e) {
        }

        // Any parse or lookup failure leaves time as the input string.
        return time;
    }
}
