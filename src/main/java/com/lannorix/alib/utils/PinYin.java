/*
 * Turns text into pinyin one char at a time, using pinyin4j with a shared format of lower case, no
 * tone marks and v for ü. getPinYin appends each char's whole first reading, getPinYinHeadChar
 * only its first letter; a char with no reading is copied unchanged in both. A null text gives an
 * empty string.
 */
package com.lannorix.alib.utils;

import android.util.Log;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Converts Chinese text to pinyin: toneless lower-case full pinyin, or the initials. Characters that
 * are not Chinese are kept as they are.
 */
public class PinYin {

    private static final String TAG = PinYin.class.getSimpleName();

    /**
     * A fresh format is built on each call of the public methods and reused for every char of that
     * text.
     */
    private static HanyuPinyinOutputFormat getFormat() {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        return format;
    }

    /**
     * The first pinyin reading of a Chinese character, or null when it has none.
     */
    private static String toPinYin(char c, HanyuPinyinOutputFormat format) {
        try {
            // For a char with several readings only the first entry of the returned array is used.
            String[] py = PinyinHelper.toHanyuPinyinStringArray(c, format);
            if (py != null && py.length > 0 && py[0] != null && py[0].length() > 0) {
                return py[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public static String getPinYin(String text) {
        if (text == null) {
            return "";
        }
        HanyuPinyinOutputFormat format = getFormat();
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String py = toPinYin(c, format);
            sb.append(py == null ? String.valueOf(c) : py);
        }
        return sb.toString();
    }

    public static String getPinYinHeadChar(String text) {
        if (text == null) {
            return "";
        }
        HanyuPinyinOutputFormat format = getFormat();
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String py = toPinYin(c, format);
            // Example: a char read "zhong" contributes "z", while a digit or Latin letter is
            // appended as it is.
            sb.append(py == null ? c : py.charAt(0));
        }
        return sb.toString();
    }
}
